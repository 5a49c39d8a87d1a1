// Stand-in for Bukkit's PersistentDataType (no registry serves Bukkit here): only the types SKSell stores.
package org.bukkit.persistence;

import standin.item.StandInDataType;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new StandInDataType<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new StandInDataType<>(Integer.class);
    PersistentDataType<Double, Double> DOUBLE = new StandInDataType<>(Double.class);

    /**
     * Bukkit's also declares getPrimitiveType, toPrimitive and fromPrimitive; this stub has none
     * of them.
     */
    Class<C> getComplexType();
}
