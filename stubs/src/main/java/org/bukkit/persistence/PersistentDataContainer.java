// Stand-in for Bukkit's PersistentDataContainer (no registry serves Bukkit here): keyed values on an item's meta.
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /** The value, or null; a value stored under another type throws IllegalArgumentException. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    void remove(NamespacedKey key);

    boolean isEmpty();

    /** A copy of the keys present. */
    Set<NamespacedKey> getKeys();
}
