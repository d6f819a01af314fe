/*
 * Plays out what happens to claimed and unclaimed mounts in the world through scripted console
 * runs. Ordered transcript lines are checked with assertContainsInOrder, and two helpers count
 * matches or pull out numbers. Several tests run twice on one folder, saving or restoring
 * world/entities.yml between runs to reproduce a restart or a crash. Entity ids in commands follow
 * spawn order within a run, and joined players take ids too.
 */
package com.telvetor.noblesteeds;

import static com.telvetor.noblesteeds.ConsoleRun.assertContainsInOrder;
import static com.telvetor.noblesteeds.ConsoleRun.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What happens to mounts in the world: death, chunk unload and load, released mounts, names and health bars, spawns, breeding. */
class WorldMountsTest {
    /**
     * Prefix of each plugin message sent to Alex.
     */
    private static final String P = "[to Alex] [NobleSteeds] ";

    @TempDir
    Path server;

    /**
     * Counts non-overlapping literal matches: Pattern.quote makes the part literal, and limit -1
     * keeps trailing empty pieces so a match at the very end still counts. For example, "a,b,"
     * split on "," gives 3 pieces, so 2 matches.
     */
    private static int count(String out, String part) {
        return out.split(Pattern.quote(part), -1).length - 1;
    }

    /**
     * Returns the first capture group of the first match as a double. If nothing matches, the test
     * fails and prints the regex and the transcript.
     */
    private static double number(String out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(out);
        assertTrue(m.find(), regex + "\n" + out);
        return Double.parseDouble(m.group(1));
    }

    @Test
    void aClaimedMountThatDiesDropsNothingIsMarkedDeadAndItsOwnerIsToldAtOnceOrOnTheNextJoin() {
        // Sky (#4) dies while Alex is online and Star (#3) after Alex quits. Bob's unclaimed,
        // saddled horse #5 is hit to death to show what an ordinary death drops.
        String out = ConsoleRun.run(server, "join Alex", "join Bob", "spawn Alex horse tamed", "ride Alex 3", "as Alex ns claim Star",
                "dismount Alex", "spawn Alex donkey tamed", "ride Alex 4", "as Alex ns claim Sky", "dismount Alex",
                "hand Alex saddle", "interact Alex 3", "spawn Bob horse tamed", "hand Bob saddle", "interact Bob 5",
                "kill 4", "quit Alex", "kill 3", "hit Bob 5 100", "entities", "join Alex", "as Alex ns manage");
        // Sky's notice arrives at once, but Star's only after Alex joins again. The manage menu
        // then shows both as dead.
        assertContainsInOrder(out, P + "Your Donkey Sky (slot 2) has died.", "[NobleSteeds] Marked claimed mount 'Sky' in slot #2 as dead for player Alex.",
                "Alex left the game",
                "[NobleSteeds] Marked claimed mount 'Star' in slot #1 as dead for player Alex.", "[console] killed #3",
                "[console] Bob hits #5: done", "#6 ITEM \"Item SADDLE x1\"", P + "Your Horse Star (slot 1) has died.",
                "Alex joined the game", "\"★ Star #1\"", "Alive: No", "Status: Dead", "\"Sky #2\"", "Alive: No", "Status: Dead");
        // Star wore a saddle too: only the unclaimed horse dropped one, and each notice came once.
        assertEquals(1, count(out, "ITEM \"Item SADDLE"), out);
        assertEquals(2, count(out, "has died."), out);
    }

    @Test
    void unloadingSavesTheSnapshotAndLoadingRemovesStoredAndDuplicateMountsAndRenamesTheRest() throws IOException {
        // YAML storage, so horses.yml can be read directly below.
        config(server, "  type: SQLITE", "  type: YAML");
        // Three claimed horses in chunk 2 2; Star gets a saddle, then the chunk unloads with nobody near.
        ConsoleRun.run(server, "join Alex", "tp Alex 40 64 40", "spawn Alex horse tamed", "spawn Alex horse tamed",
                "spawn Alex horse tamed", "ride Alex 2", "as Alex ns claim Sun", "ride Alex 3", "as Alex ns claim Star",
                "ride Alex 4", "as Alex ns claim Sky", "dismount Alex", "hand Alex saddle", "interact Alex 3",
                "tp Alex 0.5 64 0.5", "chunk unload world 2 2");
        String horses = Files.readString(server.resolve("plugins/NobleSteeds/data/yaml/horses.yml"));
        // The lazy lines run from Star's name to its first inventory-data field, so the match
        // picks Star's record and captures its Base64 value.
        Matcher star = Pattern.compile("name: Star\n(?:.*\n)*?\\s+inventory-data: (\\S+)").matcher(horses);
        assertTrue(star.find(), horses);
        // Decoding as ISO-8859-1 maps each byte to one char, so the text SADDLE can be searched
        // within the serialized inventory.
        assertTrue(new String(Base64.getDecoder().decode(star.group(1)), StandardCharsets.ISO_8859_1).contains("SADDLE"), horses);
        // The world as saved now comes back later, as after a crash: Star renamed, Sky stored, Sun stored and restored (a new entity).
        Path world = server.resolve("world/entities.yml");
        String saved = Files.readString(world);
        // Renames Star, stores Sky, and stores then restores Sun through the API. Each wait lets
        // the result print before the next step.
        String out = ConsoleRun.run(server, "join Alex", "as Alex ns rename Star Blaze", "wait 10", "api store Alex Sky", "wait 10",
                "api store Alex Sun", "wait 10", "api restore Alex Sun", "wait 40");
        assertContainsInOrder(out, "[api] store: ", "status=SUCCESS", "[api] store: ", "status=SUCCESS", "[api] restore: ", "status=SUCCESS");
        // Writing the earlier entities.yml back returns the chunk to how it was before these
        // changes.
        Files.writeString(world, saved);
        out = ConsoleRun.run(server, "join Alex", "entities", "chunk load world 2 2", "entities");
        // The duplicate warning comes first. After the load only one horse remains, named Blaze,
        // and neither Sky nor Sun is in the world.
        assertContainsInOrder(out, "#4 PLAYER \"Alex\"", "WARNING: Removed stale duplicate mount entity", "in slot #1.",
                "chunk world 2 2 loaded\n#2 HORSE \"Blaze\" owner=Alex tamed=true world 40.0 64.0 43.0\n#4 PLAYER \"Alex\"");
        assertFalse(out.contains("HORSE \"Sky\"") || out.contains("HORSE \"Sun\""), out);
    }

    @Test
    void aMountReleasedWhileUnloadedLosesItsOwnerWhenItsChunkLoadsOrWhenTouchedAfterARestart() {
        // Both chunks are unloaded before Alex releases Star and then Sky from the manage menu, so
        // neither entity is loaded at release time. Both messages name slot 1.
        String out = ConsoleRun.run(server, "join Alex", "spawn Alex horse tamed", "ride Alex 2", "as Alex ns claim Star",
                "dismount Alex", "tp Alex 40 64 40", "spawn Alex horse tamed", "ride Alex 3", "as Alex ns claim Sky",
                "dismount Alex", "tp Alex 200 64 200", "chunk unload world 0 0", "chunk unload world 2 2", "as Alex ns manage",
                "click Alex 10", "click Alex 34", "click Alex 11", "click Alex 10", "click Alex 34", "click Alex 11", "close Alex",
                "entities", "chunk load world 2 2", "entities");
        // Loading Sky's chunk clears its owner at once.
        assertContainsInOrder(out, P + "Released Star from slot 1.", P + "Released Sky from slot 1.", "#1 PLAYER",
                "chunk world 2 2 loaded\n#3 HORSE \"Sky\" owner=- tamed=true");
        // Star's chunk (the spawn chunk) is loaded at the next start without events: Bob's touch finishes the release.
        out = ConsoleRun.run(server, "join Bob", "entities", "interact Bob 1", "entities", "ride Bob 1", "as Bob ns claim");
        // Before Bob touches Star it still lists Alex as owner. After the interaction it has none,
        // and Bob can claim it.
        assertContainsInOrder(out, "#1 HORSE \"Star\" owner=Alex tamed=true", "Bob interacts with #1: done",
                "#1 HORSE \"Star\" owner=- tamed=true", "[to Bob] [NobleSteeds] Claimed Star in slot 1");
    }

    @Test
    void aClaimedMountKeepsItsNameWhenHitWhileOthersShowABarWhoseOriginalNameHintsAndClaims() {
        // Star (#3) is claimed, and Bob spawns an untamed #4 and hits both before taming #4. Once
        // Star is released, a second hit gives it a bar too.
        String out = ConsoleRun.run(server, "join Alex", "join Bob", "spawn Alex horse tamed", "ride Alex 3", "as Alex ns claim Star",
                "dismount Alex", "spawn Bob horse", "hit Bob 3 5", "hit Bob 4 5", "wait 2", "entities", "tame Bob 4",
                "as Alex ns manage", "click Alex 10", "click Alex 34", "click Alex 11", "close Alex", "hit Bob 3 2", "wait 2",
                "entities", "ride Bob 3", "as Bob ns claim", "entities");
        // Unclaimed mounts show a health bar in place of the name, and the taming hint offers the
        // default name NobleSteed. Claiming Star again brings its name back.
        assertContainsInOrder(out, "#3 HORSE \"Star\" owner=Alex", "#4 HORSE \"||||||||..\" owner=-",
                "[to Bob] [NobleSteeds] Tamed! Use /ns claim NobleSteed to claim this mount.", P + "Released Star from slot 1.",
                "#3 HORSE \"|||||||...\" owner=- tamed=true", "[to Bob] [NobleSteeds] Claimed Star in slot 1", "#3 HORSE \"Star\"");
    }

    @Test
    void anotherPluginsSpawnCancelBlocksTheConsoleSpawnButNotTheMountThePluginSpawns() {
        // After cancel-spawns the console spawn is cancelled, while the API grant still puts gift1
        // into the world as #3, owned and tamed.
        String out = ConsoleRun.run(server, "join Alex", "cancel-spawns", "spawn Alex horse", "api grant Alex horse gift1 active",
                "wait 30", "entities");
        assertContainsInOrder(out, "[console] spawn of HORSE cancelled", "[api] grant: OperationResult[", "status=SUCCESS",
                "#3 HORSE \"gift1\" owner=Alex tamed=true");
    }

    @Test
    void aFoalInheritsBreedingQualityAndShowsItsParentsWhileAMuleShowsParentsWithoutQuality() throws IOException {
        // Random variation and the bonus chance are set to zero, so the foal's quality should
        // equal the mean of its parents within 0.1.
        config(server, "    random-variation: 10.0", "    random-variation: 0.0", "    high-quality-bonus-chance: 10.0",
                "    high-quality-bonus-chance: 0.0");
        // Five golden apples, each making a foal grow 4 of its 20 minutes (console lines are joined by newlines).
        String apples = "hand Alex golden_apple 5";
        // feed.replace(" 4", " 7") below retargets all five interactions at the mule, #7.
        String feed = String.join("\n", java.util.Collections.nCopies(5, "interact Alex 4"));
        // Claiming #4 while it is a foal is refused. After the apples it is tamed, claimed as
        // Foal, and slot 38 of its manage page opens Lineage. The same steps are then repeated for
        // a horse-donkey mule.
        String out = ConsoleRun.run(server, "join Alex", "spawn Alex horse tamed", "spawn Alex horse tamed", "ride Alex 2",
                "as Alex ns claim Star", "dismount Alex", "breed Alex 2 3", "ride Alex 4", "as Alex ns claim", "dismount Alex",
                apples, feed, "tame Alex 4", "ride Alex 4", "as Alex ns info", "as Alex ns claim Foal", "as Alex ns manage",
                "click Alex 11", "click Alex 38", "dismount Alex",
                "spawn Alex horse tamed", "spawn Alex donkey tamed", "breed Alex 5 6", apples, feed.replace(" 4", " 7"),
                "tame Alex 7", "ride Alex 7", "as Alex ns info", "as Alex ns claim Jack", "as Alex ns manage", "click Alex 12",
                "click Alex 38");
        assertContainsInOrder(out, "[console] born HORSE #4", P + "The mount must be an adult.", "Alex interacts with #4: done",
                "[to Alex] Name: Unnamed Mount", "[to Alex] Breeding quality: [", P + "Claimed Foal in slot 2",
                "[Alex sees] \"Lineage\" (27)\n  13 BOOK \"Foal\" | Mother: Star (quality ", "| Father: HORSE (quality ");
        // Takes the percentage after Breeding on the Foal #2 line. With a mother at 60 and a
        // father at 40, the check expects 50.
        double foal = number(out, "\"Foal #2\" \\| [^\n]*Breeding \\[[■□]+] ([0-9.]+)%");
        double mother = number(out, "Mother: Star \\(quality ([0-9.]+)\\)");
        double father = number(out, "Father: HORSE \\(quality ([0-9.]+)\\)");
        assertEquals((mother + father) / 2, foal, 0.1, out);
        // A mule has no breeding quality: info shows none, and its lineage names the parents only.
        String mule = out.substring(out.indexOf("[console] born MULE #7"));
        assertContainsInOrder(mule, "[to Alex] Type: MULE", "[to Alex] Health: [", "[to Alex] -----", P + "Claimed Jack in slot 3",
                "  13 BOOK \"Jack\" | Mother: HORSE | Father: DONKEY\n");
        assertFalse(mule.contains("Breeding quality"), mule);
    }
}
