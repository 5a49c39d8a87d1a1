/*
 * Builds tab-completion lists of online player names, filtered by whom the sender can see.
 */
package net.beltaza.sell.lib.platform;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Player look-ups for commands.
 */
public final class Players {

    private Players() {}

    /** Names of the online players the sender can see; the console sees everyone. */
    public static List<String> visibleNames(CommandSender sender) {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // A vanished player is left out, so tab completion does not give them away.
            if (!(sender instanceof Player self) || self.canSee(player)) {
                names.add(player.getName());
            }
        }
        return names;
    }
}
