/*
 * Serves update metadata and jar downloads from a local HttpServer started before each test. Each
 * of its two contexts pops the next queued body, and answers 404 when the queue is empty or holds
 * null. Each test queues answers in the order the plugin will request them and installs the built
 * plugin as a jar whose config points at this endpoint. It then runs console commands that check
 * for, preview and confirm an update. Assertions read the transcript and whether a jar was staged
 * in plugins/update.
 */
package com.telvetor.noblesteeds.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telvetor.noblesteeds.ConsoleRun;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.Deque;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The update checker against an HTTP server on 127.0.0.1 that hands out one queued answer a request. */
class UpdateCheckerTest {

    @TempDir
    Path folder;

    private HttpServer http;
    /**
     * LinkedList is used because it accepts the null entries that each produce a 404.
     */
    private final Deque<byte[]> releases = new LinkedList<>();
    private final Deque<byte[]> jars = new LinkedList<>();

    @BeforeEach
    void startEndpoint() throws IOException {
        // Port 0 lets the system choose a free port, which getAddress reports when URLs are built.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/update.json", exchange -> answer(exchange, releases.poll()));
        http.createContext("/NobleSteeds.jar", exchange -> answer(exchange, jars.poll()));
        http.start();
    }

    @AfterEach
    void stopEndpoint() {
        http.stop(0);
    }

    @Test
    void anAvailableUpdateIsLoggedReportedToAdminsAndStagedInTheUpdateFolder() throws IOException {
        // Three identical release answers let every check in the run see 2.1.0, and the single jar
        // answers the confirm.
        releases.add(release("2.1.0"));
        releases.add(release("2.1.0"));
        releases.add(release("2.1.0"));
        jars.add(pluginJar("NobleSteeds", "2.1.0"));
        String out = ConsoleRun.run(installPlugin(true), folder,
                "join Ada op", "wait 70",
                "as Ada nsa updatecheck", "wait 10",
                "as Ada nsa update", "wait 10",
                "as Ada nsa update confirm", "wait 10",
                "quit Ada", "join Ada op", "wait 70");

        assertTrue(out.contains("[NobleSteeds] WARNING: NobleSteeds update available: 2.1.0 (current: 2.0.0)."), out);
        assertTrue(out.contains("[to Ada] [NobleSteeds] A new NobleSteeds version is available: 2.1.0"), out);
        assertTrue(out.contains("[to Ada] Status: Feature update available"), out);
        assertTrue(out.contains("[to Ada] Run /nsa update confirm to download it."), out);
        assertTrue(out.contains("[to Ada] [NobleSteeds] Update downloaded."), out);
        assertTrue(out.contains("[to Ada] [NobleSteeds] NobleSteeds 2.1.0 is staged and waits for a restart."), out);
        // The staged jar keeps the installed file name NobleSteeds-2.0.0.jar, even though it holds
        // 2.1.0.
        assertTrue(Files.isRegularFile(folder.resolve("plugins/update/NobleSteeds-2.0.0.jar")));
        assertTrue(Files.readString(folder.resolve("plugins/bStats/config.yml")).contains("serverUuid"),
                "bStats Metrics started and kept its own switch");
    }

    @Test
    void failedChecksAndJarsThatAreNotANewerNobleSteedsAreRefused() throws IOException {
        // In order: a 404, a body with no latest field, a release equal to the current 2.0.0, then
        // a newer one. The first jar has the wrong name and the second is not newer.
        releases.add(null);
        releases.add("{\"title\":\"no version\"}".getBytes(StandardCharsets.UTF_8));
        releases.add(release("2.0.0"));
        releases.add(release("2.1.0"));
        jars.add(pluginJar("OtherPlugin", "9.0.0"));
        jars.add(pluginJar("NobleSteeds", "2.0.0"));
        // The first confirm comes before any update has been found. nsa update then finds 2.1.0,
        // and each later confirm downloads one queued jar.
        String out = ConsoleRun.run(installPlugin(false), folder,
                "nsa updatecheck", "wait 10",
                "nsa updatecheck", "wait 10",
                "nsa updatecheck", "wait 10",
                "nsa update confirm",
                "nsa update", "wait 10",
                "nsa update confirm", "wait 10",
                "nsa update confirm", "wait 10");

        assertTrue(out.contains("Check failed: Website update endpoint returned HTTP 404."), out);
        assertTrue(out.contains("Check failed: Website update endpoint did not include a latest version."), out);
        assertTrue(out.contains("Status: Up to date"), out);
        assertTrue(out.contains("No update is ready to install."), out);
        // Both jars are refused with the same message, so it appears exactly twice.
        assertEquals(2, out.split("Download failed: Downloaded file was not a valid NobleSteeds plugin jar", -1).length - 1, out);
        assertFalse(Files.exists(folder.resolve("plugins/update/NobleSteeds-2.0.0.jar")));
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws IOException {
        // A null body gives 404 with length -1, which means no response body. Otherwise the answer
        // is 200 with the body's exact length.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream response = exchange.getResponseBody()) {
                response.write(body);
            }
        }
        // Closing ends the exchange in both cases, including the 404 where no body stream was
        // opened.
        exchange.close();
    }

    private byte[] release(String version) {
        String jarUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/NobleSteeds.jar";
        // fileUrl points back at this server's jar context, so a confirm downloads from the jars
        // queue.
        return ("{\"latest\":\"" + version + "\",\"type\":\"release\",\"title\":\"Steeds " + version + "\",\"fileUrl\":\""
                + jarUrl + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds a zip holding only a plugin.yml with the given name and version.
     */
    private static byte[] pluginJar(String name, String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("plugin.yml"));
            zip.write(("name: " + name + "\nversion: " + version + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Packs the built plugin into plugins/NobleSteeds-2.0.0.jar, where a server keeps it, with the endpoint in its config. */
    private java.io.File installPlugin(boolean checkOnStartup) throws IOException {
        Path classes = ConsoleRun.plugin().toPath();
        Path jar = folder.resolve("plugins/NobleSteeds-2.0.0.jar");
        Files.createDirectories(folder.resolve("plugins/NobleSteeds"));
        // The endpoint uses the port chosen at startup, and checkOnStartup decides whether the
        // plugin checks on its own at start.
        Files.writeString(folder.resolve("plugins/NobleSteeds/config.yml"), "config-version: 3\nupdates:\n  endpoint: http://127.0.0.1:"
                + http.getAddress().getPort() + "/update.json\n  check-on-startup: " + checkOnStartup + "\n");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            // Casting the stream's iterator method to Iterable allows a for loop, where Files.copy
            // can throw IOException, which a stream lambda cannot.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names use forward slashes, whatever the platform's separator.
                zip.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
            }
        }
        return jar.toFile();
    }
}
