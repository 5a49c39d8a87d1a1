// Stand-in for Bukkit's MemorySection (no registry serves Bukkit here): only what SKSell calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section held in memory: ordered values and the block comments above each key. */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();

    protected MemorySection() {
    }

    /** Replaces everything with the data of a parsed document; nested maps become sections. */
    protected void replace(Map<?, ?> data) {
        map.clear();
        comments.clear();
        for (Map.Entry<?, ?> e : data.entrySet()) {
            Object value = e.getValue();
            if (value instanceof Map<?, ?> sub) {
                MemorySection section = new MemorySection();
                section.replace(sub);
                value = section;
            }
            set(String.valueOf(e.getKey()), value);
        }
    }

    /** The section that holds the last key of the path, or null (created on the way when asked). */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int from = 0;
        for (int dot; (dot = path.indexOf('.', from)) >= 0; from = dot + 1) {
            String key = path.substring(from, dot);
            Object next = section.map.get(key);
            if (!(next instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                next = new MemorySection();
                section.map.put(key, next);
            }
            section = (MemorySection) next;
        }
        return section;
    }

    private static String key(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(keys, "", deep);
        return keys;
    }

    private void collect(Set<String> keys, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof MemorySection section) {
                section.collect(keys, prefix + e.getKey() + ".", true);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        // An empty path looks up the key "" in this section here, where Bukkit returns the section
        // itself.
        MemorySection holder = holder(path, false);
        Object value = holder == null ? null : holder.map.get(key(path));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection holder = holder(path, value != null);
        if (value != null) {
            holder.map.put(key(path), value);
        } else if (holder != null) {
            holder.map.remove(key(path));
            holder.comments.remove(key(path));
        }
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    /** A Number, or a String that reads as one; else null. */
    private static Number number(Object value) {
        if (value instanceof Number n) {
            return n;
        }
        if (value instanceof String s) {
            try {
                return Long.valueOf(s.trim());
            } catch (NumberFormatException notWhole) {
                try {
                    return Double.valueOf(s.trim());
                } catch (NumberFormatException notNumber) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public int getInt(String path, int def) {
        // Bukkit's getInt, getLong and getDouble give the default for a String value such as "5";
        // here number() parses it, so "5" gives 5 and "2.9" gives 2.
        Number n = number(get(path));
        return n == null ? def : n.intValue();
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    @Override
    public long getLong(String path, long def) {
        Number n = number(get(path));
        return n == null ? def : n.longValue();
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        Number n = number(get(path));
        return n == null ? def : n.doubleValue();
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    private List<?> list(String path) {
        return get(path) instanceof List<?> list ? list : List.of();
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object o : list(path)) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        // A Character is skipped here, where Bukkit adds its char code, and "2.7" gives 2 here,
        // where Bukkit's Integer.valueOf fails and skips it; getDoubleList skips Characters the
        // same way.
        List<Integer> out = new ArrayList<>();
        for (Object o : list(path)) {
            Number n = number(o);
            if (n != null) {
                out.add(n.intValue());
            }
        }
        return out;
    }

    @Override
    public List<Double> getDoubleList(String path) {
        List<Double> out = new ArrayList<>();
        for (Object o : list(path)) {
            Number n = number(o);
            if (n != null) {
                out.add(n.doubleValue());
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : list(path)) {
            if (o instanceof Map<?, ?> m) {
                out.add(m);
            }
        }
        return out;
    }

    @Override
    public List<String> getComments(String path) {
        MemorySection holder = holder(path, false);
        List<String> lines = holder == null ? null : holder.comments.get(key(path));
        return lines == null ? List.of() : Collections.unmodifiableList(lines);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        // Comments set on a missing key whose section exists are kept here and show once the key
        // is set; Bukkit ignores them.
        MemorySection holder = holder(path, false);
        if (holder == null) {
            return;
        }
        if (lines == null || lines.isEmpty()) {
            holder.comments.remove(key(path));
        } else {
            holder.comments.put(key(path), new ArrayList<>(lines));
        }
    }
}
