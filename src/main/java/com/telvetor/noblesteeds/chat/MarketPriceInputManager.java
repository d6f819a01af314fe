/*
 * Takes market prices from chat and lists a player's horse on the market. Two prompts write into a
 * price draft held by MarketPriceMenu: a money price, and an item-currency price parsed by
 * ItemCurrencyPrice. In combined mode each answer is stored in the draft and the price menu is
 * reopened, so money and items can be mixed before submit is called. Otherwise the answer is
 * submitted at once. finishListing checks permissions, economy settings, ownership and listing
 * state. It then publishes a stored horse directly, or finds the loaded mount asynchronously,
 * checks it again on the server thread, snapshots its stats and removes it from the world after
 * listing.
 */
package com.telvetor.noblesteeds.chat;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.currency.ItemCurrencyPrice;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.gui.MarketPriceMenu;
import com.telvetor.noblesteeds.rarity.HorseStatsSnapshot;
import com.telvetor.noblesteeds.util.HorseEntityUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class MarketPriceInputManager implements Listener {
    private final NobleSteedsPlugin plugin;
    /**
     * Maps a player's UUID to the horse and kind of price being typed. Entries are removed by the
     * next chat message, by a quit, or by the callback given to ChatCaptureCoordinator.
     */
    private final Map<UUID, PendingPriceInput> pendingInputs = new ConcurrentHashMap<>();

    public MarketPriceInputManager(NobleSteedsPlugin plugin) { this.plugin = plugin; }

    public void startPriceInput(Player player, UUID horseUuid) {
        ChatCaptureCoordinator.begin(player.getUniqueId(), () -> pendingInputs.remove(player.getUniqueId()));
        pendingInputs.put(player.getUniqueId(), new PendingPriceInput(horseUuid, PriceInputType.VAULT_PRICE));
        player.closeInventory();
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.price-prompt")
                .replace("%currency%", plugin.getEconomyHook().currencyLabel(player)));
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.price-cancel-hint"));
    }

    public void startItemCurrencyInput(Player player, UUID horseUuid) {
        // When item currency is off, no chat capture starts. The price menu reopens with
        // market.default-price, which is 1000.0 unless configured.
        if (!plugin.getConfig().getBoolean("item-currency.enabled", false)) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.item-currency-disabled"));
            plugin.getMarketPriceMenu().open(player, horseUuid, plugin.getConfig().getDouble("market.default-price", 1000.0));
            return;
        }
        // The coordinator is registered only on the enabled path, before the pending entry is
        // stored.
        ChatCaptureCoordinator.begin(player.getUniqueId(), () -> pendingInputs.remove(player.getUniqueId()));
        pendingInputs.put(player.getUniqueId(), new PendingPriceInput(horseUuid, PriceInputType.ITEM_PRICE));
        player.closeInventory();
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.item-currency-price-prompt")
                .replace("%max%", String.valueOf(Math.max(1, Math.min(128, plugin.getConfig().getInt("item-currency.item-amount", 5))))));
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.price-cancel-hint"));
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // The atomic remove ensures one message answers one prompt. Players without an entry chat
        // normally.
        PendingPriceInput input = pendingInputs.remove(player.getUniqueId());
        if (input == null) return;

        event.setCancelled(true);
        String rawInput = event.getMessage() == null ? "" : event.getMessage().trim();
        // The chat event is asynchronous, so the answer is handled on the server thread through
        // runTask.
        plugin.getServer().getScheduler().runTask(plugin, () -> finishInput(player, input, rawInput));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) { pendingInputs.remove(event.getPlayer().getUniqueId()); }

    private void finishInput(Player player, PendingPriceInput input, String rawInput) {
        // Cancelling in combined mode returns to the price menu with the draft kept. Otherwise the
        // draft is cleared and the player goes back to the market menu.
        if (rawInput.equalsIgnoreCase("cancel")) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.price-cancelled"));
            if (plugin.getMarketPriceMenu().isCombined()) {
                plugin.getMarketPriceMenu().open(player, input.getHorseUuid(), 0.0);
            } else {
                plugin.getMarketPriceMenu().clear(player);
                plugin.getHorseMarketMenu().open(player);
            }
            return;
        }
        if (input.getType() == PriceInputType.VAULT_PRICE) {
            finishVaultPriceInput(player, input.getHorseUuid(), rawInput);
        } else if (input.getType() == PriceInputType.ITEM_PRICE) {
            finishItemCurrencyInput(player, input.getHorseUuid(), rawInput);
        }
    }

    private void finishVaultPriceInput(Player player, UUID horseUuid, String rawInput) {
        double price;
        try {
            // Double.parseDouble also accepts forms such as "1e3" (1000.0), "NaN" and "Infinity".
            // The last two are caught by the finite check below.
            price = Double.parseDouble(rawInput);
        } catch (NumberFormatException exception) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.invalid-price"));
            plugin.getMarketPriceMenu().open(player, horseUuid, plugin.getConfig().getDouble("market.default-price", 1000.0));
            return;
        }

        if (!Double.isFinite(price)) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.invalid-price"));
            return;
        }
        // In combined mode, 0 removes the money part of the draft and skips the range checks.
        // Outside combined mode, 0 goes on to the minimum check.
        if (price == 0.0 && plugin.getMarketPriceMenu().isCombined()) {
            plugin.getMarketPriceMenu().draft(player, horseUuid).money = 0.0;
            plugin.getMarketPriceMenu().open(player, horseUuid, 0.0);
            return;
        }

        double minPrice = plugin.getConfig().getDouble("market.min-price", 1.0);
        double maxPrice = plugin.getConfig().getDouble("market.max-price", 100000000.0);

        // With the default minimum of 1.0, an input of 0.5 is refused and the menu reopens preset
        // to 1.0. Too-high prices likewise reopen preset to the maximum.
        if (price < minPrice) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.price-too-low").replace("%price%", plugin.getEconomyHook().format(minPrice)));
            plugin.getMarketPriceMenu().open(player, horseUuid, minPrice);
            return;
        }
        if (price > maxPrice) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.price-too-high").replace("%price%", plugin.getEconomyHook().format(maxPrice)));
            plugin.getMarketPriceMenu().open(player, horseUuid, maxPrice);
            return;
        }
        // The money part of the draft is set first, so submit and the combined menu both read the
        // new value.
        plugin.getMarketPriceMenu().draft(player, horseUuid).money = price;
        if (plugin.getMarketPriceMenu().isCombined()) {
            plugin.getMarketPriceMenu().open(player, horseUuid, price);
        } else {
            submit(player, horseUuid);
        }
    }

    private void finishItemCurrencyInput(Player player, UUID horseUuid, String rawInput) {
        // "clear" drops only the item part of the draft, and only in combined mode. Otherwise the
        // text goes to the item parser like any other answer.
        if (rawInput.equalsIgnoreCase("clear") && plugin.getMarketPriceMenu().isCombined()) {
            plugin.getMarketPriceMenu().draft(player, horseUuid).items = null;
            plugin.getMarketPriceMenu().open(player, horseUuid, 0.0);
            return;
        }

        ItemCurrencyPrice itemCurrencyPrice = ItemCurrencyPrice.parseInput(rawInput, plugin.getConfig());
        // parseInput returns null for input it cannot turn into an item price. The price menu then
        // reopens with the default money price.
        if (itemCurrencyPrice == null) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.invalid-item-currency-price"));
            plugin.getMarketPriceMenu().open(player, horseUuid, plugin.getConfig().getDouble("market.default-price", 1000.0));
            return;
        }
        plugin.getMarketPriceMenu().draft(player, horseUuid).items = itemCurrencyPrice;
        if (plugin.getMarketPriceMenu().isCombined()) {
            plugin.getMarketPriceMenu().open(player, horseUuid, 0.0);
        } else {
            submit(player, horseUuid);
        }
    }

    public void submit(Player player, UUID horseUuid) {
        MarketPriceMenu.Draft draft = plugin.getMarketPriceMenu().draft(player, horseUuid);
        // A listing needs a positive money price or an item price. An empty draft, such as one
        // where both parts were cleared in combined mode, is refused here.
        if (draft.money <= 0 && draft.items == null) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "ui.price-required"));
            return;
        }
        finishListing(player, horseUuid, draft.money, draft.items);
    }

    /**
     * Completes the listing. A horse that is not stored is first looked up as a loaded entity,
     * re-checked and snapshotted before it is published.
     */
    private void finishListing(Player player, UUID horseUuid, double price, ItemCurrencyPrice itemCurrencyPrice) {
        if (!plugin.requireAction(player, "noblesteeds.market.sell")) return;
        if (!plugin.getEconomyHook().isMarketUsable()) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.economy-unavailable"));
            return;
        }
        // Each currency used by the price must be enabled. A money part needs Vault currency, and
        // an item part needs item-currency.enabled.
        if (price > 0 && !plugin.getEconomyHook().isVaultCurrencyEnabled()) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "ui.currency-disabled"));
            return;
        }
        if (itemCurrencyPrice != null && !plugin.getConfig().getBoolean("item-currency.enabled", false)) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.item-currency-disabled"));
            plugin.getMarketPriceMenu().open(player, horseUuid, plugin.getConfig().getDouble("market.default-price", 1000.0));
            return;
        }

        // The horse must exist, belong to the player, be alive and not already be listed. Each
        // failure sends the player back to the market or their listings.
        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(horseUuid);
        if (horse == null || !horse.getOwnerUuid().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.horse-not-owned"));
            plugin.getHorseMarketMenu().open(player);
            return;
        }
        if (!horse.isAlive()) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.dead-horse"));
            plugin.getHorseMarketMenu().open(player);
            return;
        }
        if (plugin.getMarketManager().isHorseListed(horseUuid)) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.horse-already-listed"));
            plugin.getMarketMyListingsMenu().open(player);
            return;
        }

        horse = plugin.getHorseStorageManager().getClaimedHorse(horseUuid);
        if (horse == null || !horse.getOwnerUuid().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.horse-not-owned"));
            plugin.getHorseMarketMenu().open(player);
            return;
        }
        if (!horse.isAlive()) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.dead-horse"));
            plugin.getHorseMarketMenu().open(player);
            return;
        }
        if (plugin.getMarketManager().isHorseListed(horseUuid)) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.horse-already-listed"));
            plugin.getMarketMyListingsMenu().open(player);
            return;
        }

        // A stored horse has no entity in the world, so it is published with a null entity and
        // nothing needs removing.
        if (horse.isStored()) {
            publish(player, horse, null, price, itemCurrencyPrice);
            return;
        }

        // tryBeginOperation guards the horse while its mount is looked up. When it fails the
        // player is told the mount is busy, and no lock is held that would need releasing.
        if (!HorseEntityUtil.tryBeginOperation(horseUuid)) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "release.mount-moving"));
            return;
        }

        final ClaimedHorse listingRequest = horse;
        HorseEntityUtil.findLoadedMountAsync(plugin, listingRequest, true)
                .whenComplete((loadedHorse, throwable) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                // Time has passed since the request, so presence and both market permissions are
                // checked again. An early return still reaches the finally block.
                if (!player.isOnline() || !player.hasPermission("noblesteeds.market") || !player.hasPermission("noblesteeds.market.sell")) return;

                ClaimedHorse latestHorse = plugin.getHorseStorageManager().getClaimedHorse(horseUuid);
                // An error in the lookup, a missing, dead or invalid entity, or a horse that is
                // now stored, dead or owned by someone else all give the same "not loaded" reply.
                // That reply uses the name captured before the lookup.
                if (throwable != null || loadedHorse == null || loadedHorse.isDead() || !loadedHorse.isValid()
                        || latestHorse == null || latestHorse.isStored() || !latestHorse.isAlive()
                        || !latestHorse.getOwnerUuid().equals(player.getUniqueId())) {
                    player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.favorite-not-loaded")
                            .replace("%horse%", listingRequest.getDisplayName()));
                    plugin.getHorseMarketMenu().open(player);
                    return;
                }
                if (plugin.getMarketManager().isHorseListed(horseUuid)) {
                    player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.horse-already-listed"));
                    plugin.getMarketMyListingsMenu().open(player);
                    return;
                }

                // Stats are taken from the live entity and saved to storage before listing, so the
                // listing uses the horse's current state.
                HorseStatsSnapshot snapshot = plugin.getRarityCalculator().calculate(loadedHorse);
                ClaimedHorse refreshedHorse = plugin.getHorseStorageManager().refreshHorseSnapshot(player, loadedHorse, snapshot);
                if (refreshedHorse == null) {
                    player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.horse-not-owned"));
                    return;
                }
                publish(player, refreshedHorse, loadedHorse, price, itemCurrencyPrice);
            } finally {
                // The operation lock is released on every path through this task, including each
                // early return.
                HorseEntityUtil.endOperation(horseUuid);
            }
        }));
    }

    private void publish(Player player, ClaimedHorse horse, AbstractHorse entity, double price, ItemCurrencyPrice items) {
        // createListing returning null is reported to the player as the horse not being owned.
        boolean listed = plugin.getMarketManager().createListing(player, horse, price, items) != null;
        if (!listed) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.horse-not-owned"));
            return;
        }
        if (entity != null) {
            // The listing now holds the horse, so the live entity is taken out of the world.
            entity.eject();
            entity.remove();
        }
        // The price text joins both parts: a money price of 500 with items shows the formatted
        // 500, then " + " and the item text. A zero money price shows only the item text.
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.listed")
                .replace("%horse%", horse.getDisplayName())
                .replace("%price%", (price > 0 ? plugin.getEconomyHook().format(price) : "")
                        + (items == null ? "" : (price > 0 ? " + " : "") + items.getDisplayText())));
        // The draft is cleared only after a listing succeeds, so failed attempts keep the entered
        // prices.
        plugin.getMarketPriceMenu().clear(player);
        plugin.getMarketMyListingsMenu().open(player);
    }

    /**
     * Chooses which finish method handles the chat answer.
     */
    private enum PriceInputType { VAULT_PRICE, ITEM_PRICE }

    /**
     * Holds the horse UUID and price kind recorded when a prompt starts. Both are final and set
     * once in the constructor.
     */
    private static final class PendingPriceInput {
        private final UUID horseUuid;
        private final PriceInputType type;
        private PendingPriceInput(UUID horseUuid, PriceInputType type) { this.horseUuid = horseUuid; this.type = type; }
        private UUID getHorseUuid() { return horseUuid; }
        private PriceInputType getType() { return type; }
    }
}
