// Stand-in: the mailbox plugin's send result (written for this project from the plugin's calls; not the real API).
package com.telvetor.mailboxgui.api.result;

import java.util.List;

public final class MailboxSendResult {
    private final List<MailboxRecipientResult> recipientResults;

    public MailboxSendResult(List<MailboxRecipientResult> recipientResults) { this.recipientResults = List.copyOf(recipientResults); }

    public List<MailboxRecipientResult> getRecipientResults() { return recipientResults; }
}
