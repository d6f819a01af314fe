/*
 * The plugin's public facade. Queries return Optionals or Lists straight away, while every command
 * (grant, claim, rename, call, stable, store, restore, open menu) returns a CompletableFuture of
 * OperationResult, so callers have to wait for completion before they read the status. Bukkit
 * player and plugin objects identify who acts. Callers obtain an implementation through
 * NobleSteedsApiProvider.
 */
package com.telvetor.noblesteeds.api;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Command/query facade registered as a Bukkit service. */
public interface NobleSteedsApi {

    /**
     * An interface String constant is a compile-time constant, so callers compile its value into
     * their own classes. Compare it with version() at runtime instead.
     */
    String API_VERSION = "1.0";

    String version();

    Set<String> capabilities();

    Optional<MountSnapshot> mount(UUID mountId);

    List<MountSnapshot> mounts(UUID owner);

    List<PendingMountReward> pendingRewards(UUID recipient);

    List<ApiViews.Listing> listings();

    List<ApiViews.ShopEntry> shopEntries();

    List<ApiViews.Payout> payouts(UUID seller);

    List<ApiViews.Stable> stables(UUID owner);

    Optional<ApiViews.Lineage> lineage(UUID mountId);

    /**
     * The caller's Plugin is passed along with the request. The outcome is read from
     * OperationResult.status, and any failure comes back as a status rather than an exception.
     */
    CompletableFuture<OperationResult> grantMount(Plugin caller, RewardRequest request);

    CompletableFuture<OperationResult> claimReward(Player player, UUID rewardId, MountDestination destination);

    CompletableFuture<OperationResult> rename(Player player, UUID mountId, String name);

    CompletableFuture<OperationResult> call(Player player, UUID mountId);

    CompletableFuture<OperationResult> sendToStable(Player player, UUID mountId);

    CompletableFuture<OperationResult> store(Player player, UUID mountId);

    CompletableFuture<OperationResult> restore(Player player, UUID mountId);

    CompletableFuture<OperationResult> openMenu(Player player, Menu menu);

    String placeholder(UUID player, String identifier);

    enum Menu {ACTIVE, STORAGE, MARKET, SHOP, REWARDS}
}
