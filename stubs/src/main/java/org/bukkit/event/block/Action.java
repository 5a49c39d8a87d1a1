// Stand-in for Bukkit's Action (no registry serves Bukkit here): only the right-click on a block the stand-in fires.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
