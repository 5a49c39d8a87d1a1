// Stand-in for Bukkit's InvalidConfigurationException (no registry serves Bukkit here): only what SKSell calls.
package org.bukkit.configuration;

/** A configuration text that cannot be read; the message keeps the parser's "line N, column M". */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
