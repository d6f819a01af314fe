/*
 * Finds, loads, moves, spawns and tags the live entities behind stored claimed-mount records on a
 * Bukkit server. Lookups escalate in three steps: a scan of loaded worlds, then loading the
 * record's saved chunk, then polling that chunk once per tick until its entities appear. The async
 * variants load chunks off the main thread where the server allows it, then return to the main
 * thread through the scheduler before touching entities. Plugin chunk tickets keep searched or
 * target chunks loaded during these steps and are released after a delay. A shared concurrent set
 * of horse UUIDs acts as a per-horse busy flag. Persistent data tags written on spawned mounts let
 * later lookups match an entity to its record even when its entity UUID differs.
 */
package com.telvetor.noblesteeds.util;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.ChestedHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Player;
import org.bukkit.inventory.AbstractHorseInventory;
import org.bukkit.inventory.HorseInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class HorseEntityUtil {
    /**
     * Number of extra one-tick retries findLoadedMountAfterEntityLoad makes after its first check.
     * A chunk's entities therefore get up to eleven checks over about ten ticks before the search
     * falls back to a world-wide scan.
     */
    private static final int ENTITY_LOAD_RETRY_TICKS = 10;
    /**
     * Delay before a chunk ticket added here is removed: 100 ticks, about five seconds at the
     * normal 20 ticks per second. This keeps the mount's chunk loaded briefly after it is found.
     */
    private static final long CHUNK_TICKET_HOLD_TICKS = 100L;
    /**
     * Concurrent set of horse UUIDs with an operation in progress. tryBeginOperation, endOperation
     * and teleportClaimedMountAsync claim and release entries here, and isRelocating reads it, so
     * one horse cannot be claimed twice at once.
     */
    private static final Set<UUID> ACTIVE_RELOCATIONS = ConcurrentHashMap.newKeySet();

    private HorseEntityUtil() {
    }

    public static boolean isRelocating(UUID horseUuid) {
        return ACTIVE_RELOCATIONS.contains(horseUuid);
    }

    /**
     * Returns false for a null UUID or one that is already claimed. A true result obliges the
     * caller to call endOperation later, or the horse stays blocked for every later claim,
     * including teleportClaimedMountAsync.
     */
    public static boolean tryBeginOperation(UUID horseUuid) {
        return horseUuid != null && ACTIVE_RELOCATIONS.add(horseUuid);
    }

    public static void endOperation(UUID horseUuid) {
        ACTIVE_RELOCATIONS.remove(horseUuid);
    }

    /**
     * Scans every loaded horse-like entity in every world, so the cost grows with the number of
     * loaded mounts. Returns null for a null UUID or when the entity is not currently loaded.
     */
    public static AbstractHorse findLoadedMount(UUID horseUuid) {
        if (horseUuid == null) {
            return null;
        }

        for (World world : Bukkit.getWorlds()) {
            for (AbstractHorse horse : world.getEntitiesByClass(AbstractHorse.class)) {
                if (horse.getUniqueId().equals(horseUuid)) {
                    return horse;
                }
            }
        }

        return null;
    }

    /**
     * Without loadSavedChunk this is only the world-wide lookup. With it, the saved chunk is
     * loaded synchronously on the calling thread and its entity list is searched by entity UUID. A
     * final world-wide scan covers a mount the chunk listing did not include.
     */
    public static AbstractHorse findLoadedMount(ClaimedHorse savedHorse, boolean loadSavedChunk) {
        if (savedHorse == null || savedHorse.getHorseUuid() == null) {
            return null;
        }

        AbstractHorse loadedMount = findLoadedMount(savedHorse.getHorseUuid());
        if (loadedMount != null || !loadSavedChunk) {
            return loadedMount;
        }

        Location location = getLastKnownLocation(savedHorse);
        if (location == null || location.getWorld() == null || !loadChunk(location)) {
            return null;
        }

        for (Entity entity : location.getChunk().getEntities()) {
            if (entity instanceof AbstractHorse && entity.getUniqueId().equals(savedHorse.getHorseUuid())) {
                return (AbstractHorse) entity;
            }
        }

        return findLoadedMount(savedHorse.getHorseUuid());
    }

    /**
     * Fast path: a live loaded mount, or any lookup result when loading is not requested,
     * completes at once. It hops to the main thread only when a found mount needs its chunk held
     * and the caller is off the main thread. Slow path: the saved chunk is loaded asynchronously,
     * then on the main thread a ticket is added and the chunk is polled each tick. Invalid input
     * completes with null.
     */
    public static CompletableFuture<AbstractHorse> findLoadedMountAsync(NobleSteedsPlugin plugin,
                                                                        ClaimedHorse savedHorse,
                                                                        boolean loadSavedChunk) {
        CompletableFuture<AbstractHorse> result = new CompletableFuture<>();
        if (plugin == null || savedHorse == null || savedHorse.getHorseUuid() == null) {
            result.complete(null);
            return result;
        }

        AbstractHorse loadedMount = findLoadedMount(savedHorse.getHorseUuid());
        if ((loadedMount != null && loadedMount.isValid() && !loadedMount.isDead()) || !loadSavedChunk) {
            if (loadedMount != null && loadSavedChunk && !Bukkit.isPrimaryThread()) {
                final AbstractHorse finalLoadedMount = loadedMount;
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    holdLoadedMountChunk(plugin, finalLoadedMount);
                    result.complete(finalLoadedMount);
                });
            } else {
                // On this branch the mount may be null when no load was requested and nothing was
                // found; holdLoadedMountChunk ignores a null or dead mount.
                holdLoadedMountChunk(plugin, loadedMount);
                result.complete(loadedMount);
            }
            return result;
        }

        // Everything after the asynchronous load runs in a scheduler task, because the entity and
        // chunk access below happens on the main thread.
        loadSavedChunkAsync(plugin, savedHorse).whenComplete((loaded, throwable) ->
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // A failed load still tries a world-wide scan rather than giving up, since the
                    // mount may be loaded outside its saved chunk.
                    if (throwable != null || !Boolean.TRUE.equals(loaded)) {
                        result.complete(findLoadedMount(savedHorse.getHorseUuid()));
                        return;
                    }

                    Location location = getLastKnownLocation(savedHorse);
                    if (location == null || location.getWorld() == null) {
                        result.complete(findLoadedMount(savedHorse.getHorseUuid()));
                        return;
                    }

                    Chunk chunk = location.getChunk();
                    // The ticket keeps the chunk loaded while entities are polled. Whether one was
                    // added is passed along, so only a ticket added here is released later.
                    boolean ticketAdded = addChunkTicket(plugin, chunk);
                    findLoadedMountAfterEntityLoad(plugin, savedHorse, chunk, result, 0, ticketAdded);
                }));
        return result;
    }

    /**
     * Claims the horse UUID in the shared set, then finds the mount and checks stillValid. It
     * loads the destination chunk; on the main thread it rechecks, tickets that chunk, ejects
     * riders and teleports. It then polls the destination chunk until the mount shows up. Every
     * failure completes with null. The returned future depends on result, so callers see
     * completion only after the UUID has been released.
     */
    public static CompletableFuture<AbstractHorse> teleportClaimedMountAsync(NobleSteedsPlugin plugin,
                                                                             ClaimedHorse savedHorse,
                                                                             Location destination,
                                                                             BooleanSupplier stillValid) {
        CompletableFuture<AbstractHorse> result = new CompletableFuture<>();
        if (plugin == null || savedHorse == null || savedHorse.getHorseUuid() == null
                || destination == null || destination.getWorld() == null) {
            result.complete(null);
            return result;
        }

        UUID horseUuid = savedHorse.getHorseUuid();
        // A horse already claimed, by another teleport or by tryBeginOperation, makes this call
        // complete with null at once without touching the entity.
        if (!ACTIVE_RELOCATIONS.add(horseUuid)) {
            result.complete(null);
            return result;
        }

        // Removal runs on every outcome, normal or exceptional, because it hangs off result rather
        // than off any single branch.
        CompletableFuture<AbstractHorse> completed = result.whenComplete((mount, throwable) ->
                ACTIVE_RELOCATIONS.remove(horseUuid));

        findLoadedMountAsync(plugin, savedHorse, true).whenComplete((mount, findThrowable) -> {
            if (findThrowable != null || mount == null || mount.isDead() || !mount.isValid()) {
                result.complete(null);
                return;
            }
            // stillValid is checked here and again on the main thread after the destination load,
            // since the caller's condition can change while the chunk loads.
            if (!isStillValid(stillValid)) {
                result.complete(null);
                return;
            }

            // The clone keeps the target fixed even if the caller changes its Location afterwards.
            Location target = destination.clone();
            loadChunkAsync(plugin, target).whenComplete((loaded, loadThrowable) ->
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        if (loadThrowable != null || !Boolean.TRUE.equals(loaded)
                                || !isStillValid(stillValid) || mount.isDead() || !mount.isValid()) {
                            result.complete(null);
                            return;
                        }

                        Chunk destinationChunk = target.getChunk();
                        boolean ticketAdded = addChunkTicket(plugin, destinationChunk);
                        // Requests the chunk's entity list while the chunk is loaded and ticketed,
                        // before the mount is moved into it; the returned array is not used.
                        destinationChunk.getEntities();
                        // Riders are removed first so the teleport moves only the mount.
                        mount.eject();
                        boolean teleported = mount.teleport(target);
                        if (!teleported) {
                            // A failed teleport releases the destination ticket after 2 ticks
                            // instead of the longer hold used once polling finishes.
                            releaseChunkTicketLater(plugin, destinationChunk, ticketAdded, 2L);
                            result.complete(null);
                            return;
                        }

                        // arrival is filled by polling the destination chunk. Its handler checks
                        // that the found entity is alive, has the stored horse UUID and is in the
                        // target world before result is completed.
                        CompletableFuture<AbstractHorse> arrival = new CompletableFuture<>();
                        arrival.whenComplete((arrived, arrivalThrowable) -> {
                            if (arrivalThrowable != null
                                    || arrived == null
                                    || arrived.isDead()
                                    || !arrived.isValid()
                                    || !horseUuid.equals(arrived.getUniqueId())
                                    || arrived.getWorld() != target.getWorld()) {
                                result.complete(null);
                                return;
                            }

                            // The event text uses block coordinates, which floor. A target at x
                            // 100.7, y 64.0, z -3.2 in world "world" is logged as "RELOCATED world
                            // 100 64 -4".
                            plugin.getMountRecords().event(
                                    arrived.getUniqueId(),
                                    "RELOCATED "
                                            + target.getWorld().getName() + " "
                                            + target.getBlockX() + " "
                                            + target.getBlockY() + " "
                                            + target.getBlockZ()
                            );
                            result.complete(arrived);
                        });
                        findLoadedMountAfterEntityLoad(
                                plugin,
                                savedHorse,
                                destinationChunk,
                                arrival,
                                0,
                                ticketAdded
                        );
                    }));
        });
        return completed;
    }

    public static CompletableFuture<Boolean> loadSavedChunkAsync(NobleSteedsPlugin plugin,
                                                                 ClaimedHorse savedHorse) {
        Location location = getLastKnownLocation(savedHorse);
        return loadChunkAsync(plugin, location);
    }

    /**
     * Completes true only when the chunk ends up loaded. If the world's runtime class has
     * getChunkAtAsync(int, int, boolean), it is called through reflection and its stage decides
     * the result. Otherwise the chunk is loaded synchronously in a main-thread task.
     */
    public static CompletableFuture<Boolean> loadChunkAsync(NobleSteedsPlugin plugin, Location location) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        if (plugin == null || location == null || location.getWorld() == null) {
            result.complete(false);
            return result;
        }

        World world = location.getWorld();
        // Block coordinates become chunk coordinates by arithmetic shift, which floors: block x 33
        // gives chunk 2, block x -1 gives chunk -1, and block x -17 gives chunk -2.
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;

        try {
            Method asyncMethod = world.getClass().getMethod("getChunkAtAsync", int.class, int.class, boolean.class);
            Object asyncResult = asyncMethod.invoke(world, chunkX, chunkZ, true);
            // A method that returns something other than a CompletionStage falls through to the
            // main-thread load below.
            if (asyncResult instanceof CompletionStage<?>) {
                ((CompletionStage<?>) asyncResult).whenComplete((BiConsumer<Object, Throwable>) (chunk, throwable) -> {
                    if (throwable != null) {
                        result.complete(false);
                        return;
                    }

                    result.complete(chunk instanceof Chunk && ((Chunk) chunk).isLoaded());
                });
                return result;
            }
        } catch (NoSuchMethodException ignored) {
            // Without getChunkAtAsync the chunk is loaded on the main thread below.
        } catch (Exception ignored) {
            // Any other reflective failure, including an exception thrown by the invoked method,
            // completes false without trying the synchronous load.
            result.complete(false);
            return result;
        }

        // This fallback reports true whenever the location has a world, because loadChunk does.
        plugin.getServer().getScheduler().runTask(plugin, () -> result.complete(loadChunk(location)));
        return result;
    }

    public static boolean loadSavedChunk(ClaimedHorse savedHorse) {
        Location location = getLastKnownLocation(savedHorse);
        if (location == null) {
            return false;
        }
        return loadChunk(location);
    }

    /**
     * Prefers the last-known world and coordinates. When that world is not loaded on this server,
     * it uses the record's other world name and coordinates, and returns null if neither world
     * exists. The Location has zero yaw and pitch.
     */
    public static Location getLastKnownLocation(ClaimedHorse savedHorse) {
        if (savedHorse == null) {
            return null;
        }

        World world = Bukkit.getWorld(savedHorse.getLastWorldName());
        double x = savedHorse.getLastX();
        double y = savedHorse.getLastY();
        double z = savedHorse.getLastZ();

        if (world == null) {
            world = Bukkit.getWorld(savedHorse.getWorldName());
            x = savedHorse.getX();
            y = savedHorse.getY();
            z = savedHorse.getZ();
        }

        if (world == null) {
            return null;
        }

        return new Location(world, x, y, z);
    }

    /**
     * Loads with generation enabled. Returns true for any location with a world, including when
     * the chunk was already loaded.
     */
    public static boolean loadChunk(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }

        Chunk chunk = location.getChunk();
        if (!chunk.isLoaded()) {
            chunk.load(true);
        }
        return true;
    }

    public static Horse findLoadedHorse(UUID horseUuid) {
        AbstractHorse mount = findLoadedMount(horseUuid);
        return mount instanceof Horse ? (Horse) mount : null;
    }

    /**
     * Works only on a loaded entity, so an unloaded mount keeps its current vanilla owner. The
     * mount is marked tamed before the owner is set.
     */
    public static boolean assignVanillaOwnerIfLoaded(UUID horseUuid, Player newOwner) {
        AbstractHorse mount = findLoadedMount(horseUuid);
        if (mount == null || newOwner == null) {
            return false;
        }

        mount.setTamed(true);
        mount.setOwner(newOwner);
        return true;
    }

    public static AbstractHorse spawnRevivedHorse(Player owner, ClaimedHorse savedHorse, Location spawnLocation) {
        return spawnSavedMount(owner, savedHorse, spawnLocation);
    }

    /**
     * Builds a fresh entity from the stored record. It loads the chunk and parses the stored type,
     * falling back to HORSE for unknown or unsupported types. It then applies age, ownership,
     * name, variant, style, the three raw attributes, health and inventory in that order. The
     * entity has a UUID of its own; isSameClaimedMount can still match it through the tags written
     * by tagClaimedMount.
     */
    public static AbstractHorse spawnSavedMount(AnimalTamer owner,
                                                ClaimedHorse savedHorse,
                                                Location spawnLocation) {
        if (owner == null || savedHorse == null || spawnLocation == null || spawnLocation.getWorld() == null) {
            return null;
        }

        loadChunk(spawnLocation);

        EntityType entityType = parseEntityType(savedHorse.getMountType());
        if (!MountVariantUtil.isSupported(entityType)) {
            entityType = EntityType.HORSE;
        }
        EntityType finalEntityType = entityType;
        Location finalSpawnLocation = spawnLocation;
        AbstractHorse mount = MountSpawnProtectionBypass.runWithBypass(() ->
                (AbstractHorse) finalSpawnLocation.getWorld().spawnEntity(finalSpawnLocation, finalEntityType));

        mount.setAdult();
        mount.setTamed(true);
        mount.setOwner(owner);
        mount.setCustomName(ColorUtil.color(savedHorse.getDisplayName()));
        mount.setCustomNameVisible(true);
        // The variant is taken from the stored mount type string, not from the possibly
        // substituted entityType.
        MountVariantUtil.applyVariant(mount, savedHorse.getMountType(), savedHorse.getHorseColor());

        if (mount instanceof Horse) {
            Horse.Style style = parseHorseStyle(savedHorse.getHorseStyle());
            if (style != null) {
                ((Horse) mount).setStyle(style);
            }
        }

        // Raw stored values become base values; any attribute the entity lacks is skipped by
        // setAttribute.
        setAttribute(mount, Attribute.GENERIC_MOVEMENT_SPEED, savedHorse.getRawSpeed());
        setAttribute(mount, Attribute.HORSE_JUMP_STRENGTH, savedHorse.getRawJump());
        setAttribute(mount, Attribute.GENERIC_MAX_HEALTH, savedHorse.getRawHealth());

        // Health is capped by both the stored maximum, floored at 1, and the attribute's current
        // value. Raw health 30 with the attribute reporting 30 gives health 30. Raw health 0 gives
        // a cap of 1, which is lowered further if the attribute reports less.
        double maxHealth = Math.max(1.0D, savedHorse.getRawHealth());
        AttributeInstance maxHealthAttribute = mount.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        mount.setHealth(Math.min(maxHealth, maxHealthAttribute == null ? maxHealth : maxHealthAttribute.getValue()));

        // Inventory is applied last, after the entity type is final, so chest and armor handling
        // match the spawned kind of mount.
        applyInventoryData(mount, savedHorse.getInventoryData());
        return mount;
    }

    /**
     * Writes four keys under the plugin's namespace: a claimed flag byte of 1, the stored horse
     * UUID and owner UUID as strings, and the horse index. The same key names are read by
     * isSameClaimedMount, isTaggedClaimedMount, getTaggedOwnerUuid and getTaggedHorseIndex, and
     * removed by clearClaimedMountTags.
     */
    public static void tagClaimedMount(NobleSteedsPlugin plugin, AbstractHorse mount, ClaimedHorse savedHorse) {
        if (plugin == null || mount == null || savedHorse == null) {
            return;
        }

        PersistentDataContainer container = mount.getPersistentDataContainer();
        container.set(new NamespacedKey(plugin, "claimed_mount"), PersistentDataType.BYTE, (byte) 1);
        container.set(new NamespacedKey(plugin, "horse_uuid"), PersistentDataType.STRING, savedHorse.getHorseUuid().toString());
        container.set(new NamespacedKey(plugin, "owner_uuid"), PersistentDataType.STRING, savedHorse.getOwnerUuid().toString());
        container.set(new NamespacedKey(plugin, "horse_index"), PersistentDataType.INTEGER, savedHorse.getHorseIndex());
    }

    public static void clearClaimedMountTags(NobleSteedsPlugin plugin, AbstractHorse mount) {
        if (plugin == null || mount == null) {
            return;
        }

        PersistentDataContainer container = mount.getPersistentDataContainer();
        container.remove(new NamespacedKey(plugin, "claimed_mount"));
        container.remove(new NamespacedKey(plugin, "horse_uuid"));
        container.remove(new NamespacedKey(plugin, "owner_uuid"));
        container.remove(new NamespacedKey(plugin, "horse_index"));
    }

    /**
     * The stored name passes through ColorUtil.color first, so the comparison uses the colored
     * text. Name and visibility are written only when they differ from the entity's current
     * values.
     */
    public static void applySavedMountName(AbstractHorse mount, ClaimedHorse savedHorse) {
        if (mount == null || savedHorse == null) {
            return;
        }

        String name = ColorUtil.color(savedHorse.getDisplayName());
        if (!Objects.equals(name, mount.getCustomName())) {
            mount.setCustomName(name);
        }
        if (!mount.isCustomNameVisible()) {
            mount.setCustomNameVisible(true);
        }
    }

    /**
     * Completes true when a live mount received the name from the current stored record. The
     * record is re-read from the storage manager rather than taken from savedHorse, so a rename
     * saved after the caller fetched its copy still applies. A missing record or a mount that
     * cannot be found completes false.
     */
    public static CompletableFuture<Boolean> synchronizeSavedMountNameAsync(NobleSteedsPlugin plugin,
                                                                            ClaimedHorse savedHorse) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        if (plugin == null || savedHorse == null || savedHorse.getHorseUuid() == null) {
            result.complete(false);
            return result;
        }

        AbstractHorse loadedMount = findLoadedMount(savedHorse.getHorseUuid());
        if (loadedMount != null && loadedMount.isValid() && !loadedMount.isDead()) {
            ClaimedHorse latestHorse = plugin.getHorseStorageManager().getClaimedHorse(savedHorse.getHorseUuid());
            if (latestHorse == null) {
                result.complete(false);
                return result;
            }

            applySavedMountName(loadedMount, latestHorse);
            result.complete(true);
            return result;
        }

        // The slow path loads the saved chunk through findLoadedMountAsync and re-reads the record
        // on the main thread afterwards, since the record can change while the chunk loads.
        findLoadedMountAsync(plugin, savedHorse, true).whenComplete((mount, throwable) ->
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    ClaimedHorse currentHorse = plugin.getHorseStorageManager()
                            .getClaimedHorse(savedHorse.getHorseUuid());
                    if (throwable != null || mount == null || mount.isDead() || !mount.isValid()
                            || currentHorse == null) {
                        result.complete(false);
                        return;
                    }

                    applySavedMountName(mount, currentHorse);
                    result.complete(true);
                }));
        return result;
    }

    /**
     * Synchronous counterpart of the async search. It loads the saved chunk on the calling thread,
     * matches by entity UUID or horse_uuid tag, and then falls back to the world-wide UUID scan.
     * With a null plugin, record or location it skips the chunk and does only that scan, which
     * returns null for a null record.
     */
    public static AbstractHorse findLoadedMountInSavedChunk(NobleSteedsPlugin plugin, ClaimedHorse savedHorse) {
        Location location = getLastKnownLocation(savedHorse);
        if (plugin == null || savedHorse == null || location == null || location.getWorld() == null) {
            return findLoadedMount(savedHorse == null ? null : savedHorse.getHorseUuid());
        }

        Chunk chunk = location.getChunk();
        if (!chunk.isLoaded()) {
            chunk.load(true);
        }

        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof AbstractHorse && isSameClaimedMount(plugin, (AbstractHorse) entity, savedHorse)) {
                return (AbstractHorse) entity;
            }
        }

        return findLoadedMount(savedHorse.getHorseUuid());
    }

    /**
     * Returns false for a missing or dead mount. When asked, the snapshot is refreshed from the
     * live entity before it is removed, because nothing remains to read afterwards; riders are
     * ejected before removal.
     */
    public static boolean removeSavedMountIfPresent(NobleSteedsPlugin plugin,
                                                    ClaimedHorse savedHorse,
                                                    boolean refreshSnapshot) {
        AbstractHorse mount = findLoadedMountInSavedChunk(plugin, savedHorse);
        if (mount == null || mount.isDead()) {
            return false;
        }

        if (refreshSnapshot) {
            plugin.getHorseStorageManager().refreshMountSnapshot(mount);
        }
        mount.eject();
        mount.remove();
        return true;
    }

    /**
     * A direct entity UUID match wins. Otherwise the horse_uuid tag is compared ignoring case, so
     * a respawned entity with its own UUID still matches its record. An untagged mount compares
     * against null and gives false.
     */
    public static boolean isSameClaimedMount(NobleSteedsPlugin plugin,
                                             AbstractHorse mount,
                                             ClaimedHorse savedHorse) {
        if (plugin == null || mount == null || savedHorse == null) {
            return false;
        }
        if (mount.getUniqueId().equals(savedHorse.getHorseUuid())) {
            return true;
        }

        PersistentDataContainer container = mount.getPersistentDataContainer();
        String taggedHorseUuid = container.get(new NamespacedKey(plugin, "horse_uuid"), PersistentDataType.STRING);
        return savedHorse.getHorseUuid().toString().equalsIgnoreCase(taggedHorseUuid);
    }

    public static boolean isTaggedClaimedMount(NobleSteedsPlugin plugin, AbstractHorse mount) {
        if (plugin == null || mount == null) {
            return false;
        }

        // Only the exact byte 1 written by tagClaimedMount counts; a missing key or any other byte
        // gives false.
        Byte claimed = mount.getPersistentDataContainer().get(new NamespacedKey(plugin, "claimed_mount"), PersistentDataType.BYTE);
        return claimed != null && claimed == 1;
    }

    public static UUID getTaggedOwnerUuid(NobleSteedsPlugin plugin, AbstractHorse mount) {
        if (plugin == null || mount == null) {
            return null;
        }

        String value = mount.getPersistentDataContainer().get(
                new NamespacedKey(plugin, "owner_uuid"),
                PersistentDataType.STRING
        );
        if (value == null) {
            return null;
        }

        // A tag that is not a valid UUID string yields null rather than an exception.
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Null when the mount was never tagged or has no horse_index entry.
     */
    public static Integer getTaggedHorseIndex(NobleSteedsPlugin plugin, AbstractHorse mount) {
        if (plugin == null || mount == null) {
            return null;
        }

        return mount.getPersistentDataContainer().get(
                new NamespacedKey(plugin, "horse_index"),
                PersistentDataType.INTEGER
        );
    }

    /**
     * Polls tick by tick through recursion. Each attempt first checks whether result is already
     * done, then looks in the chunk. A live match, or reaching attempt 10, completes result,
     * falling back to a world-wide UUID scan when the chunk found nothing. Starting at attempt 0,
     * the last check comes ten ticks later. Every exit schedules the ticket release after
     * CHUNK_TICKET_HOLD_TICKS.
     */
    private static void findLoadedMountAfterEntityLoad(NobleSteedsPlugin plugin,
                                                       ClaimedHorse savedHorse,
                                                       Chunk chunk,
                                                       CompletableFuture<AbstractHorse> result,
                                                       int attempt,
                                                       boolean ticketAdded) {
        // A result completed elsewhere stops the polling, but the ticket is still released so it
        // is not left on the chunk.
        if (result.isDone()) {
            releaseChunkTicketLater(plugin, chunk, ticketAdded, CHUNK_TICKET_HOLD_TICKS);
            return;
        }

        AbstractHorse mount = findLoadedMountInChunk(plugin, savedHorse, chunk);
        if ((mount != null && mount.isValid() && !mount.isDead()) || attempt >= ENTITY_LOAD_RETRY_TICKS) {
            releaseChunkTicketLater(plugin, chunk, ticketAdded, CHUNK_TICKET_HOLD_TICKS);
            result.complete(mount == null ? findLoadedMount(savedHorse.getHorseUuid()) : mount);
            return;
        }

        plugin.getServer().getScheduler().runTaskLater(
                plugin,
                () -> findLoadedMountAfterEntityLoad(plugin, savedHorse, chunk, result, attempt + 1, ticketAdded),
                1L
        );
    }

    /**
     * Returns null for an unloaded chunk rather than loading it. Matching uses isSameClaimedMount,
     * so tagged entities count too.
     */
    private static AbstractHorse findLoadedMountInChunk(NobleSteedsPlugin plugin,
                                                        ClaimedHorse savedHorse,
                                                        Chunk chunk) {
        if (chunk == null || !chunk.isLoaded()) {
            return null;
        }

        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof AbstractHorse && isSameClaimedMount(plugin, (AbstractHorse) entity, savedHorse)) {
                return (AbstractHorse) entity;
            }
        }
        return null;
    }

    /**
     * Reports true only when a new ticket was added. False, including when the plugin already held
     * a ticket on that chunk or the server throws IllegalStateException, means
     * releaseChunkTicketLater will not remove a ticket this call did not add.
     */
    private static boolean addChunkTicket(NobleSteedsPlugin plugin, Chunk chunk) {
        if (plugin == null || chunk == null) {
            return false;
        }
        try {
            return chunk.addPluginChunkTicket(plugin);
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    /**
     * Tickets the chunk the mount currently stands in, not its saved chunk, and schedules the
     * release straight away.
     */
    private static void holdLoadedMountChunk(NobleSteedsPlugin plugin, AbstractHorse mount) {
        if (plugin == null || mount == null || mount.isDead() || !mount.isValid()) {
            return;
        }

        Chunk chunk = mount.getLocation().getChunk();
        boolean ticketAdded = addChunkTicket(plugin, chunk);
        releaseChunkTicketLater(plugin, chunk, ticketAdded, CHUNK_TICKET_HOLD_TICKS);
    }

    /**
     * Removes only a ticket this code added, after at least one tick. Nothing is scheduled while
     * the plugin is disabled, and a pending release does nothing once it is.
     */
    private static void releaseChunkTicketLater(NobleSteedsPlugin plugin,
                                                Chunk chunk,
                                                boolean ticketAdded,
                                                long delayTicks) {
        if (!ticketAdded || plugin == null || chunk == null || !plugin.isEnabled()) {
            return;
        }
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (plugin.isEnabled()) {
                chunk.removePluginChunkTicket(plugin);
            }
        }, Math.max(1L, delayTicks));
    }

    /**
     * A null supplier means no extra condition. A supplier that throws counts as no longer valid,
     * so the teleport is abandoned instead of failing exceptionally.
     */
    private static boolean isStillValid(BooleanSupplier stillValid) {
        if (stillValid == null) {
            return true;
        }
        try {
            return stillValid.getAsBoolean();
        } catch (RuntimeException ex) {
            return false;
        }
    }

    public static String getMountType(AbstractHorse horse) {
        return MountVariantUtil.getMountType(horse);
    }

    public static String getColorName(AbstractHorse horse) {
        return MountVariantUtil.getVariantName(horse);
    }

    /**
     * Non-horse mounts and horses without a style both report "NONE", the same value
     * parseHorseStyle falls back to.
     */
    public static String getStyleName(AbstractHorse horse) {
        if (horse instanceof Horse && ((Horse) horse).getStyle() != null) {
            return ((Horse) horse).getStyle().name();
        }
        return "NONE";
    }

    /**
     * Returns an empty string when there is no inventory, which applyInventoryData treats as
     * nothing to apply. The array order from getContents is the slot order that applyInventoryData
     * restores by index.
     */
    public static String captureInventoryData(AbstractHorse horse) {
        if (horse == null || horse.getInventory() == null) {
            return "";
        }

        return ItemStackBase64Util.serialize(horse.getInventory().getContents());
    }

    /**
     * Items are restored by index in this layout: index 0 saddle, index 1 armor for horses, index
     * 2 onward chest slots.
     */
    public static void applyInventoryData(AbstractHorse horse, String inventoryData) {
        if (horse == null || inventoryData == null || inventoryData.trim().isEmpty()) {
            return;
        }

        ItemStack[] items = ItemStackBase64Util.deserialize(inventoryData);
        if (items.length == 0) {
            return;
        }

        // The chest is enabled before the inventory is fetched so its size includes the chest
        // slots; a saved list with only empty or air chest slots (index 2 onward) leaves the chest off.
        if (horse instanceof ChestedHorse && hasAnyItem(Arrays.copyOfRange(items, Math.min(2, items.length), items.length))) {
            ((ChestedHorse) horse).setCarryingChest(true);
        }

        AbstractHorseInventory inventory = horse.getInventory();
        // Clearing first leaves slots absent from the saved data empty instead of keeping what the
        // entity spawned with.
        inventory.clear();

        // Saved items beyond the inventory's size are dropped. For example, 17 saved entries whose
        // chest part is all empty leave the chest off, so only the chestless inventory's slots are
        // filled.
        int max = Math.min(inventory.getSize(), items.length);
        for (int i = 0; i < max; i++) {
            inventory.setItem(i, items[i]);
        }

        // Saddle and armor are set again through their setters after the slot loop.
        applyExplicitEquipmentSlots(inventory, items);
    }

    // Sets the saddle and, for horses, the armor through their dedicated setters.
    private static void applyExplicitEquipmentSlots(AbstractHorseInventory inventory, ItemStack[] items) {
        if (inventory == null || items == null || items.length == 0) {
            return;
        }

        if (items.length >= 1) {
            inventory.setSaddle(items[0]);
        }
        if (inventory instanceof HorseInventory && items.length >= 2) {
            ((HorseInventory) inventory).setArmor(items[1]);
        }
    }

    /**
     * Null entries and any air type count as empty; a null array gives false.
     */
    private static boolean hasAnyItem(ItemStack[] items) {
        if (items == null) {
            return false;
        }

        for (ItemStack item : items) {
            if (item != null && !item.getType().isAir()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Trims and upper-cases before lookup, so " donkey " becomes DONKEY; null or an unknown name
     * falls back to HORSE.
     */
    private static EntityType parseEntityType(String value) {
        if (value == null) {
            return EntityType.HORSE;
        }
        try {
            return EntityType.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return EntityType.HORSE;
        }
    }

    /**
     * Uses the same normalisation as parseEntityType, with NONE as the fallback, so this method
     * returns a style for any input.
     */
    private static Horse.Style parseHorseStyle(String value) {
        if (value == null) {
            return Horse.Style.NONE;
        }
        try {
            return Horse.Style.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return Horse.Style.NONE;
        }
    }

    private static void setAttribute(AbstractHorse horse, Attribute attribute, double value) {
        AttributeInstance attributeInstance = horse.getAttribute(attribute);
        if (attributeInstance == null) {
            return;
        }

        // Only the base value changes; any modifiers already on the attribute still apply on top
        // of it.
        attributeInstance.setBaseValue(value);
    }
}
