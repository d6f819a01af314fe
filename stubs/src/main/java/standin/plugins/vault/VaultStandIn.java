// Stand-in: the Vault plugin with an in-memory economy (written for this project from the plugin's calls; not the real API).
package standin.plugins.vault;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import standin.server.StandInPlugin;
import standin.server.StandInServer;

/** Registers an economy that keeps one balance per player UUID (default 0). */
public class VaultStandIn extends StandInPlugin {
    private final Bank bank = new Bank();

    public VaultStandIn(StandInServer server) {
        super(server, "Vault", "1.7.3");
    }

    @Override
    public void onEnable() { getServer().getServicesManager().register(Economy.class, bank, this, ServicePriority.Normal); }

    public Bank getEconomy() { return bank; }

    public static final class Bank implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        public double getBalance(UUID id) { return balances.getOrDefault(id, 0.0); }

        public void setBalance(UUID id, double amount) { balances.put(id, amount); }

        @Override public String currencyNamePlural() { return "Dollars"; }
        @Override public String currencyNameSingular() { return "Dollar"; }

        @Override public String format(double amount) {
            return String.format(Locale.ROOT, "%,.2f %s", amount, amount == 1.0 ? currencyNameSingular() : currencyNamePlural());
        }

        @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player.getUniqueId()) >= amount; }

        @Override public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player.getUniqueId());
            if (amount < 0 || balance < amount) return new EconomyResponse(ResponseType.FAILURE);
            setBalance(player.getUniqueId(), balance - amount);
            return new EconomyResponse(ResponseType.SUCCESS);
        }

        @Override public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return new EconomyResponse(ResponseType.FAILURE);
            setBalance(player.getUniqueId(), getBalance(player.getUniqueId()) + amount);
            return new EconomyResponse(ResponseType.SUCCESS);
        }
    }
}
