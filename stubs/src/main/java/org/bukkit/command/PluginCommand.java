// Stand-in for Bukkit's PluginCommand (no registry serves Bukkit here): a plugin.yml command with its executor and tab completer.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Public here (protected in Bukkit) so the stand-in server in another package can make one. */
    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    /** Runs the executor; when it answers false (or the plugin is off) the usage text goes to the sender. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // A disabled plugin answers false here, where Bukkit throws CommandException.
        boolean done = owningPlugin.isEnabled() && executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!done && !usageMessage.isEmpty()) {
            for (String line : usageMessage.replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return done;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> found = owningPlugin.isEnabled() && completer != null ? completer.onTabComplete(sender, this, alias, args) : null;
        // No answer gives an empty list here; Bukkit offers matching online player names instead.
        return found == null ? List.of() : found;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
