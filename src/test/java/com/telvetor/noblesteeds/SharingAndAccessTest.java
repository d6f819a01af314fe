/*
 * Runs scripted server consoles through ConsoleRun and checks the printed transcript for the share
 * menu, gifts of a mount between players, who may interact with or ride a claimed mount, and
 * damage protection. Every script opens with CLAIM, so ids are fixed: players #1 to #3, Star #4,
 * and anything spawned later gets the next number. Config changes are made with ConsoleRun.config
 * before the run starts. The expected lines are listed in the order the script produces them. The
 * last test drives ServerConsole itself with a custom reader so it can add arrow hits that no
 * console line makes.
 */
package com.telvetor.noblesteeds;

import static com.telvetor.noblesteeds.ConsoleRun.assertContainsInOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import org.bukkit.Bukkit;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Projectile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.console.ServerConsole;
import standin.server.entity.StandInActions;

/** Jobs: the share menus, giving a mount, who may use or ride a claimed mount, damage protection. */
class SharingAndAccessTest {

    /** Alex (#1), Bob (#2), Cara (#3) join; Alex claims horse #4 as Star. */
    private static final String[] CLAIM = {"join Alex", "join Bob", "join Cara", "spawn Alex horse tamed", "ride Alex 4",
            "as Alex ns claim Star", "dismount Alex", "wait 5"};

    @Test
    void shareMenuChoosesWhoMayRide(@TempDir Path dir) {
        // After CLAIM, Alex shares Star with everyone and Bob rides. Alex then types three names
        // at the chat prompt: an unknown one, then Bob, then Cara. Each name is followed by wait 2
        // so the typed name is handled before the next click. Alex then switches to listed players
        // only, removes Bob from the list, and finally makes Star private.
        String out = ConsoleRun.run(dir, CLAIM, "as Alex ns manage", "click Alex 10", "click Alex 25",
                "click Alex 15", "ride Bob 4", "dismount Bob",
                "click Alex 13", "click Alex 40", "chat Alex Nobody", "wait 2",
                "click Alex 40", "chat Alex Bob", "wait 2", "click Alex 40", "chat Alex Cara", "wait 2",
                "click Alex 44", "click Alex 10", "ride Bob 4", "ride Cara 4", "dismount Cara",
                "click Alex 36", "click Alex 11", "ride Cara 4");
        // Bob's first ride works because Star is shared with everyone. Later the mode is
        // listed-only and Bob is off the list, so Bob is refused while Cara, still listed, may
        // ride.
        assertContainsInOrder(out,
                "[to Alex] [NobleSteeds] Star (slot 1) is now shared with everyone.", "[console] Bob rides #4: done",
                "[to Alex] [NobleSteeds] Player Nobody was not found.",
                "[to Alex] [NobleSteeds] Bob can now ride Star (slot 1).", "[to Alex] [NobleSteeds] Cara can now ride Star (slot 1).",
                "  11 NAME_TAG \"Cara\"",
                "[to Alex] [NobleSteeds] Star (slot 1) is now shared with listed players only.",
                "[to Alex] [NobleSteeds] Bob can no longer ride Star (slot 1).",
                "[to Bob] [NobleSteeds] You are not allowed to use this mount.", "[console] Bob rides #4: cancelled",
                "[console] Cara rides #4: done",
                // Private also empties the list, so Cara is refused now.
                "[to Alex] [NobleSteeds] Star (slot 1) is now private.", "[console] Cara rides #4: cancelled");
    }

    /**
     * A gift is only an offer until the receiver opens ns receive and clicks it. Each wait 2 lets
     * the accept finish before entities prints the owner. Bob then passes Star on through the
     * manage menu's chat prompt instead of the command, so both ways of giving are covered.
     */
    @Test
    void giveByCommandAndButtonChangesOwnerOnAccept(@TempDir Path dir) {
        // Shared with everyone first: a transfer drops the old owner's sharing, so Alex is refused afterwards.
        String out = ConsoleRun.run(dir, CLAIM, "as Alex ns manage", "click Alex 10", "click Alex 25", "click Alex 15", "close Alex",
                "as Alex ns give Star Bob", "as Bob ns receive", "click Bob 10", "wait 2", "entities",
                "ride Alex 4", "as Bob ns manage", "click Bob 10", "click Bob 25", "click Bob 29", "chat Bob Cara", "wait 2",
                "as Cara ns receive", "click Cara 10", "wait 2", "entities");
        // The owner field of #4 is checked after each accept: Bob after the first gift, Cara after
        // the second.
        assertContainsInOrder(out,
                "[to Alex] [NobleSteeds] Offered Star to Bob.", "[to Bob] [NobleSteeds] Alex wants to give you Star.",
                "[Bob sees] \"Incoming Mounts\"", "  10 HORSE_SPAWN_EGG \"Star\"",
                "[to Bob] [NobleSteeds] You received Star from Alex (slot 1).", "[to Alex] [NobleSteeds] Gave Star (slot 1) to Bob.",
                "#4 HORSE \"Star\" owner=Bob", "[console] Alex rides #4: cancelled",
                "[to Bob] [NobleSteeds] Type the name of the player to give slot 1 to.",
                "[to Bob] [NobleSteeds] Offered Star to Cara.", "[to Cara] [NobleSteeds] Bob wants to give you Star.",
                "[to Cara] [NobleSteeds] You received Star from Bob (slot 1).", "#4 HORSE \"Star\" owner=Cara");
    }

    /**
     * Covers each refusal of a gift in turn: giving to yourself, a name never seen, a player who
     * has quit, and a receiver with no free slot. It checks both the command and the menu prompt.
     */
    @Test
    void giveIsRefusedForSelfUnknownOfflineAndFullReceivers(@TempDir Path dir) throws Exception {
        // The later "max 1" replies show that this change leaves each player a single slot.
        ConsoleRun.config(dir, "  default: 7", "  default: 1");
        // Dan joins and quits, so he is known but offline. That makes Bob's horse #6 and Cara's
        // #7. The command answers "not online" for both Nobody and Dan. The menu prompt tells them
        // apart and answers "not found" for Nobody.
        String out = ConsoleRun.run(dir, CLAIM, "join Dan", "quit Dan", "spawn Bob horse tamed", "ride Bob 6", "as Bob ns claim Blaze",
                "dismount Bob", "wait 5",
                "as Alex ns give Star Alex", "as Alex ns give Star Nobody", "as Alex ns give Star Dan", "as Alex ns give Star Bob",
                "as Alex ns manage", "click Alex 10", "click Alex 25", "click Alex 29", "chat Alex Nobody", "wait 2",
                "click Alex 29", "chat Alex Dan", "wait 2",
                // An offer to Cara, who then fills her only slot: accepting is refused and the offer stays.
                "click Alex 29", "chat Alex Cara", "wait 2", "spawn Cara horse tamed", "ride Cara 7", "as Cara ns claim Moon",
                "dismount Cara", "wait 5", "as Cara ns receive", "click Cara 10", "wait 2", "entities");
        // The final entities line shows the refused accept left Star with Alex. Cara's incoming
        // menu still lists the offer.
        assertContainsInOrder(out,
                "[to Alex] [NobleSteeds] You cannot give a mount to yourself.",
                "[to Alex] [NobleSteeds] Player Nobody is not online.", "[to Alex] [NobleSteeds] Player Dan is not online.",
                "[to Alex] [NobleSteeds] Bob has no free slot (max 1).",
                "[to Alex] [NobleSteeds] Player Nobody was not found.", "[to Alex] [NobleSteeds] Player Dan is not online.",
                "[to Alex] [NobleSteeds] Offered Star to Cara.",
                "[to Cara] [NobleSteeds] Cara has no free slot (max 1).", "[Cara sees] \"Incoming Mounts\"",
                "  10 HORSE_SPAWN_EGG \"Star\"", "#4 HORSE \"Star\" owner=Alex");
    }

    /**
     * Dan is op and gets through where the stranger Bob is refused. The owner Alex may both
     * interact and ride. Hits use 1 point of damage each.
     */
    @Test
    void strangersAreRefusedOwnerSharedAndAdminPass(@TempDir Path dir) {
        // Alex stores Star through the storage menu, and wait 5 gives the store time to finish
        // before Dan tries to ride.
        String out = ConsoleRun.run(dir, CLAIM, "join Dan op", "interact Bob 4", "ride Bob 4", "interact Dan 4", "ride Dan 4",
                "dismount Dan", "interact Alex 4", "ride Alex 4", "dismount Alex", "hit Bob 4 1", "damage 4 1",
                "as Alex ns storage", "click Alex 49", "click Alex 10", "wait 5", "ride Dan 4", "entities");
        assertContainsInOrder(out,
                "[to Bob] [NobleSteeds] You are not allowed to use this mount.", "[console] Bob interacts with #4: cancelled",
                "[console] Bob rides #4: cancelled", "[console] Dan interacts with #4: done", "[console] Dan rides #4: done",
                "[console] Alex interacts with #4: done", "[console] Alex rides #4: done",
                // Damage protection is off by default.
                "[console] Bob hits #4: done", "[console] damage #4: done",
                // A stored mount leaves the world, so nobody, not even an admin, can ride it.
                "[to Alex] [NobleSteeds] Stored Star.", "[console] no entity #4");
        // The stored mount must also be gone from the entities listing, not just out of reach for
        // ride.
        assertFalse(out.contains("#4 HORSE"), out);
    }

    /**
     * With both kinds of damage protection on, even the owner's hit and environmental damage are
     * cancelled. Only the op Dan's hit goes through.
     */
    @Test
    void damageProtectionFollowsConfig(@TempDir Path dir) throws Exception {
        ConsoleRun.config(dir, "protection:\n    player-damage: false\n    environmental-damage: false",
                "protection:\n    player-damage: true\n    environmental-damage: true",
                "stranger-interactions: true", "stranger-interactions: false");
        String out = ConsoleRun.run(dir, CLAIM, "join Dan op", "hit Alex 4 1", "hit Bob 4 1", "hit Dan 4 1", "damage 4 1",
                "interact Bob 4", "ride Bob 4");
        assertContainsInOrder(out, "[console] Alex hits #4: cancelled", "[console] Bob hits #4: cancelled",
                "[console] Dan hits #4: done", "[console] damage #4: cancelled",
                // With stranger interactions allowed a stranger may use the mount, but never ride it.
                "[console] Bob interacts with #4: done", "[console] Bob rides #4: cancelled");
    }

    /** Shared players may hurt the mount when allowed; an arrow counts as its shooter's hit (no console line shoots). */
    @Test
    void sharedDamageAndProjectilesCountAsTheShooter(@TempDir Path dir) throws Exception {
        // Player damage protection is on, but shared players are allowed to hurt the mount. Listed
        // Cara and owner Alex get through, while the stranger Bob is blocked.
        ConsoleRun.config(dir, "protection:\n    player-damage: false", "protection:\n    player-damage: true",
                "allow-shared-player-damage: false", "allow-shared-player-damage: true");
        // Collects everything the server prints. The reader below also polls it to learn when Cara
        // has been added.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Holds the result of each arrow hit, keyed by shooter name. It is written from the
        // scheduled server task and read here after the run, so it is a concurrent map.
        Map<String, Boolean> shots = new ConcurrentHashMap<>();
        // The whole script as one list, ending with stop. The two shoot lines are not console
        // commands; the reader turns them into arrow hits.
        Iterator<String> lines = List.of(ConsoleRun.concat(CLAIM, "as Alex ns manage", "click Alex 10", "click Alex 25", "click Alex 13",
                "click Alex 40", "chat Alex Cara", "wait 2", "hit Cara 4 1", "hit Bob 4 1", "hit Alex 4 1", "shoot Cara", "shoot Bob",
                "stop")).iterator();
        // Serves the script one line per readLine and returns null once the list is used up. The
        // wrapped null reader is never read.
        BufferedReader in = new BufferedReader(Reader.nullReader()) {
            @Override
            public String readLine() {
                String line = lines.hasNext() ? lines.next() : null;
                // Lines other than shoot lines pass through unchanged.
                if (line == null || !line.startsWith("shoot ")) return line;
                // The reader runs ahead of the server: hold the shot until Cara is on the list.
                for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end
                        && !bytes.toString(StandardCharsets.UTF_8).contains("Cara can now ride"); ) LockSupport.parkNanos(1_000_000);
                // The hit runs as a task on the server scheduler, not on the reader's thread. The
                // wait above gives up after 30 seconds, polling once per millisecond, so a missing
                // chat reply makes the assertions fail instead of hanging the test.
                Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("NobleSteeds"), () -> {
                    // substring(6) strips "shoot " and leaves the player name, e.g. "shoot Cara"
                    // gives "Cara".
                    Object shooter = Bukkit.getPlayerExact(line.substring(6));
                    // The proxy answers getShooter with the player. Every other method on it
                    // returns null.
                    Projectile arrow = (Projectile) Proxy.newProxyInstance(Projectile.class.getClassLoader(),
                            new Class<?>[] {Projectile.class}, (p, m, a) -> m.getName().equals("getShooter") ? shooter : null);
                    // Takes the first horse in the first world. The script spawns only Star.
                    AbstractHorse horse = Bukkit.getWorlds().get(0).getEntitiesByClass(AbstractHorse.class).iterator().next();
                    // Records whether StandInActions.damage reports the hit as done.
                    shots.put(line.substring(6), StandInActions.damage(horse, arrow, 1));
                });
                // The console gets wait 5 in place of the shoot line, which gives the scheduled
                // hit time to run before the next command.
                return "wait 5";
            }
        };
        // The PrintStream flushes automatically, so the polling loop sees each line as soon as it
        // is printed.
        ServerConsole.run(ConsoleRun.plugin(), dir.toFile(), in,
                new PrintStream(bytes, true, StandardCharsets.UTF_8));
        String out = bytes.toString(StandardCharsets.UTF_8);
        assertContainsInOrder(out, "[console] Cara hits #4: done", "[console] Bob hits #4: cancelled", "[console] Alex hits #4: done");
        // Cara's arrow counts as Cara's hit and passes. Bob's counts as a stranger's hit and is
        // blocked.
        assertEquals(Map.of("Cara", true, "Bob", false), shots);
    }
}
