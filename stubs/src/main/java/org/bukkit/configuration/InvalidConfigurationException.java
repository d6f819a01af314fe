// Stand-in: Bukkit's InvalidConfigurationException (written for this project from the plugin's calls; not the real API).
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) { super(message); }

    public InvalidConfigurationException(Throwable cause) { super(cause); }
}
