package net.beltaza.sell;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.ToDoubleBiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.beltaza.sell.lib.config.ConfigFile;
import net.beltaza.sell.lib.economy.EconomyHook;
import net.beltaza.sell.lib.gui.Menu;
import net.beltaza.sell.lib.gui.MenuListener;
import net.beltaza.sell.lib.gui.Menus;
import net.beltaza.sell.lib.platform.Scheduler;
import net.beltaza.sell.lib.storage.StorageFactory;
import net.beltaza.sell.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;

/**
 * SKSell - /worth and /sell with per-category multipliers.
 */
public final class SellPlugin extends SellBase {

    private NamespacedKey worthKey;
    private NamespacedKey axeKey;
    private ToDoubleBiFunction<Player, Material> rates;
    private PriceTable prices;
    private SellStore store;
    private SellService service;
    private WorthLoreService worthLore;
    private ConfigFile pricesFile;
    private MenuAssets worthMenu;
    private MenuAssets sellMenu;
    private MenuAssets historyMenu;
    private MenuAssets multiplierMenu;
    private MenuAssets categoryMenu;
    private MenuAssets progressMenu;
    private final Map<String, SoundCue> sounds = new HashMap<>();
    /** The sort a menu opens in when the player has not picked one yet. */
    private SortMode defaultSort = SortMode.HIGHEST;
    // Tab row of the worth menus: one line per sort mode, the current one in the "selected" format.
    private String sortSelected = "";
    private String sortUnselected = "";
    /** Display name of each sort mode - configurable, so translating the tab row does not take a code change. */
    private final Map<SortMode, String> sortNames = new HashMap<>();

    private Scheduler.Task saveTask;

    @Override
    protected void start() {
        // Two plugins paying sales at once would pay everything twice - refuse the start loudly rather than quietly doing that.
        if (new File(getDataFolder().getParentFile(), "Skript/scripts/sell.sk").exists()) {
            getLogger().severe("plugins/Skript/scripts/sell.sk is still enabled. Running both would");
            getLogger().severe("pay sales out twice. Rename it to -sell.sk (or delete it), then restart.");
            disableSelf();
            return;
        }

        // Created before the services, which are handed the worth key in their constructors.
        worthKey = new NamespacedKey(this, "worth_lore");
        axeKey = new NamespacedKey(this, "sell_axe");
        prices = new PriceTable();
        store = new SellStore(this, StorageFactory.baue(this,
            config().yaml().getConfigurationSection("storage")));
        service = new SellService(this, worthKey);
        worthLore = new WorthLoreService(this, worthKey);

        // loadPrices() assigns pricesFile, which checkFiles() reads below.
        loadPrices();
        loadMenus();
        applySettings();
        // Needs the files loaded first.
        checkFiles();
        // Loaded before the save task starts, so no periodic save runs against the map that load()
        // is about to fill.
        store.load();
        startSaveTask();

        // SellPlaceholders extends a PlaceholderAPI class, so it is touched only when that plugin
        // is present; otherwise loading the class would fail.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (SellPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %sksell_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        worthLore.start();

        getServer().getPluginManager().registerEvents(new MenuListener(this), this);
        getServer().getPluginManager().registerEvents(new SellAxeListener(this), this);

        // One executor for every command.
        SellCommands commands = new SellCommands(this);

        // Each name must be declared in plugin.yml; a missing one is only warned about, and the
        // other commands still work.
        for (String name : new String[] {"worth", "sell", "sellhistory", "sellmulti", "sellprogress", "worthlore", "sksell"}) {
            PluginCommand cmd = getCommand(name);
            if (cmd == null) {
                getLogger().warning("Command /" + name + " is missing from plugin.yml.");
                continue;
            }
            cmd.setExecutor(commands);
            cmd.setTabCompleter(commands);
        }

        // Published last, once the service it calls exists.
        registerRates();

        getLogger().info("SKSell ready - " + prices.size() + " priced items in " + prices.allCategories().size() + " categories.");
    }

    @Override
    protected void stop() {
        // Menus hold references to the old prices/assets - close them so nothing renders stale data.
        closeOurMenus();
        // start() can return before anything is set (the sell.sk check), so every step here is
        // null-checked.
        if (rates != null) {
            // Unregistering needs the exact instance that was registered, which is why the lambda
            // is kept in rates.
            getServer().getServicesManager().unregister(ToDoubleBiFunction.class, rates);
            rates = null;
        }
        // The timer is cancelled before store.shutdown(), so no further periodic save is scheduled
        // once the store has shut down.
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        if (worthLore != null) {
            worthLore.stop();
        }
        if (store != null) {
            store.shutdown();
        }
    }

    private void loadPrices() {
        pricesFile = ConfigFile.shared(this, "prices.yml").load(false);
        // money-decimals defaults to 0.
        prices.load(pricesFile.yaml(), getLogger(), config().yaml().getInt("selling.money-decimals", 0),
            PriceTable.readFactor(config().yaml(), getLogger()));
    }

    private void loadMenus() {
        worthMenu = MenuAssets.load(this, "menu-worth.yml");
        sellMenu = MenuAssets.load(this, "menu-sell.yml");
        historyMenu = MenuAssets.load(this, "menu-history.yml");
        multiplierMenu = MenuAssets.load(this, "menu-multiplier.yml");
        categoryMenu = MenuAssets.load(this, "menu-category.yml");
        progressMenu = MenuAssets.load(this, "menu-progress.yml");
    }

    private void applySettings() {
        service.applySettings(config().yaml());
        worthLore.applySettings(config().yaml());

        // An unknown value falls back to HIGHEST instead of failing.
        defaultSort = SortMode.parse(config().yaml().getString("worth.default-sort", "highest"), SortMode.HIGHEST);
        sortSelected = config().yaml().getString("worth.sort-selected", "%name%");
        sortUnselected = config().yaml().getString("worth.sort-unselected", "%name%");
        sortNames.clear();
        for (SortMode mode : SortMode.values()) {
            // A missing name shows the key itself, e.g. "highest".
            sortNames.put(mode, config().yaml().getString("worth.sort-names." + mode.key(), mode.key()));
        }

        sounds.clear();
        // Only these keys are read; sound() answers any other key with a silent cue.
        for (String key : new String[] {"menu-open", "click", "sold", "rejected", "multiplier-up"}) {
            sounds.put(key, SoundCue.from(config().yaml().getConfigurationSection("sounds"), key, getLogger()));
        }
    }

    /** Publishes the per-player rate of a material as a service for other plugins. */
    private void registerRates() {
        rates = (player, material) -> service.rateFor(player, material);
        getServer().getServicesManager().register(ToDoubleBiFunction.class, rates, this, ServicePriority.Normal);
    }

    private void startSaveTask() {
        // Cancels the old timer, so a reload never leaves two timers saving.
        if (saveTask != null) {
            saveTask.cancel();
        }
        // The minimum is 30 seconds, at 20 ticks per second. The default 300 s gives 6000 ticks,
        // and a configured 10 s is raised to 600 ticks. The 20L keeps the product in long
        // arithmetic.
        long periodTicks = Math.max(30, config().yaml().getInt("data.save-interval-seconds", 300)) * 20L;
        saveTask = Scheduler.timer(this, () -> store.save(false, false), periodTicks, periodTicks);
    }

    /**
     * Re-reads the config, prices and menus without a restart.
     */
    public void reload() {
        // Open menus are closed before anything is re-read, so none keeps rendering old prices or
        // assets. Player data in the store is left as it is.
        closeOurMenus();
        config().load(true);
        loadPrices();
        loadMenus();
        applySettings();
        checkFiles();
        worthLore.restart();
        startSaveTask();
    }

    /**
     * Files that failed to parse on the last load: relative path -> line of the syntax error. Empty when all is well. SKSell does not
     * refuse to start over a broken file.
     */
    public Map<String, String> brokenFiles() {
        return brokenFiles;
    }

    /**
     * Starts empty. checkFiles() replaces the whole map instead of editing it, so a map already
     * handed out never changes afterwards.
     */
    private Map<String, String> brokenFiles = Map.of();

    private static final String AKTIONSLEISTE = "<actionbar>";

    /**
     * Re-reads both files with a plain parser, so a YAML error is reported by file and line instead of the shipped values being used
     * silently.
     */
    private void checkFiles() {
        Map<String, String> broken = new LinkedHashMap<>();
        // Only the main config and prices.yml are checked; the menu files are not.
        for (ConfigFile file : new ConfigFile[] {config(), pricesFile}) {
            File onDisk = file.file();
            // A file that is not on disk has nothing to report.
            if (!onDisk.isFile()) {
                continue;
            }
            try {
                new YamlConfiguration().load(onDisk);
            } catch (IOException | InvalidConfigurationException e) {
                // Relative to the data folder, with forward slashes on every OS, e.g.
                // "prices.yml".
                String relative = getDataFolder().toPath().relativize(onDisk.toPath()).toString().replace('\\', '/');
                String line = errorLine(e.getMessage());
                broken.put(relative, line);
                getLogger().severe(relative + " has a YAML error near line " + line + " (see above). Until it is fixed SKSell runs on"
                    + " the SHIPPED " + relative + ", not yours" + (file == pricesFile
                    ? " - your own prices are NOT active."
                    : " - your own values are NOT active: enchanted and renamed items are refused, the price line is the default"
                    + " one, price-factor is 1.0.") + " Fix the file, then /sksell reload.");
            }
        }
        brokenFiles = broken;
    }

    /** The last "line N" in a parser message, or "?" when there is none. */
    private static String errorLine(String parserMessage) {
        Matcher where = Pattern
            .compile("line (\\d+), column \\d+").matcher(parserMessage == null ? "" : parserMessage);
        String line = "?";
        while (where.find()) {
            line = where.group(1);
        }
        return line;
    }

    /** Closes every open SKSell menu. */
    private void closeOurMenus() {
        // Only menus this plugin owns are closed; other holders, including other plugins' menus,
        // stay open.
        Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
    }

    // --- getters -------------------------------------------------------------------

    public YamlConfiguration yaml() {
        return config().yaml();
    }

    public PriceTable prices() {
        return prices;
    }

    public SellStore store() {
        return store;
    }

    public SellService service() {
        return service;
    }

    public WorthLoreService worthLoreService() {
        return worthLore;
    }

    public NamespacedKey sellAxeKey() {
        return axeKey;
    }

    @Override
    public EconomyHook economy() {
        return super.economy();
    }

    public MenuAssets worthMenuAssets() {
        return worthMenu;
    }

    public MenuAssets sellMenuAssets() {
        return sellMenu;
    }

    public MenuAssets historyMenuAssets() {
        return historyMenu;
    }

    public MenuAssets multiplierMenuAssets() {
        return multiplierMenu;
    }

    public MenuAssets categoryMenuAssets() {
        return categoryMenu;
    }

    public MenuAssets progressMenuAssets() {
        return progressMenu;
    }

    /** The sort a menu opens in by default. */
    public SortMode defaultSort() {
        return defaultSort;
    }

    /** One line of the shared tab row; {@code selected} picks the selected or unselected format. */
    public String sortLine(SortMode mode, boolean selected) {
        return Text.apply(selected ? sortSelected : sortUnselected,
            Map.of("name", sortNames.getOrDefault(mode, mode.key())));
    }

    /** Never {@code null} - a missing key yields a silent cue, so a half-edited file never breaks a click. */
    public SoundCue sound(String key) {
        return sounds.getOrDefault(key, SoundCue.silent());
    }

    /** Sends a message-key with the configured prefix, or to the action bar when the message starts with the actionbar tag. */
    public void send(CommandSender to, String key) {
        send(to, key, Map.of());
    }

    public void send(CommandSender to, String key, Map<String, String> values) {
        String raw = config().yaml().getString("messages." + key, "");
        // A missing or empty message sends nothing, which is how a message is switched off.
        if (raw == null || raw.isEmpty()) {
            return;
        }

        // "<actionbar> text" goes to the action bar - only a player has one, a console falls back to chat.
        if (raw.regionMatches(true, 0, AKTIONSLEISTE, 0, AKTIONSLEISTE.length())) {
            String text = Text.apply(raw.substring(AKTIONSLEISTE.length()).trim(), values);
            if (to instanceof Player player) {
                Text.actionBar(player, text);
            } else {
                to.sendMessage(Text.chat(text));
            }
            return;
        }

        // The prefix is joined before the placeholders are filled, so it can use the same values.
        String withPrefix = config().yaml().getString("prefix", "") + raw;
        to.sendMessage(Text.chat(Text.apply(withPrefix, values)));
    }
}
