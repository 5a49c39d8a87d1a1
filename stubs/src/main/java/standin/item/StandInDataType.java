// Stand-in for a Bukkit PersistentDataType (no registry serves Bukkit here): a primitive stored as itself.
package standin.item;

import org.bukkit.persistence.PersistentDataType;

public record StandInDataType<T>(Class<T> type) implements PersistentDataType<T, T> {
    @Override
    public Class<T> getComplexType() {
        return type;
    }
}
