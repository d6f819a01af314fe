package com.telvetor.noblesteeds.economy;

import com.telvetor.noblesteeds.NobleSteedsPlugin;

import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Lazy integration with Vault's economy. Without Vault every money check fails quietly: nothing
 * is charged or paid and prices are formatted as "$1,234.50".
 */
public final class EconomyHook {

    private final NobleSteedsPlugin plugin;
    /**
     * The Vault Economy provider, held untyped so this class loads without Vault.
     */
    private Object economy;

    public EconomyHook(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Resolves the economy provider again; called at startup and on every reload. Vault types are
     * touched only when the Vault plugin is enabled.
     */
    public void hook() {
        economy = null;
        Plugin vault = Bukkit.getPluginManager().getPlugin("Vault");
        if (vault == null || !vault.isEnabled()) {
            return;
        }
        try {
            economy = Adapter.find(plugin);
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().warning("Vault economy could not be hooked: " + exception.getClass().getSimpleName());
        }
    }

    public boolean isAvailable() {
        return economy != null;
    }

    /**
     * Money prices need a Vault economy.
     */
    public boolean isVaultCurrencyEnabled() {
        return isAvailable();
    }

    /**
     * The market needs at least one currency: Vault money or item currency.
     */
    public boolean isMarketUsable() {
        return isVaultCurrencyEnabled() || plugin.getConfig().getBoolean("item-currency.enabled", false);
    }

    public boolean has(Player player, double amount) {
        return isAvailable() && player != null && Adapter.has(economy, player, amount);
    }

    public boolean withdraw(Player player, double amount) {
        return isAvailable() && player != null && Adapter.withdraw(economy, player, amount);
    }

    /**
     * Pays an online or offline player. Returns false instead of throwing, so the sale ledger can
     * keep a payout for a later retry.
     */
    public boolean deposit(UUID uuid, String name, double amount) {
        if (!isAvailable() || uuid == null) {
            return false;
        }
        try {
            return Adapter.deposit(economy, Bukkit.getOfflinePlayer(uuid), amount);
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().warning("Vault deposit to " + name + " failed: " + exception.getClass().getSimpleName());
            return false;
        }
    }

    public String format(double amount) {
        return isAvailable() ? Adapter.format(economy, amount) : String.format("$%,.2f", amount);
    }

    /**
     * The economy's plural currency name, else its singular name, else "money".
     */
    public String currencyLabel(Player player) {
        String label = isAvailable() ? Adapter.currencyName(economy) : null;
        return label == null || label.isBlank() ? "money" : label;
    }

    /**
     * Holds every direct reference to Vault types. It is reached only after Vault was found
     * enabled, so those classes are loaded only when the plugin is present.
     */
    private static final class Adapter {
        private static Object find(NobleSteedsPlugin plugin) {
            RegisteredServiceProvider<Economy> registration =
                    plugin.getServer().getServicesManager().getRegistration(Economy.class);
            return registration == null ? null : registration.getProvider();
        }

        private static boolean has(Object economy, OfflinePlayer player, double amount) {
            return ((Economy) economy).has(player, amount);
        }

        private static boolean withdraw(Object economy, OfflinePlayer player, double amount) {
            return ((Economy) economy).withdrawPlayer(player, amount).transactionSuccess();
        }

        private static boolean deposit(Object economy, OfflinePlayer player, double amount) {
            return ((Economy) economy).depositPlayer(player, amount).transactionSuccess();
        }

        private static String format(Object economy, double amount) {
            return ((Economy) economy).format(amount);
        }

        private static String currencyName(Object economy) {
            String plural = ((Economy) economy).currencyNamePlural();
            return plural == null || plural.isBlank() ? ((Economy) economy).currencyNameSingular() : plural;
        }
    }
}
