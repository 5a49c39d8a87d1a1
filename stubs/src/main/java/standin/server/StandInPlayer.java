// Stand-in server part (no registry serves Bukkit here): an online player that records what it is sent.
package standin.server;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean playedBefore;
    volatile boolean online = true;
    private boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    /** The player's own screen: its top is the 5-slot crafting inventory. */
    private final StandInView own = new StandInView(this, new StandInInventory(this, InventoryType.CRAFTING, 5, "Crafting"));
    private StandInView view = own;
    private boolean closing;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> actionBars = new CopyOnWriteArrayList<>();
    private final List<String> sounds = new CopyOnWriteArrayList<>();

    StandInPlayer(StandInServer server, String name, UUID id, boolean playedBefore) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.playedBefore = playedBefore;
    }

    /** Chat lines received, in order. */
    public List<String> messages() {
        return messages;
    }

    public List<String> actionBars() {
        return actionBars;
    }

    /** Sound keys played to this player. */
    public List<String> sounds() {
        return sounds;
    }

    public void setOp(boolean value) {
        op = value;
    }

    /** Sets a permission explicitly (it then counts as set); otherwise plugin.yml defaults and op decide. */
    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Location getLocation() {
        return new Location(server.world(), 0.5, 64, 0.5);
    }

    @Override
    public StandInWorld getWorld() {
        return server.world();
    }

    @Override
    public EntityScheduler getScheduler() {
        return server.scheduler().entity(() -> online);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.output(name + " chat: " + message);
    }

    @Override
    public void sendActionBar(String message) {
        actionBars.add(message);
        server.output(name + " actionbar: " + message);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        sounds.add(sound);
        server.output(name + " sound: " + sound);
    }

    /**
     * Does nothing here; Bukkit sends the whole inventory to the client again.
     */
    @Override
    public void updateInventory() {
    }

    /**
     * Always true here; Bukkit gives false for a player hidden with hidePlayer.
     */
    @Override
    public boolean canSee(Player player) {
        return true;
    }

    @Override
    public boolean hasPermission(String node) {
        return server.permitted(permissions, op, node);
    }

    @Override
    public boolean isPermissionSet(String node) {
        return server.permissionSet(permissions, op, node);
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /** Fires PlayerGameModeChangeEvent; the mode changes unless a handler cancelled it. */
    @Override
    public void setGameMode(GameMode mode) {
        if (mode == gameMode) {
            return;
        }
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            gameMode = mode;
        }
    }

    @Override
    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public StandInView getOpenInventory() {
        return view;
    }

    /** Closes what is open, then fires InventoryOpenEvent; null when a handler cancelled the opening. */
    @Override
    public StandInView openInventory(Inventory top) {
        closeInventory();
        giveBackCursor(own);
        StandInView next = new StandInView(this, top);
        InventoryOpenEvent event = new InventoryOpenEvent(next);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        view = next;
        return next;
    }

    /** Fires InventoryCloseEvent for an open inventory (not for the player's own screen) and returns the cursor to the player. */
    @Override
    public void closeInventory() {
        StandInView closed = view;
        if (closed == own || closing) {
            return;
        }
        closing = true;
        try {
            server.getPluginManager().callEvent(new InventoryCloseEvent(closed));
        } finally {
            closing = false;
        }
        if (view == closed) {
            view = own;
        }
        giveBackCursor(closed);
    }

    /** The cursor goes back into the inventory; what does not fit is dropped. */
    private void giveBackCursor(StandInView from) {
        ItemStack cursor = from.getCursor();
        if (cursor != null) {
            from.setCursor(null);
            inventory.addItem(cursor).values().forEach(rest -> getWorld().dropItemNaturally(getLocation(), rest));
        }
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
