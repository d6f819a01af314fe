// Stand-in: the mailbox plugin's money mail request (written for this project from the plugin's calls; not the real API).
package com.telvetor.mailboxgui.api.request;

public final class MoneyMailRequest extends MailRequest {
    private final double amount;

    private MoneyMailRequest(Builder b) {
        super(b);
        amount = b.amount;
    }

    public static Builder builder() { return new Builder(); }

    public double getAmount() { return amount; }

    public static final class Builder extends MailRequest.Builder<Builder> {
        private double amount;

        private Builder() {}

        public Builder amount(double amount) { this.amount = amount; return this; }

        public MoneyMailRequest build() { return new MoneyMailRequest(this); }
    }
}
