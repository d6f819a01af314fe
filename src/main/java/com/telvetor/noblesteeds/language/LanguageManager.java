/*
 * Loads translated message text from YAML files in a "language" folder under the plugin's data
 * folder and serves it per command sender. load() works out the default locale from the config,
 * using the older "language.*" keys as fallbacks. It then copies the bundled files out of the jar,
 * merges new bundled keys and themes into each file, and caches the configs by normalized file
 * name. Each lookup picks a config: the player's client locale when auto-detection is on,
 * otherwise the default file. A missing key falls back to the default file and then to the path
 * itself. Until load() has run, lookups return the path itself.
 */
package com.telvetor.noblesteeds.language;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.util.ColorUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class LanguageManager {
    /**
     * Every name here is extracted from "language/" in the jar at each load if it is absent on
     * disk. A name with no bundled resource is skipped without a warning.
     */
    private static final List<String> SUPPORTED_LANGUAGE_FILES = Arrays.asList(
            "messages_en.yml",
            "messages_es.yml",
            "messages_nl.yml",
            "messages_it.yml",
            "messages_fr.yml",
            "messages_de.yml",
            "messages_sv.yml",
            "messages_pl.yml",
            "messages_ja.yml",
            "messages_ko.yml",
            "messages_ru.yml",
            "messages_uk.yml",
            "messages_zh_cn.yml",
            "messages_zh_tw.yml",
            "messages_zh_hk.yml",
            "messages_pt_br.yml"
    );

    private final NobleSteedsPlugin plugin;
    /**
     * Keys come from normalizeFileName. A null value records a file that could neither be found
     * nor extracted, so it is not retried until the next load() clears the map.
     */
    private final Map<String, FileConfiguration> localeConfigs = new HashMap<>();
    private File languageFolder;
    private File languageFile;
    private FileConfiguration languageConfig;
    private String defaultLocaleCode;
    private String defaultFileName;
    private boolean autoDetectPlayerLocale;

    public LanguageManager(final NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Older keys feed the newer ones as defaults. For example, with only "language.file:
        // messages_de.yml" set, legacyDefaultLocale is "de", and defaultLocaleCode becomes "de"
        // unless "locale.default" is present.
        final String legacyLanguageFile = plugin.getConfig().getString("language.file", "messages_en.yml");
        final String legacyDefaultFile = plugin.getConfig().getString("language.default-file", legacyLanguageFile);
        final String legacyDefaultLocale = localeCodeFromFileName(legacyDefaultFile);

        defaultLocaleCode = plugin.getConfig().getString("locale.default", legacyDefaultLocale);
        if (defaultLocaleCode == null || defaultLocaleCode.trim().isEmpty()) {
            defaultLocaleCode = "en";
        }
        // supportedLocale maps unknown codes to English, so "fi" gives messages_en.yml and "pt-PT"
        // gives messages_pt_br.yml.
        defaultFileName = toLanguageFileName(supportedLocale(defaultLocaleCode));
        autoDetectPlayerLocale = plugin.getConfig().getBoolean("locale.auto-detect-player-locale", plugin.getConfig().getBoolean("language.use-client-locale", false));

        languageFolder = new File(plugin.getDataFolder(), "language");
        if (!languageFolder.exists() && !languageFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create language folder.");
        }

        // All bundled files are extracted before the default is checked, so later per-player
        // lookups find them on disk.
        ensureBundledLanguageFiles();
        languageFile = new File(languageFolder, defaultFileName);
        // If the default file is neither on disk nor bundled, the manager falls back to
        // messages_en.yml.
        if (!ensureLanguageFile(defaultFileName)) {
            defaultFileName = "messages_en.yml";
            languageFile = new File(languageFolder, defaultFileName);
            ensureLanguageFile(defaultFileName);
        }
        languageConfig = YamlConfiguration.loadConfiguration(languageFile);
        syncMissingDefaults(defaultFileName, languageFile, languageConfig);

        localeConfigs.clear();
        // The default config is cached under its normalized name so the preload pass skips it
        // instead of reading it a second time.
        localeConfigs.put(normalizeFileName(defaultFileName), languageConfig);
        preloadExistingLanguageFiles();
    }

    /**
     * Maps a client or config locale to one of the shipped codes. For example, "zh-HK" gives
     * "zh_hk", "zh_SG" gives "zh_cn", "pt_PT" gives "pt_br", "en_GB" gives "en", and null or
     * "fi_FI" gives "en".
     */
    public static String supportedLocale(final String code) {
        final String normalized = code == null ? "en" : code.toLowerCase(Locale.ROOT).replace('-', '_');
        if (normalized.startsWith("pt")) {
            return "pt_br";
        }
        if (normalized.equals("zh_hk")) {
            return "zh_hk";
        }
        if (normalized.equals("zh_tw")) {
            return "zh_tw";
        }
        if (normalized.startsWith("zh")) {
            return "zh_cn";
        }
        final String base = normalized.split("_")[0];
        return List.of("en", "es", "nl", "it", "fr", "de", "sv", "pl", "ja", "ko", "ru", "uk").contains(base) ? base : "en";
    }

    public String displayType(final CommandSender sender, final String type) {
        return get(sender, "mount-types." + type.toLowerCase(Locale.ROOT));
    }

    /**
     * Unlike getRaw, this returns null when the key is missing and does not fall back to the
     * default file.
     */
    public String getForLocale(final String code, final String path) {
        final FileConfiguration config = loadLocaleConfig(toLanguageFileName(supportedLocale(code)));
        return config == null ? null : config.getString(path);
    }

    public String getRaw(final String path) {
        return getRaw(null, path);
    }

    /**
     * Resolution order is the sender's config, then the default config, then the path string
     * itself. A missing key therefore shows up as its own path rather than null.
     */
    public String getRaw(final CommandSender sender, final String path) {
        final FileConfiguration config = resolveLanguageConfig(sender);
        if (config == null) {
            return path;
        }

        final String value = config.getString(path);
        if (value != null) {
            return value;
        }

        // The identity check avoids looking the key up in the same default config twice.
        if (config != languageConfig && languageConfig != null) {
            return languageConfig.getString(path, path);
        }

        return path;
    }

    /**
     * The sender-less form only applies colors and skips placeholder parsing, which get(sender,
     * path) performs through format().
     */
    public String get(final String path) {
        return ColorUtil.color(getRaw(path));
    }

    public String get(final CommandSender sender, final String path) {
        return format(sender, getRaw(sender, path));
    }

    public String getPrefixed(final String path) {
        return getPrefixed(null, path);
    }

    /**
     * getRaw returns the path itself when the key is missing, so a prefix equal to
     * "messages.prefix" means no prefix is configured and the built-in gradient is used.
     */
    public String getPrefixed(final CommandSender sender, final String path) {
        String prefix = getRaw(sender, "messages.prefix");
        if (prefix == null || prefix.equals("messages.prefix")) {
            prefix = "<gradient:#FF8758:#ECE9E1:#FF8758>[NobleSteeds]</gradient> <reset>";
        }
        // Prefix and message are joined first and then formatted in a single pass.
        return format(sender, prefix + getRaw(sender, path));
    }

    private String format(final CommandSender sender, final String template) {
        String formatted = template;
        // Placeholders are expanded before coloring, so color codes produced by placeholder values
        // are translated too.
        if (plugin.getConfig().getBoolean("placeholderapi.parse-configured-text", false)) {
            formatted = plugin.parseConfiguredPlaceholders(sender, formatted);
        }
        return ColorUtil.color(formatted);
    }

    public List<String> getList(final String path) {
        return getList(null, path);
    }

    /**
     * A key that exists as an empty list returns an empty list and does not fall back. The default
     * file is used only when the key is absent and the default holds a non-empty list. Otherwise
     * the result is a one-element list holding the path.
     */
    public List<String> getList(final CommandSender sender, final String path) {
        final FileConfiguration config = resolveLanguageConfig(sender);
        if (config == null) {
            return Collections.singletonList(path);
        }

        final List<String> lines = config.getStringList(path);
        // getStringList yields an empty list for an absent key, so contains() is what separates
        // "absent" from "present but empty".
        if (config.contains(path)) {
            return lines.stream()
                    .map(line -> format(sender, line))
                    .collect(Collectors.toCollection(ArrayList::new));
        }
        if (config != languageConfig && languageConfig != null) {
            final List<String> fallbackLines = languageConfig.getStringList(path);
            if (!fallbackLines.isEmpty()) {
                return fallbackLines.stream()
                        .map(line -> format(sender, line))
                        .collect(Collectors.toCollection(ArrayList::new));
            }
        }

        return Collections.singletonList(path);
    }

    /**
     * Returns the default config unless auto-detection is on and the sender is a player with a
     * non-blank locale.
     */
    private FileConfiguration resolveLanguageConfig(final CommandSender sender) {
        if (!autoDetectPlayerLocale || !(sender instanceof Player player)) {
            return languageConfig;
        }

        final String locale = player.getLocale();
        if (locale == null || locale.trim().isEmpty()) {
            return languageConfig;
        }

        // Candidates are tried in order, and the first file that exists or can be extracted wins.
        for (final String candidate : getLocaleCandidates(locale)) {
            final FileConfiguration config = loadLocaleConfig(candidate);
            if (config != null) {
                return config;
            }
        }

        return languageConfig;
    }

    /**
     * Candidates are not passed through supportedLocale, so a custom regional file on disk can
     * match first. For example, "de_DE" yields messages_de_de.yml, messages_de.yml, the default
     * file name, then messages_en.yml, with duplicates of the last two left out.
     */
    private List<String> getLocaleCandidates(final String locale) {
        final List<String> candidates = new ArrayList<>();
        final String normalizedLocale = locale.toLowerCase(Locale.ROOT).replace('-', '_').trim();
        if (!normalizedLocale.isEmpty()) {
            candidates.add(toLanguageFileName(normalizedLocale));

            int underscoreIndex = normalizedLocale.indexOf('_');
            if (underscoreIndex > 0) {
                candidates.add(toLanguageFileName(normalizedLocale.substring(0, underscoreIndex)));
            }
        }

        if (!candidates.contains(defaultFileName)) {
            candidates.add(defaultFileName);
        }
        if (!candidates.contains("messages_en.yml")) {
            candidates.add("messages_en.yml");
        }
        return candidates;
    }

    /**
     * Serves from the cache when it can. Otherwise it extracts the file if bundled, merges
     * defaults into it and caches the result, including null for a file that cannot be found.
     */
    private FileConfiguration loadLocaleConfig(final String fileName) {
        final String normalizedFileName = normalizeFileName(fileName);
        if (localeConfigs.containsKey(normalizedFileName)) {
            return localeConfigs.get(normalizedFileName);
        }

        if (!ensureLanguageFile(fileName)) {
            localeConfigs.put(normalizedFileName, null);
            return null;
        }

        final File file = new File(languageFolder, fileName);
        final FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        syncMissingDefaults(fileName, file, config);
        localeConfigs.put(normalizedFileName, config);
        return config;
    }

    private void ensureBundledLanguageFiles() {
        for (final String fileName : SUPPORTED_LANGUAGE_FILES) {
            ensureLanguageFile(fileName);
        }
    }

    /**
     * Also caches non-bundled messages_*.yml files placed in the folder, so they are read once at
     * load. listFiles returns null when the folder cannot be listed.
     */
    private void preloadExistingLanguageFiles() {
        final File[] files = languageFolder.listFiles((folder, name) ->
                name.toLowerCase(Locale.ROOT).startsWith("messages_") && name.toLowerCase(Locale.ROOT).endsWith(".yml")
        );
        if (files == null) {
            return;
        }

        for (final File file : files) {
            final String fileName = file.getName();
            final String normalizedFileName = normalizeFileName(fileName);
            if (localeConfigs.containsKey(normalizedFileName)) {
                continue;
            }
            final FileConfiguration config = YamlConfiguration.loadConfiguration(file);
            syncMissingDefaults(fileName, file, config);
            localeConfigs.put(normalizedFileName, config);
        }
    }

    /**
     * The jar resource is opened only to test that it exists and is closed at once. saveResource
     * then writes it without replacing anything. The result reports whether the file exists
     * afterwards.
     */
    private boolean ensureLanguageFile(final String fileName) {
        final File file = new File(languageFolder, fileName);
        if (file.exists()) {
            return true;
        }

        final String resourcePath = "language/" + fileName;
        try (InputStream resource = plugin.getResource(resourcePath)) {
            if (resource == null) {
                return false;
            }
        } catch (final IOException exception) {
            plugin.getLogger().warning("Could not close NobleSteeds language resource " + resourcePath + ": " + exception.getMessage());
        }

        plugin.saveResource(resourcePath, false);
        return file.exists();
    }

    /**
     * Upgrades an on-disk file toward its bundled counterpart. A missing "file-version" counts as
     * 1 on disk and 3 in the jar. For example, disk version 1 and bundled version 3 run themes 1
     * and 2. The file is saved only after the loop, so both backups hold the pre-upgrade contents.
     */
    private void syncMissingDefaults(final String fileName, final File file, final FileConfiguration config) {
        if (fileName == null || file == null || config == null) {
            return;
        }

        final String resourcePath = "language/" + fileName;
        try (InputStream inputStream = plugin.getResource(resourcePath)) {
            if (inputStream == null) {
                return;
            }

            final FileConfiguration bundledConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8)
            );
            boolean changed = false;
            final int currentVersion = config.getInt("file-version", 1);
            final int bundledVersion = bundledConfig.getInt("file-version", 3);
            // For each older theme version: back up the file, then replace values still equal to that version's bundled text
            for (int theme = currentVersion; theme < bundledVersion; theme++) {
                final File backup = new File(languageFolder, "backups/theme-v" + theme + "/" + fileName);
                // An existing backup is left untouched so a repeated run keeps the first copy.
                if (!backup.exists()) {
                    Files.createDirectories(backup.toPath().getParent());
                    Files.copy(file.toPath(), backup.toPath());
                }
                try (InputStream legacy = plugin.getResource("language/legacy/theme-v" + theme + "/" + fileName)) {
                    if (legacy != null) {
                        final FileConfiguration original = YamlConfiguration.loadConfiguration(new InputStreamReader(legacy, StandardCharsets.UTF_8));
                        for (final String key : bundledConfig.getKeys(true)) {
                            // Only leaf values still equal to the old bundled text are replaced.
                            // Values a user edited differ from the old text and are kept, and
                            // sections are skipped because their leaves are visited separately.
                            if (!key.equals("file-version") && original.contains(key) && !bundledConfig.isConfigurationSection(key) && Objects.equals(config.get(key), original.get(key))) {
                                config.set(key, bundledConfig.get(key));
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Raising the version stops the theme loop from running again on the next load.
            if (currentVersion < bundledVersion) {
                config.set("file-version", bundledVersion); changed = true;
            }
            // After the theme upgrade, keys absent on disk are filled from the bundled file.
            // Existing values are never overwritten here.
            changed |= copyMissingValues(bundledConfig, config, "");
            // The file is written only when something was added or replaced, so unchanged files
            // are left alone.
            if (changed) {
                config.save(file);
            }
        } catch (final IOException exception) {
            plugin.getLogger().warning("Could not sync NobleSteeds language defaults for " + fileName + ": " + exception.getMessage());
        }
    }

    /**
     * Walks the bundled tree recursively. source is the current bundled section, while target is
     * always the root config addressed by full dotted paths built from parentPath. Returns true if
     * any section or value was added.
     */
    private boolean copyMissingValues(final ConfigurationSection source, final FileConfiguration target, final String parentPath) {
        boolean changed = false;
        for (final String key : source.getKeys(false)) {
            final String path = parentPath.isEmpty() ? key : parentPath + "." + key;
            if (source.isConfigurationSection(key)) {
                if (!target.isConfigurationSection(path)) {
                    target.createSection(path);
                    changed = true;
                }
                final ConfigurationSection childSection = source.getConfigurationSection(key);
                if (childSection != null && copyMissingValues(childSection, target, path)) {
                    changed = true;
                }
            } else if (!target.contains(path)) {
                target.set(path, source.get(key));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Accepts a code or a file name. For example, "de" gives messages_de.yml, "messages_DE" gives
     * messages_de.yml, and "zh-TW" gives messages_zh_tw.yml. A value ending in ".yml" is returned
     * only lowercased and dash-converted, and blank input gives messages_en.yml.
     */
    private String toLanguageFileName(final String localeCodeOrFileName) {
        if (localeCodeOrFileName == null || localeCodeOrFileName.trim().isEmpty()) {
            return "messages_en.yml";
        }

        String value = localeCodeOrFileName.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if (value.endsWith(".yml")) {
            return value;
        }
        if (value.startsWith("messages_")) {
            value = value.substring("messages_".length());
        }
        return "messages_" + value + ".yml";
    }

    /**
     * Reverses toLanguageFileName. For example, "messages_pt_br.yml" gives "pt_br", while blank
     * input or "messages_.yml" gives "en".
     */
    private String localeCodeFromFileName(final String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            return "en";
        }

        String value = fileName.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if (value.startsWith("messages_")) {
            value = value.substring("messages_".length());
        }
        if (value.endsWith(".yml")) {
            value = value.substring(0, value.length() - ".yml".length());
        }
        return value.trim().isEmpty() ? "en" : value;
    }

    /**
     * Produces the cache key, so names differing only in case, surrounding spaces or backslashes
     * share one entry. Null maps to the empty key.
     */
    private String normalizeFileName(final String fileName) {
        if (fileName == null) {
            return "";
        }
        return fileName.trim().toLowerCase(Locale.ROOT).replace('\\', '/');
    }
}
