// Stand-in server part (no registry serves Bukkit here): what the server knows about one loaded plugin; JavaPlugin reads it.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;

public final class PluginHandle {
    /** Set while the server constructs a plugin's main class. */
    static final ThreadLocal<PluginHandle> LOADING = new ThreadLocal<>();

    public final StandInServer server;
    public final PluginDescriptionFile description;
    public final File dataFolder;
    /** Named after the plugin; prints "[Name] LEVEL: message" to stderr and keeps each line in {@link #log}. */
    public final Logger logger;
    final ClassLoader loader;
    final List<String> log = new CopyOnWriteArrayList<>();
    final Map<String, PluginCommand> commands = new HashMap<>();
    volatile boolean enabled;

    PluginHandle(StandInServer server, PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        String name = description.getName();
        this.logger = new Logger(name, null) {
        };
        // Bukkit's PluginLogger hands records, prefixed with the plugin name, to the server's
        // logger; this one has no parent and prints to stderr itself.
        logger.setUseParentHandlers(false);
        Formatter text = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String line = record.getLevel() + ": " + text.formatMessage(record)
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")");
                log.add(line);
                System.err.println("[" + name + "] " + line);
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** The handle of the plugin being constructed; only the server's load() can make a JavaPlugin. */
    public static PluginHandle claim() {
        PluginHandle handle = LOADING.get();
        if (handle == null) {
            throw new IllegalStateException("A JavaPlugin is made by StandInServer.load(), not by new");
        }
        LOADING.remove();
        return handle;
    }

    public boolean enabled() {
        return enabled;
    }

    public PluginCommand command(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** From the plugin's own jar (not its parents) when it has one, else from its class loader; null when missing. */
    public InputStream resource(String path) {
        URL url = loader instanceof URLClassLoader jar ? jar.findResource(path) : loader.getResource(path);
        return url == null ? null : open(url);
    }

    static InputStream open(URL url) {
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
