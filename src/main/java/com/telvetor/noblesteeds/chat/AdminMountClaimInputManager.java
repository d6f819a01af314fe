/*
 * Lets an admin assign the horse they are riding to another player by typing a name in chat.
 * startClaim stores a pending claim for the admin, and their next chat message is swallowed and
 * handed to finishClaim on the server thread. finishClaim validates the mount, tames, owns and
 * names the entity, and stores it for the target owner. The pending map is the only shared state,
 * and it is touched from the async chat thread, the main thread and the quit handler. Every
 * outcome reopens the target owner's horse menu.
 */
package com.telvetor.noblesteeds.chat;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.rarity.HorseStatsSnapshot;
import com.telvetor.noblesteeds.util.ColorUtil;
import com.telvetor.noblesteeds.util.MountNameUtil;
import com.telvetor.noblesteeds.util.MountVariantUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class AdminMountClaimInputManager implements Listener {

    private final NobleSteedsPlugin plugin;
    /**
     * Keyed by admin UUID, with one claim per admin. A concurrent map is used because onChat runs
     * off the main thread.
     */
    private final Map<UUID, PendingClaim> pendingClaims = new ConcurrentHashMap<>();

    public AdminMountClaimInputManager(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void startClaim(Player admin, UUID ownerUuid, String ownerName) {
        // Registers chat capture with a callback that drops this admin's claim, then stores the
        // claim. Calling again replaces the earlier target.
        ChatCaptureCoordinator.begin(admin.getUniqueId(), () -> pendingClaims.remove(admin.getUniqueId()));
        pendingClaims.put(admin.getUniqueId(), new PendingClaim(ownerUuid, ownerName));
        admin.closeInventory();
        admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.mount-claim-prompt")
                .replace("%player%", ownerName));
        admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.mount-claim-cancel-hint"));
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player admin = event.getPlayer();
        // Removing the claim rather than reading it means one message consumes it. A later message
        // passes through as normal chat.
        PendingClaim pendingClaim = pendingClaims.remove(admin.getUniqueId());

        if (pendingClaim == null) {
            return;
        }

        event.setCancelled(true);
        // A null message is treated as empty, which later selects a random name.
        final String input = event.getMessage() == null ? "" : event.getMessage().trim();

        // Entity and inventory calls in finishClaim must run on the server thread, not the async
        // chat thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> finishClaim(admin, pendingClaim, input));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Discards an unfinished claim when the admin leaves.
        pendingClaims.remove(event.getPlayer().getUniqueId());
    }

    private void finishClaim(Player admin, PendingClaim pendingClaim, String input) {
        // Typing cancel in any case, such as CANCEL, aborts before the mount is touched.
        if (input.equalsIgnoreCase("cancel")) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.mount-claim-cancelled"));
            plugin.getAdminPlayerHorsesMenu().open(admin, pendingClaim.getOwnerUuid(), pendingClaim.getOwnerName());
            return;
        }

        // The checks run in order: riding an AbstractHorse, supported type, adult, tamed,
        // unclaimed, then a free slot. The first check that fails messages the admin and returns.
        Entity vehicle = admin.getVehicle();
        if (!(vehicle instanceof AbstractHorse mount)) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.mount-claim-must-ride"));
            plugin.getAdminPlayerHorsesMenu().open(admin, pendingClaim.getOwnerUuid(), pendingClaim.getOwnerName());
            return;
        }

        if (!MountVariantUtil.isSupported(mount.getType())) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "horse.unsupported-mount"));
            plugin.getAdminPlayerHorsesMenu().open(admin, pendingClaim.getOwnerUuid(), pendingClaim.getOwnerName());
            return;
        }

        if (!mount.isAdult()) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "horse.must-be-adult"));
            plugin.getAdminPlayerHorsesMenu().open(admin, pendingClaim.getOwnerUuid(), pendingClaim.getOwnerName());
            return;
        }

        if (!mount.isTamed()) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "horse.must-be-tamed"));
            plugin.getAdminPlayerHorsesMenu().open(admin, pendingClaim.getOwnerUuid(), pendingClaim.getOwnerName());
            return;
        }

        if (plugin.getHorseStorageManager().isClaimed(mount.getUniqueId())) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.mount-claim-already-claimed"));
            plugin.getAdminPlayerHorsesMenu().open(admin, pendingClaim.getOwnerUuid(), pendingClaim.getOwnerName());
            return;
        }

        int claimLimit = plugin.getClaimLimit(pendingClaim.getOwnerUuid());
        // -1 means no free slot under the limit. With a limit of 3 and every slot filled, %max%
        // shows 3.
        if (plugin.getHorseStorageManager().getFirstAvailableHorseIndex(pendingClaim.getOwnerUuid(), claimLimit) == -1) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.mount-claim-target-full")
                    .replace("%player%", pendingClaim.getOwnerName())
                    .replace("%max%", String.valueOf(claimLimit)));
            plugin.getAdminPlayerHorsesMenu().open(admin, pendingClaim.getOwnerUuid(), pendingClaim.getOwnerName());
            return;
        }

        // input is already trimmed, so a random name is chosen only for an empty message.
        // Otherwise the text goes through ColorUtil.color.
        final String claimName = input.trim().isEmpty()
                ? MountNameUtil.getRandomName(plugin)
                : ColorUtil.color(input);

        final OfflinePlayer offlineOwner = Bukkit.getOfflinePlayer(pendingClaim.getOwnerUuid());

        // The entity is changed before it is stored, so the stats snapshot and the stored record
        // see the new state.
        mount.setTamed(true);
        mount.setOwner(offlineOwner);
        mount.setCustomName(claimName);
        mount.setCustomNameVisible(true);

        HorseStatsSnapshot snapshot = plugin.getRarityCalculator().calculate(mount);
        ClaimedHorse claimedHorse = plugin.getHorseStorageManager().claimHorseForOwner(
                pendingClaim.getOwnerUuid(),
                pendingClaim.getOwnerName(),
                mount,
                snapshot,
                claimName
        );

        // A null result means the storage manager did not claim the horse.
        if (claimedHorse == null) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.mount-claim-failed"));
            plugin.getAdminPlayerHorsesMenu().open(admin, pendingClaim.getOwnerUuid(), pendingClaim.getOwnerName());
            return;
        }

        // %slot% shows the index the storage manager assigned, not the index probed above.
        admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.mount-claim-success")
                .replace("%horse%", claimedHorse.getDisplayName())
                .replace("%player%", pendingClaim.getOwnerName())
                .replace("%slot%", String.valueOf(claimedHorse.getHorseIndex())));
        plugin.getAdminPlayerHorsesMenu().open(admin, pendingClaim.getOwnerUuid(), pendingClaim.getOwnerName());
    }

    /**
     * Holds the target owner's UUID and name between the prompt and the chat reply.
     */
    private static final class PendingClaim {

        private final UUID ownerUuid;
        private final String ownerName;

        private PendingClaim(UUID ownerUuid, String ownerName) {
            this.ownerUuid = ownerUuid;
            this.ownerName = ownerName;
        }

        private UUID getOwnerUuid() {
            return ownerUuid;
        }

        private String getOwnerName() {
            return ownerName;
        }
    }
}
