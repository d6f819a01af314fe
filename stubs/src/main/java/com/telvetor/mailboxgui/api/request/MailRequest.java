// Stand-in: what the mailbox plugin's money and package mail requests share (written for this project from the plugin's calls; not the real API).
package com.telvetor.mailboxgui.api.request;

import java.util.UUID;

public abstract class MailRequest {
    private final UUID recipientId;
    private final String message;
    private final String fromDisplayName;
    private final int deliveryDelaySeconds;
    private final String sourcePluginName;

    MailRequest(Builder<?> b) {
        recipientId = b.recipientId;
        message = b.message;
        fromDisplayName = b.fromDisplayName;
        deliveryDelaySeconds = b.deliveryDelaySeconds;
        sourcePluginName = b.sourcePluginName;
    }

    public UUID getRecipientId() { return recipientId; }
    public String getMessage() { return message; }
    public String getFromDisplayName() { return fromDisplayName; }
    public int getDeliveryDelaySeconds() { return deliveryDelaySeconds; }
    public String getSourcePluginName() { return sourcePluginName; }

    public abstract static class Builder<B extends Builder<B>> {
        private UUID recipientId;
        private String message;
        private String fromDisplayName;
        private int deliveryDelaySeconds;
        private String sourcePluginName;

        Builder() {}

        @SuppressWarnings("unchecked")
        private B self() { return (B) this; }

        /** The stand-in mailbox files mail by id; the name, expiry and notify flag are not kept. */
        public B recipient(UUID id, String name) { recipientId = id; return self(); }
        public B message(String message) { this.message = message; return self(); }
        public B fromDisplayName(String name) { fromDisplayName = name; return self(); }
        public B deliveryDelaySeconds(int seconds) { deliveryDelaySeconds = seconds; return self(); }
        public B expirationDurationSeconds(long seconds) { return self(); }
        public B notifyRecipients(boolean notify) { return self(); }
        public B sourcePluginName(String name) { sourcePluginName = name; return self(); }
    }
}
