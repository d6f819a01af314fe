// Stand-in: the mailbox plugin's per-recipient result (written for this project from the plugin's calls; not the real API).
package com.telvetor.mailboxgui.api.result;

public final class MailboxRecipientResult {
    public enum Status { DELIVERED, QUEUED, INBOX_WRITE_FAILED, INVALID_REQUEST }

    private final Status status;
    private final String mailId;
    private final String queueId;

    public MailboxRecipientResult(Status status, String mailId, String queueId) {
        this.status = status;
        this.mailId = mailId;
        this.queueId = queueId;
    }

    public Status getStatus() { return status; }
    public String getMailId() { return mailId; }
    public String getQueueId() { return queueId; }
}
