/*
 * Collects one chat line from an admin that rewrites a claimed mount's type, variant, stats and
 * breeding quality. startEdit registers the capture with ChatCaptureCoordinator and stores a
 * PendingEdit under the admin's UUID. onChat then consumes the admin's next message and moves the
 * work to the server thread in finishEdit. finishEdit checks the horse, parses the tagged input
 * into an EditInput, saves it through the storage manager, updates any loaded entity, and reopens
 * the admin menu the edit came from. The pending map is shared between the asynchronous chat
 * thread and the server thread.
 */
package com.telvetor.noblesteeds.chat;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.util.HorseEntityUtil;
import com.telvetor.noblesteeds.util.HorseStatEditUtil;
import com.telvetor.noblesteeds.util.MountVariantUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class AdminMountEditInputManager implements Listener {

    private final NobleSteedsPlugin plugin;
    /**
     * One pending edit per admin UUID, in a ConcurrentHashMap because entries are removed on the
     * chat thread and added on the server thread.
     */
    private final Map<UUID, PendingEdit> pendingEdits = new ConcurrentHashMap<>();

    public AdminMountEditInputManager(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void startEdit(Player admin, UUID ownerUuid, String ownerName, UUID horseUuid, boolean returnToStoredMenu) {
        // The coordinator call must come before the put: begin runs the cancel callback of any
        // earlier capture for this admin, which for an earlier edit removes its map entry, so
        // doing it after the put would delete the edit just stored.
        ChatCaptureCoordinator.begin(admin.getUniqueId(), () -> pendingEdits.remove(admin.getUniqueId()));
        pendingEdits.put(admin.getUniqueId(), new PendingEdit(ownerUuid, ownerName, horseUuid, returnToStoredMenu));
        // The inventory is closed so the admin can type in chat; reopen brings the menu back once
        // the edit ends.
        admin.closeInventory();
        admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.mount-edit-prompt"));
        admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.mount-edit-cancel-hint"));
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player admin = event.getPlayer();
        // Removing instead of reading makes the capture one-shot and atomic, so only the first
        // message after startEdit is consumed and a later message passes through as normal chat.
        PendingEdit pendingEdit = pendingEdits.remove(admin.getUniqueId());
        if (pendingEdit == null) {
            return;
        }

        // Cancelling keeps the command text out of public chat.
        event.setCancelled(true);
        // A null message becomes an empty string, which parseInput rejects, so it ends as an
        // invalid-input reply.
        String input = event.getMessage() == null ? "" : event.getMessage().trim();
        // AsyncPlayerChatEvent can fire off the main thread, so storage, entity and inventory work
        // is deferred to a task on the server thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> finishEdit(admin, pendingEdit, input));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Leaving drops the pending edit, so the admin's first message after rejoining is not
        // taken as an edit.
        pendingEdits.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Every exit path, success or failure, ends in reopen, so the admin returns to the menu the
     * edit started from.
     */
    private void finishEdit(Player admin, PendingEdit pendingEdit, String input) {
        if (input.equalsIgnoreCase("cancel")) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.mount-edit-cancelled"));
            reopen(admin, pendingEdit);
            return;
        }

        // The horse is looked up again at reply time, and an owner that no longer matches the
        // menu's owner is reported the same way as a missing horse.
        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(pendingEdit.getHorseUuid());
        if (horse == null || !horse.getOwnerUuid().equals(pendingEdit.getOwnerUuid())) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.mount-edit-not-found"));
            reopen(admin, pendingEdit);
            return;
        }

        EditInput editInput = parseInput(input, horse);
        if (editInput == null) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.mount-edit-invalid"));
            reopen(admin, pendingEdit);
            return;
        }

        // Eligibility is checked against the raw tokens because parseInput forces quality to 0 for
        // ineligible types, so the parsed EditInput cannot show whether --b was given.
        boolean qualityProvided = java.util.Arrays.stream(input.trim().split("\\s+"))
                .anyMatch(token -> token.equalsIgnoreCase("--b"));
        if (qualityProvided && !MountVariantUtil.isBreedingQualityEligible(editInput.getMountType())) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.breeding-quality-not-supported")
                    .replace("%type%", plugin.getLanguageManager().displayType(admin, editInput.getMountType())));
            reopen(admin, pendingEdit);
            return;
        }

        // Every property is passed, not only the edited ones, since parseInput already filled
        // untouched fields from the stored horse; a null result means the record was gone at
        // update time.
        ClaimedHorse updatedHorse = plugin.getHorseStorageManager().updateHorseProperties(
                horse.getHorseUuid(),
                editInput.getMountType(),
                editInput.getVariantName(),
                editInput.getHorseStyle(),
                editInput.getSpeedPercent(),
                editInput.getJumpPercent(),
                editInput.getHealthPercent(),
                editInput.getBreedingQuality()
        );

        if (updatedHorse == null) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.mount-edit-not-found"));
            reopen(admin, pendingEdit);
            return;
        }

        // The saved record is updated before the live entity, so a failed respawn still leaves the
        // stored data edited.
        refreshLoadedEntity(admin, updatedHorse, editInput);
        admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.mount-edit-success")
                .replace("%horse%", updatedHorse.getDisplayName())
                .replace("%owner%", updatedHorse.getOwnerName()));
        reopen(admin, pendingEdit);
    }

    /**
     * Tokens must come as tag and value pairs; a bare word, a tag with no value, an unknown tag,
     * or an unreadable --v or --b value returns null. A repeated tag is overwritten by its last
     * use. Example for a horse stored with speed 40 and jump 55: "--s 80 --j 60" yields speed
     * clampPercent(80) and jump clampPercent(60), keeping type, color, style and health as stored.
     */
    private EditInput parseInput(String input, ClaimedHorse horse) {
        if (input == null || input.trim().isEmpty()) {
            return null;
        }

        String[] parts = input.trim().split("\\s+");
        String mountType = horse.getMountType();
        String variantName = horse.getHorseColor();
        String horseStyle = horse.getHorseStyle();
        Double speedPercent = null;
        Double jumpPercent = null;
        Double healthPercent = null;
        Double breedingQuality = null;

        boolean foundTag = false;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (!part.startsWith("--")) {
                return null;
            }

            if (i + 1 >= parts.length) {
                return null;
            }

            // The pre-increment consumes the value token, so each loop pass advances two tokens.
            String value = parts[++i];
            foundTag = true;
            if (part.equalsIgnoreCase("--v")) {
                EntityType entityType = MountVariantUtil.parseVariant(value);
                if (entityType == null || !MountVariantUtil.isSupported(entityType)) {
                    return null;
                }
                mountType = entityType.name();
                if (entityType == EntityType.HORSE) {
                    // For a HORSE result the bare word horse maps to BROWN and any other value is
                    // upper-cased and kept as the color; other mount types store their type name
                    // as the variant. The style is reset to NONE in both branches.
                    variantName = value.equalsIgnoreCase("horse") ? "BROWN" : value.trim().toUpperCase();
                    horseStyle = "NONE";
                } else {
                    variantName = entityType.name();
                    horseStyle = "NONE";
                }
                continue;
            }

            if (part.equalsIgnoreCase("--s")) {
                speedPercent = parsePercent(value);
                continue;
            }
            if (part.equalsIgnoreCase("--j")) {
                jumpPercent = parsePercent(value);
                continue;
            }
            if (part.equalsIgnoreCase("--h")) {
                healthPercent = parsePercent(value);
                continue;
            }
            if (part.equalsIgnoreCase("--b")) {
                breedingQuality = parsePercent(value);
                // An unreadable --b value rejects the whole input.
                if (breedingQuality == null) {
                    return null;
                }
                continue;
            }
            return null;
        }

        if (!foundTag) {
            return null;
        }

        // Stats not set by a tag keep the horse's stored rating.
        if (speedPercent == null) {
            speedPercent = horse.getSpeedRating();
        }
        if (jumpPercent == null) {
            jumpPercent = horse.getJumpRating();
        }
        if (healthPercent == null) {
            healthPercent = horse.getHealthRating();
        }
        if (breedingQuality == null) {
            breedingQuality = horse.getBreedingQuality();
        }
        // Ineligible mount types are saved with quality 0, overriding both a --b value and the
        // stored quality.
        if (!MountVariantUtil.isBreedingQualityEligible(mountType)) {
            breedingQuality = 0.0D;
        }

        return new EditInput(mountType, variantName, horseStyle, speedPercent, jumpPercent, healthPercent, breedingQuality);
    }

    /**
     * Returns null for text Double.parseDouble cannot read and for NaN or infinite results such as
     * "NaN" or "Infinity", which parseDouble accepts; finite values go through
     * HorseStatEditUtil.clampPercent.
     */
    private Double parsePercent(String input) {
        try {
            double value = Double.parseDouble(input);
            return Double.isFinite(value) ? HorseStatEditUtil.clampPercent(value) : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private double randomPercent() {
        return ThreadLocalRandom.current().nextDouble(0.0D, 100.0D);
    }

    /**
     * The saved edit is mirrored onto the live entity only when the mount is loaded, alive and not
     * stored; otherwise the saved record alone carries the change.
     */
    private void refreshLoadedEntity(Player admin, ClaimedHorse updatedHorse, EditInput editInput) {
        AbstractHorse loadedMount = HorseEntityUtil.findLoadedMount(updatedHorse.getHorseUuid());
        if (loadedMount == null || loadedMount.isDead() || updatedHorse.isStored()) {
            return;
        }

        // A changed mount type needs a new entity, so the loaded one is replaced by a fresh spawn
        if (!loadedMount.getType().name().equalsIgnoreCase(updatedHorse.getMountType())) {
            Location location = loadedMount.getLocation();
            // The record is read back after the update so the respawned entity is built from the
            // saved values.
            ClaimedHorse latestHorse = plugin.getHorseStorageManager().getClaimedHorse(updatedHorse.getHorseUuid());
            if (latestHorse == null) {
                admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.mount-edit-spawn-failed"));
                return;
            }

            updatedHorse = latestHorse;

            if (!loadedMount.isDead()) {
                // Riders are ejected before the old entity is removed, and the new one is spawned
                // at the old entity's location.
                loadedMount.eject();
                loadedMount.remove();
            }

            OfflinePlayer owner = org.bukkit.Bukkit.getOfflinePlayer(updatedHorse.getOwnerUuid());
            AbstractHorse spawnedMount = HorseEntityUtil.spawnSavedMount(owner, updatedHorse, location);
            if (spawnedMount == null) {
                admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.mount-edit-spawn-failed"));
                return;
            }
            // The new entity is registered under the horse's slot index so the storage manager
            // tracks it in place of the removed one.
            plugin.getHorseStorageManager().replaceHorseEntity(updatedHorse.getOwnerUuid(), updatedHorse.getHorseIndex(), spawnedMount);
            return;
        }

        // With an unchanged type the existing entity is edited in place with the parsed
        // percentages, the saved color and the saved display name.
        HorseStatEditUtil.applyPercentStats(plugin, loadedMount, editInput.getSpeedPercent(), editInput.getJumpPercent(), editInput.getHealthPercent());
        MountVariantUtil.applyVariant(loadedMount, updatedHorse.getMountType(), updatedHorse.getHorseColor());
        loadedMount.setCustomName(updatedHorse.getDisplayName());
        loadedMount.setCustomNameVisible(true);

        // The snapshot refresh takes the owner as an online Player, so it is skipped while the
        // owner is offline; rarity is recalculated from the updated entity.
        Player ownerPlayer = Bukkit.getPlayer(updatedHorse.getOwnerUuid());
        if (ownerPlayer != null) {
                plugin.getHorseStorageManager().refreshHorseSnapshot(ownerPlayer, loadedMount, plugin.getRarityCalculator().calculate(loadedMount));
        }
    }

    /**
     * Opens the stored-horses menu or the owner's horses menu for the same owner, whichever the
     * edit was started from.
     */
    private void reopen(Player admin, PendingEdit pendingEdit) {
        if (pendingEdit.isReturnToStoredMenu()) {
            plugin.getAdminPlayerStoredHorsesMenu().open(admin, pendingEdit.getOwnerUuid(), pendingEdit.getOwnerName());
            return;
        }
        plugin.getAdminPlayerHorsesMenu().open(admin, pendingEdit.getOwnerUuid(), pendingEdit.getOwnerName());
    }

    /**
     * Holds which owner, horse and return menu an edit belongs to between startEdit and the chat
     * reply.
     */
    private static final class PendingEdit {
        private final UUID ownerUuid;
        private final String ownerName;
        private final UUID horseUuid;
        private final boolean returnToStoredMenu;

        private PendingEdit(UUID ownerUuid, String ownerName, UUID horseUuid, boolean returnToStoredMenu) {
            this.ownerUuid = ownerUuid;
            this.ownerName = ownerName;
            this.horseUuid = horseUuid;
            this.returnToStoredMenu = returnToStoredMenu;
        }

        private UUID getOwnerUuid() {
            return ownerUuid;
        }

        private String getOwnerName() {
            return ownerName;
        }

        private UUID getHorseUuid() {
            return horseUuid;
        }

        private boolean isReturnToStoredMenu() {
            return returnToStoredMenu;
        }
    }

    /**
     * Fully resolved edit: each field holds either the admin's value or the stored one, so storage
     * receives a complete set of properties.
     */
    private static final class EditInput {
        private final String mountType;
        private final String variantName;
        private final String horseStyle;
        private final double speedPercent;
        private final double jumpPercent;
        private final double healthPercent;
        private final double breedingQuality;

        private EditInput(String mountType, String variantName, String horseStyle, double speedPercent, double jumpPercent, double healthPercent, double breedingQuality) {
            this.mountType = mountType;
            this.variantName = variantName;
            this.horseStyle = horseStyle;
            this.speedPercent = speedPercent;
            this.jumpPercent = jumpPercent;
            this.healthPercent = healthPercent;
            this.breedingQuality = breedingQuality;
        }

        private String getMountType() {
            return mountType;
        }

        private String getVariantName() {
            return variantName;
        }

        private String getHorseStyle() {
            return horseStyle;
        }

        private double getSpeedPercent() {
            return speedPercent;
        }

        private double getJumpPercent() {
            return jumpPercent;
        }

        private double getHealthPercent() {
            return healthPercent;
        }

        private double getBreedingQuality() {
            return breedingQuality;
        }
    }
}
