/*
 * Bootstraps the mount plugin on a Bukkit server and serves as the shared registry through which
 * every manager, chat-input handler, menu and hook reaches the others. onEnable builds components
 * in a fixed order: first the configuration upgrade and language, then the storage provider and
 * persistent data managers, then hooks, chat-input handlers, listeners and menus, and last the
 * rewards, public service, placeholders, metrics and the periodic mount snapshot task. A failure
 * to load persistent data disables the plugin. The storageLoaded flag decides whether onDisable
 * writes data back, so a half-built instance does not save. reloadPlugin reloads configuration and
 * data in place while keeping registered listeners and commands, and the remaining methods derive
 * per-player limits, cooldowns and feature switches from configuration and permissions.
 */
package com.telvetor.noblesteeds;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Primary plugin lifecycle and accessors for the plugin's managers, menus,
 * listeners and hooks.
 */
public final class NobleSteedsPlugin extends org.bukkit.plugin.java.JavaPlugin {

    /**
     * Passed only to the bundled Metrics constructor in startMetrics.
     */
    private static final int BSTATS_PLUGIN_ID = 31723;
    private com.telvetor.noblesteeds.language.LanguageManager languageManager;
    private com.telvetor.noblesteeds.update.UpdateCheckerManager updateCheckerManager;
    private com.telvetor.noblesteeds.storage.StorageSettings storageSettings;
    private com.telvetor.noblesteeds.storage.StorageProvider storageProvider;
    private com.telvetor.noblesteeds.storage.StorageConversionManager storageConversionManager;
    private com.telvetor.noblesteeds.rarity.HorseRarityCalculator rarityCalculator;
    private com.telvetor.noblesteeds.data.HorseStorageManager horseStorageManager;
    private com.telvetor.noblesteeds.data.MountRecords mountRecords;
    private com.telvetor.noblesteeds.data.MarketManager marketManager;
    private com.telvetor.noblesteeds.data.MarketPayoutLedger payoutLedger;
    private com.telvetor.noblesteeds.data.MarketItemPayoutManager marketItemPayoutManager;
    private com.telvetor.noblesteeds.shop.ShopManager shopManager;
    private com.telvetor.noblesteeds.data.HorseShareManager horseShareManager;
    private com.telvetor.noblesteeds.data.PendingMountGiveManager pendingMountGiveManager;
    private com.telvetor.noblesteeds.data.AutoStableManager autoStableManager;
    private com.telvetor.noblesteeds.data.ReleasedMountCleanupManager releasedMountCleanupManager;
    /**
     * Holds either the reflectively loaded Citizens bridge or a no-op bridge from
     * createNpcAccessBridge; reloadPlugin never replaces it.
     */
    private com.telvetor.noblesteeds.citizens.NpcAccessBridge npcAccessBridge;
    private com.telvetor.noblesteeds.data.StorageNpcSelectionManager storageNpcSelectionManager;
    private com.telvetor.noblesteeds.economy.EconomyHook economyHook;
    private com.telvetor.noblesteeds.hook.MailboxGuiHook mailboxGuiHook;
    private com.telvetor.noblesteeds.chat.AdminMountClaimInputManager adminMountClaimInputManager;
    private com.telvetor.noblesteeds.chat.AdminMountEditInputManager adminMountEditInputManager;
    private com.telvetor.noblesteeds.chat.HorseRenameManager horseRenameManager;
    private com.telvetor.noblesteeds.chat.HorseShareInputManager horseShareInputManager;
    private com.telvetor.noblesteeds.chat.HorseGiveInputManager horseGiveInputManager;
    private com.telvetor.noblesteeds.chat.MarketPriceInputManager marketPriceInputManager;
    private com.telvetor.noblesteeds.gui.CollectionBrowser collectionBrowser;
    private com.telvetor.noblesteeds.gui.StablePresetMenu stablePresetMenu;
    private com.telvetor.noblesteeds.gui.PurchaseConfirmationMenu purchaseConfirmationMenu;
    private com.telvetor.noblesteeds.gui.MyHorsesMenu myHorsesMenu;
    private com.telvetor.noblesteeds.gui.HorseManageMenu horseManageMenu;
    private com.telvetor.noblesteeds.gui.HorseReleaseConfirmMenu horseReleaseConfirmMenu;
    private com.telvetor.noblesteeds.gui.HorseShareMenu horseShareMenu;
    private com.telvetor.noblesteeds.gui.HorseSpecificShareMenu horseSpecificShareMenu;
    private com.telvetor.noblesteeds.gui.HorseStorageMenu horseStorageMenu;
    private com.telvetor.noblesteeds.gui.HorseStorageStoreMenu horseStorageStoreMenu;
    private com.telvetor.noblesteeds.listener.BreedingQualityListener breedingQualityListener;
    private com.telvetor.noblesteeds.listener.HorseAccessListener horseAccessListener;
    private com.telvetor.noblesteeds.listener.HorseGuidanceListener horseGuidanceListener;
    private com.telvetor.noblesteeds.listener.HorseLifecycleListener horseLifecycleListener;
    private com.telvetor.noblesteeds.listener.ClaimedMountTrackingListener claimedMountTrackingListener;
    private com.telvetor.noblesteeds.listener.MountSpawnProtectionBypassListener mountSpawnProtectionBypassListener;
    private com.telvetor.noblesteeds.listener.AutoStableLogoutListener autoStableLogoutListener;
    private com.telvetor.noblesteeds.listener.ReleasedMountCleanupListener releasedMountCleanupListener;
    private com.telvetor.noblesteeds.gui.HorseMarketMenu horseMarketMenu;
    private com.telvetor.noblesteeds.gui.ShopMenu shopMenu;
    private com.telvetor.noblesteeds.gui.MarketBrowseMenu marketBrowseMenu;
    private com.telvetor.noblesteeds.gui.MarketItemPayoutReceiveMenu marketItemPayoutReceiveMenu;
    private com.telvetor.noblesteeds.gui.MarketMyListingsMenu marketMyListingsMenu;
    private com.telvetor.noblesteeds.gui.MarketListHorseMenu marketListHorseMenu;
    private com.telvetor.noblesteeds.gui.MarketListSourceMenu marketListSourceMenu;
    private com.telvetor.noblesteeds.gui.MarketListStoredHorseMenu marketListStoredHorseMenu;
    private com.telvetor.noblesteeds.gui.MarketPriceMenu marketPriceMenu;
    private com.telvetor.noblesteeds.gui.ReceiveMountsMenu receiveMountsMenu;
    private com.telvetor.noblesteeds.gui.AdminMainMenu adminMainMenu;
    private com.telvetor.noblesteeds.gui.AdminClaimedHorsesMenu adminClaimedHorsesMenu;
    private com.telvetor.noblesteeds.gui.AdminHorseUnclaimConfirmMenu adminHorseUnclaimConfirmMenu;
    private com.telvetor.noblesteeds.gui.AdminPlayerMountsMenu adminPlayerMountsMenu;
    private com.telvetor.noblesteeds.gui.AdminPlayerHorsesMenu adminPlayerHorsesMenu;
    private com.telvetor.noblesteeds.gui.AdminPlayerStoredHorsesMenu adminPlayerStoredHorsesMenu;
    private com.telvetor.noblesteeds.gui.AdminMarketMenu adminMarketMenu;
    private com.telvetor.noblesteeds.gui.AdminMarketRemoveConfirmMenu adminMarketRemoveConfirmMenu;
    private com.telvetor.noblesteeds.gui.AdminShopMenu adminShopMenu;
    private com.telvetor.noblesteeds.gui.AdminNpcRegistrationMenu adminNpcRegistrationMenu;
    private com.telvetor.noblesteeds.gui.AdminNpcTypeRegistrationMenu adminNpcTypeRegistrationMenu;
    private com.telvetor.noblesteeds.gui.AdminStorageMenu adminStorageMenu;
    private com.telvetor.noblesteeds.gui.AdminRegisteredStorageNpcsMenu adminRegisteredStorageNpcsMenu;
    private com.telvetor.noblesteeds.hook.HealthBarHook healthBarHook;
    private com.telvetor.noblesteeds.listener.MountNameProtection mountNameProtection;
    /**
     * True only once all persistent managers have loaded. onDisable skips every save while it is
     * false, and reloadPlugin clears it for the whole reload so that a disable triggered by a
     * failed step does not write partially reloaded data back to storage.
     */
    private boolean storageLoaded;
    private com.telvetor.noblesteeds.data.MountRewardManager mountRewardManager;
    private com.telvetor.noblesteeds.gui.MountRewardsMenu mountRewardsMenu;
    /**
     * Registered with the Bukkit services manager under the NobleSteedsApi interface; stays null
     * if onEnable stops before the reward block.
     */
    private com.telvetor.noblesteeds.api.internal.NobleSteedsService publicApi;
    private com.telvetor.noblesteeds.hook.PlaceholderHook placeholderHook;
    /**
     * Handle of the repeating snapshot task, or null when no task is running;
     * startMountAutoSaveTask cancels any existing timer first, so at most one is alive at a time.
     */
    private org.bukkit.scheduler.BukkitTask mountAutoSaveTask;

    /**
     * These getters return null for any component whose construction in onEnable had not been
     * reached when enabling stopped.
     */
    public com.telvetor.noblesteeds.data.MountRecords getMountRecords() { return mountRecords; }

    public com.telvetor.noblesteeds.gui.CollectionBrowser getCollectionBrowser() { return collectionBrowser; }

    public com.telvetor.noblesteeds.gui.StablePresetMenu getStablePresetMenu() { return stablePresetMenu; }

    public com.telvetor.noblesteeds.gui.PurchaseConfirmationMenu getPurchaseConfirmationMenu() { return purchaseConfirmationMenu; }

    public com.telvetor.noblesteeds.hook.HealthBarHook getHealthBarHook() { return healthBarHook; }

    public com.telvetor.noblesteeds.data.MountRewardManager getMountRewardManager() { return mountRewardManager; }
    public com.telvetor.noblesteeds.gui.MountRewardsMenu getMountRewardsMenu() { return mountRewardsMenu; }
    /**
     * Exposes the service through its public interface type; it is the same object registered with
     * the services manager.
     */
    public com.telvetor.noblesteeds.api.NobleSteedsApi getPublicApi() { return publicApi; }

    /**
     * Returns the text unchanged unless the PlaceholderAPI hook was created and
     * placeholderapi.parse-configured-text is true, which defaults to false. Console and other
     * non-player senders reach the hook as a null player. Any runtime or linkage failure from the
     * hook also falls back to the raw text, so configured messages are still shown when
     * PlaceholderAPI misbehaves.
     */
    public String parseConfiguredPlaceholders(org.bukkit.command.CommandSender sender, String text) {
        final String input = text;
        if (placeholderHook == null || !getConfig().getBoolean("placeholderapi.parse-configured-text", false)) return input;
        try {
            return placeholderHook.parse(sender instanceof org.bukkit.entity.Player player ? player : null, input);
        } catch (RuntimeException | LinkageError ignored) {
            return input;
        }
    }

    /**
     * Maps a player UUID to the epoch millisecond at which that player may next summon a mount.
     * Entries live only in memory, onDisable does not save them, and expired entries are dropped
     * lazily when read.
     */
    private final java.util.Map<java.util.UUID, Long> mountSummonCooldowns = new java.util.HashMap<>();

    @Override
    public void onEnable() {
        // Reset first so that any early return below leaves onDisable with nothing to save; Bukkit
        // runs onDisable when disablePlugin is called.
        storageLoaded = false;

        // Writes the bundled config only if none exists, so the upgrade step always has a file to
        // work on.
        saveDefaultConfig();
        try {
            // A failed upgrade disables the plugin before any listener or storage exists, leaving
            // nothing to clean up.
            com.telvetor.noblesteeds.storage.ConfigurationUpgrade.run(this);
        } catch (Exception exception) {
            getLogger().severe("Upgrade could not complete: " + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // This protection listener is registered ahead of everything else and is not kept in a
        // field. No getter reaches it, and it stays registered through reloads.
        getServer().getPluginManager().registerEvents(
                new com.telvetor.noblesteeds.listener.MountProtectionListener(this),
                this);
        healthBarHook = new com.telvetor.noblesteeds.hook.HealthBarHook(this);

        languageManager = new com.telvetor.noblesteeds.language.LanguageManager(this);
        // Loaded ahead of the managers and menus, which obtain their messages through
        // getLanguageManager.
        languageManager.load();

        updateCheckerManager = new com.telvetor.noblesteeds.update.UpdateCheckerManager(this);

        storageSettings = new com.telvetor.noblesteeds.storage.StorageSettings(this);
        if (!validateStorageMode()) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // initialize() must run before isAvailable() is checked. An unavailable provider disables
        // the plugin instead of letting managers load from or save to a backend that did not
        // start.
        storageProvider = com.telvetor.noblesteeds.storage.StorageProviderFactory.create(this);
        storageProvider.initialize();
        if (!storageProvider.isAvailable()) {
            getLogger().severe("NobleSteeds storage provider failed to initialize.");
            getLogger().severe("The plugin has been disabled to protect horse and market data.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        try {
            // Legacy auxiliary data is migrated into the provider before MountRecords is built, so
            // the records see the migrated data. MountRecords gets no separate load() call here,
            // whereas reloadPlugin calls load() on the existing instance; an exception from either
            // step disables the plugin.
            com.telvetor.noblesteeds.storage.LegacyAuxiliaryDataMigration.run(this, storageProvider);
            mountRecords = new com.telvetor.noblesteeds.data.MountRecords(this);
        } catch (Exception exception) {
            getLogger().severe("Cannot migrate/load persistent mount data: "
                    + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Created after MountRecords and before the data managers; reloadPlugin replaces it with a
        // fresh instance after each provider change.
        storageConversionManager = new com.telvetor.noblesteeds.storage.StorageConversionManager(this);

        rarityCalculator = new com.telvetor.noblesteeds.rarity.HorseRarityCalculator(this);

        // Each data manager is constructed and then loaded explicitly, and the order matters where
        // one manager's load updates another, as noted for the market below.
        horseStorageManager = new com.telvetor.noblesteeds.data.HorseStorageManager(this);
        horseStorageManager.load();

        marketItemPayoutManager = new com.telvetor.noblesteeds.data.MarketItemPayoutManager(this);
        marketItemPayoutManager.load();

        shopManager = new com.telvetor.noblesteeds.shop.ShopManager(this);
        shopManager.load();

        horseShareManager = new com.telvetor.noblesteeds.data.HorseShareManager(this);
        horseShareManager.load();
        // Constructed without a load() call, both here and in reloadPlugin.
        pendingMountGiveManager = new com.telvetor.noblesteeds.data.PendingMountGiveManager(this);

        autoStableManager = new com.telvetor.noblesteeds.data.AutoStableManager(this);
        autoStableManager.load();

        // Loaded after the share and auto-stable managers: purging expired listings respawns mounts, which updates both.
        marketManager = new com.telvetor.noblesteeds.data.MarketManager(this);
        marketManager.load();

        releasedMountCleanupManager = new com.telvetor.noblesteeds.data.ReleasedMountCleanupManager(this);
        releasedMountCleanupManager.load();

        npcAccessBridge = createNpcAccessBridge();
        storageNpcSelectionManager = new com.telvetor.noblesteeds.data.StorageNpcSelectionManager(this);

        economyHook = new com.telvetor.noblesteeds.economy.EconomyHook(this);
        // reloadPlugin calls hook() again on the same instance, so it has to tolerate repeated
        // calls.
        economyHook.hook();

        // Created once here; reloadPlugin only builds it if the field is still null.
        mailboxGuiHook = new com.telvetor.noblesteeds.hook.MailboxGuiHook(this);

        try {
            // Built inside its own try so a failure disables the plugin. storageLoaded is still
            // false at this point, so the managers loaded above are not saved back by the
            // resulting disable.
            payoutLedger = new com.telvetor.noblesteeds.data.MarketPayoutLedger(this);
        } catch (Exception exception) {
            getLogger().severe("Cannot initialize payout ledger; disabling to protect payments.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // The chat-input handlers and listeners are only constructed here; they are registered
        // further down, after the commands are bound and every menu exists.
        adminMountClaimInputManager = new com.telvetor.noblesteeds.chat.AdminMountClaimInputManager(this);
        adminMountEditInputManager = new com.telvetor.noblesteeds.chat.AdminMountEditInputManager(this);
        horseRenameManager = new com.telvetor.noblesteeds.chat.HorseRenameManager(this);
        horseShareInputManager = new com.telvetor.noblesteeds.chat.HorseShareInputManager(this);
        horseGiveInputManager = new com.telvetor.noblesteeds.chat.HorseGiveInputManager(this);
        marketPriceInputManager = new com.telvetor.noblesteeds.chat.MarketPriceInputManager(this);
        breedingQualityListener = new com.telvetor.noblesteeds.listener.BreedingQualityListener(this);
        horseAccessListener = new com.telvetor.noblesteeds.listener.HorseAccessListener(this);
        horseGuidanceListener = new com.telvetor.noblesteeds.listener.HorseGuidanceListener(this);
        horseLifecycleListener = new com.telvetor.noblesteeds.listener.HorseLifecycleListener(this);
        claimedMountTrackingListener = new com.telvetor.noblesteeds.listener.ClaimedMountTrackingListener(this);
        // The only listener constructed without the plugin reference.
        mountSpawnProtectionBypassListener = new com.telvetor.noblesteeds.listener.MountSpawnProtectionBypassListener();
        autoStableLogoutListener = new com.telvetor.noblesteeds.listener.AutoStableLogoutListener(this);
        releasedMountCleanupListener = new com.telvetor.noblesteeds.listener.ReleasedMountCleanupListener(this);

        // These three menus are registered as soon as they are created, unlike the later menus,
        // which are built in one block and registered together below.
        collectionBrowser = new com.telvetor.noblesteeds.gui.CollectionBrowser(this);
        getServer().getPluginManager().registerEvents(collectionBrowser, this);

        stablePresetMenu = new com.telvetor.noblesteeds.gui.StablePresetMenu(this);
        getServer().getPluginManager().registerEvents(stablePresetMenu, this);

        purchaseConfirmationMenu = new com.telvetor.noblesteeds.gui.PurchaseConfirmationMenu(this);
        getServer().getPluginManager().registerEvents(purchaseConfirmationMenu, this);

        myHorsesMenu = new com.telvetor.noblesteeds.gui.MyHorsesMenu(this);
        horseManageMenu = new com.telvetor.noblesteeds.gui.HorseManageMenu(this);
        horseReleaseConfirmMenu = new com.telvetor.noblesteeds.gui.HorseReleaseConfirmMenu(this);
        horseShareMenu = new com.telvetor.noblesteeds.gui.HorseShareMenu(this);
        horseSpecificShareMenu = new com.telvetor.noblesteeds.gui.HorseSpecificShareMenu(this);
        horseStorageMenu = new com.telvetor.noblesteeds.gui.HorseStorageMenu(this);
        horseStorageStoreMenu = new com.telvetor.noblesteeds.gui.HorseStorageStoreMenu(this);
        horseMarketMenu = new com.telvetor.noblesteeds.gui.HorseMarketMenu(this);
        shopMenu = new com.telvetor.noblesteeds.gui.ShopMenu(this);
        marketBrowseMenu = new com.telvetor.noblesteeds.gui.MarketBrowseMenu(this);
        marketItemPayoutReceiveMenu = new com.telvetor.noblesteeds.gui.MarketItemPayoutReceiveMenu(this);
        marketMyListingsMenu = new com.telvetor.noblesteeds.gui.MarketMyListingsMenu(this);
        marketListHorseMenu = new com.telvetor.noblesteeds.gui.MarketListHorseMenu(this);
        marketListSourceMenu = new com.telvetor.noblesteeds.gui.MarketListSourceMenu(this);
        marketListStoredHorseMenu = new com.telvetor.noblesteeds.gui.MarketListStoredHorseMenu(this);
        marketPriceMenu = new com.telvetor.noblesteeds.gui.MarketPriceMenu(this);
        receiveMountsMenu = new com.telvetor.noblesteeds.gui.ReceiveMountsMenu(this);

        adminMainMenu = new com.telvetor.noblesteeds.gui.AdminMainMenu(this);
        adminClaimedHorsesMenu = new com.telvetor.noblesteeds.gui.AdminClaimedHorsesMenu(this);
        adminHorseUnclaimConfirmMenu = new com.telvetor.noblesteeds.gui.AdminHorseUnclaimConfirmMenu(this);
        adminPlayerMountsMenu = new com.telvetor.noblesteeds.gui.AdminPlayerMountsMenu(this);
        adminPlayerHorsesMenu = new com.telvetor.noblesteeds.gui.AdminPlayerHorsesMenu(this);
        adminPlayerStoredHorsesMenu = new com.telvetor.noblesteeds.gui.AdminPlayerStoredHorsesMenu(this);
        adminMarketMenu = new com.telvetor.noblesteeds.gui.AdminMarketMenu(this);
        adminMarketRemoveConfirmMenu = new com.telvetor.noblesteeds.gui.AdminMarketRemoveConfirmMenu(this);
        adminShopMenu = new com.telvetor.noblesteeds.gui.AdminShopMenu(this);
        adminNpcRegistrationMenu = new com.telvetor.noblesteeds.gui.AdminNpcRegistrationMenu(this);
        adminNpcTypeRegistrationMenu = new com.telvetor.noblesteeds.gui.AdminNpcTypeRegistrationMenu(this);
        adminStorageMenu = new com.telvetor.noblesteeds.gui.AdminStorageMenu(this);
        adminRegisteredStorageNpcsMenu = new com.telvetor.noblesteeds.gui.AdminRegisteredStorageNpcsMenu(this);

        // One command instance serves as executor and tab completer for both the noblesteeds and
        // nsa labels, and is also handed to the admin shop input listener.
        com.telvetor.noblesteeds.command.NobleSteedsCommand command =
                new com.telvetor.noblesteeds.command.NobleSteedsCommand(this);

        // getCommand returns null when the label is not declared in plugin.yml, so each binding is
        // skipped instead of throwing.
        if (getCommand("noblesteeds") != null) {
            getCommand("noblesteeds").setExecutor(command);
            getCommand("noblesteeds").setTabCompleter(command);
        }

        if (getCommand("nsa") != null) {
            getCommand("nsa").setExecutor(command);
            getCommand("nsa").setTabCompleter(command);
        }

        getServer().getPluginManager().registerEvents(
                new com.telvetor.noblesteeds.chat.AdminShopInputManager(this, command),
                this);

        getServer().getPluginManager().registerEvents(breedingQualityListener, this);
        getServer().getPluginManager().registerEvents(horseAccessListener, this);
        getServer().getPluginManager().registerEvents(horseGuidanceListener, this);
        getServer().getPluginManager().registerEvents(horseLifecycleListener, this);
        getServer().getPluginManager().registerEvents(claimedMountTrackingListener, this);
        getServer().getPluginManager().registerEvents(mountSpawnProtectionBypassListener, this);
        // The bridge registers its own Citizens-specific listeners; when Citizens is absent this
        // reaches the no-op bridge.
        if (npcAccessBridge != null) npcAccessBridge.registerListeners();
        getServer().getPluginManager().registerEvents(autoStableLogoutListener, this);
        getServer().getPluginManager().registerEvents(releasedMountCleanupListener, this);

        getServer().getPluginManager().registerEvents(adminMountClaimInputManager, this);
        getServer().getPluginManager().registerEvents(adminMountEditInputManager, this);
        getServer().getPluginManager().registerEvents(horseRenameManager, this);
        getServer().getPluginManager().registerEvents(horseShareInputManager, this);
        getServer().getPluginManager().registerEvents(horseGiveInputManager, this);
        getServer().getPluginManager().registerEvents(marketPriceInputManager, this);

        getServer().getPluginManager().registerEvents(myHorsesMenu, this);
        getServer().getPluginManager().registerEvents(horseManageMenu, this);
        getServer().getPluginManager().registerEvents(horseReleaseConfirmMenu, this);
        getServer().getPluginManager().registerEvents(horseShareMenu, this);
        getServer().getPluginManager().registerEvents(horseSpecificShareMenu, this);
        getServer().getPluginManager().registerEvents(horseStorageMenu, this);
        getServer().getPluginManager().registerEvents(horseStorageStoreMenu, this);
        getServer().getPluginManager().registerEvents(horseMarketMenu, this);

        getServer().getPluginManager().registerEvents(shopMenu, this);
        getServer().getPluginManager().registerEvents(marketBrowseMenu, this);
        getServer().getPluginManager().registerEvents(marketItemPayoutReceiveMenu, this);
        getServer().getPluginManager().registerEvents(marketMyListingsMenu, this);
        getServer().getPluginManager().registerEvents(marketListHorseMenu, this);
        getServer().getPluginManager().registerEvents(marketListSourceMenu, this);
        getServer().getPluginManager().registerEvents(marketListStoredHorseMenu, this);
        getServer().getPluginManager().registerEvents(marketPriceMenu, this);
        getServer().getPluginManager().registerEvents(receiveMountsMenu, this);

        getServer().getPluginManager().registerEvents(adminMainMenu, this);
        getServer().getPluginManager().registerEvents(adminClaimedHorsesMenu, this);
        getServer().getPluginManager().registerEvents(adminHorseUnclaimConfirmMenu, this);
        getServer().getPluginManager().registerEvents(adminPlayerMountsMenu, this);
        getServer().getPluginManager().registerEvents(adminPlayerHorsesMenu, this);
        getServer().getPluginManager().registerEvents(adminPlayerStoredHorsesMenu, this);
        getServer().getPluginManager().registerEvents(adminMarketMenu, this);
        getServer().getPluginManager().registerEvents(adminMarketRemoveConfirmMenu, this);
        getServer().getPluginManager().registerEvents(adminShopMenu, this);
        getServer().getPluginManager().registerEvents(adminNpcRegistrationMenu, this);
        getServer().getPluginManager().registerEvents(adminNpcTypeRegistrationMenu, this);
        getServer().getPluginManager().registerEvents(adminStorageMenu, this);
        getServer().getPluginManager().registerEvents(adminRegisteredStorageNpcsMenu, this);
        // Set before the reward block, so that if reward setup fails and disables the plugin,
        // onDisable still saves the data that loaded successfully.
        storageLoaded = true;

        // The reward manager, rewards menu, public service and placeholder hook share one try, and
        // a RuntimeException from any of them except the placeholder hook disables the plugin.
        try {
            mountRewardManager = new com.telvetor.noblesteeds.data.MountRewardManager(this);
            mountRewardsMenu = new com.telvetor.noblesteeds.gui.MountRewardsMenu(this);
            getServer().getPluginManager().registerEvents(mountRewardManager, this);
            getServer().getPluginManager().registerEvents(mountRewardsMenu, this);
            publicApi = new com.telvetor.noblesteeds.api.internal.NobleSteedsService(this);
            getServer().getServicesManager().register(
                    com.telvetor.noblesteeds.api.NobleSteedsApi.class,
                    publicApi,
                    this,
                    org.bukkit.plugin.ServicePriority.Normal);
            // The placeholder hook is only attempted when PlaceholderAPI is enabled. Its own
            // failures, including linkage errors from missing classes, are logged as a warning
            // without disabling the plugin; placeholderHook then stays null and
            // parseConfiguredPlaceholders returns raw text.
            if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                try {
                    placeholderHook = new com.telvetor.noblesteeds.hook.PlaceholderHook(this, publicApi);
                } catch (RuntimeException | LinkageError failure) {
                    getLogger().warning("PlaceholderAPI integration unavailable: "
                            + failure.getClass().getSimpleName());
                }
            }
        } catch (RuntimeException exception) {
            getLogger().severe("Cannot initialize reward ledger; disabling to protect rewards.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Runs only after every listener and data manager is in place.
        claimedMountTrackingListener.reconcileLoadedMounts();

        // Started after registration. onDisable calls stop() on it behind a null check, because
        // enabling may end before this point.
        mountNameProtection = new com.telvetor.noblesteeds.listener.MountNameProtection(this);
        getServer().getPluginManager().registerEvents(mountNameProtection, this);
        mountNameProtection.start();

        // Metrics and the update check run only once all data and listeners have loaded
        // successfully.
        startMetrics();

        if (updateCheckerManager != null) {
            updateCheckerManager.checkNow();
        }

        com.telvetor.noblesteeds.util.StartupConsoleLogger.logStartup(this);
        // The periodic snapshot task is started only once enabling has fully succeeded.
        startMountAutoSaveTask();
    }

    @Override
    public void onDisable() {
        // The public API and placeholder hook are closed and this plugin's services unregistered
        // first, so other plugins stop reaching components that are about to save.
        if (publicApi != null) publicApi.close();
        if (placeholderHook != null) placeholderHook.close();
        getServer().getServicesManager().unregisterAll(this);
        // Name protection and the snapshot timer are stopped even when storage never loaded; only
        // the saves below depend on storageLoaded.
        if (mountNameProtection != null) mountNameProtection.stop();
        stopMountAutoSaveTask();
        if (!storageLoaded) return;

        // Saves run in a fixed order, starting with the payout ledger and mount records, and each
        // manager is null-checked before use.
        if (payoutLedger != null) {
            payoutLedger.save();
        }

        if (mountRecords != null) {
            mountRecords.save();
        }

        if (horseStorageManager != null) {
            // The same refresh the periodic task and reloadPlugin perform runs right before
            // save(), so the snapshots are current when written.
            horseStorageManager.refreshLoadedMountSnapshots();
            horseStorageManager.save();
        }

        if (marketManager != null) {
            marketManager.save();
        }
        if (shopManager != null) {
            shopManager.save();
        }

        if (horseShareManager != null) {
            horseShareManager.save();
        }

        if (autoStableManager != null) {
            autoStableManager.save();
        }

        if (releasedMountCleanupManager != null) {
            releasedMountCleanupManager.save();
        }

        com.telvetor.noblesteeds.util.StartupConsoleLogger.logShutdown(this);
    }

    /**
     * Reloads configuration, language, storage and the persistent managers without unregistering
     * listeners, menus or commands, which stay bound to the same instances. While a reward
     * delivery is in progress the reload is refused with a warning and nothing changes, so the
     * caller has to retry later.
     */
    public void reloadPlugin() {
        if (mountRewardManager != null && mountRewardManager.busy()) {
            getLogger().warning("Reload deferred: a mount reward is being delivered. Retry after delivery completes.");
            return;
        }
        // Cleared before any step, so every failure path below, each of which calls disablePlugin,
        // reaches onDisable with storageLoaded false and skips saving half-reloaded managers.
        storageLoaded = false;
        try {
            if (horseStorageManager != null) {
                // Runs before configuration and data are reloaded from storage.
                horseStorageManager.refreshLoadedMountSnapshots();
            }
            reloadConfig();
            languageManager.load();
            storageSettings.reload();
            if (!validateStorageMode()) {
                getLogger().severe("Reload failed because the configured storage mode is invalid.");
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
            // A new provider instance replaces the current one and goes through the same
            // initialize and availability check as in onEnable.
            storageProvider = com.telvetor.noblesteeds.storage.StorageProviderFactory.create(this);
            storageProvider.initialize();
            if (!storageProvider.isAvailable()) {
                getLogger().severe("Reload failed because the storage provider could not initialize.");
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
            com.telvetor.noblesteeds.storage.LegacyAuxiliaryDataMigration.run(this, storageProvider);
            // mountRecords must already exist from onEnable; here it is reloaded in place rather
            // than rebuilt.
            mountRecords.load();
            storageConversionManager =
                    new com.telvetor.noblesteeds.storage.StorageConversionManager(this);
            rarityCalculator.reload();
            // Loaded before the horses and listings, because expiring a listing while they load
            // moves the mount's shares and auto-stable flag.
            horseShareManager.load();
            autoStableManager.load();
            horseStorageManager.load();
            marketManager.load();
            // These two managers are reloaded if present and otherwise created and then loaded, so
            // a reload also supplies an instance that is missing.
            if (marketItemPayoutManager != null) marketItemPayoutManager.load();
            else { marketItemPayoutManager = new com.telvetor.noblesteeds.data.MarketItemPayoutManager(this); marketItemPayoutManager.load(); }
            if (shopManager != null) shopManager.load();
            else { shopManager = new com.telvetor.noblesteeds.shop.ShopManager(this); shopManager.load(); }
            releasedMountCleanupManager.load();
            payoutLedger.load();
            // Only reloaded if the reward block in onEnable created the manager.
            if (mountRewardManager != null) mountRewardManager.load();
            economyHook.hook();
            if (mailboxGuiHook == null) mailboxGuiHook = new com.telvetor.noblesteeds.hook.MailboxGuiHook(this);
            // Set only after every load has succeeded. The public API is refreshed afterwards so
            // it reads the newly loaded data, and restarting the timer picks up a changed interval
            // or enabled flag.
            storageLoaded = true;
            if (publicApi != null) publicApi.refresh();
            startMountAutoSaveTask();
        } catch (Exception exception) {
            getLogger().severe("Reload could not load persistent data: "
                    + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Returns a non-null bridge in every case: a no-op bridge when Citizens is not enabled or the
     * Citizens bridge cannot be created. The Citizens implementation is loaded by name through
     * this plugin's class loader, so classes that link against Citizens are loaded only after
     * Citizens is known to be enabled. The bridge class needs a public constructor taking
     * NobleSteedsPlugin; a missing constructor or one that throws is reported as a warning.
     */
    private com.telvetor.noblesteeds.citizens.NpcAccessBridge createNpcAccessBridge() {
        if (!getServer().getPluginManager().isPluginEnabled("Citizens")) {
            getLogger().info("Citizens not detected. NobleSteeds NPC Registration will remain disabled.");
            return new com.telvetor.noblesteeds.citizens.NoopNpcAccessBridge(this);
        }

        try {
            Class<?> bridgeClass = Class.forName(
                    "com.telvetor.noblesteeds.citizens.CitizensNpcAccessBridge",
                    true,
                    getClass().getClassLoader());

            com.telvetor.noblesteeds.citizens.NpcAccessBridge bridge =
                    (com.telvetor.noblesteeds.citizens.NpcAccessBridge) bridgeClass
                            .getConstructor(NobleSteedsPlugin.class)
                            .newInstance(this);

            getLogger().info("Citizens detected. NobleSteeds NPC Registration enabled.");
            return bridge;
        } catch (Exception exception) {
            getLogger().warning("Citizens was detected, but NobleSteeds NPC Registration could not be enabled: "
                    + exception.getMessage());
            return new com.telvetor.noblesteeds.citizens.NoopNpcAccessBridge(this);
        }
    }

    /**
     * The instance is not kept in a field; constructing it is what starts the bStats submission.
     */
    private void startMetrics() {
        new com.telvetor.noblesteeds.libs.bstats.bukkit.Metrics(this, BSTATS_PLUGIN_ID);
    }

    /**
     * Replaces any running timer with a new one that refreshes loaded mount snapshots on the main
     * server thread. mount-auto-save.enabled defaults to true; the interval defaults to 5 minutes
     * and is raised to at least 2. At 20 ticks per second, 5 minutes gives 5 × 60 × 20 = 6000
     * ticks, and a configured 1 becomes 2 minutes, or 2400 ticks. The 60L literal makes the
     * product a long, and the first run waits one full interval.
     */
    private void startMountAutoSaveTask() {
        stopMountAutoSaveTask();
        if (!getConfig().getBoolean("mount-auto-save.enabled", true)) return;
        int intervalMinutes = Math.max(2,
                getConfig().getInt("mount-auto-save.interval-minutes", 5));
        long intervalTicks = intervalMinutes * 60L * 20L;
        mountAutoSaveTask = getServer().getScheduler().runTaskTimer(this, () -> {
            if (horseStorageManager != null) horseStorageManager.refreshLoadedMountSnapshots();
        }, intervalTicks, intervalTicks);
    }

    /**
     * Does nothing when no task is running, and clearing the field makes repeated calls no-ops.
     */
    private void stopMountAutoSaveTask() {
        if (mountAutoSaveTask == null) return;
        mountAutoSaveTask.cancel();
        mountAutoSaveTask = null;
    }

    private boolean validateStorageMode() {
        return true;
    }

    public boolean isMarketFeatureAllowed() { return true; }
    public boolean isShopFeatureAllowed() { return true; }
    public boolean isNpcFeatureAllowed() { return true; }
    public com.telvetor.noblesteeds.language.LanguageManager getLanguageManager() { return languageManager; }

    public String getServerId() { return "local"; }

    public com.telvetor.noblesteeds.update.UpdateCheckerManager getUpdateCheckerManager() { return updateCheckerManager; }

    public com.telvetor.noblesteeds.storage.StorageSettings getStorageSettings() { return storageSettings; }

    public com.telvetor.noblesteeds.storage.StorageProvider getStorageProvider() { return storageProvider; }

    public com.telvetor.noblesteeds.storage.StorageConversionManager getStorageConversionManager() {
        return storageConversionManager;
    }

    public com.telvetor.noblesteeds.rarity.HorseRarityCalculator getRarityCalculator() { return rarityCalculator; }

    public com.telvetor.noblesteeds.data.HorseStorageManager getHorseStorageManager() { return horseStorageManager; }

    /**
     * Reads claim-limits.default, defaulting to 7, and never returns less than 1: a configured 0
     * or negative value becomes 1.
     */
    public int getDefaultClaimLimit() {
        return Math.max(1, getConfig().getInt("claim-limits.default", 7));
    }

    /**
     * Permissions are checked only for online players, because effective permissions come from an
     * online Player. An offline owner or a null UUID gets the default limit even if they hold a
     * higher claims permission.
     */
    public int getClaimLimit(java.util.UUID ownerUuid) {
        if (ownerUuid == null) return getDefaultClaimLimit();
        org.bukkit.entity.Player player = org.bukkit.Bukkit.getPlayer(ownerUuid);
        return player != null && player.isOnline()
                ? getClaimLimit(player)
                : getDefaultClaimLimit();
    }

    /**
     * Takes the highest numeric suffix among granted noblesteeds.claims.<n> permissions, matched
     * case-insensitively, but never goes below the default limit. Negated permissions, blank
     * suffixes, the wildcard and non-numeric suffixes are skipped. Example: a default of 7 with
     * noblesteeds.claims.3 and noblesteeds.claims.12 granted gives 12, while
     * noblesteeds.claims.abc alone leaves 7.
     */
    public int getClaimLimit(org.bukkit.entity.Player player) {
        int limit = getDefaultClaimLimit();
        if (player == null) return limit;

        for (org.bukkit.permissions.PermissionAttachmentInfo permissionInfo :
                player.getEffectivePermissions()) {
            if (permissionInfo == null || !permissionInfo.getValue()) continue;
            String permission = permissionInfo.getPermission();
            if (permission == null) continue;
            String lowerPermission = permission.toLowerCase(Locale.ROOT);
            final String prefix = "noblesteeds.claims.";
            if (!lowerPermission.startsWith(prefix)) continue;

            String value = lowerPermission.substring(prefix.length()).trim();
            if (value.isEmpty() || value.equals("*")) continue;
            try {
                int permissionLimit = Integer.parseInt(value);
                if (permissionLimit > limit) limit = permissionLimit;
            } catch (NumberFormatException ignored) {
                // Invalid permission suffixes are ignored.
            }
        }
        return Math.max(1, limit);
    }

    /**
     * A null UUID or an offline player resolves to a null Player, which yields the configured slot
     * count without permission bonuses.
     */
    public int getStorageLimit(UUID ownerUuid) {
        return getStorageLimit(ownerUuid == null ? null : Bukkit.getPlayer(ownerUuid));
    }

    /**
     * Starts from horse-storage.slots, which defaults to 10 and is floored at 0, and raises it to
     * the largest granted noblesteeds.storage.slots.<n> suffix. Unlike the claim limit, the result
     * may be 0. Suffixes are not trimmed, so any suffix that is not a plain integer is ignored.
     * Example: 10 slots with noblesteeds.storage.slots.25 gives 25, and -4 slots with no
     * permission gives 0.
     */
    public int getStorageLimit(Player player) {
        int limit = Math.max(0, getConfig().getInt("horse-storage.slots", 10));
        if (player != null) for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            String permission = info.getPermission().toLowerCase(Locale.ROOT);
            if (!info.getValue() || !permission.startsWith("noblesteeds.storage.slots.")) continue;
            try {
                limit = Math.max(limit, Integer.parseInt(permission.substring(
                        "noblesteeds.storage.slots.".length())));
            } catch (NumberFormatException ignored) {}
        }
        return limit;
    }

    public com.telvetor.noblesteeds.data.MarketManager getMarketManager() { return marketManager; }

    public com.telvetor.noblesteeds.data.MarketPayoutLedger getPayoutLedger() { return payoutLedger; }
    public com.telvetor.noblesteeds.data.MarketItemPayoutManager getMarketItemPayoutManager() { return marketItemPayoutManager; }
    public com.telvetor.noblesteeds.shop.ShopManager getShopManager() { return shopManager; }

    public com.telvetor.noblesteeds.data.HorseShareManager getHorseShareManager() { return horseShareManager; }
    public com.telvetor.noblesteeds.data.PendingMountGiveManager getPendingMountGiveManager() { return pendingMountGiveManager; }
    public com.telvetor.noblesteeds.data.AutoStableManager getAutoStableManager() { return autoStableManager; }
    public com.telvetor.noblesteeds.data.ReleasedMountCleanupManager getReleasedMountCleanupManager() { return releasedMountCleanupManager; }
    public com.telvetor.noblesteeds.citizens.NpcAccessBridge getNpcAccessBridge() { return npcAccessBridge; }
    public com.telvetor.noblesteeds.data.StorageNpcSelectionManager getStorageNpcSelectionManager() { return storageNpcSelectionManager; }

    public com.telvetor.noblesteeds.economy.EconomyHook getEconomyHook() { return economyHook; }

    /**
     * Returns the milliseconds left until the player may summon again, or 0 when no cooldown is
     * active; an expired entry is removed when found. Example: an entry of now + 2500 read 1000 ms
     * later returns 1500, and read after 2500 ms it returns 0 and the entry is gone.
     */
    public long getMountSummonCooldownRemainingMillis(UUID playerUuid) {
        if (playerUuid == null) return 0L;
        long now = System.currentTimeMillis();
        long nextAllowed = mountSummonCooldowns.getOrDefault(playerUuid, 0L);
        if (nextAllowed <= now) {
            mountSummonCooldowns.remove(playerUuid);
            return 0L;
        }
        return nextAllowed - now;
    }

    /**
     * Starts a cooldown from horse-management.summon-cooldown-seconds, which defaults to 0 and is
     * floored at 0. A zero value clears any existing entry instead of storing one. Fractional
     * seconds are rounded to milliseconds, so 2.5 seconds stores now + 2500.
     */
    public void markMountSummonCooldown(UUID playerUuid) {
        if (playerUuid == null) return;
        double cooldownSeconds = Math.max(0.0,
                getConfig().getDouble("horse-management.summon-cooldown-seconds", 0.0));
        if (cooldownSeconds <= 0.0) {
            mountSummonCooldowns.remove(playerUuid);
            return;
        }
        mountSummonCooldowns.put(
                playerUuid,
                System.currentTimeMillis() + Math.round(cooldownSeconds * 1000.0));
    }

    public boolean isAutoStableFeatureEnabled() {
        return getConfig().getBoolean("horse-management.auto-stable.enabled", false);
    }

    /**
     * When the check fails, sends the prefixed general.no-permission message from the language
     * manager, so callers only need to return on false. player must not be null.
     */
    public boolean requireAction(Player player, String permission) {
        if (player.hasPermission(permission)) return true;
        player.sendMessage(getLanguageManager().getPrefixed(player, "general.no-permission"));
        return false;
    }

    /**
     * A null sender is denied; either the general admin node or the admin.tools node grants
     * access.
     */
    public boolean hasAdminToolsPermission(CommandSender sender) {
        return sender != null && (sender.hasPermission("noblesteeds.admin")
                || sender.hasPermission("noblesteeds.admin.tools"));
    }

    public com.telvetor.noblesteeds.hook.MailboxGuiHook getMailboxGuiHook() { return mailboxGuiHook; }

    /**
     * Requires market.enabled, which defaults to true, and an economy hook that reports the market
     * usable; returns false while the hook is null.
     */
    public boolean isMarketFeatureUsable() {
        if (!isMarketFeatureAllowed()) return false;
        if (!getConfig().getBoolean("market.enabled", true)) return false;
        return economyHook != null && economyHook.isMarketUsable();
    }

    /**
     * The shop needs shop.enabled, which defaults to true, and either Vault currency enabled in
     * the economy hook or item-currency.enabled set to true, so the shop can run with item
     * currency alone.
     */
    public boolean isShopFeatureUsable() {
        if (!isShopFeatureAllowed()) return false;
        if (!getConfig().getBoolean("shop.enabled", true)) return false;
        return economyHook != null && (economyHook.isVaultCurrencyEnabled()
                || getConfig().getBoolean("item-currency.enabled", false));
    }

    /**
     * NPC access adds market.npc.enabled, which defaults to false, on top of the market being
     * usable.
     */
    public boolean isMarketNpcAccessUsable() {
        return isNpcFeatureAllowed()
                && isMarketFeatureUsable()
                && getConfig().getBoolean("market.npc.enabled", false);
    }

    /**
     * Same pattern for the shop, gated by shop.npc.enabled, which also defaults to false.
     */
    public boolean isShopNpcAccessUsable() {
        return isNpcFeatureAllowed()
                && isShopFeatureUsable()
                && getConfig().getBoolean("shop.npc.enabled", false);
    }

    public com.telvetor.noblesteeds.chat.AdminMountClaimInputManager getAdminMountClaimInputManager() {
        return adminMountClaimInputManager;
    }

    public com.telvetor.noblesteeds.chat.AdminMountEditInputManager getAdminMountEditInputManager() {
        return adminMountEditInputManager;
    }

    public com.telvetor.noblesteeds.chat.HorseRenameManager getHorseRenameManager() {
        return horseRenameManager;
    }
    public com.telvetor.noblesteeds.chat.HorseShareInputManager getHorseShareInputManager() {
        return horseShareInputManager;
    }
    public com.telvetor.noblesteeds.chat.HorseGiveInputManager getHorseGiveInputManager() {
        return horseGiveInputManager;
    }
    public com.telvetor.noblesteeds.chat.MarketPriceInputManager getMarketPriceInputManager() {
        return marketPriceInputManager;
    }

    /**
     * Menu getters return the single instance built and registered in onEnable. reloadPlugin never
     * replaces these, so references held elsewhere stay valid across reloads.
     */
    public com.telvetor.noblesteeds.gui.MyHorsesMenu getMyHorsesMenu() { return myHorsesMenu; }
    public com.telvetor.noblesteeds.gui.HorseManageMenu getHorseManageMenu() { return horseManageMenu; }
    public com.telvetor.noblesteeds.gui.HorseReleaseConfirmMenu getHorseReleaseConfirmMenu() { return horseReleaseConfirmMenu; }
    public com.telvetor.noblesteeds.gui.HorseShareMenu getHorseShareMenu() { return horseShareMenu; }
    public com.telvetor.noblesteeds.gui.HorseSpecificShareMenu getHorseSpecificShareMenu() {
        return horseSpecificShareMenu;
    }
    public com.telvetor.noblesteeds.gui.HorseStorageMenu getHorseStorageMenu() { return horseStorageMenu; }
    public com.telvetor.noblesteeds.gui.HorseStorageStoreMenu getHorseStorageStoreMenu() { return horseStorageStoreMenu; }
    public com.telvetor.noblesteeds.gui.HorseMarketMenu getHorseMarketMenu() { return horseMarketMenu; }
    public com.telvetor.noblesteeds.gui.ShopMenu getShopMenu() { return shopMenu; }
    public com.telvetor.noblesteeds.gui.MarketBrowseMenu getMarketBrowseMenu() { return marketBrowseMenu; }
    public com.telvetor.noblesteeds.gui.MarketItemPayoutReceiveMenu getMarketItemPayoutReceiveMenu() { return marketItemPayoutReceiveMenu; }
    public com.telvetor.noblesteeds.gui.MarketMyListingsMenu getMarketMyListingsMenu() {
        return marketMyListingsMenu;
    }
    public com.telvetor.noblesteeds.gui.MarketListHorseMenu getMarketListHorseMenu() { return marketListHorseMenu; }
    public com.telvetor.noblesteeds.gui.MarketListSourceMenu getMarketListSourceMenu() {
        return marketListSourceMenu;
    }
    public com.telvetor.noblesteeds.gui.MarketListStoredHorseMenu getMarketListStoredHorseMenu() { return marketListStoredHorseMenu; }
    public com.telvetor.noblesteeds.gui.MarketPriceMenu getMarketPriceMenu() {
        return marketPriceMenu;
    }
    public com.telvetor.noblesteeds.gui.ReceiveMountsMenu getReceiveMountsMenu() {
        return receiveMountsMenu;
    }
    /**
     * The admin menus follow the same rule: one instance each, created in onEnable and kept
     * through reloads.
     */
    public com.telvetor.noblesteeds.gui.AdminMainMenu getAdminMainMenu() { return adminMainMenu; }
    public com.telvetor.noblesteeds.gui.AdminClaimedHorsesMenu getAdminClaimedHorsesMenu() {
        return adminClaimedHorsesMenu;
    }
    public com.telvetor.noblesteeds.gui.AdminHorseUnclaimConfirmMenu
            getAdminHorseUnclaimConfirmMenu() { return adminHorseUnclaimConfirmMenu; }
    public com.telvetor.noblesteeds.gui.AdminPlayerMountsMenu getAdminPlayerMountsMenu() {
        return adminPlayerMountsMenu;
    }
    public com.telvetor.noblesteeds.gui.AdminPlayerHorsesMenu getAdminPlayerHorsesMenu() { return adminPlayerHorsesMenu; }
    public com.telvetor.noblesteeds.gui.AdminPlayerStoredHorsesMenu
            getAdminPlayerStoredHorsesMenu() { return adminPlayerStoredHorsesMenu; }
    public com.telvetor.noblesteeds.gui.AdminMarketMenu getAdminMarketMenu() { return adminMarketMenu; }
    public com.telvetor.noblesteeds.gui.AdminMarketRemoveConfirmMenu getAdminMarketRemoveConfirmMenu() { return adminMarketRemoveConfirmMenu; }
    public com.telvetor.noblesteeds.gui.AdminShopMenu getAdminShopMenu() { return adminShopMenu; }
    public com.telvetor.noblesteeds.gui.AdminNpcRegistrationMenu getAdminNpcRegistrationMenu() {
        return adminNpcRegistrationMenu;
    }
    public com.telvetor.noblesteeds.gui.AdminNpcTypeRegistrationMenu getAdminNpcTypeRegistrationMenu() { return adminNpcTypeRegistrationMenu; }
    public com.telvetor.noblesteeds.gui.AdminStorageMenu getAdminStorageMenu() { return adminStorageMenu; }
    public com.telvetor.noblesteeds.gui.AdminRegisteredStorageNpcsMenu
            getAdminRegisteredStorageNpcsMenu() { return adminRegisteredStorageNpcsMenu; }
}
