/*
 * Keeps a saved record of mount rewards granted by other plugins, stores each one under a fixed
 * id, and moves each through the states QUEUED, DELIVERING, DELIVERED or REVIEW_REQUIRED. grant
 * checks a request, writes it as QUEUED and then tries delivery at once; claim lets the owning
 * player retry delivery later. deliver does its checks on the calling thread, waits for a chunk
 * load when the mount is spawned, and then finishes on the main server thread, where it spawns the
 * entity if needed and records the mount through the horse storage manager. Two in-memory sets
 * stop the same reward being granted twice at once and stop one owner having two deliveries at
 * once. load settles entries that were left in DELIVERING.
 */
package com.telvetor.noblesteeds.data;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.api.MountDestination;
import com.telvetor.noblesteeds.api.MountTemplate;
import com.telvetor.noblesteeds.api.OperationResult;
import com.telvetor.noblesteeds.api.PendingMountReward;
import com.telvetor.noblesteeds.api.RewardRequest;
import com.telvetor.noblesteeds.api.event.MountActionEvent;
import com.telvetor.noblesteeds.storage.DataDocument;
import com.telvetor.noblesteeds.util.BreedingQualityUtil;
import com.telvetor.noblesteeds.util.HorseEntityUtil;
import com.telvetor.noblesteeds.util.HorseStatEditUtil;
import com.telvetor.noblesteeds.util.MountSpawnProtectionBypass;
import com.telvetor.noblesteeds.util.MountVariantUtil;
import com.telvetor.noblesteeds.util.TextFormatting;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

public final class MountRewardManager implements Listener {
    private final NobleSteedsPlugin plugin;
    private YamlConfiguration data;
    /**
     * Owners with a delivery in progress. Each is added before the chunk load and removed in the
     * finally block of the scheduled task, so an owner has at most one delivery running at a time.
     */
    private final java.util.Set<UUID> deliveringOwners = new java.util.HashSet<>();
    /**
     * Reward ids currently inside grant. Each is held only for the part of grant that runs before
     * it returns, so the returned future may still be pending after the id is removed.
     */
    private final java.util.Set<UUID> acceptingRewards = new java.util.HashSet<>();

    public MountRewardManager(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        data = plugin.getStorageProvider().loadDataDocument(DataDocument.MOUNT_REWARDS);
        ConfigurationSection rewards = data.getConfigurationSection("rewards");
        // Resolve deliveries that were interrupted: confirm them if the mount exists for its owner, otherwise flag for review
        if (rewards != null) for (String id : rewards.getKeys(false)) {
            String key = "rewards." + id;
            if (!data.getString(key + ".state", "").equals("DELIVERING")) continue;
            // When no entity was recorded, the reward id itself is used as the entity id for the
            // lookup.
            java.util.UUID entityId = java.util.UUID.fromString(data.getString(key + ".entity", id));
            ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(entityId);
            // An entry becomes DELIVERED only if a claimed horse with that uuid exists and its
            // owner matches the stored owner. Any other outcome is marked REVIEW_REQUIRED rather
            // than put back to QUEUED.
            data.set(key + ".state", horse != null && horse.getOwnerUuid().toString()
                    .equals(data.getString(key + ".owner")) ? "DELIVERED" : "REVIEW_REQUIRED");
        }
        // Saves every time, even when no entry changed.
        save();
    }
    public void save() { plugin.getStorageProvider().saveDataDocument(DataDocument.MOUNT_REWARDS, data); }
    /**
     * True while any grant or delivery still holds one of the two guard sets.
     */
    public boolean busy() { return !deliveringOwners.isEmpty() || !acceptingRewards.isEmpty(); }

    /**
     * True only for a delivered reward whose recorded entity uuid is the same as its own reward
     * id.
     */
    public boolean isVirtualStored(java.util.UUID uuid) {
        String key = "rewards." + uuid;
        return "DELIVERED".equals(data.getString(key + ".state")) && uuid.toString().equals(data.getString(key + ".entity"));
    }
    /**
     * Collects the distinct owner uuids across all entries, delivered ones included, and returns
     * them as an unmodifiable set; with no rewards section it returns an empty set.
     */
    public java.util.Set<java.util.UUID> owners() { ConfigurationSection s = data.getConfigurationSection("rewards"); if (s == null) return java.util.Set.of(); java.util.Set<java.util.UUID> out = new java.util.HashSet<>(); for (String id : s.getKeys(false)) out.add(java.util.UUID.fromString(data.getString("rewards." + id + ".owner"))); return java.util.Set.copyOf(out); }

    /**
     * Accepts only the seven listed types that MountVariantUtil also supports. The name may be at
     * most 512 raw characters, and its plain text must be non-blank and at most 64 code points.
     * The variant is checked only for horses and llamas.
     */
    public static boolean valid(MountTemplate mount) {
        if (mount == null || !MountVariantUtil.isSupported(MountVariantUtil.parseVariant(mount.type()))
                || !java.util.Set.of("HORSE", "DONKEY", "MULE", "LLAMA", "TRADER_LLAMA", "SKELETON_HORSE", "ZOMBIE_HORSE").contains(mount.type())
                || TextFormatting.plain(mount.name()).isBlank() || mount.name().length() > 512
                || TextFormatting.plain(mount.name()).codePointCount(0, TextFormatting.plain(mount.name()).length()) > 64) return false;
        // Speed, jump and health are percentages that must be finite and within 0 to 100, so 100
        // passes and 100.5 or NaN fails.
        for (double v : new double[]{mount.speed(), mount.jump(), mount.health()}) if (!Double.isFinite(v) || v < 0 || v > 100) return false;
        // A breeding quality is optional, but when present it needs an eligible type and the same
        // 0 to 100 range.
        if (mount.breedingQuality() != null && (!MountVariantUtil.isBreedingQualityEligible(mount.type())
                || !Double.isFinite(mount.breedingQuality()) || mount.breedingQuality() < 0 || mount.breedingQuality() > 100)) return false;
        // Enum valueOf throws IllegalArgumentException for an unknown constant name, and this
        // catch turns that into a rejection.
        try { if (mount.type().equals("HORSE")) org.bukkit.entity.Horse.Color.valueOf(mount.variant());
            if (mount.type().equals("LLAMA") || mount.type().equals("TRADER_LLAMA")) org.bukkit.entity.Llama.Color.valueOf(mount.variant()); return true; }
        catch (IllegalArgumentException invalid) { return false; }
    }

    /**
     * Builds a name-based UUID from the lowercased source name and the key as given. The same
     * plugin and key always map to the same entry, source case is ignored, but key case counts.
     */
    public static UUID rewardId(String source, String key) { return UUID.nameUUIDFromBytes(("NobleSteeds:reward:" + source.toLowerCase(Locale.ROOT) + ":" + key).getBytes(StandardCharsets.UTF_8)); }

    /**
     * Lists every entry for the owner that is not DELIVERED, so QUEUED, DELIVERING and
     * REVIEW_REQUIRED entries all count. They are sorted oldest first by their created time.
     */
    public List<PendingMountReward> pending(UUID owner) {
        ConfigurationSection section = data.getConfigurationSection("rewards");
        if (section == null) return List.of();
        List<PendingMountReward> result = new ArrayList<>();
        for (String id : section.getKeys(false)) {
            String key = "rewards." + id;
            if (!owner.toString().equals(data.getString(key + ".owner")) || data.getString(key + ".state", "").equals("DELIVERED")) continue;
            result.add(new PendingMountReward(UUID.fromString(id), owner, data.getString(key + ".source"), template(key),
                    MountDestination.valueOf(data.getString(key + ".destination")), data.getString(key + ".state"), data.getLong(key + ".created")));
        }
        result.sort(Comparator.comparingLong(PendingMountReward::createdAt));
        return List.copyOf(result);
    }

    /**
     * Rebuilds the template from stored fields. Breeding quality is null when its key is absent,
     * and data.set with null removes a key, so a null quality stays null after saving.
     */
    private MountTemplate template(String key) { return new MountTemplate(data.getString(key + ".type"), data.getString(key + ".variant"), data.getString(key + ".name"),
            data.getDouble(key + ".speed"), data.getDouble(key + ".jump"), data.getDouble(key + ".health"), data.contains(key + ".breeding") ? data.getDouble(key + ".breeding") : null); }

    public CompletableFuture<OperationResult> grant(Plugin source, RewardRequest request) {
        // Works out the id before any checks so the guard can stop a second grant of the same
        // reward while the first is still inside grantInternal.
        if (source == null || request == null) return completed(OperationResult.Status.INVALID_REQUEST, null);
        UUID id = rewardId(source.getName(), request.rewardKey());
        if (!acceptingRewards.add(id)) return completed(OperationResult.Status.BUSY, id);
        try { return grantInternal(source, request); } finally { acceptingRewards.remove(id); }
    }

    private CompletableFuture<OperationResult> grantInternal(Plugin source, RewardRequest request) {
        // A reward key must be 1 to 160 characters, each a letter, digit or one of _ . : / -. The
        // source label may be at most 128 characters.
        if (source == null || !source.isEnabled() || request == null || !request.rewardKey().matches("[A-Za-z0-9_.:/-]{1,160}")
                || request.sourceLabel().length() > 128) return completed(OperationResult.Status.INVALID_REQUEST, null);
        if (!valid(request.mount())) return completed(OperationResult.Status.INVALID_STATS, null);
        UUID id = rewardId(source.getName(), request.rewardKey());
        String key = "rewards." + id;
        // A repeated request is idempotent. If owner, mount and destination all match, the answer
        // comes from the stored state: DELIVERED gives ALREADY_GRANTED, QUEUED gives
        // PENDING_CAPACITY and anything else gives REVIEW_REQUIRED. Any difference gives
        // REQUEST_CONFLICT.
        if (data.contains(key)) {
            if (!request.recipient().toString().equals(data.getString(key + ".owner")) || !request.mount().equals(template(key))
                    || !request.destination().name().equals(data.getString(key + ".destination"))) return completed(OperationResult.Status.REQUEST_CONFLICT, id);
            return completed(data.getString(key + ".state").equals("DELIVERED") ? OperationResult.Status.ALREADY_GRANTED :
                    data.getString(key + ".state").equals("QUEUED") ? OperationResult.Status.PENDING_CAPACITY : OperationResult.Status.REVIEW_REQUIRED, id);
        }
        // The per-player limit is read from config, defaults to 100 and is never below 1. It is
        // checked again after the event, because listeners run other code before the entry is
        // written.
        if (pending(request.recipient()).size() >= Math.max(1, plugin.getConfig().getInt("api.rewards.max-pending-per-player", 100)))
            return completed(OperationResult.Status.QUEUE_FULL, id);
        MountActionEvent cancellable = new MountActionEvent(id, request.recipient(), MountActionEvent.Action.GRANT);
        plugin.getServer().getPluginManager().callEvent(cancellable);
        if (cancellable.isCancelled()) return completed(OperationResult.Status.CANCELLED, id);
        if (pending(request.recipient()).size() >= Math.max(1, plugin.getConfig().getInt("api.rewards.max-pending-per-player", 100)))
            return completed(OperationResult.Status.QUEUE_FULL, id);
        data.set(key + ".owner", request.recipient().toString());
        // A blank label falls back to the source plugin's name; any other label is stored as plain
        // text.
        data.set(key + ".source", request.sourceLabel().isBlank() ? source.getName() : TextFormatting.plain(request.sourceLabel()));
        data.set(key + ".destination", request.destination().name());
        data.set(key + ".created", System.currentTimeMillis());
        data.set(key + ".type", request.mount().type()); data.set(key + ".variant", request.mount().variant());
        data.set(key + ".name", request.mount().name()); data.set(key + ".speed", request.mount().speed());
        data.set(key + ".jump", request.mount().jump()); data.set(key + ".health", request.mount().health());
        data.set(key + ".breeding", request.mount().breedingQuality()); data.set(key + ".state", "QUEUED");
        // If saving fails, the in-memory entry is removed so memory matches the file, and the
        // exception is passed on to the caller.
        try { save(); } catch (RuntimeException failure) { data.set(key, null); throw failure; }
        // Delivery is tried at once. For an offline recipient the location is null, so an ACTIVE
        // reward stays queued, while a STORED reward can still be delivered.
        var online = Bukkit.getPlayer(request.recipient());
        var delivery = deliver(request.recipient(), id, request.destination(), online, false,
                online != null && request.destination() != MountDestination.STORED ? online.getLocation().clone() : null)
                .thenApply(result -> result.status() == OperationResult.Status.BUSY
                        ? result(OperationResult.Status.PENDING_CAPACITY, id) : result);
        // Sends the pending notice only if the recipient is still online when delivery finishes.
        delivery.thenAccept(result -> { if (online != null && online.isOnline()
                && result.status() == OperationResult.Status.PENDING_CAPACITY) notifyPending(online); });
        return delivery;
    }

    public CompletableFuture<OperationResult> claim(org.bukkit.entity.Player player, UUID id, MountDestination destination) {
        if (player == null || !player.isOnline() || id == null || destination == null)
            return completed(OperationResult.Status.INVALID_REQUEST, id);
        // Permission is checked here and again inside deliver, after the chunk load and after the
        // event.
        if (!player.hasPermission("noblesteeds.rewards.claim")) return completed(OperationResult.Status.NO_PERMISSION, id);
        return deliver(player.getUniqueId(), id, destination, player, true,
                destination == MountDestination.STORED ? null : player.getLocation().clone());
    }

    /**
     * STORED needs the stored count to be below the storage limit. Other destinations need a free
     * slot index under the claim limit, where -1 means there is none.
     */
    private boolean capacity(UUID owner, MountDestination destination) {
        return destination == MountDestination.STORED
                ? plugin.getHorseStorageManager().getStoredHorseCount(owner) < plugin.getStorageLimit(owner)
                : plugin.getHorseStorageManager().getFirstAvailableHorseIndex(owner, plugin.getClaimLimit(owner)) != -1;
    }

    private CompletableFuture<OperationResult> deliver(UUID owner, UUID id, MountDestination destination, org.bukkit.entity.Player player, boolean playerClaim, Location location) {
        String key = "rewards." + id;
        // Only a QUEUED entry owned by this owner can continue. DELIVERED gives ALREADY_GRANTED,
        // and any other state gives REVIEW_REQUIRED.
        if (!data.contains(key)) return completed(OperationResult.Status.NOT_FOUND, id);
        if (!owner.toString().equals(data.getString(key + ".owner"))) return completed(OperationResult.Status.NOT_OWNER, id);
        String state = data.getString(key + ".state");
        if (state.equals("DELIVERED")) return completed(OperationResult.Status.ALREADY_GRANTED, id);
        if (!state.equals("QUEUED")) return completed(OperationResult.Status.REVIEW_REQUIRED, id);
        // An ACTIVE reward with no location, which is the case for an offline grant recipient, is
        // reported as pending rather than as failed.
        if (!capacity(owner, destination) || destination == MountDestination.ACTIVE && location == null)
            return completed(OperationResult.Status.PENDING_CAPACITY, id);
        if (!deliveringOwners.add(owner)) return completed(OperationResult.Status.BUSY, id);
        var result = new CompletableFuture<OperationResult>();
        // Only ACTIVE spawns an entity, so only ACTIVE waits for the chunk; STORED goes ahead with
        // a future that is already complete.
        CompletableFuture<Boolean> load = destination == MountDestination.ACTIVE
                ? HorseEntityUtil.loadChunkAsync(plugin, location) : CompletableFuture.completedFuture(true);
        // The load callback may run off the main thread, so the rest of the work is scheduled with
        // runTask onto the server thread, where entity and world calls belong.
        load.whenComplete((loaded, error) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                if (error != null || !Boolean.TRUE.equals(loaded)) { result.complete(result(OperationResult.Status.FAILED, id)); return; }
                // Online status, permission and capacity are checked both before and after the
                // cancellable event, because the chunk wait and the listeners can each change
                // them.
                if (playerClaim && (!player.isOnline() || !player.hasPermission("noblesteeds.rewards.claim"))) {
                    result.complete(result(OperationResult.Status.NO_PERMISSION, id)); return; }
                if (!capacity(owner, destination)) { result.complete(result(OperationResult.Status.PENDING_CAPACITY, id)); return; }
                var cancellable = new MountActionEvent(id, owner, MountActionEvent.Action.CLAIM);
                plugin.getServer().getPluginManager().callEvent(cancellable);
                if (cancellable.isCancelled()) { result.complete(result(OperationResult.Status.CANCELLED, id)); return; }
                if (playerClaim && (!player.isOnline() || !player.hasPermission("noblesteeds.rewards.claim"))) {
                    result.complete(result(OperationResult.Status.NO_PERMISSION, id)); return; }
                if (!capacity(owner, destination)) { result.complete(result(OperationResult.Status.PENDING_CAPACITY, id)); return; }
                // DELIVERING is saved before anything is spawned, so if work stops partway the
                // entry is left for load to settle.
                data.set(key + ".state", "DELIVERING"); save();
                AbstractHorse entity = null; MountTemplate mount = template(key);
                if (destination == MountDestination.ACTIVE) {
                    if (player == null || !player.isOnline()) {
                        // If the player went offline, the state goes back to QUEUED so the reward
                        // can be claimed again later.
                        data.set(key + ".state", "QUEUED"); save(); result.complete(result(OperationResult.Status.PENDING_CAPACITY, id)); return; }
                    entity = MountSpawnProtectionBypass.runWithBypass(() -> (AbstractHorse) location.getWorld()
                            .spawnEntity(location, MountVariantUtil.parseVariant(mount.type())));
                    if (entity == null || !entity.isValid() || entity.isDead()) {
                        data.set(key + ".state", "QUEUED"); save(); result.complete(result(OperationResult.Status.FAILED, id)); return; }
                    // The spawned entity's uuid is saved at once, so if delivery stops before the
                    // final record, load can still find the entity.
                    data.set(key + ".entity", entity.getUniqueId().toString()); save();
                    entity.setAdult(); entity.setTamed(true); entity.setOwner(player);
                    MountVariantUtil.applyVariant(entity, mount.type(), mount.variant());
                    HorseStatEditUtil.applyPercentStats(plugin, entity, mount.speed(), mount.jump(), mount.health());
                    if (mount.breedingQuality() != null) BreedingQualityUtil.setTaggedQuality(plugin, entity, mount.breedingQuality());
                }
                var saved = plugin.getHorseStorageManager().createRewardMount(id, owner, mount, entity, destination == MountDestination.STORED);
                // Throwing sends a refused storage write to the catch block, which marks the entry
                // for review.
                if (saved == null) throw new IllegalStateException("Reward capacity changed");
                // The entity field is overwritten with the stored horse's uuid before the entry is
                // marked DELIVERED.
                data.set(key + ".entity", saved.getHorseUuid().toString()); data.set(key + ".state", "DELIVERED"); save();
                result.complete(result(OperationResult.Status.SUCCESS, id));
            } catch (RuntimeException failure) {
                // Only an entry still in DELIVERING is moved to REVIEW_REQUIRED, and a failure to
                // save that change is ignored. Earlier failures leave the entry QUEUED, yet the
                // caller is still told REVIEW_REQUIRED.
                if (data.getString(key + ".state").equals("DELIVERING")) { data.set(key + ".state", "REVIEW_REQUIRED"); try { save(); } catch (RuntimeException ignored) {} }
                plugin.getLogger().warning("Reward " + id + " requires review: " + failure.getClass().getSimpleName());
                result.complete(result(OperationResult.Status.REVIEW_REQUIRED, id));
            } finally { deliveringOwners.remove(owner); }
        }));
        return result;
    }

    /**
     * Each call gets a new random operation id, and the reward id fills both of the last two
     * fields.
     */
    private OperationResult result(OperationResult.Status status, UUID id) { return new OperationResult(UUID.randomUUID(), status, id, id); }
    private CompletableFuture<OperationResult> completed(OperationResult.Status status, UUID id) { return CompletableFuture.completedFuture(result(status, id)); }

    /**
     * The count includes every entry that is not delivered, so entries awaiting review are counted
     * too.
     */
    public void notifyPending(org.bukkit.entity.Player player) {
        int count = pending(player.getUniqueId()).size();
        if (count > 0) player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "rewards.notification")
                .replace("%count%", String.valueOf(count)));
    }
    /**
     * Waits 20 ticks after join before notifying, and skips the notice if the player has already
     * left.
     */
    @EventHandler public void join(PlayerJoinEvent event) { plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
        if (event.getPlayer().isOnline()) notifyPending(event.getPlayer()); }, 20L); }
}
