/*
 * Records sale payouts in a persisted YAML document, one record per sale under "sales.<id>", each
 * moving through string states. prepare creates a PREPARED record. Callers then advance it with
 * state(), and complete() turns a TRANSFERRING record into one or two READY records and tries to
 * deliver them. Delivery goes through the mailbox hook when that is enabled for the payout kind.
 * Otherwise items become RECEIVE records that the seller claims through beginClaim and
 * finishClaim, and money is deposited through the economy hook. Each state change saves the whole
 * document. A timer retries one READY record per run, and records interrupted mid-step are moved
 * to REVIEW on load, where resolve handles them.
 */
package com.telvetor.noblesteeds.data;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.api.ApiViews;
import com.telvetor.noblesteeds.currency.ItemCurrencyPrice;
import com.telvetor.noblesteeds.hook.MailboxGuiHook;
import com.telvetor.noblesteeds.storage.DataDocument;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class MarketPayoutLedger {
    private final NobleSteedsPlugin plugin;
    private YamlConfiguration data;
    /**
     * Rotates through the READY records so that one record that keeps failing does not block the
     * others from being retried.
     */
    private int retryCursor;

    /**
     * Loads immediately, which needs the storage provider and the item payout manager to be
     * available. It then schedules retryPending with a 200-tick delay and a 1200-tick period.
     */
    public MarketPayoutLedger(NobleSteedsPlugin plugin) throws Exception {
        this.plugin = plugin;
        load();
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::retryPending, 200L, 1200L);
    }

    public void load() {
        data = plugin.getStorageProvider().loadDataDocument(DataDocument.MARKET_TRANSACTIONS);
        // A record found in an in-flight state was interrupted during that step. Its phase is
        // saved as review-phase and it is set to REVIEW instead of being retried automatically.
        // Only records whose phase was SENDING can later be settled through resolve.
        for (String id : ids()) if (List.of("SENDING", "CHARGING", "TRANSFERRING", "REFUNDING", "CLAIMING").contains(state(id))) {
            data.set("sales." + id + ".review-phase", state(id));
            data.set("sales." + id + ".state", "REVIEW");
        }
        // Item payouts already held by the payout manager but not yet in the ledger are imported
        // as RECEIVE records under the payout id. Existing records are left alone. No amount is
        // written, so it reads as 0.
        for (MarketItemPayout payout : plugin.getMarketItemPayoutManager().getAllPayouts()) {
            String path = "sales." + payout.getPayoutId();
            if (data.contains(path)) continue;
            data.set(path + ".seller", payout.getSellerUuid().toString());
            data.set(path + ".seller-name", payout.getSellerName());
            data.set(path + ".buyer", payout.getBuyerUuid().toString());
            data.set(path + ".buyer-name", payout.getBuyerName());
            data.set(path + ".mount", payout.getHorseName());
            data.set(path + ".items", payout.getItemCurrencyPrice().toStorageValue());
            data.set(path + ".created", payout.getCreatedAt());
            data.set(path + ".state", "RECEIVE");
        }
        save();
    }

    /**
     * Stores a snapshot of the listing and the buyer under a new random id in state PREPARED. The
     * items entry is empty for money-only listings. The document is saved before the id is
     * returned.
     */
    public UUID prepare(MarketListing listing, Player buyer) {
        UUID id = UUID.randomUUID();
        String path = "sales." + id;
        data.set(path + ".seller", listing.getSellerUuid().toString());
        data.set(path + ".seller-name", listing.getSellerName());
        data.set(path + ".buyer", buyer.getUniqueId().toString());
        data.set(path + ".buyer-name", buyer.getName());
        data.set(path + ".mount", listing.getDisplayName());
        data.set(path + ".horse-uuid", listing.getHorseUuid().toString());
        data.set(path + ".listing", listing.getListingId().toString());
        data.set(path + ".amount", listing.getPrice());
        data.set(path + ".items", listing.isItemCurrencyPrice() ? listing.getItemCurrencyPrice().toStorageValue() : "");
        data.set(path + ".created", System.currentTimeMillis());
        data.set(path + ".state", "PREPARED");
        save();
        return id;
    }

    /**
     * The new state is set without checking the current one; the callers are responsible for the
     * order of states.
     */
    public void state(UUID id, String state) {
        data.set("sales." + id + ".state", state);
        save();
    }

    /**
     * A missing record or state reads as REVIEW, so unknown ids fail every check that expects
     * another state.
     */
    private String state(String id) {
        return data.getString("sales." + id + ".state", "REVIEW");
    }

    /**
     * Acts only on TRANSFERRING. Any other state makes this a no-op, so repeating the call does
     * not deliver twice.
     */
    public void complete(UUID id) {
        if (!state(id.toString()).equals("TRANSFERRING")) return;
        String path = "sales." + id;
        // A sale paid in both money and items is split into one child transaction per leg.
        if (data.getDouble(path + ".amount") > 0 && !data.getString(path + ".items", "").isEmpty()) {
            // Child ids are name-based UUIDs of "<id>:money" and "<id>:items", so a repeated split
            // writes the same two children. Each child copies every key of the parent, then clears
            // the other leg. The parent keeps links to both children, becomes SPLIT and is saved
            // before either child is delivered.
            for (String leg : List.of("money", "items")) {
                String child = UUID.nameUUIDFromBytes((id + ":" + leg).getBytes(StandardCharsets.UTF_8)).toString();
                String childPath = "sales." + child;
                for (String key : data.getConfigurationSection(path).getKeys(false)) data.set(childPath + "." + key, data.get(path + "." + key));
                data.set(childPath + ".parent", id.toString());
                if (leg.equals("money")) data.set(childPath + ".items", "");
                else data.set(childPath + ".amount", 0D);
                data.set(childPath + ".state", "READY");
                data.set(path + "." + leg + "-transaction", child);
            }
            data.set(path + ".state", "SPLIT");
            save();
            deliver(data.getString(path + ".money-transaction"));
            deliver(data.getString(path + ".items-transaction"));
        } else {
            state(id, "READY");
            deliver(id.toString());
        }
    }

    public List<String> ids() {
        ConfigurationSection section = data.getConfigurationSection("sales");
        return section == null ? List.of() : List.copyOf(section.getKeys(false));
    }

    private void retryPending() {
        // Picks one READY record per run using the cursor modulo the count. For example, with 3
        // pending records and a cursor of 4, index 1 is chosen.
        List<String> pending = ids().stream().filter(id -> state(id).equals("READY")).toList();
        if (!pending.isEmpty()) deliver(pending.get(Math.floorMod(retryCursor++, pending.size())));
    }

    private void deliver(String id) {
        if (!state(id).equals("READY")) return;
        String path = "sales." + id;
        UUID seller = UUID.fromString(data.getString(path + ".seller"));
        String name = data.getString(path + ".seller-name");
        String rawItems = data.getString(path + ".items", "");
        ItemCurrencyPrice items = rawItems.isEmpty() ? null : ItemCurrencyPrice.parse(rawItems);
        // Item text that cannot be parsed moves the record to REVIEW without a review-phase, so
        // resolve will not accept it.
        if (!rawItems.isEmpty() && items == null) {
            state(UUID.fromString(id), "REVIEW");
            return;
        }
        boolean useMail = items == null ? plugin.getMailboxGuiHook().isMoneyDeliveryEnabled() : plugin.getMailboxGuiHook().isItemPackageDeliveryEnabled();
        // If mail is required but the mailbox is unavailable, the record stays READY for the timer
        // to retry.
        if (useMail && !plugin.getMailboxGuiHook().isMailboxGuiAvailable()) return;
        // The record is saved as SENDING before the external call. If the server stops mid-send,
        // load() turns it into REVIEW instead of sending again.
        state(UUID.fromString(id), "SENDING");
        if (useMail) {
            // The receipt is built from the seller's language text, and its reference is the first
            // 8 characters of the record id.
            String receipt = com.telvetor.noblesteeds.util.PayoutReceiptText.render(
                    plugin.getConfig(),
                    items != null,
                    plugin.getLanguageManager().getRaw(Bukkit.getPlayer(seller), "release.payout-receipt"),
                    data.getString(path + ".mount", "Mount"),
                    data.getString(path + ".buyer-name", "Player"),
                    items == null ? plugin.getEconomyHook().format(data.getDouble(path + ".amount")) : items.getDisplayText(),
                    id.substring(0, 8));
            MailboxGuiHook.Delivery delivery = plugin.getMailboxGuiHook().send(seller, name, data.getDouble(path + ".amount"), items, receipt);
            data.set(path + ".mail-id", delivery.mailId());
            data.set(path + ".queue-id", delivery.queueId());
            data.set(path + ".reason", delivery.failureReason());
            if (delivery.outcome() == MailboxGuiHook.Outcome.DELIVERED || delivery.outcome() == MailboxGuiHook.Outcome.QUEUED) {
                state(UUID.fromString(id), delivery.outcome().name());
                notifySeller(seller, delivery.outcome() == MailboxGuiHook.Outcome.QUEUED ? "release.payout-queued" : "release.payout-mailed");
                return;
            }
            // When the outcome is uncertain, the record goes to REVIEW with phase SENDING so an
            // operator can settle it through resolve.
            if (delivery.outcome() == MailboxGuiHook.Outcome.UNKNOWN) {
                data.set(path + ".review-phase", "SENDING");
                state(UUID.fromString(id), "REVIEW");
                return;
            }
            if (delivery.outcome() == MailboxGuiHook.Outcome.UNAVAILABLE) {
                state(UUID.fromString(id), "READY");
                return;
            }
        }
        // Reached when mail is off or the mail outcome is none of the handled ones. Items become a
        // claimable payout under the same id in state RECEIVE. Money is deposited directly: a
        // successful deposit gives PAID and a failed one gives READY, so the timer retries it.
        if (items != null) {
            plugin.getMarketItemPayoutManager().createPayout(UUID.fromString(id), seller, name,
                    UUID.fromString(data.getString(path + ".buyer")), data.getString(path + ".buyer-name"),
                    data.getString(path + ".mount"), items);
            state(UUID.fromString(id), "RECEIVE");
            notifySeller(seller, "market.item-payout-available");
        }
        else if (plugin.getEconomyHook().deposit(seller, name, data.getDouble(path + ".amount"))) state(UUID.fromString(id), "PAID");
        else state(UUID.fromString(id), "READY");
    }

    private void notifySeller(UUID seller, String key) {
        Player player = Bukkit.getPlayer(seller);
        if (player != null) player.sendMessage(plugin.getLanguageManager().getPrefixed(player, key));
    }

    public boolean contains(UUID id) { return data.contains("sales." + id); }

    /**
     * Collects the distinct seller UUIDs across every record, whatever its state.
     */
    public Set<UUID> owners() {
        return ids().stream().map(id -> UUID.fromString(data.getString("sales." + id + ".seller"))).collect(java.util.stream.Collectors.toUnmodifiableSet());
    }

    /**
     * Counts the seller's records that are still owed or still in progress.
     */
    public long pendingCount(UUID seller) {
        return ids().stream().filter(id -> seller.toString().equals(data.getString("sales." + id + ".seller")) && List.of("READY", "RECEIVE", "REVIEW", "CLAIMING", "SENDING").contains(state(id))).count();
    }

    public List<ApiViews.Payout> snapshots(UUID seller) {
        return ids().stream().filter(id -> seller.toString().equals(data.getString("sales." + id + ".seller")))
                .map(id -> new ApiViews.Payout(UUID.fromString(id), seller, state(id), data.getDouble("sales." + id + ".amount"), data.getString("sales." + id + ".items", ""), data.getLong("sales." + id + ".created"), data.getString("sales." + id + ".mail-id", ""), data.getString("sales." + id + ".queue-id", ""))).toList();
    }

    /**
     * Returns a payout view only for RECEIVE records whose items parse; otherwise it returns null.
     */
    public MarketItemPayout receivePayout(UUID id) {
        if (!state(id.toString()).equals("RECEIVE")) return null;
        String path = "sales." + id;
        ItemCurrencyPrice items = ItemCurrencyPrice.parse(data.getString(path + ".items", ""));
        if (items == null) return null;
        return new MarketItemPayout(id, UUID.fromString(data.getString(path + ".seller")), data.getString(path + ".seller-name"),
                UUID.fromString(data.getString(path + ".buyer")), data.getString(path + ".buyer-name"), data.getString(path + ".mount"),
                items, data.getLong(path + ".created"));
    }

    /**
     * Every record id is parsed as a UUID, and only the seller's claimable item payouts are kept.
     */
    public List<MarketItemPayout> receivePayouts(UUID seller) {
        return ids().stream().map(UUID::fromString).map(this::receivePayout).filter(java.util.Objects::nonNull).filter(payout -> payout.getSellerUuid().equals(seller)).toList();
    }

    /**
     * Moving from RECEIVE to CLAIMING means a second call for the same id returns false until the
     * state changes again.
     */
    public boolean beginClaim(UUID id) {
        if (!contains(id) || !state(id.toString()).equals("RECEIVE")) return false;
        state(id, "CLAIMING");
        return true;
    }

    /**
     * Only a record in CLAIMING becomes CLAIMED; other states are left unchanged.
     */
    public void finishClaim(UUID id) { if (state(id.toString()).equals("CLAIMING")) state(id, "CLAIMED"); }

    /**
     * Only a REVIEW record interrupted during SENDING can be settled here. If the payment is
     * confirmed it becomes PAID. Otherwise it returns to READY so the timer delivers it again.
     */
    public boolean resolve(UUID id, boolean alreadyPaid) {
        String path = "sales." + id;
        if (!state(id.toString()).equals("REVIEW") || !"SENDING".equals(data.getString(path + ".review-phase"))) return false;
        data.set(path + ".resolution", alreadyPaid ? "Operator verified payment" : "Operator verified no payment");
        state(id, alreadyPaid ? "PAID" : "READY");
        return true;
    }

    /**
     * Fills the "ui.payout-report" template once per record, using "-" for fields that are
     * missing.
     */
    public List<String> report(org.bukkit.command.CommandSender sender) {
        return ids().stream().map(id -> plugin.getLanguageManager().get(sender, "ui.payout-report")
                .replace("%id%", id).replace("%state%", state(id))
                .replace("%seller%", data.getString("sales." + id + ".seller-name", "-"))
                .replace("%mount%", data.getString("sales." + id + ".mount", "-"))
                .replace("%mail%", data.getString("sales." + id + ".mail-id", "-"))
                .replace("%queue%", data.getString("sales." + id + ".queue-id", "-"))
                .replace("%phase%", data.getString("sales." + id + ".review-phase", "-"))).toList();
    }

    /**
     * Writes the whole document through the storage provider, replacing the stored transactions.
     */
    public void save() { plugin.getStorageProvider().saveDataDocument(DataDocument.MARKET_TRANSACTIONS, data); }
}
