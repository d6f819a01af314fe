/*
 * Stores the plugin's claimed horses, market listings, item payouts, horse shares, auto-stable
 * mounts, shop items and named data documents as YAML files in the configured data folder. Call
 * initialize before anything else, because it assigns the five File fields that the horse,
 * listing, payout, share and auto-stable methods read and write. Each of those save methods builds
 * a fresh YamlConfiguration from the given collection and writes it whole, so records left out of
 * the collection vanish from the file. Each load method walks the keys under one root section and
 * builds one record per key. It logs and skips any entry that throws IllegalArgumentException
 * while it is parsed. Shop items and data documents work out their file path from the storage
 * settings on every call instead of using a field.
 */
package com.telvetor.noblesteeds.storage;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.currency.ItemCurrencyPrice;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.data.HorseShareEntry;
import com.telvetor.noblesteeds.data.MarketItemPayout;
import com.telvetor.noblesteeds.data.MarketListing;
import com.telvetor.noblesteeds.rarity.HorseRarity;
import com.telvetor.noblesteeds.shop.ShopItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class YamlStorageProvider implements StorageProvider {
    /**
     * Written as storage-version by the five record save methods. No load method here reads it
     * back.
     */
    private static final int STORAGE_VERSION = 1;

    private final NobleSteedsPlugin plugin;
    /**
     * These five file fields stay null until initialize assigns them.
     */
    private File horsesFile;
    private File marketFile;
    private File marketItemPayoutFile;
    private File shareFile;
    private File autoStableFile;

    public YamlStorageProvider(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public StorageType getStorageType() {
        return StorageType.YAML;
    }

    @Override
    public void initialize() {
        File folder = plugin.getStorageSettings().getYamlFolder();
        // A failed mkdirs only logs a warning and continues, so the createNewFile calls below then
        // throw IOException and each one logs its own severe message.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create NobleSteeds YAML data folder.");
        }
        horsesFile = new File(folder, "horses.yml");
        marketFile = new File(folder, "market.yml");
        marketItemPayoutFile = new File(folder, "market-item-payouts.yml");
        shareFile = new File(folder, "horse-shares.yml");
        autoStableFile = new File(folder, "auto-stable.yml");

        // These run after the fields are assigned because createFileIfMissing only checks and
        // creates the given File. Each call handles its own failure, so one file that cannot be
        // created does not stop the rest.
        createFileIfMissing(horsesFile, "horses.yml");
        createFileIfMissing(marketFile, "market.yml");
        createFileIfMissing(marketItemPayoutFile, "market-item-payouts.yml");
        createFileIfMissing(shareFile, "horse-shares.yml");
        createFileIfMissing(autoStableFile, "auto-stable.yml");
    }

    @Override
    public Map<UUID, ClaimedHorse> loadHorses() {
        Map<UUID, ClaimedHorse> horses = new LinkedHashMap<>();
        YamlConfiguration config = DataDocumentIO.read(horsesFile);
        ConfigurationSection root = config.getConfigurationSection("horses");
        if (root == null) {
            return horses;
        }

        // Each key under horses is a horse UUID string, matching the key that saveHorses writes.
        // The LinkedHashMap keeps the horses in file order.
        for (String key : root.getKeys(false)) {
            try {
                UUID horseUuid = UUID.fromString(key);
                String base = "horses." + key + ".";
                // A missing or malformed owner.uuid makes fromString throw, so the whole horse is
                // skipped instead of loading with no owner.
                UUID ownerUuid = UUID.fromString(config.getString(base + "owner.uuid", ""));
                String ownerName = config.getString(base + "owner.name", "Unknown");
                int horseIndex = config.getInt(base + "horse.index", 0);
                String horseName = config.getString(base + "horse.name", "Unnamed Horse");
                String mountType = config.getString(base + "horse.type", "HORSE");
                String horseColor = config.getString(base + "horse.color", "BROWN");
                String horseStyle = config.getString(base + "horse.style", "NONE");
                String inventoryData = config.getString(base + "horse.inventory-data", "");
                HorseRarity rarity = parseRarity(config.getString(base + "horse.rarity", "COMMON"));
                // A missing claimed-at takes the load time, and the next saveHorses writes that
                // value back permanently.
                long claimedAt = config.getLong(base + "horse.claimed-at", System.currentTimeMillis());
                String worldName = config.getString(base + "location.world", "world");
                // When stable.server-id is absent, this falls back to location.server-id. Note
                // that saveHorses fills location.server-id with this server's id, not with the
                // horse's stable server.
                String stableServerId = config.getString(base + "stable.server-id", config.getString(base + "location.server-id", ""));
                double x = config.getDouble(base + "location.x", 0.0D);
                double y = config.getDouble(base + "location.y", 0.0D);
                double z = config.getDouble(base + "location.z", 0.0D);
                // The last-location fields default to the stable location read just above. For
                // example, a horse with location.x 120 and no last-location.x gets lastX 120, so
                // these reads must stay after the x, y and z reads.
                String lastWorldName = config.getString(base + "last-location.world", worldName);
                double lastX = config.getDouble(base + "last-location.x", x);
                double lastY = config.getDouble(base + "last-location.y", y);
                double lastZ = config.getDouble(base + "last-location.z", z);
                double rawSpeed = config.getDouble(base + "vanilla-stats.speed", 0.0D);
                double rawJump = config.getDouble(base + "vanilla-stats.jump", 0.0D);
                double rawHealth = config.getDouble(base + "vanilla-stats.max-health", 0.0D);
                double speedRating = config.getDouble(base + "ratings.speed", 0.0D);
                double jumpRating = config.getDouble(base + "ratings.jump", 0.0D);
                double healthRating = config.getDouble(base + "ratings.health", 0.0D);
                double overallScore = config.getDouble(base + "ratings.overall", 0.0D);
                double breedingQuality = config.getDouble(base + "ratings.breeding-quality", 0.0D);
                boolean favorite = config.getBoolean(base + "management.favorite", false);
                boolean alive = config.getBoolean(base + "management.alive", true);
                boolean shared = config.getBoolean(base + "management.shared", false);
                boolean hasStable = config.getBoolean(base + "management.has-stable", false);
                boolean atStable = config.getBoolean(base + "management.at-stable", false);
                boolean stored = config.getBoolean(base + "management.stored", false);

                // The ClaimedHorse constructor takes these values by position, so its parameter
                // order must match this call exactly. Swapping two doubles or booleans would
                // compile but corrupt the data silently.
                horses.put(horseUuid, new ClaimedHorse(horseUuid, ownerUuid, ownerName, horseIndex, horseName, mountType, horseColor,
                        horseStyle, inventoryData, worldName, stableServerId, x, y, z, lastWorldName, lastX, lastY, lastZ,
                        rawSpeed, rawJump, rawHealth, speedRating, jumpRating, healthRating, overallScore, breedingQuality, rarity, claimedAt,
                        favorite, alive, shared, hasStable, atStable, stored));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Skipped invalid claimed horse entry: " + key);
            }
        }
        return horses;
    }

    @Override
    public void saveHorses(Collection<ClaimedHorse> horses) {
        // Starting from an empty configuration means the file ends up holding exactly the horses
        // passed in.
        YamlConfiguration config = new YamlConfiguration();
        config.set("storage-version", STORAGE_VERSION);
        // Every horse in one save gets the same updated-at value. No load method reads updated-at
        // back.
        long now = System.currentTimeMillis();

        for (ClaimedHorse horse : horses) {
            String base = "horses." + horse.getHorseUuid() + ".";
            // horse.uuid duplicates the section key. loadHorses takes the UUID from the key only.
            config.set(base + "horse.uuid", horse.getHorseUuid().toString());
            config.set(base + "horse.index", horse.getHorseIndex());
            config.set(base + "horse.name", horse.getHorseName());
            config.set(base + "horse.type", horse.getMountType());
            config.set(base + "horse.color", horse.getHorseColor());
            config.set(base + "horse.style", horse.getHorseStyle());
            config.set(base + "horse.inventory-data", horse.getInventoryData());
            config.set(base + "horse.rarity", horse.getRarity().name());
            config.set(base + "horse.claimed-at", horse.getClaimedAt());
            config.set(base + "horse.updated-at", now);
            config.set(base + "owner.uuid", horse.getOwnerUuid().toString());
            config.set(base + "owner.name", horse.getOwnerName());
            config.set(base + "location.server-id", plugin.getServerId());
            config.set(base + "stable.server-id", horse.getStableServerId());
            config.set(base + "location.world", horse.getWorldName());
            config.set(base + "location.x", horse.getX());
            config.set(base + "location.y", horse.getY());
            config.set(base + "location.z", horse.getZ());
            // Yaw and pitch are always written as 0 and are never read back by loadHorses.
            config.set(base + "location.yaw", 0.0D);
            config.set(base + "location.pitch", 0.0D);
            config.set(base + "last-location.world", horse.getLastWorldName());
            config.set(base + "last-location.x", horse.getLastX());
            config.set(base + "last-location.y", horse.getLastY());
            config.set(base + "last-location.z", horse.getLastZ());
            config.set(base + "vanilla-stats.speed", horse.getRawSpeed());
            config.set(base + "vanilla-stats.jump", horse.getRawJump());
            config.set(base + "vanilla-stats.max-health", horse.getRawHealth());
            config.set(base + "ratings.speed", horse.getSpeedRating());
            config.set(base + "ratings.jump", horse.getJumpRating());
            config.set(base + "ratings.health", horse.getHealthRating());
            config.set(base + "ratings.overall", horse.getOverallScore());
            config.set(base + "ratings.breeding-quality", horse.getBreedingQuality());
            config.set(base + "management.favorite", horse.isFavorite());
            config.set(base + "management.alive", horse.isAlive());
            config.set(base + "management.shared", horse.isShared());
            config.set(base + "management.has-stable", horse.hasStable());
            config.set(base + "management.at-stable", horse.isAtStable());
            config.set(base + "management.stored", horse.isStored());
        }

        saveFile(config, horsesFile, "horses.yml");
    }

    @Override
    public Map<UUID, MarketListing> loadMarketListings() {
        Map<UUID, MarketListing> listings = new LinkedHashMap<>();
        YamlConfiguration config = DataDocumentIO.read(marketFile);
        ConfigurationSection root = config.getConfigurationSection("listings");
        if (root == null) {
            return listings;
        }

        for (String key : root.getKeys(false)) {
            try {
                UUID listingId = UUID.fromString(key);
                String base = "listings." + key + ".";
                // The horse and seller UUIDs are required: a missing or malformed value throws,
                // and the listing is skipped.
                UUID horseUuid = UUID.fromString(config.getString(base + "horse.uuid", ""));
                UUID sellerUuid = UUID.fromString(config.getString(base + "seller.uuid", ""));
                String sellerName = config.getString(base + "seller.name", "Unknown");
                String horseName = config.getString(base + "horse.name", "Unnamed Horse");
                String listingServerId = config.getString(base + "listing.server-id", "");
                HorseRarity rarity = parseRarity(config.getString(base + "horse.rarity", "COMMON"));
                double price = config.getDouble(base + "listing.price", 0.0D);
                ItemCurrencyPrice itemCurrencyPrice = null;
                // A listing without a price-type counts as VAULT. Only ITEM, in any letter case,
                // builds an item price; every other value leaves itemCurrencyPrice null.
                String priceType = config.getString(base + "listing.price-type", "VAULT");
                if ("ITEM".equalsIgnoreCase(priceType)) {
                    String itemMaterial = config.getString(base + "listing.item-material", "");
                    // The stored material is first parsed as a complete value. If that gives null,
                    // it is parsed again with item-amount appended after a colon, so DIAMOND with
                    // item-amount 5 becomes DIAMOND:5. If both give null, the listing still loads,
                    // with a null item price.
                    itemCurrencyPrice = ItemCurrencyPrice.parse(itemMaterial);
                    if (itemCurrencyPrice == null) {
                        itemCurrencyPrice = ItemCurrencyPrice.parse(itemMaterial + ":" + config.getInt(base + "listing.item-amount", 0));
                    }
                }
                double speedRating = config.getDouble(base + "snapshot.speed-rating", 0.0D);
                double jumpRating = config.getDouble(base + "snapshot.jump-rating", 0.0D);
                double healthRating = config.getDouble(base + "snapshot.health-rating", 0.0D);
                double overallScore = config.getDouble(base + "snapshot.overall-score", 0.0D);
                long listedAt = config.getLong(base + "listing.listed-at", System.currentTimeMillis());

                listings.put(listingId, new MarketListing(listingId, horseUuid, sellerUuid, sellerName, horseName, listingServerId,
                        rarity, price, itemCurrencyPrice, speedRating, jumpRating, healthRating, overallScore, listedAt));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Skipped invalid market listing entry: " + key);
            }
        }
        return listings;
    }

    @Override
    public void saveMarketListings(Collection<MarketListing> listings) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("storage-version", STORAGE_VERSION);
        long now = System.currentTimeMillis();

        for (MarketListing listing : listings) {
            String base = "listings." + listing.getListingId() + ".";
            config.set(base + "listing.uuid", listing.getListingId().toString());
            config.set(base + "listing.server-id", listing.getListingServerId());
            config.set(base + "listing.listed-at", listing.getListedAt());
            config.set(base + "listing.updated-at", now);
            config.set(base + "listing.price", listing.getPrice());
            // The price-type, item-material and item-amount values come from the listing's own
            // storage getters, and loadMarketListings reads them back in the same two-step way.
            config.set(base + "listing.price-type", listing.getPriceTypeStorageValue());
            config.set(base + "listing.item-material", listing.getItemMaterialStorageValue());
            config.set(base + "listing.item-amount", listing.getItemAmountStorageValue());
            // Status is always written as ACTIVE, and loadMarketListings never reads it.
            config.set(base + "listing.status", "ACTIVE");
            config.set(base + "horse.uuid", listing.getHorseUuid().toString());
            config.set(base + "horse.name", listing.getHorseName());
            config.set(base + "horse.rarity", listing.getRarity().name());
            config.set(base + "seller.uuid", listing.getSellerUuid().toString());
            config.set(base + "seller.name", listing.getSellerName());
            config.set(base + "snapshot.speed-rating", listing.getSpeedRating());
            config.set(base + "snapshot.jump-rating", listing.getJumpRating());
            config.set(base + "snapshot.health-rating", listing.getHealthRating());
            config.set(base + "snapshot.overall-score", listing.getOverallScore());
        }

        saveFile(config, marketFile, "market.yml");
    }

    @Override
    public Map<UUID, MarketItemPayout> loadMarketItemPayouts() {
        Map<UUID, MarketItemPayout> payouts = new LinkedHashMap<>();
        YamlConfiguration config = DataDocumentIO.read(marketItemPayoutFile);
        ConfigurationSection root = config.getConfigurationSection("payouts");
        if (root == null) {
            return payouts;
        }

        for (String key : root.getKeys(false)) {
            try {
                UUID payoutId = UUID.fromString(key);
                String base = "payouts." + key + ".";
                String itemMaterial = config.getString(base + "item.material", "");
                // This uses the same two-step parse as market listings: the whole material value
                // first, then the material plus ":" plus item.amount.
                ItemCurrencyPrice itemCurrencyPrice = ItemCurrencyPrice.parse(itemMaterial);
                if (itemCurrencyPrice == null) {
                    itemCurrencyPrice = ItemCurrencyPrice.parse(itemMaterial + ":" + config.getInt(base + "item.amount", 0));
                }
                // A payout whose item price still cannot be parsed is dropped without a warning.
                // The next save leaves it out of the file for good.
                if (itemCurrencyPrice == null) {
                    continue;
                }
                payouts.put(payoutId, new MarketItemPayout(
                        payoutId,
                        UUID.fromString(config.getString(base + "seller.uuid", "")),
                        config.getString(base + "seller.name", "Unknown"),
                        UUID.fromString(config.getString(base + "buyer.uuid", "")),
                        config.getString(base + "buyer.name", "Unknown"),
                        config.getString(base + "horse.name", "Unnamed Horse"),
                        itemCurrencyPrice,
                        config.getLong(base + "created-at", System.currentTimeMillis())
                ));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Skipped invalid market item payout: " + key);
            }
        }
        return payouts;
    }

    @Override
    public void saveMarketItemPayouts(Collection<MarketItemPayout> payouts) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("storage-version", STORAGE_VERSION);
        // A null collection writes a file that holds only storage-version. Null payouts and
        // payouts without an item price are skipped, which matches what the load side can rebuild.
        if (payouts != null) {
            for (MarketItemPayout payout : payouts) {
                if (payout == null || payout.getItemCurrencyPrice() == null) {
                    continue;
                }
                String base = "payouts." + payout.getPayoutId() + ".";
                config.set(base + "seller.uuid", payout.getSellerUuid().toString());
                config.set(base + "seller.name", payout.getSellerName());
                config.set(base + "buyer.uuid", payout.getBuyerUuid().toString());
                config.set(base + "buyer.name", payout.getBuyerName());
                config.set(base + "horse.name", payout.getHorseName());
                // The full storage value goes into item.material and the amount is written as 0.
                // So on load, the appended-amount retry only comes into play when the material
                // value alone fails to parse.
                config.set(base + "item.material", payout.getItemCurrencyPrice().toStorageValue());
                config.set(base + "item.amount", 0);
                config.set(base + "created-at", payout.getCreatedAt());
            }
        }
        saveFile(config, marketItemPayoutFile, "market-item-payouts.yml");
    }

    @Override
    public Collection<HorseShareEntry> loadHorseShares() {
        Collection<HorseShareEntry> shares = new ArrayList<>();
        YamlConfiguration config = DataDocumentIO.read(shareFile);
        // The share file also uses a horses root. Each horse UUID key holds a players section
        // keyed by player UUID, and each player has a name.
        ConfigurationSection root = config.getConfigurationSection("horses");
        if (root == null) {
            return shares;
        }

        for (String horseKey : root.getKeys(false)) {
            // The try block wraps the whole horse. A malformed player UUID throws part way through
            // the inner loop. Players of that horse already added stay in shares, and the
            // remaining players of that horse are lost.
            try {
                UUID horseUuid = UUID.fromString(horseKey);
                ConfigurationSection players = config.getConfigurationSection("horses." + horseKey + ".players");
                // A horse key with no players section is skipped without a warning.
                if (players == null) {
                    continue;
                }
                for (String playerKey : players.getKeys(false)) {
                    UUID playerUuid = UUID.fromString(playerKey);
                    String playerName = players.getString(playerKey + ".name", "Unknown");
                    shares.add(new HorseShareEntry(horseUuid, playerUuid, playerName));
                }
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Skipped invalid horse share entry: " + horseKey);
            }
        }
        return shares;
    }

    @Override
    public void saveHorseShares(Collection<HorseShareEntry> shares) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("storage-version", STORAGE_VERSION);

        for (HorseShareEntry share : shares) {
            // Two entries with the same horse and player land on the same path, so only one
            // survives and the last name written wins.
            String base = "horses." + share.getHorseUuid() + ".players." + share.getPlayerUuid() + ".";
            config.set(base + "name", share.getPlayerName());
        }

        saveFile(config, shareFile, "horse-shares.yml");
    }

    @Override
    public Set<UUID> loadAutoStableMounts() {
        Set<UUID> mounts = new LinkedHashSet<>();
        YamlConfiguration config = DataDocumentIO.read(autoStableFile);
        // Bukkit's getStringList gives an empty list when enabled-mounts is missing. The
        // LinkedHashSet drops duplicate UUIDs and keeps the first-seen order.
        for (String value : config.getStringList("enabled-mounts")) {
            try {
                mounts.add(UUID.fromString(value));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Skipped invalid auto-stable mount UUID: " + value);
            }
        }
        return mounts;
    }

    @Override
    public void saveAutoStableMounts(Collection<UUID> mountUuids) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("storage-version", STORAGE_VERSION);
        // A null collection or null UUIDs give an empty or shorter enabled-mounts list, and the
        // file is still rewritten.
        List<String> values = new ArrayList<>();
        if (mountUuids != null) {
            for (UUID mountUuid : mountUuids) {
                if (mountUuid != null) {
                    values.add(mountUuid.toString());
                }
            }
        }
        config.set("enabled-mounts", values);
        saveFile(config, autoStableFile, "auto-stable.yml");
    }

    /**
     * Does nothing when the file already exists. Otherwise it logs a warning if createNewFile
     * returns false, and logs a severe message on IOException. Neither case is thrown to the
     * caller.
     */
    private void createFileIfMissing(File file, String name) {
        if (file.exists()) {
            return;
        }
        try {
            if (!file.createNewFile()) {
                plugin.getLogger().warning("Could not create " + name + ".");
            }
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not create " + name + ": " + exception.getMessage());
        }
    }

    /**
     * Passes the write straight to DataDocumentIO.write and adds no exception handling of its own.
     */
    private void saveFile(YamlConfiguration config, File file, String name) {
        DataDocumentIO.write(file, config);
    }

    /**
     * Trims and upper-cases the value before the enum lookup, so " common " resolves to COMMON.
     * Null, blank or unknown values also give COMMON instead of throwing, which keeps a bad rarity
     * from skipping the whole record.
     */
    private HorseRarity parseRarity(String value) {
        if (value == null) {
            return HorseRarity.COMMON;
        }
        try {
            return HorseRarity.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException exception) {
            return HorseRarity.COMMON;
        }
    }

    @Override
    public Map<UUID, ShopItem> loadShopItems() {
        // shop.yml is resolved against the YAML folder on each call rather than set up in
        // initialize. The shop.default-price config value, or 1000 when it is unset, goes to
        // ShopItemCodec.read as the default price.
        return ShopItemCodec.read(DataDocumentIO.read(new File(plugin.getStorageSettings().getYamlFolder(), "shop.yml")), plugin.getConfig().getDouble("shop.default-price", 1000.0D));
    }

    @Override
    public void saveShopItems(Collection<ShopItem> items) {
        // The codec builds the whole document, so no storage-version is stamped here the way the
        // other saves stamp it.
        DataDocumentIO.write(new File(plugin.getStorageSettings().getYamlFolder(), "shop.yml"), ShopItemCodec.write(items));
    }

    @Override
    public org.bukkit.configuration.file.YamlConfiguration loadDataDocument(DataDocument document) {
        // The file name comes from the DataDocument itself, so any document type is read from the
        // same YAML folder without its own field.
        return DataDocumentIO.read(new File(plugin.getStorageSettings().getYamlFolder(), document.getFileName()));
    }

    @Override
    public void saveDataDocument(DataDocument document, org.bukkit.configuration.file.YamlConfiguration data) {
        // Writes the caller's configuration as given to the document's file, replacing what was
        // there before.
        DataDocumentIO.write(new File(plugin.getStorageSettings().getYamlFolder(), document.getFileName()), data);
    }
}
