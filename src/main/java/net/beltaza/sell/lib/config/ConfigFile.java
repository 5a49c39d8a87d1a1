package net.beltaza.sell.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * config file that remembers the difference between <em>using the default</em>
 * and <em>not being able to read your file</em>.
 *
 * <p>A file with a YAML error is loaded from the packaged default in memory
 * only, and is never written over.</p>
 *
 * <h2>Language</h2>
 * <p>Translated files are stored under {@code lang/<language>/<name>} and
 * {@link #language} decides which folder is read, from the {@code language}
 * option in {@code config.yml}. When the chosen language is not shipped, the
 * English file is used.</p>
 *
 * <p>A file at its old, unprefixed location is moved into {@code lang/EN/} on
 * first load.</p>
 *
 * <h2>Missing options</h2>
 * <p>Options the packaged default has and the file lacks are added, with their
 * comments, and saved back - except inside the sections the caller names as
 * its own.</p>
 */
public class ConfigFile {

    /** The fallback language. */
    public static final String DEFAULT_LANGUAGE = "EN";

    /** Read before any other file can be - so it cannot be written in the
     *  language it selects. */
    private static final String TOGGLE = "config.yml";

    /** Per plugin, so two in one server cannot switch each other. */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();

    /** Files where a stale location was found, stated once per server run. */
    private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();

    /** Once per plugin and language, or a missing translation would warn on
     *  every single file it reads. */
    private static final Set<String> gewarnt = ConcurrentHashMap.newKeySet();

    /** A file read at the path as given, without a language folder. */
    public static ConfigFile shared(Plugin plugin, String path) {
        // No language folder is used, so realPath equals path and the old-location move is
        // skipped.
        return new ConfigFile(plugin, path, false);
    }

    private final Plugin plugin;
    private final String path;
    /** Where the data is actually read and written, language included. */
    private final String realPath;
    private final File file;
    /** Set when the file could not be read; saving is blocked until the next load reads it. */
    private boolean kaputt;
    private YamlConfiguration config;

    public ConfigFile(Plugin plugin, String path) {
        this(plugin, path, true);
    }

    private ConfigFile(Plugin plugin, String path, boolean localized) {
        this.plugin = plugin;
        this.path = path;
        // For example, language DE and path "messages.yml" give "lang/DE/messages.yml".
        this.realPath = localized ? "lang/" + language(plugin) + "/" + path : path;
        this.file = new File(plugin.getDataFolder(), realPath);
    }

    /** Which language files are read from - one of the folders under
     *  {@code lang/}. Read once per plugin, and from config.yml alone. */
    public static String language(Plugin plugin) {
        // The value is cached per plugin name in a static map that nothing here clears. A changed
        // language option is not seen again in the same run.
        return LANGUAGES.computeIfAbsent(plugin.getName(), name -> liesSprache(plugin));
    }

    private static String liesSprache(Plugin plugin) {
        File toggle = new File(plugin.getDataFolder(), TOGGLE);
        // The toggle is created only on first run. An existing config.yml is read as it stands.
        if (!toggle.exists()) {
            plugin.getDataFolder().mkdirs();
            // A language chosen in the old settings.yml is carried into the
            // new toggle file.
            String alt = alteSprache(plugin);
            if (geliefert(plugin, TOGGLE)) {
                plugin.saveResource(TOGGLE, false);
                if (alt != null) {
                    setzeSprache(plugin, toggle, alt);
                }
            } else {
                schreibeStandardToggle(plugin, toggle);
                if (alt != null) {
                    setzeSprache(plugin, toggle, alt);
                }
            }
        }
        String value = YamlConfiguration.loadConfiguration(toggle).getString("language", DEFAULT_LANGUAGE);
        // An unreadable or missing toggle yields an empty config and so EN. Otherwise " de "
        // becomes "DE" to match the folder names.
        return value == null || value.isBlank() ? DEFAULT_LANGUAGE : value.trim().toUpperCase(Locale.ROOT);
    }

    /** The language settings.yml carried before config.yml existed, or null. */
    private static String alteSprache(Plugin plugin) {
        File old = new File(plugin.getDataFolder(), "settings.yml");
        if (!old.isFile()) {
            return null;
        }
        String value = YamlConfiguration.loadConfiguration(old).getString("language");
        if (value == null || value.isBlank()) {
            return null;
        }
        String lang = value.trim().toUpperCase(Locale.ROOT);
        // An old EN setting returns null, so the fresh toggle is left as written.
        return lang.equals(DEFAULT_LANGUAGE) ? null : lang;
    }

    private static void setzeSprache(Plugin plugin, File toggle, String language) {
        try {
            String text = Files.readString(toggle.toPath(), StandardCharsets.UTF_8);
            // This is a plain text replacement. It takes effect only where the file holds exactly
            // "language: EN", and it replaces every such occurrence.
            Files.writeString(toggle.toPath(), text.replace("language: EN", "language: " + language),
                    StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + language + ") over into " + TOGGLE + ".");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not carry the old language setting over: " + e + " - set language: "
                    + language + " in " + TOGGLE + " yourself.");
        }
    }

    /**
     * Writes the default toggle file from code, for a plugin that ships no
     * {@code config.yml} of its own.
     */
    private static void schreibeStandardToggle(Plugin plugin, File toggle) {
        String standard = """
                # =====================================================================
                #  Language / Sprache
                # =====================================================================
                #  EN  everything this plugin writes, and every comment in its config
                #      files, is English.  ->  lang/EN/
                #  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen
                #      Konfigurationsdateien ist deutsch.  ->  lang/DE/
                #
                #  Change this BEFORE you configure anything. Switching later creates
                #  the other folder from scratch - your settings do not move across.
                #
                #  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt
                #  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.
                # =====================================================================
                language: EN

                # =====================================================================
                #  Menus / Menues
                # =====================================================================
                menus:
                  #  Hand every menu name, lore line and title to PlaceholderAPI once
                  #  our own %placeholders% are filled in. That is what makes another
                  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,
                  #  %luckperms_prefix% - work in any menu file of this plugin.
                  #  Needs PlaceholderAPI installed; without it this does nothing.
                  #  Costs nothing on lines that hold no percent sign.
                  #
                  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an
                  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt
                  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei
                  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.
                  placeholderapi: true
                """;
        try {
            Files.writeString(toggle.toPath(), standard, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning(TOGGLE + " liess sich nicht anlegen: " + e + " - ich bleibe auf EN.");
        }
    }

    /**
     * Loads like {@link #load(boolean)}, but never merges shipped defaults
     * into the named sections once they hold anything - those belong to the
     * buyer.
     */
    public ConfigFile load(boolean merge, String... ownSections) {
        // Null means no protected sections. The array stays on the instance for later
        // load(boolean) calls.
        this.eigeneAbschnitte = ownSections == null ? new String[0] : ownSections;
        return load(merge);
    }

    private static boolean gehoertDemKaeufer(String key, Set<String> abschnitte) {
        for (String abschnitt : abschnitte) {
            // The match is on whole path segments: "items" covers "items.stone" but not
            // "itemsExtra".
            if (key.equals(abschnitt) || key.startsWith(abschnitt + ".")) {
                return true;
            }
        }
        return false;
    }

    /** Files that have already been merged in this JVM; each is saved after
     *  a merge only once. */
    private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

    /** Present with anything in it. An empty section counts as absent. */
    private boolean istBelegt(String key) {
        if (!config.contains(key)) {
            return false;
        }
        ConfigurationSection section = config.getConfigurationSection(key);
        // A plain value counts as present. An empty section counts as absent, so defaults can
        // refill it.
        return section == null || !section.getKeys(false).isEmpty();
    }

    /** Which own areas this file actually has. */
    private Set<String> vorhandeneEigeneAbschnitte() {
        Set<String> gefunden = new HashSet<>();
        for (String abschnitt : eigeneAbschnitte) {
            if (istBelegt(abschnitt)) {
                gefunden.add(abschnitt);
            }
        }
        return gefunden;
    }

    private String[] eigeneAbschnitte = new String[0];

    /**
     * Loads the file, writing a default if it does not exist yet, and merging
     * in any options the shipped default has that this file lacks.
     *
     * @param merge whether missing options should be auto-added.
     */
    public ConfigFile load(boolean merge) {
        // A file at its old location is moved first, so the existence check below sees it in its
        // new place.
        holeAlteDatei();
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            String quelle = quelle();
            // With no shipped source, no file is written and the config stays empty.
            if (quelle != null) {
                schreibe(quelle);
            }
        }

        this.config = new YamlConfiguration();
        kaputt = false;
        try {
            // The isFile check keeps a missing file from throwing; the config just stays empty.
            if (file.isFile()) {
                config.load(file);
            }
        } catch (InvalidConfigurationException e) {
            // The broken flag is set before the fallback, so both merging and saving stay off until
            // the next load.
            kaputt = true;
            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + e.getMessage());
            plugin.getLogger().severe("Your file is left untouched - the defaults are NOT written over it."
                    + " Fix the error and reload.");
            // Fall back to the shipped default in memory only. Saving stays blocked.
            String quelle = quelle();
            if (quelle != null) {
                try (InputStream in = plugin.getResource(quelle)) {
                    if (in != null) {
                        config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                } catch (IOException | InvalidConfigurationException ex) {
                    // nothing to fall back to
                }
            }
        } catch (IOException e) {
            kaputt = true;
            plugin.getLogger().severe("Could not read " + realPath + ": " + e);
        }

        // A file that failed to parse is never merged, since its in-memory content is only the
        // packaged default.
        if (merge && !kaputt) {
            ergaenze();
        }
        return this;
    }

    /** Which bundled file to read defaults from, or null if none is shipped. */
    private String quelle() {
        // The lookup order for language DE and "messages.yml" is lang/DE/messages.yml, then
        // lang/EN/messages.yml, then messages.yml.
        if (geliefert(plugin, realPath)) {
            return realPath;
        }
        // Fall back to the English file when this language is not shipped.
        String fallback = "lang/" + DEFAULT_LANGUAGE + "/" + path;
        if (!realPath.equals(fallback) && geliefert(plugin, fallback)) {
            String schluessel = plugin.getName() + "/" + language(plugin);
            // The fallback is reported once per plugin and language, not once per file.
            if (gewarnt.add(schluessel)) {
                plugin.getLogger().warning("No " + language(plugin) + " translation shipped with this plugin"
                        + " - using English. Set language: " + DEFAULT_LANGUAGE + " in " + TOGGLE + " to silence this.");
            }
            return fallback;
        }
        return geliefert(plugin, path) ? path : null;
    }

    /** Whether the resource is shipped; the stream opened to find out is closed again. */
    private static boolean geliefert(Plugin plugin, String name) {
        try (InputStream in = plugin.getResource(name)) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    private void schreibe(String quelle) {
        // saveResource writes to the resource's own path, so it is used only when that equals the
        // target. Any other source is copied by stream.
        if (quelle.equals(realPath)) {
            plugin.saveResource(realPath, false);
            return;
        }
        try (InputStream in = plugin.getResource(quelle)) {
            if (in != null) {
                // This is only reached when the file did not exist, so replacing touches nothing
                // of the user's.
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + e);
        }
    }

    private void ergaenze() {
        // The selected source merges first. English then fills options the translation lacks, and
        // existing keys are never overwritten.
        boolean geaendert = ergaenzeAus(quelle());
        // Options missing from a translation are filled in from English.
        String en = "lang/" + DEFAULT_LANGUAGE + "/" + path;
        // When the source already is the English file, the second pass is skipped.
        if (!en.equals(quelle())) {
            geaendert |= ergaenzeAus(en);
        }
        // Only the first load of this file in the run saves the merge.
        boolean zuerst = SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);
        if (geaendert && zuerst) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    private boolean ergaenzeAus(String quelle) {
        if (quelle == null) {
            return false;
        }
        InputStream in = plugin.getResource(quelle);
        if (in == null) {
            return false;
        }
        YamlConfiguration shipped = YamlConfiguration.loadConfiguration(
                new InputStreamReader(in, StandardCharsets.UTF_8));
        boolean changed = false;
        // Only own areas that already hold something are protected. Absent or empty ones receive
        // the shipped defaults.
        Set<String> geschuetzt = vorhandeneEigeneAbschnitte();
        for (String key : shipped.getKeys(true)) {
            // Sections are skipped because their leaves carry the values; a new section appears
            // through its leaves.
            if (shipped.isConfigurationSection(key)) {
                continue;
            }
            // The buyer's own entries are not ours to extend.
            if (config.contains(key) || gehoertDemKaeufer(key, geschuetzt)) {
                continue;
            }
            config.set(key, shipped.get(key));
            // The shipped comments come along with the value.
            config.setComments(key, shipped.getComments(key));
            changed = true;
        }
        return changed;
    }

    /** Moves a file from its old, unprefixed location into {@code lang/EN/}. */
    private void holeAlteDatei() {
        // Unlocalised files have no old location.
        if (realPath.equals(path)) {
            return;
        }
        File alt = new File(plugin.getDataFolder(), path);
        if (!alt.isFile()) {
            return;
        }
        File neu = new File(plugin.getDataFolder(), "lang/" + DEFAULT_LANGUAGE + "/" + path);
        // When both files exist, the old one stays where it is and is not read.
        if (neu.exists()) {
            // Both exist - the old one is no longer read, and that has to be
            // said. Once per run.
            if (SCHON_GEMELDET.add(plugin.getName() + "/" + path)) {
                plugin.getLogger().warning(path + " in the plugin folder is NOT read any more."
                        + " Edit " + realPath + " instead - your changes there are ignored.");
            }
            return;
        }
        try {
            neu.getParentFile().mkdirs();
            // If an atomic move is not possible this throws. The old file then stays in place and
            // a default is written at the new path.
            Files.move(alt.toPath(), neu.toPath(), StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + path + " to lang/" + DEFAULT_LANGUAGE + "/" + path
                    + " - that is where anything with text in it lives now.");
            // On another language the file in use is a fresh default; the
            // moved one keeps the old changes.
            if (!DEFAULT_LANGUAGE.equals(language(plugin))) {
                plugin.getLogger().warning("You run language: " + language(plugin) + ", so " + realPath
                        + " was created fresh from the plugin. Anything you had changed is kept in"
                        + " lang/" + DEFAULT_LANGUAGE + "/" + path + " - copy it across if you need it.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not move " + path + ": " + e
                    + " - starting from the packaged defaults.");
        }
    }

    /** The live configuration. Edit this, then {@link #save()}. */
    public YamlConfiguration yaml() {
        if (config == null) {
            // This is only valid after load().
            throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        }
        return config;
    }

    /** Saves only a file that parsed cleanly. */
    public void save() {
        // A file that failed to parse is never written, so the user's text is not replaced by
        // defaults.
        if (kaputt) {
            plugin.getLogger().warning("Not writing " + realPath + " - it has a YAML error and your version would be lost.");
            return;
        }
        try {
            // Parent folders are recreated in case they were removed since loading.
            file.getParentFile().mkdirs();
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + e);
        }
    }

    public File file() {
        return file;
    }

    /** The file name as it was asked for - for messages. */
    public String path() {
        return path;
    }

    /** Where the file lives and is written, language folder included. */
    public String realPath() {
        return realPath;
    }
}
