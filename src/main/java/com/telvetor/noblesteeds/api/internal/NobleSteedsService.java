/*
 * Serves the public mount API from read-only views that are rebuilt from the plugin's managers
 * about once a second on the server thread, so queries and placeholders read immutable maps and
 * lists instead of live storage. Every mutating call (grant, claim, rename, call, stable, store,
 * restore, menu opening) goes through onMain, which runs the work on the main thread, rebuilds the
 * views when it finishes, fires a completion event on success and resolves the future the caller
 * holds. Per-mount actions check ownership and permission and fire a cancellable action event;
 * rename, store and restore then look the mount up and check it again before acting. recordsSaved
 * compares freshly built snapshots with the last published set to fire change events. close stops
 * the timer, resolves outstanding futures as DISABLED and empties every view.
 */
package com.telvetor.noblesteeds.api.internal;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.api.ApiViews;
import com.telvetor.noblesteeds.api.MountDestination;
import com.telvetor.noblesteeds.api.MountSnapshot;
import com.telvetor.noblesteeds.api.MountTemplate;
import com.telvetor.noblesteeds.api.NobleSteedsApi;
import com.telvetor.noblesteeds.api.OperationResult;
import com.telvetor.noblesteeds.api.PendingMountReward;
import com.telvetor.noblesteeds.api.RewardRequest;
import com.telvetor.noblesteeds.api.event.MountActionEvent;
import com.telvetor.noblesteeds.api.event.MountChangedEvent;
import com.telvetor.noblesteeds.api.event.MountOperationCompletedEvent;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.data.MarketListing;
import com.telvetor.noblesteeds.util.HorseEntityUtil;
import com.telvetor.noblesteeds.util.MountVariantUtil;
import com.telvetor.noblesteeds.util.TextFormatting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class NobleSteedsService implements NobleSteedsApi {
    private final NobleSteedsPlugin plugin;
    /**
     * Each view below is replaced as a whole by refresh with an unmodifiable copy and is never
     * edited in place; volatile lets API callers on other threads read the latest reference
     * without locking.
     */
    private volatile Map<UUID, MountSnapshot> mounts = Map.of();
    private volatile Map<UUID, List<PendingMountReward>> rewards = Map.of();
    private volatile Map<UUID, Map<String, String>> placeholders = Map.of();
    private volatile List<ApiViews.Listing> listings = List.of();
    private volatile List<ApiViews.ShopEntry> shop = List.of();
    private volatile Map<UUID, List<ApiViews.Payout>> payouts = Map.of();
    private volatile Map<UUID, List<ApiViews.Stable>> stables = Map.of();
    private volatile Map<UUID, ApiViews.Lineage> ancestry = Map.of();
    /**
     * Mount set as of the last change-event pass; only the constructor, recordsSaved and close
     * read or write it.
     */
    private Map<UUID, MountSnapshot> published = Map.of();
    /**
     * Futures of operations still in flight, kept so close can resolve them; each future removes
     * itself when it completes.
     */
    private final Set<CompletableFuture<OperationResult>> operations = ConcurrentHashMap.newKeySet();
    /**
     * Once set, refresh and recordsSaved return early and onMain resolves new work as DISABLED.
     */
    private volatile boolean closed;
    private final BukkitTask cacheTask;

    public NobleSteedsService(NobleSteedsPlugin plugin) {
        // Building the views before the timer starts lets queries answer right away. Seeding
        // published with those views stops the first recordsSaved from firing a change event for
        // every existing mount.
        this.plugin = plugin; refresh(); published = mounts;
        // Bukkit repeating task: its first run comes after 20 ticks and then every 20 ticks on the
        // main thread, which is about once a second at the normal tick rate.
        cacheTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::refresh, 20, 20);
    }

    @Override public String version() { return API_VERSION; }
    @Override public Set<String> capabilities() { return Set.of("mount-queries", "mount-actions", "gui-opening", "persistent-rewards", "cached-placeholders", "mount-events", "market-queries", "shop-queries", "payout-queries", "stable-queries", "lineage-queries"); }
    /**
     * Answers from the cache, so a mount changed since the last refresh shows its previous state;
     * an unknown id gives an empty Optional.
     */
    @Override public Optional<MountSnapshot> mount(UUID mountId) { return Optional.ofNullable(mounts.get(mountId)); }
    /**
     * Scans every cached mount and keeps those of this owner; an owner with none gets an empty
     * list.
     */
    @Override public List<MountSnapshot> mounts(UUID owner) { return mounts.values().stream().filter(v -> v.ownerId().equals(owner)).toList(); }
    @Override public List<PendingMountReward> pendingRewards(UUID owner) { return rewards.getOrDefault(owner, List.of()); }
    @Override public List<ApiViews.Listing> listings() { return listings; }
    @Override public List<ApiViews.ShopEntry> shopEntries() { return shop; }
    @Override public List<ApiViews.Payout> payouts(UUID owner) { return payouts.getOrDefault(owner, List.of()); }
    @Override public List<ApiViews.Stable> stables(UUID owner) { return stables.getOrDefault(owner, List.of()); }
    @Override public Optional<ApiViews.Lineage> lineage(UUID mountId) { return Optional.ofNullable(ancestry.get(mountId)); }

    /**
     * Builds the immutable API view of a claimed horse. Breeding quality is reported only when the
     * breeding-quality.enabled setting (default true) is on and the mount type is eligible.
     * Otherwise the field is null, and refresh also uses that null to choose the lineage flag.
     */
    public MountSnapshot snapshot(ClaimedHorse h) {
        return new MountSnapshot(plugin.getMountRecords().mountId(h.getHorseUuid()), h.getHorseUuid(), h.getOwnerUuid(), h.getHorseIndex(), h.getDisplayName(), h.getMountType(), h.getHorseColor(), plugin.getCollectionBrowser().status(h), h.getRarity().name(), h.getSpeedRating(), h.getJumpRating(), h.getHealthRating(), plugin.getConfig().getBoolean("breeding-quality.enabled", true) && MountVariantUtil.isBreedingQualityEligible(h.getMountType()) ? h.getBreedingQuality() : null, h.getLastWorldName(), h.getLastX(), h.getLastY(), h.getLastZ(), plugin.getMountRecords().history(h.getHorseUuid()));
    }

    public void refresh() {
        // After close, this keeps the emptied views from being filled again.
        if (closed) return;
        Map<UUID, MountSnapshot> nextMounts = new LinkedHashMap<>();
        // Starting from the owners already in the placeholder cache keeps an owner listed after
        // they log off and lose every other link, so their remembered limits survive the loop
        // below.
        Set<UUID> owners = new HashSet<>(placeholders.keySet());
        // Iterates a copy of the claimed-horse collection. Snapshots are keyed by mount id, and
        // the LinkedHashMap keeps storage order for the mounts view.
        for (ClaimedHorse h : new ArrayList<>(plugin.getHorseStorageManager().getAllClaimedHorses())) { MountSnapshot s = snapshot(h); nextMounts.put(s.mountId(), s); owners.add(h.getOwnerUuid()); }
        // Owners are also gathered from online players, reward holders, payout holders, stable
        // owners and market sellers, so each of them gets counters and reward, payout and stable
        // entries even without a claimed horse.
        for (Player p : Bukkit.getOnlinePlayers()) owners.add(p.getUniqueId());
        owners.addAll(plugin.getMountRewardManager().owners());
        owners.addAll(plugin.getPayoutLedger().owners());
        owners.addAll(plugin.getMountRecords().stableOwners());
        for (MarketListing l : plugin.getMarketManager().getListings()) owners.add(l.getSellerUuid());
        Map<UUID, List<MountSnapshot>> byOwner = new HashMap<>();
        // Groups the snapshots by owner once, so the per-owner loop does not rescan every mount.
        for (MountSnapshot m : nextMounts.values()) byOwner.computeIfAbsent(m.ownerId(), k -> new ArrayList<>()).add(m);
        Map<UUID, List<PendingMountReward>> nextRewards = new HashMap<>();
        Map<UUID, Map<String, String>> nextPlaceholders = new HashMap<>();
        Map<UUID, List<ApiViews.Payout>> nextPayouts = new HashMap<>();
        Map<UUID, List<ApiViews.Stable>> nextStables = new HashMap<>();
        Map<UUID, ApiViews.Lineage> nextAncestry = new HashMap<>();
        // The second argument tells the lineage lookup whether the mount has a reported breeding
        // quality.
        for (MountSnapshot m : nextMounts.values()) nextAncestry.put(m.mountId(), plugin.getMountRecords().lineageSnapshot(m.entityId(), m.breedingQuality() != null));
        for (UUID owner : owners) {
            // The same reward list feeds both the rewards view and the pending_rewards count, so
            // the two agree within a refresh.
            List<PendingMountReward> pending = plugin.getMountRewardManager().pending(owner); nextRewards.put(owner, pending);
            // offline owners keep their last known claim and storage limits
            Map<String, String> values = new HashMap<>(); Map<String, String> previous = placeholders.getOrDefault(owner, Map.of()); boolean online = Bukkit.getPlayer(owner) != null;
            // Example: an owner who logs off after a refresh that stored claim_limit 5 keeps "5"
            // on later refreshes without a call to getClaimLimit; if no value was ever stored, the
            // limit is computed. Counts are written as decimal strings, and favorite_name is empty
            // when the owner has no favorite.
            values.put("claimed", String.valueOf(plugin.getHorseStorageManager().getClaimedHorseCount(owner))); values.put("stored", String.valueOf(plugin.getHorseStorageManager().getStoredHorseCount(owner))); values.put("claim_limit", !online && previous.containsKey("claim_limit") ? previous.get("claim_limit") : String.valueOf(plugin.getClaimLimit(owner))); values.put("storage_limit", !online && previous.containsKey("storage_limit") ? previous.get("storage_limit") : String.valueOf(plugin.getStorageLimit(owner))); values.put("market_listings", String.valueOf(plugin.getMarketManager().getListings().stream().filter(l -> owner.equals(l.getSellerUuid())).count())); values.put("pending_payouts", String.valueOf(plugin.getPayoutLedger().pendingCount(owner))); values.put("pending_rewards", String.valueOf(pending.size())); ClaimedHorse favorite = plugin.getHorseStorageManager().getFavoriteHorse(owner); values.put("favorite_name", favorite == null ? "" : favorite.getDisplayName());
            // Every mount gets keys such as mount_uuid_<id>_speed. Only mounts whose status is not
            // STORED also get slot keys, such as mount_2_speed for slot 2, so slot keys describe
            // active mounts only.
            for (MountSnapshot m : byOwner.getOrDefault(owner, List.of())) { addMountFields(values, "mount_uuid_" + m.mountId() + "_", m); if (!m.status().equals("STORED")) addMountFields(values, "mount_" + m.slot() + "_", m); }
            // Map.copyOf makes each owner's placeholder map unmodifiable before it is published.
            nextPlaceholders.put(owner, Map.copyOf(values)); nextPayouts.put(owner, plugin.getPayoutLedger().snapshots(owner));
            List<ApiViews.Stable> stableLocations = new ArrayList<>();
            // A stable whose location is missing, or whose world is not loaded, is left out of the
            // view.
            for (String id : plugin.getMountRecords().stables(owner)) { Location l = plugin.getMountRecords().location(owner, id); if (l != null && l.getWorld() != null) stableLocations.add(new ApiViews.Stable(id, l.getWorld().getName(), l.getX(), l.getY(), l.getZ())); }
            nextStables.put(owner, List.copyOf(stableLocations));
        }
        // The views are published one field at a time, so a reader between two assignments may see
        // a new view next to one from the previous pass.
        mounts = Map.copyOf(nextMounts); rewards = Map.copyOf(nextRewards); placeholders = Map.copyOf(nextPlaceholders); payouts = Map.copyOf(nextPayouts); stables = Map.copyOf(nextStables); ancestry = Map.copyOf(nextAncestry);
        // Listings and shop entries are rebuilt from their managers once per pass, not per owner.
        // A missing item-currency price is written as an empty string.
        listings = plugin.getMarketManager().getListings().stream().map(l -> new ApiViews.Listing(l.getListingId(), plugin.getMountRecords().mountId(l.getHorseUuid()), l.getSellerUuid(), l.getDisplayName(), l.getPrice(), l.getItemCurrencyPrice() == null ? "" : l.getItemCurrencyPrice().toStorageValue(), plugin.getMountRecords().description(l.getListingId()))).toList();
        // Shop templates use the same breeding-quality rule as snapshot and give null when the
        // type is not eligible or the setting is off.
        shop = plugin.getShopManager().getItems().stream().map(i -> new ApiViews.ShopEntry(i.getItemId(), new MountTemplate(i.getMountType(), i.getVariantName(), i.getDisplayName(), i.getSpeedPercent(), i.getJumpPercent(), i.getHealthPercent(), MountVariantUtil.isBreedingQualityEligible(i.getMountType()) && plugin.getConfig().getBoolean("breeding-quality.enabled", true) ? i.getBreedingQuality() : null), i.getPrice(), i.getItemCurrencyPrice() == null ? "" : i.getItemCurrencyPrice().toStorageValue(), i.isEnabled())).toList();
    }

    /**
     * Rebuilds the views and fires a MountChangedEvent with reason RECORD_SAVED for every mount
     * whose snapshot differs from the last published set.
     */
    public void recordsSaved() {
        if (closed) return;
        // Taking previous before refresh is what makes the comparison possible. published then
        // moves forward, so the next call compares against this state.
        Map<UUID, MountSnapshot> previous = published; refresh(); published = mounts;
        // A new mount has no previous entry and equals(null) is false, so it fires too; mounts
        // that vanished fire nothing.
        for (MountSnapshot m : mounts.values()) if (!m.equals(previous.get(m.mountId()))) plugin.getServer().getPluginManager().callEvent(new MountChangedEvent(m, "RECORD_SAVED"));
    }

    /**
     * Writes the seven per-mount placeholder keys under the given prefix; a null breeding quality
     * becomes an empty string.
     */
    private static void addMountFields(Map<String, String> values, String prefix, MountSnapshot m) {
        values.put(prefix + "name", m.name()); values.put(prefix + "type", m.type()); values.put(prefix + "status", m.status()); values.put(prefix + "speed", number(m.speed())); values.put(prefix + "jump", number(m.jump())); values.put(prefix + "health", number(m.health())); values.put(prefix + "breeding_quality", m.breedingQuality() == null ? "" : number(m.breedingQuality()));
    }
    /**
     * Locale.ROOT keeps the decimal point as a dot on every server locale; for example, 12.345
     * becomes "12.3".
     */
    private static String number(double value) { return String.format(Locale.ROOT, "%.1f", value); }

    /**
     * Resolves a placeholder from the viewer's cached map after lowercasing the key. A known key
     * missing from the cache gets a neutral default, and null means the key is not one of this
     * API's placeholders.
     */
    @Override
    public String placeholder(UUID viewer, String request) {
        if (request == null) return null; String key = request.toLowerCase(Locale.ROOT); Map<String, String> values = viewer == null ? Map.of() : placeholders.getOrDefault(viewer, Map.of());
        if (values.containsKey(key)) return values.get(key);
        // Counters default to "0", for example for a null viewer or an owner not yet in the cache.
        if (Set.of("claimed", "stored", "market_listings", "pending_payouts", "pending_rewards").contains(key)) return "0";
        // Names, limits and mount fields default to an empty string. Example: mount_3_speed for an
        // owner with no active mount in slot 3 matches the pattern and returns "". mount_0_name
        // does not match because slots start at 1, so it falls through to null.
        if (key.equals("favorite_name") || key.equals("claim_limit") || key.equals("storage_limit") || key.matches("mount_(?:[1-9][0-9]*|uuid_[0-9a-f-]{36})_(?:name|type|status|speed|jump|health|breeding_quality)")) return "";
        return null;
    }

    @Override public CompletableFuture<OperationResult> grantMount(Plugin source, RewardRequest request) { return onMain(MountOperationCompletedEvent.Action.GRANT, () -> plugin.getMountRewardManager().grant(source, request)); }
    @Override public CompletableFuture<OperationResult> claimReward(Player player, UUID rewardId, MountDestination destination) { return onMain(MountOperationCompletedEvent.Action.CLAIM, () -> plugin.getMountRewardManager().claim(player, rewardId, destination)); }

    /**
     * Linear search over every claimed horse that maps each one to its mount id; it returns null
     * for a null or unknown id.
     */
    private ClaimedHorse find(UUID mountId) {
        if (mountId == null) return null;
        return plugin.getHorseStorageManager().getAllClaimedHorses().stream().filter(h -> mountId.equals(plugin.getMountRecords().mountId(h.getHorseUuid()))).findFirst().orElse(null);
    }

    /**
     * Returns the first failing status, or null when the player may act. The checks run in this
     * order: the player is online, has the permission, the mount exists, the caller owns it, and
     * the mount is neither being relocated nor listed on the market.
     */
    private OperationResult.Status validate(Player player, ClaimedHorse mount, String permission) {
        if (player == null || !player.isOnline()) return OperationResult.Status.INVALID_REQUEST;
        if (!player.hasPermission(permission)) return OperationResult.Status.NO_PERMISSION;
        if (mount == null) return OperationResult.Status.NOT_FOUND;
        if (!player.getUniqueId().equals(mount.getOwnerUuid())) return OperationResult.Status.NOT_OWNER;
        if (HorseEntityUtil.isRelocating(mount.getHorseUuid()) || plugin.getMarketManager().isHorseListed(mount.getHorseUuid())) return OperationResult.Status.BUSY;
        return null;
    }

    /**
     * Fires the action event synchronously so listeners can veto the action before anything
     * changes.
     */
    private boolean cancelled(Player player, UUID mountId, MountActionEvent.Action action) {
        MountActionEvent event = new MountActionEvent(mountId, player.getUniqueId(), action); plugin.getServer().getPluginManager().callEvent(event); return event.isCancelled();
    }

    /**
     * A name is rejected when it is null, blank once formatting is stripped, over 512 raw
     * characters or over 64 visible characters. After the event the mount is looked up and checked
     * again, because listeners may have changed it. A null from renameHorse maps to FAILED.
     */
    @Override public CompletableFuture<OperationResult> rename(Player player, UUID mountId, String name) { return onMain(MountOperationCompletedEvent.Action.RENAME, () -> { ClaimedHorse m = find(mountId); OperationResult.Status invalid = validate(player, m, "noblesteeds.rename"); if (invalid != null) return done(invalid, mountId); if (name == null || TextFormatting.plain(name).isBlank() || name.length() > 512 || TextFormatting.plain(name).length() > 64) return done(OperationResult.Status.INVALID_REQUEST, mountId); if (m.isStored()) return done(OperationResult.Status.INVALID_REQUEST, mountId); if (cancelled(player, mountId, MountActionEvent.Action.RENAME)) return done(OperationResult.Status.CANCELLED, mountId); m = find(mountId); invalid = validate(player, m, "noblesteeds.rename"); if (invalid != null || m.isStored()) return done(invalid == null ? OperationResult.Status.INVALID_REQUEST : invalid, mountId); return done(plugin.getHorseStorageManager().renameHorse(player.getUniqueId(), m.getHorseIndex(), name) == null ? OperationResult.Status.FAILED : OperationResult.Status.SUCCESS, mountId); }); }
    @Override public CompletableFuture<OperationResult> call(Player player, UUID mountId) { return relocate(player, mountId, false); }
    @Override public CompletableFuture<OperationResult> sendToStable(Player player, UUID mountId) { return relocate(player, mountId, true); }
    /**
     * Calling needs the summon cooldown to be over and targets a clone of the player's location.
     * Sending needs a stable and targets the mount's stored coordinates, giving NOT_FOUND if that
     * world is not loaded. The cooldown is marked only for calls that pass the event. The teleport
     * gets a check that repeats the ownership, permission, alive, stored and listing tests. When
     * an entity is returned, its snapshot is refreshed and the at-stable flag is set to true for
     * stable and false for call.
     */
    private CompletableFuture<OperationResult> relocate(Player player, UUID mountId, boolean stable) { return onMain(stable ? MountOperationCompletedEvent.Action.STABLE : MountOperationCompletedEvent.Action.CALL, () -> { ClaimedHorse m = find(mountId); OperationResult.Status invalid = validate(player, m, stable ? "noblesteeds.stable.send" : "noblesteeds.call"); if (invalid != null) return done(invalid, mountId); if (!m.isAlive() || m.isStored() || stable && !m.hasStable()) return done(OperationResult.Status.INVALID_REQUEST, mountId); if (!stable && plugin.getMountSummonCooldownRemainingMillis(player.getUniqueId()) > 0) return done(OperationResult.Status.BUSY, mountId); Location target = stable ? new Location(Bukkit.getWorld(m.getWorldName()), m.getX(), m.getY(), m.getZ()) : player.getLocation().clone(); if (target.getWorld() == null) return done(OperationResult.Status.NOT_FOUND, mountId); if (cancelled(player, mountId, MountActionEvent.Action.RELOCATE)) return done(OperationResult.Status.CANCELLED, mountId); if (!stable) plugin.markMountSummonCooldown(player.getUniqueId()); return HorseEntityUtil.teleportClaimedMountAsync(plugin, m, target, () -> player.isOnline() && player.hasPermission(stable ? "noblesteeds.stable.send" : "noblesteeds.call") && find(mountId) != null && player.getUniqueId().equals(find(mountId).getOwnerUuid()) && find(mountId).isAlive() && !find(mountId).isStored() && !plugin.getMarketManager().isHorseListed(m.getHorseUuid())).thenApply(e -> { if (e != null) { plugin.getHorseStorageManager().refreshMountSnapshot(e); ClaimedHorse latest = find(mountId); plugin.getHorseStorageManager().setAtStable(player.getUniqueId(), latest.getHorseIndex(), stable); return result(OperationResult.Status.SUCCESS, mountId); } return result(OperationResult.Status.FAILED, mountId); }); }); }
    /**
     * The storage limit is tested before the event and again after the second lookup, since the
     * stored count may change while listeners run. Example: with a limit of 3 and 3 mounts stored,
     * the result is LIMIT_REACHED and no event fires.
     */
    @Override public CompletableFuture<OperationResult> store(Player player, UUID mountId) { return onMain(MountOperationCompletedEvent.Action.STORE, () -> { ClaimedHorse m = find(mountId); OperationResult.Status invalid = validate(player, m, "noblesteeds.storage.deposit"); if (invalid != null) return done(invalid, mountId); if (m.isStored() || !m.isAlive()) return done(OperationResult.Status.INVALID_REQUEST, mountId); if (plugin.getHorseStorageManager().getStoredHorseCount(player.getUniqueId()) >= plugin.getStorageLimit(player)) return done(OperationResult.Status.LIMIT_REACHED, mountId); if (cancelled(player, mountId, MountActionEvent.Action.STORE)) return done(OperationResult.Status.CANCELLED, mountId); m = find(mountId); invalid = validate(player, m, "noblesteeds.storage.deposit"); if (invalid != null || m.isStored()) return done(invalid == null ? OperationResult.Status.INVALID_REQUEST : invalid, mountId); if (plugin.getHorseStorageManager().getStoredHorseCount(player.getUniqueId()) >= plugin.getStorageLimit(player)) return done(OperationResult.Status.LIMIT_REACHED, mountId); return plugin.getHorseStorageManager().storeHorseAsync(player.getUniqueId(), m.getHorseIndex()).thenApply(e -> result(e == null ? OperationResult.Status.FAILED : OperationResult.Status.SUCCESS, mountId)); }); }
    /**
     * A restore needs a free slot under the claim limit, and an index of -1 means there is none.
     * Success or failure depends on whether restoreHorseAsync yields an entity.
     */
    @Override public CompletableFuture<OperationResult> restore(Player player, UUID mountId) { return onMain(MountOperationCompletedEvent.Action.RESTORE, () -> { ClaimedHorse m = find(mountId); OperationResult.Status invalid = validate(player, m, "noblesteeds.storage.withdraw"); if (invalid != null) return done(invalid, mountId); if (!m.isStored() || !m.isAlive()) return done(OperationResult.Status.INVALID_REQUEST, mountId); if (plugin.getHorseStorageManager().getFirstAvailableHorseIndex(player.getUniqueId(), plugin.getClaimLimit(player)) == -1) return done(OperationResult.Status.LIMIT_REACHED, mountId); if (cancelled(player, mountId, MountActionEvent.Action.RESTORE)) return done(OperationResult.Status.CANCELLED, mountId); m = find(mountId); invalid = validate(player, m, "noblesteeds.storage.withdraw"); if (invalid != null || !m.isStored()) return done(invalid == null ? OperationResult.Status.INVALID_REQUEST : invalid, mountId); return plugin.getHorseStorageManager().restoreHorseAsync(player, m.getHorseUuid()).thenApply(e -> result(e == null ? OperationResult.Status.FAILED : OperationResult.Status.SUCCESS, mountId)); }); }
    /**
     * Menu results carry no mount id. Each menu has its own permission, and market and shop are
     * DISABLED when their feature is not usable. The rewards menu is opened with 0 and a callback
     * that reopens the active-mounts menu.
     */
    @Override public CompletableFuture<OperationResult> openMenu(Player player, NobleSteedsApi.Menu menu) { return onMain(MountOperationCompletedEvent.Action.OPEN_MENU, () -> { if (player == null || !player.isOnline() || menu == null) return done(OperationResult.Status.INVALID_REQUEST, null); String permission = switch (menu) { case ACTIVE -> "noblesteeds.manage"; case STORAGE -> "noblesteeds.storage"; case MARKET -> "noblesteeds.market"; case SHOP -> "noblesteeds.shop"; case REWARDS -> "noblesteeds.rewards.claim"; }; if (!player.hasPermission(permission)) return done(OperationResult.Status.NO_PERMISSION, null); if (menu == NobleSteedsApi.Menu.MARKET && !plugin.isMarketFeatureUsable() || menu == NobleSteedsApi.Menu.SHOP && !plugin.isShopFeatureUsable()) return done(OperationResult.Status.DISABLED, null); switch (menu) { case ACTIVE -> plugin.getMyHorsesMenu().open(player); case STORAGE -> plugin.getHorseStorageMenu().open(player); case MARKET -> plugin.getMarketBrowseMenu().open(player); case SHOP -> plugin.getShopMenu().open(player); case REWARDS -> plugin.getMountRewardsMenu().open(player, 0, () -> plugin.getMyHorsesMenu().open(player)); } return done(OperationResult.Status.SUCCESS, null); }); }

    /**
     * Runs the work on the main thread and returns a future the caller can wait on from any
     * thread. A work future may complete off the main thread, as with the async teleport, store
     * and restore, so the follow-up step moves back to the main thread before it refreshes the
     * views and fires events.
     */
    private CompletableFuture<OperationResult> onMain(MountOperationCompletedEvent.Action action, Supplier<CompletableFuture<OperationResult>> work) {
        CompletableFuture<OperationResult> output = new CompletableFuture<>();
        // Tracking the future lets close resolve it; the whenComplete hook removes it however it
        // completes.
        operations.add(output); output.whenComplete((ignored, error) -> operations.remove(output));
        // Checked again when the task actually runs, since the service may close or the plugin may
        // disable while the task waits in the scheduler.
        Runnable start = () -> { if (closed || !plugin.isEnabled()) { output.complete(result(OperationResult.Status.DISABLED, null)); return; }
            // A failed cache refresh is only logged and does not change the result. The completion
            // event fires only for SUCCESS, and an exceptional work future becomes FAILED. If
            // scheduling the follow-up throws, as while the plugin is disabling, the caller gets
            // DISABLED. A work supplier that throws immediately yields FAILED.
            try { work.get().whenComplete((value, error) -> { Runnable done = () -> { if (closed) { output.complete(result(OperationResult.Status.DISABLED, null)); return; } try { refresh(); } catch (RuntimeException cacheFailure) { plugin.getLogger().warning("API cache refresh failed"); } if (error == null && value.status() == OperationResult.Status.SUCCESS) plugin.getServer().getPluginManager().callEvent(new MountOperationCompletedEvent(action, value)); output.complete(error == null ? value : result(OperationResult.Status.FAILED, null)); }; if (Bukkit.isPrimaryThread()) done.run(); else try { plugin.getServer().getScheduler().runTask(plugin, done); } catch (RuntimeException disabling) { output.complete(result(OperationResult.Status.DISABLED, null)); } }); }
            catch (RuntimeException failure) { output.complete(result(OperationResult.Status.FAILED, null)); } };
        // On the main thread the work starts inline; from any other thread it is scheduled for the
        // next tick.
        if (closed) output.complete(result(OperationResult.Status.DISABLED, null)); else if (Bukkit.isPrimaryThread()) start.run(); else try { plugin.getServer().getScheduler().runTask(plugin, start); } catch (RuntimeException disabling) { output.complete(result(OperationResult.Status.DISABLED, null)); }
        return output;
    }
    /**
     * Each result gets a fresh random id, and its last field is null.
     */
    private OperationResult result(OperationResult.Status status, UUID mountId) { return new OperationResult(UUID.randomUUID(), status, mountId, null); }
    /**
     * Wraps a status in a future that is already completed, for early exits inside work suppliers.
     */
    private CompletableFuture<OperationResult> done(OperationResult.Status status, UUID mountId) { return CompletableFuture.completedFuture(result(status, mountId)); }
    /**
     * Completing a future that has already finished has no effect, so only unfinished operations
     * become DISABLED. Emptying the views makes every later query return empty or not found, and
     * placeholder requests fall back to their defaults.
     */
    public void close() { closed = true; cacheTask.cancel(); for (CompletableFuture<OperationResult> operation : operations) operation.complete(new OperationResult(UUID.randomUUID(), OperationResult.Status.DISABLED, null, null)); mounts = Map.of(); rewards = Map.of(); placeholders = Map.of(); listings = List.of(); shop = List.of(); payouts = Map.of(); stables = Map.of(); ancestry = Map.of(); published = Map.of(); }
}
