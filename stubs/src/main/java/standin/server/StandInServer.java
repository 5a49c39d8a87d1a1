// Stand-in server part (no registry serves Bukkit here): loads plugins, holds players, world and scheduler, and plays the game's actions.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import standin.economy.StandInEconomy;
import standin.item.Recipes;
import standin.orders.StandInOrders;
import standin.papi.StandInPlaceholderApi;

public final class StandInServer implements Server {
    private final File root;
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInServices services = new StandInServices();
    private final StandInWorld world = new StandInWorld();
    private final StandInConsole console = new StandInConsole(this);
    /** Loaded plugins by name, in load order. */
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<Plugin, PluginHandle> handles = new HashMap<>();
    /** Command label (lower case) -> command. */
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    /** Declared permission (lower case) -> its default. */
    private final Map<String, PermissionDefault> permissions = new HashMap<>();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    /** Everyone who ever joined, by lower-case name. */
    private final Map<String, StandInOfflinePlayer> played = new HashMap<>();
    private volatile Consumer<String> output = line -> { };

    /** A server with root/plugins/Name as data folders; it becomes Bukkit's server. */
    public StandInServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    // --- plugins --------------------------------------------------------------------------------

    /** Loads a plugin jar (not enabled yet). */
    public JavaPlugin load(File jar) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            return load(loader.findResource("plugin.yml"), loader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads the plugin whose plugin.yml that class loader has (tests: the test class path). */
    public JavaPlugin load(ClassLoader loader) {
        return load(loader.getResource("plugin.yml"), loader);
    }

    /**
     * Plugins load in the order of these calls with no dependency check, while Bukkit orders
     * loading by depend, softdepend and loadbefore and refuses a plugin whose hard dependency is
     * missing.
     */
    private JavaPlugin load(URL yml, ClassLoader loader) {
        if (yml == null) {
            throw new IllegalArgumentException("No plugin.yml found");
        }
        PluginDescriptionFile description;
        try (InputStream in = PluginHandle.open(yml)) {
            description = new PluginDescriptionFile(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (plugins.containsKey(description.getName())) {
            throw new IllegalStateException(description.getName() + " is loaded already");
        }
        PluginHandle handle = new PluginHandle(this, description, new File(root, "plugins/" + description.getName()), loader);
        JavaPlugin plugin;
        PluginHandle.LOADING.set(handle);
        try {
            plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make " + description.getMain(), e);
        } finally {
            PluginHandle.LOADING.remove();
        }
        for (Permission permission : description.getPermissions()) {
            permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission.getDefault());
        }
        description.getCommands().forEach((name, properties) -> {
            // Only usage is taken from plugin.yml here; Bukkit also reads description, aliases,
            // permission and permission-message, and registers the aliases and the "plugin:label"
            // form of each label.
            PluginCommand command = new PluginCommand(name, plugin);
            if (properties.get("usage") != null) {
                command.setUsage(String.valueOf(properties.get("usage")));
            }
            String label = name.toLowerCase(Locale.ROOT);
            handle.commands.put(label, command);
            commands.putIfAbsent(label, command);
        });
        plugins.put(description.getName(), plugin);
        handles.put(plugin, handle);
        return plugin;
    }

    /** Runs onEnable; a plugin that throws there is logged and disabled again. */
    public void enable(Plugin plugin) {
        PluginHandle handle = handle(plugin);
        if (handle.enabled) {
            return;
        }
        // No PluginEnableEvent is fired here, nor PluginDisableEvent in disable, where Bukkit
        // fires them after the state changes.
        handle.enabled = true;
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            handle.logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            disable(plugin);
        }
    }

    /** Runs onDisable, then cancels the plugin's tasks and drops its services and listeners. */
    public void disable(Plugin plugin) {
        PluginHandle handle = handle(plugin);
        if (!handle.enabled) {
            return;
        }
        handle.enabled = false;
        try {
            plugin.onDisable();
        } catch (Throwable e) {
            handle.logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        scheduler.cancelTasks(plugin);
        services.unregisterAll(plugin);
        pluginManager.unregisterAll(plugin);
    }

    /** Disables every plugin, last loaded first. */
    public void shutdown() {
        List<JavaPlugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            disable(all.get(i));
        }
    }

    /** The plugin's log lines, "LEVEL: message". */
    public List<String> log(Plugin plugin) {
        return handle(plugin).log;
    }

    Plugin plugin(String name) {
        return plugins.get(name);
    }

    private PluginHandle handle(Plugin plugin) {
        PluginHandle handle = handles.get(plugin);
        if (handle == null) {
            throw new IllegalArgumentException(plugin + " was not loaded by this server");
        }
        return handle;
    }

    /** For JavaPlugin.getProvidingPlugin: same class loader, and the longest main-class package that holds the class. */
    public JavaPlugin providingPlugin(Class<?> type) {
        // Bukkit goes only by the plugin class loader that defined the class; here several plugins
        // may share a loader, so the package decides: for a class in a.b.c, mains in a.b and a
        // give a.b, and a lone plugin on that loader wins even when its package does not hold the
        // class.
        String pkg = type.getPackageName();
        JavaPlugin best = null;
        int bestLength = -1;
        int sameLoader = 0;
        for (Map.Entry<Plugin, PluginHandle> entry : handles.entrySet()) {
            if (entry.getValue().loader != type.getClassLoader()) {
                continue;
            }
            sameLoader++;
            String main = entry.getKey().getClass().getPackageName();
            boolean holds = pkg.equals(main) || pkg.startsWith(main + ".");
            int length = holds ? main.length() : -1;
            if (length > bestLength || best == null) {
                best = (JavaPlugin) entry.getKey();
                bestLength = length;
            }
        }
        if (best == null || bestLength < 0 && sameLoader > 1) {
            throw new IllegalArgumentException(type + " is not provided by a loaded plugin");
        }
        return best;
    }

    // --- the stand-in plugins -------------------------------------------------------------------

    /** Loads and enables Vault (economy), PlaceholderAPI and SKOrders. */
    public void addStandIns() {
        addEconomy();
        addPlaceholderApi();
        addOrders();
    }

    public StandInEconomy addEconomy() {
        return addStandIn("Vault", "standin/economy/plugin.yml", StandInEconomy.class);
    }

    public StandInPlaceholderApi addPlaceholderApi() {
        return addStandIn("PlaceholderAPI", "standin/papi/plugin.yml", StandInPlaceholderApi.class);
    }

    public StandInOrders addOrders() {
        return addStandIn("SKOrders", "standin/orders/plugin.yml", StandInOrders.class);
    }

    private <T extends JavaPlugin> T addStandIn(String name, String yml, Class<T> type) {
        Plugin plugin = plugins.get(name);
        if (plugin == null) {
            ClassLoader loader = StandInServer.class.getClassLoader();
            plugin = load(loader.getResource(yml), loader);
        }
        enable(plugin);
        return type.cast(plugin);
    }

    /** The stand-in Vault economy, or null before addEconomy(). */
    public StandInEconomy economy() {
        return plugins.get("Vault") instanceof StandInEconomy economy ? economy : null;
    }

    public StandInPlaceholderApi placeholderApi() {
        return plugins.get("PlaceholderAPI") instanceof StandInPlaceholderApi papi ? papi : null;
    }

    public StandInOrders orders() {
        return plugins.get("SKOrders") instanceof StandInOrders orders ? orders : null;
    }

    // --- players --------------------------------------------------------------------------------

    /** An offline-mode player joins (PlayerJoinEvent). */
    public StandInPlayer join(String name) {
        UUID id = offlineId(name);
        if (online.containsKey(id)) {
            throw new IllegalStateException(name + " is online already");
        }
        String key = name.toLowerCase(Locale.ROOT);
        StandInPlayer player = new StandInPlayer(this, name, id, played.containsKey(key));
        online.put(id, player);
        played.put(key, new StandInOfflinePlayer(name, id, true));
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Closes the player's inventory, fires PlayerQuitEvent and takes the player offline. */
    public void quit(StandInPlayer player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        player.online = false;
    }

    /** Chat, action bar and sound lines of players and the console go here too, e.g. "Steve chat: text". */
    public void setOutput(Consumer<String> output) {
        this.output = output;
    }

    void output(String line) {
        output.accept(line);
    }

    boolean permitted(Map<String, Boolean> set, boolean op, String node) {
        String key = node.toLowerCase(Locale.ROOT);
        Boolean value = set.get(key);
        return value != null ? value : permissions.getOrDefault(key, PermissionDefault.OP).getValue(op);
    }

    boolean permissionSet(Map<String, Boolean> set, boolean op, String node) {
        String key = node.toLowerCase(Locale.ROOT);
        return set.containsKey(key) || permissions.containsKey(key) && permissions.get(key).getValue(op);
    }

    // --- the game's actions ---------------------------------------------------------------------

    public void tick() {
        scheduler.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** A click on a raw slot of the open view; applied as the game does unless a handler cancelled it. */
    public InventoryClickEvent click(StandInPlayer player, int rawSlot, ClickType click) {
        StandInView view = player.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, view.getSlotType(rawSlot), rawSlot, click, view.action(rawSlot, click));
        pluginManager.callEvent(event);
        if (!event.isCancelled() && player.getOpenInventory() == view) {
            view.apply(rawSlot, click);
        }
        return event;
    }

    /** A left-drag of the cursor over these raw slots, spreading it evenly; null when the cursor is empty. */
    public InventoryDragEvent drag(StandInPlayer player, Set<Integer> rawSlots) {
        StandInView view = player.getOpenInventory();
        InventoryDragEvent event = view.drag(rawSlots);
        if (event == null) {
            return null;
        }
        pluginManager.callEvent(event);
        if (!event.isCancelled() && player.getOpenInventory() == view) {
            event.getNewItems().forEach(view::setItem);
            view.setCursor(event.getCursor());
        }
        return event;
    }

    /** The player selects another hotbar slot (PlayerItemHeldEvent). */
    public PlayerItemHeldEvent held(StandInPlayer player, int slot) {
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            player.getInventory().setHeldItemSlot(slot);
        }
        return event;
    }

    /**
     * The player walks over a dropped stack: PlayerAttemptPickupItemEvent, then (if any of it fits) EntityPickupItemEvent,
     * then it goes into the inventory. Returns what is left on the ground, or null.
     */
    public ItemStack pickup(StandInPlayer player, ItemStack stack) {
        StandInItem item = new StandInItem(player.getLocation(), stack.clone());
        PlayerAttemptPickupItemEvent attempt = new PlayerAttemptPickupItemEvent(player, item);
        pluginManager.callEvent(attempt);
        if (attempt.isCancelled() || !player.getInventory().canTake(item.getItemStack())) {
            return item.getItemStack();
        }
        EntityPickupItemEvent event = new EntityPickupItemEvent(player, item);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return item.getItemStack();
        }
        return player.getInventory().addItem(item.getItemStack()).get(0);
    }

    /** A right-click on a block with the main hand; a container opens unless a handler cancelled the event. */
    public PlayerInteractEvent rightClick(StandInPlayer player, Block block) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block, EquipmentSlot.HAND);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && block.getState() instanceof Container container) {
            player.openInventory(container.getInventory());
        }
        return event;
    }

    public StandInWorld world() {
        return world;
    }

    StandInScheduler scheduler() {
        return scheduler;
    }

    // --- Server ---------------------------------------------------------------------------------

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        return online.get(id);
    }

    /** The online player, else the one who played before under that name (any case), else a never-seen one. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        StandInOfflinePlayer known = played.get(name.toLowerCase(Locale.ROOT));
        return known != null ? known
                : new StandInOfflinePlayer(name, offlineId(name), false);
    }

    /** The id an offline-mode server gives a name. */
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(owner, InventoryType.CHEST, size, title);
    }

    @Override
    public Iterator<Recipe> recipeIterator() {
        return Recipes.all().iterator();
    }

    @Override
    public StandInConsole getConsoleSender() {
        return console;
    }

    /** "/label args": unknown labels get Bukkit's unknown-command line; an executor that throws is logged. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Completions for a partly typed line: labels for the first word, else the command's tab completer. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        if (space < 0) {
            // Bukkit's command map also leaves out labels the sender lacks permission for, and for
            // a player puts "/" before each one.
            return commands.keySet().stream().filter(label -> label.startsWith(text.toLowerCase(Locale.ROOT))).sorted().toList();
        }
        PluginCommand command = commands.get(text.substring(0, space).toLowerCase(Locale.ROOT));
        return command == null ? List.of() : command.tabComplete(sender, text.substring(0, space), text.substring(space + 1).split(" ", -1));
    }
}
