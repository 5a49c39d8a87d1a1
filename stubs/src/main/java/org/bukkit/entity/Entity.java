// Stand-in for Bukkit's Entity (no registry serves Bukkit here): only what SKSell and the lib call (getScheduler is Paper's).
package org.bukkit.entity;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    EntityScheduler getScheduler();
}
