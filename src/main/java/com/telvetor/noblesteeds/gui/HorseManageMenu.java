/*
 * Builds a 54-slot chest menu for one claimed horse and handles clicks on it. open fills the
 * inventory with filler panes, places action buttons whose lore is filled by the
 * replace…Placeholders helpers, and tags the inventory with a HorseManageHolder. onInventoryClick
 * recognises the menu by that holder, re-reads the horse by UUID, checks ownership and permission,
 * and dispatches on the raw slot. Revive, call and send-to-stable run through private handlers;
 * call and send-to-stable teleport asynchronously, then finish on the server thread after
 * re-reading the record.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.economy.ReviveCostCalculator;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.rarity.HorseRarity;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.HorseEntityUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;
import com.telvetor.noblesteeds.util.MountVariantUtil;
import com.telvetor.noblesteeds.util.StatBarUtil;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Holds only the plugin reference; per-menu state travels in the HorseManageHolder of each
 * inventory, so one instance serves every open copy of the menu.
 */
public final class HorseManageMenu implements Listener {
    private final NobleSteedsPlugin plugin;

    public HorseManageMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Turns a horse UUID into its current owner index and delegates to the index overload. A
     * missing record, another owner or a stored horse sends the player back to the horse list with
     * a not-found message; the placeholder reads "unknown" when the UUID is null. Async callbacks
     * reopen through here because they keep only the UUID.
     */
    public void open(Player player, UUID horseUuid) {
        LanguageManager lang = plugin.getLanguageManager();
        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(horseUuid);
        if (horse == null || !horse.getOwnerUuid().equals(player.getUniqueId()) || horse.isStored()) {
            player.sendMessage(lang.getPrefixed(player, "horse.not-found")
                    .replace("%horse%", horseUuid == null ? "unknown" : horseUuid.toString()));
            plugin.getMyHorsesMenu().open(player);
            return;
        }
        open(player, horse.getHorseIndex());
    }

    /**
     * The lookup is keyed by the viewer's own UUID, so only the viewer's own horses can be found
     * this way; a null result means nothing occupies that index.
     */
    public void open(Player player, int horseIndex) {
        LanguageManager lang = plugin.getLanguageManager();
        ClaimedHorse horse = plugin.getHorseStorageManager().getHorseByOwnerAndIndex(player.getUniqueId(), horseIndex);
        if (horse == null) {
            player.sendMessage(lang.getPrefixed(player, "horse.slot-empty")
                    .replace("%slot%", String.valueOf(horseIndex)));
            plugin.getMyHorsesMenu().open(player);
            return;
        }

        String title = lang.get(player, "gui.horse-manage-title")
                .replace("%slot%", String.valueOf(horseIndex));
        // The holder snapshots owner, index and horse UUID at build time; click handling finds the
        // horse again by the UUID, not by this index.
        Inventory inventory = Bukkit.createInventory(
                new HorseManageHolder(player.getUniqueId(), horseIndex, horse.getHorseUuid()),
                54,
                title
        );
        // Every slot starts as a blank glass pane and the buttons below overwrite chosen slots;
        // any slot not set later stays filler.
        fill(inventory);

        // These flags are read once and passed into the lore builders, so all items of one render
        // share the same snapshot of config and economy state.
        boolean reviveEnabled = plugin.getConfig().getBoolean("horse-management.revive.enabled", true);
        boolean reviveCostEnabled = plugin.getConfig().getBoolean("horse-management.revive.cost.enabled", false);
        // Computed even when cost is off; the revive lore only shows the amount when the cost flag
        // is on.
        double reviveCost = ReviveCostCalculator.calculate(plugin, horse);
        boolean economyAvailable = plugin.getEconomyHook().isAvailable();
        // Shown as on only when both the global auto-stable feature and this horse's own flag are
        // enabled.
        boolean autoStableEnabled = plugin.isAutoStableFeatureEnabled()
                && plugin.getAutoStableManager().isEnabled(horse.getHorseUuid());
        // True when at least one named player has a share; the horse-wide shared flag is checked
        // separately in replaceSharePlaceholders.
        boolean hasSpecificShares = !plugin.getHorseShareManager().getSharedPlayers(horse.getHorseUuid()).isEmpty();

        // Slot 4 is the overview item, shown with the spawn egg for the mount type;
        // shift-right-click on it opens a comparison.
        inventory.setItem(4, new ItemBuilder(MountVariantUtil.getSpawnEgg(horse.getMountType()))
                .name(replaceNamePlaceholders(player, lang.get(player, "gui-items.horse-manage.overview.name"), horse))
                .lore(replaceCommonPlaceholders(player, lang.getList(player, "gui-items.horse-manage.overview.lore"), horse, autoStableEnabled))
                .build());

        inventory.setItem(19, new ItemBuilder(Material.LEAD)
                .name(lang.get(player, "gui-items.horse-manage.call.name"))
                .lore(lang.getList(player, "gui-items.horse-manage.call.lore"))
                .build());

        inventory.setItem(20, new ItemBuilder(Material.NETHER_STAR)
                .name(lang.get(player, "gui-items.horse-manage.set-favorite.name"))
                .lore(replaceCommonPlaceholders(player, lang.getList(player, "gui-items.horse-manage.set-favorite.lore"), horse, autoStableEnabled))
                .build());

        inventory.setItem(21, new ItemBuilder(Material.TOTEM_OF_UNDYING)
                .name(lang.get(player, "gui-items.horse-manage.revive.name"))
                .lore(replaceRevivePlaceholders(
                        player,
                        lang.getList(player, "gui-items.horse-manage.revive.lore"),
                        horse,
                        reviveEnabled,
                        reviveCostEnabled,
                        economyAvailable,
                        reviveCost
                ))
                .build());

        inventory.setItem(22, new ItemBuilder(Material.OAK_FENCE)
                .name(lang.get(player, "gui-items.horse-manage.set-stable.name"))
                .lore(replaceCommonPlaceholders(player, lang.getList(player, "gui-items.horse-manage.set-stable.lore"), horse, autoStableEnabled))
                .build());

        inventory.setItem(23, new ItemBuilder(Material.CHEST)
                .name(lang.get(player, "gui-items.horse-manage.stable.name"))
                .lore(replaceStablePlaceholders(player, lang.getList(player, "gui-items.horse-manage.stable.lore"), horse, autoStableEnabled))
                .build());

        inventory.setItem(24, new ItemBuilder(Material.BARRIER)
                .name(lang.get(player, "gui-items.horse-manage.unset-stable.name"))
                .lore(replaceCommonPlaceholders(player, lang.getList(player, "gui-items.horse-manage.unset-stable.lore"), horse, autoStableEnabled))
                .build());

        inventory.setItem(25, new ItemBuilder(Material.SADDLE)
                .name(lang.get(player, "gui-items.horse-manage.share.name"))
                .lore(replaceSharePlaceholders(player, lang.getList(player, "gui-items.horse-manage.share.lore"), horse, hasSpecificShares))
                .build());

        // Slot 28 is a blank pane with no lore; clicks on it pass the storage permission check and
        // then do nothing.
        inventory.setItem(28, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
                .name(" ")
                .build());

        inventory.setItem(30, new ItemBuilder(Material.NAME_TAG)
                .name(lang.get(player, "gui-items.horse-manage.rename.name"))
                .lore(lang.getList(player, "gui-items.horse-manage.rename.lore"))
                .build());

        inventory.setItem(32, new ItemBuilder(Material.BOOK)
                .name(lang.get(player, "gui-items.horse-manage.stats.name"))
                .lore(replaceStatsPlaceholders(player, lang.getList(player, "gui-items.horse-manage.stats.lore"), horse))
                .build());

        inventory.setItem(34, new ItemBuilder(Material.LAVA_BUCKET)
                .name(lang.get(player, "gui-items.horse-manage.release.name"))
                .lore(lang.getList(player, "gui-items.horse-manage.release.lore"))
                .build());

        // Back button; slot 49 is the only one that still works while the horse is being
        // relocated.
        inventory.setItem(49, new ItemBuilder(Material.BARRIER)
                .name(lang.get(player, "gui-items.horse-manage.back.name"))
                .lore(lang.getList(player, "gui-items.horse-manage.back.lore"))
                .build());
        // Lineage and stable-preset buttons carry a name only, taken from the release section of
        // the language file.
        inventory.setItem(38, new ItemBuilder(Material.WRITABLE_BOOK).name(lang.get(player, "release.lineage")).build());
        inventory.setItem(40, new ItemBuilder(Material.OAK_FENCE).name(lang.get(player, "release.stable-title")).build());
        // Called after every item is placed, so anything it writes to slot 4 is not overwritten by
        // the builders above.
        plugin.getCollectionBrowser().addStatus(player, inventory, 4, horse);

        player.openInventory(inventory);
    }

    /**
     * Handles clicks on any inventory whose top holder is a HorseManageHolder. Checks run in
     * order: managed menu, player clicker, top-inventory slot, holder present, same owner, record
     * still owned; only then does the raw slot choose an action.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, HorseManageHolder.class)) {
            return;
        }

        // Cancelled before every other check, so clicks in the player's own inventory below the
        // menu are blocked too, as the top-inventory check comes later.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // Only clicks inside the menu itself reach the dispatch; raw slots 0 to 53 belong to this
        // 54-slot inventory.
        if (!GuiClickUtil.isTopInventoryClick(event, HorseManageHolder.class)) {
            return;
        }

        HorseManageHolder holder = GuiClickUtil.getTopHolder(event, HorseManageHolder.class);
        if (holder == null) {
            return;
        }

        LanguageManager lang = plugin.getLanguageManager();
        // A viewer who is not the owner recorded in the holder gets the menu closed and a
        // no-permission message.
        if (!holder.getOwnerUuid().equals(player.getUniqueId())) {
            player.closeInventory();
            player.sendMessage(lang.getPrefixed(player, "general.no-permission"));
            return;
        }

        UUID managedHorseUuid = holder.getHorseUuid();
        // Re-read by UUID, so a horse whose index shifted after the menu opened is still found;
        // horseIndex below is the record's current index, not the holder's.
        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(managedHorseUuid);
        if (horse == null || !horse.getOwnerUuid().equals(player.getUniqueId())) {
            player.sendMessage(lang.getPrefixed(player, "horse.slot-empty")
                    .replace("%slot%", String.valueOf(holder.getHorseIndex())));
            plugin.getMyHorsesMenu().open(player);
            return;
        }

        int horseIndex = horse.getHorseIndex();
        int slot = event.getRawSlot();
        // While the horse is relocating, every slot except back (49) is refused with a message and
        // the menu stays open.
        if (HorseEntityUtil.isRelocating(managedHorseUuid) && slot != 49) {
            player.sendMessage(lang.getPrefixed(player, "release.mount-moving"));
            return;
        }
        // Maps slots to the base permission checked before any action. Slots 4, 32, 38 and 49 need
        // none here; 40 shares the stable permission with 22 to 24, and 23 also needs a second,
        // more specific one.
        String permission = switch (slot) {
            case 19 -> "noblesteeds.call";
            case 20 -> "noblesteeds.favorite";
            case 21 -> "noblesteeds.revive";
            case 22, 23, 24, 40 -> "noblesteeds.stable";
            case 25 -> "noblesteeds.share";
            case 28 -> "noblesteeds.storage";
            case 30 -> "noblesteeds.rename";
            case 34 -> "noblesteeds.release";
            default -> null;
        };
        if (permission != null && !plugin.requireAction(player, permission)) {
            return;
        }

        // Filler slot: after the storage permission check, the click ends here.
        if (slot == 28) {
            return;
        }

        // Only shift plus right click on the overview does something; other clicks on slot 4 fall
        // through and match no branch.
        if (slot == 4 && event.isShiftClick() && event.isRightClick()) {
            plugin.getCollectionBrowser().compare(player, managedHorseUuid);
            return;
        }
        if (slot == 38) {
            plugin.getStablePresetMenu().lineage(player, managedHorseUuid);
            return;
        }
        if (slot == 40) {
            plugin.getStablePresetMenu().open(player, managedHorseUuid, 0);
            return;
        }

        if (slot == 49) {
            plugin.getMyHorsesMenu().open(player);
            return;
        }

        // The menu reopens straight away, but the call finishes asynchronously, so the reopened
        // lore shows state from before the teleport completes.
        if (slot == 19) {
            handleCall(player, horse);
            open(player, horseIndex);
            return;
        }

        // Favourite is set by index, then the record is re-read by UUID to confirm it still
        // belongs to the player before reporting success. The menu reopens by UUID, so it follows
        // the horse even if the update changed its index.
        if (slot == 20) {
            plugin.getHorseStorageManager().setFavoriteHorse(player.getUniqueId(), horseIndex);
            ClaimedHorse updatedHorse = plugin.getHorseStorageManager().getClaimedHorse(managedHorseUuid);
            if (updatedHorse == null || !updatedHorse.getOwnerUuid().equals(player.getUniqueId())) {
                player.sendMessage(lang.getPrefixed(player, "horse.favorite-failed"));
                plugin.getMyHorsesMenu().open(player);
                return;
            }
            player.sendMessage(lang.getPrefixed(player, "horse.favorite-updated")
                    .replace("%horse%", updatedHorse.getDisplayName())
                    .replace("%slot%", String.valueOf(updatedHorse.getHorseIndex())));
            open(player, managedHorseUuid);
            return;
        }

        if (slot == 21) {
            handleRevive(player, horse, horseIndex);
            return;
        }

        // Clears any mount-record assignment first, then stores the player's current location as
        // this horse's stable.
        if (slot == 22) {
            plugin.getMountRecords().clearAssignment(managedHorseUuid);
            plugin.getHorseStorageManager().setStableLocation(player.getUniqueId(), horseIndex, player.getLocation());
            player.sendMessage(lang.getPrefixed(player, "horse.stable-set")
                    .replace("%horse%", horse.getDisplayName())
                    .replace("%slot%", String.valueOf(horseIndex)));
            open(player, horseIndex);
            return;
        }

        if (slot == 23) {
            // Shift-click toggles auto-stable and plain click sends the horse, each needing its
            // own permission on top of noblesteeds.stable.
            if (!plugin.requireAction(player, event.isShiftClick() ? "noblesteeds.stable.auto" : "noblesteeds.stable.send")) {
                return;
            }
            handleSendToStable(player, horse, horseIndex, event.isShiftClick());
            return;
        }

        // Unsetting the stable also clears the horse's auto-stable flag, since auto-stable cannot
        // be toggled without a stable in handleSendToStable.
        if (slot == 24) {
            if (!horse.hasStable()) {
                player.sendMessage(lang.getPrefixed(player, "horse.stable-missing"));
            } else {
                plugin.getMountRecords().clearAssignment(managedHorseUuid);
                plugin.getHorseStorageManager().setStable(player.getUniqueId(), horseIndex, false);
                plugin.getAutoStableManager().clear(horse.getHorseUuid());
                player.sendMessage(lang.getPrefixed(player, "horse.stable-unset")
                        .replace("%horse%", horse.getDisplayName())
                        .replace("%slot%", String.valueOf(horseIndex)));
            }
            open(player, horseIndex);
            return;
        }

        if (slot == 25) {
            plugin.getHorseShareMenu().open(player, horseIndex);
            return;
        }

        if (slot == 28) {
            handleStore(player, horse, horseIndex);
            return;
        }

        if (slot == 30) {
            plugin.getHorseRenameManager().startRename(player, horseIndex);
            return;
        }

        // Stats only sends a chat line; %rarity% here is the enum name, not the configured display
        // name the lore uses.
        if (slot == 32) {
            player.sendMessage(lang.getPrefixed(player, "horse.stats-viewed")
                    .replace("%horse%", horse.getDisplayName())
                    .replace("%rarity%", horse.getRarity().name()));
            return;
        }

        // Release goes through a separate confirmation menu rather than acting here.
        if (slot == 34) {
            plugin.getHorseReleaseConfirmMenu().open(player, horseIndex);
        }
    }

    /**
     * Revives a dead horse: it repairs a stale dead record, checks config, re-reads the record,
     * charges if a cost applies, spawns a new entity at the player and binds it to the record.
     * Each failure after the charge refunds the same amount.
     */
    private void handleRevive(Player player, ClaimedHorse horse, int horseIndex) {
        LanguageManager lang = plugin.getLanguageManager();
        if (horse.isAlive()) {
            player.sendMessage(lang.getPrefixed(player, "horse.already-alive"));
            open(player, horseIndex);
            return;
        }

        // A loaded, living mount means the stored dead state is stale: repair the
        // record instead of reviving and charging anything.
        AbstractHorse existingMount = HorseEntityUtil.findLoadedMount(horse, true);
        if (existingMount != null && !existingMount.isDead()) {
            plugin.getHorseStorageManager().refreshMountSnapshot(existingMount);
            plugin.getHorseStorageManager().setAlive(player.getUniqueId(), horseIndex, true);
            player.sendMessage(lang.getPrefixed(player, "horse.already-alive"));
            open(player, horseIndex);
            return;
        }

        // Checked after the stale-record repair, so a horse that is really alive is fixed even
        // when reviving is disabled.
        if (!plugin.getConfig().getBoolean("horse-management.revive.enabled", true)) {
            player.sendMessage(lang.getPrefixed(player, "horse.revive-disabled"));
            open(player, horseIndex);
            return;
        }

        boolean reviveCostEnabled = plugin.getConfig().getBoolean("horse-management.revive.cost.enabled", false);
        boolean charged = false;
        // Fresh read just before charging confirms ownership and takes the current index; horse
        // and horseIndex are reassigned so every later step uses it.
        ClaimedHorse latestHorse = plugin.getHorseStorageManager().getClaimedHorse(horse.getHorseUuid());
        if (latestHorse == null || !latestHorse.getOwnerUuid().equals(player.getUniqueId())) {
            player.sendMessage(lang.getPrefixed(player, "horse.revive-failed"));
            plugin.getMyHorsesMenu().open(player);
            return;
        }
        horse = latestHorse;
        horseIndex = horse.getHorseIndex();

        // Cost comes from the fresh record, so the charge matches the horse's current data rather
        // than the clicked snapshot.
        double reviveCost = ReviveCostCalculator.calculate(plugin, horse);
        // Three gates in order: the economy is present, the balance covers the cost, and the
        // withdrawal succeeds. charged becomes true only after a successful withdrawal, so refunds
        // below return only money actually taken.
        if (reviveCostEnabled) {
            if (!plugin.getEconomyHook().isAvailable()) {
                player.sendMessage(lang.getPrefixed(player, "horse.revive-economy-unavailable"));
                open(player, horseIndex);
                return;
            }

            if (!plugin.getEconomyHook().has(player, reviveCost)) {
                player.sendMessage(lang.getPrefixed(player, "horse.revive-insufficient-funds")
                        .replace("%cost%", plugin.getEconomyHook().format(reviveCost)));
                open(player, horseIndex);
                return;
            }

            if (!plugin.getEconomyHook().withdraw(player, reviveCost)) {
                player.sendMessage(lang.getPrefixed(player, "horse.revive-payment-failed"));
                open(player, horseIndex);
                return;
            }
            charged = true;
        }

        // A null result means no entity was spawned; the refund uses the player's UUID and name.
        AbstractHorse newMount = HorseEntityUtil.spawnRevivedHorse(player, horse, player.getLocation());
        if (newMount == null) {
            if (charged) {
                plugin.getEconomyHook().deposit(player.getUniqueId(), player.getName(), reviveCost);
            }
            player.sendMessage(lang.getPrefixed(player, "horse.revive-failed"));
            open(player, horseIndex);
            return;
        }

        // Binds the new entity to the record at this index. If that fails the spawned entity is
        // removed, so no unbound mount is left in the world, and the charge is refunded.
        ClaimedHorse revivedHorse = plugin.getHorseStorageManager().replaceHorseEntity(player.getUniqueId(), horseIndex, newMount);
        if (revivedHorse == null) {
            newMount.remove();
            if (charged) {
                plugin.getEconomyHook().deposit(player.getUniqueId(), player.getName(), reviveCost);
            }
            player.sendMessage(lang.getPrefixed(player, "horse.revive-failed"));
            open(player, horseIndex);
            return;
        }

        player.sendMessage(lang.getPrefixed(player, "horse.revived")
                .replace("%horse%", revivedHorse.getDisplayName())
                .replace("%slot%", String.valueOf(horseIndex)));
        // Free revives get only the revived message; paid ones also show the formatted amount.
        if (charged) {
            player.sendMessage(lang.getPrefixed(player, "horse.revive-paid")
                    .replace("%cost%", plugin.getEconomyHook().format(reviveCost)));
        }
        open(player, horseIndex);
    }

    /**
     * Shift-click toggles auto-stable for a horse with a stable; a plain click checks alive,
     * stable set and loaded stable world in that order, then teleports the horse asynchronously to
     * the stored coordinates.
     */
    private void handleSendToStable(Player player, ClaimedHorse horse, int horseIndex, boolean shiftClick) {
        LanguageManager lang = plugin.getLanguageManager();
        if (shiftClick) {
            if (!plugin.isAutoStableFeatureEnabled()) {
                player.sendMessage(lang.getPrefixed(player, "horse.stable-auto-disabled-config"));
                open(player, horseIndex);
                return;
            }

            if (!horse.hasStable()) {
                player.sendMessage(lang.getPrefixed(player, "horse.stable-missing"));
                open(player, horseIndex);
                return;
            }

            // toggle returns the new state, which picks the enabled or disabled message.
            boolean enabled = plugin.getAutoStableManager().toggle(horse.getHorseUuid());
            player.sendMessage(lang.getPrefixed(player, enabled ? "horse.stable-auto-enabled" : "horse.stable-auto-disabled")
                    .replace("%horse%", horse.getDisplayName())
                    .replace("%slot%", String.valueOf(horseIndex)));
            open(player, horseIndex);
            return;
        }

        if (!horse.isAlive()) {
            player.sendMessage(lang.getPrefixed(player, "horse.stable-dead"));
            open(player, horseIndex);
            return;
        }

        if (!horse.hasStable()) {
            player.sendMessage(lang.getPrefixed(player, "horse.stable-missing"));
            open(player, horseIndex);
            return;
        }

        // The stable world is looked up by the name stored on the record; a null result means that
        // world is not loaded.
        World stableWorld = Bukkit.getWorld(horse.getWorldName());
        if (stableWorld == null) {
            player.sendMessage(lang.getPrefixed(player, "horse.stable-world-missing")
                    .replace("%world%", horse.getWorldName()));
            open(player, horseIndex);
            return;
        }

        // Final copies so the lambdas below can capture them.
        ClaimedHorse stableRequestHorse = horse;
        Location stableLocation = new Location(stableWorld, horse.getX(), horse.getY(), horse.getZ());
        HorseEntityUtil.teleportClaimedMountAsync(
                plugin,
                stableRequestHorse,
                stableLocation,
                () -> {
                    ClaimedHorse current = plugin.getHorseStorageManager().getClaimedHorse(stableRequestHorse.getHorseUuid());
                    return player.isOnline()
                            && current != null
                            && current.isAlive()
                            && !current.isStored()
                            && current.hasStable()
                            && current.getOwnerUuid().equals(player.getUniqueId())
                            && !plugin.getMarketManager().isHorseListed(current.getHorseUuid());
                }
        ).whenComplete((movedMount, throwable) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            // runTask moves the result handling onto the main server thread, since whenComplete
            // may run elsewhere; the record is read again there.
            ClaimedHorse latestHorse = plugin.getHorseStorageManager().getClaimedHorse(stableRequestHorse.getHorseUuid());
            // An exception, no moved entity, a vanished record or an offline player all end with
            // the same not-loaded message, sent and followed by a reopen only when the player is
            // online.
            if (throwable != null || movedMount == null || latestHorse == null || !player.isOnline()) {
                if (player.isOnline()) {
                    player.sendMessage(lang.getPrefixed(player, "horse.stable-horse-not-loaded")
                            .replace("%horse%", stableRequestHorse.getDisplayName()));
                    open(player, stableRequestHorse.getHorseUuid());
                }
                return;
            }

            // Flags at-stable using the latest index, then snapshots the moved entity so the
            // stored data matches it.
            plugin.getHorseStorageManager().setAtStable(player.getUniqueId(), latestHorse.getHorseIndex(), true);
            plugin.getHorseStorageManager().refreshMountSnapshot(movedMount);
            player.sendMessage(lang.getPrefixed(player, "horse.sent-to-stable")
                    .replace("%horse%", latestHorse.getDisplayName())
                    .replace("%slot%", String.valueOf(latestHorse.getHorseIndex())));
            open(player, latestHorse.getHorseUuid());
        }));
    }

    private void handleStore(Player player, ClaimedHorse horse, int horseIndex) {
        LanguageManager lang = plugin.getLanguageManager();
        int storageLimit = plugin.getStorageLimit(player);
        int storedCount = plugin.getHorseStorageManager().getStoredHorseCount(player.getUniqueId());

        if (!plugin.getConfig().getBoolean("horse-storage.enabled", true)) {
            player.sendMessage(lang.getPrefixed(player, "storage.disabled"));
            return;
        }

        if (storedCount >= storageLimit) {
            player.sendMessage(lang.getPrefixed(player, "storage.full")
                    .replace("%max%", String.valueOf(storageLimit)));
            return;
        }

        if (plugin.getMarketManager().isHorseListed(horse.getHorseUuid())) {
            player.sendMessage(lang.getPrefixed(player, "market.listed-management-blocked")
                    .replace("%horse%", horse.getDisplayName()));
            return;
        }

        ClaimedHorse latestHorse = plugin.getHorseStorageManager().getClaimedHorse(horse.getHorseUuid());
        if (latestHorse == null || !latestHorse.getOwnerUuid().equals(player.getUniqueId())) {
            player.sendMessage(lang.getPrefixed(player, "storage.store-failed"));
            return;
        }

        int storeIndex = latestHorse.getHorseIndex();
        plugin.getHorseStorageManager().storeHorseAsync(player.getUniqueId(), storeIndex)
                .whenComplete((storedHorse, throwable) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    if (throwable != null || storedHorse == null) {
                        player.sendMessage(lang.getPrefixed(player, "storage.store-failed"));
                        return;
                    }
                    player.sendMessage(lang.getPrefixed(player, "storage.stored")
                            .replace("%horse%", storedHorse.getDisplayName()));
                    plugin.getMyHorsesMenu().open(player);
                }));
    }

    /**
     * Summons a living horse to the player's position. The cooldown is marked before the teleport
     * starts, so it applies even when the teleport later fails.
     */
    private void handleCall(Player player, ClaimedHorse horse) {
        LanguageManager lang = plugin.getLanguageManager();
        if (!horse.isAlive()) {
            player.sendMessage(lang.getPrefixed(player, "horse.favorite-dead"));
            return;
        }

        long cooldownRemaining = plugin.getMountSummonCooldownRemainingMillis(player.getUniqueId());
        // Any remaining time above zero blocks the call; the seconds come from
        // formatCooldownSeconds.
        if (cooldownRemaining > 0L) {
            player.sendMessage(lang.getPrefixed(player, "horse.call-cooldown")
                    .replace("%seconds%", formatCooldownSeconds(cooldownRemaining)));
            return;
        }

        plugin.markMountSummonCooldown(player.getUniqueId());

        ClaimedHorse callRequestHorse = horse;
        // Cloned so the target stays fixed at the click position while the teleport runs.
        Location callLocation = player.getLocation().clone();
        HorseEntityUtil.teleportClaimedMountAsync(
                plugin,
                callRequestHorse,
                callLocation,
                () -> {
                    ClaimedHorse current = plugin.getHorseStorageManager().getClaimedHorse(callRequestHorse.getHorseUuid());
                    return player.isOnline()
                            && current != null
                            && current.isAlive()
                            && !current.isStored()
                            && current.getOwnerUuid().equals(player.getUniqueId())
                            && !plugin.getMarketManager().isHorseListed(current.getHorseUuid());
                }
        ).whenComplete((movedMount, throwable) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            ClaimedHorse latestHorse = plugin.getHorseStorageManager().getClaimedHorse(callRequestHorse.getHorseUuid());
            if (throwable != null || movedMount == null || latestHorse == null || !player.isOnline()) {
                if (player.isOnline()) {
                    player.sendMessage(lang.getPrefixed(player, "horse.favorite-not-loaded")
                            .replace("%horse%", callRequestHorse.getDisplayName()));
                }
                return;
            }
            // A successful call clears the at-stable flag, marks the mount tamed and owned by the
            // player, and refreshes the stored snapshot.
            plugin.getHorseStorageManager().setAtStable(player.getUniqueId(), latestHorse.getHorseIndex(), false);
            movedMount.setTamed(true);
            movedMount.setOwner(player);
            plugin.getHorseStorageManager().refreshMountSnapshot(movedMount);
            player.sendMessage(lang.getPrefixed(player, "horse.called")
                    .replace("%horse%", latestHorse.getDisplayName())
                    .replace("%slot%", String.valueOf(latestHorse.getHorseIndex())));
        }));
    }

    /**
     * Converts milliseconds to seconds with one decimal, never below 0.1, with Locale.US forcing a
     * dot. Example: 1234 ms gives 1.234 and "1.2"; 40 ms gives 0.04, raised to 0.1 and shown as
     * "0.1".
     */
    private String formatCooldownSeconds(long millis) {
        double seconds = Math.max(0.1D, millis / 1000.0D);
        return String.format(Locale.US, "%.1f", seconds);
    }

    /**
     * Uses only this horse's own auto-stable flag, without the global feature check done in open.
     */
    private String replaceNamePlaceholders(Player player, String line, ClaimedHorse horse) {
        return replaceCommonPlaceholders(player, line, horse, plugin.getAutoStableManager().isEnabled(horse.getHorseUuid()));
    }

    /**
     * Drops breeding-quality lines for mount types that do not show them, then writes each
     * replaced line back into the list the filter returns.
     */
    private List<String> replaceCommonPlaceholders(
            Player player,
            List<String> lines,
            ClaimedHorse horse,
            boolean autoStableEnabled
    ) {
        lines = MountLoreUtil.filterBreedingQuality(plugin, horse.getMountType(), lines);
        for (int i = 0; i < lines.size(); i++) {
            lines.set(i, replaceCommonPlaceholders(player, lines.get(i), horse, autoStableEnabled));
        }
        return lines;
    }

    /**
     * Substitutes the shared placeholders in one line; a null line passes through as null.
     */
    private String replaceCommonPlaceholders(
            Player player,
            String line,
            ClaimedHorse horse,
            boolean autoStableEnabled
    ) {
        if (line == null) {
            return null;
        }

        LanguageManager lang = plugin.getLanguageManager();
        // Empty when the mount type does not show breeding quality, so %breeding_quality_bar%
        // vanishes instead of staying literal.
        String breedingQualityLine = MountLoreUtil.showsBreedingQuality(plugin, horse.getMountType())
                ? StatBarUtil.buildLore(plugin.getLanguageManager().get(player, "release.breeding"), horse.getBreedingQuality(), "&d")
                : "";
        String marketStatus = plugin.getMarketManager().isHorseListed(horse.getHorseUuid())
                ? lang.get(player, "gui-items.status.yes")
                : lang.get(player, "gui-items.status.no");

        return line
                .replace("%favorite_prefix%", horse.isFavorite() ? "&6\u2605 " : "")
                .replace("%horse%", horse.getDisplayName())
                .replace("%slot%", String.valueOf(horse.getHorseIndex()))
                .replace("%type%", horse.getMountType())
                .replace("%rarity%", getRarityDisplayName(horse.getRarity()))
                .replace("%overall_bar%", StatBarUtil.buildLore("&7Overall Score", horse.getOverallScore(), "&e"))
                .replace("%breeding_quality_bar%", breedingQualityLine)
                .replace("%speed_bar%", StatBarUtil.buildLore("&bSpeed", horse.getSpeedRating(), "&b"))
                .replace("%jump_bar%", StatBarUtil.buildLore("&aJump", horse.getJumpRating(), "&a"))
                .replace("%health_bar%", StatBarUtil.buildLore("&cHealth", horse.getHealthRating(), "&c"))
                .replace("%alive%", horse.isAlive() ? lang.get(player, "gui-items.status.yes") : lang.get(player, "gui-items.status.no"))
                .replace("%shared%", horse.isShared() ? lang.get(player, "gui-items.status.on") : lang.get(player, "gui-items.status.off"))
                .replace("%stable_set%", horse.hasStable() ? lang.get(player, "gui-items.status.yes") : lang.get(player, "gui-items.status.no"))
                .replace("%at_stable%", horse.isAtStable() ? lang.get(player, "gui-items.status.yes") : lang.get(player, "gui-items.status.no"))
                .replace("%auto_stable%", autoStableEnabled
                        ? lang.get(player, "gui-items.status.on")
                        : lang.get(player, "gui-items.status.off"))
                .replace("%favorite%", horse.isFavorite() ? lang.get(player, "gui-items.status.yes") : lang.get(player, "gui-items.status.no"))
                .replace("%market_status%", marketStatus);
    }

    /**
     * Stable status takes precedence in the order dead, no stable set, ready.
     */
    private List<String> replaceStablePlaceholders(
            Player player,
            List<String> lines,
            ClaimedHorse horse,
            boolean autoStableEnabled
    ) {
        lines = MountLoreUtil.filterBreedingQuality(plugin, horse.getMountType(), lines);
        LanguageManager lang = plugin.getLanguageManager();
        String stableStatus;
        if (!horse.isAlive()) {
            stableStatus = lang.get(player, "gui-items.horse-manage.stable.status-dead");
        } else if (!horse.hasStable()) {
            stableStatus = lang.get(player, "gui-items.horse-manage.stable.status-missing");
        } else {
            stableStatus = lang.get(player, "gui-items.horse-manage.stable.status-ready");
        }

        // When the global auto-stable feature is off, drops any line holding %auto_stable% or
        // "shift-left-click" in any case. It walks backwards so a removal does not skip a line:
        // with [a, b mentioning shift-left-click, c], i=2 keeps c, i=1 removes b, giving [a, c].
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            if (!plugin.isAutoStableFeatureEnabled()
                    && (line.contains("%auto_stable%") || line.toLowerCase(Locale.ROOT).contains("shift-left-click"))) {
                lines.remove(i);
            }
        }

        for (int i = 0; i < lines.size(); i++) {
            // Common placeholders are replaced first, then %stable_status%, so placeholders inside
            // the status text itself are left unreplaced.
            lines.set(i, replaceCommonPlaceholders(player, lines.get(i), horse, autoStableEnabled).replace("%stable_status%", stableStatus));
        }
        return lines;
    }

    /**
     * Share status precedence: shared with everyone, then with named players, then private.
     */
    private List<String> replaceSharePlaceholders(
            Player player,
            List<String> lines,
            ClaimedHorse horse,
            boolean hasSpecificShares
    ) {
        lines = MountLoreUtil.filterBreedingQuality(plugin, horse.getMountType(), lines);
        LanguageManager lang = plugin.getLanguageManager();
        String shareStatus;
        if (horse.isShared()) {
            shareStatus = lang.get(player, "gui-items.horse-manage.share.status-everyone");
        } else if (hasSpecificShares) {
            shareStatus = lang.get(player, "gui-items.horse-manage.share.status-specific");
        } else {
            shareStatus = lang.get(player, "gui-items.horse-manage.share.status-private");
        }

        for (int i = 0; i < lines.size(); i++) {
            lines.set(i, replaceCommonPlaceholders(player, lines.get(i), horse, plugin.getAutoStableManager().isEnabled(horse.getHorseUuid())).replace("%share_status%", shareStatus));
        }
        return lines;
    }

    /**
     * Cost text precedence: revive disabled, cost on without an economy, the formatted cost, then
     * free. The action counts as available when revive is on and either cost is off or the economy
     * is present; the balance is not checked here. Example: enabled, cost on, no economy gives the
     * economy-missing text and the unavailable action.
     */
    private List<String> replaceRevivePlaceholders(
            Player player,
            List<String> lines,
            ClaimedHorse horse,
            boolean reviveEnabled,
            boolean reviveCostEnabled,
            boolean economyAvailable,
            double reviveCost
    ) {
        lines = MountLoreUtil.filterBreedingQuality(plugin, horse.getMountType(), lines);
        LanguageManager lang = plugin.getLanguageManager();
        String aliveStatus = horse.isAlive()
                ? lang.get(player, "gui-items.horse-manage.revive.status-alive")
                : lang.get(player, "gui-items.horse-manage.revive.status-dead");
        String reviveCostText;
        if (!reviveEnabled) {
            reviveCostText = lang.get(player, "gui-items.horse-manage.revive.cost-disabled");
        } else if (reviveCostEnabled && !economyAvailable) {
            reviveCostText = lang.get(player, "gui-items.horse-manage.revive.cost-economy-missing");
        } else if (reviveCostEnabled) {
            reviveCostText = lang.get(player, "gui-items.horse-manage.revive.cost")
                    .replace("%cost%", plugin.getEconomyHook().format(reviveCost));
        } else {
            reviveCostText = lang.get(player, "gui-items.horse-manage.revive.cost-free");
        }
        String reviveAction = reviveEnabled && (!reviveCostEnabled || economyAvailable)
                ? lang.get(player, "gui-items.horse-manage.revive.action-available")
                : lang.get(player, "gui-items.horse-manage.revive.action-unavailable");

        for (int i = 0; i < lines.size(); i++) {
            lines.set(i, replaceCommonPlaceholders(player, lines.get(i), horse, plugin.getAutoStableManager().isEnabled(horse.getHorseUuid()))
                    .replace("%alive_status%", aliveStatus)
                    .replace("%revive_cost%", reviveCostText)
                    .replace("%revive_action%", reviveAction));
        }
        return lines;
    }

    /**
     * Raw speed and jump print with four decimals and health with one, all with a dot. Example:
     * 0.3375 prints "0.3375" and 22.5 prints "22.5".
     */
    private List<String> replaceStatsPlaceholders(Player player, List<String> lines, ClaimedHorse horse) {
        lines = MountLoreUtil.filterBreedingQuality(plugin, horse.getMountType(), lines);
        for (int i = 0; i < lines.size(); i++) {
            lines.set(i, replaceCommonPlaceholders(player, lines.get(i), horse, plugin.getAutoStableManager().isEnabled(horse.getHorseUuid()))
                    .replace("%raw_speed%", String.format(Locale.US, "%.4f", horse.getRawSpeed()))
                    .replace("%raw_jump%", String.format(Locale.US, "%.4f", horse.getRawJump()))
                    .replace("%raw_health%", String.format(Locale.US, "%.1f", horse.getRawHealth())));
        }
        return lines;
    }

    /**
     * Overwrites every slot, so it must run before the buttons are placed.
     */
    private void fill(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
        }
    }

    /**
     * Reads rarity.tiers.<configKey>.display-name from config, falling back to the enum name when
     * the path is missing.
     */
    private String getRarityDisplayName(HorseRarity rarity) {
        FileConfiguration config = plugin.getConfig();
        String path = "rarity.tiers." + rarity.getConfigKey() + ".display-name";
        return config.getString(path, rarity.name());
    }

    /**
     * Marks inventories as this menu for click handling and carries the owner, the index at build
     * time and the horse UUID.
     */
    private static final class HorseManageHolder implements InventoryHolder {
        private final UUID ownerUuid;
        /**
         * Used only for the slot-empty message when the horse vanished; actions use the record's
         * current index instead.
         */
        private final int horseIndex;
        private final UUID horseUuid;

        private HorseManageHolder(UUID ownerUuid, int horseIndex, UUID horseUuid) {
            this.ownerUuid = ownerUuid;
            this.horseIndex = horseIndex;
            this.horseUuid = horseUuid;
        }

        private UUID getOwnerUuid() {
            return ownerUuid;
        }

        private int getHorseIndex() {
            return horseIndex;
        }

        private UUID getHorseUuid() {
            return horseUuid;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
