// Stand-in: the mailbox plugin's money mail request (written for this project from the plugin's calls; not the real API).
package com.telvetor.mailboxgui.api.request;

import java.util.UUID;

public final class MoneyMailRequest {
    private final UUID recipientId;
    private final String message;
    private final String fromDisplayName;
    private final int deliveryDelaySeconds;
    private final String sourcePluginName;
    private final double amount;

    private MoneyMailRequest(Builder b) {
        recipientId = b.recipientId;
        message = b.message;
        fromDisplayName = b.fromDisplayName;
        deliveryDelaySeconds = b.deliveryDelaySeconds;
        sourcePluginName = b.sourcePluginName;
        amount = b.amount;
    }

    public static Builder builder() { return new Builder(); }

    public UUID getRecipientId() { return recipientId; }
    public String getMessage() { return message; }
    public String getFromDisplayName() { return fromDisplayName; }
    public int getDeliveryDelaySeconds() { return deliveryDelaySeconds; }
    public String getSourcePluginName() { return sourcePluginName; }
    public double getAmount() { return amount; }

    public static final class Builder {
        private UUID recipientId;
        private String message;
        private String fromDisplayName;
        private int deliveryDelaySeconds;
        private String sourcePluginName;
        private double amount;

        public Builder amount(double amount) { this.amount = amount; return this; }

        private Builder() {}

        /** The stand-in mailbox files mail by id; the name, expiry and notify flag are not kept. */
        public Builder recipient(UUID id, String name) { recipientId = id; return this; }
        public Builder message(String message) { this.message = message; return this; }
        public Builder fromDisplayName(String name) { fromDisplayName = name; return this; }
        public Builder deliveryDelaySeconds(int seconds) { deliveryDelaySeconds = seconds; return this; }
        public Builder expirationDurationSeconds(long seconds) { return this; }
        public Builder notifyRecipients(boolean notify) { return this; }
        public Builder sourcePluginName(String name) { sourcePluginName = name; return this; }

        public MoneyMailRequest build() { return new MoneyMailRequest(this); }
    }
}
