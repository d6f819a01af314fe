/*
 * Moves all plugin data from the active storage backend to another and switches to it only after
 * reading everything back from the target and comparing. convertTo first refuses when the target
 * is already in use or when reward delivery or horse relocation is in progress. It then takes
 * copies of every data set from the live managers and the current provider and writes them to a
 * newly created target provider. Each set is reloaded from the target and checked by count and
 * then by content through StorageContent and DataDocumentIO. Only when all checks pass is
 * storage.type written to the config and the plugin reloaded, and any RuntimeException along the
 * way becomes a failure result.
 */
package com.telvetor.noblesteeds.storage;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.data.HorseShareEntry;
import com.telvetor.noblesteeds.data.MarketItemPayout;
import com.telvetor.noblesteeds.data.MarketListing;
import com.telvetor.noblesteeds.shop.ShopItem;
import com.telvetor.noblesteeds.util.HorseEntityUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

public final class StorageConversionManager {

    private final NobleSteedsPlugin plugin;

    public StorageConversionManager(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Reports every outcome as a result rather than throwing. A failure before the config write
     * leaves the active provider unchanged, though whatever was already written to the target
     * stays there.
     */
    public StorageConversionResult convertTo(StorageType targetType) {
        StorageType source = plugin.getStorageProvider().getStorageType();
        if (source == targetType) {
            return StorageConversionResult.failure(source, targetType,
                    "Storage is already using " + targetType.name() + ".");
        }
        try {
            // The reward check is skipped when there is no reward manager.
            if (plugin.getMountRewardManager() != null && plugin.getMountRewardManager().busy()) {
                return StorageConversionResult.failure(source, targetType,
                        "A mount reward is being delivered; retry conversion afterward.");
            }
            // The copy keeps later changes in the manager from altering what is saved and later
            // compared.
            Collection<ClaimedHorse> horses = new ArrayList<>(plugin.getHorseStorageManager().getAllClaimedHorses());
            for (ClaimedHorse horse : horses) {
                // One relocating horse is enough to refuse the whole conversion.
                if (HorseEntityUtil.isRelocating(horse.getHorseUuid())) {
                    return StorageConversionResult.failure(source, targetType,
                            "Wait for active mount operations before converting storage.");
                }
            }

            Collection<MarketItemPayout> payouts = new ArrayList<>(plugin.getMarketItemPayoutManager().getAllPayouts());
            Map<DataDocument, YamlConfiguration> documents = new LinkedHashMap<>();
            // Every DataDocument constant is loaded, so all documents are carried over.
            for (DataDocument document : DataDocument.values()) {
                documents.put(document, plugin.getStorageProvider().loadDataDocument(document));
            }
            Collection<MarketListing> listings = new ArrayList<>(plugin.getMarketManager().getListings());
            // Shares and auto-stable mounts come straight from the current provider, while
            // listings and shop items come from their managers.
            Collection<HorseShareEntry> shares = new ArrayList<>(plugin.getStorageProvider().loadHorseShares());
            Collection<UUID> autoStable = new ArrayList<>(plugin.getStorageProvider().loadAutoStableMounts());
            Collection<ShopItem> shopItems = new ArrayList<>(plugin.getShopManager().getItems());

            // The target is built separately from the active provider, and initialize must run
            // before isAvailable. Since the default isAvailable returns true, only providers that
            // override it can fail here.
            StorageProvider target = StorageProviderFactory.create(plugin, targetType);
            target.initialize();
            if (!target.isAvailable()) {
                return StorageConversionResult.failure(source, targetType,
                        "Target storage provider " + targetType.name() + " could not initialize.");
            }
            target.saveHorses(horses);
            target.saveMarketListings(listings);
            target.saveHorseShares(shares);
            target.saveAutoStableMounts(autoStable);
            target.saveShopItems(shopItems);
            target.saveMarketItemPayouts(payouts);
            for (Map.Entry<DataDocument, YamlConfiguration> entry : documents.entrySet()) {
                target.saveDataDocument(entry.getKey(), entry.getValue());
            }

            Map<UUID, ClaimedHorse> loadedHorses = target.loadHorses();
            Map<UUID, MarketListing> loadedListings = target.loadMarketListings();
            Collection<HorseShareEntry> loadedShares = target.loadHorseShares();
            Collection<UUID> loadedAutoStable = target.loadAutoStableMounts();
            Map<UUID, ShopItem> loadedShopItems = target.loadShopItems();
            // Count checks run before the content comparison to give specific messages. For
            // example, 120 horses written but 119 read back returns "Expected 120 horses but found
            // 119". Payouts get no count check and are checked only by content below.
            if (loadedHorses.size() != horses.size()) {
                return StorageConversionResult.failure(source, targetType,
                        "Horse conversion validation failed. Expected " + horses.size()
                                + " horses but found " + loadedHorses.size() + " in target storage.");
            }
            if (loadedListings.size() != listings.size()) {
                return StorageConversionResult.failure(source, targetType,
                        "Market conversion validation failed. Expected " + listings.size()
                                + " listings but found " + loadedListings.size() + " in target storage.");
            }
            if (loadedShares.size() != shares.size()) {
                return StorageConversionResult.failure(source, targetType,
                        "Horse share conversion validation failed. Expected " + shares.size()
                                + " share entries but found " + loadedShares.size() + " in target storage.");
            }
            if (loadedAutoStable.size() != autoStable.size()) {
                return StorageConversionResult.failure(source, targetType,
                        "Auto-stable conversion validation failed. Expected " + autoStable.size()
                                + " entries but found " + loadedAutoStable.size() + " in target storage.");
            }
            if (loadedShopItems.size() != shopItems.size()) {
                return StorageConversionResult.failure(source, targetType,
                        "Shop conversion validation failed. Expected " + shopItems.size()
                                + " shop entries but found " + loadedShopItems.size() + " in target storage.");
            }
            // Each side is flattened the same way, so order does not matter. Auto-stable UUIDs are
            // compared as plain sets, and payouts are reloaded from the target inline here.
            if (!StorageContent.horses(horses).equals(StorageContent.horses(loadedHorses.values()))
                    || !StorageContent.listings(listings).equals(StorageContent.listings(loadedListings.values()))
                    || !StorageContent.shares(shares).equals(StorageContent.shares(loadedShares))
                    || !new HashSet<>(autoStable).equals(new HashSet<>(loadedAutoStable))
                    || !StorageContent.shop(shopItems).equals(StorageContent.shop(loadedShopItems.values()))
                    || !StorageContent.payouts(payouts).equals(StorageContent.payouts(target.loadMarketItemPayouts().values()))) {
                return StorageConversionResult.failure(source, targetType,
                        "Storage content validation failed; active provider was not changed.");
            }
            // Each document is reloaded and compared by its flattened values, and the first
            // mismatch is named in the message.
            for (Map.Entry<DataDocument, YamlConfiguration> entry : documents.entrySet()) {
                YamlConfiguration verified = target.loadDataDocument(entry.getKey());
                if (!DataDocumentIO.values(entry.getValue()).equals(DataDocumentIO.values(verified))) {
                    return StorageConversionResult.failure(source, targetType,
                            "Persistent document verification failed: " + entry.getKey());
                }
            }

            // The backend choice is persisted only after every check passes, and the config is
            // saved before reloadPlugin runs.
            plugin.getConfig().set("storage.type", targetType.name());
            plugin.saveConfig();
            plugin.reloadPlugin();
            // At this point the config already names the target, so a disabled plugin is reported
            // as a failure even though the switch was written.
            if (!plugin.isEnabled()) {
                return StorageConversionResult.failure(source, targetType,
                        "Storage reload failed; plugin disabled to protect data.");
            }
            // A success result carries only the horse, listing and share counts.
            return StorageConversionResult.success(source, targetType, horses.size(), listings.size(), shares.size());
        } catch (RuntimeException ex) {
            return StorageConversionResult.failure(source, targetType,
                    "Storage conversion failed; source data retained: " + ex.getMessage());
        }
    }

    /**
     * An immutable outcome where a failure always has zero counts and success always has a fixed
     * message.
     */
    public static final class StorageConversionResult {

        private final boolean success;
        private final StorageType sourceType;
        private final StorageType targetType;
        private final int horseCount;
        private final int listingCount;
        private final int shareCount;
        private final String message;

        private StorageConversionResult(boolean success, StorageType sourceType, StorageType targetType,
                                        int horseCount, int listingCount, int shareCount, String message) {
            this.success = success;
            this.sourceType = sourceType;
            this.targetType = targetType;
            this.horseCount = horseCount;
            this.listingCount = listingCount;
            this.shareCount = shareCount;
            this.message = message;
        }

        public static StorageConversionResult success(StorageType sourceType,
                                                      StorageType targetType,
                                                      int horseCount,
                                                      int listingCount,
                                                      int shareCount) {
            return new StorageConversionResult(true, sourceType, targetType, horseCount,
                    listingCount, shareCount, "Storage converted successfully.");
        }

        public static StorageConversionResult failure(StorageType sourceType,
                                                      StorageType targetType,
                                                      String message) {
            return new StorageConversionResult(false, sourceType, targetType, 0, 0, 0, message);
        }

        public boolean isSuccess() {
            return success;
        }

        public StorageType getSourceType() {
            return sourceType;
        }

        public StorageType getTargetType() {
            return targetType;
        }

        public int getHorseCount() {
            return horseCount;
        }

        public int getListingCount() {
            return listingCount;
        }

        public int getShareCount() {
            return shareCount;
        }

        public String getMessage() {
            return message;
        }
    }
}
