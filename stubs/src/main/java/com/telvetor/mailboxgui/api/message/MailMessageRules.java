// Stand-in: the mailbox plugin's message rules (written for this project from the plugin's calls; not the real API).
package com.telvetor.mailboxgui.api.message;

public final class MailMessageRules {
    public static final int MAX_LENGTH = 1024;
    public static final int MAX_LINES = 16;

    private MailMessageRules() {}

    /** A message is valid when it is not blank, at most MAX_LENGTH characters and MAX_LINES lines. */
    public static boolean isValid(String message) {
        return message != null && !message.isBlank() && message.length() <= MAX_LENGTH
                && message.split("\n", -1).length <= MAX_LINES;
    }
}
