// Stand-in for Bukkit's PermissionDefault (no registry serves Bukkit here): who holds a permission nobody set.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** "true", "false", "op" or "not op" (any case, space or underscore); null otherwise. */
    public static PermissionDefault getByName(String name) {
        // Bukkit also takes aliases such as yes, no, admin and !op; here they give null.
        return switch (name.toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op" -> OP;
            case "notop" -> NOT_OP;
            default -> null;
        };
    }
}
