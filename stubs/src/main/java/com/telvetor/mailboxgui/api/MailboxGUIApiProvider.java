// Stand-in: the mailbox plugin's API provider (written for this project from the plugin's calls; not the real API).
package com.telvetor.mailboxgui.api;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class MailboxGUIApiProvider {
    private MailboxGUIApiProvider() {}

    /** The API of the enabled mailbox plugin of the current server, or null. */
    public static MailboxGUIApi get() {
        Plugin plugin = Bukkit.getServer() == null ? null : Bukkit.getPluginManager().getPlugin("MailboxGUI");
        return plugin instanceof MailboxGUIApi api && plugin.isEnabled() ? api : null;
    }
}
