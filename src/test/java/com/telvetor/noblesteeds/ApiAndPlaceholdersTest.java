/*
 * Runs scripted server sessions in which console "api" lines act as another plugin calling
 * NobleSteedsApi and "papi" lines expand placeholders for a player, then checks the printed text.
 * results() pulls the example caller's results out in the order they were printed, and each test
 * compares them as a whole list, so an extra, missing or reordered result fails. The fourth test
 * first changes config.yml and the English language file through ConsoleRun.config and
 * ConsoleRun.resource to set small limits and switch on text parsing.
 */
package com.telvetor.noblesteeds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The public API as another plugin uses it (the console's `api ...` lines: an example caller that finds NobleSteedsApi
 * through the ServicesManager), its events, the rewards menu and the PlaceholderAPI expansion.
 */
class ApiAndPlaceholdersTest {

    /** The reward id of key Star granted by the example caller (name-based, so fixed); a rewarded mount keeps it as its id. */
    private static final String STAR = "aafbcefd-5c42-3a50-b800-a567efa6edf3";

    /**
     * JUnit gives each test a fresh server folder, so grants, claims and storage do not carry over
     * between tests.
     */
    @TempDir
    Path server;

    /** The example caller's results in the order printed, e.g. "grant SUCCESS". */
    private static List<String> results(String out) {
        // The regex keeps the call name and the status, and skips the operation id with [^,]+.
        List<String> r = new ArrayList<>();
        Matcher m = Pattern.compile("\\[api\\] (\\w+): OperationResult\\[operationId=[^,]+, status=(\\w+)").matcher(out);
        while (m.find()) r.add(m.group(1) + " " + m.group(2));
        return r;
    }

    @Test
    void anotherPluginGrantsReadsAndActsOnAMountThroughTheServiceAndHearsTheEvents() {
        // Star is granted twice, so the second grant is refused as already granted. The stable is
        // set at 10 64 10 and Alex then moves to 40 64 40, so a call and a stable trip leave
        // different positions.
        String out = ConsoleRun.run(server, "join Alex op", "api grant Alex horse Star", "wait 10", "api grant Alex horse Star",
                "api mounts Alex", "tp Alex 10 64 10", "as Alex ns stable set Star", "tp Alex 40 64 40", "api rename Alex Star Comet",
                "api call Alex Comet", "wait 20", "entities", "api stable Alex Comet", "wait 20", "entities",
                "api store Alex Comet", "wait 10", "api restore Alex Comet", "wait 20", "entities", "api menu Alex REWARDS");
        assertEquals(List.of("grant SUCCESS", "grant ALREADY_GRANTED", "rename SUCCESS", "call SUCCESS", "stable SUCCESS",
                "store SUCCESS", "restore SUCCESS", "menu SUCCESS"), results(out), out);
        assertTrue(out.contains("[api] grant: OperationResult[") && out.contains("status=SUCCESS, mountId=" + STAR + ", rewardId=" + STAR + "]"), out);
        assertTrue(out.contains("[api] mount MountSnapshot[mountId=" + STAR + ", entityId="), out);
        assertTrue(out.contains(", slot=1, name=Star, type=HORSE, variant=BROWN, status=ACTIVE, rarity=UNCOMMON, speed=50.0, jump=50.0, health=50.0"), out);
        // the reward spawned at Alex; called to Alex at 40, sent to its stable at 10, stored and restored at Alex
        int called = out.indexOf("HORSE \"Comet\" owner=Alex tamed=true world 40.0 64.0 40.0");
        int stabled = out.indexOf("HORSE \"Comet\" owner=Alex tamed=true world 10.0 64.0 10.0");
        int restored = out.lastIndexOf("HORSE \"Comet\" owner=Alex tamed=true world 40.0 64.0 40.0");
        // called > 0 also fails when the line is missing, since indexOf then gives -1.
        assertTrue(called > 0 && stabled > called && restored > stabled, out);
        assertTrue(out.contains("[Alex sees] \"Mount Rewards\" (54)"), out);
        // Each listed event must be printed by the example caller's listener at least once.
        for (String event : new String[] {"MountActionEvent GRANT " + STAR, "MountActionEvent CLAIM " + STAR, "MountActionEvent RENAME " + STAR,
                "MountActionEvent RELOCATE " + STAR, "MountActionEvent STORE " + STAR, "MountActionEvent RESTORE " + STAR,
                "MountChangedEvent RECORD_SAVED Star ACTIVE", "MountChangedEvent RECORD_SAVED Comet ACTIVE",
                "MountOperationCompletedEvent GRANT OperationResult[", "MountOperationCompletedEvent RENAME OperationResult[",
                "MountOperationCompletedEvent CALL OperationResult[", "MountOperationCompletedEvent STABLE OperationResult[",
                "MountOperationCompletedEvent STORE OperationResult[", "MountOperationCompletedEvent RESTORE OperationResult[",
                "MountOperationCompletedEvent OPEN_MENU OperationResult["})
            assertTrue(out.contains("[api] event " + event), event + "\n" + out);
        // the completed event comes only for a success: one GRANT, not two
        assertEquals(1, out.split("MountOperationCompletedEvent GRANT", -1).length - 1, out);
    }

    @Test
    void aRewardGrantedFromTheConsoleToAnOfflinePlayerIsClaimedInTheRewardsMenuAndABadKeyIsRefused() {
        // Bob is offline for all three grants. Star and Muley wait for him as pending, and the key
        // with "!" is refused.
        String out = ConsoleRun.run(server, "api grant Bob horse Star", "api grant Bob mule Muley", "api grant Bob horse bad!",
                "join Bob", "wait 30", "as Bob ns manage", "click Bob 47", "click Bob 10", "click Bob 11", "wait 10",
                "click Bob 10", "click Bob 15", "wait 10", "entities", "api mounts Bob");
        // offline: an active reward waits for its player; the key must match [A-Za-z0-9_.:/-]
        assertEquals(List.of("grant PENDING_CAPACITY", "grant PENDING_CAPACITY", "grant INVALID_REQUEST"), results(out), out);
        assertTrue(out.contains("[to Bob] [NobleSteeds] You have 2 mount reward(s) waiting."), out);
        // Slot 47 of the manage menu shows the pending count and the first reward's details.
        assertTrue(out.contains("47 HORSE_SPAWN_EGG \"Pending rewards: 2\" | Mount: Star | From: Example quest | Speed [■■■■■□□□□□] 50.0%"), out);
        assertTrue(out.contains("[Bob sees] \"Mount Rewards\" (54)\n  10 HORSE_SPAWN_EGG \"Star\" | Mount: Star | From: Example quest"), out);
        assertTrue(out.contains("  11 MULE_SPAWN_EGG \"Muley\" | Mount: Muley"), out);
        assertTrue(out.contains("[Bob sees] \"Mount Rewards\" (27)\n  11 SADDLE \"Claim to active slots\" | Click to claim this mount here\n"
                + "  13 HORSE_SPAWN_EGG \"Star\""), out);
        assertTrue(out.contains("  15 CHEST \"Claim to storage\""), out);
        // Two claims: Star to the active slots and Muley to storage, as the entity and status
        // checks below show.
        assertEquals(2, out.split("\\[to Bob\\] \\[NobleSteeds\\] Reward claimed\\.", -1).length - 1, out);
        assertTrue(out.contains("[Bob sees] \"Mount Rewards\" (54)\n  49 BARRIER \"Back\""), out); // nothing left to claim
        assertTrue(out.contains("HORSE \"Star\" owner=Bob tamed=true world 0.5 64.0 0.5"), out); // claimed to active: it spawned
        assertFalse(out.contains("MULE \"Muley\""), out); // claimed to storage: no entity
        assertTrue(out.contains("name=Muley, type=MULE, variant=BROWN, status=STORED"), out);
        assertTrue(out.contains("[api] event MountOperationCompletedEvent CLAIM OperationResult["), out);
    }

    @Test
    void grantsAndActionsAreRefusedByTheRulesAndACancellingListenerStopsTheAction() {
        // The second Star grant conflicts with the first because it uses the same key as a donkey.
        // Fast at 101 and a cow are both invalid stats. Cat renaming Alex's mount is refused as
        // not the owner, and a 65-character name as an invalid request. "api cancel on" makes a
        // listener cancel the rename, and once Star is listed at 500 a rename is refused as busy.
        String out = ConsoleRun.run(server, "join Alex op", "join Cat", "api grant Alex horse Star", "wait 10",
                "api grant Alex donkey Star", "api grant Alex horse Fast active 101", "api grant Alex cow Moo",
                "api rename Cat " + STAR + " Mine", "api rename Alex Nobody X", "perm Alex noblesteeds.rename false",
                "api rename Alex Star Y", "perm Alex noblesteeds.rename true", "api rename Alex Star " + "x".repeat(65),
                "api stable Alex Star", "api cancel on", "api rename Alex Star Nova", "api cancel off",
                "perm Cat noblesteeds.shop false", "api menu Cat SHOP",
                "as Alex ns market", "click Alex 49", "click Alex 11", "click Alex 10", "chat Alex 500", "wait 5",
                "api listings", "api rename Alex Star Z", "api mounts Alex");
        assertEquals(List.of("grant SUCCESS", "grant REQUEST_CONFLICT", "grant INVALID_STATS", "grant INVALID_STATS", "rename NOT_OWNER",
                "rename NOT_FOUND", "rename NO_PERMISSION", "rename INVALID_REQUEST", "stable INVALID_REQUEST", "rename CANCELLED",
                "menu NO_PERMISSION", "rename BUSY"), results(out), out);
        assertTrue(out.contains("[api] event MountActionEvent RENAME " + STAR + " (cancelled)"), out);
        // A cancelled action gets the action event but no completed event.
        assertFalse(out.contains("MountOperationCompletedEvent RENAME"), out);
        assertTrue(out.contains("[api] listing Listing[listingId="), out);
        assertTrue(out.contains(", mountId=" + STAR + ", seller="), out);
        assertTrue(out.contains(", name=Star, money=500.0, itemPrice=, description=]"), out);
        assertTrue(out.contains("name=Star, type=HORSE"), out); // no refused rename took
    }

    @Test
    void placeholdersAnswerFromTheApiAndConfiguredTextIsParsedWhenSwitchedOn() throws IOException {
        // Each pair swaps a default for the test's value, so the first text must match config.yml
        // exactly, including the two-space indent before "slots".
        ConsoleRun.config(server, "parse-configured-text: false", "parse-configured-text: true", "max-pending-per-player: 100",
                "max-pending-per-player: 1", "summon-cooldown-seconds: 0.0", "summon-cooldown-seconds: 30.0", "  slots: 10", "  slots: 1");
        // The reward notice now holds a placeholder, which is expanded only because
        // parse-configured-text is on. The join at the end checks it.
        ConsoleRun.resource(server, "language/messages_en.yml", "&7mount reward(s) waiting.",
                "&7reward(s) waiting, %noblesteeds_claimed% mount(s).");
        // Star is active and Moon stored. Storing Star then fails because the one storage slot is
        // used, and the second call falls inside the 30-second cooldown. After Bob quits, Muley
        // fills the one pending place and Mule2 finds the queue full.
        String out = ConsoleRun.run(server, "join Bob", "api grant Bob horse Star", "wait 10", "api grant Bob horse Moon stored", "wait 10",
                "api store Bob Star", "api call Bob Star", "wait 10", "api call Bob Star",
                "papi Bob c=%noblesteeds_claimed% s=%noblesteeds_stored% p=%noblesteeds_pending_rewards% n=%noblesteeds_mount_1_name%"
                        + " t=%noblesteeds_mount_1_type% sp=%noblesteeds_mount_1_speed% st=%noblesteeds_mount_1_status%"
                        + " n2=%noblesteeds_mount_2_name% f=%noblesteeds_favorite_name% sl=%noblesteeds_storage_limit%"
                        + " u=%noblesteeds_mount_uuid_91c9bdc5-e655-37f3-b780-c98586ef2d5e_name% x=%noblesteeds_nope%",
                "papi Zed c=%noblesteeds_claimed% n=%noblesteeds_mount_1_name%",
                "quit Bob", "api grant Bob mule Muley", "api grant Bob mule Mule2", "join Bob", "wait 30");
        // storage slots 1; summon cooldown; one pending reward at most
        assertEquals(List.of("grant SUCCESS", "grant SUCCESS", "store LIMIT_REACHED", "call SUCCESS", "call BUSY",
                "grant PENDING_CAPACITY", "grant QUEUE_FULL"), results(out), out);
        // Moon is stored: it has no slot placeholders, only its id's (91c9... is the reward id of key Moon)
        assertTrue(out.contains("[papi Bob] c=1 s=1 p=0 n=Star t=HORSE sp=50.0 st=ACTIVE n2= f=Star sl=1 u=Moon x=%noblesteeds_nope%"), out);
        // Zed has never joined: the claimed count falls back to 0 and the mount name to empty
        // text.
        assertTrue(out.contains("[papi Zed] c=0 n=\n"), out);
        assertTrue(out.contains("[to Bob] [NobleSteeds] You have 1 reward(s) waiting, 1 mount(s)."), out);
    }
}
