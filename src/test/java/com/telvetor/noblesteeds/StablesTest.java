/*
 * Checks stables through console scripts. Each mount can have its own stable to be set, sent to
 * and cleared, and can go home on logout with auto-stable. Named stables can be shared by several
 * mounts, and a bred foal has a lineage menu. claim builds the opening lines and run drops API
 * event lines. at reads positions from the entities listing and keeps the last match, so when a
 * script prints entities more than once, the final position is the one compared. Config or the
 * saved world file are changed between runs on the shared @TempDir folder.
 */
package com.telvetor.noblesteeds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stables: per-mount stable set/send/unset, auto-stable on logout, named stables and their menu, the lineage view. */
class StablesTest {

    /**
     * Prefix of every plugin message sent to Alex.
     */
    private static final String P = "[to Alex] [NobleSteeds] ";

    @TempDir
    Path server;

    /** Alex (#1) joins as op and claims one tamed horse per name; the horses are #2, #3, ... */
    private static List<String> claim(String... names) {
        // Alex takes #1, so the i-th horse gets id i + 2. For example, claim("Star", "Moon") rides
        // and claims #2, then #3.
        List<String> lines = new ArrayList<>(List.of("join Alex op"));
        for (int i = 0; i < names.length; i++) {
            lines.addAll(List.of("spawn Alex horse tamed", "ride Alex " + (i + 2), "as Alex ns claim " + names[i], "dismount Alex"));
        }
        return lines;
    }

    /**
     * Multiline mode lets ^ match at each line start, so whole [api] lines and their newline go.
     * Without this, the multi-line contains checks would not line up.
     */
    private static String run(Path server, List<String> head, String... tail) {
        // The API example's event lines come between the messages; they are not this test's concern.
        return ConsoleRun.run(server, head.toArray(String[]::new), tail).replaceAll("(?m)^\\[api\\] .*\n", "");
    }

    /** Where the last `entities` line put the named mount, e.g. "50.0 64.0 50.0". */
    private static String at(String out, String name) {
        // Only HORSE lines match. The name is put into the pattern as is, and the names used here
        // are plain words.
        Matcher m = Pattern.compile("HORSE \"" + name + "\" owner=\\S+ tamed=\\S+ world (\\S+ \\S+ \\S+)").matcher(out);
        // Stays null when the mount is never listed, and assertEquals then fails with the whole
        // output.
        String last = null;
        while (m.find()) last = m.group(1);
        return last;
    }

    /**
     * Both stables are set at 50 64 50, Moon's by slot number 2. Alex then goes to 300 and chunk 0
     * 0 is unloaded before both sends, and after wait 40 both mounts are at 50. Next come the
     * refusals: send after unset, an unknown mount, a bad subcommand, auto while it is disabled,
     * and the console.
     */
    @Test
    void stableSetSendAndUnsetByCommandAndManageMenu() {
        String out = run(server, claim("Star", "Moon"), "tp Alex 50 64 50", "as Alex ns stable set Star", "as Alex ns stable set 2",
                "tp Alex 300 64 300", "chunk unload world 0 0", "as Alex ns stable send Star", "as Alex ns stable send Moon", "wait 40",
                "entities", "as Alex ns stable unset Star", "as Alex ns stable send Star", "as Alex ns stable set Ghost",
                "as Alex ns stable bogus Moon", "as Alex ns stable auto Moon on", "ns stable set Star",
                // The manage menu: 22 sets the stable here, 23 sends, 24 unsets.
                "tp Alex 80 64 80", "as Alex ns manage", "click Alex 10", "click Alex 22", "tp Alex 0 64 0", "click Alex 23", "wait 40",
                "entities", "click Alex 24", "click Alex 23", "kill 3", "as Alex ns stable send Moon");
        assertTrue(out.contains(P + "Stable of Star (slot 1) set to your position.\n" + P + "Stable of Moon (slot 2) set to your position."), out);
        assertTrue(out.contains(P + "Sent Star (slot 1) to its stable.") && out.contains(P + "Sent Moon (slot 2) to its stable."), out);
        assertTrue(out.contains("\"Star\" owner=Alex tamed=true world 50.0 64.0 50.0\n#3 HORSE \"Moon\" owner=Alex tamed=true world 50.0 64.0 50.0"), out);
        assertTrue(out.contains(P + "Stable of Star (slot 1) removed.\n" + P + "This mount has no stable set.\n"
                + P + "No mount found for Ghost.\n" + P + "Usage: /ns stable <set|send|unset|auto> <mount>\n"
                + P + "Auto-stable is disabled on this server.\n[NobleSteeds] Only players can use this command."), out);
        // This is Star's last listed position, after the menu set its stable at 80 and sent it
        // there.
        assertEquals("80.0 64.0 80.0", at(out, "Star"), out);
        assertTrue(out.contains("  23 CHEST \"Send to Stable\" | Status: Ready | At stable: Yes"), out);
        assertTrue(out.contains(P + "Stable of Star (slot 1) removed.\n[Alex sees] \"Manage Slot 1\" (54)"), out);
        assertTrue(out.contains("  23 CHEST \"Send to Stable\" | Status: No stable set"), out);
        // Moon, #3, was killed just before, so its send is refused.
        assertTrue(out.contains(P + "A dead mount cannot be sent to its stable."), out);
    }

    /**
     * Auto-stable is enabled in config. The first auto on Star fails because it has no stable yet.
     * Star is then turned on twice by command, "maybe" gets the usage line, and Moon is turned on
     * by shift-left on 23 in its manage menu. Sun never is. After all three are called to 300 and
     * Alex quits, Star and Moon are back at 50 while Sun stays.
     */
    @Test
    void autoStableMountsGoToTheirStableWhenTheOwnerQuits() throws IOException {
        ConsoleRun.config(server, "auto-stable:\n    enabled: false", "auto-stable:\n    enabled: true");
        String out = run(server, claim("Star", "Moon", "Sun"), "as Alex ns stable auto Star on", "tp Alex 50 64 50",
                "as Alex ns stable set Star", "as Alex ns stable set Moon", "as Alex ns stable set Sun", "as Alex ns stable auto Star on",
                "as Alex ns stable auto Star on", "as Alex ns stable auto Moon maybe", "as Alex ns manage", "click Alex 11",
                "click Alex 23 shift-left", "close Alex", "tp Alex 300 64 300", "as Alex ns call Star", "as Alex ns call Moon",
                "as Alex ns call Sun", "wait 40", "quit Alex", "wait 40", "entities");
        assertTrue(out.contains(P + "This mount has no stable set.\n"), out);
        assertTrue(out.contains(P + "Auto-stable enabled for Star (slot 1).\n" + P + "Auto-stable enabled for Star (slot 1).\n"
                + P + "Usage: /ns stable auto <mount> <on|off>"), out);
        assertTrue(out.contains(P + "Auto-stable enabled for Moon (slot 2)."), out);
        assertEquals("50.0 64.0 50.0", at(out, "Star"), out);
        assertEquals("50.0 64.0 50.0", at(out, "Moon"), out);
        assertEquals("300.0 64.0 300.0", at(out, "Sun"), out);
    }

    /**
     * "Barn" is saved and listed as "barn", and assigning Star to "barn" works, so names ignore
     * case. bad.name, Ghost and Nowhere each give "Invalid input". From the menu, "bad name!" is
     * refused and "barn" typed at 80 saves over it. Moon is assigned with a click, so both mounts
     * are sent to 80. Finally the menu deletes barn by shift-right, and the later delete command
     * finds nothing.
     */
    @Test
    void namedStablesByCommandAndPresetMenuMoveTheirMounts() {
        String out = run(server, claim("Star", "Moon"), "as Alex ns stables", "tp Alex 50 64 50", "as Alex ns stables save Barn",
                "as Alex ns stables save bad.name", "as Alex ns stables assign Star barn", "as Alex ns stables assign Ghost Barn",
                "as Alex ns stables assign Moon Nowhere", "as Alex ns stables list", "as Alex ns stables foo",
                // The menu: 40 opens it, 49 asks for a name in chat, a click assigns.
                "tp Alex 80 64 80", "as Alex ns manage", "click Alex 11", "click Alex 40", "click Alex 49", "chat Alex bad name!", "wait 5",
                "click Alex 49", "chat Alex barn", "wait 5", "click Alex 10", "as Alex ns stable send Star", "as Alex ns stable send Moon",
                "wait 40", "entities", "as Alex ns manage", "click Alex 10", "click Alex 40", "click Alex 10 shift-right",
                "as Alex ns stables delete Barn", "as Alex ns stables");
        assertTrue(out.contains(P + "Your stables: \n"), out);
        assertTrue(out.contains(P + "Stable saved at your position.\n" + P + "Invalid input.\n" + P + "Stable assigned.\n"
                + P + "Invalid input.\n" + P + "Invalid input.\n" + P + "Your stables: barn\n"
                + P + "Usage: /ns stables [list] | save <name> | delete <name> | assign <mount> <name>"), out);
        assertTrue(out.contains(P + "Type a name for a new stable at your position, or cancel.\n" + P + "Invalid input."), out);
        assertTrue(out.contains("  10 OAK_FENCE \"barn\" | Click to assign this stable | Shift-right-click to delete"), out);
        assertTrue(out.contains(P + "Stable assigned.\n[Alex sees] \"Manage Slot 2\" (54)"), out);
        // Saving "barn" again at 80 moved Star's stable with it.
        assertEquals("80.0 64.0 80.0", at(out, "Star"), out);
        assertEquals("80.0 64.0 80.0", at(out, "Moon"), out);
        assertTrue(out.contains(P + "Invalid input.\n" + P + "Your stables: \n"), out);
    }

    @Test
    void lineageViewShowsTheParentsOfABredMount() throws IOException {
        run(server, claim("Star", "Moon"), "breed Alex 2 3", "tame Alex 4");
        // Twenty minutes later the foal is grown.
        Path world = server.resolve("world/entities.yml");
        // Replaces the stored age -24000 with 0 in the saved world file, which the second run
        // loads.
        Files.writeString(world, Files.readString(world).replace("age: -24000", "age: 0"));
        // The second run claims the mount loaded as #3 as Foal. Slot 12 opens its manage menu and
        // 38 its lineage.
        String out = run(server, List.of("join Alex op", "ride Alex 3", "as Alex ns claim Foal", "dismount Alex", "as Alex ns manage",
                "click Alex 12", "click Alex 38", "click Alex 22", "click Alex 49", "click Alex 10", "click Alex 38"));
        assertTrue(out.contains("[Alex sees] \"Lineage\" (27)\n"), out);
        // Parent qualities are not fixed, so only their digits are matched.
        assertTrue(Pattern.compile("13 BOOK \"Foal\" \\| Mother: Star \\(quality [0-9.]+\\) \\| Father: Moon \\(quality [0-9.]+\\)").matcher(out).find(), out);
        // Back (22, then 49) leads to the other mount, whose parents are unknown.
        assertTrue(out.contains("  13 BOOK \"Star\" | Mother: Unknown | Father: Unknown"), out);
    }

    /**
     * Star and Moon are assigned to barn. Star then gets its own stable at 50, both get
     * auto-stable, Moon's stable is unset, and Moon is assigned to barn again. barn is then
     * re-saved at 80. Sun is listed on the market and Sky is stored; both are refused a stable and
     * an assignment. On logout Star returns to 50 and Moon stays at 300.
     */
    @Test
    void listedStoredAndReassignedMountsKeepTheirRules() throws IOException {
        ConsoleRun.config(server, "auto-stable:\n    enabled: false", "auto-stable:\n    enabled: true");
        String out = run(server, claim("Star", "Moon", "Sun", "Sky"), "tp Alex 50 64 50", "as Alex ns stables save barn",
                "as Alex ns stables assign Star barn", "as Alex ns stables assign Moon barn", "as Alex ns stable set Star",
                "as Alex ns stable auto Star on", "as Alex ns stable auto Moon on", "as Alex ns stable unset Moon",
                "as Alex ns stables assign Moon barn", "tp Alex 80 64 80", "as Alex ns stables save barn",
                // Sun is listed on the market, Sky is stored.
                "as Alex ns market", "click Alex 49", "click Alex 11", "click Alex 12", "chat Alex 100", "wait 20", "close Alex",
                "as Alex ns stable set Sun", "as Alex ns stables assign Sun barn", "as Alex ns storage", "click Alex 49", "click Alex 12",
                "wait 20", "close Alex", "as Alex ns stable set Sky", "as Alex ns stables assign Sky barn",
                "tp Alex 300 64 300", "as Alex ns call Star", "as Alex ns call Moon", "wait 40", "quit Alex", "wait 40", "entities");
        assertTrue(out.contains(P + "Sun is listed on the market. Unlist it first.\n" + P + "Invalid input."), out);
        assertTrue(out.contains(P + "Stored Sky.") && out.contains(P + "No mount found for Sky.\n" + P + "Invalid input."), out);
        // Star left "barn" when its own stable was set, and went home on logout; Moon's auto-stable ended with unset.
        assertEquals("50.0 64.0 50.0", at(out, "Star"), out);
        assertEquals("300.0 64.0 300.0", at(out, "Moon"), out);
    }
}
