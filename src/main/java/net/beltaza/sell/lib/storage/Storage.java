/*
 * The row store the plugin keeps its data in. Rows are read whole per namespace and replaced or
 * deleted one at a time, and only flush() makes them durable.
 */
package net.beltaza.sell.lib.storage;

import java.util.Map;

/**
 * Rows of text fields, grouped by namespace and keyed by id.
 *
 * <p>Field keys may hold dots ({@code hist.DIAMOND.amount}); ids and namespaces may not.</p>
 */
public interface Storage {

    /** Every row of the namespace: id -> fields. */
    Map<String, Map<String, String>> readAll(String namespace);

    /** Replaces the row with these fields. */
    void write(String namespace, String id, Map<String, String> fields);

    /**
     * Removes the row with that id from the namespace.
     */
    void delete(String namespace, String id);

    /** Makes everything written so far durable; throws an unchecked exception when it cannot. */
    void flush();

    void close();
}
