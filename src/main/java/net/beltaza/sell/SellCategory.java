/*
 * Holds one menu category: its fixed display data, set at construction, and a list of materials.
 * The list starts empty, and only code in this package can replace it through setItems; readers
 * get it back without being able to modify it.
 */
package net.beltaza.sell;

import java.util.Collections;
import java.util.List;

import org.bukkit.Material;

/**
 * One menu category with its display data and the materials it contains.
 */
public final class SellCategory {

    private final String id;
    private final String displayName;
    private final String colour;
    private final String noun;
    private final Material icon;
    private final int menuSlot;
    /**
     * Empty until setItems is called.
     */
    private List<Material> items = List.of();

    public SellCategory(String id, String displayName, String colour, String noun, Material icon, int menuSlot) {
        this.id = id;
        this.displayName = displayName;
        this.colour = colour;
        this.noun = noun;
        this.icon = icon;
        this.menuSlot = menuSlot;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public String colour() {
        return colour;
    }

    public String noun() {
        return noun;
    }

    public Material icon() {
        return icon;
    }

    public int menuSlot() {
        return menuSlot;
    }

    /** The materials in this category, unmodifiable. */
    public List<Material> items() {
        return items;
    }

    void setItems(List<Material> items) {
        // The wrapper is a view of the given list, so later changes the caller makes to that list
        // still show through items().
        this.items = Collections.unmodifiableList(items);
    }
}
