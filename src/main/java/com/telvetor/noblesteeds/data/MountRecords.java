/*
 * Keeps per-mount records in one YAML document that is loaded and saved through the plugin's
 * storage provider: an alias table, parentage, a capped event history, queued death notices, named
 * stable locations with horse assignments, and listing descriptions. Most keys are built through
 * identity(), which follows the "aliases" table, so a mount moved to a new entity UUID keeps
 * reading and writing its earlier records. Every mutating method persists the document before
 * returning. recordDeathNotice, recordBirth and assign do this through the event() call they end
 * with. load() replaces the in-memory document, so any unsaved changes are discarded.
 */
package com.telvetor.noblesteeds.data;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.api.ApiViews;
import com.telvetor.noblesteeds.storage.DataDocument;
import com.telvetor.noblesteeds.util.BreedingQualityUtil;
import com.telvetor.noblesteeds.util.TextFormatting;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;

public final class MountRecords {
    private final NobleSteedsPlugin plugin;
    /**
     * Replaced wholesale by load(); every method reads and writes this instance, so changes become
     * durable only when save() runs.
     */
    private YamlConfiguration data;

    public MountRecords(NobleSteedsPlugin plugin) throws Exception {
        this.plugin = plugin;
        load();
    }

    public void load() {
        data = plugin.getStorageProvider().loadDataDocument(DataDocument.MOUNT_RECORDS);
    }

    /**
     * An alias stored by move() wins; otherwise the entity's own UUID string is the key. Only one
     * hop is looked up, but move() stores the already-resolved identity, so chains collapse: after
     * A to B and then B to C, C maps to A.
     */
    private String identity(UUID entity) { return data.getString("aliases." + entity, entity.toString()); }
    /**
     * UUID.fromString throws IllegalArgumentException if the resolved string is not a UUID.
     */
    public UUID mountId(UUID entity) { return UUID.fromString(identity(entity)); }

    /** Builds the parentage snapshot; parent quality values are only included when requested. */
    public ApiViews.Lineage lineageSnapshot(UUID entity, boolean quality) {
        String base = "lineage." + identity(entity);
        return new ApiViews.Lineage(parentSnapshot(base + ".mother", quality),
                parentSnapshot(base + ".father", quality));
    }

    /**
     * Returns null when no parent id is recorded. The quality is a boxed Double and stays null
     * unless it was requested and is present.
     */
    private ApiViews.Parent parentSnapshot(String path, boolean quality) {
        if (!data.contains(path + ".id")) return null;
        return new ApiViews.Parent(UUID.fromString(data.getString(path + ".id")),
                data.getString(path + ".name", ""),
                quality && data.contains(path + ".quality") ? data.getDouble(path + ".quality") : null);
    }

    /**
     * Points the new UUID at the old identity, so history, lineage and assignments stay keyed by
     * the original.
     */
    public void move(UUID oldUuid, UUID newUuid) { data.set("aliases." + newUuid, identity(oldUuid)); save(); }

    /**
     * Appends "ISO-instant | action" and drops the oldest entries to fit the configured limit,
     * which is forced to at least 1. With a limit of 50 and 50 stored entries, adding one removes
     * index 0.
     */
    public void event(UUID entity, String action) {
        String key = "history." + identity(entity);
        List<String> history = new ArrayList<>(data.getStringList(key));
        history.add(Instant.now() + " | " + action);
        int limit = Math.max(1, plugin.getConfig().getInt("horse-management.history-limit", 50));
        while (history.size() > limit) history.remove(0);
        data.set(key, history); save();
    }

    public List<String> history(UUID entity) { return data.getStringList("history." + identity(entity)); }

    /** Queues an owner-visible death notice. */
    public void recordDeathNotice(ClaimedHorse horse) {
        // A random key per notice lets several deaths for the same owner queue side by side
        // instead of overwriting each other. Notices are grouped by owner, not by mount identity.
        String prefix = "death-notices." + horse.getOwnerUuid() + "." + UUID.randomUUID();
        data.set(prefix + ".name", horse.getDisplayName());
        data.set(prefix + ".type", horse.getMountType());
        data.set(prefix + ".slot", horse.getHorseIndex());
        event(horse.getHorseUuid(), "DIED");
    }

    /**
     * Sends one message per queued notice, then deletes the owner's whole section and saves, so
     * each notice is delivered once. Type defaults to HORSE and slot to 0.
     */
    public void deliverDeathNotices(Player player) {
        String root = "death-notices." + player.getUniqueId();
        ConfigurationSection notices = data.getConfigurationSection(root);
        if (notices == null) return;
        for (String id : new ArrayList<>(notices.getKeys(false))) {
            String path = root + "." + id;
            String message = plugin.getLanguageManager().getPrefixed(player, "release.mount-died");
            message = TextFormatting.replaceIsolated(message, "%horse%",
                    data.getString(path + ".name", ""));
            player.sendMessage(message
                    .replace("%type%", plugin.getLanguageManager().displayType(player,
                            data.getString(path + ".type", "HORSE")))
                    .replace("%slot%", Integer.toString(data.getInt(path + ".slot"))));
        }
        data.set(root, null);
        save();
    }

    /**
     * Copies each parent's id, name and quality under the child's identity. event() then persists
     * the change.
     */
    public void recordBirth(AbstractHorse child, AbstractHorse mother, AbstractHorse father) {
        String base = "lineage." + identity(child.getUniqueId());
        parent(mother).forEach((k, v) -> data.set(base + ".mother." + k, v));
        parent(father).forEach((k, v) -> data.set(base + ".father." + k, v));
        event(child.getUniqueId(), "BRED");
    }

    /**
     * A claimed horse supplies its stored display name and quality. Otherwise the custom name, or
     * else the entity type name, is used, with the tagged quality defaulting to 0.0, so a quality
     * value is always written.
     */
    private Map<String, Object> parent(AbstractHorse mount) {
        ClaimedHorse saved = plugin.getHorseStorageManager().getClaimedHorse(mount.getUniqueId());
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("id", identity(mount.getUniqueId()));
        value.put("name", saved == null
                ? (mount.getCustomName() == null ? mount.getType().name() : mount.getCustomName())
                : saved.getDisplayName());
        value.put("quality", saved == null ? BreedingQualityUtil.getTaggedQuality(plugin, mount).orElse(0D) : saved.getBreedingQuality());
        return value;
    }

    /**
     * Builds one localized line per parent, mother first. The "release.parent-<role>" variant that
     * shows quality is used only when breeding quality is enabled (default true), the subject is
     * claimed and allows showing it, and a quality is recorded. Otherwise the "-name" variant is
     * used. A missing name becomes "release.unknown". Quality uses one decimal in US format, so
     * 12.34 becomes "12.3".
     */
    public List<String> lineage(Player player, UUID entity) {
        String base = "lineage." + identity(entity);
        List<String> lines = new ArrayList<>();
        ClaimedHorse subject = plugin.getHorseStorageManager().getClaimedHorse(entity);
        boolean showQuality = plugin.getConfig().getBoolean("breeding-quality.enabled", true)
                && subject != null && subject.canShowBreedingQuality();
        for (String role : List.of("mother", "father")) {
            String name = data.getString(base + "." + role + ".name");
            if (name == null) name = plugin.getLanguageManager().get(player, "release.unknown");
            lines.add(plugin.getLanguageManager().get(player, "release.parent-" + role
                            + (showQuality && data.contains(base + "." + role + ".quality") ? "" : "-name"))
                    .replace("%name%", name)
                    .replace("%quality%", String.format(Locale.US, "%.1f",
                            data.getDouble(base + "." + role + ".quality"))));
        }
        return lines;
    }

    /**
     * Lowercasing the name makes "Barn" and "barn" the same stable.
     */
    private String stableKey(UUID owner, String name) {
        return "stables." + owner + "." + name.toLowerCase(Locale.ROOT);
    }

    /**
     * Stores the player's current world name and x/y/z; yaw and pitch are not kept. It then moves
     * every horse owned by this player that is assigned to this name, matched case-insensitively,
     * to the new location.
     */
    public void saveStable(Player player, String name) {
        validateName(name);
        Location location = player.getLocation();
        String key = stableKey(player.getUniqueId(), name);
        data.set(key + ".world", location.getWorld().getName());
        data.set(key + ".x", location.getX());
        data.set(key + ".y", location.getY());
        data.set(key + ".z", location.getZ());
        for (ClaimedHorse owned : plugin.getHorseStorageManager().getHorsesForOwner(player.getUniqueId())) {
            if (name.equalsIgnoreCase(data.getString("assigned." + identity(owned.getHorseUuid()) + ".name"))
                    && player.getUniqueId().toString().equals(data.getString("assigned." + identity(owned.getHorseUuid()) + ".owner"))) {
                plugin.getHorseStorageManager().setStableLocation(player.getUniqueId(), owned.getHorseIndex(), location);
            }
        }
        save();
    }

    public List<String> stables(UUID owner) {
        ConfigurationSection section = data.getConfigurationSection("stables." + owner);
        // Keys come back in their lowercased stored form, as an immutable copy.
        return section == null ? List.of() : List.copyOf(section.getKeys(false));
    }

    public Set<UUID> stableOwners() {
        ConfigurationSection stables = data.getConfigurationSection("stables");
        if (stables == null) return Set.of();
        Set<UUID> owners = new HashSet<>();
        // Each top-level key is parsed as a UUID; a malformed key throws.
        for (String id : stables.getKeys(false)) owners.add(UUID.fromString(id));
        return Set.copyOf(owners);
    }

    /**
     * Returns null when the stable is absent or its world is not loaded. An invalid name throws
     * instead.
     */
    public Location location(UUID owner, String name) {
        validateName(name);
        String key = stableKey(owner, name);
        String world = data.getString(key + ".world");
        return world != null && Bukkit.getWorld(world) != null
                ? new Location(Bukkit.getWorld(world), data.getDouble(key + ".x"), data.getDouble(key + ".y"), data.getDouble(key + ".z"))
                : null;
    }

    /**
     * Refuses when the player is not the owner, the horse is stored or listed on the market, or
     * the stable is missing. On success it records the lowercased name and the owner, and event()
     * persists.
     */
    public boolean assign(Player player, ClaimedHorse horse, String name) {
        if (!horse.getOwnerUuid().equals(player.getUniqueId()) || horse.isStored()
                || plugin.getMarketManager().isHorseListed(horse.getHorseUuid())) return false;
        Location target = location(player.getUniqueId(), name);
        if (target == null) return false;
        plugin.getHorseStorageManager().setStableLocation(player.getUniqueId(), horse.getHorseIndex(), target);
        data.set("assigned." + identity(horse.getHorseUuid()) + ".name", name.toLowerCase(Locale.ROOT));
        data.set("assigned." + identity(horse.getHorseUuid()) + ".owner", player.getUniqueId().toString());
        event(horse.getHorseUuid(), "STABLE " + name);
        return true;
    }

    /**
     * Removes both the name and the owner of the assignment at once.
     */
    public void clearAssignment(UUID entity) { data.set("assigned." + identity(entity), null); save(); }

    /**
     * Returns false when no such stable exists. Otherwise it removes the stable and every
     * assignment with this owner and name.
     */
    public boolean deleteStable(UUID owner, String name) {
        validateName(name);
        String key = stableKey(owner, name);
        if (!data.contains(key)) return false;
        data.set(key, null);
        ConfigurationSection assigned = data.getConfigurationSection("assigned");
        // The keys are copied first because entries are removed inside the loop.
        if (assigned != null) for (String horse : new ArrayList<>(assigned.getKeys(false))) {
            if (owner.toString().equals(data.getString("assigned." + horse + ".owner"))
                    && name.equalsIgnoreCase(data.getString("assigned." + horse + ".name"))) {
                data.set("assigned." + horse, null);
            }
        }
        save();
        return true;
    }

    /**
     * Returns an empty string when no description is stored.
     */
    public String description(UUID listing) { return data.getString("descriptions." + listing, ""); }
    public void description(UUID listing, String text) {
        // The limit counts UTF-16 chars, so 161 chars is rejected.
        if (text.length() > 160) throw new IllegalArgumentException("Description too long");
        data.set("descriptions." + listing, text);
        save();
    }

    /**
     * Accepts 1 to 32 ASCII letters, digits, underscores or hyphens and rejects null. A valid name
     * has no dot, so it stays a single YAML path segment.
     */
    private static void validateName(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_-]{1,32}")) throw new IllegalArgumentException("Invalid stable name");
    }

    /**
     * Writes the whole document, not just the changed keys.
     */
    public void save() { plugin.getStorageProvider().saveDataDocument(DataDocument.MOUNT_RECORDS, data); }
}
