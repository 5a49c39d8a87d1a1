// Stand-in for Bukkit's Block (no registry serves Bukkit here): only what SKSell and the stand-in call.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();

    void setType(Material type);

    BlockState getState();
}
