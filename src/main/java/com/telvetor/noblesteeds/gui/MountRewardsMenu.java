/*
 * Builds and handles a chest menu where a player browses their pending mount rewards, opens one,
 * and claims it as an active or a stored mount. open lays one page of rewards into fixed slots and
 * records each slot's reward id in a Holder attached to the inventory; claimMenu shows a 27-slot
 * detail view for a single reward. click reads the Holder of the clicked top inventory: a null
 * reward means the list view, so it pages or drills in, and otherwise it claims through the public
 * API and reopens the list. decorate separately places a preview of the first pending reward into
 * slot 47 of an inventory passed in.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.api.MountDestination;
import com.telvetor.noblesteeds.api.OperationResult;
import com.telvetor.noblesteeds.api.PendingMountReward;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;
import com.telvetor.noblesteeds.util.MountVariantUtil;
import com.telvetor.noblesteeds.util.StatBarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class MountRewardsMenu implements Listener {
    /**
     * The 28 inner slots of rows two to five of a 54-slot chest, skipping the border columns, so
     * each page holds 28 rewards; the order here is the order rewards fill a page.
     */
    private static final int[] SLOTS = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43};
    private final NobleSteedsPlugin plugin;

    public MountRewardsMenu(NobleSteedsPlugin plugin) { this.plugin = plugin; }

    /**
     * Leaves the inventory untouched when nothing is pending; otherwise slot 47 shows the first
     * reward's spawn egg, with the total pending count in its name.
     */
    public void decorate(Player player, Inventory inventory) {
        List<PendingMountReward> pending = plugin.getMountRewardManager().pending(player.getUniqueId());
        if (pending.isEmpty()) {
            return;
        }
        PendingMountReward first = pending.get(0);
        inventory.setItem(47, new ItemBuilder(MountVariantUtil.getSpawnEgg(first.mount().type()))
            .name(plugin.getLanguageManager().get(player, "rewards.preview").replace("%count%", "" + pending.size()))
            .lore(lore(player, first)).build());
    }

    private List<String> lore(Player player, PendingMountReward reward) {
        // Works on a new list, so the replaceAll and add calls below act on this copy.
        List<String> lore = new ArrayList<>(plugin.getLanguageManager().getList(player, "rewards.lore"));
        lore.replaceAll(line -> line.replace("%name%", reward.mount().name()).replace("%source%", reward.source()));
        // Rewards in any state other than QUEUED get an extra review line.
        if (!reward.state().equals("QUEUED")) {
            lore.add(plugin.getLanguageManager().get(player, "rewards.review"));
        }
        lore.add(StatBarUtil.buildLore(plugin.getLanguageManager().get(player, "release.speed"),reward.mount().speed(),"&b"));
        lore.add(StatBarUtil.buildLore(plugin.getLanguageManager().get(player, "release.jump"),reward.mount().jump(),"&a"));
        lore.add(StatBarUtil.buildLore(plugin.getLanguageManager().get(player, "release.health"),reward.mount().health(),"&c"));
        // The breeding bar appears only when the mount type shows breeding quality and the value
        // is present.
        if (MountLoreUtil.showsBreedingQuality(plugin, reward.mount().type()) && reward.mount().breedingQuality() != null) {
            lore.add(StatBarUtil.buildLore(plugin.getLanguageManager().get(player, "release.breeding"),reward.mount().breedingQuality(),"&d"));
        }
        return lore;
    }

    public void open(Player player, int page, Runnable back) {
        List<PendingMountReward> pending = plugin.getMountRewardManager().pending(player.getUniqueId());
        // Highest zero-based page index: 29 rewards give 28 / 28 = 1, so two pages; an empty list
        // gives -1 / 28, which truncates to 0 in Java.
        int max = Math.max(0, (pending.size() - 1) / SLOTS.length);
        // Clamps the requested page into 0..max, so paging past either end just reopens the
        // nearest valid page, for example page 5 with max 1 opens page 1.
        int safe = Math.max(0, Math.min(page, max));
        // A null reward id marks this holder as the list view for click.
        Holder holder = new Holder(player.getUniqueId(), safe, back, null);
        Inventory inventory = Bukkit.createInventory(holder, 54, plugin.getLanguageManager().get(player, "rewards.title"));
        fill(inventory);
        // Walks only this page's slice: with 29 rewards on page 1, index runs from 28 to 28 and
        // lands in SLOTS[0], slot 10.
        for (int index = safe * SLOTS.length; index < Math.min(pending.size(), (safe + 1) * SLOTS.length); index++) {
            PendingMountReward reward = pending.get(index);
            int slot = SLOTS[index % SLOTS.length];
            // click resolves a clicked slot to a reward id through this map, so only slots filled
            // here lead to a detail view.
            holder.entries.put(slot, reward.rewardId());
            inventory.setItem(slot, new ItemBuilder(MountVariantUtil.getSpawnEgg(reward.mount().type()))
                .name(reward.mount().name()).lore(lore(player, reward)).build());
        }
        inventory.setItem(49, new ItemBuilder(Material.BARRIER).name(plugin.getLanguageManager().get(player, "rewards.back")).build());
        for (int slot : new int[]{45, 53}) {
            String key = "gui-items.market-browse." + (slot == 45 ? "previous-page" : "next-page");
            List<String> lore = new ArrayList<>(plugin.getLanguageManager().getList(player, key + ".lore"));
            lore.replaceAll(line -> line.replace("%page%", "" + (safe + 1)).replace("%max_page%", "" + (max + 1)));
            // Both paging buttons appear only when there is more than one page.
            if (max > 0) {
                inventory.setItem(slot, new ItemBuilder(Material.PAPER).name(plugin.getLanguageManager().get(player, key + ".name")).lore(lore).build());
            }
        }
        player.openInventory(inventory);
    }

    /**
     * Looks the reward up again by id, so a reward claimed or removed since the list was drawn
     * sends the player back to that list page instead.
     */
    private void claimMenu(Player player, UUID rewardId, int page, Runnable back) {
        PendingMountReward reward = plugin.getMountRewardManager().pending(player.getUniqueId()).stream()
            .filter(r -> r.rewardId().equals(rewardId)).findFirst().orElse(null);
        if (reward == null) {
            open(player, page, back);
            return;
        }
        Holder holder = new Holder(player.getUniqueId(), page, back, rewardId);
        Inventory inventory = Bukkit.createInventory(holder, 27, plugin.getLanguageManager().get(player, "rewards.title"));
        fill(inventory);
        inventory.setItem(13, new ItemBuilder(MountVariantUtil.getSpawnEgg(reward.mount().type())).name(reward.mount().name()).lore(lore(player, reward)).build());
        for (int slot : new int[]{11, 15}) {
            boolean active = slot == 11;
            // Slot 11 claims into active mounts and checks the claimed count against the claim
            // limit; slot 15 checks stored horses against the storage limit.
            boolean full = active
                ? plugin.getHorseStorageManager().getClaimedHorseCount(player.getUniqueId()) >= plugin.getClaimLimit(player)
                : plugin.getHorseStorageManager().getStoredHorseCount(player.getUniqueId()) >= plugin.getStorageLimit(player);
            // A full destination shows gray dye with the full message, but the slot can still be
            // clicked.
            inventory.setItem(slot, new ItemBuilder(full ? Material.GRAY_DYE : active ? Material.SADDLE : Material.CHEST)
                .name(plugin.getLanguageManager().get(player, active ? "rewards.claim-active" : "rewards.claim-stored"))
                .lore(List.of(plugin.getLanguageManager().get(player, full ? "rewards.full" : "rewards.claim-hint")))
                .build());
        }
        inventory.setItem(22, new ItemBuilder(Material.BARRIER).name(plugin.getLanguageManager().get(player, "rewards.back")).build());
        player.openInventory(inventory);
    }

    @EventHandler
    public void click(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, Holder.class)) {
            return;
        }
        // Cancels every click in a managed menu, including the player's own inventory, so no items
        // can be moved while it is open.
        event.setCancelled(true);
        if (!GuiClickUtil.isTopInventoryClick(event, Holder.class) || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        Holder holder = GuiClickUtil.getTopHolder(event, Holder.class);
        // Ignores clicks from anyone other than the player the menu was built for.
        if (!holder.owner.equals(player.getUniqueId())) {
            return;
        }
        int slot = event.getRawSlot();
        if (holder.reward == null) {
            if (slot == 49) {
                holder.back.run();
            } else if (slot == 45 || slot == 53) {
                // Steps one page either way; open clamps the result.
                open(player, holder.page + (slot == 45 ? -1 : 1), holder.back);
            } else if (holder.entries.containsKey(slot)) {
                claimMenu(player, holder.entries.get(slot), holder.page, holder.back);
            }
            return;
        }
        if (slot == 22) {
            open(player, holder.page, holder.back);
            return;
        }
        // busy blocks a second claim from this view while the first is still running; each
        // reopened menu gets a new holder with busy cleared.
        if ((slot != 11 && slot != 15) || holder.busy) {
            return;
        }
        holder.busy = true;
        plugin.getPublicApi().claimReward(player, holder.reward,
                slot == 11 ? MountDestination.ACTIVE : MountDestination.STORED)
            .whenComplete((result, error) -> {
                // The claim completes later, so the player may have left by then.
                if (!player.isOnline()) {
                    return;
                }
                // An exception gives failed, a delivered result gives received, and an undelivered
                // result maps capacity and review statuses to their messages, with any other
                // status treated as failed.
                String key = error != null ? "rewards.failed" : result.delivered() ? "rewards.received"
                    : result.status() == OperationResult.Status.PENDING_CAPACITY ? "rewards.full"
                    : result.status() == OperationResult.Status.REVIEW_REQUIRED ? "rewards.review" : "rewards.failed";
                player.sendMessage(plugin.getLanguageManager().getPrefixed(player, key));
                open(player, holder.page, holder.back);
            });
    }

    /**
     * Covers every slot with a blank-named glass pane before the real items are placed over it.
     */
    private void fill(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
        }
    }

    /**
     * Carries per-menu state for click: owner, page, back action, the reward being viewed, and the
     * slot-to-reward map.
     */
    private static final class Holder implements InventoryHolder {
        final UUID owner;
        final int page;
        final Runnable back;
        final UUID reward;
        final Map<Integer, UUID> entries = new HashMap<>();
        boolean busy;

        Holder(UUID owner, int page, Runnable back, UUID reward) {
            this.owner = owner;
            this.page = page;
            this.back = back;
            this.reward = reward;
        }

        @Override public Inventory getInventory() { return null; }
    }
}
