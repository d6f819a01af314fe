/*
 * Contract each storage backend fulfils: paired load and save for horses, market listings, item
 * payouts, horse shares, auto-stable mounts, shop items and named YAML data documents, plus setup
 * through initialize and isAvailable. Records with ids load as maps keyed by UUID. Conversion
 * relies on a load after a save returning content equal to what was saved.
 */
package com.telvetor.noblesteeds.storage;

import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.data.HorseShareEntry;
import com.telvetor.noblesteeds.data.MarketItemPayout;
import com.telvetor.noblesteeds.data.MarketListing;
import com.telvetor.noblesteeds.shop.ShopItem;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

public interface StorageProvider {

    StorageType getStorageType();

    void initialize();

    /**
     * Reports available by default, so only a provider that overrides this can signal a failed
     * initialize to conversion.
     */
    default boolean isAvailable() {
        return true;
    }

    Map<UUID, ClaimedHorse> loadHorses();

    void saveHorses(Collection<ClaimedHorse> horses);

    Map<UUID, MarketListing> loadMarketListings();

    void saveMarketListings(Collection<MarketListing> listings);
    Map<UUID, MarketItemPayout> loadMarketItemPayouts();
    void saveMarketItemPayouts(Collection<MarketItemPayout> payouts);

    Collection<HorseShareEntry> loadHorseShares();

    void saveHorseShares(Collection<HorseShareEntry> shares);

    /**
     * Loads as a Set even though save accepts any Collection, so duplicate UUIDs passed to save
     * need not come back.
     */
    Set<UUID> loadAutoStableMounts();
    void saveAutoStableMounts(Collection<UUID> autoStableMounts);

    Map<UUID, ShopItem> loadShopItems();
    void saveShopItems(Collection<ShopItem> items);
    YamlConfiguration loadDataDocument(DataDocument document);
    void saveDataDocument(DataDocument document, YamlConfiguration configuration);
}
