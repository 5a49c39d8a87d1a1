// Stand-in for Bukkit's ServicePriority (no registry serves Bukkit here).
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
