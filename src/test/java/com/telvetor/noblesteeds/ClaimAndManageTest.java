/*
 * Drives a server through console lines with ConsoleRun.run and checks what players are told, the
 * menus they see and the final entity list. It covers claiming tamed mounts, the info command, the
 * My Mounts browser and one mount's manage menu with calling, favourite, rename, release and paid
 * revive. Each test gets a fresh server folder and may first edit config.yml. It then reads the
 * single output string in order with assertContainsInOrder or cuts single menus out of it with
 * view. Entity ids count up from #1 per start, players included, so the ride, kill and click
 * arguments depend on the order of joins and spawns.
 */
package com.telvetor.noblesteeds;

import static com.telvetor.noblesteeds.ConsoleRun.assertContainsInOrder;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Claiming mounts and managing your own: claim, info, the My Horses menu and the manage menu of one mount. */
class ClaimAndManageTest {

    /**
     * JUnit gives each test its own empty folder, so claims and config edits from one test do not
     * reach another.
     */
    @TempDir
    Path server;

    /** The printed inventory whose title line follows the n-th (0-based) "[NAME sees]" line. */
    private static String view(String out, int n) {
        // Splitting on Alex's view marker leaves the text before the first view at index 0, so the
        // n-th view sits at n + 1; views shown to other players are not counted.
        String[] views = out.split("\\[Alex sees] ");
        // The view ends at the first newline not followed by a space: menu slots print indented,
        // so for "\"My Mounts\" (54)\n  10 ...\n[to Alex] ..." only the title and slot lines stay.
        return views[n + 1].split("\n(?! )")[0];
    }

    @Test
    void tamingHintsTheClaimWhichNamesAndRatesTheRiddenMountAndInfoShowsIt() {
        // Alex is #1, the horse #2 and the donkey #3; the second claim gives no name, so the mount
        // takes the name the taming hint offered.
        String out = ConsoleRun.run(server, "join Alex", "spawn Alex horse tamed", "ride Alex 2", "as Alex ns claim Star",
                "as Alex ns info", "dismount Alex", "spawn Alex donkey tamed", "ride Alex 3", "as Alex ns claim", "as Alex ns info",
                "entities");
        // Info follows each claim: the horse is Uncommon with five of ten bars on overall, speed,
        // jump and health, the donkey Common and lower, and the closing entity list shows both
        // owned by Alex under their claimed names.
        assertContainsInOrder(out, "[to Alex] [NobleSteeds] Tamed! Use /ns claim NobleSteed to claim this mount.",
                "[to Alex] [NobleSteeds] Claimed Star in slot 1 (UNCOMMON, 1/7 slots used).",
                "[to Alex] Name: Star\n[to Alex] Type: HORSE\n[to Alex] Variant: BROWN\n[to Alex] Rarity: Uncommon\n"
                + "[to Alex] Overall: [■■■■■□□□□□]\n[to Alex] Speed: [■■■■■□□□□□]\n[to Alex] Jump: [■■■■■□□□□□]\n"
                + "[to Alex] Health: [■■■■■□□□□□]\n[to Alex] Breeding quality: [",
                "[to Alex] [NobleSteeds] Claimed NobleSteed in slot 2 (COMMON, 2/7 slots used).",
                "[to Alex] Name: NobleSteed\n[to Alex] Type: DONKEY\n[to Alex] Variant: DONKEY\n[to Alex] Rarity: Common\n"
                + "[to Alex] Overall: [■■■□□□□□□□]\n[to Alex] Speed: [■■■□□□□□□□]\n[to Alex] Jump: [■■□□□□□□□□]",
                "#2 HORSE \"Star\" owner=Alex tamed=true", "#3 DONKEY \"NobleSteed\" owner=Alex tamed=true");
    }

    @Test
    void claimIsRefusedOffAMountUntamedTwiceOrPastTheLimitWhichAClaimsPermissionRaises() throws IOException {
        // Lowers the default claim limit from 7 to 1 before the first start, so the mule's claim
        // hits the limit until the claims.3 permission raises it to 3.
        ConsoleRun.config(server, "  default: 7", "  default: 1");
        // Ids: Alex #1, Bob #2, the untamed horse #3, the mule #4 and Bob's tamed horse #5. The
        // horse is refused while untamed yet info still reports it; once tamed it is claimed, and
        // claiming it again names the slot it already holds.
        String out = ConsoleRun.run(server, "join Alex", "join Bob", "as Alex ns claim", "spawn Alex horse", "ride Alex 3",
                "as Alex ns claim", "as Alex ns info", "dismount Alex", "tame Alex 3", "ride Alex 3", "as Alex ns claim Star",
                "as Alex ns claim Again", "dismount Alex", "spawn Alex mule tamed", "ride Alex 4", "as Alex ns claim Jack",
                "perm Alex noblesteeds.claims.3 true", "as Alex ns claim Jack", "dismount Alex", "spawn Bob horse tamed",
                "ride Alex 5", "as Alex ns claim", "dismount Alex", "ride Bob 2", "as Bob ns claim");
        // The perm echo sits between the refusal at max 1 and Jack's claim as 2/3, so the
        // permission is what lets the second claim through.
        assertContainsInOrder(out, "[to Alex] [NobleSteeds] You must be riding a mount.", "spawned HORSE #3",
                "[to Alex] [NobleSteeds] The mount must be tamed first.", "[to Alex] Name: Unnamed Mount",
                "[to Alex] [NobleSteeds] Claimed Star in slot 1 (UNCOMMON, 1/1 slots used).",
                "[to Alex] [NobleSteeds] You already have a mount in slot 1.", "[to Alex] [NobleSteeds] You have no free mount slots (max 1).",
                "Alex noblesteeds.claims.3", "[to Alex] [NobleSteeds] Claimed Jack in slot 2 (COMMON, 2/3 slots used).",
                "[to Alex] [NobleSteeds] This mount was tamed by another player.");
        // Bob's claim at the end must leave no claim message for him.
        assertFalse(out.contains("[to Bob] [NobleSteeds] Claimed"), out);
    }

    @Test
    void myHorsesListsSortsFiltersSearchesPagesAndComparesTheMounts() {
        // The 40-claim permission makes room for all 29 mounts above the default limit of 7.
        List<String> lines = new ArrayList<>(List.of("join Alex", "perm Alex noblesteeds.claims.40 true"));
        for (int i = 1; i <= 29; i++) {
            // Mount Mi gets entity id i + 1 and slot i; only M2 is a donkey, so the type filter
            // can single it out.
            lines.addAll(List.of("spawn Alex " + (i == 2 ? "donkey" : "horse") + " tamed", "ride Alex " + (i + 1),
                    "as Alex ns claim M" + i, "dismount Alex"));
        }
        // kill 3 kills M2, the only dead mount for the status filter. The clicks then go: next
        // page, previous page, shift-right on M1 and M2 to compare, back, search, clear the search
        // with a right click, sort, the type button twice and the status button twice.
        lines.addAll(List.of("kill 3", "as Alex ns myhorses", "click Alex 53", "click Alex 45", "click Alex 10 shift-right",
                "click Alex 11 shift-right", "click Alex 22", "click Alex 6", "chat Alex m2", "wait 5", "click Alex 6 right",
                "click Alex 1", "click Alex 2", "click Alex 2", "click Alex 7", "click Alex 7"));
        String out = ConsoleRun.run(server, lines.toArray(String[]::new));
        // Each menu Alex is shown adds one view counted from 0; the first compare pick prints a
        // chat line, not a view.
        String first = view(out, 0);
        // 28 mounts fill page 1, M1 at slot 10 through M28 at slot 43, with the star on M1; M29 is
        // left for page 2.
        assertTrue(first.contains("\"My Mounts\" (54)") && first.contains("  10 HORSE_SPAWN_EGG \"★ M1 #1\"")
                && first.contains("  11 DONKEY_SPAWN_EGG \"M2 #2\"") && first.contains("  43 HORSE_SPAWN_EGG \"M28 #28\"")
                && first.contains("  53 PAPER \"Next Page\" | Page 1/2"), first);
        String second = view(out, 1);
        // Page 2 holds M29 alone.
        assertTrue(second.contains("  10 HORSE_SPAWN_EGG \"M29 #29\"") && !second.contains("  11 "), second);
        // The click at 45 goes back to page 1.
        assertTrue(view(out, 2).contains("  10 HORSE_SPAWN_EGG \"★ M1 #1\""), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] Mount selected. Pick a second mount to compare."), out);
        String compare = view(out, 3);
        // Compare places M1 at 11 and M2 at 15 with speed as a percentage, 50.0% for the horse
        // against 27.8% for the donkey.
        assertTrue(compare.contains("\"Compare Mounts\" (27)") && compare.contains("  11 HORSE_SPAWN_EGG \"M1\" | Speed: 50.0%")
                && compare.contains("  15 DONKEY_SPAWN_EGG \"M2\" | Speed: 27.8%"), compare);
        assertTrue(view(out, 4).contains("\"My Mounts\" (54)"), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] Type a name to search for, or cancel."), out);
        String searched = view(out, 5);
        // Searching m2 matches M2 and M20 to M29 whatever the case, 11 mounts: seven fill slots 10
        // to 16, the other four 19 to 22, so slot 23 stays empty.
        assertTrue(searched.contains("\"Search: m2\"") && searched.contains("  10 DONKEY_SPAWN_EGG \"M2 #2\"")
                && searched.contains("  11 HORSE_SPAWN_EGG \"M20 #20\"") && searched.contains("  22 HORSE_SPAWN_EGG \"M29 #29\"")
                && !searched.contains("  23 "), searched);
        assertTrue(view(out, 6).contains("\"Search: -\""), out);
        String byName = view(out, 7);
        // Sorting by name compares text, so M10 follows M1 into slot 11.
        assertTrue(byName.contains("  1 HOPPER \"Sort: Name\"") && byName.contains("  11 HORSE_SPAWN_EGG \"M10 #10\""), byName);
        // View 8, after the first type press, is skipped; the second press shows donkeys, which is
        // only M2.
        String donkeys = view(out, 9);
        assertTrue(donkeys.contains("\"Type: Donkey\"") && donkeys.contains("  10 DONKEY_SPAWN_EGG \"M2 #2\"")
                && !donkeys.contains("  11 "), donkeys);
        String active = view(out, 10);
        // The donkey filter stays on, so Active finds nothing, M2 being dead.
        assertTrue(active.contains("\"Status: Active\"") && !active.contains("  10 "), active);
        String dead = view(out, 11);
        assertTrue(dead.contains("\"Status: Dead\"") && dead.contains("  10 DONKEY_SPAWN_EGG \"M2 #2\"")
                && dead.contains("Alive: No"), dead);
    }

    @Test
    void manageMenuAndCommandsCallFavouriteRenameAndReleaseTwoMounts() throws IOException {
        // A 3-second call cooldown: the wait of 70 lets the menu call through, the wait of 10
        // after it does not.
        ConsoleRun.config(server, "summon-cooldown-seconds: 0.0", "summon-cooldown-seconds: 3");
        // Star (#2) starts in slot 1 and Dusty (#3) in slot 2; Alex moves to 50 64 50 so called
        // mounts end there. In Dusty's manage page 19 calls, 20 sets favourite, 30 starts a
        // rename; on Star's page 34 starts a release that 11 confirms.
        String out = ConsoleRun.run(server, "join Alex", "spawn Alex horse tamed", "ride Alex 2", "as Alex ns claim Star",
                "dismount Alex", "spawn Alex donkey tamed", "ride Alex 3", "as Alex ns claim Dusty", "dismount Alex",
                "tp Alex 50 64 50", "as Alex ns call Star", "wait 70", "as Alex ns manage", "click Alex 11", "click Alex 19",
                "wait 10", "as Alex ns call", "as Alex ns call Ghost", "click Alex 20", "as Alex ns set favorite Star", "as Alex ns set favorite Ghost",
                "as Alex ns manage", "click Alex 10", "click Alex 30", "chat Alex &6Goldie", "wait 5", "click Alex 30", "chat Alex &6",
                "wait 5", "as Alex ns rename 2 Sandy", "as Alex ns rename 2 " + "x".repeat(33), "as Alex ns rename Ghost Bob",
                "wait 10", "as Alex ns manage", "click Alex 10", "click Alex 34", "click Alex 11", "wait 10", "entities");
        // View 0 is the mount list; view 1 is Dusty's page with its egg at slot 4.
        assertTrue(view(out, 1).contains("\"Manage Slot 2\" (54)\n  4 DONKEY_SPAWN_EGG \"Dusty #2\""), out);
        // Dot-all lets the pattern span the whole output; the remaining wait must print with one
        // decimal from 0.0 to 3.9.
        assertTrue(out.matches("(?s).*\\[to Alex] \\[NobleSteeds] Wait [0-3]\\.\\ds before calling a mount again\\.\n.*"), out);
        // A favourite moves to slot 1, so Dusty then Star take it; Star is the slot 1 renamed
        // Goldie and Dusty, back in slot 2, becomes Sandy. A name of only a colour code counts as
        // empty, 33 characters is one past the limit, and the released Goldie keeps its entity but
        // loses its owner.
        assertContainsInOrder(out, "[to Alex] [NobleSteeds] Called Star (slot 1).", "[to Alex] [NobleSteeds] Called Dusty (slot 2).",
                "before calling a mount again.", "No mount found for Ghost.", "Favorite mount set to Dusty (slot 1).",
                "Favorite mount set to Star (slot 1).", "No mount found for Ghost.",
                "[to Alex] [NobleSteeds] Type a new name for the mount in slot 1.", "[to Alex] [NobleSteeds] Slot 1 renamed to Goldie.",
                "[to Alex] [NobleSteeds] The name cannot be empty.", "[to Alex] [NobleSteeds] Slot 2 renamed to Sandy.",
                "[to Alex] [NobleSteeds] The name is too long (max 32 characters).", "No mount found for Ghost.",
                "  11 LAVA_BUCKET \"Release Mount\" | Mount: Goldie (slot 1)", "[to Alex] [NobleSteeds] Released Goldie from slot 1.",
                "#2 HORSE \"Goldie\" owner=- tamed=true world 50.0 64.0 50.0", "#3 DONKEY \"Sandy\" owner=Alex tamed=true world 50.0 64.0 50.0");
    }

    @Test
    void reviveOfADeadMountIsPaidThroughVaultAndRefusedWhenTheBalanceIsShort() throws IOException {
        // Turns the revive cost on.
        ConsoleRun.config(server, "    cost:\n      enabled: false", "    cost:\n      enabled: true");
        // Both mounts die first. money Alex N sets the balance, money Alex prints it. The balance
        // is checked again on confirm: quoted at 3000, it drops to 100 and the confirm is refused.
        String out = ConsoleRun.run(server, "join Alex", "spawn Alex horse tamed", "ride Alex 2", "as Alex ns claim Star",
                "dismount Alex", "spawn Alex donkey tamed", "ride Alex 3", "as Alex ns claim Dusty", "dismount Alex",
                "kill 2", "kill 3", "tp Alex 50 64 50", "as Alex ns revive Star", "as Alex ns revive confirm", "money Alex 3000",
                "as Alex ns revive Star", "money Alex 100", "as Alex ns revive confirm", "money Alex 3000", "as Alex ns revive Star",
                "as Alex ns revive confirm", "as Alex ns revive Star", "as Alex ns revive Ghost", "money Alex",
                "as Alex ns manage", "click Alex 11", "click Alex 21", "wait 10", "money Alex", "entities");
        // Star costs 1,491.67 and Dusty 1,286.11: 3000 − 1491.67 leaves 1508.33, and 1508.33 −
        // 1286.11 leaves 222.22. The revive button pays without a confirm command, and revived
        // mounts come back as new entities #4 and #5 at Alex's spot.
        assertContainsInOrder(out, "[to Alex] [NobleSteeds] You need 1,491.67 Dollars to revive this mount.",
                "[to Alex] [NobleSteeds] You have no revive waiting to be confirmed.",
                "[to Alex] [NobleSteeds] Reviving Star costs 1,491.67 Dollars. Type /ns revive confirm to pay.",
                "Alex has 100.00", "[to Alex] [NobleSteeds] You need 1,491.67 Dollars", "Alex has 3000.00",
                "[to Alex] [NobleSteeds] Reviving Star costs", "[to Alex] [NobleSteeds] Revived Star (slot 1).",
                "[to Alex] [NobleSteeds] Paid 1,491.67 Dollars for the revive.", "[to Alex] [NobleSteeds] That mount is already alive.",
                "No mount found for Ghost.", "Alex has 1508.33",
                "  21 TOTEM_OF_UNDYING \"Revive\" | Bring a dead mount back to life. | Status: Dead | Cost: 1,286.11 Dollars",
                "[to Alex] [NobleSteeds] Revived Dusty (slot 2).", "[to Alex] [NobleSteeds] Paid 1,286.11 Dollars", "Alex has 222.22",
                "#4 HORSE \"Star\" owner=Alex tamed=true world 50.0 64.0 50.0", "#5 DONKEY \"Dusty\" owner=Alex tamed=true world 50.0 64.0 50.0");
    }
}
