/*
 * Checks, counts, takes and gives the items of an ItemCurrencyPrice using only a player's storage
 * contents. Matching uses isSimilar against each entry's one-count stack, so stack size is ignored
 * but type and meta must agree. `withdraw` calls `canPay` first, then edits a copy of the contents
 * and writes it back in one call, so a failed check leaves the inventory untouched.
 */
package com.telvetor.noblesteeds.currency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class ItemCurrencyUtil {

    private ItemCurrencyUtil() {
    }

    public static boolean canPay(Player player, ItemCurrencyPrice price) {
        if (player == null || price == null) {
            return false;
        }
        // Entries with equal stacks are merged, so DIAMOND:2,DIAMOND:3 requires five diamonds in
        // total rather than passing two separate checks.
        Map<ItemStack, Integer> required = getRequiredAmounts(price);
        for (Map.Entry<ItemStack, Integer> entry : required.entrySet()) {
            if (count(player, entry.getKey()) < entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    public static int count(Player player, ItemCurrencyPrice price) {
        if (player == null || price == null) {
            return 0;
        }
        int total = 0;
        for (ItemCurrencyPrice.Entry entry : price.getEntries()) {
            total += count(player, entry.asItemStack(1));
        }
        return total;
    }

    public static boolean withdraw(Player player, ItemCurrencyPrice price) {
        if (!canPay(player, price)) {
            return false;
        }

        Map<ItemStack, Integer> required = getRequiredAmounts(price);
        PlayerInventory inventory = player.getInventory();
        ItemStack[] contents = inventory.getStorageContents();
        for (Map.Entry<ItemStack, Integer> requirement : required.entrySet()) {
            ItemStack template = requirement.getKey();
            int remaining = requirement.getValue();
            // `canPay` has already confirmed there are enough items, so this loop reaches zero.
            // For example, needing 10 with stacks of 6 and 8 clears the first slot, leaves 4 in
            // the second and stops.
            for (int slot = 0; slot < contents.length; slot++) {
                ItemStack item = contents[slot];
                if (item == null || !item.isSimilar(template)) {
                    continue;
                }
                int amount = item.getAmount();
                if (amount <= remaining) {
                    remaining -= amount;
                    contents[slot] = null;
                } else {
                    item.setAmount(amount - remaining);
                    contents[slot] = item;
                    remaining = 0;
                }
                if (remaining <= 0) {
                    break;
                }
            }
        }
        // The modified copy is written back in one call, then updateInventory refreshes the
        // player's client view.
        inventory.setStorageContents(contents);
        player.updateInventory();
        return true;
    }

    public static void give(Player player, ItemCurrencyPrice price) {
        if (player == null || price == null) {
            return;
        }
        for (ItemStack stack : createStacks(price)) {
            // addItem returns whatever did not fit, and that is dropped at the player's location
            // instead of being lost.
            HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(stack);
            for (ItemStack leftover : leftovers.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
        }
        player.updateInventory();
    }

    public static List<ItemStack> createStacks(ItemCurrencyPrice price) {
        List<ItemStack> stacks = new ArrayList<>();
        if (price == null) {
            return stacks;
        }
        for (ItemCurrencyPrice.Entry entry : price.getEntries()) {
            int remaining = entry.getAmount();
            // Amounts are split into full stacks, so 70 of a 64-stack item gives 64 and 6. The
            // floor of 1 keeps the loop finite if the reported maximum is zero or less.
            int maxStackSize = Math.max(1, entry.asItemStack(1).getMaxStackSize());
            while (remaining > 0) {
                int stackAmount = Math.min(maxStackSize, remaining);
                stacks.add(entry.asItemStack(stackAmount));
                remaining -= stackAmount;
            }
        }
        return stacks;
    }

    private static int count(Player player, ItemStack template) {
        if (player == null || template == null) {
            return 0;
        }
        int total = 0;
        PlayerInventory inventory = player.getInventory();
        for (ItemStack item : inventory.getStorageContents()) {
            if (item != null && item.isSimilar(template)) {
                total += item.getAmount();
            }
        }
        return total;
    }

    private static Map<ItemStack, Integer> getRequiredAmounts(ItemCurrencyPrice price) {
        Map<ItemStack, Integer> required = new LinkedHashMap<>();
        if (price == null) {
            return required;
        }
        for (ItemCurrencyPrice.Entry entry : price.getEntries()) {
            // Keyed by the one-count stack through ItemStack equality, with LinkedHashMap keeping
            // entry order. addExact throws on int overflow, which the price factories already rule
            // out by capping the total.
            required.merge(entry.asItemStack(1), entry.getAmount(), Math::addExact);
        }
        return required;
    }
}
