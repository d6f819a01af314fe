// Stand-in: Vault's EconomyResponse (written for this project from the plugin's calls; not the real API).
package net.milkbowl.vault.economy;

public class EconomyResponse {
    public enum ResponseType { SUCCESS, FAILURE }

    public final ResponseType type;

    public EconomyResponse(ResponseType type) { this.type = type; }

    public boolean transactionSuccess() { return type == ResponseType.SUCCESS; }
}
