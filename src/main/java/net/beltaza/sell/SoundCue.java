package net.beltaza.sell;

import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * One configured sound: a key, a volume and a pitch.
 *
 * <p>Sounds are plain strings read from the config. Only the syntax of the
 * key is checked; a malformed key mutes that one cue with a warning.</p>
 */
public final class SoundCue {

    /** Silent. Used when a cue is missing, blank or malformed. */
    private static final SoundCue SILENT = new SoundCue(null, 1f, 1f);

    private final String name;
    private final float volume;
    private final float pitch;

    private SoundCue(String name, float volume, float pitch) {
        this.name = name;
        this.volume = volume;
        this.pitch = pitch;
    }

    public static SoundCue silent() {
        return SILENT;
    }

    /**
     * Reads one cue from the sounds section, e.g. {@code sold}.
     * Anything unusable becomes a silent cue; a malformed key also logs a
     * warning.
     */
    public static SoundCue from(ConfigurationSection sounds, String key, Logger logger) {
        ConfigurationSection cue = sounds == null ? null : sounds.getConfigurationSection(key);
        if (cue == null) {
            return SILENT;
        }
        String raw = cue.getString("sound", "");
        if (raw == null || raw.isBlank()) {
            return SILENT;
        }
        String name = raw.trim().toLowerCase(Locale.ROOT);
        // The key is already trimmed and lower-cased here, so " UI.Button.Click " passes as
        // "ui.button.click". A namespace is optional, and slashes are allowed only after the
        // colon. A key with a space fails.
        if (!name.matches("[a-z0-9._-]+(:[a-z0-9._/-]+)?")) {
            // The warning quotes the raw text as written, not the normalised key.
            logger.warning("sounds." + key + ": '" + raw + "' is not a valid sound key - muted.");
            return SILENT;
        }
        // Volume and pitch are not range-checked. The config doubles are narrowed to float, and a
        // missing value defaults to 1.0.
        return new SoundCue(name, (float) cue.getDouble("volume", 1.0), (float) cue.getDouble("pitch", 1.0));
    }

    /** Plays this cue for one player. No-op when muted. */
    public void play(Player player) {
        // Only the shared silent cue has a null name.
        if (name == null || player == null) {
            return;
        }
        player.playSound(player.getLocation(), name, volume, pitch);
    }
}
