// Stand-in for Bukkit's ClickType (no registry serves Bukkit here): the clicks the stand-in can make.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, DOUBLE_CLICK
}
