/*
 * Handles the plugin's player and admin chat commands for claimed mounts, along with their tab
 * completion. Both onCommand and onTabComplete first pass the typed words through
 * CommandSyntax.normalize. The "nsa" command is treated as the "admin" subcommand by putting
 * "admin" in front before normalizing. executeCanonical then dispatches on the first canonical
 * word to one handler per subcommand. Each handler checks its own permission, requires a player
 * where needed, and answers with LanguageManager message keys whose placeholders are replaced
 * inline. Calls and stable sends run an asynchronous teleport whose result is finished on the main
 * thread. The only state kept here is pendingRevives, which links a paid revive request to a later
 * "revive confirm".
 */
package com.telvetor.noblesteeds.command;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.currency.ItemCurrencyPrice;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.economy.ReviveCostCalculator;
import com.telvetor.noblesteeds.language.CommandSyntax;
import com.telvetor.noblesteeds.language.HelpMenu;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.rarity.HorseStatsSnapshot;
import com.telvetor.noblesteeds.shop.ShopItem;
import com.telvetor.noblesteeds.storage.StorageConversionManager;
import com.telvetor.noblesteeds.storage.StorageSettings;
import com.telvetor.noblesteeds.storage.StorageType;
import com.telvetor.noblesteeds.util.BreedingQualityUtil;
import com.telvetor.noblesteeds.util.ColorUtil;
import com.telvetor.noblesteeds.util.HorseEntityUtil;
import com.telvetor.noblesteeds.util.HorseStatEditUtil;
import com.telvetor.noblesteeds.util.ItemStackBase64Util;
import com.telvetor.noblesteeds.util.MountNameUtil;
import com.telvetor.noblesteeds.util.MountSpawnProtectionBypass;
import com.telvetor.noblesteeds.util.MountVariantUtil;
import com.telvetor.noblesteeds.util.PlayerLookupUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class NobleSteedsCommand implements CommandExecutor, TabCompleter {
    private final NobleSteedsPlugin plugin;
    /**
     * One pending paid revive per player UUID. A new quote from handleRevive overwrites an older
     * one, and "revive confirm" removes the entry before validating, so each quote can be
     * confirmed at most once. The map is concurrent, but only the command and tab-complete paths
     * touch it.
     */
    private final Map<UUID, PendingRevive> pendingRevives = new ConcurrentHashMap<>();

    public NobleSteedsCommand(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A fresh CommandSyntax is built per command. normalize rewrites the typed words into the
        // canonical subcommand words that executeCanonical compares against, so every handler
        // below only ever sees canonical input.
        CommandSyntax syntax = new CommandSyntax(this.plugin);
        // For "/nsa", "admin" is prepended so normalization sees the same shape as the main
        // command's "admin ..." branch. It is then stripped again because executeCanonical re-adds
        // it. For example, "/nsa spawn --s 50" becomes ["admin","spawn","--s","50"], is
        // normalized, and is passed on as ["spawn","--s","50"].
        if (command.getName().equalsIgnoreCase("nsa")) {
            String[] expanded = new String[args.length + 1];
            expanded[0] = "admin";
            System.arraycopy(args, 0, expanded, 1, args.length);
            String[] canonical = syntax.normalize(sender, expanded);
            return this.executeCanonical(sender, command, label, java.util.Arrays.copyOfRange(canonical, 1, canonical.length));
        }
        return this.executeCanonical(sender, command, label, syntax.normalize(sender, args));
    }

    private boolean executeCanonical(CommandSender sender, Command command, String label, String[] args) {
        // Re-adds "admin" for the "nsa" command, so handleAdmin always receives args[0] == "admin"
        // and indexes its subcommand at args[1], whichever command was typed.
        if (command.getName().equalsIgnoreCase("nsa")) {
            String[] expanded = new String[args.length + 1];
            expanded[0] = "admin";
            System.arraycopy(args, 0, expanded, 1, args.length);
            args = expanded;
        }
        LanguageManager language = this.plugin.getLanguageManager();
        // The base permission gates every subcommand, including help. A sender without it never
        // reaches any handler below.
        if (!sender.hasPermission("noblesteeds.command")) {
            sender.sendMessage(language.getPrefixed(sender, "general.no-permission"));
            return true;
        }

        // A bare command with no words shows the first help page rather than an error.
        if (args.length == 0) {
            this.sendHelp(sender, 1);
            return true;
        }



        // Named stable groups kept in mount records: "stables" or "stables list" lists them, "save
        // <name>" stores one at the player, "delete <name>" removes one, and "assign <horse>
        // <name>" links a horse to a group. Argument counts must match exactly. For example,
        // "stables save barn extra" has four words and falls through to the stables help message.
        if (args[0].equalsIgnoreCase("stables")) {
            Player player = this.requirePlayer(sender);
            if (player == null) return true;
            if (!player.hasPermission("noblesteeds.stable")) { player.sendMessage(language.getPrefixed(player, "general.no-permission")); return true; }
            try {
                // The stable names are joined with ", ", so a player with no saved stables gets
                // the list message with an empty replacement.
                if (args.length == 1 || args[1].equalsIgnoreCase("list")) player.sendMessage(language.getPrefixed(player, "release.stable-list").replace("%stables%", String.join(", ", this.plugin.getMountRecords().stables(player.getUniqueId()))));
                else if (args.length == 3 && args[1].equalsIgnoreCase("save")) { this.plugin.getMountRecords().saveStable(player, args[2]); player.sendMessage(language.getPrefixed(player, "release.stable-saved")); }
                else if (args.length == 3 && args[1].equalsIgnoreCase("delete")) player.sendMessage(language.getPrefixed(player, this.plugin.getMountRecords().deleteStable(player.getUniqueId(), args[2]) ? "release.stable-deleted" : "release.invalid-input"));
                else if (args.length == 4 && args[1].equalsIgnoreCase("assign")) {
                    // Assignment only works on the player's own horse, looked up by the same
                    // identifier used elsewhere. A missing horse or a false result from assign
                    // both produce the invalid-input message. IllegalArgumentException from the
                    // records layer is caught below and reported the same way.
                    ClaimedHorse assigned = this.plugin.getHorseStorageManager().getHorseByOwnerAndIdentifier(player.getUniqueId(), args[2]);
                    player.sendMessage(language.getPrefixed(player, assigned != null && this.plugin.getMountRecords().assign(player, assigned, args[3]) ? "release.stable-assigned" : "release.invalid-input"));
                } else player.sendMessage(language.getPrefixed(player, "release.help-stables"));
            } catch (IllegalArgumentException exception) { player.sendMessage(language.getPrefixed(player, "release.invalid-input")); }
            return true;
        }

        // An optional second word picks the help page. parseHelpPage turns bad or low input into
        // page 1.
        if (args[0].equalsIgnoreCase("help")) {
            int requestedPage = 1;
            if (args.length >= 2) {
                requestedPage = this.parseHelpPage(args[1]);
            }

            this.sendHelp(sender, requestedPage);
            return true;
        }

        // "manage" and "myhorses" are two spellings that open the same owned-horses menu.
        if (args[0].equalsIgnoreCase("manage") || args[0].equalsIgnoreCase("myhorses")) {
            this.handleManage(sender);
            return true;
        }

        if (args[0].equalsIgnoreCase("info")) {
            this.handleInfo(sender);
            return true;
        }

        if (args[0].equalsIgnoreCase("claim")) {
            this.handleClaim(sender, args);
            return true;
        }

        if (args[0].equalsIgnoreCase("call")) {
            this.handleCall(sender, args);
            return true;
        }

        if (args[0].equalsIgnoreCase("give")) {
            this.handleGive(sender, args);
            return true;
        }

        if (args[0].equalsIgnoreCase("receive")) {
            this.handleReceive(sender, args);
            return true;
        }

        if (args[0].equalsIgnoreCase("rename")) {
            this.handleRename(sender, args);
            return true;
        }

        if (args[0].equalsIgnoreCase("set")) {
            this.handleSet(sender, args);
            return true;
        }

        if (args[0].equalsIgnoreCase("revive")) {
            this.handleRevive(sender, args);
            return true;
        }

        if (args[0].equalsIgnoreCase("market")) {
            this.handleMarket(sender, args);
            return true;
        }

        if (args[0].equalsIgnoreCase("shop")) {
            this.handleShop(sender);
            return true;
        }

        if (args[0].equalsIgnoreCase("storage")) {
            this.handleStorage(sender);
            return true;
        }

        if (args[0].equalsIgnoreCase("stable")) {
            this.handleStable(sender, args);
            return true;
        }

        if (args[0].equalsIgnoreCase("admin")) {
            this.handleAdmin(sender, args);
            return true;
        }

        // A top-level "reload" is answered as an unknown command with the first help page. Only
        // "admin reload" actually reloads.
        if (args[0].equalsIgnoreCase("reload")) {
            sender.sendMessage(language.getPrefixed(sender, "general.unknown-command"));
            this.sendHelp(sender, 1);
            return true;
        }

        // Any word not matched above reaches here and gets the unknown-command message followed by
        // help page 1.
        sender.sendMessage(language.getPrefixed(sender, "general.unknown-command"));
        this.sendHelp(sender, 1);
        return true;
    }

    /**
     * The permission is checked before requirePlayer, so a console without the permission sees
     * no-permission rather than the player-only message.
     */
    private void handleManage(CommandSender sender) {
        LanguageManager language = this.plugin.getLanguageManager();

        if (!sender.hasPermission("noblesteeds.manage")) {
            sender.sendMessage(language.getPrefixed(sender, "general.no-permission"));
            return;
        }

        Player player = this.requirePlayer(sender);
        if (player == null) {
            return;
        }

        this.plugin.getMyHorsesMenu().open(player);
    }

    /**
     * Needs the info permission, a player sender, rarity enabled in config (default true), and the
     * player riding a supported mount. Each failed check sends its own message and stops.
     */
    private void handleInfo(CommandSender sender) {
        LanguageManager language = this.plugin.getLanguageManager();
        if (!sender.hasPermission("noblesteeds.info")) { sender.sendMessage(language.getPrefixed(sender, "general.no-permission")); return; }
        Player player = this.requirePlayer(sender);
        if (player == null) return;
        if (!this.plugin.getConfig().getBoolean("rarity.enabled", true)) { player.sendMessage(language.getPrefixed(sender, "horse.rarity-disabled")); return; }
        AbstractHorse mount = this.getMountedHorse(player);
        if (mount == null) { player.sendMessage(language.getPrefixed(sender, "horse.must-ride-horse")); return; }
        this.sendMountInfoChat(player, mount);
    }

    /**
     * Prints the ridden mount's stats as chat lines. The rarity snapshot is calculated fresh from
     * the live entity. The claim record is only used for breeding quality, and breeding quality is
     * only shown for mount types that MountVariantUtil marks as eligible.
     */
    private void sendMountInfoChat(Player player, AbstractHorse horse) {
        LanguageManager language = this.plugin.getLanguageManager();
        HorseStatsSnapshot snapshot = this.plugin.getRarityCalculator().calculate(horse);
        ClaimedHorse claimed = this.plugin.getHorseStorageManager().getClaimedHorse(horse.getUniqueId());

        player.sendMessage(language.get(player, "info.separator"));
        player.sendMessage(language.get(player, "info.title"));
        player.sendMessage(language.get(player, "info.name").replace("%name%", this.getMountDisplayName(horse)));
        player.sendMessage(language.get(player, "info.type").replace("%type%", MountVariantUtil.getMountType(horse)));
        player.sendMessage(language.get(player, "info.variant").replace("%variant%", MountVariantUtil.getVariantName(horse)));
        player.sendMessage(language.get(player, "info.rarity").replace("%rarity%", snapshot.getRarityDisplayName()));
        player.sendMessage(language.get(player, "info.overall").replace("%bar%", this.buildBar(snapshot.getOverallScore(), "§e")));
        player.sendMessage(language.get(player, "info.speed").replace("%bar%", this.buildBar(snapshot.getSpeedRating(), "§b")));
        player.sendMessage(language.get(player, "info.jump").replace("%bar%", this.buildBar(snapshot.getJumpRating(), "§a")));
        player.sendMessage(language.get(player, "info.health").replace("%bar%", this.buildBar(snapshot.getHealthRating(), "§c")));

        if (MountVariantUtil.isBreedingQualityEligible(horse)) {
            // An unclaimed horse has no stored breeding quality, so the value lives in a tag on
            // the entity. The first /info generates and tags it, and later /info calls and a later
            // claim read the same value instead of rolling a new one.
            if (claimed == null) {
                OptionalDouble taggedQuality = BreedingQualityUtil.getTaggedQuality(this.plugin, horse);
                double unclaimedQuality;
                if (taggedQuality.isPresent()) {
                    unclaimedQuality = taggedQuality.getAsDouble();
                } else {
                    unclaimedQuality = BreedingQualityUtil.generate(this.plugin);
                    BreedingQualityUtil.setTaggedQuality(this.plugin, horse, unclaimedQuality);
                }
                player.sendMessage(language.get(player, "info.breeding-quality").replace("%bar%", this.buildBar(unclaimedQuality, "§d")));
            } else {
                player.sendMessage(language.get(player, "info.breeding-quality").replace("%bar%", this.buildBar(claimed.getBreedingQuality(), "§d")));
            }
        }

        player.sendMessage(language.get(player, "info.separator"));
    }

    /**
     * Draws a ten-cell bar in legacy color codes. The value is clamped to 0..100, divided by 10
     * and rounded. For example, 67.4 gives 6.74, which rounds to 7 filled cells and 3 empty ones.
     * Input of -5 gives 0 filled and 150 gives 10 filled, so filled plus empty is always 10.
     */
    private String buildBar(double value, String filledColor) {
        int barLength = 10;
        int filled = (int) Math.round(Math.max(0.0D, Math.min(100.0D, value)) / 10.0D);
        int empty = barLength - filled;
        return "§8[" + filledColor + this.repeat("■", filled) + "§7" + this.repeat("□", empty) + "§8]";
    }

    /**
     * Concatenates value count times. A count of zero or less yields an empty string.
     */
    private String repeat(String value, int count) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < count; index++) {
            builder.append(value);
        }

        return builder.toString();
    }

    /**
     * A custom name that is null, empty or only whitespace falls back to the fixed text "Unnamed
     * Mount".
     */
    private String getMountDisplayName(AbstractHorse horse) {
        if (horse.getCustomName() != null && !horse.getCustomName().trim().isEmpty()) {
            return horse.getCustomName();
        }

        return "Unnamed Mount";
    }

    /**
     * Claims the ridden mount into the player's first free slot. The checks run in a fixed order:
     * permission, player, rarity enabled, riding, supported type, adult, tamed, vanilla owner,
     * existing claim, then free slot. Only after all of them pass is the claim stored and the name
     * applied.
     */
    private void handleClaim(CommandSender sender, String[] args) {
        LanguageManager language = this.plugin.getLanguageManager();

        if (!sender.hasPermission("noblesteeds.claim")) {
            sender.sendMessage(language.getPrefixed(sender, "general.no-permission"));
            return;
        }

        Player player = this.requirePlayer(sender);
        if (player == null) {
            return;
        }

        if (!this.plugin.getConfig().getBoolean("rarity.enabled", true)) {
            player.sendMessage(language.getPrefixed(sender, "horse.rarity-disabled"));
            return;
        }

        AbstractHorse horse = this.getMountedHorse(player);
        if (horse == null) {
            player.sendMessage(language.getPrefixed(sender, "horse.must-ride-horse"));
            return;
        }

        if (!MountVariantUtil.isSupported(horse.getType())) {
            player.sendMessage(language.getPrefixed(sender, "horse.unsupported-mount"));
            return;
        }

        if (!horse.isAdult()) {
            player.sendMessage(language.getPrefixed(sender, "horse.must-be-adult"));
            return;
        }

        if (!horse.isTamed()) {
            player.sendMessage(language.getPrefixed(sender, "horse.must-be-tamed"));
            return;
        }

        // Any pending cleanup from the released-mount manager is cancelled for this horse before
        // the claim. The manager may be absent, hence the null guard.
        if (this.plugin.getReleasedMountCleanupManager() != null) {
            this.plugin.getReleasedMountCleanupManager().clearIfPending(horse);
        }

        // A tamed horse with no vanilla owner may be claimed by anyone who rides it. One with a
        // vanilla owner may only be claimed by that owner.
        AnimalTamer vanillaOwner = horse.getOwner();
        if (vanillaOwner != null && !vanillaOwner.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(language.getPrefixed(sender, "horse.not-vanilla-owner"));
            return;
        }

        // An existing claim stops the command in either case. The player's own claim reports its
        // slot, while another player's claim names the owner, or the words "another player" when
        // the record cannot be read.
        if (this.plugin.getHorseStorageManager().isClaimed(horse.getUniqueId())) {
            ClaimedHorse claimedHorse = this.plugin.getHorseStorageManager().getClaimedHorse(horse.getUniqueId());
            if (claimedHorse != null && claimedHorse.getOwnerUuid().equals(player.getUniqueId())) {
                player.sendMessage(language.getPrefixed(sender, "horse.already-claimed-slot").replace("%slot%", String.valueOf(claimedHorse.getHorseIndex())));
                return;
            }

            String ownerName = claimedHorse == null ? "another player" : claimedHorse.getOwnerName();
            player.sendMessage(language.getPrefixed(sender, "horse.claimed-by-other").replace("%owner%", ownerName));
            return;
        }

        // getFirstAvailableHorseIndex returns -1 when every slot up to the player's claim limit is
        // taken. A null result from claimHorse is reported with the same no-free-slots message.
        int claimLimit = this.plugin.getClaimLimit(player);
        int slot = this.plugin.getHorseStorageManager().getFirstAvailableHorseIndex(player.getUniqueId(), claimLimit);
        if (slot == -1) {
            player.sendMessage(language.getPrefixed(sender, "horse.no-free-slots").replace("%max%", String.valueOf(claimLimit)));
            return;
        }

        // The name is chosen before the claim is stored, following the order in buildClaimName:
        // typed words, then the health-bar hook's original name, then a random name.
        String claimName = this.buildClaimName(args, horse);
        HorseStatsSnapshot snapshot = this.plugin.getRarityCalculator().calculate(horse);
        ClaimedHorse claimedHorse = this.plugin.getHorseStorageManager().claimHorse(player, horse, snapshot, slot, claimName);
        if (claimedHorse == null) {
            player.sendMessage(language.getPrefixed(sender, "horse.no-free-slots").replace("%max%", String.valueOf(claimLimit)));
            return;
        }

        // The entity is only renamed after the storage manager has accepted the claim, so a failed
        // claim leaves the horse's visible name untouched.
        horse.setCustomName(ColorUtil.color(claimedHorse.getDisplayName()));
        horse.setCustomNameVisible(true);

        player.sendMessage(language.getPrefixed(sender, "horse.claimed-slot")
                .replace("%horse%", claimedHorse.getDisplayName())
                .replace("%slot%", String.valueOf(claimedHorse.getHorseIndex()))
                .replace("%rarity%", claimedHorse.getRarity().name())
                .replace("%count%", String.valueOf(this.plugin.getHorseStorageManager().getClaimedHorseCount(player.getUniqueId())))
                .replace("%max%", String.valueOf(claimLimit)));
        player.sendMessage(language.getPrefixed(sender, "horse.claim-manage-hint"));
    }

    /**
     * Summons a claimed horse to the player. With words after "call" they are joined as a name or
     * slot, so "call Silver Wind" looks up "Silver Wind". Without words, the favorite horse is
     * used.
     */
    private void handleCall(CommandSender sender, String[] args) {
        LanguageManager language = this.plugin.getLanguageManager();
        if (!sender.hasPermission("noblesteeds.call")) {
            sender.sendMessage(language.getPrefixed(sender, "general.no-permission"));
            return;
        }

        Player player = this.requirePlayer(sender);
        if (player == null) {
            return;
        }

        ClaimedHorse horse;
        if (args.length >= 2) {
            String identifier = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)).trim();
            horse = this.plugin.getHorseStorageManager().getHorseByOwnerAndIdentifier(player.getUniqueId(), identifier);
            if (horse == null) {
                player.sendMessage(language.getPrefixed(sender, "horse.not-found").replace("%horse%", identifier));
                return;
            }
        } else {
            horse = this.plugin.getHorseStorageManager().getFavoriteHorse(player.getUniqueId());
            if (horse == null) {
                player.sendMessage(language.getPrefixed(sender, "horse.no-favorite"));
                return;
            }
        }

        // Listed, dead, cooling-down and already-moving horses are each refused with their own
        // message before anything is moved.
        if (this.plugin.getMarketManager().isHorseListed(horse.getHorseUuid())) {
            player.sendMessage(language.getPrefixed(sender, "market.listed-call-blocked").replace("%horse%", horse.getDisplayName()));
            return;
        }
        if (!horse.isAlive()) {
            player.sendMessage(language.getPrefixed(sender, "horse.favorite-dead"));
            return;
        }

        long cooldownRemaining = this.plugin.getMountSummonCooldownRemainingMillis(player.getUniqueId());
        if (cooldownRemaining > 0L) {
            player.sendMessage(language.getPrefixed(player, "horse.call-cooldown")
                    .replace("%seconds%", this.formatCooldownSeconds(cooldownRemaining)));
            return;
        }
        if (HorseEntityUtil.isRelocating(horse.getHorseUuid())) {
            player.sendMessage(language.getPrefixed(player, "release.mount-moving"));
            return;
        }
        // The cooldown is marked before the asynchronous teleport starts, so a second call while
        // this one is still in flight is refused even if this one later fails.
        this.plugin.markMountSummonCooldown(player.getUniqueId());
        ClaimedHorse callHorse = horse;
        // The destination is copied now, so it stays where the player stood when the command ran.
        Location callLocation = player.getLocation().clone();
        // This check is handed to the teleport and re-read from storage when the move happens. The
        // player may have logged out, or the horse may have died, been stored, changed owner or
        // been listed while the chunk was loading.
        HorseEntityUtil.teleportClaimedMountAsync(this.plugin, callHorse, callLocation, () -> {
            ClaimedHorse current = this.plugin.getHorseStorageManager().getClaimedHorse(callHorse.getHorseUuid());
            return player.isOnline() && current != null && current.isAlive() && !current.isStored()
                    && current.getOwnerUuid().equals(player.getUniqueId())
                    && !this.plugin.getMarketManager().isHorseListed(current.getHorseUuid());
        }).whenComplete((spawnedHorse, throwable) -> this.plugin.getServer().getScheduler().runTask(this.plugin, () -> {
            ClaimedHorse savedHorse = this.plugin.getHorseStorageManager().getClaimedHorse(callHorse.getHorseUuid());
            // An exception, no spawned entity, a vanished record or an offline player all end
            // here. The failure message is only sent if the player is still online to read it.
            if (throwable != null || spawnedHorse == null || savedHorse == null || !player.isOnline()) {
                if (player.isOnline()) player.sendMessage(language.getPrefixed(sender, "horse.favorite-not-loaded").replace("%horse%", callHorse.getDisplayName()));
                return;
            }
            // Tame state and vanilla owner are re-applied to the entity that arrived, the
            // at-stable flag is cleared because the horse is now with the player, and the stored
            // snapshot is refreshed from the live entity.
            spawnedHorse.setTamed(true); spawnedHorse.setOwner(player);
            this.plugin.getHorseStorageManager().setAtStable(player.getUniqueId(), savedHorse.getHorseIndex(), false);
            this.plugin.getHorseStorageManager().refreshMountSnapshot(spawnedHorse);
            player.sendMessage(language.getPrefixed(sender, "horse.called").replace("%horse%", savedHorse.getDisplayName()).replace("%slot%", String.valueOf(savedHorse.getHorseIndex())));
        }));
    }

    /**
     * Offers a claimed horse to another online player. The last word is the target and everything
     * between "give" and it is the horse identifier. For example, "give Silver Wind Alex" gives
     * identifier "Silver Wind" and target "Alex". Fewer than three words, or an identifier that is
     * empty after trimming, shows the usage.
     */
    private void handleGive(CommandSender sender, String[] args) {
        LanguageManager language = this.plugin.getLanguageManager();
        if (!sender.hasPermission("noblesteeds.give")) {
            sender.sendMessage(language.getPrefixed(sender, "general.no-permission"));
            return;
        }

        Player giver = this.requirePlayer(sender);
        if (giver == null) {
            return;
        }

        if (args.length < 3) {
            giver.sendMessage(language.getPrefixed(sender, "horse.give-usage"));
            return;
        }

        String targetName = args[args.length - 1];
        String identifier = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length - 1)).trim();
        if (identifier.isEmpty()) {
            giver.sendMessage(language.getPrefixed(sender, "horse.give-usage"));
            return;
        }

        ClaimedHorse horse = this.plugin.getHorseStorageManager().getHorseByOwnerAndIdentifier(giver.getUniqueId(), identifier);
        if (horse == null) {
            giver.sendMessage(language.getPrefixed(sender, "horse.not-found").replace("%horse%", identifier));
            return;
        }

        if (this.plugin.getMarketManager().isHorseListed(horse.getHorseUuid())) {
            giver.sendMessage(language.getPrefixed(sender, "market.listed-give-blocked")
                    .replace("%horse%", horse.getDisplayName()));
            return;
        }

        // Exact name lookup first, then a case-insensitive scan of online players. Offline players
        // are never found.
        Player target = this.findOnlinePlayer(targetName);
        if (target == null) {
            giver.sendMessage(language.getPrefixed(sender, "horse.give-player-not-online").replace("%player%", targetName));
            return;
        }

        if (target.getUniqueId().equals(giver.getUniqueId())) {
            giver.sendMessage(language.getPrefixed(sender, "horse.give-self"));
            return;
        }

        // The target's free slot is checked when the offer is made. The horse itself is not moved
        // here; createOffer records it for the receiver to accept through the receive menu.
        int targetClaimLimit = this.plugin.getClaimLimit(target);
        int targetFreeSlot = this.plugin.getHorseStorageManager().getFirstAvailableHorseIndex(target.getUniqueId(), targetClaimLimit);
        if (targetFreeSlot == -1) {
            giver.sendMessage(language.getPrefixed(sender, "horse.give-target-full")
                    .replace("%player%", target.getName())
                    .replace("%max%", String.valueOf(targetClaimLimit)));
            return;
        }

        this.plugin.getPendingMountGiveManager().createOffer(giver, target, horse);
        giver.sendMessage(language.getPrefixed(sender, "horse.give-request-sent")
                .replace("%horse%", horse.getDisplayName())
                .replace("%player%", target.getName()));
        target.sendMessage(language.getPrefixed(sender, "horse.give-request-received")
                .replace("%horse%", horse.getDisplayName())
                .replace("%player%", giver.getName()));
    }

    /**
     * Only opens the menu where pending offers are accepted; any extra words are ignored.
     */
    private void handleReceive(CommandSender sender, String[] args) {
        LanguageManager language = this.plugin.getLanguageManager();
        if (!sender.hasPermission("noblesteeds.receive")) {
            sender.sendMessage(language.getPrefixed(sender, "general.no-permission"));
            return;
        }

        Player receiver = this.requirePlayer(sender);
        if (receiver == null) {
            return;
        }


        this.plugin.getReceiveMountsMenu().open(receiver);
    }

    /**
     * Renames a claimed horse. Unlike call and give, the identifier is only the single word
     * args[1], and everything after it is the new name. For example, "rename 2 Silver Wind"
     * renames slot 2 to "Silver Wind".
     */
    private void handleRename(CommandSender sender, String[] args) {
        LanguageManager language = this.plugin.getLanguageManager();
        if (!sender.hasPermission("noblesteeds.rename")) {
            sender.sendMessage(language.getPrefixed(sender, "general.no-permission"));
            return;
        }

        Player player = this.requirePlayer(sender);
        if (player == null) {
            return;
        }

        if (args.length < 3) {
            player.sendMessage(language.getPrefixed(sender, "horse.rename-usage"));
            return;
        }

        String identifier = args[1];
        String newName = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length)).trim();

        if (newName.isEmpty()) {
            player.sendMessage(language.getPrefixed(sender, "horse.rename-empty"));
            return;
        }

        ClaimedHorse horse = this.plugin.getHorseStorageManager().getHorseByOwnerAndIdentifier(player.getUniqueId(), identifier);
        if (horse == null) {
            player.sendMessage(language.getPrefixed(sender, "horse.not-found").replace("%horse%", identifier));
            return;
        }

        if (this.plugin.getMarketManager().isHorseListed(horse.getHorseUuid())) {
            player.sendMessage(language.getPrefixed(sender, "horse.rename-listed-blocked")
                    .replace("%horse%", horse.getDisplayName()));
            return;
        }

        // The length limit (default 32) counts visible characters only. Color codes are translated
        // and then stripped before measuring, so "&cRed" counts as the 3 characters of "Red".
        int maxLength = this.plugin.getConfig().getInt("horse-management.rename.max-length", 32);
        String plainName = ColorUtil.strip(ColorUtil.color(newName));

        if (plainName == null || plainName.trim().isEmpty()) {
            player.sendMessage(language.getPrefixed(sender, "horse.rename-empty"));
            return;
        }

        if (plainName.length() > maxLength) {
            player.sendMessage(language.getPrefixed(sender, "horse.rename-too-long")
                    .replace("%max%", String.valueOf(maxLength)));
            return;
        }

        // The stored name keeps its translated color codes. A null result from renameHorse is
        // reported with the same listed-blocked message as the market check above.
        String finalName = ColorUtil.color(newName);
        ClaimedHorse renamedHorse = this.plugin.getHorseStorageManager().renameHorse(player.getUniqueId(), horse.getHorseIndex(), finalName);
        if (renamedHorse == null) {
            player.sendMessage(language.getPrefixed(sender, "horse.rename-listed-blocked")
                    .replace("%horse%", horse.getDisplayName()));
            return;
        }
        // The saved name is pushed to the live entity asynchronously, so the chat reply below does
        // not wait for the chunk to load.
        HorseEntityUtil.synchronizeSavedMountNameAsync(this.plugin, renamedHorse);

        player.sendMessage(language.getPrefixed(sender, "horse.rename-success")
                .replace("%slot%", String.valueOf(renamedHorse.getHorseIndex()))
                .replace("%horse%", renamedHorse.getDisplayName()));
    }



    /**
     * Opens the shop menu only when the shop is enabled, its command is enabled (both default
     * true), and the plugin reports the shop feature usable.
     */
    private void handleShop(CommandSender sender) {
        LanguageManager language = this.plugin.getLanguageManager();
        if (!sender.hasPermission("noblesteeds.shop")) { sender.sendMessage(language.getPrefixed(sender, "general.no-permission")); return; }
        Player player = this.requirePlayer(sender);
        if (player == null) return;
        if (!this.plugin.getConfig().getBoolean("shop.enabled", true)) { player.sendMessage(language.getPrefixed(player, "shop.disabled")); return; }
        if (!this.plugin.getConfig().getBoolean("shop.command-enabled", true)) { player.sendMessage(language.getPrefixed(player, "shop.command-disabled")); return; }
        if (!this.plugin.isShopFeatureUsable()) { player.sendMessage(language.getPrefixed(player, "shop.economy-unavailable")); return; }
        this.plugin.getShopMenu().open(player);
    }

    /**
     * "market receive", or the spelling "recieve", with no further words opens the payout receive
     * menu, and that path does not check isMarketFeatureUsable. A bare "market" needs the market
     * feature to be usable. Any other second word, or extra words after "receive", is an unknown
     * command.
     */
    private void handleMarket(CommandSender sender, String[] args) {
        LanguageManager language = this.plugin.getLanguageManager();
        if (!sender.hasPermission("noblesteeds.market")) { sender.sendMessage(language.getPrefixed(sender, "general.no-permission")); return; }
        Player player = this.requirePlayer(sender);
        if (player == null) return;
        if (!this.plugin.getConfig().getBoolean("market.enabled", true)) { player.sendMessage(language.getPrefixed(player, "market.disabled")); return; }
        if (!this.plugin.getConfig().getBoolean("market.command-enabled", true)) { player.sendMessage(language.getPrefixed(player, "market.command-disabled")); return; }
        if (args.length >= 2) { if ((args[1].equalsIgnoreCase("receive") || args[1].equalsIgnoreCase("recieve")) && args.length == 2) this.plugin.getMarketItemPayoutReceiveMenu().open(player); else player.sendMessage(language.getPrefixed(player, "general.unknown-command")); }
        else { if (!this.plugin.isMarketFeatureUsable()) { player.sendMessage(language.getPrefixed(player, "market.economy-unavailable")); return; } this.plugin.getHorseMarketMenu().open(player); }
    }

    /**
     * Opens the storage menu only when storage and its command are both enabled in config; both
     * default to true.
     */
    private void handleStorage(CommandSender sender) {
        LanguageManager language = this.plugin.getLanguageManager();

        if (!sender.hasPermission("noblesteeds.storage")) {
            sender.sendMessage(language.getPrefixed(sender, "general.no-permission"));
            return;
        }

        Player player = this.requirePlayer(sender);
        if (player == null) {
            return;
        }

        if (!this.plugin.getConfig().getBoolean("horse-storage.enabled", true)) {
            player.sendMessage(language.getPrefixed(sender, "storage.disabled"));
            return;
        }

        if (!this.plugin.getConfig().getBoolean("horse-storage.command-enabled", true)) {
            player.sendMessage(language.getPrefixed(sender, "storage.command-disabled"));
            return;
        }

        this.plugin.getHorseStorageMenu().open(player);
    }

    /**
     * Sets the favorite that a bare "call" summons. The form is "set favorite <horse...>" with the
     * identifier joined from args[2] onward. Stored and listed horses are refused.
     */
    private void handleSet(CommandSender sender, String[] args) {
        LanguageManager language = this.plugin.getLanguageManager();

        if (!sender.hasPermission("noblesteeds.favorite")) {
            sender.sendMessage(language.getPrefixed(sender, "general.no-permission"));
            return;
        }

        Player player = this.requirePlayer(sender);
        if (player == null) {
            return;
        }

        if (args.length < 3 || !args[1].equalsIgnoreCase("favorite")) {
            player.sendMessage(language.getPrefixed(sender, "horse.favorite-usage"));
            return;
        }

        String identifier = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length)).trim();
        if (identifier.isEmpty()) {
            player.sendMessage(language.getPrefixed(sender, "horse.favorite-usage"));
            return;
        }

        ClaimedHorse horse = this.plugin.getHorseStorageManager().getHorseByOwnerAndIdentifier(player.getUniqueId(), identifier);
        if (horse == null) {
            player.sendMessage(language.getPrefixed(sender, "horse.not-found").replace("%horse%", identifier));
            return;
        }

        if (horse.isStored()) {
            player.sendMessage(language.getPrefixed(sender, "storage.restore-failed"));
            return;
        }

        if (this.plugin.getMarketManager().isHorseListed(horse.getHorseUuid())) {
            player.sendMessage(language.getPrefixed(sender, "market.listed-management-blocked")
                    .replace("%horse%", horse.getDisplayName()));
            return;
        }
        this.plugin.getHorseStorageManager().setFavoriteHorse(player.getUniqueId(), horse.getHorseIndex());
        // The favorite is read back after being set, and that record, not the looked-up one, is
        // used for the reply. A null here means the change did not take effect.
        ClaimedHorse favoriteHorse = this.plugin.getHorseStorageManager().getFavoriteHorse(player.getUniqueId());

        if (favoriteHorse == null) {
            player.sendMessage(language.getPrefixed(sender, "horse.favorite-failed"));
            return;
        }

        player.sendMessage(language.getPrefixed(sender, "horse.favorite-updated")
                .replace("%horse%", favoriteHorse.getDisplayName())
                .replace("%slot%", String.valueOf(favoriteHorse.getHorseIndex())));
    }

    /**
     * Revives a dead claimed horse. When revive cost is disabled (the default), the horse is
     * revived at once. Otherwise the cost is quoted, the balance is checked, and the request is
     * parked in pendingRevives until "revive confirm", which charges inside completeRevive.
     */
    private void handleRevive(CommandSender sender, String[] args) {
        LanguageManager language = this.plugin.getLanguageManager();
        if (!sender.hasPermission("noblesteeds.revive")) { sender.sendMessage(language.getPrefixed(sender, "general.no-permission")); return; }
        Player player = this.requirePlayer(sender); if (player == null) return;
        if (!this.plugin.getConfig().getBoolean("horse-management.revive.enabled", true)) { player.sendMessage(language.getPrefixed(sender, "horse.revive-disabled")); return; }
        // "confirm" is tested before identifier lookup, so that word is always taken as
        // confirmation rather than a horse name. The pending entry is removed first, so a failed
        // confirmation still needs a fresh request.
        if (args.length >= 2 && args[1].equalsIgnoreCase("confirm")) {
            PendingRevive pending = this.pendingRevives.remove(player.getUniqueId());
            if (pending == null) { player.sendMessage(language.getPrefixed(sender, "horse.revive-no-pending")); return; }
            ClaimedHorse horse = this.plugin.getHorseStorageManager().getClaimedHorse(pending.getHorseUuid());
            // The parked request is re-validated against current storage. Ownership, listing and
            // storage state may have changed since the quote was given.
            if (horse == null || !horse.getOwnerUuid().equals(player.getUniqueId())) { player.sendMessage(language.getPrefixed(sender, "horse.revive-failed")); return; }
            if (this.plugin.getMarketManager().isHorseListed(horse.getHorseUuid())) { player.sendMessage(language.getPrefixed(sender, "market.listed-management-blocked").replace("%horse%", horse.getDisplayName())); return; }
            if (horse.isStored()) { player.sendMessage(language.getPrefixed(sender, "storage.restore-failed")); return; }
            this.completeRevive(player, horse, true);
            return;
        }
        if (args.length < 2) { player.sendMessage(language.getPrefixed(sender, "horse.revive-usage")); return; }
        String identifier = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)).trim();
        ClaimedHorse horse = this.plugin.getHorseStorageManager().getHorseByOwnerAndIdentifier(player.getUniqueId(), identifier);
        if (horse == null) { player.sendMessage(language.getPrefixed(sender, "horse.not-found").replace("%horse%", identifier)); return; }
        if (this.plugin.getMarketManager().isHorseListed(horse.getHorseUuid())) { player.sendMessage(language.getPrefixed(sender, "market.listed-management-blocked").replace("%horse%", horse.getDisplayName())); return; }
        if (horse.isStored()) { player.sendMessage(language.getPrefixed(sender, "storage.restore-failed")); return; }
        if (horse.isAlive()) { player.sendMessage(language.getPrefixed(sender, "horse.already-alive")); return; }
        // With cost disabled, completeRevive is called without charging, and the economy hook is
        // never consulted.
        boolean reviveCostEnabled = this.plugin.getConfig().getBoolean("horse-management.revive.cost.enabled", false);
        if (!reviveCostEnabled) {
            this.completeRevive(player, horse, false);
            return;
        }
        double cost = ReviveCostCalculator.calculate(this.plugin, horse);
        if (!this.plugin.getEconomyHook().isAvailable()) { player.sendMessage(language.getPrefixed(sender, "horse.revive-economy-unavailable")); return; }
        // A balance below the quote stops here, before anything is parked, so an unaffordable
        // revive never becomes pending.
        if (!this.plugin.getEconomyHook().has(player, cost)) { player.sendMessage(language.getPrefixed(sender, "horse.revive-insufficient-funds").replace("%cost%", this.plugin.getEconomyHook().format(cost))); return; }
        this.pendingRevives.put(player.getUniqueId(), new PendingRevive(horse.getHorseUuid(), cost));
        player.sendMessage(language.getPrefixed(sender, "horse.revive-confirm-required").replace("%horse%", horse.getDisplayName()).replace("%cost%", this.plugin.getEconomyHook().format(cost)));
    }

    /**
     * Brings a dead claimed horse back near the player, charging when asked. A record marked dead
     * whose entity is still loaded and alive is resynced to alive without spawning or charging. On
     * the charged path, money is withdrawn before spawning and deposited back if the spawn or the
     * record update fails.
     */
    private void completeRevive(Player player, ClaimedHorse horse, boolean chargePlayer) {
        LanguageManager language = this.plugin.getLanguageManager();

        if (horse.isAlive()) {
            player.sendMessage(language.getPrefixed(player, "horse.already-alive"));
            return;
        }
        // findLoadedMount is used to catch a record that says dead while a live entity still
        // exists. The snapshot and alive flag are corrected from that entity and nothing new is
        // spawned.
        AbstractHorse activeHorse = HorseEntityUtil.findLoadedMount(horse, true);
        if (activeHorse != null && !activeHorse.isDead()) {
            this.plugin.getHorseStorageManager().refreshMountSnapshot(activeHorse);
            this.plugin.getHorseStorageManager().setAlive(player.getUniqueId(), horse.getHorseIndex(), true);
            player.sendMessage(language.getPrefixed(player, "horse.already-alive"));
            return;
        }

        boolean paid = false;
        // The record is re-read so the charge and slot come from current storage. The cost is
        // recalculated from it here; the amount quoted in PendingRevive is not used.
        ClaimedHorse current = this.plugin.getHorseStorageManager().getClaimedHorse(horse.getHorseUuid());
        if (current == null || !current.getOwnerUuid().equals(player.getUniqueId())) { player.sendMessage(this.plugin.getLanguageManager().getPrefixed(player, "horse.revive-failed")); return; }
        horse = current; double cost = ReviveCostCalculator.calculate(this.plugin, horse);
        // has is checked before withdraw, and a false withdraw is reported separately, so paid
        // becomes true only after money actually left the account.
        if (chargePlayer) {
            if (!this.plugin.getEconomyHook().isAvailable()) { player.sendMessage(this.plugin.getLanguageManager().getPrefixed(player, "horse.revive-economy-unavailable")); return; }
            if (!this.plugin.getEconomyHook().has(player, cost)) { player.sendMessage(this.plugin.getLanguageManager().getPrefixed(player, "horse.revive-insufficient-funds").replace("%cost%", this.plugin.getEconomyHook().format(cost))); return; }
            if (!this.plugin.getEconomyHook().withdraw(player, cost)) { player.sendMessage(this.plugin.getLanguageManager().getPrefixed(player, "horse.revive-payment-failed")); return; }
            paid = true;
        }
        AbstractHorse revived = HorseEntityUtil.spawnRevivedHorse(player, horse, player.getLocation());
        // A failed spawn refunds the withdrawn cost when one was taken.
        if (revived == null) { if (paid) this.plugin.getEconomyHook().deposit(player.getUniqueId(), player.getName(), cost); player.sendMessage(this.plugin.getLanguageManager().getPrefixed(player, "horse.revive-failed")); return; }
        ClaimedHorse updated = this.plugin.getHorseStorageManager().replaceHorseEntity(player.getUniqueId(), horse.getHorseIndex(), revived);
        // If the record cannot be pointed at the new entity, that entity is removed and the cost
        // refunded, so no unrecorded horse stays in the world.
        if (updated == null) { revived.remove(); if (paid) this.plugin.getEconomyHook().deposit(player.getUniqueId(), player.getName(), cost); player.sendMessage(this.plugin.getLanguageManager().getPrefixed(player, "horse.revive-failed")); return; }
        player.sendMessage(this.plugin.getLanguageManager().getPrefixed(player, "horse.revived").replace("%horse%", updated.getDisplayName()).replace("%slot%", String.valueOf(updated.getHorseIndex())));
        if (paid) player.sendMessage(this.plugin.getLanguageManager().getPrefixed(player, "horse.revive-paid").replace("%cost%", this.plugin.getEconomyHook().format(cost)));
    }

    /**
     * Holds one parked revive: the horse UUID and the cost quoted when it was requested.
     */
    private static final class PendingRevive {
        private final java.util.UUID horseUuid;
        private final double cost;
        private PendingRevive(java.util.UUID horseUuid, double cost) { this.horseUuid = horseUuid; this.cost = cost; }
        private java.util.UUID getHorseUuid() { return horseUuid; }
        private double getCost() { return cost; }
    }

    /**
     * Manages a horse's own stable point: "stable set|send|unset <horse>" and "stable auto <horse>
     * on|off". The identifier is the single word args[2]. Listed and stored horses are refused for
     * every action before it is chosen.
     */
    private void handleStable(CommandSender sender, String[] args) {
        LanguageManager language = this.plugin.getLanguageManager();
        if (!sender.hasPermission("noblesteeds.stable")) {
            sender.sendMessage(language.getPrefixed(sender, "general.no-permission"));
            return;
        }
        Player player = this.requirePlayer(sender); if (player == null) return;
        if (args.length < 3) {
            player.sendMessage(language.getPrefixed(sender, "horse.stable-usage"));
            return;
        }
        String action = args[1].toLowerCase(); String identifier = args[2];
        ClaimedHorse horse = this.plugin.getHorseStorageManager().getHorseByOwnerAndIdentifier(player.getUniqueId(), identifier);
        if (horse == null) { player.sendMessage(language.getPrefixed(sender, "horse.not-found").replace("%horse%", identifier)); return; }
        if (this.plugin.getMarketManager().isHorseListed(horse.getHorseUuid())) { player.sendMessage(language.getPrefixed(sender, "market.listed-management-blocked").replace("%horse%", horse.getDisplayName())); return; }
        if (horse.isStored()) { player.sendMessage(language.getPrefixed(sender, "storage.restore-failed")); return; }
        if (action.equals("set")) {
            // Setting a personal stable first clears any named-stable assignment, then records the
            // player's current location as the stable.
            this.plugin.getMountRecords().clearAssignment(horse.getHorseUuid());
            ClaimedHorse updated = this.plugin.getHorseStorageManager().setStableLocation(player.getUniqueId(), horse.getHorseIndex(), player.getLocation());
            if (updated == null) { player.sendMessage(language.getPrefixed(sender, "horse.stable-missing")); return; }
            player.sendMessage(language.getPrefixed(sender, "horse.stable-set").replace("%horse%", updated.getDisplayName()).replace("%slot%", String.valueOf(updated.getHorseIndex())));
            return;
        }
        if (action.equals("send")) { this.sendMountToStable(player, horse); return; }
        if (action.equals("unset")) {

            // Unsetting also clears the named-stable assignment and the auto-stable flag. The
            // auto-stable flag is cleared even when setStable returns null.
            this.plugin.getMountRecords().clearAssignment(horse.getHorseUuid()); ClaimedHorse updated = this.plugin.getHorseStorageManager().setStable(player.getUniqueId(), horse.getHorseIndex(), false);
            this.plugin.getAutoStableManager().clear(horse.getHorseUuid());
            if (updated == null) {
                player.sendMessage(language.getPrefixed(sender, "horse.stable-missing"));
                return;
            }

            player.sendMessage(language.getPrefixed(sender, "horse.stable-unset").replace("%horse%", horse.getDisplayName()).replace("%slot%", String.valueOf(horse.getHorseIndex())));
            return;
        }
        if (action.equals("auto")) {
            // Auto mode needs its own action permission, the feature enabled in config, a mode
            // word, and a stable already set on the horse.
            if (!this.plugin.requireAction(player, "noblesteeds.stable.auto")) return;
            if (!this.plugin.isAutoStableFeatureEnabled()) { player.sendMessage(language.getPrefixed(sender, "horse.stable-auto-disabled-config")); return; }
            if (args.length < 4) { player.sendMessage(language.getPrefixed(sender, "horse.stable-auto-usage")); return; }
            if (!horse.hasStable()) { player.sendMessage(language.getPrefixed(sender, "horse.stable-missing")); return; }
            String mode = args[3].toLowerCase();
            // toggle only flips the flag, so the current state is checked first. That makes "on"
            // and "off" idempotent: "on" for a horse that is already on changes nothing but still
            // confirms.
            if (mode.equals("on")) { if (!this.plugin.getAutoStableManager().isEnabled(horse.getHorseUuid())) this.plugin.getAutoStableManager().toggle(horse.getHorseUuid()); player.sendMessage(language.getPrefixed(sender, "horse.stable-auto-enabled").replace("%horse%", horse.getDisplayName()).replace("%slot%", String.valueOf(horse.getHorseIndex()))); return; }
            if (mode.equals("off")) { if (this.plugin.getAutoStableManager().isEnabled(horse.getHorseUuid())) this.plugin.getAutoStableManager().toggle(horse.getHorseUuid()); player.sendMessage(language.getPrefixed(sender, "horse.stable-auto-disabled").replace("%horse%", horse.getDisplayName()).replace("%slot%", String.valueOf(horse.getHorseIndex()))); return; }
            player.sendMessage(language.getPrefixed(sender, "horse.stable-auto-usage")); return;
        }
        player.sendMessage(language.getPrefixed(sender, "horse.stable-usage"));
    }

    /**
     * Teleports a living claimed horse to its saved stable coordinates and marks it as at the
     * stable. The world is looked up by its stored name, and an unloaded or missing world stops
     * the send with that name in the message.
     */
    private void sendMountToStable(Player player, ClaimedHorse horse) {
        if (!this.plugin.requireAction(player, "noblesteeds.stable.send")) return;
        LanguageManager language = this.plugin.getLanguageManager();
        if (!horse.isAlive()) { player.sendMessage(language.getPrefixed(player, "horse.stable-dead")); return; }
        if (!horse.hasStable()) { player.sendMessage(language.getPrefixed(player, "horse.stable-missing")); return; }
        World world = Bukkit.getWorld(horse.getWorldName()); if (world == null) { player.sendMessage(language.getPrefixed(player, "horse.stable-world-missing").replace("%world%", horse.getWorldName())); return; }
        if (!this.plugin.requireAction(player, "noblesteeds.stable.send")) return;
        ClaimedHorse targetHorse = horse;
        Location targetLocation = new Location(world, horse.getX(), horse.getY(), horse.getZ());
        // The same recheck pattern as call, with the extra requirement that the stable still
        // exists at the moment of the move.
        HorseEntityUtil.teleportClaimedMountAsync(this.plugin, targetHorse, targetLocation, () -> {
            ClaimedHorse current = this.plugin.getHorseStorageManager().getClaimedHorse(targetHorse.getHorseUuid());
            return player.isOnline() && current != null && current.isAlive() && !current.isStored()
                    && current.hasStable() && current.getOwnerUuid().equals(player.getUniqueId())
                    && !this.plugin.getMarketManager().isHorseListed(current.getHorseUuid());
        }).whenComplete((mount, throwable) -> this.plugin.getServer().getScheduler().runTask(this.plugin, () -> {
            ClaimedHorse updated = this.plugin.getHorseStorageManager().getClaimedHorse(targetHorse.getHorseUuid());
            if (throwable != null || mount == null || updated == null || !player.isOnline()) {
                if (player.isOnline()) player.sendMessage(language.getPrefixed(player, "horse.stable-horse-not-loaded").replace("%horse%", targetHorse.getDisplayName()));
                return;
            }
            // The at-stable flag is set only after the entity has actually arrived, and the
            // snapshot is refreshed from that entity.
            this.plugin.getHorseStorageManager().setAtStable(player.getUniqueId(), updated.getHorseIndex(), true);
            this.plugin.getHorseStorageManager().refreshMountSnapshot(mount);
            player.sendMessage(language.getPrefixed(player, "horse.sent-to-stable").replace("%horse%", updated.getDisplayName()).replace("%slot%", String.valueOf(updated.getHorseIndex())));
        }));
    }

    /**
     * Converts milliseconds to seconds with one decimal, in US locale so the separator is always a
     * dot. The 0.1 floor keeps a small remainder from showing as zero. For example, 1234 ms gives
     * "1.2" and 30 ms gives "0.1".
     */
    private String formatCooldownSeconds(long remaining) {
        double seconds = Math.max(0.1d, remaining / 1000.0d);
        return String.format(java.util.Locale.US, "%.1f", seconds);
    }

    /**
     * Spawns a new adult mount at the admin's position. Type, variant, stats and breeding quality
     * come from the tags, and anything not given is randomized; with no tags at all, the variant
     * is a random horse color. The rarity and score of the result are then reported.
     */
    private void handleSpawn(CommandSender sender, String[] args, int startIndex) {
        LanguageManager language = this.plugin.getLanguageManager();

        if (!this.hasAdminPermission(sender, "noblesteeds.admin.spawn")) {
            sender.sendMessage(language.getPrefixed(sender, "general.no-permission"));
            return;
        }

        Player player = this.requirePlayer(sender);
        if (player == null) {
            return;
        }

        AdminStatInput parsed = this.parseAdminStatInput(sender, args, startIndex, null, true);
        if (parsed == null) {
            player.sendMessage(language.getPrefixed(sender, "admin.spawn-usage"));
            return;
        }

        Location location = player.getLocation();
        // The entity type always comes from parseAdminStatInput, which accepts only types
        // MountVariantUtil supports, so the cast to AbstractHorse relies on every supported type
        // being a horse-like mount.
        AbstractHorse mount = MountSpawnProtectionBypass.runWithBypass(() -> (AbstractHorse) location.getWorld().spawnEntity(
                location,
                parsed.getEntityType()
        ));

        mount.setAdult();
        mount.setOwner(null);

        // Only skeleton and zombie horses are spawned tamed. Every other type starts untamed with
        // no owner and no custom name.
        boolean tamed = parsed.getEntityType() == org.bukkit.entity.EntityType.SKELETON_HORSE
                || parsed.getEntityType() == org.bukkit.entity.EntityType.ZOMBIE_HORSE;

        mount.setTamed(tamed);
        mount.setCustomName(null);
        mount.setCustomNameVisible(false);

        MountVariantUtil.applyVariant(mount, parsed.getEntityType().name(), parsed.getVariantName());
        HorseStatEditUtil.applyPercentStats(
                this.plugin,
                mount,
                parsed.getSpeedPercent(),
                parsed.getJumpPercent(),
                parsed.getHealthPercent()
        );
        // The breeding quality is stored as an entity tag, the same place /info reads it for
        // unclaimed horses.
        BreedingQualityUtil.setTaggedQuality(this.plugin, mount, parsed.getBreedingQuality());

        HorseStatsSnapshot snapshot = this.plugin.getRarityCalculator().calculate(mount);

        player.sendMessage(language.getPrefixed(sender, "admin.spawned-horse")
                .replace("%rarity%", snapshot.getRarity().name())
                .replace("%score%", String.format("%.1f", snapshot.getOverallScore())));
    }

    /**
     * Edits the mount the admin is riding. Tags that are left out keep the horse's current ratings
     * and breeding quality because the mount is passed as the fallback. A type change is refused,
     * since applyVariant here only changes variant and stats.
     */
    private void handleEdit(CommandSender sender, String[] args, int startIndex) {
        LanguageManager language = this.plugin.getLanguageManager();

        if (!this.hasAdminPermission(sender, "noblesteeds.admin.edit")) {
            sender.sendMessage(language.getPrefixed(sender, "general.no-permission"));
            return;
        }

        Player player = this.requirePlayer(sender);
        if (player == null) {
            return;
        }

        AbstractHorse mount = this.getMountedHorse(player);
        if (mount == null) {
            player.sendMessage(language.getPrefixed(sender, "horse.must-ride-horse"));
            return;
        }

        AdminStatInput parsed = this.parseAdminStatInput(sender, args, startIndex, mount, false);
        if (parsed == null) {
            player.sendMessage(language.getPrefixed(sender, "admin.edit-usage"));
            return;
        }

        if (!mount.getType().equals(parsed.getEntityType())) {
            player.sendMessage(language.getPrefixed(sender, "admin.edit-type-change-requires-gui"));
            return;
        }

        MountVariantUtil.applyVariant(mount, parsed.getEntityType().name(), parsed.getVariantName());
        HorseStatEditUtil.applyPercentStats(
                this.plugin,
                mount,
                parsed.getSpeedPercent(),
                parsed.getJumpPercent(),
                parsed.getHealthPercent()
        );
        BreedingQualityUtil.setTaggedQuality(this.plugin, mount, parsed.getBreedingQuality());

        HorseStatsSnapshot snapshot = this.plugin.getRarityCalculator().calculate(mount);
        ClaimedHorse claimed = this.plugin.getHorseStorageManager().getClaimedHorse(mount.getUniqueId());

        // For a claimed horse, the stored stats are updated too. The live snapshot is refreshed
        // only when the owner is online; the stored properties are updated either way.
        if (claimed != null) {
            Player owner = org.bukkit.Bukkit.getPlayer(claimed.getOwnerUuid());
            if (owner != null) {
                this.plugin.getHorseStorageManager().refreshHorseSnapshot(owner, mount, snapshot);
            }

            this.plugin.getHorseStorageManager().updateHorseProperties(
                    claimed.getHorseUuid(),
                    parsed.getEntityType().name(),
                    parsed.getVariantName(),
                    "NONE",
                    parsed.getSpeedPercent(),
                    parsed.getJumpPercent(),
                    parsed.getHealthPercent(),
                    parsed.getBreedingQuality()
            );
        }

        player.sendMessage(language.getPrefixed(sender, "admin.edited-horse")
                .replace("%rarity%", snapshot.getRarity().name())
                .replace("%score%", String.format("%.1f", snapshot.getOverallScore())));
    }

    /**
     * Routes "admin <sub>". "itemtemplate" is handled first and needs only the shop permission.
     * Every other subcommand needs at least one admin permission and then its own specific one;
     * unknown words fall back to admin help page 1.
     */
    private void handleAdmin(CommandSender sender, String[] args) {
        LanguageManager language = this.plugin.getLanguageManager();

        if (args.length >= 2 && args[1].equalsIgnoreCase("itemtemplate")) {
            if (!this.hasAdminPermission(sender, "noblesteeds.admin.shop")) {
                sender.sendMessage(language.getPrefixed(sender, "general.no-permission"));
                return;
            }
            Player player = this.requirePlayer(sender);
            if (player == null) {
                return;
            }
            // "itemtemplate list" prints the keys under item-currency.custom-items, or an empty
            // list when the section is missing. These words are matched case-sensitively.
            if (args.length == 3 && args[2].equals("list")) {
                ConfigurationSection templates = this.plugin.getConfig()
                        .getConfigurationSection("item-currency.custom-items");
                sender.sendMessage(language.getPrefixed(sender, "ui.templates").replace("%items%",
                        templates == null ? "" : String.join(", ", templates.getKeys(false))));
            } else if (args.length == 4 && args[3].matches("[A-Za-z0-9_-]{1,32}")) {
                String path = "item-currency.custom-items." + args[3];
                if (args[2].equals("save")) {
                    ItemStack item = player.getInventory().getItemInMainHand();
                    if (item.getType().isAir()) {
                        sender.sendMessage(language.getPrefixed(sender, "ui.template-empty"));
                        return;
                    }
                    // The main-hand item is serialized as a one-element array under
                    // "<id>.bytecode". Saving an existing id overwrites it. Setting the whole path
                    // to null on delete removes the template section.
                    this.plugin.getConfig().set(path + ".bytecode",
                            ItemStackBase64Util.serialize(new ItemStack[]{item}));
                } else if (args[2].equals("delete")) {
                    this.plugin.getConfig().set(path, null);
                } else {
                    this.sendAdminHelp(sender, 1);
                    return;
                }
                // The config is written to disk right away, so a template survives a restart
                // without a reload.
                this.plugin.saveConfig();
                sender.sendMessage(language.getPrefixed(sender, "ui.template-saved").replace("%id%", args[3]));
            } else {
                this.sendAdminHelp(sender, 1);
            }
            return;
        }


        // Every admin subcommand below requires at least one admin permission. The specific
        // permission is then checked inside each branch.
        if (!this.hasAnyAdminPermission(sender)) {
            sender.sendMessage(this.plugin.getLanguageManager().getPrefixed(sender,
                    "general.no-permission"));
            return;
        }

        // "admin inspect <horse-uuid>" prints owner, status, last location and history. A
        // malformed UUID makes UUID.fromString throw IllegalArgumentException, which is reported
        // as invalid input; a missing argument or unknown horse gives the same message.
        if (args.length >= 2 && args[1].equalsIgnoreCase("inspect")) {
            if (!this.hasAdminPermission(sender, "noblesteeds.admin.inspect")) return;
            try {
                ClaimedHorse horse = args.length > 2 ? this.plugin.getHorseStorageManager()
                        .getClaimedHorse(UUID.fromString(args[2])) : null;
                if (horse == null) sender.sendMessage(language.getPrefixed(sender, "release.invalid-input"));
                else {
                    sender.sendMessage(language.get(sender, "ui.inspect-title")
                            .replace("%horse%", horse.getDisplayName())
                            .replace("%uuid%", horse.getHorseUuid().toString()));
                    sender.sendMessage(language.get(sender, "ui.inspect-owner")
                            .replace("%name%", horse.getOwnerName())
                            .replace("%uuid%", horse.getOwnerUuid().toString()));
                    // The status word from the collection browser is lowercased and appended to
                    // "release.value-" to pick the translated status text.
                    sender.sendMessage(language.get(sender, "ui.inspect-status").replace("%status%",
                            language.get(sender, "release.value-" + this.plugin.getCollectionBrowser()
                                    .status(horse).toLowerCase(java.util.Locale.ROOT))));
                    sender.sendMessage(language.get(sender, "ui.inspect-location")
                            .replace("%world%", horse.getLastWorldName())
                            .replace("%x%", String.valueOf(horse.getLastX()))
                            .replace("%y%", String.valueOf(horse.getLastY()))
                            .replace("%z%", String.valueOf(horse.getLastZ())));
                    this.sendLines(sender, this.plugin.getMountRecords().history(horse.getHorseUuid()));
                }
            } catch (IllegalArgumentException exception) {
                sender.sendMessage(language.getPrefixed(sender, "release.invalid-input"));
            }
            return;
        }

        // "admin payouts" alone prints the ledger report. "admin payouts paid|retry <id> confirm"
        // resolves one entry, passing true for "paid" and false for "retry". The five-word form
        // with a trailing "confirm" is required; anything else shows the payout help.
        if (args.length >= 2 && args[1].equalsIgnoreCase("payouts")) {
            if (!this.hasAdminPermission(sender, "noblesteeds.admin.payouts")) return;
            if (args.length == 2) this.sendLines(sender, this.plugin.getPayoutLedger().report(sender));
            else if (args.length == 5 && args[4].equalsIgnoreCase("confirm") && (args[2].equalsIgnoreCase("paid") || args[2].equalsIgnoreCase("retry"))) {
                try {
                    boolean ok = this.plugin.getPayoutLedger().resolve(UUID.fromString(args[3]), args[2].equalsIgnoreCase("paid"));
                    sender.sendMessage(language.getPrefixed(sender, ok ? "release.payout-resolved" : "release.invalid-input"));
                } catch (IllegalArgumentException exception) {
                    sender.sendMessage(language.getPrefixed(sender, "release.invalid-input"));
                }
            } else sender.sendMessage(language.getPrefixed(sender, "release.payout-review-help"));
            return;
        }

        // An optional third word selects the admin help page, with the same parsing rules as
        // player help.
        if (args.length >= 2 && args[1].equalsIgnoreCase("help")) {
            int requestedPage = 1;
            if (args.length >= 3) {
                requestedPage = this.parseHelpPage(args[2]);
            }

            this.sendAdminHelp(sender, requestedPage);
            return;
        }


        if (args.length >= 2 && args[1].equalsIgnoreCase("tools")) {
            if (!this.hasAdminPermission(sender, "noblesteeds.admin.tools")) {
                sender.sendMessage(this.plugin.getLanguageManager().getPrefixed(sender,
                        "general.no-permission"));
                return;
            }

            Player player = this.requirePlayer(sender);
            if (player == null) {
                return;
            }

            this.plugin.getAdminMainMenu().open(player);
            return;
        }

        if (args.length >= 2 && args[1].equalsIgnoreCase("shop")) {
            this.handleAdminShop(sender, args);
            return;
        }

        if (args.length >= 2 && args[1].equalsIgnoreCase("storage")) {
            this.handleAdminStorage(sender, args);
            return;
        }

        if (args.length >= 2 && args[1].equalsIgnoreCase("updatecheck")) {
            if (!this.hasAdminPermission(sender, "noblesteeds.admin.update")) {
                sender.sendMessage(this.plugin.getLanguageManager().getPrefixed(sender, "general.no-permission"));
                return;
            }

            this.plugin.getUpdateCheckerManager().checkManually(sender);
            return;
        }

        if (args.length >= 2 && args[1].equalsIgnoreCase("update")) {
            if (!this.hasAdminPermission(sender, "noblesteeds.admin.update")) {
                sender.sendMessage(this.plugin.getLanguageManager().getPrefixed(sender, "general.no-permission"));
                return;
            }

            // Updates are two-step. Without "confirm" the update is prepared, and "admin update
            // confirm" applies it.
            if (args.length >= 3 && args[2].equalsIgnoreCase("confirm")) {
                this.plugin.getUpdateCheckerManager().confirmUpdate(sender);
            } else {
                this.plugin.getUpdateCheckerManager().prepareUpdate(sender);
            }

            return;
        }

        // The stat tags start at index 2, directly after "admin spawn" or "admin edit".
        if (args.length >= 2 && args[1].equalsIgnoreCase("spawn")) {
            this.handleSpawn(sender, args, 2);
            return;
        }

        if (args.length >= 2 && args[1].equalsIgnoreCase("edit")) {
            this.handleEdit(sender, args, 2);
            return;
        }

        if (args.length >= 2 && args[1].equalsIgnoreCase("clearclaim")) {
            this.handleClearClaim(sender, args);
            return;
        }

        if (args.length >= 2 && args[1].equalsIgnoreCase("reload")) {
            if (!this.hasAdminPermission(sender, "noblesteeds.admin.reload")) {
                sender.sendMessage(this.plugin.getLanguageManager().getPrefixed(sender,
                        "general.no-permission"));
                return;
            }

            // Reloads the whole plugin, then replies through the language manager as it stands
            // after the reload.
            this.plugin.reloadPlugin();
            sender.sendMessage(this.plugin.getLanguageManager().getPrefixed(sender, "general.reloaded"));
            return;
        }

        this.sendAdminHelp(sender, 1);
    }

    /**
     * Removes both this plugin's claim and the vanilla owner from the ridden or looked-at horse.
     * The command must be exactly "admin clearclaim". The reply says whether a plugin claim was
     * actually removed.
     */
    private void handleClearClaim(CommandSender sender, String[] args) {
        LanguageManager language = this.plugin.getLanguageManager();

        if (!this.hasAdminPermission(sender, "noblesteeds.admin.clearclaim")) {
            sender.sendMessage(language.getPrefixed(sender, "general.no-permission"));
            return;
        }

        Player player = this.requirePlayer(sender);
        if (player == null) {
            return;
        }

        if (args.length != 2) {
            player.sendMessage(language.getPrefixed(player, "admin.clearclaim-usage"));
            return;
        }

        AbstractHorse horse = this.getClearClaimTargetMount(player);
        if (horse == null) {
            player.sendMessage(language.getPrefixed(player, "admin.clearclaim-no-target"));
            return;
        }

        if (!MountVariantUtil.isSupported(horse.getType())) {
            player.sendMessage(language.getPrefixed(player, "horse.unsupported-mount"));
            return;
        }

        // The claim flag is read before unclaiming, so the reply can tell the admin whether there
        // was a plugin claim to remove.
        boolean removedNobleSteedsClaim = this.plugin.getHorseStorageManager().isClaimed(horse.getUniqueId());
        if (removedNobleSteedsClaim) {
            this.plugin.getHorseStorageManager().unclaimHorse(horse.getUniqueId());
        }

        if (this.plugin.getReleasedMountCleanupManager() != null) {
            this.plugin.getReleasedMountCleanupManager().clearVanillaOwner(horse);
        } else {
            // Without the cleanup manager, the owner is cleared directly while the horse stays
            // tamed.
            horse.setOwner(null);
            horse.setTamed(true);
        }

        player.sendMessage(language.getPrefixed(player, "admin.clearclaim-success")
                .replace("%horse%", this.getMountDisplayName(horse))
                .replace("%removed_noblesteeds_claim%", language.get(player,
                        removedNobleSteedsClaim ? "gui-items.status.yes" : "gui-items.status.no")));
    }


    /**
     * Picks the horse to clear. A ridden horse wins outright. Otherwise the nearest supported
     * horse within 6 blocks that lies in a narrow cone around the player's gaze is chosen, or null
     * when none qualifies.
     */
    private AbstractHorse getClearClaimTargetMount(Player player) {
        if (player == null) {
            return null;
        }

        if (player.getVehicle() instanceof AbstractHorse horse) {
            return horse;
        }

        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection().normalize();
        AbstractHorse bestMount = null;
        double bestDistance = Double.MAX_VALUE;

        // The search box reaches 6 blocks horizontally and 4 vertically. The distance test below
        // trims it to a 6-block radius from the eyes.
        for (Entity entity : player.getNearbyEntities(6.0D, 4.0D, 6.0D)) {
            if (!(entity instanceof AbstractHorse horse)) {
                continue;
            }

            if (!MountVariantUtil.isSupported(horse.getType())) {
                continue;
            }

            // The aim point is the horse's mid-height, but at least half a block above its feet,
            // so short mounts are still hit near their body.
            Vector toEntity = horse.getLocation().add(0.0D, Math.max(0.5D, horse.getHeight() * 0.5D), 0.0D)
                    .toVector().subtract(eye.toVector());

            double distance = toEntity.length();
            if (distance <= 0.0D || distance > 6.0D) {
                continue;
            }

            // The distance is taken before normalize, because normalize changes toEntity in place.
            Vector entityDirection = toEntity.normalize();
            double dot = direction.dot(entityDirection);

            // Both vectors are unit length, so the dot product is the cosine of the angle between
            // gaze and horse. Keeping values at or above 0.94 accepts horses within roughly 20
            // degrees of the crosshair.
            if (dot < 0.94D) {
                continue;
            }

            // Among horses in the cone, the closest wins. For example, one 3 blocks away beats one
            // 5 blocks away even if the farther one is more centered.
            if (distance < bestDistance) {
                bestDistance = distance;
                bestMount = horse;
            }
        }

        return bestMount;
    }

    private void sendAdminHelp(CommandSender sender, int requestedPage) {
        new HelpMenu(this.plugin).send(sender, requestedPage, true);
    }

    /**
     * Admin shop management. With no further word it opens the admin shop menu for a player when
     * the shop is usable. "list", "add" and "remove" work from any sender; "help" and unknown
     * words show admin help.
     */
    private void handleAdminShop(CommandSender sender, String[] args) {
        LanguageManager language = this.plugin.getLanguageManager();

        if (!this.hasAdminPermission(sender, "noblesteeds.admin.shop")) {
            sender.sendMessage(language.getPrefixed(sender, "general.no-permission"));
            return;
        }

        if (args.length < 3) {
            Player player = this.requirePlayer(sender);
            if (player == null) return;
            if (!this.plugin.isShopFeatureUsable()) { player.sendMessage(language.getPrefixed(player, "ui.currency-disabled")); return; }
            this.plugin.getAdminShopMenu().open(player);
            return;
        }

        if (args[2].equalsIgnoreCase("help")) {
            this.sendAdminHelp(sender, 1);
            return;
        }

        if (args[2].equalsIgnoreCase("list")) {
            if (this.plugin.getShopManager().getItems().isEmpty()) {
                sender.sendMessage(language.getPrefixed(sender, "shop.admin-list-empty"));
                return;
            }

            // The header, each entry and the footer are multi-line language lists. Every line gets
            // the item fields substituted, with numbers shown to one decimal in US format.
            for (String line : language.getList(sender, "shop.admin-list-header")) {
                sender.sendMessage(line
                        .replace("%items%", String.valueOf(this.plugin.getShopManager().getItems().size()))
                        .replace("%enabled%", String.valueOf(this.plugin.getShopManager().getEnabledItems().size())));
            }

            for (ShopItem item : this.plugin.getShopManager().getItems()) {
                for (String line : language.getList(sender, "shop.admin-list-entry")) {
                    sender.sendMessage(line
                            .replace("%id%", this.shortShopId(item))
                            .replace("%full_id%", item.getItemId().toString())
                            .replace("%name%", item.getDisplayName())
                            .replace("%type%", item.getMountType())
                            .replace("%variant%", item.getVariantName())
                            .replace("%speed%", String.format(java.util.Locale.US, "%.1f", item.getSpeedPercent()))
                            .replace("%jump%", String.format(java.util.Locale.US, "%.1f", item.getJumpPercent()))
                            .replace("%health%", String.format(java.util.Locale.US, "%.1f", item.getHealthPercent()))
                            .replace("%breeding%", String.format(java.util.Locale.US, "%.1f", item.getBreedingQuality()))
                            .replace("%price%", item.formatPrice(this.plugin.getEconomyHook()))
                            .replace("%enabled%", String.valueOf(item.isEnabled())));
                }
            }

            for (String line : language.getList(sender, "shop.admin-list-footer")) {
                sender.sendMessage(line);
            }

            return;
        }

        if (args[2].equalsIgnoreCase("add")) {
            // Tags start at index 3, after "admin shop add". parseShopCommandInput returns null
            // for any missing or bad field, which shows the usage.
            ShopCommandInput input = this.parseShopCommandInput(sender, args, 3);
            if (input == null) {
                sender.sendMessage(language.getPrefixed(sender, "shop.admin-add-usage"));
                return;
            }

            ShopItem item;
            // A null item-currency price means the listing is priced in economy money. Otherwise
            // it is created as an item-currency listing and the money price is not passed.
            if (input.getItemCurrencyPrice() == null) {
                item = this.plugin.getShopManager().createItem(
                        input.getDisplayName(),
                        input.getMountType(),
                        input.getVariantName(),
                        input.getSpeedPercent(),
                        input.getJumpPercent(),
                        input.getHealthPercent(),
                        input.getBreedingQuality(),
                        input.getPrice()
                );
            }

            else {
                item = this.plugin.getShopManager().createItemCurrencyItem(
                        input.getDisplayName(),
                        input.getMountType(),
                        input.getVariantName(),
                        input.getSpeedPercent(),
                        input.getJumpPercent(),
                        input.getHealthPercent(),
                        input.getBreedingQuality(),
                        input.getItemCurrencyPrice()
                );
            }


            sender.sendMessage(language.getPrefixed(sender, "shop.admin-added")
                    .replace("%id%", this.shortShopId(item))
                    .replace("%full_id%", item.getItemId().toString())
                    .replace("%name%", item.getDisplayName())
                    .replace("%type%", item.getMountType())
                    .replace("%variant%", item.getVariantName())
                    .replace("%speed%", String.format(java.util.Locale.US, "%.1f", item.getSpeedPercent()))
                    .replace("%jump%", String.format(java.util.Locale.US, "%.1f", item.getJumpPercent()))
                    .replace("%health%", String.format(java.util.Locale.US, "%.1f", item.getHealthPercent()))
                    .replace("%breeding%", String.format(java.util.Locale.US, "%.1f", item.getBreedingQuality()))
                    .replace("%price%", item.formatPrice(this.plugin.getEconomyHook())));
            return;
        }

        if (args[2].equalsIgnoreCase("remove")) {
            if (args.length < 4) {
                sender.sendMessage(language.getPrefixed(sender, "shop.admin-remove-usage"));
                return;
            }

            // The item can be found by exact UUID, by ID prefix, or by the NAME:ID token that tab
            // completion offers. A false from removeItem is reported like an item that was not
            // found.
            ShopItem item = this.findShopItem(args[3]);
            if (item == null) {
                sender.sendMessage(language.getPrefixed(sender, "shop.admin-remove-not-found").replace("%id%", args[3]));
                return;
            }

            boolean removed = this.plugin.getShopManager().removeItem(item.getItemId());
            if (!removed) {
                sender.sendMessage(language.getPrefixed(sender, "shop.admin-remove-not-found").replace("%id%", args[3]));
                return;
            }

            sender.sendMessage(language.getPrefixed(sender, "shop.admin-removed")
                    .replace("%id%", this.shortShopId(item))
                    .replace("%full_id%", item.getItemId().toString())
                    .replace("%name%", item.getDisplayName()));
            return;
        }

        this.sendAdminHelp(sender, 1);
    }

    /**
     * "admin storage current" prints the configured and active storage. "admin storage convert
     * <type>" migrates data. Anything else prints the usage lines.
     */
    private void handleAdminStorage(CommandSender sender, String[] args) {
        if (!this.hasAdminPermission(sender, "noblesteeds.admin.storage")) {
            sender.sendMessage(this.plugin.getLanguageManager().getPrefixed(sender, "general.no-permission"));
            return;
        }
        if (args.length >= 3 && args[2].equalsIgnoreCase("current")) {
            this.sendStorageStatus(sender);
            return;
        }
        if (args.length >= 3 && args[2].equalsIgnoreCase("convert")) {
            this.handleStorageConvert(sender, args);
            return;
        }
        for (String line : this.plugin.getLanguageManager().getList(sender, "storage-status.usage")) {
            sender.sendMessage(line);
        }
    }

    private void handleStorageConvert(CommandSender sender, String[] args) {
        LanguageManager language = this.plugin.getLanguageManager();
        if (args.length < 4) {
            sender.sendMessage(language.get(sender, "storage-conversion.usage"));
            return;
        }
        StorageType target = this.parseStorageType(args[3]);
        if (target == null) {
            sender.sendMessage(language.get(sender, "storage-conversion.invalid-type"));
            return;
        }
        // The started message goes out before convertTo runs in this same call, and the result is
        // reported when it returns.
        sender.sendMessage(language.get(sender, "storage-conversion.started").replace("%target%", target.name()));
        StorageConversionManager.StorageConversionResult result = this.plugin.getStorageConversionManager().convertTo(target);
        if (!result.isSuccess()) {
            sender.sendMessage(language.get(sender, "storage-conversion.failed").replace("%message%", result.getMessage()));
            return;
        }
        // The success lines show source, target and migrated counts, plus the provider type that
        // is active once the conversion has returned.
        for (String line : language.getList(sender, "storage-conversion.success")) {
            sender.sendMessage(line
                    .replace("%source%", result.getSourceType().name())
                    .replace("%target%", result.getTargetType().name())
                    .replace("%horses%", String.valueOf(result.getHorseCount()))
                    .replace("%listings%", String.valueOf(result.getListingCount()))
                    .replace("%shares%", String.valueOf(result.getShareCount()))
                    .replace("%active%", this.plugin.getStorageProvider().getStorageType().name()));
        }
    }

    /**
     * Case and surrounding spaces are ignored, so " sqlite " matches SQLITE. A null or unknown
     * name returns null rather than throwing.
     */
    private StorageType parseStorageType(String input) {
        if (input == null) {
            return null;
        }

        try {
            return StorageType.valueOf(input.trim().toUpperCase());
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Shows the configured type next to the provider actually in use and whether that provider
     * reports itself available; the two types can differ.
     */
    private void sendStorageStatus(CommandSender sender) {
        StorageSettings settings = this.plugin.getStorageSettings();
        for (String line : this.plugin.getLanguageManager().getList(sender, "storage-status.lines")) {
            sender.sendMessage(line
                    .replace("%configured_type%", settings.getStorageType().name())
                    .replace("%active_provider%", this.plugin.getStorageProvider().getStorageType().name())
                    .replace("%provider_available%", String.valueOf(this.plugin.getStorageProvider().isAvailable())));
        }
    }

    private void sendHelp(CommandSender sender, int requestedPage) {
        new HelpMenu(this.plugin).send(sender, requestedPage, false);
    }

    private void sendLines(CommandSender sender, List<String> lines) {
        for (String line : lines) {
            sender.sendMessage(line);
        }
    }

    /**
     * Replaces one placeholder in each line and sends the lines in order.
     */
    private void sendPlaceholderLines(CommandSender sender, List<String> lines, String placeholder, String value) {
        for (String line : lines) {
            sender.sendMessage(line.replace(placeholder, value));
        }
    }

    /**
     * Keeps the lines that contain the filter text, in their original order.
     */
    private List<String> filterCommandLines(List<String> lines, String filter) {
        List<String> filteredLines = new ArrayList<>();

        for (String line : lines) {
            if (line.contains(filter)) {
                filteredLines.add(line);
            }
        }

        return filteredLines;
    }

    /**
     * Used only for tab completion. The shop is suggested only when it is allowed, usable and its
     * command is enabled in config.
     */
    private boolean isShopCommandVisible() {
        if (!this.plugin.isShopFeatureAllowed() || !this.plugin.isShopFeatureUsable()) return false;
        return this.plugin.getConfig().getBoolean("shop.command-enabled", true);
    }

    private boolean isMarketCommandVisible() {
        if (!this.plugin.isMarketFeatureAllowed() || !this.plugin.isMarketFeatureUsable()) return false;
        return this.plugin.getConfig().getBoolean("market.command-enabled", true);
    }

    /**
     * Sends the player-only message and returns null for a non-player sender. Every caller returns
     * on null, so that message is the only reply the sender gets.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player) {
            return (Player) sender;
        }

        sender.sendMessage(this.plugin.getLanguageManager().getPrefixed(sender, "general.player-only"));
        return null;
    }

    /**
     * Returns the ridden entity only if it is a horse-like mount of a supported type, otherwise
     * null. The callers treat null as "not riding".
     */
    private AbstractHorse getMountedHorse(Player player) {
        Entity vehicle = player.getVehicle();
        if (!(vehicle instanceof AbstractHorse)) {
            return null;
        }

        AbstractHorse horse = (AbstractHorse) vehicle;

        if (!MountVariantUtil.isSupported(horse.getType())) {
            return null;
        }

        return horse;
    }

    /**
     * Builds the claim name: words after "claim" (color-translated) if any remain after trimming,
     * then the health-bar hook's original name if it is not blank, then a random name from
     * MountNameUtil.
     */
    private String buildClaimName(String[] args, AbstractHorse horse) {
        if (args.length >= 2) {
            String joinedName = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)).trim();
            if (!joinedName.isEmpty()) {
                return ColorUtil.color(joinedName);
            }
        }

        String originalName = this.plugin.getHealthBarHook().getOriginalName(horse);
        if (originalName != null && !originalName.trim().isEmpty()) {
            return originalName;
        }

        return MountNameUtil.getRandomName(this.plugin);
    }

    /**
     * parseDouble accepts "NaN" and "Infinity", so non-finite values are rejected explicitly. The
     * rest goes through HorseStatEditUtil.clampPercent, and a non-number gives null.
     */
    private Double parsePercent(String input) {
        if (input == null) return null;
        try {
            double value = Double.parseDouble(input);
            return Double.isFinite(value) ? HorseStatEditUtil.clampPercent(value) : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Zero, negative and non-finite values are rejected with null, so a money price is always
     * above zero.
     */
    private Double parsePositiveDouble(String input) {
        if (input == null) return null;
        try {
            double value = Double.parseDouble(input);
            return Double.isFinite(value) && value > 0.0D ? value : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Adds a shop item from a line typed in chat by prefixing "admin shop add " and splitting on
     * whitespace. The input is parsed once to reject it without sending the usage message, then
     * handleAdminShop parses it again and creates the item. Returns false when the sender lacks
     * the shop permission or the input does not parse.
     */
    public boolean addShopFromChat(Player player, String input) {
        if (!this.hasAdminPermission(player, "noblesteeds.admin.shop")) {
            return false;
        }

        String command = "admin shop add " + input;
        String[] args = command.split("\\s+");

        if (this.parseShopCommandInput(player, args, 3) == null) {
            return false;
        }

        this.handleAdminShop(player, args);
        return true;
    }


    /**
     * Parses "--tag value" pairs starting at startIndex. Every tag position must begin with "--".
     * "--name" or "--n" takes all words up to the next tag; every other tag takes exactly one
     * value. The type, variant, speed, jump, health, price and a non-blank name are all required,
     * and breeding quality is required only for eligible types.
     */
    private ShopCommandInput parseShopCommandInput(CommandSender sender, String[] args, int startIndex) {
        EntityType entityType = null;
        String variantName = null;
        Double speedPercent = null;
        Double jumpPercent = null;
        Double healthPercent = null;
        Double breedingQuality = null;
        Double price = null;
        ItemCurrencyPrice itemCurrencyPrice = null;
        String displayName = null;

        int index = startIndex;
        boolean sawTag = false;
        while (index < args.length) {
            String tag = args[index];
            // A stray word where a tag is expected rejects the whole input. sawTag stays false
            // only when there were no words after the start index.
            if (!tag.startsWith("--")) return null; sawTag = true;
            if (tag.equalsIgnoreCase("--name") || tag.equalsIgnoreCase("--n")) {
                index++;
                StringBuilder nameBuilder = new StringBuilder();
                while (index < args.length && !args[index].startsWith("--")) {
                    if (nameBuilder.length() > 0) nameBuilder.append(' ');
                    nameBuilder.append(args[index]); index++;
                }
                displayName = ColorUtil.color(nameBuilder.toString().trim());
                continue;
            }
            // A tag in last position with no value after it rejects the input.
            if (index + 1 >= args.length) return null;
            String value = args[index + 1];
            if (tag.equalsIgnoreCase("--v")) {
                EntityType parsed = MountVariantUtil.parseVariant(value); if (!MountVariantUtil.isSupported(parsed)) return null;
                // "--v horse" means a brown horse, a horse color such as "--v white" keeps the
                // color upper-cased as the variant, and other types such as "--v donkey" use the
                // type name as the variant.
                entityType = parsed; if (parsed == EntityType.HORSE) variantName = value.equalsIgnoreCase("horse") ? "BROWN" : value.trim().toUpperCase(); else variantName = parsed.name();
            } else if (tag.equalsIgnoreCase("--s")) { speedPercent = this.parsePercent(value); if (speedPercent == null) return null; }
            else if (tag.equalsIgnoreCase("--j")) { jumpPercent = this.parsePercent(value); if (jumpPercent == null) return null; }
            else if (tag.equalsIgnoreCase("--h")) { healthPercent = this.parsePercent(value); if (healthPercent == null) return null; }
            else if (tag.equalsIgnoreCase("--b")) { breedingQuality = this.parsePercent(value); if (breedingQuality == null) return null; }
            else if (tag.equalsIgnoreCase("--price") || tag.equalsIgnoreCase("--p")) {
                // With item currency enabled in config, the price is first tried as an
                // item-currency price; a match sets the money price to 0. Otherwise the value must
                // be a positive number.
                if (this.plugin.getConfig().getBoolean("item-currency.enabled", false)) itemCurrencyPrice = ItemCurrencyPrice.parseInput(value, this.plugin.getConfig());
                if (itemCurrencyPrice == null) {
                    price = this.parsePositiveDouble(value);
                    if (price == null) return null;
                } else price = 0.0D;
            } else return null;
            index += 2;
        }

        if (!sawTag) return null;
        // Breeding quality given for an ineligible type is rejected with a message. When it is
        // left out for such a type it is set to 0 below, so the completeness check does not
        // require --b for those types.
        if (!this.validateBreedingQualityInput(sender, entityType, breedingQuality)) return null;
        if (entityType != null && !MountVariantUtil.isBreedingQualityEligible(entityType)) breedingQuality = 0.0D;
        if (entityType == null || variantName == null || speedPercent == null || jumpPercent == null || healthPercent == null || breedingQuality == null || price == null || displayName == null || displayName.trim().isEmpty()) return null;
        return new ShopCommandInput(entityType.name(), variantName, speedPercent, jumpPercent, healthPercent, breedingQuality, price, itemCurrencyPrice, displayName);
    }

    /**
     * Finds a shop item from what the admin typed, after trimming and lowercasing. A "name:id"
     * token must match the normalized name and start the ID with the id part, with or without
     * dashes. Without a colon, an exact UUID is tried first, then the first item whose ID starts
     * with the input. Blank input gives null.
     */
    private ShopItem findShopItem(String idInput) {
        if (idInput == null || idInput.trim().isEmpty()) {
            return null;
        }

        String clean = idInput.trim().toLowerCase(Locale.ROOT);

        // NAME:ID format, matched by normalized name and ID prefix
        if (clean.contains(":")) {
            String[] split = clean.split(":", 2);
            String namePart = split.length > 0 ? split[0] : "";
            String idPart = split.length > 1 ? split[1] : "";

            for (ShopItem item : this.plugin.getShopManager().getItems()) {
                if (item.getItemId() == null) continue;

                String itemName = this.normalizeShopItemName(item);
                String fullId = item.getItemId().toString().toLowerCase(Locale.ROOT);
                String compactId = fullId.replace("-", "");
                // Dashes are stripped from both sides, so "1a2b3c4d" matches an ID that begins
                // "1a2b3c4d-..." as well as the compact form. An empty id part matches the first
                // item carrying that name.
                String compactSplitId = idPart.replace("-", "");

                if (itemName.equalsIgnoreCase(namePart)
                        && (fullId.startsWith(idPart) || compactId.startsWith(compactSplitId))) {
                    return item;
                }
            }

            // No fallback for NAME:ID format.
            return null;
        }

        // Exact UUID
        try {
            ShopItem directItem = this.plugin.getShopManager().getItem(UUID.fromString(clean));
            if (directItem != null) {
                return directItem;
            }
        } catch (IllegalArgumentException ignored) {
        }

        // ID prefix, with or without dashes
        for (ShopItem item : this.plugin.getShopManager().getItems()) {
            String fullId = item.getItemId().toString().toLowerCase(Locale.ROOT);
            String compactId = fullId.replace("-", "");

            if (fullId.startsWith(clean) || compactId.startsWith(clean.replace("-", ""))) {
                return item;
            }
        }

        return null;
    }

    /**
     * Builds the "name:shortid" token that tab completion offers and the NAME:ID branch of
     * findShopItem accepts.
     */
    private String shopRemoveToken(ShopItem item) {
        return this.normalizeShopItemName(item) + ":" + this.shortShopId(item);
    }

    /**
     * Colors are translated and stripped, runs of whitespace become underscores, colons are
     * removed and the result is lowercased. For example, "&6Snow  Queen" becomes "snow_queen".
     * Removing colons keeps the token split on its first ':' unambiguous. A missing or blank name
     * gives "unknown".
     */
    private String normalizeShopItemName(ShopItem item) {
        if (item == null || item.getDisplayName() == null) {
            return "unknown";
        }

        String plain = ColorUtil.strip(ColorUtil.color(item.getDisplayName()));

        if (plain == null || plain.trim().isEmpty()) {
            return "unknown";
        }

        return plain
                .trim()
                .replaceAll("\\s+", "_")
                .replace(":", "")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Takes the first 8 hex digits of the dashless UUID. For example, "1a2b3c4d-5e6f-..." gives
     * "1a2b3c4d".
     */
    private String shortShopId(ShopItem item) {
        if (item == null || item.getItemId() == null) {
            return "unknown";
        }

        String id = item.getItemId().toString().replace("-", "");

        if (id.length() <= 8) {
            return id;
        }

        return id.substring(0, 8);
    }


    /**
     * Fails only when a breeding quality was supplied for a type that cannot have one, and in that
     * case tells the sender which type. A missing type or missing value passes.
     */
    private boolean validateBreedingQualityInput(CommandSender sender, EntityType entityType, Double breedingQuality) {
        if (entityType == null || breedingQuality == null || MountVariantUtil.isBreedingQualityEligible(entityType)) {
            return true;
        }

        LanguageManager language = this.plugin.getLanguageManager();
        sender.sendMessage(language.getPrefixed(sender, "admin.breeding-quality-not-supported")
                .replace("%type%", language.displayType(sender, entityType.name())));
        return false;
    }

    /**
     * Parses strict "--tag value" pairs for spawn and edit and fills in anything missing. With a
     * fallback horse, missing stats come from its current ratings. With randomMissingValues or no
     * fallback, they are random. Any malformed tag, unsupported variant or bad number returns
     * null.
     */
    private AdminStatInput parseAdminStatInput(
            CommandSender sender,
            String[] args,
            int startIndex,
            AbstractHorse fallbackHorse,
            boolean randomMissingValues
    ) {
        EntityType entityType = fallbackHorse == null ? EntityType.HORSE : fallbackHorse.getType();
        String variantName = fallbackHorse == null ? "BROWN" : MountVariantUtil.getVariantName(fallbackHorse);
        Double speedPercent = null;
        Double jumpPercent = null;
        Double healthPercent = null;
        Double breedingQuality = null;

        // Spawn with no tags at all picks a random horse color. If tags are given without --v, the
        // type stays HORSE and the variant stays BROWN.
        if (randomMissingValues && args.length <= startIndex) {
            entityType = EntityType.HORSE;
            variantName = this.randomHorseVariantName();
        }

        for (int index = startIndex; index < args.length; index += 2) {
            String tag = args[index];
            if (!tag.startsWith("--")) return null;
            if (index + 1 >= args.length) return null;

            String value = args[index + 1];

            if (tag.equalsIgnoreCase("--v")) {
                EntityType parsedVariantType = MountVariantUtil.parseVariant(value);
                if (!MountVariantUtil.isSupported(parsedVariantType)) return null;
                entityType = parsedVariantType;
                if (parsedVariantType == EntityType.HORSE) {
                    variantName = value.equalsIgnoreCase("horse") ? "BROWN" : value.trim().toUpperCase();
                } else {
                    variantName = parsedVariantType.name();
                }
            } else if (tag.equalsIgnoreCase("--s")) {
                speedPercent = this.parsePercent(value);
                if (speedPercent == null) return null;
            } else if (tag.equalsIgnoreCase("--j")) {
                jumpPercent = this.parsePercent(value);
                if (jumpPercent == null) return null;
            } else if (tag.equalsIgnoreCase("--h")) {
                healthPercent = this.parsePercent(value);
                if (healthPercent == null) return null;
            } else if (tag.equalsIgnoreCase("--b")) {
                breedingQuality = this.parsePercent(value);
                if (breedingQuality == null) return null;
            } else {
                return null;
            }
        }

        if (!this.validateBreedingQualityInput(sender, entityType, breedingQuality)) {
            return null;
        }

        HorseStatsSnapshot currentSnapshot = fallbackHorse == null ? null : this.plugin.getRarityCalculator().calculate(fallbackHorse);

        if (speedPercent == null) {
            speedPercent = randomMissingValues || currentSnapshot == null
                    ? this.randomPercent()
                    : currentSnapshot.getSpeedRating();
        }

        if (jumpPercent == null) {
            jumpPercent = randomMissingValues || currentSnapshot == null
                    ? this.randomPercent()
                    : currentSnapshot.getJumpRating();
        }

        if (healthPercent == null) {
            healthPercent = randomMissingValues || currentSnapshot == null
                    ? this.randomPercent()
                    : currentSnapshot.getHealthRating();
        }

        // A missing breeding quality is 0 for ineligible types, and freshly generated for spawn.
        // For edit it is the claimed record's value, else the entity's tag, else 0.
        if (breedingQuality == null) {
            if (!MountVariantUtil.isBreedingQualityEligible(entityType)) {
                breedingQuality = 0.0D;
            } else if (randomMissingValues || fallbackHorse == null) {
                breedingQuality = BreedingQualityUtil.generate(this.plugin);
            } else {
                ClaimedHorse claimed = this.plugin.getHorseStorageManager().getClaimedHorse(fallbackHorse.getUniqueId());
                if (claimed != null) {
                    breedingQuality = claimed.getBreedingQuality();
                } else {
                    OptionalDouble taggedQuality = BreedingQualityUtil.getTaggedQuality(this.plugin, fallbackHorse);
                    breedingQuality = taggedQuality.orElse(0.0D);
                }
            }
        }

        return new AdminStatInput(entityType, variantName, speedPercent, jumpPercent, healthPercent, breedingQuality);
    }

    /**
     * Uniform in [0, 100), so 100 itself is never produced at random.
     */
    private double randomPercent() {
        return ThreadLocalRandom.current().nextDouble(0.0D, 100.0D);
    }

    /**
     * Picks one Horse.Color uniformly and uses its enum name as the variant.
     */
    private String randomHorseVariantName() {
        Horse.Color[] colors = Horse.Color.values();
        return colors[ThreadLocalRandom.current().nextInt(colors.length)].name();
    }

    /**
     * Pages below 1 and non-numbers both become 1. For example, "-3" gives 1 and "abc" gives 1.
     * Pages above the last are left to HelpMenu.
     */
    private int parseHelpPage(String input) {
        try {
            return Math.max(1, Integer.parseInt(input));
        } catch (NumberFormatException exception) {
            return 1;
        }
    }

    /**
     * Blank names return null. The exact match is tried before the case-insensitive scan of online
     * players.
     */
    private Player findOnlinePlayer(String targetName) {
        if (targetName == null || targetName.trim().isEmpty()) {
            return null;
        }

        Player exactMatch = this.plugin.getServer().getPlayerExact(targetName);
        if (exactMatch != null && exactMatch.isOnline()) {
            return exactMatch;
        }

        for (Player onlinePlayer : this.plugin.getServer().getOnlinePlayers()) {
            if (onlinePlayer.getName().equalsIgnoreCase(targetName)) {
                return onlinePlayer;
            }
        }

        return null;
    }

    private OfflinePlayer resolveTargetPlayer(String targetName) {
        return PlayerLookupUtil.findKnownPlayer(targetName);
    }

    private String getOfflineName(OfflinePlayer player) {
        return PlayerLookupUtil.getDisplayName(player);
    }

    /**
     * Mirrors onCommand's normalization for tab completion. The last word is blanked after
     * normalizing, so completeCanonical returns every candidate for that position.
     * CommandSyntax.complete then receives the normalized words, the raw typed word and those
     * candidates, and produces the final list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] rawArgs) {
        if (rawArgs.length == 0) return List.of();
        CommandSyntax syntax = new CommandSyntax(this.plugin);
        boolean admin = command.getName().equalsIgnoreCase("nsa");
        String[] probe = admin ? new String[rawArgs.length + 1] : rawArgs.clone();
        if (admin) { probe[0] = "admin"; System.arraycopy(rawArgs, 0, probe, 1, rawArgs.length); }
        probe = syntax.normalize(sender, probe);
        probe[probe.length - 1] = "";
        String[] args = admin ? java.util.Arrays.copyOfRange(probe, 1, probe.length) : probe;
        return syntax.complete(sender, probe, rawArgs[rawArgs.length - 1], this.completeCanonical(sender, command, alias, args));
    }

    /**
     * Tab completion over canonical words, with the same "admin" padding as executeCanonical. Each
     * branch returns as soon as its position and words match, and the first matching branch wins.
     */
    private List<String> completeCanonical(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("nsa")) { String[] padded = new String[args.length + 1]; padded[0] = "admin"; System.arraycopy(args, 0, padded, 1, args.length); args = padded; }
        // The itemtemplate branches compare words case-sensitively, matching the case-sensitive
        // checks in handleAdmin.
        if (args.length == 3 && args[0].equals("admin") && args[1].equals("itemtemplate")
                && this.hasAdminPermission(sender, "noblesteeds.admin.shop")) {
            return this.filter(java.util.List.of("save", "list", "delete"), args[2]);
        }
        if (args.length == 4 && args[0].equals("admin") && args[1].equals("itemtemplate")
                && this.hasAdminPermission(sender, "noblesteeds.admin.shop")) {
            ConfigurationSection items = this.plugin.getConfig()
                    .getConfigurationSection("item-currency.custom-items");
            return this.filter(items == null ? java.util.List.of() : new java.util.ArrayList<>(items.getKeys(false)),
                    args[3]);
        }

        // The base subcommands are always offered. Shop, market, storage and admin are added only
        // when their feature or permission checks pass.
        if (args.length == 1) {
            List<String> suggestions = new ArrayList<>(Arrays.asList(
                    "stables", "help", "manage", "info", "claim", "call", "give", "receive", "rename", "set", "revive", "stable"
            ));

            if (this.isShopCommandVisible()) {
                suggestions.add("shop");
            }

            if (this.isMarketCommandVisible()) {
                suggestions.add("market");
            }

            if (this.plugin.getConfig().getBoolean("horse-storage.enabled", true) && this.plugin.getConfig().getBoolean("horse-storage.command-enabled", true)) {
                suggestions.add("storage");
            }

            if (this.hasAnyAdminPermission(sender)) {
                suggestions.add("admin");
            }

            return this.filter(suggestions, args[0]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("help")) {
            return this.filter(Arrays.asList("1", "2", "3"), args[1]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("market") && this.plugin.isMarketFeatureAllowed()) {
            return this.filter(Arrays.asList("receive"), args[1]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("stable")) {
            return this.filter(Arrays.asList("set", "send", "unset", "auto"), args[1]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
            return this.filter(Arrays.asList("favorite"), args[1]);
        }

        // Only dead horses are offered for revive, by slot index and plain name, plus "confirm"
        // while a paid revive is pending.
        if (args.length == 2 && args[0].equalsIgnoreCase("revive")) {
            List<String> suggestions = new ArrayList<>();

            if (!(sender instanceof Player player)) {
                return suggestions;
            }

            if (this.pendingRevives.containsKey(player.getUniqueId())) {
                suggestions.add("confirm");
            }

            for (ClaimedHorse horse : this.plugin.getHorseStorageManager().getHorsesForOwner(player.getUniqueId())) {
                if (horse.isAlive()) continue;
                suggestions.add(String.valueOf(horse.getHorseIndex()));
                String plainName = ColorUtil.strip(ColorUtil.color(horse.getDisplayName()));
                if (plainName != null && !plainName.trim().isEmpty()) suggestions.add(plainName);
            }

            return this.filter(suggestions, args[1]);
        }

        // Horse identifiers are offered at the horse position of call, give and rename (word 2),
        // stable (word 3) and set favorite (word 3). Listed horses are left out, matching the
        // listing checks in those handlers.
        if ((args.length == 2 && (args[0].equalsIgnoreCase("call") || args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("rename")))
                || (args.length == 3 && args[0].equalsIgnoreCase("stable"))
                || (args.length == 3 && args[0].equalsIgnoreCase("set") && args[1].equalsIgnoreCase("favorite"))) {
            if (sender instanceof Player player) {
                List<String> identifiers = new ArrayList<>();

                for (ClaimedHorse horse : this.plugin.getHorseStorageManager().getHorsesForOwner(player.getUniqueId())) {
                    if (this.plugin.getMarketManager().isHorseListed(horse.getHorseUuid())) {
                        continue;
                    }

                    identifiers.add(String.valueOf(horse.getHorseIndex()));

                    String plainName = ColorUtil.strip(ColorUtil.color(horse.getDisplayName()));
                    if (plainName != null && !plainName.trim().isEmpty()) {
                        identifiers.add(plainName);
                    }
                }

                return this.filter(identifiers, args[args.length - 1]);
            }
        }

        if (args.length == 4 && args[0].equalsIgnoreCase("stable") && args[1].equalsIgnoreCase("auto")) return this.filter(Arrays.asList("on","off"), args[3]);
        // From the third word on, give completes online player names; the target is the last word.
        if (args.length >= 3 && args[0].equalsIgnoreCase("give") && sender instanceof Player) {
            List<String> onlineNames = new ArrayList<>();

            for (Player online : this.plugin.getServer().getOnlinePlayers()) {
                onlineNames.add(online.getName());
            }

            return this.filter(onlineNames, args[args.length - 1]);
        }



        if (args.length >= 3 && args[0].equalsIgnoreCase("admin")
                && (args[1].equalsIgnoreCase("spawn") || args[1].equalsIgnoreCase("edit"))
                && this.hasAdminPermission(sender, args[1].equalsIgnoreCase("spawn") ? "noblesteeds.admin.spawn" : "noblesteeds.admin.edit")) {
            String current = args[args.length - 1];

            // At the first tag position, or while a word starting with "--" is being typed, the
            // stat tags are offered. After --v the variant names are offered, and after a stat tag
            // some sample percentages.
            if (current.startsWith("--") || args.length == 3) {
                return this.filter(Arrays.asList("--v","--s","--j","--h","--b"), current);
            }

            String previous = args[args.length - 2];
            if (previous.equalsIgnoreCase("--v")) {
                return this.filter(Arrays.asList("horse","white","creamy","chestnut","brown","black","gray","dark_brown","donkey","mule","llama","trader_llama","skeleton_horse","zombie_horse"), current);
            }

            if (previous.equalsIgnoreCase("--s") || previous.equalsIgnoreCase("--j") || previous.equalsIgnoreCase("--h") || previous.equalsIgnoreCase("--b")) {
                return this.filter(Arrays.asList("25","50","75","100"), current);
            }
        }

        // Admin subcommands are offered only where the sender holds the blanket admin permission
        // or the specific one. Shop also requires the shop feature to be allowed.
        if (args.length == 2 && args[0].equalsIgnoreCase("admin") && this.hasAnyAdminPermission(sender)) {
            List<String> suggestions = new ArrayList<>(Arrays.asList("help"));
            if (this.hasAdminPermission(sender, "noblesteeds.admin.shop")) {
                suggestions.add("itemtemplate");
            }
            if (this.hasAdminPermission(sender, "noblesteeds.admin.tools")) {
                suggestions.add("tools");
            }

            if (this.hasAdminPermission(sender, "noblesteeds.admin.storage")) {
                suggestions.add("storage");
            }

            if (this.hasAdminPermission(sender, "noblesteeds.admin.update")) {
                suggestions.add("updatecheck");
                suggestions.add("update");
            }

            if (this.hasAdminPermission(sender, "noblesteeds.admin.spawn")) suggestions.add("spawn");
            if (this.hasAdminPermission(sender, "noblesteeds.admin.edit")) suggestions.add("edit");
            if (this.hasAdminPermission(sender, "noblesteeds.admin.clearclaim")) suggestions.add("clearclaim");
            if (this.hasAdminPermission(sender, "noblesteeds.admin.reload")) suggestions.add("reload");
            if (this.plugin.isShopFeatureAllowed() && this.hasAdminPermission(sender, "noblesteeds.admin.shop")) suggestions.add("shop");

            if (this.hasAdminPermission(sender, "noblesteeds.admin.inspect")) suggestions.add("inspect");
            if (this.hasAdminPermission(sender, "noblesteeds.admin.payouts")) suggestions.add("payouts");
            return this.filter(suggestions, args[1]);
        }


        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("help") && this.hasAnyAdminPermission(sender)) {
            return this.filter(Arrays.asList("1", "2", "3", "4"), args[2]);
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("update") && this.hasAdminPermission(sender, "noblesteeds.admin.update")) {
            return this.filter(Arrays.asList("confirm"), args[2]);
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("shop") && this.plugin.isShopFeatureAllowed() && this.hasAdminPermission(sender, "noblesteeds.admin.shop")) {
            return this.filter(Arrays.asList("help", "list", "add", "remove"), args[2]);
        }

        if (args.length >= 4 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("shop") && args[2].equalsIgnoreCase("add") && this.plugin.isShopFeatureAllowed() && this.hasAdminPermission(sender, "noblesteeds.admin.shop")) {
            return this.completeShopAddArguments(args, 3);
        }

        if (args.length >= 4 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("shop") && args[2].equalsIgnoreCase("remove") && this.plugin.isShopFeatureAllowed() && this.hasAdminPermission(sender, "noblesteeds.admin.shop")) {
            return this.completeShopRemoveArguments(args[args.length - 1]);
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("storage")
                && this.hasAdminPermission(sender, "noblesteeds.admin.storage")) {
            return this.filter(Arrays.asList("current", "convert"), args[2]);
        }

        if (args.length == 4 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("storage")
                && args[2].equalsIgnoreCase("convert") && this.hasAdminPermission(sender, "noblesteeds.admin.storage")) {
            return this.filter(Arrays.asList("YAML", "SQLITE", "MYSQL"), args[3]);
        }

        return new ArrayList<>();
    }

    /**
     * Case-insensitive prefix match that keeps the original casing and order of values. An empty
     * input returns every value.
     */
    private List<String> filter(List<String> values, String currentInput) {
        List<String> completions = new ArrayList<>();
        String lowerInput = currentInput.toLowerCase();

        for (String value : values) {
            if (value.toLowerCase().startsWith(lowerInput)) {
                completions.add(value);
            }
        }

        return completions;
    }

    /**
     * The blanket "noblesteeds.admin" permission grants every specific admin action. A null sender
     * is denied.
     */
    private boolean hasAdminPermission(CommandSender sender, String specificPermission) {
        return sender != null && (sender.hasPermission("noblesteeds.admin") || sender.hasPermission(specificPermission));
    }

    /**
     * True when the sender holds the blanket admin permission or any one of the specific admin
     * permissions. This is the gate for all admin subcommands except itemtemplate.
     */
    private boolean hasAnyAdminPermission(CommandSender sender) {
        return sender != null && (sender.hasPermission("noblesteeds.admin")
                || sender.hasPermission("noblesteeds.admin.tools")
                || sender.hasPermission("noblesteeds.admin.storage")
                || sender.hasPermission("noblesteeds.admin.update")
                || sender.hasPermission("noblesteeds.admin.inspect")
                || sender.hasPermission("noblesteeds.admin.payouts")
                || sender.hasPermission("noblesteeds.admin.reload")
                || sender.hasPermission("noblesteeds.admin.spawn")
                || sender.hasPermission("noblesteeds.admin.edit")
                || sender.hasPermission("noblesteeds.admin.clearclaim")
                || sender.hasPermission("noblesteeds.admin.shop"));
    }


    /**
     * Suggests the next word for "admin shop add". After a value-taking tag it offers values, and
     * after "--name" nothing. Otherwise it offers the missing tags in fixed order. For example,
     * [admin, shop, add, --v, white, ""] has --v already present, so "--s" is suggested.
     */
    private List<String> completeShopAddArguments(String[] args, int startIndex) {
        String current = args[args.length - 1];

        if (args.length > startIndex) {
            String previous = args[args.length - 2];

            if (previous.equalsIgnoreCase("--v")) {
                return this.filter(this.getShopVariantSuggestions(), current);
            }

            if (previous.equalsIgnoreCase("--s")
                    || previous.equalsIgnoreCase("--j")
                    || previous.equalsIgnoreCase("--h")
                    || previous.equalsIgnoreCase("--b")) {
                return this.filter(Arrays.asList("25", "50", "75", "100"), current);
            }

            if (previous.equalsIgnoreCase("--price")) {
                return this.filter(Arrays.asList("1000", "2500", "5000", "10000"), current);
            }

            if (previous.equalsIgnoreCase("--name")) {
                return new ArrayList<>();
            }
        }

        // When every required tag is present, nothing is suggested, even while a new "--" word is
        // being typed.
        String nextMissingTag = this.getNextMissingShopAddTag(args, startIndex);

        if (nextMissingTag == null) {
            return new ArrayList<>();
        }

        // While a tag is being typed, every missing tag is offered; otherwise only the next one in
        // order.
        if (current.startsWith("--")) {
            return this.filter(this.getMissingShopAddTags(args, startIndex), current);
        }

        return this.filter(Arrays.asList(nextMissingTag), current);
    }

    private List<String> completeShopRemoveArguments(String currentInput) {
        return this.filter(this.getShopItemSuggestions(), currentInput);
    }

    private List<String> getShopItemSuggestions() {
        List<String> suggestions = new ArrayList<>();

        for (ShopItem item : this.plugin.getShopManager().getItems()) {
            suggestions.add(this.shopRemoveToken(item));
        }

        return suggestions;
    }


    private List<String> getShopVariantSuggestions() {
        return Arrays.asList(
                "horse",
                "white",
                "creamy",
                "chestnut",
                "brown",
                "black",
                "gray",
                "dark_brown",
                "donkey",
                "mule",
                "llama",
                "trader_llama",
                "skeleton_horse",
                "zombie_horse"
        );
    }

    /**
     * The fixed order here decides which missing tag is suggested next. The short forms "--p" and
     * "--n" are not in this list.
     */
    private List<String> getRequiredShopAddTags() {
        return Arrays.asList("--v", "--s", "--j", "--h", "--b", "--price", "--name");
    }

    /**
     * Scans only completed words, from startIndex up to but not including the last word, and
     * removes each required tag found there. Matching is case-insensitive against exact tag words.
     */
    private List<String> getMissingShopAddTags(String[] args, int startIndex) {
        List<String> missing = new ArrayList<>(this.getRequiredShopAddTags());

        int lastCompleteTagIndex = Math.max(startIndex, args.length - 1);

        for (int index = startIndex; index < lastCompleteTagIndex; index++) {
            String token = args[index];

            for (String requiredTag : this.getRequiredShopAddTags()) {
                if (requiredTag.equalsIgnoreCase(token)) {
                    missing.remove(requiredTag);
                    break;
                }
            }
        }

        return missing;
    }

    private String getNextMissingShopAddTag(String[] args, int startIndex) {
        List<String> missing = this.getMissingShopAddTags(args, startIndex);

        if (missing.isEmpty()) {
            return null;
        }

        return missing.get(0);
    }

    /**
     * Parsed spawn or edit values. All four numbers are always filled in, and breeding quality is
     * 0 for types that cannot breed.
     */
    private static final class AdminStatInput {
        private final EntityType entityType;
        private final String variantName;
        private final double speedPercent;
        private final double jumpPercent;
        private final double healthPercent;
        private final double breedingQuality;

        private AdminStatInput(
                EntityType entityType,
                String variantName,
                double speedPercent,
                double jumpPercent,
                double healthPercent,
                double breedingQuality
        ) {
            this.entityType = entityType;
            this.variantName = variantName;
            this.speedPercent = speedPercent;
            this.jumpPercent = jumpPercent;
            this.healthPercent = healthPercent;
            this.breedingQuality = breedingQuality;
        }

        private EntityType getEntityType() {
            return this.entityType;
        }

        private String getVariantName() {
            return this.variantName;
        }

        private double getSpeedPercent() {
            return this.speedPercent;
        }

        private double getJumpPercent() {
            return this.jumpPercent;
        }

        private double getHealthPercent() {
            return this.healthPercent;
        }

        private double getBreedingQuality() {
            return this.breedingQuality;
        }
    }

    /**
     * Parsed shop-add values. price is 0 when itemCurrencyPrice is set, and handleAdminShop
     * chooses the creation method by whether itemCurrencyPrice is null.
     */
    private static final class ShopCommandInput {

        private final String mountType;
        private final String variantName;
        private final double speedPercent;
        private final double jumpPercent;
        private final double healthPercent;
        private final double breedingQuality;
        private final double price;
        private final ItemCurrencyPrice itemCurrencyPrice;
        private final String displayName;

        private ShopCommandInput(
                String mountType,
                String variantName,
                double speedPercent,
                double jumpPercent,
                double healthPercent,
                double breedingQuality,
                double price,
                ItemCurrencyPrice itemCurrencyPrice,
                String displayName
        ) {
            this.mountType = mountType;
            this.variantName = variantName;
            this.speedPercent = speedPercent;
            this.jumpPercent = jumpPercent;
            this.healthPercent = healthPercent;
            this.breedingQuality = breedingQuality;
            this.price = price;
            this.itemCurrencyPrice = itemCurrencyPrice;
            this.displayName = displayName;
        }

        private String getMountType() {
            return mountType;
        }

        private String getVariantName() {
            return variantName;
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

        private double getPrice() {
            return price;
        }

        private ItemCurrencyPrice getItemCurrencyPrice() {
            return itemCurrencyPrice;
        }

        private String getDisplayName() {
            return displayName;
        }

    }

}
