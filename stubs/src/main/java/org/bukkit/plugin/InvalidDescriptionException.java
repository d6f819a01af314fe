// Stand-in: Bukkit's InvalidDescriptionException (written for this project from the plugin's calls; not the real API).
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) { super(message); }

    public InvalidDescriptionException(Throwable cause, String message) { super(message, cause); }
}
