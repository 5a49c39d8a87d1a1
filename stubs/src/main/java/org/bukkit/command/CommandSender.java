// Stand-in for Bukkit's CommandSender (no registry serves Bukkit here): chat and permissions (Permissible folded in).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);

    boolean isPermissionSet(String name);
}
