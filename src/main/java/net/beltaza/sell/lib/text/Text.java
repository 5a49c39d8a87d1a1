/*
 * String helpers for everything the plugin shows. apply fills %key% placeholders from a map, chat
 * turns & codes, including &#RRGGBB, into the server's colour form, item and lore add a leading
 * reset for item text, and strip removes codes of either form. Callers fill placeholders first and
 * colour last, so a value may itself hold & codes that chat then converts.
 */
package net.beltaza.sell.lib.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/**
 * Placeholders and colour codes for everything the plugin writes.
 */
public final class Text {

    /** The server's own colour sign. */
    private static final char SIGN = '\u00a7';

    /**
     * Matches &# and six hex digits, capturing the digits alone.
     */
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    /**
     * Colours 0 to 9 and a to f, formats k to o and reset r, in either case.
     */
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    /** Both forms, hex first. The server's hex form is a run of single codes starting with x. */
    private static final Pattern ANY_CODE = Pattern.compile(
            "[&\u00a7]#[0-9a-fA-F]{6}|\u00a7[0-9a-fk-orxA-FK-ORX]|&[0-9a-fk-orA-FK-OR]");

    private Text() {}

    /**
     * Fills each {@code %key%} with its value. Tokens without a value stay as they are, so
     * PlaceholderAPI can still see them later.
     */
    public static String apply(String text, Map<String, String> values) {
        if (text == null) {
            // Null becomes an empty string, so a missing config value can be passed straight in.
            return "";
        }
        if (values == null || values.isEmpty() || text.indexOf('%') < 0) {
            return text;
        }
        // One pass from left to right: a value that itself holds "%x%" is not filled again.
        StringBuilder out = new StringBuilder(text.length() + 16);
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // The nearest following percent sign closes the token; when there is none, ende is -1
            // and the test below fails.
            int ende = c == '%' ? text.indexOf('%', i + 1) : -1;
            if (ende > i) {
                // In "50% off %price%", the first percent sign gives the key " off ", which is
                // unknown, so only that sign is copied; the scan later reaches %price% and, with
                // price set to 5, gives "50% off 5".
                String key = text.substring(i + 1, ende);
                if (values.containsKey(key)) {
                    String value = values.get(key);
                    // A key mapped to null is filled with nothing instead of being left as a
                    // token.
                    out.append(value == null ? "" : value);
                    i = ende + 1;
                    continue;
                }
            }
            // Not a known token: the percent sign is kept and the scan moves on by one, so
            // "50% off %price%" still finds %price%.
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /** {@link #apply(String, Map)} for every line. */
    public static List<String> apply(List<String> lines, Map<String, String> values) {
        List<String> out = new ArrayList<>();
        if (lines != null) {
            for (String line : lines) {
                out.add(apply(line, values));
            }
        }
        return out;
    }

    /** {@code &a}, {@code &l} and {@code &#RRGGBB} into the server's colour form. */
    public static String chat(String text) {
        if (text == null || text.indexOf('&') < 0) {
            // Without an ampersand there is nothing to convert, so the text comes back unchanged.
            return text == null ? "" : text;
        }
        // For example "&#FF8800" becomes "§x§f§f§8§8§0§0".
        String hex = HEX.matcher(text).replaceAll(m -> {
            StringBuilder sb = new StringBuilder(14).append(SIGN).append('x');
            for (char d : m.group(1).toLowerCase(Locale.ROOT).toCharArray()) {
                sb.append(SIGN).append(d);
            }
            return sb.toString();
        });
        // Runs after the hex step, whose output holds only section signs, so hex digits are never
        // read again as & codes; &A becomes the lower-case code a.
        return CODE.matcher(hex).replaceAll(m -> SIGN + m.group(1).toLowerCase(Locale.ROOT));
    }

    /**
     * {@link #chat(String)} for an item name or lore line. The leading reset keeps the game from
     * showing it in italics; an empty text stays empty.
     */
    public static String item(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // Converted first and then prefixed, so a colour code at the start of the text comes after
        // the reset and still takes effect.
        return SIGN + "r" + chat(text);
    }

    /** {@link #item(String)} for every line. */
    public static List<String> lore(List<String> lines) {
        List<String> out = new ArrayList<>();
        if (lines != null) {
            for (String line : lines) {
                out.add(item(line));
            }
        }
        return out;
    }

    /** The text without any colour or format code, in either form. */
    public static String strip(String text) {
        if (text == null) {
            return "";
        }
        // The server's hex run, such as §x§f§f§8§8§0§0, is removed pair by pair through the
        // single-code branch, since x is among its letters.
        return ANY_CODE.matcher(text).replaceAll("");
    }

    /** Shows the coloured text in the player's action bar. */
    public static void actionBar(Player player, String text) {
        // & codes are converted first, so callers can pass config text as it is.
        player.sendActionBar(chat(text));
    }
}
