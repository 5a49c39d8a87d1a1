// Stand-in for Bukkit's Keyed (no registry serves Bukkit here).
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
