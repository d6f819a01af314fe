/*
 * Checks a configurable JSON endpoint for a newer plugin version and reports the result to the
 * console, to command senders, and to permitted players who join. On request, it downloads the
 * release jar into the server's update folder under the running jar's file name. Each check runs
 * off the main thread, reads the response with regex lookups, compares dotted numeric versions and
 * stores the outcome in volatile fields, while replies to senders are scheduled back onto the main
 * thread. confirmUpdate depends on pendingUpdate, which only a successful check that found a newer
 * version sets, so checkManually, prepareUpdate or the startup check must run first. A downloaded
 * jar is kept only if it is a zip whose plugin.yml has the expected name and a version newer than
 * the running one.
 */
package com.telvetor.noblesteeds.update;

import com.telvetor.noblesteeds.NobleSteedsPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Website-powered update checker and staged updater for NobleSteeds.
 *
 * <p>The checker reads a small JSON file from the update website. Confirmed updates are
 * downloaded into the Bukkit update folder instead of overwriting the running plugin jar.
 *
 * <p>Join notifications warn only permitted admins when a newer release is available.
 */
public final class UpdateCheckerManager {

    /**
     * Used when updates.endpoint is blank or missing; buildUpdateEndpoint appends the channel
     * query parameter to whichever endpoint is chosen.
     */
    private static final String DEFAULT_ENDPOINT = "https://updates.example/noblesteeds/update.json";
    /**
     * Last fallback for the links shown to admins, after releaseUrl and downloadUrl from the
     * metadata; updates.download-url overrides it.
     */
    private static final String DEFAULT_DOWNLOAD_URL = "https://updates.example/noblesteeds/download/";
    private static final String DEFAULT_RELEASE_URL = "https://updates.example/noblesteeds/changelog/";
    /**
     * Compared case-insensitively with the name: line of a jar's plugin.yml, both for freshly
     * downloaded files and for a jar already sitting in the update folder.
     */
    private static final String EXPECTED_PLUGIN_NAME = "NobleSteeds";

    /**
     * Both timeouts apply to the metadata request and to the jar download alike.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 6_000;
    private static final int READ_TIMEOUT_MILLIS = 8_000;

    private final NobleSteedsPlugin plugin;
    /**
     * These fields are written by updateState on an async scheduler thread and read on the main
     * thread by command and join handlers, hence volatile. checked stays false until the first
     * check finishes, so join notices stay silent before that.
     */
    private volatile boolean checked;
    private volatile boolean updateAvailable;
    private volatile String latestVersion;
    /**
     * Holds the statusMessage of the most recent result, such as a classification from
     * classifyUpdate or a failure reason, and is shown in join notices.
     */
    private volatile String latestStatus = "Not checked";
    /**
     * Non-null only while the latest result was successful and found a newer version; any other
     * result clears it, so confirmUpdate refuses to stage after a failed or up-to-date check.
     */
    private volatile UpdateCheckResult pendingUpdate;

    /**
     * Create the update manager and register join notifications.
     */
    public UpdateCheckerManager(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
        // Registered at construction so join notices work from the start; they only produce output
        // once a check has set the state fields or a newer jar is staged.
        Bukkit.getPluginManager().registerEvents(new UpdateNotifyListener(), plugin);
    }

    /**
     * Run the startup update check if enabled.
     */
    public void checkNow() {
        // Both updates.enabled and updates.check-on-startup default to true when absent from the
        // config.
        if (!isUpdateCheckerEnabled()) {
            return;
        }
        if (!plugin.getConfig().getBoolean("updates.check-on-startup", true)) {
            return;
        }

        // A null requester with manual false sends the outcome to the console log instead of to a
        // sender.
        runUpdateCheck(null, false);
    }

    /**
     * Run a manual update check for a sender.
     */
    public void checkManually(CommandSender sender) {
        if (sender == null) {
            return;
        }

        if (!isUpdateCheckerEnabled()) {
            sender.sendMessage(plugin.getLanguageManager().getPrefixed(sender, "ui.update-1"));
            return;
        }

        // This acknowledgement goes out at once; the actual result arrives later through
        // sendManualResult after the async fetch.
        sender.sendMessage(plugin.getLanguageManager().getPrefixed(sender, "ui.update-2"));
        runUpdateCheck(sender, true);
    }

    /**
     * Fetch the latest release and show the sender what an update would install.
     */
    public void prepareUpdate(CommandSender sender) {
        if (sender == null) {
            return;
        }

        if (!isUpdateCheckerEnabled()) {
            sender.sendMessage(plugin.getLanguageManager().getPrefixed(sender, "ui.update-3"));
            return;
        }

        sender.sendMessage(plugin.getLanguageManager().getPrefixed(sender, "ui.update-4"));
        // The network fetch and the state update both happen on the async thread before the reply
        // is scheduled, so pendingUpdate is already set by the time the sender sees the preview
        // and can confirm.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            UpdateCheckResult result = fetchLatestRelease();
            updateState(result);

            // Messaging is moved back onto the main thread through the scheduler.
            Bukkit.getScheduler().runTask(plugin, () -> sendUpdatePreparation(sender, result));
        });
    }

    /**
     * Download the pending update jar into the Bukkit update folder.
     */
    public void confirmUpdate(CommandSender sender) {
        if (sender == null) {
            return;
        }

        // The volatile field is read once into a local, so a check finishing concurrently cannot
        // swap the update between the guard and the download.
        UpdateCheckResult update = pendingUpdate;
        // Covers three cases: no check has run yet, the last check failed, or it reported up to
        // date or a development build.
        if (update == null || !update.successful || update.status != UpdateStatus.UPDATE_AVAILABLE) {
            sender.sendMessage(plugin.getLanguageManager().getPrefixed(sender, "ui.update-5"));
            sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-6"));
            return;
        }

        // Refuses a second download while the update folder already holds a valid jar newer than
        // the running one, for example after an earlier confirm that is still waiting for a
        // restart.
        String stagedVersion = getAlreadyStagedUpdateVersion();
        if (!stagedVersion.isBlank()) {
            sender.sendMessage(plugin.getLanguageManager().getPrefixed(sender, "ui.update-7").replace("%value1%", String.valueOf(stagedVersion)));
            sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-8"));
            return;
        }

        String directDownloadUrl = withSourceParameter(firstNonBlank(update.fileUrl, update.downloadUrl), "plugin-update");
        if (directDownloadUrl == null || directDownloadUrl.isBlank()) {
            sender.sendMessage(plugin.getLanguageManager().getPrefixed(sender, "ui.update-9"));
            // With no direct link, the sender is pointed to the release page, or else the
            // configured download URL, for a manual install.
            sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-10").replace("%value1%", String.valueOf(firstNonBlank(update.releaseUrl, getDefaultDownloadUrl()))));
            return;
        }

        sender.sendMessage(plugin.getLanguageManager().getPrefixed(sender, "ui.update-11").replace("%value1%", String.valueOf(update.latestVersion)));
        // The download and file operations run off the main thread; update is an immutable
        // snapshot captured by the lambda.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            StageResult stageResult = stageUpdateJar(directDownloadUrl, update.latestVersion);

            Bukkit.getScheduler().runTask(plugin, () -> {
                // Both outcomes are reported back on the main thread, with the failure reason
                // taken from StageResult.message.
                if (!stageResult.successful) {
                    sender.sendMessage(plugin.getLanguageManager().getPrefixed(sender, "ui.update-12").replace("%value1%", String.valueOf(stageResult.message)));
                    sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-13"));
                    return;
                }

                sender.sendMessage(plugin.getLanguageManager().getPrefixed(sender, "ui.update-14"));
                sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-15").replace("%value1%", String.valueOf(update.latestVersion)));
                sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-16").replace("%value1%", String.valueOf(stageResult.path)));
                sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-17"));
            });
        });
    }

    /**
     * Warn an admin if an update is already staged or NobleSteeds is older than the website reports.
     */
    public void notifySenderIfNeeded(CommandSender sender) {
        if (sender == null) {
            return;
        }

        if (!isUpdateCheckerEnabled()) {
            return;
        }

        // The staged-jar check is done first and reads the jar from disk on every call, so a
        // pending restart takes priority over the plain "update available" notice.
        String stagedVersion = getAlreadyStagedUpdateVersion();
        if (!stagedVersion.isBlank()) {
            sender.sendMessage(plugin.getLanguageManager().getPrefixed(sender, "ui.update-18").replace("%value1%", String.valueOf(stagedVersion)));
            sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-19"));
            return;
        }

        // Stays quiet until a completed check found a newer version; failures and up-to-date
        // results set updateAvailable to false.
        if (!checked || !updateAvailable || latestVersion == null || latestVersion.isBlank()) {
            return;
        }

        sender.sendMessage(plugin.getLanguageManager().getPrefixed(sender, "ui.update-20").replace("%value1%", String.valueOf(latestVersion)));
        // Shows the running version from the plugin description next to the status text of the
        // last check, for example "Feature update available".
        sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-21").replace("%value1%", String.valueOf(plugin.getDescription().getVersion())).replace("%value2%", String.valueOf(latestStatus)));
        sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-22"));
    }

    /**
     * Shared by the startup path (requester null, manual false) and the manual command path; the
     * state is updated before either report, so join notices reflect the newest result.
     */
    private void runUpdateCheck(CommandSender requester, boolean manual) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            UpdateCheckResult result = fetchLatestRelease();
            updateState(result);

            if (manual) {
                sendManualResult(requester, result);
            } else {
                // Runs on the async thread; only the plugin logger is used here, with no sender
                // messaging.
                logStartupResult(result);
            }
        });
    }

    /**
     * Never throws: a malformed URL, a timeout, an I/O error or a parse problem all become a
     * failure result carrying the exception message.
     */
    private UpdateCheckResult fetchLatestRelease() {
        String endpoint = buildUpdateEndpoint();

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "NobleSteeds/" + plugin.getDescription().getVersion());

            int responseCode = connection.getResponseCode();
            // Any status outside 200 to 299, such as 404 or 503, ends the check before the body is
            // read.
            if (responseCode < 200 || responseCode >= 300) {
                return UpdateCheckResult.failure("Website update endpoint returned HTTP " + responseCode + ".");
            }

            String body = readString(connection.getInputStream());
            ReleaseMetadata metadata = ReleaseMetadata.fromJson(body);
            // ReleaseMetadata tries the keys latest, version and latestVersion in that order; none
            // of them having a non-blank string value counts as a failure.
            if (metadata.latestVersion == null || metadata.latestVersion.isBlank()) {
                return UpdateCheckResult.failure("Website update endpoint did not include a latest version.");
            }

            String currentVersion = plugin.getDescription().getVersion().trim();
            // The value is positive when the remote version is newer; for example, remote "1.4.0"
            // against current "1.3.9" gives 1, which success turns into UPDATE_AVAILABLE.
            int comparison = compareVersions(metadata.latestVersion, currentVersion);
            return UpdateCheckResult.success(currentVersion, metadata, comparison);
        } catch (Exception exception) {
            return UpdateCheckResult.failure("Failed to check website release system: " + exception.getMessage());
        }
    }

    /**
     * For example, an endpoint without "?" and channel " Beta " yields endpoint + "?channel=beta";
     * a blank channel falls back to release.
     */
    private String buildUpdateEndpoint() {
        String endpoint = getUpdateEndpoint();
        String channel = plugin.getConfig().getString("updates.channel", "release");
        if (channel == null || channel.isBlank()) {
            channel = "release";
        }

        String separator = endpoint.contains("?") ? "&" : "?";
        return endpoint + separator + "channel=" + URLEncoder.encode(channel.trim().toLowerCase(), StandardCharsets.UTF_8);
    }

    /**
     * Every result overwrites the state, including failures, which carry an empty latestVersion,
     * so a failed check clears both the join notice and pendingUpdate.
     */
    private void updateState(UpdateCheckResult result) {
        checked = true;
        latestVersion = result.latestVersion;
        updateAvailable = result.status == UpdateStatus.UPDATE_AVAILABLE;
        latestStatus = result.statusMessage;
        if (result.successful && result.status == UpdateStatus.UPDATE_AVAILABLE) {
            pendingUpdate = result;
        } else {
            pendingUpdate = null;
        }
    }

    /**
     * Only successful results that found a newer version are logged; up-to-date, development-build
     * and failed checks produce no console output.
     */
    private void logStartupResult(UpdateCheckResult result) {
        if (!result.successful) {
            return;
        }

        if (result.status == UpdateStatus.UPDATE_AVAILABLE) {
            plugin.getLogger().warning("NobleSteeds update available: " + result.latestVersion + " (current: " + result.currentVersion + ").");
            plugin.getLogger().warning("Type: " + result.releaseType + " | Status: " + result.statusMessage);
            plugin.getLogger().warning("Summary: " + result.summary);
            // The link prefers releaseUrl, then downloadUrl, then the configured or default
            // download URL.
            plugin.getLogger().warning("Download: " + firstNonBlank(result.releaseUrl, result.downloadUrl, getDefaultDownloadUrl()));
            return;
        }
    }

    /**
     * Called from the async thread, so all messaging is scheduled onto the main thread below.
     */
    private void sendManualResult(CommandSender requester, UpdateCheckResult result) {
        if (requester == null) {
            return;
        }

        Bukkit.getScheduler().runTask(plugin, () -> {
            requester.sendMessage(plugin.getLanguageManager().getPrefixed(requester, "ui.update-23"));
            requester.sendMessage(plugin.getLanguageManager().get(requester, "ui.update-24"));

            if (!result.successful) {
                requester.sendMessage(plugin.getLanguageManager().get(requester, "ui.update-25").replace("%value1%", String.valueOf(result.statusMessage)));
                return;
            }

            requester.sendMessage(plugin.getLanguageManager().get(requester, "ui.update-26").replace("%value1%", String.valueOf(result.currentVersion)));
            requester.sendMessage(plugin.getLanguageManager().get(requester, "ui.update-27").replace("%value1%", String.valueOf(result.latestVersion)));
            requester.sendMessage(plugin.getLanguageManager().get(requester, "ui.update-28").replace("%value1%", String.valueOf(result.releaseType)));
            requester.sendMessage(plugin.getLanguageManager().get(requester, "ui.update-29").replace("%value1%", String.valueOf(result.statusMessage)));

            // title and summary are empty strings rather than null when absent, because both
            // success and failure results build them that way, so isBlank can be called directly.
            if (!result.title.isBlank()) {
                requester.sendMessage(plugin.getLanguageManager().get(requester, "ui.update-30").replace("%value1%", String.valueOf(result.title)));
            }
            if (!result.summary.isBlank()) {
                requester.sendMessage(plugin.getLanguageManager().get(requester, "ui.update-31").replace("%value1%", String.valueOf(result.summary)));
            }

            // Shows the configured endpoint without the channel parameter that buildUpdateEndpoint
            // adds.
            requester.sendMessage(plugin.getLanguageManager().get(requester, "ui.update-32").replace("%value1%", String.valueOf(getUpdateEndpoint())));
            requester.sendMessage(plugin.getLanguageManager().get(requester, "ui.update-33").replace("%value1%", String.valueOf(firstNonBlank(result.releaseUrl, result.downloadUrl, getDefaultDownloadUrl()))));
        });
    }

    /**
     * Runs on the main thread after prepareUpdate's fetch. It stops early for a failed check, for
     * a result that is not newer, and when a newer jar is already staged; otherwise it ends with
     * the download link and a closing line.
     */
    private void sendUpdatePreparation(CommandSender sender, UpdateCheckResult result) {
        sender.sendMessage(plugin.getLanguageManager().getPrefixed(sender, "ui.update-34"));
        sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-35"));

        if (!result.successful) {
            sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-36").replace("%value1%", String.valueOf(result.statusMessage)));
            return;
        }

        sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-37").replace("%value1%", String.valueOf(result.currentVersion)));
        sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-38").replace("%value1%", String.valueOf(result.latestVersion)));
        sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-39").replace("%value1%", String.valueOf(result.releaseType)));
        sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-40").replace("%value1%", String.valueOf(result.statusMessage)));

        if (!result.title.isBlank()) {
            sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-41").replace("%value1%", String.valueOf(result.title)));
        }
        if (!result.summary.isBlank()) {
            sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-42").replace("%value1%", String.valueOf(result.summary)));
        }

        sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-43").replace("%value1%", String.valueOf(getUpdateEndpoint())));

        // Up-to-date and development-build results stop here, since confirmUpdate would refuse
        // them anyway.
        if (result.status != UpdateStatus.UPDATE_AVAILABLE) {
            sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-44"));
            return;
        }

        // The disk is checked again because an earlier confirm may already have staged a newer jar
        // that is waiting for a restart.
        String stagedVersion = getAlreadyStagedUpdateVersion();
        if (!stagedVersion.isBlank()) {
            sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-45").replace("%value1%", String.valueOf(stagedVersion)));
            sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-46"));
            return;
        }

        sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-47").replace("%value1%", String.valueOf(firstNonBlank(result.releaseUrl, result.downloadUrl, getDefaultDownloadUrl()))));
        sender.sendMessage(plugin.getLanguageManager().get(sender, "ui.update-48"));
    }

    /**
     * Downloads to a temporary file inside the update folder, validates it, then renames it to the
     * running jar's file name. Bukkit's update mechanism replaces a plugin with a same-named jar
     * from that folder on the next server start. Returns a failure result instead of throwing.
     */
    private StageResult stageUpdateJar(String directDownloadUrl, String latestVersion) {
        File tempFile = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(directDownloadUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", "NobleSteeds/" + plugin.getDescription().getVersion());

            int responseCode = connection.getResponseCode();
            // The status is checked before the jar is located or any folder is created, so an HTTP
            // error leaves the disk unchanged.
            if (responseCode < 200 || responseCode >= 300) {
                return StageResult.failure("Website download returned HTTP " + responseCode + ".");
            }

            File currentJar = getCurrentPluginJar();
            if (currentJar == null) {
                return StageResult.failure("Could not determine current plugin jar location.");
            }

            File pluginsFolder = currentJar.getParentFile();
            // The update folder name comes from the server and is resolved against the plugins
            // folder that holds the running jar, which matches what getStagedUpdateFile computes.
            File updateFolder = new File(pluginsFolder, plugin.getServer().getUpdateFolder());
            if (!updateFolder.exists() && !updateFolder.mkdirs()) {
                return StageResult.failure("Could not create Bukkit update folder: " + updateFolder.getPath());
            }

            // The version comes from the remote metadata, so keep it from forming a path.
            String safeVersion = String.valueOf(latestVersion).replaceAll("[^A-Za-z0-9._-]", "_");
            // The sanitising above turns a version such as "2.0 beta/x" into "2.0_beta_x", giving
            // the temporary name NobleSteeds-2.0_beta_x.tmp.
            tempFile = new File(updateFolder, "NobleSteeds-" + safeVersion + ".tmp");
            // The staged file must carry the running jar's exact name, or it would not be picked
            // up as its replacement.
            File stagedFile = new File(updateFolder, currentJar.getName());

            // Try-with-resources closes both streams before looksLikeExpectedPluginJar reopens the
            // file.
            try (InputStream inputStream = connection.getInputStream(); FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                inputStream.transferTo(outputStream);
            }

            // An invalid download is removed, while any previously staged jar is left alone
            // because it is only deleted after validation passes.
            if (!looksLikeExpectedPluginJar(tempFile)) {
                if (!tempFile.delete()) {
                    plugin.getLogger().warning("Could not delete invalid staged update file: " + tempFile.getPath());
                }
                return StageResult.failure("Downloaded file was not a valid NobleSteeds plugin jar. Check the website direct download URL.");
            }

            // File.renameTo may fail when the destination exists, depending on the platform, so an
            // older staged jar is removed first.
            if (stagedFile.exists() && !stagedFile.delete()) {
                return StageResult.failure("Could not replace existing staged update jar: " + stagedFile.getPath());
            }

            if (!tempFile.renameTo(stagedFile)) {
                return StageResult.failure("Could not move staged update into place: " + stagedFile.getPath());
            }

            return StageResult.success(stagedFile.getPath());
        } catch (Exception exception) {
            // Exceptions can occur mid-download, so a partial temporary file is removed when one
            // was created.
            if (tempFile != null && tempFile.exists()) {
                if (!tempFile.delete()) {
                    plugin.getLogger().warning("Could not delete failed staged update file: " + tempFile.getPath());
                }
            }
            // getMessage can be null; StageResult.failure replaces a null or blank message with
            // "Unknown failure".
            return StageResult.failure(exception.getMessage());
        }
    }

    /**
     * Returns the staged jar's version only when the file exists, opens as a jar, has a plugin.yml
     * with the expected name and declares a version newer than the running one. Every other case,
     * including any exception, gives "". For example, after a restart installs 1.4.0, a leftover
     * 1.4.0 copy compares equal and no longer blocks updates.
     */
    private String getAlreadyStagedUpdateVersion() {
        File stagedFile = getStagedUpdateFile();
        if (stagedFile == null || !stagedFile.isFile()) {
            return "";
        }

        try (JarFile jarFile = new JarFile(stagedFile)) {
            JarEntry pluginYml = jarFile.getJarEntry("plugin.yml");
            if (pluginYml == null) {
                return "";
            }

            try (InputStream inputStream = jarFile.getInputStream(pluginYml)) {
                String pluginYmlText = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                if (!containsExpectedPluginName(pluginYmlText)) {
                    return "";
                }

                String downloadedVersion = extractPluginYmlValue(pluginYmlText, "version");
                // For example, a staged 1.4.0 against a running 1.3.2 returns "1.4.0", while a
                // staged 1.3.2 returns "".
                return compareVersions(downloadedVersion, plugin.getDescription().getVersion()) > 0 ? downloadedVersion : "";
            }
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Resolves to the same path that stageUpdateJar writes to, or null when the running jar cannot
     * be located.
     */
    private File getStagedUpdateFile() {
        File currentJar = getCurrentPluginJar();
        if (currentJar == null) {
            return null;
        }

        File pluginsFolder = currentJar.getParentFile();
        File updateFolder = new File(pluginsFolder, plugin.getServer().getUpdateFolder());
        return new File(updateFolder, currentJar.getName());
    }

    private File getCurrentPluginJar() {
        try {
            // Uses the code source of the loaded plugin class; converting through a URI decodes
            // percent-escaped characters in the path, and any failure yields null.
            return new File(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Applies three checks in turn: at least 4 bytes, a leading "PK" zip signature, then a
     * plugin.yml with the expected name and a version newer than the running one. For example, an
     * HTML error page served with status 200 fails at the first byte.
     */
    private boolean looksLikeExpectedPluginJar(File file) {
        if (file == null || !file.isFile() || file.length() < 4L) {
            return false;
        }

        try (InputStream inputStream = Files.newInputStream(file.toPath())) {
            if (inputStream.read() != 'P' || inputStream.read() != 'K') {
                return false;
            }
        } catch (Exception ignored) {
            return false;
        }

        try (JarFile jarFile = new JarFile(file)) {
            JarEntry pluginYml = jarFile.getJarEntry("plugin.yml");
            if (pluginYml == null) {
                return false;
            }

            try (InputStream inputStream = jarFile.getInputStream(pluginYml)) {
                String pluginYmlText = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                // Because of the version check, a download that is the same version as the running
                // one, or older, is rejected even when it is a genuine plugin jar.
                return containsExpectedPluginName(pluginYmlText)
                        && compareVersions(extractPluginYmlValue(pluginYmlText, "version"), plugin.getDescription().getVersion()) > 0;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean containsExpectedPluginName(String pluginYmlText) {
        if (pluginYmlText == null || pluginYmlText.isBlank()) {
            return false;
        }

        // Null or blank text is rejected above; a plugin.yml without a name line gives "", which
        // never equals the expected name.
        String actualName = extractPluginYmlValue(pluginYmlText, "name");
        return EXPECTED_PLUGIN_NAME.equalsIgnoreCase(actualName);
    }

    /**
     * A blank or missing updates.endpoint falls back to DEFAULT_ENDPOINT; configured values are
     * trimmed.
     */
    private String getUpdateEndpoint() {
        String configuredEndpoint = plugin.getConfig().getString("updates.endpoint", "");
        if (configuredEndpoint == null || configuredEndpoint.isBlank()) {
            return DEFAULT_ENDPOINT;
        }
        return configuredEndpoint.trim();
    }

    /**
     * Same fallback pattern, using updates.download-url and DEFAULT_DOWNLOAD_URL.
     */
    private String getDefaultDownloadUrl() {
        String configuredDownloadUrl = plugin.getConfig().getString("updates.download-url", "");
        if (configuredDownloadUrl == null || configuredDownloadUrl.isBlank()) {
            return DEFAULT_DOWNLOAD_URL;
        }
        return configuredDownloadUrl.trim();
    }

    @SuppressWarnings("unused")
    private String getDefaultReleaseUrl() {
        String configuredReleaseUrl = plugin.getConfig().getString("updates.release-url", "");
        if (configuredReleaseUrl == null || configuredReleaseUrl.isBlank()) {
            return DEFAULT_RELEASE_URL;
        }
        return configuredReleaseUrl.trim();
    }

    /**
     * Returns "" for a blank URL; otherwise it appends source with "&" when a query string already
     * exists and "?" when it does not.
     */
    private String withSourceParameter(String url, String source) {
        if (url == null || url.isBlank()) {
            return "";
        }

        String separator = url.contains("?") ? "&" : "?";
        return url + separator + "source=" + URLEncoder.encode(source, StandardCharsets.UTF_8);
    }

    private boolean isUpdateCheckerEnabled() {
        return plugin.getConfig().getBoolean("updates.enabled", true);
    }

    /**
     * The passed stream is closed by try-with-resources, and the body is decoded as UTF-8
     * regardless of any charset the response declares.
     */
    private String readString(InputStream inputStream) throws Exception {
        try (InputStream stream = inputStream; ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            stream.transferTo(outputStream);
            return outputStream.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * The shorter version is padded with zeros, so "1.2" equals "1.2.0". Parts compare numerically
     * rather than as text, so "1.10" against "1.9" compares 10 with 9 and returns 1.
     */
    private int compareVersions(String first, String second) {
        int[] firstParts = parseVersion(first);
        int[] secondParts = parseVersion(second);
        int maxLength = Math.max(firstParts.length, secondParts.length);

        for (int index = 0; index < maxLength; index++) {
            int firstValue = index < firstParts.length ? firstParts[index] : 0;
            int secondValue = index < secondParts.length ? secondParts[index] : 0;
            if (firstValue != secondValue) {
                return Integer.compare(firstValue, secondValue);
            }
        }

        return 0;
    }

    private int[] parseVersion(String version) {
        if (version == null || version.isBlank()) {
            return new int[]{0};
        }

        // Everything from the first hyphen onward is dropped, so "2.1.0-SNAPSHOT" becomes [2, 1,
        // 0] and equals "2.1.0". A version starting with "-" leaves an empty string, which parses
        // as [0].
        String cleanVersion = version.trim().split("-", 2)[0];
        String[] pieces = cleanVersion.split("\\.");
        int[] parts = new int[pieces.length];

        for (int index = 0; index < pieces.length; index++) {
            parts[index] = parseVersionPart(pieces[index]);
        }

        return parts;
    }

    /**
     * Strips non-digits from each part, so "4b" gives 4 and "b" gives 0. Digit strings too large
     * for an int, such as "99999999999", also give 0.
     */
    private int parseVersionPart(String input) {
        if (input == null || input.isBlank()) {
            return 0;
        }

        String digits = input.replaceAll("[^0-9]", "");
        if (digits.isBlank()) {
            return 0;
        }

        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * A line-based scan, not a YAML parser. It returns the first line whose trimmed text starts
     * with key + ":", ignoring case and indentation, and strips all quote characters. For example,
     * "version: '1.5.0'" gives 1.5.0, while "names: x" does not match the key name.
     */
    private String extractPluginYmlValue(String pluginYmlText, String key) {
        if (pluginYmlText == null || pluginYmlText.isBlank() || key == null || key.isBlank()) {
            return "";
        }

        String prefix = key + ":";
        for (String line : pluginYmlText.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.toLowerCase().startsWith(prefix.toLowerCase())) {
                return trimmed.substring(prefix.length()).trim().replace("\"", "").replace("'", "");
            }
        }

        return "";
    }

    /**
     * Returns the first non-blank value untrimmed, or "" when there is none or the array is null.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * FAILED is set only by UpdateCheckResult.failure; success picks one of the other three from
     * the comparison sign.
     */
    private enum UpdateStatus {
        UPDATE_AVAILABLE,
        UP_TO_DATE,
        DEVELOPMENT_BUILD,
        FAILED
    }

    /**
     * Outcome of stageUpdateJar. A success carries the staged path and a failure carries a
     * non-blank message with an empty path.
     */
    private static final class StageResult {

        private final boolean successful;
        private final String message;
        private final String path;

        private StageResult(boolean successful, String message, String path) {
            this.successful = successful;
            this.message = message;
            this.path = path;
        }

        private static StageResult success(String path) {
            return new StageResult(true, "Success", path);
        }

        private static StageResult failure(String message) {
            return new StageResult(false, message == null || message.isBlank() ? "Unknown failure" : message, "");
        }
    }

    /**
     * Extracted from the response with per-key regex searches rather than a JSON parser, so only
     * string values are found, and the first occurrence of a key anywhere in the text wins,
     * including inside nested objects. A numeric value such as "version": 2 is not matched.
     */
    private static final class ReleaseMetadata {

        private final String latestVersion;
        private final String releaseType;
        private final String title;
        private final String summary;
        private final String downloadUrl;
        private final String fileUrl;
        private final String releaseUrl;

        private ReleaseMetadata(String latestVersion, String releaseType, String title, String summary, String downloadUrl, String fileUrl, String releaseUrl) {
            this.latestVersion = latestVersion;
            this.releaseType = releaseType;
            this.title = title;
            this.summary = summary;
            this.downloadUrl = downloadUrl;
            this.fileUrl = fileUrl;
            this.releaseUrl = releaseUrl;
        }

        private static ReleaseMetadata fromJson(String json) {
            // Alternative key names are tried in order, and the first one with a non-blank string
            // value is used.
            String latest = firstJsonString(json, "latest", "version", "latestVersion");
            String type = firstJsonString(json, "type", "channel");
            // Display text is capped at 80 characters for the title and 220 for the summary.
            String title = trimDisplay(firstJsonString(json, "title"), 80);
            String summary = trimDisplay(firstJsonString(json, "summary"), 220);
            String downloadUrl = firstJsonString(json, "downloadUrl");
            String fileUrl = firstJsonString(json, "fileUrl", "jarUrl", "artifactUrl");
            String releaseUrl = firstJsonString(json, "releaseUrl");
            // A missing type or channel defaults to "release", which capitalize later shows as
            // "Release".
            return new ReleaseMetadata(latest, firstNonBlank(type, "release"), title, summary, downloadUrl, fileUrl, releaseUrl);
        }

        private static String firstJsonString(String json, String... keys) {
            if (json == null || json.isBlank() || keys == null) {
                return "";
            }
            for (String key : keys) {
                String value = jsonString(json, key);
                if (value != null && !value.isBlank()) {
                    return value;
                }
            }
            return "";
        }

        private static String jsonString(String json, String key) {
            // Matches "key", optional whitespace, a colon, and a quoted value that may contain
            // backslash escapes. For example, {"latest": "1.4.0"} captures 1.4.0, and an escaped
            // quote inside the value does not end the match.
            Pattern pattern = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"");
            Matcher matcher = pattern.matcher(json);
            if (matcher.find()) {
                return unescapeJson(matcher.group(1));
            }
            return "";
        }

        private static String unescapeJson(String value) {
            if (value == null || value.isBlank()) {
                return "";
            }
            // Escaped quotes, backslashes and slashes are restored, while newline, carriage return
            // and tab escapes become spaces so the text fits on one chat line; the result is
            // trimmed.
            return value.replace("\\\"", "\"").replace("\\\\", "\\").replace("\\/", "/").replace("\\n", " ").replace("\\r", " ").replace("\\t", " ").trim();
        }

        private static String trimDisplay(String value, int maxLength) {
            if (value == null || value.isBlank()) {
                return "";
            }
            String trimmed = value.trim();
            if (trimmed.length() <= maxLength) {
                return trimmed;
            }
            // For example, a 100-character title with a maximum of 80 keeps the first 77
            // characters, trimmed, plus "...", for at most 80 characters in total.
            return trimmed.substring(0, Math.max(0, maxLength - 3)).trim() + "...";
        }
    }

    /**
     * Immutable snapshot of one check, handed from the async fetch to main-thread messaging and
     * kept as pendingUpdate.
     */
    private static final class UpdateCheckResult {

        private final boolean successful;
        private final String currentVersion;
        private final String latestVersion;
        private final UpdateStatus status;
        private final String statusMessage;
        private final String releaseType;
        private final String title;
        private final String summary;
        private final String downloadUrl;
        private final String fileUrl;
        private final String releaseUrl;

        private UpdateCheckResult(boolean successful, String currentVersion, String latestVersion, UpdateStatus status, String statusMessage, String releaseType, String title, String summary, String downloadUrl, String fileUrl, String releaseUrl) {
            this.successful = successful;
            this.currentVersion = currentVersion;
            this.latestVersion = latestVersion;
            this.status = status;
            this.statusMessage = statusMessage;
            this.releaseType = releaseType;
            this.title = title;
            this.summary = summary;
            this.downloadUrl = downloadUrl;
            this.fileUrl = fileUrl;
            this.releaseUrl = releaseUrl;
        }

        /**
         * The sign of the comparison chooses the status: positive means an update, negative means
         * the running build is newer, and zero means up to date.
         */
        private static UpdateCheckResult success(String currentVersion, ReleaseMetadata metadata, int remoteComparedToCurrent) {
            UpdateStatus status;
            String statusMessage;
            if (remoteComparedToCurrent > 0) {
                status = UpdateStatus.UPDATE_AVAILABLE;
                statusMessage = classifyUpdate(currentVersion, metadata.latestVersion);
            } else if (remoteComparedToCurrent < 0) {
                status = UpdateStatus.DEVELOPMENT_BUILD;
                statusMessage = "Running newer/development build";
            } else {
                status = UpdateStatus.UP_TO_DATE;
                statusMessage = "Up to date";
            }

            return new UpdateCheckResult(true, currentVersion, metadata.latestVersion, status, statusMessage, capitalize(metadata.releaseType), metadata.title, metadata.summary, metadata.downloadUrl, metadata.fileUrl, metadata.releaseUrl);
        }

        private static UpdateCheckResult failure(String message) {
            // Every text field is set to "" rather than null, so display code can call isBlank on
            // any result.
            return new UpdateCheckResult(false, "", "", UpdateStatus.FAILED, message == null || message.isBlank() ? "Unknown update check failure" : message, "", "", "", "", "", "");
        }

        /**
         * Only major and minor are compared, and it is called only when the remote version is
         * newer overall. For example, 1.3.2 to 2.0.0 is Major, 1.3.2 to 1.4.0 is Feature, and
         * 1.3.2 to 1.3.5 is Maintenance.
         */
        private static String classifyUpdate(String currentVersion, String latestVersion) {
            int[] current = parseStaticVersion(currentVersion);
            int[] latest = parseStaticVersion(latestVersion);

            int currentMajor = current.length > 0 ? current[0] : 0;
            int currentMinor = current.length > 1 ? current[1] : 0;
            int latestMajor = latest.length > 0 ? latest[0] : 0;
            int latestMinor = latest.length > 1 ? latest[1] : 0;

            if (latestMajor > currentMajor) {
                return "Major update available";
            }
            if (latestMinor > currentMinor) {
                return "Feature update available";
            }
            return "Maintenance update available";
        }

        /**
         * Follows the same rules as parseVersion and parseVersionPart, as a static copy because
         * this nested class is static and cannot call the outer instance methods.
         */
        private static int[] parseStaticVersion(String version) {
            if (version == null || version.isBlank()) {
                return new int[]{0};
            }

            String cleanVersion = version.trim().split("-", 2)[0];
            String[] pieces = cleanVersion.split("\\.");
            int[] parts = new int[pieces.length];

            for (int index = 0; index < pieces.length; index++) {
                String digits = pieces[index].replaceAll("[^0-9]", "");
                if (digits.isBlank()) {
                    parts[index] = 0;
                    continue;
                }
                try {
                    parts[index] = Integer.parseInt(digits);
                } catch (NumberFormatException ignored) {
                    parts[index] = 0;
                }
            }

            return parts;
        }

        /**
         * For example, "BETA" becomes "Beta" and "release" becomes "Release"; a blank value gives
         * "Release".
         */
        private static String capitalize(String value) {
            if (value == null || value.isBlank()) {
                return "Release";
            }
            String trimmed = value.trim();
            return trimmed.substring(0, 1).toUpperCase() + trimmed.substring(1).toLowerCase();
        }
    }

    /**
     * Inner class so it can read the manager's config helpers and state; the constructor registers
     * one instance of it.
     */
    private final class UpdateNotifyListener implements Listener {

        @EventHandler
        public void onPlayerJoin(PlayerJoinEvent event) {
            if (!isUpdateCheckerEnabled()) {
                return;
            }
            if (!plugin.getConfig().getBoolean("updates.notify-admins-on-join", true)) {
                return;
            }

            Player player = event.getPlayer();
            // A missing or blank updates.notify-permission falls back to noblesteeds.admin.
            String permission = plugin.getConfig().getString("updates.notify-permission", "noblesteeds.admin");
            if (permission == null || permission.trim().isEmpty()) {
                permission = "noblesteeds.admin";
            }

            if (!player.hasPermission(permission)) {
                return;
            }

            // Delays the notice by 60 ticks, about three seconds at the normal 20 ticks per
            // second; the scheduled task runs on the main thread.
            Bukkit.getScheduler().runTaskLater(plugin, () -> notifySenderIfNeeded(player), 60L);
        }
    }
}
