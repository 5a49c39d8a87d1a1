/*
 * Keeps a configurable price lore on sellable items in each player's inventory, and takes it off
 * wherever it would get in the way: in opened storage and workbench screens, for players who opted
 * out, and when stacks need to merge. Events and two repeating timers feed a shared queue of
 * player ids. drain takes a bounded batch per run and calls refresh, which merges, labels and
 * consolidates stacks. Each labelled stack carries a double under key and a line count under
 * linesKey, so removeMark can cut exactly the lines it wrote and keep any lore that follows. The
 * timers are built from the intervals applySettings stored, so new intervals take effect only
 * through start or restart.
 */
package net.beltaza.sell;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.sell.lib.platform.Scheduler;
import net.beltaza.sell.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.DoubleChest;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.EventExecutor;

public final class WorthLoreService implements Listener {
    /**
     * Raw slot layout used throughout: indices 0-35 are main storage, hotbar included.
     * PlayerInventory indices 36-39 hold armor, which Snapshot stores at 37-40 so that its index
     * 36 can hold the offhand.
     */
    private static final int STORAGE_SLOTS = 36;
    private static final int OFFHAND_INDEX = 36;
    private static final int ARMOR_BASE = 37;
    private static final int ARMOR_SLOTS = 4;
    private static final Set<Material> CONTAINERS = containers();

    /** Item kinds that carry a persistent inventory, so a count alone can't tell them apart. */
    private static Set<Material> containers() {
        EnumSet<Material> out = EnumSet.noneOf(Material.class);
        for (Material material : Material.values()) {
            String name = material.name();
            // Matching by name suffix takes in every variant whose name ends this way, such as
            // dyed boxes, without listing each one.
            if (name.endsWith("SHULKER_BOX") || name.endsWith("BUNDLE")) {
                out.add(material);
            }
        }
        return out;
    }

    private final SellPlugin plugin;
    /**
     * Marks a decorated stack and holds its unit worth as a double. The presence of this key is
     * what hasLoreMark and removeMark test.
     */
    private final NamespacedKey key;
    /** Stores how many leading lore lines belong to the worth lore. */
    private final NamespacedKey linesKey;
    private boolean enabled;
    private boolean includeOffhand;
    private boolean includeArmor;
    /**
     * Timer periods are in ticks. A sweepInterval of 0 turns the sweep off, because startTasks
     * then skips creating it.
     */
    private int refreshInterval;
    private int playersPerRefresh;
    private int sweepInterval;
    private int playersPerSweep;
    /**
     * Template lines with placeholders, filled in per stack by addMark.
     */
    private List<String> loreLines = List.of();
    /**
     * True when any template line contains %total%. The label then depends on the stack amount, so
     * the pickup and click handlers strip labels instead of adding them; otherwise stacks of
     * different sizes would never be similar and could not merge. A later refresh relabels them.
     */
    private boolean stackTotal;
    private boolean onPickup;
    private boolean onInventoryClick;
    private boolean onInventoryClose;
    private boolean onJoin;
    /**
     * Insertion-ordered and free of duplicates, so a player queued many times between drains is
     * refreshed once, in first-queued order. Every access synchronizes on the set itself because
     * event handlers and the timer both touch it.
     */
    private final LinkedHashSet<UUID> queue = new LinkedHashSet<>();
    /**
     * Per-player slot cache that lets applyTo skip stacks unchanged since the last pass. Removing
     * an entry forces the next refresh to re-check every slot.
     */
    private final Map<UUID, Snapshot> snapshots = new ConcurrentHashMap<>();
    /**
     * Types of items the player moved or dropped, so {@link #refresh} does not re-merge those back into a stack.
     */
    private final Map<UUID, Set<Material>> recentMaterials = new ConcurrentHashMap<>();

    private void rememberRecent(Player player, Material material) {
        if (material == null || material.isAir()) {
            return;
        }
        // The set is created on first use as a concurrent key set, because handlers may add to it
        // while refresh removes the whole entry.
        recentMaterials.computeIfAbsent(player.getUniqueId(), ignored -> ConcurrentHashMap.newKeySet()).add(material);
    }
    /**
     * Index into the online-player list of the last player swept. It persists between runs so each
     * sweep continues after the previous one.
     */
    private int sweepCursor;
    /** Set by {@link #addMark} when the stack carried no marker before it was decorated. */
    private final ThreadLocal<Boolean> freshMark = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private Scheduler.Task refreshTask;
    private Scheduler.Task sweepTask;

    public WorthLoreService(SellPlugin plugin, NamespacedKey key) {
        this.plugin = plugin;
        this.key = key;
        // The line count lives under a second key in the plugin's own namespace, next to the worth
        // marker.
        this.linesKey = new NamespacedKey(plugin, "worth_lore_lines");
    }

    public void applySettings(YamlConfiguration config) {
        this.enabled = config.getBoolean("worth-lore.enabled", true);
        this.includeOffhand = config.getBoolean("worth-lore.include-offhand", true);
        this.includeArmor = config.getBoolean("worth-lore.include-armor", false);
        // Clamped so that the refresh period is at least one tick and each drain takes at least
        // one player. Only the sweep interval may be 0.
        this.refreshInterval = Math.max(1, config.getInt("worth-lore.refresh-interval-ticks", 10));
        this.playersPerRefresh = Math.max(1, config.getInt("worth-lore.players-per-refresh", 8));
        this.sweepInterval = Math.max(0, config.getInt("worth-lore.sweep-interval-ticks", 200));
        this.playersPerSweep = Math.max(1, config.getInt("worth-lore.players-per-sweep", 2));
        // Copied into a fresh list, so later changes to the configuration object do not alter the
        // template.
        this.loreLines = new ArrayList<>(config.getStringList("worth-lore.lore"));
        this.stackTotal = this.loreLines.stream().anyMatch(line -> line.contains("%total%"));
        this.onPickup = config.getBoolean("worth-lore.triggers.pickup", true);
        this.onInventoryClick = config.getBoolean("worth-lore.triggers.inventory-click", true);
        this.onInventoryClose = config.getBoolean("worth-lore.triggers.inventory-close", true);
        this.onJoin = config.getBoolean("worth-lore.triggers.join", true);
    }

    public boolean enabled() {
        return enabled;
    }

    public void start() {
        // Ordinary handlers are registered first, then the optional reflective one, then the
        // timers.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        registerAttemptPickup();
        startTasks();
    }

    /**
     * Drops cached snapshots, queued players and remembered materials, so nothing from the
     * previous settings carries over. It then rebuilds both timers with the current intervals; the
     * listeners stay registered.
     */
    public void restart() {
        stopTasks();
        snapshots.clear();
        synchronized (queue) {
            queue.clear();
        }
        recentMaterials.clear();
        startTasks();
    }

    public void stop() {
        stopTasks();
        // Unregisters every handler bound to this listener, including the one
        // registerAttemptPickup added by reflection.
        HandlerList.unregisterAll(this);
        snapshots.clear();
        synchronized (queue) {
            queue.clear();
        }
        recentMaterials.clear();
    }

    private void startTasks() {
        // Delay and period are both the configured interval, so the first drain runs one interval
        // after start.
        refreshTask = Scheduler.timer(plugin, this::drain, this.refreshInterval, this.refreshInterval);
        if (this.sweepInterval > 0) {
            sweepTask = Scheduler.timer(plugin, this::sweep, this.sweepInterval, this.sweepInterval);
        }
    }

    private void stopTasks() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        if (sweepTask != null) {
            sweepTask.cancel();
            sweepTask = null;
        }
    }

    public void enqueue(Player player) {
        // Creative players are never queued. onGameMode schedules a refresh directly when a player
        // leaves creative.
        if (enabled && !isCreative(player)) {
            synchronized (queue) {
                queue.add(player.getUniqueId());
            }
        }
    }

    private static boolean isCreative(Player player) {
        return player.getGameMode() == GameMode.CREATIVE;
    }

    /* With a %total% line, the picked-up stack and matching inventory stacks are stripped so they can merge, then relabelled. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        // Only players are handled; other entities that pick up items are ignored.
        if (!onPickup || !(event.getEntity() instanceof Player player)) {
            return;
        }
        // Without a %total% line, the ground stack is labelled before it lands, so it is similar
        // to the stacks already labelled and merges into them. With one, the ground stack and
        // every storage stack of its type lose their labels so the items can merge, and a refresh
        // relabels them with the new totals.
        if (wants(player)) {
            ItemStack stack = event.getItem().getItemStack();
            if (stackTotal) {
                if (removeMark(stack)) {
                    // Written back with setItemStack so the item entity carries the changed meta.
                    event.getItem().setItemStack(stack);
                }
                clearType(player, stack.getType());
                refreshSoon(player);
            } else if (addMark(stack)) {
                event.getItem().setItemStack(stack);
            }
        } else {
            // For players who do not want the lore, the ground stack is stripped so no label
            // enters their inventory.
            ItemStack stack = event.getItem().getItemStack();
            if (removeMark(stack)) {
                event.getItem().setItemStack(stack);
            }
        }
        // Queued as well, so the whole inventory is brought in line after the pickup.
        enqueue(player);
    }

    private static final String ATTEMPT_EVENT = "org.bukkit.event.player.PlayerAttemptPickupItemEvent";

    /**
     * Registers for PlayerAttemptPickupItemEvent by reflection where the server provides it,
     * so items can still merge into a partial stack when the inventory has no free slot.
     */
    private void registerAttemptPickup() {
        final Class<?> rawEventType;
        try {
            // If the server has no such event class, nothing is registered and only the regular
            // pickup handler runs.
            rawEventType = Class.forName(ATTEMPT_EVENT);
        } catch (ClassNotFoundException absentOnThisServer) {
            return;
        }
        final Method getPlayer;
        final Method getItem;
        try {
            // Both accessors are looked up once and reused for every event.
            getPlayer = rawEventType.getMethod("getPlayer");
            getItem = rawEventType.getMethod("getItem");
        } catch (NoSuchMethodException unexpectedShape) {
            plugin.getLogger().warning("PlayerAttemptPickupItemEvent is present but not shaped as expected, so items may not merge into a full inventory: " + unexpectedShape);
            return;
        }
        final Class<? extends Event> eventType = rawEventType.asSubclass(Event.class);
        // The isInstance check makes sure the event is of the looked-up type before the reflective
        // calls and casts run.
        EventExecutor executor = (listener, event) -> {
            if (!rawEventType.isInstance(event)) {
                return;
            }
            try {
                onAttemptPickup((Player) getPlayer.invoke(event), (Item) getItem.invoke(event));
            } catch (ReflectiveOperationException fault) {
                // Reflection failures are wrapped in EventException, the form the Bukkit event
                // system expects from an executor.
                throw new EventException(fault);
            }
        };
        // The final true means cancelled events are ignored, matching the ignoreCancelled setting
        // on the annotated handlers.
        Bukkit.getPluginManager().registerEvent(eventType, this, EventPriority.HIGH, executor, plugin, true);
    }

    /** Only acts when the item can land solely in an existing partial stack. */
    private void onAttemptPickup(Player player, Item item) {
        if (!enabled || !onPickup) {
            return;
        }
        ItemStack candidate = item.getItemStack();
        Material type = candidate.getType();
        // Returns early when any storage slot is empty, or when no partial stack of this type
        // exists. In either case the label state needs no change for the item to fit.
        if (type.isAir() || !partialStackNoFreeSlot(player.getInventory(), type)) {
            return;
        }
        if (wants(player)) {
            if (stackTotal) {
                if (removeMark(candidate)) {
                    item.setItemStack(candidate);
                }
                // Strips the partial stacks of this type as well, so the unlabelled ground item is
                // similar to them.
                clearType(player, type);
            } else if (addMark(candidate)) {
                item.setItemStack(candidate);
            }
        } else if (removeMark(candidate)) {
            item.setItemStack(candidate);
        }
    }

    /** Strips the marker from partial stacks of the result's type so the result can merge into a full inventory. */
    private void makeRoomForResult(Player player, ItemStack result) {
        // Called when a click would send a crafting result, or a stack shift-clicked out of
        // storage, into the player's inventory. It acts only when that inventory is full apart
        // from partial stacks of the result's type.
        if (result == null || result.getType().isAir()) {
            return;
        }
        Material type = result.getType();
        PlayerInventory inventory = player.getInventory();
        if (!partialStackNoFreeSlot(inventory, type)) {
            return;
        }
        boolean stripped = false;
        for (int slot = 0; slot < STORAGE_SLOTS; slot++) {
            ItemStack candidate = inventory.getItem(slot);
            // Only partial stacks are stripped, since full ones cannot take more items anyway.
            if (candidate != null && candidate.getType() == type
                    && candidate.getAmount() < candidate.getMaxStackSize() && removeMark(candidate)) {
                inventory.setItem(slot, candidate);
                stripped = true;
            }
        }
        if (!stripped) {
            return;
        }
        // The type is remembered so the next refresh does not merge it back. The snapshot is
        // dropped so that refresh re-checks every slot.
        rememberRecent(player, type);
        snapshots.remove(player.getUniqueId());
        resync(player);
        refreshSoon(player);
    }

    /** True when no storage slot is empty and some stack of the type still has room. */
    private static boolean partialStackNoFreeSlot(PlayerInventory inventory, Material type) {
        // Returns false as soon as any of the 36 slots is empty, because the item could then go
        // there anyway. Example: every slot filled and one holding 40 of 64 stone gives true for
        // stone; if all stone stacks are at 64, or there is no stone, it gives false.
        boolean partial = false;
        for (int slot = 0; slot < STORAGE_SLOTS; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack == null || stack.getType().isAir()) {
                return false;
            }
            if (stack.getType() == type && stack.getAmount() < stack.getMaxStackSize()) {
                partial = true;
            }
        }
        return partial;
    }

    // Prepares stacks before the click is applied: strips markers for storage and workbench views, relabels in the plain inventory view.
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryClickEarly(InventoryClickEvent event) {
        // Runs at HIGH so labels change before the click is applied; onInventoryClick then settles
        // at MONITOR.
        if (!onInventoryClick || !(event.getWhoClicked() instanceof Player player) || !wants(player)) {
            return;
        }
        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }
        // A CRAFTING top inventory is the player's own inventory screen with its 2x2 grid, so both
        // sides of the view belong to the player.
        if (event.getView().getTopInventory().getType() == InventoryType.CRAFTING) {
            if (event.getSlotType() == InventoryType.SlotType.RESULT) {
                makeRoomForResult(player, event.getCurrentItem());
                return;
            }
            ItemStack current = event.getCurrentItem();
            ItemStack cursor = event.getCursor();
            boolean touched = false;
            // With %total%, the clicked and cursor stacks and all storage stacks of their types
            // are stripped, so a placed stack can combine with one of any size. A refresh then
            // relabels them with the new totals.
            if (stackTotal) {
                if (removeMark(current)) {
                    event.setCurrentItem(current);
                    touched = true;
                }
                if (removeMark(cursor)) {
                    event.setCursor(cursor);
                    touched = true;
                }
                if (current != null) {
                    clearType(player, current.getType());
                }
                if (cursor != null) {
                    clearType(player, cursor.getType());
                }
                if (touched) {
                    resync(player);
                }
                refreshSoon(player);
                return;
            }
            // Without %total%, both stacks and every storage stack of their types are labelled
            // instead. Example: an unlabelled cursor of 10 wheat dropped on a labelled stack of 20
            // wheat gets the same lore and combines into 30, provided wheat has a price and
            // neither stack has a name or lore of its own.
            if (addMark(current)) {
                event.setCurrentItem(current);
                touched = true;
            }
            if (addMark(cursor)) {
                event.setCursor(cursor);
                touched = true;
            }
            if (current != null && redecorate(player, current.getType())) {
                touched = true;
            }
            if (cursor != null && redecorate(player, cursor.getType())) {
                touched = true;
            }
            // The client is resent the inventory, since the cursor and slot were changed on the
            // server while the click was in progress.
            if (touched) {
                resync(player);
            }
            return;
        }
        // Any other screen without storage or a processing or crafting station is left alone.
        if (!isStorage(event.getView().getTopInventory()) && !isWorkbench(event.getView().getTopInventory())) {
            return;
        }
        if (event.getSlotType() == InventoryType.SlotType.RESULT) {
            makeRoomForResult(player, event.getCurrentItem());
            return;
        }
        ItemStack current = event.getCurrentItem();
        ItemStack cursor = event.getCursor();
        boolean fromPlayerInventory = event.getClickedInventory() instanceof PlayerInventory;
        if (!fromPlayerInventory && event.isShiftClick()) {
            makeRoomForResult(player, current);
        }
        boolean touched = false;
        // In storage and station screens, both the clicked and cursor stacks lose their labels, so
        // items put into the container arrive unlabelled.
        if (removeMark(current)) {
            event.setCurrentItem(current);
            touched = true;
            // items clicked in the player inventory are remembered so refresh does not merge them
            if (fromPlayerInventory) {
                rememberRecent(player, current.getType());
            }
        }
        if (removeMark(cursor)) {
            event.setCursor(cursor);
            touched = true;
        }
        // A cursor stack placed into the player inventory on an empty slot or a different type is
        // remembered, so refresh leaves it where the player put it.
        if (fromPlayerInventory && cursor != null && !cursor.getType().isAir()
                && (current == null || current.getType() != cursor.getType())) {
            rememberRecent(player, cursor.getType());
        }
        if (touched) {
            // The snapshot is dropped so the scheduled refresh relabels every slot, including the
            // ones just stripped.
            snapshots.remove(player.getUniqueId());
            resync(player);
            refreshSoon(player);
        }
    }

    /** Remembers the dragged material so refresh does not merge it, and strips that type when a %total% line is used. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!onInventoryClick || !(event.getWhoClicked() instanceof Player player) || !wants(player)) {
            return;
        }
        // The old cursor is the stack being spread by the drag, before it is divided among the
        // slots.
        ItemStack cursor = event.getOldCursor();
        if (cursor != null) {
            rememberRecent(player, cursor.getType());
            if (stackTotal) {
                clearType(player, cursor.getType());
            }
        }
        refreshSoon(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClick(InventoryClickEvent event) {
        // At MONITOR and without ignoreCancelled, this runs for every click, including cancelled
        // ones, after all other handlers.
        if (onInventoryClick && event.getWhoClicked() instanceof Player player) {
            settle(player, event.getView());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryDragDone(InventoryDragEvent event) {
        if (onInventoryClick && event.getWhoClicked() instanceof Player player) {
            settle(player, event.getView());
        }
    }

    /** Strips markers from open storage (and from the inventory if the player opted out), then queues a refresh. */
    private void settle(Player player, InventoryView view) {
        // Storage is cleared on every click, not only when the click touched the storage side.
        boolean changed = clearStorage(view.getTopInventory(), view.getBottomInventory());
        if (!isCreative(player) && !wants(player) && stripInventory(player)) {
            changed = true;
        }
        if (changed) {
            resync(player);
        }
        enqueue(player);
    }

    /** Removes worth lore from every item in a storage top inventory; returns whether anything changed. */
    private boolean clearStorage(Inventory top, Inventory bottom) {
        // A top equal to the bottom means there is no separate container to clear.
        if (top == null || top.equals(bottom)) {
            return false;
        }
        if (!isStorage(top)) {
            return false;
        }
        boolean changed = false;
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack stack = top.getItem(slot);
            if (removeMark(stack)) {
                top.setItem(slot, stack);
                changed = true;
            }
        }
        return changed;
    }

    /** Sends the inventory to the client on the player's scheduler. */
    private void resync(Player player) {
        // Scheduled on the player's own scheduler. The online check covers a player who leaves
        // before the task runs.
        Scheduler.atEntity(plugin, player, () -> {
            if (player.isOnline()) {
                player.updateInventory();
            }
        });
    }

    private static boolean isStorage(Inventory top) {
        if (!STORAGE_TYPES.contains(top.getType())) {
            return false;
        }
        InventoryHolder holder = top.getHolder();
        // A storage type alone is not enough: the holder must also be a block, a double chest or
        // an entity. Storage-typed inventories with any other holder, or none, keep their labels.
        return holder instanceof BlockInventoryHolder || holder instanceof DoubleChest
                || holder instanceof Entity;
    }

    private static final Set<InventoryType> STORAGE_TYPES = Set.of(InventoryType.CHEST, InventoryType.ENDER_CHEST,
            InventoryType.BARREL, InventoryType.SHULKER_BOX, InventoryType.HOPPER, InventoryType.DISPENSER, InventoryType.DROPPER);

    /** Processing and crafting station inventories, limited to the types this server version knows. */
    private static final Set<InventoryType> WORKBENCH_TYPES = workbenchTypes();

    /**
     * Constants are looked up by name, so any the running server lacks are skipped instead of
     * failing when the class loads.
     */
    private static Set<InventoryType> workbenchTypes() {
        Set<InventoryType> types = EnumSet.noneOf(InventoryType.class);
        for (String name : List.of("FURNACE", "BLAST_FURNACE", "SMOKER", "BREWING", "WORKBENCH", "CRAFTER",
                "ANVIL", "SMITHING", "SMITHING_NEW", "GRINDSTONE", "LOOM", "CARTOGRAPHY", "STONECUTTER",
                "ENCHANTING", "MERCHANT", "BEACON", "LECTERN", "CHISELED_BOOKSHELF", "DECORATED_POT",
                "SHELF", "JUKEBOX", "COMPOSTER")) {
            try {
                types.add(InventoryType.valueOf(name));
            } catch (IllegalArgumentException unsupportedOnThisVersion) {
                // not present on this server version
            }
        }
        return types;
    }

    private static boolean isWorkbench(Inventory top) {
        return WORKBENCH_TYPES.contains(top.getType());
    }

    /** Strips worth lore from storage as soon as it is opened. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        // Only opens that go through reach this handler. Any labelled items already in the storage
        // are stripped before the player can move them.
        clearStorage(event.getView().getTopInventory(), event.getView().getBottomInventory());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (onInventoryClose && event.getPlayer() instanceof Player player) {
            enqueue(player);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The snapshot is cleared even when the join trigger is off, so the first later refresh
        // re-checks every slot.
        snapshots.remove(event.getPlayer().getUniqueId());
        if (onJoin) {
            enqueue(event.getPlayer());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clears all per-player state so nothing is kept for players who are offline.
        snapshots.remove(event.getPlayer().getUniqueId());
        synchronized (queue) {
            queue.remove(event.getPlayer().getUniqueId());
        }
        recentMaterials.remove(event.getPlayer().getUniqueId());
    }

    private void drain() {
        if (!enabled) {
            return;
        }
        // At most playersPerRefresh ids are taken from the front under the lock, then refreshed
        // outside it so handlers can keep queueing meanwhile. Example: 20 queued, 8 per refresh
        // and a 10-tick interval give three runs of 8, 8 and 4 over 30 ticks.
        List<UUID> batch;
        synchronized (queue) {
            if (queue.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(Math.min(playersPerRefresh, queue.size()));
            Iterator<UUID> iterator = queue.iterator();
            while (iterator.hasNext() && batch.size() < playersPerRefresh) {
                batch.add(iterator.next());
                iterator.remove();
            }
        }
        for (UUID id : batch) {
            Player player = Bukkit.getPlayer(id);
            // Players who went offline since being queued are dropped.
            if (player == null) {
                continue;
            }
            // When Scheduler.folia() reports true, each refresh goes to that player's entity
            // scheduler; otherwise it runs on the timer's thread.
            if (Scheduler.folia()) {
                Scheduler.atEntity(plugin, player, () -> refresh(player));
            } else {
                refresh(player);
            }
        }
    }

    /** Enqueues a few online players per run, rotating through the list. */
    private void sweep() {
        if (!enabled) {
            return;
        }
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        if (online.isEmpty()) {
            return;
        }
        // Example: 5 online, cursor 4 and 2 per sweep move the cursor to 0 and then 1, queueing
        // those two players. The modulo keeps the cursor in range if the list shrinks, and the
        // loop bound stops one player being queued twice when fewer are online than
        // playersPerSweep.
        for (int i = 0; i < playersPerSweep && i < online.size(); i++) {
            sweepCursor = (sweepCursor + 1) % online.size();
            enqueue(online.get(sweepCursor));
        }
    }

    private boolean wants(Player player) {
        // All four must hold: the service is enabled, the template is not empty, the player's
        // stored preference is on, and the player has the permission.
        return enabled && !loreLines.isEmpty() && plugin.store().get(player.getUniqueId()).worthLore()
                && player.hasPermission("sksell.worthlore");
    }

    /** Applies or strips worth lore across the player's inventory, depending on whether the player wants it. */
    public void refresh(Player player) {
        // The remembered materials are taken out first, even for creative players, so each set
        // applies to exactly one refresh.
        Set<Material> recent = recentMaterials.remove(player.getUniqueId());
        if (isCreative(player)) {
            return;
        }
        if (!wants(player)) {
            if (stripInventory(player)) {
                resync(player);
            }
            return;
        }
        PlayerInventory inventory = player.getInventory();
        // merge unmarked partial stacks into marked ones of the same kind
        if (mergeDespiteLore(inventory, recent)) {
            snapshots.remove(player.getUniqueId());
            resync(player);
        }
        // Snapshot arrays start as null and 0, so no slot counts as unchanged on a player's first
        // pass.
        Snapshot cached = snapshots.computeIfAbsent(player.getUniqueId(), id -> new Snapshot());
        List<Integer> freshStacks = new ArrayList<>();
        int held = inventory.getHeldItemSlot();
        for (int slot = 0; slot < STORAGE_SLOTS; slot++) {
            ItemStack stack = inventory.getItem(slot);
            // Reset before each slot because addMark writes the flag only once it gets past its
            // early returns.
            freshMark.set(Boolean.FALSE);
            if (applyTo(stack, cached, slot, slot == held)) {
                inventory.setItem(slot, stack);
                // Only stacks that had no marker before this pass, and whose type was not just
                // moved by the player, are passed on to consolidate.
                if (freshMark.get() && (recent == null || !recent.contains(stack.getType()))) {
                    freshStacks.add(slot);
                }
            }
        }
        if (includeArmor) {
            for (int i = 0; i < ARMOR_SLOTS; i++) {
                int raw = STORAGE_SLOTS + i;
                ItemStack stack = inventory.getItem(raw);
                freshMark.set(Boolean.FALSE);
                // Armor goes through the three-argument form, so worn durable items are checked on
                // every pass.
                if (applyTo(stack, cached, ARMOR_BASE + i)) {
                    inventory.setItem(raw, stack);
                }
            }
        }
        if (includeOffhand) {
            ItemStack stack = inventory.getItemInOffHand();
            if (applyTo(stack, cached, OFFHAND_INDEX)) {
                inventory.setItemInOffHand(stack);
            }
        }
        // Runs last, after all labels are written, so newly labelled stacks are similar to the
        // existing ones.
        consolidate(inventory, freshStacks);
    }

    /**
     * Moves newly labelled partial stacks into other similar partial stacks and clears slots that end up empty.
     */
    private void consolidate(PlayerInventory inventory, List<Integer> freshStacks) {
        if (freshStacks.isEmpty()) {
            return;
        }
        for (int slot : freshStacks) {
            ItemStack stack = inventory.getItem(slot);
            if (stack == null || stack.getType().isAir() || stack.getAmount() >= stack.getMaxStackSize()) {
                continue;
            }
            // Example: fresh slot 5 holds 20 labelled bread and slot 2 holds 50 similar bread,
            // with a stack limit of 64. 14 move, slot 2 reaches 64, slot 5 keeps 6, and later
            // receivers can take the rest.
            for (int other = 0; other < STORAGE_SLOTS && stack.getAmount() > 0; other++) {
                if (other == slot) {
                    continue;
                }
                ItemStack receiver = inventory.getItem(other);
                if (receiver == null || receiver.getAmount() >= receiver.getMaxStackSize() || !receiver.isSimilar(stack)) {
                    continue;
                }
                int room = receiver.getMaxStackSize() - receiver.getAmount();
                int moving = Math.min(room, stack.getAmount());
                receiver.setAmount(receiver.getAmount() + moving);
                stack.setAmount(stack.getAmount() - moving);
                inventory.setItem(other, receiver);
            }
            // An emptied source slot is set to null rather than left with an amount of 0.
            inventory.setItem(slot, stack.getAmount() <= 0 ? null : stack);
        }
    }

    /**
     * Merges unmarked partial stacks into marked partial stacks of the same type that are equal apart from the
     * worth lore, skipping recently moved materials. Returns whether anything moved.
     */
    private boolean mergeDespiteLore(PlayerInventory inventory, Set<Material> recent) {
        ItemStack[] slots = new ItemStack[STORAGE_SLOTS];
        // Candidates are partial, non-air stacks whose type was not recently moved; full stacks,
        // air and remembered types stay null.
        for (int i = 0; i < STORAGE_SLOTS; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack == null || stack.getType().isAir() || stack.getAmount() >= stack.getMaxStackSize()) {
                continue;
            }
            if (recent != null && recent.contains(stack.getType())) {
                continue;
            }
            slots[i] = stack;
        }
        boolean anyGroup = false;
        boolean[] grouped = new boolean[STORAGE_SLOTS];
        // Only types with at least two candidate slots can merge, so slots without a partner of
        // their type are marked ungrouped and dropped below.
        for (int i = 0; i < STORAGE_SLOTS; i++) {
            if (slots[i] == null) {
                continue;
            }
            for (int j = i + 1; j < STORAGE_SLOTS; j++) {
                if (slots[j] != null && slots[j].getType() == slots[i].getType()) {
                    grouped[i] = true;
                    grouped[j] = true;
                    anyGroup = true;
                }
            }
        }
        if (!anyGroup) {
            return false;
        }
        boolean[] marked = new boolean[STORAGE_SLOTS];
        boolean anyUnmarked = false;
        boolean anyMarked = false;
        for (int i = 0; i < STORAGE_SLOTS; i++) {
            if (!grouped[i]) {
                slots[i] = null;
                continue;
            }
            marked[i] = hasLoreMark(slots[i]);
            if (marked[i]) {
                anyMarked = true;
            } else {
                anyUnmarked = true;
            }
        }
        // Checked across all grouped slots together; whether types match is checked pair by pair
        // in the move loop.
        if (!anyUnmarked || !anyMarked) {
            return false;
        }
        boolean changed = false;
        // Moves only from unlabelled into labelled stacks. Example: slot 3 holds 10 unlabelled
        // iron ingots and slot 7 holds 60 labelled ones, with a limit of 64. 4 move, slot 7
        // reaches 64 and slot 3 keeps 6. The receiver keeps its lore, so the moved items take on
        // the label.
        for (int from = 0; from < STORAGE_SLOTS; from++) {
            ItemStack a = slots[from];
            if (a == null || marked[from] || a.getAmount() >= a.getMaxStackSize()) {
                continue;
            }
            boolean moved = false;
            for (int to = 0; to < STORAGE_SLOTS && a.getAmount() > 0; to++) {
                ItemStack b = slots[to];
                if (to == from || b == null || !marked[to] || b.getType() != a.getType()
                        || b.getAmount() >= b.getMaxStackSize() || !similarIgnoringLore(b, a)) {
                    continue;
                }
                int room = b.getMaxStackSize() - b.getAmount();
                int moving = Math.min(room, a.getAmount());
                b.setAmount(b.getAmount() + moving);
                a.setAmount(a.getAmount() - moving);
                inventory.setItem(to, b);
                moved = true;
            }
            if (moved) {
                // The source is written back once after all moves, as null when emptied.
                inventory.setItem(from, a.getAmount() <= 0 ? null : a);
                if (a.getAmount() <= 0) {
                    slots[from] = null;
                }
                changed = true;
            }
        }
        return changed;
    }

    private boolean hasLoreMark(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        // Only the worth key is checked, not the line count or the lore text.
        return meta != null && meta.getPersistentDataContainer().has(key, PersistentDataType.DOUBLE);
    }

    private boolean similarIgnoringLore(ItemStack a, ItemStack b) {
        // Clones are stripped so the real stacks keep their labels. Stacks without a marker are
        // compared as they are, because removeMark leaves them unchanged.
        ItemStack x = a.clone();
        ItemStack y = b.clone();
        removeMark(x);
        removeMark(y);
        return x.isSimilar(y);
    }

    /**
     * Labels every storage stack of the given material; returns whether any stack changed.
     */
    private boolean redecorate(Player player, Material material) {
        if (material == null || material.isAir()) {
            return false;
        }
        PlayerInventory inventory = player.getInventory();
        boolean changed = false;
        for (int slot = 0; slot < STORAGE_SLOTS; slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getType() == material && addMark(item)) {
                inventory.setItem(slot, item);
                changed = true;
            }
        }
        // A change drops the snapshot so the next refresh does not treat the relabelled slots as
        // unchanged.
        if (changed) {
            snapshots.remove(player.getUniqueId());
        }
        return changed;
    }

    private boolean applyTo(ItemStack stack, Snapshot cached, int index) {
        // Armor and the offhand wear in use like the held slot.
        return applyTo(stack, cached, index, true);
    }

    private boolean applyTo(ItemStack stack, Snapshot cached, int index, boolean heldSlot) {
        // The snapshot is updated before the air check, so an emptied slot records AIR and a later
        // item placed there counts as changed.
        Material type = stack == null ? Material.AIR : stack.getType();
        int amount = stack == null ? 0 : stack.getAmount();
        // stacks unchanged since the last pass are skipped, except durable items held or worn
        // and containers, whose meta can change without the count changing
        boolean unchanged = cached.types[index] == type && cached.amounts[index] == amount;
        cached.types[index] = type;
        cached.amounts[index] = amount;
        if (stack == null || type.isAir()) {
            return false;
        }
        boolean mayWear = heldSlot && type.getMaxDurability() > 0;
        // Stacks without meta are never skipped, since they cannot yet carry a label.
        if (unchanged && stack.hasItemMeta() && !mayWear && !CONTAINERS.contains(type)) {
            return false;
        }
        return addMark(stack);
    }

    /** Writes the worth lore and marker onto a sellable stack; returns whether the stack changed. */
    private boolean addMark(ItemStack stack) {
        Material type = stack == null ? Material.AIR : stack.getType();
        if (stack == null || type.isAir()) {
            return false;
        }
        // Types without a positive configured price are never labelled.
        if (plugin.prices().price(type) <= 0) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return false;
        }
        // renamed items are left alone
        if (meta.hasDisplayName()) {
            return false;
        }
        // The unit worth can depend on the meta, and a non-positive result leaves the stack alone.
        double worth = plugin.service().unitPrice(type, meta);
        if (worth <= 0) {
            return false;
        }
        PersistentDataContainer data = meta.getPersistentDataContainer();
        Double marked = data.get(key, PersistentDataType.DOUBLE);
        // Set before the foreign-lore check, so the flag reflects the marker even when the method
        // returns false below.
        freshMark.set(marked == null);
        // unmarked items that already have lore of their own are left alone
        if (marked == null && meta.hasLore()) {
            return false;
        }
        SellCategory category = plugin.prices().categoryOf(type);
        // Example: a worth of 2.5 on a stack of 12 fills %total% from 30.0. Without a category,
        // the name is empty and the colour falls back to &7.
        Map<String, String> placeholders = Map.of(
                "price", SellService.formatPrice(worth),
                "unit_price", SellService.formatPrice(worth),
                "total", SellService.formatPrice(worth * stack.getAmount()),
                "category", category == null ? "" : category.displayName(),
                "category_color", category == null ? "&7" : category.colour());
        List<String> fresh = Text.lore(Text.apply(loreLines, placeholders));
        List<String> foreign = foreignLines(meta);
        List<String> combined = new ArrayList<>(fresh);
        combined.addAll(foreign);
        // An already labelled stack whose lines would come out identical is not rewritten and
        // reports no change.
        if (marked != null && combined.equals(meta.getLore())) {
            return false;
        }
        meta.setLore(combined);
        data.set(key, PersistentDataType.DOUBLE, worth);
        // Stores the number of lines written so foreignLines and removeMark can tell them apart
        // from any lore that follows.
        data.set(linesKey, PersistentDataType.INTEGER, fresh.size());
        stack.setItemMeta(meta);
        return true;
    }

    /** Strips the worth lore from all storage stacks (and the offhand, if included) of the given material. */
    private void clearType(Player player, Material material) {
        if (material == null || material.isAir()) {
            return;
        }
        // The type is remembered even when nothing was stripped, so the next refresh does not
        // merge it back.
        rememberRecent(player, material);
        PlayerInventory inventory = player.getInventory();
        boolean touched = false;
        for (int slot = 0; slot < STORAGE_SLOTS; slot++) {
            ItemStack candidate = inventory.getItem(slot);
            if (candidate != null && candidate.getType() == material && removeMark(candidate)) {
                inventory.setItem(slot, candidate);
                touched = true;
            }
        }
        ItemStack offhand = inventory.getItemInOffHand();
        // Armor is not touched here, and the offhand only when the offhand is included.
        if (includeOffhand && offhand.getType() == material && removeMark(offhand)) {
            inventory.setItemInOffHand(offhand);
            touched = true;
        }
        if (touched) {
            snapshots.remove(player.getUniqueId());
        }
    }

    private void refreshSoon(Player player) {
        // Goes straight to the player's scheduler, bypassing the queue and its batch limit.
        Scheduler.atEntity(plugin, player, () -> refresh(player));
    }

    public void toggle(Player player, boolean wanted) {
        // Stores the preference before acting on it, because wants reads it from the store.
        plugin.store().get(player.getUniqueId()).setWorthLore(wanted);
        snapshots.remove(player.getUniqueId());
        if (wanted) {
            enqueue(player);
        } else {
            // Turning the lore off strips it at once, both from the inventory and from any open
            // storage.
            strip(player);
        }
    }

    private void strip(Player player) {
        stripInventory(player);
        if (clearStorage(player.getOpenInventory().getTopInventory(), player.getOpenInventory().getBottomInventory())) {
            resync(player);
        }
    }

    /** Removes worth lore from storage, armor and offhand slots; returns whether anything changed. */
    private boolean stripInventory(Player player) {
        PlayerInventory inventory = player.getInventory();
        boolean changed = false;
        for (int slot = 0; slot < STORAGE_SLOTS; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (removeMark(stack)) {
                inventory.setItem(slot, stack);
                changed = true;
            }
        }
        // Armor and offhand are stripped whatever includeArmor and includeOffhand say, so labels
        // written under earlier settings are removed too.
        for (int raw = STORAGE_SLOTS; raw < STORAGE_SLOTS + ARMOR_SLOTS; raw++) {
            ItemStack stack = inventory.getItem(raw);
            if (removeMark(stack)) {
                inventory.setItem(raw, stack);
                changed = true;
            }
        }
        ItemStack offhand = inventory.getItemInOffHand();
        if (removeMark(offhand)) {
            inventory.setItemInOffHand(offhand);
            changed = true;
        }
        if (changed) {
            snapshots.remove(player.getUniqueId());
        }
        return changed;
    }

    private boolean removeMark(ItemStack stack) {
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null || !meta.getPersistentDataContainer().has(key, PersistentDataType.DOUBLE)) {
            return false;
        }
        // Only lines after the marker's own lines are kept. If none remain, lore is set to null,
        // leaving the item as a plain stack that stays similar to unlabelled ones.
        List<String> remaining = foreignLines(meta);
        meta.setLore(remaining.isEmpty() ? null : remaining);
        meta.getPersistentDataContainer().remove(key);
        meta.getPersistentDataContainer().remove(linesKey);
        stack.setItemMeta(meta);
        return true;
    }

    /** Lore lines that follow the worth lore, i.e. lines not written by this service. */
    private List<String> foreignLines(ItemMeta meta) {
        List<String> lore = meta.getLore();
        if (lore == null || lore.isEmpty()) {
            return List.of();
        }
        Integer ours = meta.getPersistentDataContainer().get(linesKey, PersistentDataType.INTEGER);
        if (ours == null || ours >= lore.size()) {
            return List.of();
        }
        return new ArrayList<>(lore.subList(Math.max(0, ours), lore.size()));
    }

    /** Last seen type and amount per slot: storage 0-35, offhand 36, armor 37-40. */
    private static final class Snapshot {
        /**
         * 41 entries cover storage 0-35, offhand 36 and armor 37-40.
         */
        private final Material[] types = new Material[ARMOR_BASE + ARMOR_SLOTS];
        private final int[] amounts = new int[ARMOR_BASE + ARMOR_SLOTS];
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHeldSlot(PlayerItemHeldEvent event) {
        // Changing the held slot matters because applyTo re-checks durable items in the held slot
        // on every pass.
        enqueue(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameMode(PlayerGameModeChangeEvent event) {
        // Leaving creative drops the snapshot and schedules an immediate refresh, since creative
        // players were never queued. Entering creative changes nothing.
        if (event.getNewGameMode() != GameMode.CREATIVE) {
            snapshots.remove(event.getPlayer().getUniqueId());
            refreshSoon(event.getPlayer());
        }
    }
}
