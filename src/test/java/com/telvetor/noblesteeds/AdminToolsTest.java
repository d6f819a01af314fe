/*
 * Starts a whole server from scripted console lines and checks the text it prints for the admin
 * commands, menus, reload and language files. Most tests pass every line to ConsoleRun.run at once
 * and search the single output string it returns. The two reload tests instead feed a piped
 * console on a thread of their own and wait for printed text between batches, so they can read the
 * SQLite database or edit config.yml and language files while the server runs. Output lines are
 * tagged by who got them, such as "[to Alex]" for messages, "[Alex sees]" for a menu title with
 * its size and "[tab Alex]" for completions.
 */
package com.telvetor.noblesteeds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.console.ServerConsole;

/** Admin jobs: help, the admin tools menus, spawn/edit/clearclaim/inspect, reload, refusals and the language files. */
class AdminToolsTest {

    /**
     * The whole refusal line including its prefix. Tests count how often it appears, so one
     * refusal too many or too few fails them.
     */
    private static final String DENIED = "[NobleSteeds] You don't have permission to do that.";

    @TempDir
    Path server;

    /**
     * Pattern.quote makes the brackets and the dot in the text literal. The limit -1 keeps
     * trailing empty pieces, so the number of pieces minus one is the number of hits: "x,y," split
     * on "," gives three pieces, which means two hits.
     */
    private static int count(String out, String text) {
        return out.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    void helpPagesLinkAndFilterByPermissionAndTabCompletes() {
        // Alex is an op and Bob is not. Each tab line ends in a space, so completion is asked for
        // the first argument after the command.
        String out = ConsoleRun.run(server, "join Alex op", "join Bob", "as Alex nsa help 2", "as Bob ns help",
                "tab Alex nsa ", "tab Bob ns ", "tab Bob nsa ", "nsa help");
        assertTrue(out.contains("[to Alex] /nsa reload - Reload config and language files\n"), out);
        // Alex's admin help has two pages, so page 2 shows only a link back. Bob's player help has
        // three pages, so page 1 shows only a link forward.
        assertTrue(out.contains("[to Alex] Page 2/2\n[to Alex] « Previous page [/nsa help 1]"), out);
        assertTrue(out.contains("[to Bob] Page 1/3\n[to Bob]     Next page » [/ns help 2]"), out);
        assertFalse(out.contains("[to Bob] Admin commands"), out);
        assertTrue(out.contains("[tab Alex] help, itemtemplate, tools, storage, updatecheck, update, spawn, edit, clearclaim, reload,"), out);
        assertTrue(out.contains("[tab Bob] stables, help, manage, info, claim, call, give, receive, rename, set, revive, stable, shop, market, storage\n"), out);
        // Bob, who has no admin rights, gets no completions at all for nsa.
        assertTrue(out.contains("[tab Bob] (none)"), out);
        // The console gets the page without links.
        assertTrue(out.contains("\nAdmin commands\n") && out.contains("\nPage 1/2\n"), out);
    }

    @Test
    void everyAdminCommandAndMenuIsRefusedWithoutTheAdminPermission() {
        // Bob tries nine admin commands, counting "ns admin tools", and each must draw exactly one
        // refusal. Carl gets only the tools permission, opens the menu, loses the permission and
        // then clicks slot 10.
        String out = ConsoleRun.run(server, "join Bob", "join Carl", "as Bob nsa", "as Bob nsa help", "as Bob nsa tools",
                "as Bob nsa reload", "as Bob nsa spawn", "as Bob nsa edit", "as Bob nsa clearclaim", "as Bob nsa inspect x",
                "as Bob ns admin tools", "perm Carl noblesteeds.admin.tools true", "as Carl nsa tools", "as Carl nsa reload",
                "perm Carl noblesteeds.admin.tools false", "click Carl 10", "look Carl");
        assertEquals(9, count(out, "[to Bob] " + DENIED), out);
        assertTrue(out.contains("[Carl sees] \"NobleSteeds Admin\" (36)"), out);
        // The tools menu opened for Carl, so his two refusals come from nsa reload, which the
        // tools permission alone does not allow, and from the click made after the permission was
        // taken back.
        assertEquals(2, count(out, "[to Carl] " + DENIED), out);
        assertTrue(out.contains("Carl has no inventory open"), out);
    }

    @Test
    void toolsMenuEditsStoresClaimsUnclaimsAndRestoresAPlayersMounts() {
        // Bob claims two tamed horses, Star and Moon. Alex then works through the tools menu by
        // slot number and chat input. The assertions below show what the clicks reached: the
        // storage screen and a reload, a refused and then an accepted edit of Star, Moon stored,
        // Comet claimed for Bob, Star unclaimed and Moon restored.
        String out = ConsoleRun.run(server, "join Alex op", "join Bob", "spawn Bob horse tamed", "ride Bob 3",
                "as Bob ns claim Star", "wait 10", "dismount Bob", "spawn Bob horse tamed", "ride Bob 4", "as Bob ns claim Moon",
                "wait 10", "dismount Bob",
                "as Alex nsa tools", "click Alex 24", "click Alex 22", "click Alex 22", "click Alex 10", "click Alex 10",
                "click Alex 11", "click Alex 10 shift-right", "chat Alex --x 5", "wait 5",
                "click Alex 10 shift-right", "chat Alex --v black --s 80 --j 70 --h 60 --b 50", "wait 10",
                "click Alex 11 right", "wait 20",
                "spawn Alex horse tamed", "ride Alex 5", "click Alex 50", "chat Alex Comet", "wait 10",
                "click Alex 10", "click Alex 11", "click Alex 48", "click Alex 15", "click Alex 10", "wait 20", "entities");
        assertTrue(out.contains("  24 CHEST \"Storage Settings\""), out);
        assertTrue(out.contains("[Alex sees] \"Storage Admin\" (27)\n  10 CHEST \"Active Storage\" | Configured: SQLITE"), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] NobleSteeds reloaded."), out);
        // The "--x" tag is refused, and only the next chat line sets the variant and stats.
        assertTrue(out.contains("[to Alex] [NobleSteeds] Invalid input. Use tags like"), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] Updated Star for Bob."), out);
        // The bars come from StatBarUtil: 71.5 / 10 = 7.15 rounds to 7 filled cells, and 80.0 / 10
        // = 8 gives 8.
        assertTrue(out.contains("\"★ Star\" | Slot: 1 | Type: Horse | Rarity: Rare | Overall Score [■■■■■■■□□□] 71.5% | Speed [■■■■■■■■□□] 80.0%"), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] Stored Moon."), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] Claimed Comet for Bob in slot 2."), out);
        assertTrue(out.contains("[Alex sees] \"Unclaim Star?\" (27)"), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] Removed Bob's claim on Star."), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] Restored Moon to slot 2."), out);
        assertTrue(out.contains("HORSE \"Comet\" owner=Bob tamed=true"), out);
        // Moon was entity 4 when Bob rode it. After being stored and restored it is a new entity,
        // number 6, at the restore position.
        assertTrue(out.contains("#6 HORSE \"Moon\" owner=Bob tamed=true world 0.5 64.0 3.5"), out);
    }

    @Test
    void spawnEditAndClearclaimWorkOnTheMountAtHandAndRefuseBadFlags() {
        // Alex edits Star only while riding it. The last three lines come from the console, which
        // has no mount at hand.
        String out = ConsoleRun.run(server, "join Alex op", "join Bob", "spawn Bob horse tamed", "ride Bob 3",
                "as Bob ns claim Star", "wait 10", "dismount Bob",
                "as Alex nsa spawn --v donkey --s 80 --j 60 --h 70", "as Alex nsa spawn --s abc", "as Alex nsa spawn --v unicorn",
                "as Alex nsa spawn --v mule --b 40", "as Alex nsa edit --s 90", "ride Alex 3", "as Alex nsa edit --v white --s 90",
                "as Alex nsa edit --j 2x", "as Alex nsa edit --v donkey", "as Alex nsa clearclaim", "entities",
                "nsa spawn", "nsa edit", "nsa clearclaim");
        assertTrue(out.contains("[to Alex] [NobleSteeds] Spawned a mount. Rarity: RARE, score: 70.5"), out);
        // The mount spawned by the first spawn line is an unowned, untamed donkey, entity 4.
        assertTrue(out.contains("#4 DONKEY \"Donkey\" owner=- tamed=false"), out);
        assertEquals(3, count(out, "[to Alex] [NobleSteeds] Usage: /nsa spawn"), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] Breeding quality is not used by Mule."), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] You must be riding a mount"), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] Mount updated. Rarity: "), out);
        // Only "--j 2x" draws the edit usage. Editing while not riding and changing the variant to
        // donkey each get a message of their own.
        assertEquals(1, count(out, "[to Alex] [NobleSteeds] Usage: /nsa edit"), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] The mount type can't be changed here."), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] Cleared the owner of Star. NobleSteeds claim removed: Yes"), out);
        assertTrue(out.contains("#3 HORSE \"Star\" owner=- tamed=true"), out);
        // Each of the three console commands at the end gets the players-only refusal.
        assertEquals(3, count(out, "[NobleSteeds] Only players can use this command."), out);
    }

    /**
     * Plays the console line by line (ConsoleRun takes all lines up front): the mount's uuid is read from the storage the
     * server writes, and the files change while the server runs, before an admin reloads.
     */
    @Test
    void reloadPicksUpConfigLanguageAndStorageAndInspectShowsAMount() throws Exception {
        // From here on the server reads the pipe; each type call writes a batch of lines and
        // blocks until its awaited text appears in bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PipedWriter console = new PipedWriter();
        Thread thread = start(console, bytes);
        Path folder = server.resolve("plugins/NobleSteeds");
        type(console, bytes, "Claimed Star", "join Alex op", "join Bob", "spawn Bob horse tamed", "ride Bob 3", "as Bob ns claim Star");
        String uuid = null;
        // Polls the SQLite file up to 100 times, sleeping 100 ms after each try (about ten
        // seconds), until the claim row exists. The table name carries the fixed noblesteeds_
        // prefix.
        for (int i = 0; i < 100 && uuid == null; i++, Thread.sleep(100)) {
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("data/data.sql"));
                    ResultSet row = db.createStatement().executeQuery("SELECT horse_uuid FROM noblesteeds_horses")) {
                if (row.next()) uuid = row.getString(1);
            }
        }
        // Inspects the mount from the console by the uuid just read from the database.
        type(console, bytes, "Owner: Bob", "nsa inspect " + uuid);
        Path config = folder.resolve("config.yml");
        // The config file is changed while the server runs. Only the reload must bring in YAML,
        // and nsa storage current shows it.
        Files.writeString(config, Files.readString(config).replace("type: SQLITE", "type: YAML"));
        type(console, bytes, "Active provider: YAML", "nsa reload", "nsa storage current");
        // locale.default and locale.command-syntax.default
        Files.writeString(config, Files.readString(config).replace("default: en", "default: de"));
        // The German file holds only two messages and two command words. So "nsa werkzeuge"
        // reaches the tools command, and from the console it gets the German players-only refusal.
        Files.writeString(folder.resolve("language/messages_de.yml"), "general:\n  reloaded: \"&aNobleSteeds neu geladen.\"\n"
                + "  player-only: \"&cNur Spieler können diesen Befehl nutzen.\"\ncommand-syntax:\n  words:\n    reload: neuladen\n"
                + "    tools: werkzeuge\n");
        type(console, bytes, "[to Alex] [NobleSteeds] NobleSteeds neu", "nsa reload", "nsa werkzeuge", "as Alex nsa reload");
        // With player locale detection on, the next reload answers Alex in English while the
        // console still gets German.
        Files.writeString(config, Files.readString(config).replace("auto-detect-player-locale: false", "auto-detect-player-locale: true"));
        // "stop" ends the server loop, closing the writer ends the reader, and join waits at most
        // a minute before the output is read.
        console.write("nsa neuladen\nas Alex nsa reload\nstop\n");
        console.close();
        thread.join(60_000);
        String out = bytes.toString(StandardCharsets.UTF_8);
        // The first history line is the claim, by the owner shown above it.
        assertTrue(java.util.regex.Pattern.compile("\nStar \\(" + uuid + "\\)\nOwner: Bob \\(([0-9a-f-]+)\\)\nStatus: Active\n"
                + "Last seen: [^\n]*\n[^\n|]* \\| CLAIMED \\1\n").matcher(out).find(), out);
        assertTrue(out.contains("[NobleSteeds] NobleSteeds neu geladen.\n"
                + "[NobleSteeds] Nur Spieler können diesen Befehl nutzen.\n[to Alex] [NobleSteeds] NobleSteeds neu geladen.\n"), out);
        assertTrue(out.contains("[NobleSteeds] NobleSteeds reloaded.\nStorage status\nConfigured type: YAML\nActive provider: YAML\n"), out);
        assertTrue(out.contains("[NobleSteeds] NobleSteeds neu geladen.\n[to Alex] [NobleSteeds] NobleSteeds reloaded.\n"), out);
    }

    /**
     * A listing that expires while a reload switches storage: the shares held in the storage switched to are kept, not
     * overwritten by those loaded before the reload.
     */
    @Test
    void reloadOntoOtherStorageKeepsItsSharesWhenAListingExpires() throws Exception {
        // Star is shared with Bea and listed; converted to YAML, where Moe is shared with Bea too. SQLite has Star's share only.
        String first = ConsoleRun.run(server, "join Alex op", "join Bea", "spawn Alex horse tamed", "ride Alex 3",
                "as Alex ns claim Star", "dismount Alex", "spawn Alex horse tamed", "ride Alex 4", "as Alex ns claim Moe", "dismount Alex",
                "as Alex ns manage", "click Alex 10", "click Alex 25", "click Alex 13", "click Alex 40", "chat Alex Bea", "wait 5",
                "as Alex ns market", "click Alex 49", "click Alex 11", "click Alex 10", "chat Alex 100", "wait 5",
                "nsa storage convert YAML", "as Alex ns manage", "click Alex 10", "click Alex 25", "click Alex 13",
                "click Alex 40", "chat Alex Bea", "wait 5");
        // Needed setup: Star is listed and shared with Bea in both stores, while Moe's share with
        // Bea exists only in YAML.
        ConsoleRun.assertContainsInOrder(first, "Bea can now ride Star (slot 1).", "Listed Star for 100.00 Dollars.",
                "Bea can now ride Moe (slot 1).");
        // The admin starts on SQLite again, then points the config back at YAML with expiry on and reloads.
        ConsoleRun.config(server, "  type: YAML", "  type: SQLITE");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PipedWriter console = new PipedWriter();
        Thread thread = start(console, bytes);
        type(console, bytes, "Active provider: SQLITE", "join Alex op", "join Bea", "nsa storage current");
        // 0.0001 hours is 0.36 seconds, so Star's listing expires around the reload that switches
        // back to YAML.
        ConsoleRun.config(server, "  type: SQLITE", "  type: YAML", "listing-expiration-hours: 0.0", "listing-expiration-hours: 0.0001");
        // Riding Moe, entity 1, works for Bea only if her YAML share of Moe survived the expiry.
        console.write("nsa reload\nwait 10\nentities\nride Bea 1\nstop\n");
        console.close();
        thread.join(60_000);
        // The order is checked: the expiry, then the reload, then Moe as entity 1, then Bea riding
        // it.
        ConsoleRun.assertContainsInOrder(bytes.toString(StandardCharsets.UTF_8), "Expired market listing for Star from seller Alex.",
                "NobleSteeds reloaded.", "#1 HORSE \"Moe\"", "[console] Bea rides #1: done");
    }

    /** Starts the server on its own thread, reading console lines from the writer and printing into bytes. */
    private Thread start(PipedWriter console, ByteArrayOutputStream bytes) throws IOException {
        // Every line written to the PipedWriter arrives through this reader on the server thread.
        BufferedReader in = new BufferedReader(new PipedReader(console));
        Thread thread = new Thread(() -> {
            try {
                ServerConsole.run(ConsoleRun.plugin(), server.toFile(), in, new PrintStream(bytes, true, StandardCharsets.UTF_8));
            } catch (IOException e) {
                // A Runnable cannot throw a checked exception, so the IOException is wrapped.
                throw new java.io.UncheckedIOException(e);
            }
        });
        // As a daemon, a server that never stops does not keep the JVM running after the test
        // ends.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Types the lines at the console and waits until the output shows the given text. */
    private static void type(PipedWriter console, ByteArrayOutputStream bytes, String awaited, String... lines) throws Exception {
        // The flush makes the lines reach the server at once. The loop polls up to 600 times, 50
        // ms apart (30 seconds), and the assert then fails with the whole output.
        console.write(String.join("\n", lines) + "\n");
        console.flush();
        for (int i = 0; i < 600 && !bytes.toString(StandardCharsets.UTF_8).contains(awaited); i++) Thread.sleep(50);
        assertTrue(bytes.toString(StandardCharsets.UTF_8).contains(awaited), bytes.toString(StandardCharsets.UTF_8));
    }
}
