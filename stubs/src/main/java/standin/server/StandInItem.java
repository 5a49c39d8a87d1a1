// Stand-in server part (no registry serves Bukkit here): an item entity lying in the world.
package standin.server;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

final class StandInItem implements Item {
    private final UUID id = UUID.randomUUID();
    private final Location location;
    private ItemStack stack;

    StandInItem(Location location, ItemStack stack) {
        this.location = location;
        this.stack = stack;
    }

    @Override
    public ItemStack getItemStack() {
        return stack;
    }

    @Override
    public void setItemStack(ItemStack stack) {
        this.stack = stack.clone();
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        // Returns the one stored Location object, so a caller that changes it also moves this
        // item; Bukkit entities hand out a new Location on each call.
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public EntityScheduler getScheduler() {
        return ((StandInScheduler) Bukkit.getScheduler()).entity(() -> true);
    }
}
