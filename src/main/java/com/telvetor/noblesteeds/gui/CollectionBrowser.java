/*
 * Keeps per-player search, type filter, status filter and sort settings for each menu context and
 * applies them to mounts, market listings and shop items. Each source type is mapped to a common
 * Values record, so one browse method can filter and sort all three. Menus call decorate to draw
 * the control buttons and click to cycle them. A left click on search closes the menu, and the
 * next chat message is then captured asynchronously and applied on the main thread before the menu
 * is reopened through its callback. The same class runs a two-step mount comparison view, captures
 * market description text through chat, and clears all of a player's entries when they quit.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.chat.ChatCaptureCoordinator;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.data.MarketListing;
import com.telvetor.noblesteeds.shop.ShopItem;
import com.telvetor.noblesteeds.util.ColorUtil;
import com.telvetor.noblesteeds.util.HorseEntityUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;
import com.telvetor.noblesteeds.util.MarketDescriptionText;
import com.telvetor.noblesteeds.util.MountVariantUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Shared, isolated search, filter, and sort state for player mount collections. */
public final class CollectionBrowser implements Listener {

    /**
     * Cycled in declaration order by click, so this order is the order players see, and DEFAULT
     * follows BREEDING.
     */
    private enum Sort { DEFAULT, NAME, RARITY, SPEED, JUMP, HEALTH, BREEDING }
    /**
     * Index 0 of TYPES and STATUSES means no filter. State stores the index rather than the string
     * so cycling is a modulo step.
     */
    private static final List<String> TYPES = List.of(
            "ALL", "HORSE", "DONKEY", "MULE", "LLAMA", "TRADER_LLAMA", "SKELETON_HORSE", "ZOMBIE_HORSE");
    private static final List<String> STATUSES = List.of("ALL", "ACTIVE", "DEAD", "LISTED", "MOVING");

    private static final class State {
        String query = "";
        int type;
        int status;
        Sort sort = Sort.DEFAULT;
    }

    private record Search(State state, Runnable reopen) {
    }

    private record Values(
            String name,
            String type,
            String status,
            int rarity,
            double speed,
            double jump,
            double health,
            double breeding
    ) {}

    private final NobleSteedsPlugin plugin;
    /**
     * Keyed by player UUID plus ":" plus the context name, so each menu keeps its own filters. It
     * is a plain HashMap and is only touched from menu clicks, quit and main-thread tasks.
     */
    private final Map<String, State> states = new HashMap<>();
    /**
     * Concurrent maps because the asynchronous chat handler removes entries from them off the main
     * thread.
     */
    private final Map<UUID, Search> pending = new ConcurrentHashMap<>();
    private final Map<UUID, Description> descriptions = new ConcurrentHashMap<>();
    private record Description(UUID listing, Runnable reopen) {}
    /**
     * Holds the first mount a player picked for comparison until they pick a second one.
     */
    private final Map<UUID, UUID> comparisons = new HashMap<>();

    public CollectionBrowser(NobleSteedsPlugin plugin) { this.plugin = plugin; }

    private State state(Player player, String context) {
        return states.computeIfAbsent(player.getUniqueId() + ":" + context, ignored -> new State());
    }

    /**
     * Computes the mount display status used by filtering and lore.
     * Relocation takes precedence over listing, and listing over death.
     */
    public String status(ClaimedHorse horse) {
        if (HorseEntityUtil.isRelocating(horse.getHorseUuid())) return "MOVING";
        if (plugin.getMarketManager().isHorseListed(horse.getHorseUuid())) return "LISTED";
        if (!horse.isAlive()) return "DEAD";
        // A stored mount reports STORED, which is not in STATUSES, so such a mount is only shown
        // while the status filter is ALL.
        return horse.isStored() ? "STORED" : "ACTIVE";
    }

    private Values values(ClaimedHorse horse) {
        return new Values(horse.getDisplayName(), horse.getMountType(), status(horse),
                horse.getRarity().ordinal(), horse.getSpeedRating(), horse.getJumpRating(),
                horse.getHealthRating(),
                quality(horse.getMountType(), horse.getBreedingQuality()));
    }

    /**
     * Returns a new filtered and sorted list and leaves the source list untouched.
     */
    public List<ClaimedHorse> mounts(Player player, String context, List<ClaimedHorse> source) {
        return browse(player, context, source, this::values);
    }

    public List<MarketListing> listings(Player player, String context, List<MarketListing> source) {
        return browse(player, context, source, listing -> {
            ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(listing.getHorseUuid());
            // When the listed horse record is gone, the type becomes "" and breeding becomes -1.
            // The listing is then dropped by any type filter other than ALL and sorts last by
            // breeding.
            return new Values(listing.getDisplayName(), horse == null ? "" : horse.getMountType(), "LISTED",
                    listing.getRarity().ordinal(), listing.getSpeedRating(), listing.getJumpRating(),
                    listing.getHealthRating(), horse == null ? -1D
                            : quality(horse.getMountType(), horse.getBreedingQuality()));
        });
    }

    public List<ShopItem> shop(Player player, String context, List<ShopItem> source) {
        return browse(player, context, source, item -> new Values(item.getDisplayName(), item.getMountType(),
                "ACTIVE", plugin.getRarityCalculator().rarityForRatings(item.getSpeedPercent(),
                        item.getJumpPercent(), item.getHealthPercent()).ordinal(),
                item.getSpeedPercent(), item.getJumpPercent(), item.getHealthPercent(),
                quality(item.getMountType(), item.getBreedingQuality())));
    }

    /**
     * Returns -1 when the type does not show breeding quality, or when the value is NaN, infinite
     * or negative. For example, quality 0.5 on a type that shows it stays 0.5, while any quality
     * on a type that does not becomes -1, which places those mounts last in the descending
     * breeding sort.
     */
    private double quality(String type, double quality) {
        return MountLoreUtil.showsBreedingQuality(plugin, type) && Double.isFinite(quality) && quality >= 0D
                ? quality : -1D;
    }

    private <T> List<T> browse(Player player, String context, List<T> source, Function<T, Values> values) {
        State state = state(player, context);
        List<T> result = new ArrayList<>();
        for (T item : source) {
            Values data = values.apply(item);
            // The name is colour-translated and then stripped, so colour codes never affect
            // matching. An empty query matches every name, because contains("") is true.
            String term = ColorUtil.strip(ColorUtil.color(data.name())).toLowerCase(Locale.ROOT);
            if (!term.contains(state.query.toLowerCase(Locale.ROOT))
                    || (state.type != 0 && !TYPES.get(state.type).equals(data.type()))
                    || (!isShop(context) && state.status != 0
                    && !STATUSES.get(state.status).equals(data.status()))) continue;
            result.add(item);
        }
        // DEFAULT leaves the filtered list in source order. Every other sort is descending, except
        // NAME, which is case-insensitive ascending. The comparators call values.apply again on
        // each comparison rather than caching.
        Comparator<T> comparator = switch (state.sort) {
            case DEFAULT -> null;
            case NAME -> Comparator.comparing(item -> ColorUtil.strip(ColorUtil.color(values.apply(item).name())),
                    String.CASE_INSENSITIVE_ORDER);
            case RARITY -> Comparator.<T>comparingInt(item -> values.apply(item).rarity()).reversed();
            case SPEED -> Comparator.<T>comparingDouble(item -> values.apply(item).speed()).reversed();
            case JUMP -> Comparator.<T>comparingDouble(item -> values.apply(item).jump()).reversed();
            case HEALTH -> Comparator.<T>comparingDouble(item -> values.apply(item).health()).reversed();
            case BREEDING -> Comparator.<T>comparingDouble(item -> values.apply(item).breeding()).reversed();
        };
        if (comparator != null) result.sort(comparator);
        return result;
    }

    public void decorate(Player player, String context, Inventory inventory) {
        State state = state(player, context);
        boolean shop = isShop(context);
        // Shop menus put sort and type at slots 2 and 4 and have no status button. Click maps
        // those slots back to 1 and 2, so the two layouts share one switch.
        inventory.setItem(shop ? 2 : 1, new ItemBuilder(Material.HOPPER).name(text(player, "sort", state.sort.name())).build());
        inventory.setItem(shop ? 4 : 2, new ItemBuilder(MountVariantUtil.getSpawnEgg(TYPES.get(state.type)))
                .name(text(player, "type", TYPES.get(state.type))).build());
        inventory.setItem(6, new ItemBuilder(Material.COMPASS).name(text(player, "search", state.query.isEmpty() ? "-" : state.query))
                .lore(List.of(plugin.getLanguageManager().get(player, "release.search-clear"))).build());
        if (!shop) inventory.setItem(7, new ItemBuilder(Material.CLOCK).name(text(player, "status", STATUSES.get(state.status))).build());
    }

    private static boolean isShop(String context) {
        return "ShopMenu".equals(context) || "AdminShopMenu".equals(context);
    }
    private String text(Player player, String key, String value) {
        // If the looked-up text still starts with "release.", it is treated as untranslated and
        // the raw enum or type name is shown instead.
        String translated = plugin.getLanguageManager().get(player, "release.value-" + value.toLowerCase(Locale.ROOT));
        return plugin.getLanguageManager().get(player, "release." + key)
                .replace("%value%", translated.startsWith("release.") ? value : translated);
    }

    public boolean click(Player player, String context, int slot, boolean right, Runnable reopen) {
        State state = state(player, context);
        // For example, in a shop context a click on slot 4 becomes slot 2 and cycles the type.
        // Slot 7, or any other slot, becomes -1 and returns false, so the caller can treat the
        // click as not handled.
        if (isShop(context)) slot = switch (slot) { case 2 -> 1; case 4 -> 2; case 6 -> 6; default -> -1; };
        switch (slot) {
            // Sort wraps around. From BREEDING, ordinal 6, the step gives (6+1)%7 = 0, which is
            // DEFAULT.
            case 1 -> state.sort = Sort.values()[(state.sort.ordinal() + 1) % Sort.values().length];
            case 2 -> state.type = (state.type + 1) % TYPES.size();
            case 6 -> {
                // A right click clears the search and falls through to reopen.run. A left click
                // instead starts chat capture and returns without reopening, since reopening
                // happens after the chat reply.
                if (right) state.query = "";
                else {
                    // The callback given to the chat coordinator drops this player's pending
                    // search, and the Search entry holds the live State object, so the reply edits
                    // the same filters the menu reads.
                    ChatCaptureCoordinator.begin(player.getUniqueId(), () -> pending.remove(player.getUniqueId()));
                    pending.put(player.getUniqueId(), new Search(state, reopen));
                    player.closeInventory();
                    player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "release.search-prompt"));
                    return true;
                }
            }
            case 7 -> state.status = (state.status + 1) % STATUSES.size();
            default -> { return false; }
        }
        reopen.run();
        return true;
    }

    public void addStatus(Player player, Inventory inventory, int slot, ClaimedHorse horse) {
        addStatus(player, inventory, slot, horse, false);
    }

    /**
     * Appends the status line and a compare hint after any existing lore, using a copy of that
     * lore. It silently does nothing if the horse, the item in the slot or its meta is missing.
     */
    public void addStatus(Player player, Inventory inventory, int slot, ClaimedHorse horse,
                          boolean administratorView) {
        if (horse == null) return;
        ItemStack item = inventory.getItem(slot);
        if (item == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        // Keep the existing lore and append the status and compare hint.
        List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        lore.add(text(player, "mount-status", status(horse)));
        lore.add(plugin.getLanguageManager().get(player, administratorView
                ? "release.admin-compare-hint" : "release.compare-hint"));
        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    public void compare(Player player, UUID horseUuid) {
        compare(player, horseUuid, "ui.back-manage",
                () -> plugin.getMyHorsesMenu().open(player));
    }

    /**
     * Works in two steps. The first pick is stored and the player is told to choose another, and
     * picking the same mount again just keeps it stored. A second, different pick removes the
     * stored id and opens the side-by-side view, so the next pick starts a new comparison. If
     * either horse record is missing, nothing opens.
     */
    public void compare(Player player, UUID horseUuid, String backKey, Runnable reopen) {
        ClaimedHorse selected = plugin.getHorseStorageManager().getClaimedHorse(horseUuid);
        if (selected == null) return;
        UUID firstId = comparisons.remove(player.getUniqueId());
        if (firstId == null || firstId.equals(horseUuid)) {
            comparisons.put(player.getUniqueId(), horseUuid);
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "release.compare-select"));
            return;
        }
        ClaimedHorse first = plugin.getHorseStorageManager().getClaimedHorse(firstId);
        if (first == null) return;
        Inventory inventory = Bukkit.createInventory(new ComparisonHolder(player.getUniqueId(), reopen),
                27, plugin.getLanguageManager().get(player, "release.compare-title"));
        // Every slot is filled with blank panes so only the two mount items and the back button
        // stand out.
        for (int slot = 0; slot < 27; slot++) inventory.setItem(slot,
                new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
        inventory.setItem(11, comparisonItem(player, first, selected));
        inventory.setItem(15, comparisonItem(player, selected, first));
        inventory.setItem(22, new ItemBuilder(Material.BARRIER)
                .name(plugin.getLanguageManager().get(player, backKey)).build());
        player.openInventory(inventory);
    }

    private ItemStack comparisonItem(Player player, ClaimedHorse horse, ClaimedHorse other) {
        List<String> lore = new ArrayList<>();
        double[] values = {horse.getSpeedRating(), horse.getJumpRating(), horse.getHealthRating(),
                horse.getBreedingQuality()};
        double[] comparison = {other.getSpeedRating(), other.getJumpRating(), other.getHealthRating(),
                other.getBreedingQuality()};
        String[] keys = {"speed", "jump", "health", "breeding"};
        for (int i = 0; i < values.length; i++) {
            // Breeding, index 3, is left out for a mount whose type does not show it. When only
            // the other mount hides breeding, the line is shown in grey because there is nothing
            // to compare against.
            if (i == 3 && !MountLoreUtil.showsBreedingQuality(plugin, horse.getMountType())) continue;
            boolean comparable = i != 3 || MountLoreUtil.showsBreedingQuality(plugin, other.getMountType());
            ChatColor color = !comparable ? ChatColor.GRAY
                    : values[i] > comparison[i] ? ChatColor.GREEN
                    : values[i] < comparison[i] ? ChatColor.RED : ChatColor.GRAY;
            // Each stat is green when higher than the other mount's, red when lower and grey when
            // equal. Locale.US keeps a dot decimal, so 72.0 renders as "72.0%".
            lore.add(color + plugin.getLanguageManager().get(player, "release." + keys[i])
                    + ": " + String.format(Locale.US, "%.1f%%", values[i]));
        }
        return new ItemBuilder(MountVariantUtil.getSpawnEgg(horse.getMountType()))
                .name(horse.getDisplayName()).lore(lore).build();
    }

    public void describe(Player player, UUID listingUuid, Runnable reopen) {
        // Any pending search is dropped first, so the next chat message goes to the description
        // rather than the search.
        pending.remove(player.getUniqueId());
        ChatCaptureCoordinator.begin(player.getUniqueId(), () -> descriptions.remove(player.getUniqueId()));
        descriptions.put(player.getUniqueId(), new Description(listingUuid, reopen));
        player.closeInventory();
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "description.prompt"));
    }

    @EventHandler
    public void searchChat(AsyncPlayerChatEvent event) {
        // Description capture is checked before search capture. The event fires asynchronously, so
        // the message is read here and all Bukkit work is scheduled onto the main thread.
        Description description = descriptions.remove(event.getPlayer().getUniqueId());
        if (description != null) {
            event.setCancelled(true);
            String raw = event.getMessage().trim();
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                Player player = event.getPlayer();
                MarketListing listing = plugin.getMarketManager().getListing(description.listing);
                if (player.isOnline()) {
                    // On the main thread the listing must still exist, still belong to this
                    // player, and the player must pass the sell action check. Otherwise nothing is
                    // saved, but the menu is still reopened. Replying "cancel" skips saving the
                    // same way.
                    if (!raw.equalsIgnoreCase("cancel") && listing != null
                            && listing.getSellerUuid().equals(player.getUniqueId())
                            && plugin.requireAction(player, "noblesteeds.market.sell")) {
                        MarketDescriptionText.Validation validation =
                                MarketDescriptionText.validate(raw);
                        // "clear" removes the description and skips validation.
                        if (!raw.equalsIgnoreCase("clear") && !validation.valid()) {
                            player.sendMessage(plugin.getLanguageManager().getPrefixed(player,
                                    "description.invalid-" + validation.reason()));
                            // An invalid description re-prompts through describe and returns
                            // before reopen, so the player stays in chat capture until they send
                            // valid text, "clear" or "cancel".
                            describe(player, description.listing, description.reopen);
                            return;
                        }
                        plugin.getMountRecords().description(description.listing,
                                raw.equalsIgnoreCase("clear") ? "" : raw);
                        player.sendMessage(plugin.getLanguageManager()
                                .getPrefixed(player, "release.description-saved"));
                    }
                    description.reopen.run();
                }
            });
            return;
        }
        Search search = pending.remove(event.getPlayer().getUniqueId());
        if (search == null) return;
        event.setCancelled(true);
        String query = event.getMessage().trim();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (event.getPlayer().isOnline()) {
                // The search is cut to at most 64 characters, and "cancel" leaves the previous
                // query unchanged. The menu reopens in either case if the player is still online.
                if (!query.equalsIgnoreCase("cancel")) search.state.query = query.substring(0, Math.min(64, query.length()));
                search.reopen.run();
            }
        });
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        ChatCaptureCoordinator.cancel(id);
        pending.remove(id);
        descriptions.remove(id);
        comparisons.remove(id);
        // Removes the player's filter states for every context, found by the UUID-plus-colon key
        // prefix.
        states.keySet().removeIf(key -> key.startsWith(id + ":"));
    }

    @EventHandler
    public void comparisonClick(InventoryClickEvent event) {
        // Every click is cancelled while a comparison view is on top. Only slot 22, clicked by the
        // player who opened the view, runs the stored return callback.
        if (!(event.getView().getTopInventory().getHolder() instanceof ComparisonHolder holder)) return;
        event.setCancelled(true);
        if (event.getRawSlot() == 22 && event.getWhoClicked() instanceof Player player
                && holder.owner.equals(player.getUniqueId())) holder.returnTo.run();
    }

    @EventHandler
    public void comparisonDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        // Cancels drags into any menu whose holder class is in this gui package. Raw slots below
        // the top inventory's size belong to the menu, so drags only within the player's own
        // inventory are left alone.
        if (holder != null && holder.getClass().getName().startsWith("com.telvetor.noblesteeds.gui.")
                && event.getRawSlots().stream().anyMatch(slot -> slot < event.getView().getTopInventory().getSize()))
            event.setCancelled(true);
    }

    private record ComparisonHolder(UUID owner, Runnable returnTo) implements InventoryHolder {
        @Override public Inventory getInventory() { return null; }
    }
}
