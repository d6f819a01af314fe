/*
 * Sends payouts through MailboxGUI: money mail when no item price is given, an item package
 * otherwise. isMailboxGuiAvailable probes the plugin and its API by reflection. send checks that
 * probe, then hands off to Adapter, the only code that uses MailboxGUI API types directly. The
 * single recipient result, or any thrown runtime or linkage error, is turned into a Delivery. The
 * two config getters report whether each delivery kind is switched on.
 */
package com.telvetor.noblesteeds.hook;

import com.telvetor.mailboxgui.api.MailboxGUIApi;
import com.telvetor.mailboxgui.api.MailboxGUIApiProvider;
import com.telvetor.mailboxgui.api.message.MailMessageRules;
import com.telvetor.mailboxgui.api.request.MoneyMailRequest;
import com.telvetor.mailboxgui.api.request.PackageMailRequest;
import com.telvetor.mailboxgui.api.result.MailboxRecipientResult;
import com.telvetor.mailboxgui.api.result.MailboxSendResult;
import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.currency.ItemCurrencyPrice;
import com.telvetor.noblesteeds.currency.ItemCurrencyUtil;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Lazy integration with MailboxGUI's public delivery API.
 */
public final class MailboxGuiHook {

    private final NobleSteedsPlugin plugin;

    public MailboxGuiHook(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isMailboxGuiAvailable() {
        Plugin mailboxGui = Bukkit.getPluginManager().getPlugin("MailboxGUI");
        if (mailboxGui == null || !mailboxGui.isEnabled()) {
            return false;
        }
        try {
            // The provider must return a non-null API, and both builders must expose
            // message(String), which Adapter calls; any missing piece gives false.
            Class<?> providerClass = Class.forName("com.telvetor.mailboxgui.api.MailboxGUIApiProvider");
            Object api = providerClass.getMethod("get").invoke(null);
            if (api == null) {
                return false;
            }
            Class<?> moneyBuilder = Class.forName("com.telvetor.mailboxgui.api.request.MoneyMailRequest$Builder");
            moneyBuilder.getMethod("message", String.class);
            Class<?> packageBuilder = Class.forName("com.telvetor.mailboxgui.api.request.PackageMailRequest$Builder");
            packageBuilder.getMethod("message", String.class);
            return true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * mailId is set only for DELIVERED and queueId only for QUEUED; failureReason is empty for
     * those two and holds a short reason or status name otherwise.
     */
    public record Delivery(Outcome outcome, String mailId, String queueId, String failureReason) {}

    public enum Outcome { DELIVERED, QUEUED, UNAVAILABLE, REJECTED, UNKNOWN }

    public Delivery send(UUID recipientUuid, String recipientName, double amount, ItemCurrencyPrice items, String message) {
        // The check runs on every send, so a MailboxGUI disabled after startup yields UNAVAILABLE
        // without reaching Adapter.
        if (!isMailboxGuiAvailable()) return new Delivery(Outcome.UNAVAILABLE, null, null, "MailboxGUI unavailable");
        try {
            return Adapter.send(plugin, recipientUuid, recipientName, amount, items, message);
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().warning("MailboxGUI payout requires review: " + exception.getClass().getSimpleName());
            return new Delivery(Outcome.UNKNOWN, null, null, exception.getClass().getSimpleName());
        }
    }

    /**
     * Both delivery flags default to false when their config keys are missing.
     */
    public boolean isMoneyDeliveryEnabled() {
        return plugin.getConfig().getBoolean("market.send-mailboxgui-money.enabled", false);
    }

    public boolean isItemPackageDeliveryEnabled() {
        return plugin.getConfig().getBoolean("item-currency.send-mailboxgui-package", false);
    }

    private static final class Adapter {
        private static Delivery send(NobleSteedsPlugin plugin, UUID recipientUuid, String recipientName, double amount, ItemCurrencyPrice items, String message) {
            MailboxGUIApi api = MailboxGUIApiProvider.get();
            if (api == null) return new Delivery(Outcome.UNAVAILABLE, null, null, "API unavailable");
            // An invalid message is refused before any request is built or sent.
            if (!MailMessageRules.isValid(message)) {
                return new Delivery(Outcome.REJECTED, null, null, "Invalid payout receipt");
            }
            MailboxSendResult result;
            // amount is used only for money mail; the package branch sends the stacks built from
            // items instead.
            if (items == null) {
                // A negative configured delay is clamped to 0 in both branches, so -5 becomes 0.
                MoneyMailRequest request = MoneyMailRequest.builder()
                    .recipient(recipientUuid, recipientName)
                    .amount(amount)
                    .message(message)
                    .fromDisplayName(plugin.getConfig().getString("market.send-mailboxgui-money.from", "&a&lNobleSteeds Market Payout"))
                    .deliveryDelaySeconds(Math.max(0, plugin.getConfig().getInt("market.send-mailboxgui-money.delay", 0)))
                    .expirationDurationSeconds(0L)
                    .notifyRecipients(true)
                    .sourcePluginName("NobleSteeds")
                    .build();
                result = api.sendMoney(request);
            } else {
                PackageMailRequest.Builder builder = PackageMailRequest.builder()
                    .recipient(recipientUuid, recipientName)
                    .message(message)
                    .fromDisplayName(plugin.getConfig().getString("item-currency.mailboxgui-package.from", "&a&lNobleSteeds Market Payout"))
                    .deliveryDelaySeconds(Math.max(0, plugin.getConfig().getInt("item-currency.mailboxgui-package.delay", 0)))
                    .expirationDurationSeconds(0L)
                    .notifyRecipients(true)
                    .sourcePluginName("NobleSteeds");
                for (ItemStack stack : ItemCurrencyUtil.createStacks(items)) builder.addItem(stack);
                result = api.sendPackage(builder.build());
            }
            // Only one recipient is addressed, so a null result, or any count of recipient results
            // other than one, maps to UNKNOWN.
            if (result == null || result.getRecipientResults().size() != 1) return new Delivery(Outcome.UNKNOWN, null, null, "Unexpected send result");
            MailboxRecipientResult delivery = result.getRecipientResults().get(0);
            return switch (delivery.getStatus()) {
                case DELIVERED -> new Delivery(Outcome.DELIVERED, delivery.getMailId(), null, "");
                case QUEUED -> new Delivery(Outcome.QUEUED, null, delivery.getQueueId(), "");
                // INBOX_WRITE_FAILED maps to UNKNOWN, like thrown errors, while every status not
                // listed here maps to REJECTED.
                case INBOX_WRITE_FAILED -> new Delivery(Outcome.UNKNOWN, null, null, delivery.getStatus().name());
                default -> new Delivery(Outcome.REJECTED, null, null, delivery.getStatus().name());
            };
        }
    }
}
