package net.beltaza.sell;

import java.util.Locale;

/**
 * How the worth list is ordered.
 */
public enum SortMode {
    /**
     * Declaration order is the cycle order of next(). Each lower-cased name is also its config
     * key, so renaming a constant changes the config keys.
     */
    HIGHEST,
    LOWEST,
    ALPHABETICAL;

    /** The lower-case key of the mode, as used in the config. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The next mode in cycle order. */
    public SortMode next() {
        SortMode[] all = values();
        // Wraps around: ALPHABETICAL goes back to HIGHEST.
        return all[(ordinal() + 1) % all.length];
    }

    /** The mode for a (case-insensitive) key, or {@code fallback} when it is none of them. */
    public static SortMode parse(String value, SortMode fallback) {
        if (value == null) {
            return fallback;
        }
        for (SortMode mode : values()) {
            if (mode.key().equalsIgnoreCase(value.trim())) {
                return mode;
            }
        }
        return fallback;
    }
}
