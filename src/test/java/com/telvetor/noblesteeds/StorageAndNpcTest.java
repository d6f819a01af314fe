/*
 * Drives a scripted server session for each test through ConsoleRun.run, which takes the temporary
 * server folder and a sequence of console commands and returns a transcript that the assertions
 * search for exact chat lines, menu dumps and entity listings. The two storage tests share
 * TWO_MOUNTS, which gives Alex a claimed horse and a claimed donkey to store and withdraw. The NPC
 * tests register NPCs from the admin tools menu, then run again on the same folder so the second
 * run acts as a restart. ConsoleRun.config rewrites config text in from/to pairs before a run.
 */
package com.telvetor.noblesteeds;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Horse storage (/ns storage: store, withdraw, limits) and NPC access through Citizens (register, open, deregister). */
class StorageAndNpcTest {

    /**
     * JUnit gives each test its own fresh folder as the server root, so two runs inside one test
     * share files while separate tests start clean.
     */
    @TempDir
    Path server;

    /**
     * Entity ids follow spawn order: the horse is #2 and the donkey #3, which is why the ride
     * targets are 2 and then 3. The menus list Star as #1 and Moon as #2.
     */
    private static final String[] TWO_MOUNTS = {"join Alex op", "spawn Alex horse tamed", "ride Alex 2", "as Alex ns claim Star",
        "dismount Alex", "spawn Alex donkey tamed", "ride Alex 3", "as Alex ns claim Moon", "dismount Alex"};

    @Test
    void storageMenuStoresAnActiveMountOutOfTheWorldAndWithdrawsItBackIntoASlot() {
        // Slot 49 of the storage menu opens the store picker and slot 10 there stores Star. Slot
        // 10 of the storage view then withdraws it. Each wait lets the scheduled work finish
        // before the entities listing.
        String out = ConsoleRun.run(server, TWO_MOUNTS, "as Alex ns storage", "click Alex 49", "click Alex 10", "wait 20", "entities",
                "click Alex 10", "wait 20", "entities");
        // Before anything is stored, both mounts count as active against the default limit of 7.
        assertTrue(out.contains("4 CHEST \"Mount Storage\" | Stored: 0 | Active: 2/7 | Page 1/1\n"), out);
        assertTrue(out.contains("22 BARRIER \"Storage is empty\""), out);
        assertTrue(out.contains("4 CHEST \"Store a Mount\" | Active: 2/7 | Stored: 0/10 | Page 1/1\n"), out);
        assertTrue(out.contains("10 HORSE_SPAWN_EGG \"Star #1\" | Type: HORSE"), out);
        assertTrue(out.contains("11 DONKEY_SPAWN_EGG \"Moon #2\" | Type: DONKEY"), out);
        // The slice runs from the store message to the first Restored, so these checks see only
        // the state while Star is stored.
        String stored = ConsoleRun.between(out, "[to Alex] [NobleSteeds] Stored Star.\n[Alex sees] \"Mount Storage\"", "Restored");
        assertTrue(stored.contains("4 CHEST \"Mount Storage\" | Stored: 1 | Active: 1/7"), stored);
        assertTrue(stored.contains("10 HORSE_SPAWN_EGG \"Star #1\" | Type: HORSE"), stored);
        assertTrue(stored.contains("Click to withdraw. | Status: Stored | Shift-right-click to compare\n"), stored);
        assertTrue(stored.contains("#3 DONKEY \"Moon\" owner=Alex"), stored);
        // While Star is stored its entity is gone from the world and only Moon remains in the
        // listing.
        assertFalse(stored.contains("\"Star\" owner"), stored);
        String restored = out.substring(out.indexOf("[to Alex] [NobleSteeds] Restored Star to slot 2.\n[Alex sees] \"Mount Storage\""));
        assertTrue(restored.contains("Stored: 0 | Active: 2/7"), restored);
        // The withdrawn Star comes back as a new entity, #4, not as the old #2.
        assertTrue(restored.contains("#4 HORSE \"Star\" owner=Alex tamed=true"), restored);
    }

    @Test
    void storageSlotsAndTheirPermissionLimitStoringAndTheClaimLimitStopsAWithdraw() throws IOException {
        // Storage slots drop from 10 to 1 and the default active limit from 7 to 2. One stored
        // mount then fills storage, and two active mounts fill the claim limit.
        ConsoleRun.config(server, "  slots: 10", "  slots: 1", "  default: 7", "  default: 2");
        // Stores Star, then tries to store Moon while storage is full. It grants storage.slots.2
        // and reopens the picker, revokes the permission and clicks Moon. Finally it claims Sun to
        // fill both active slots and tries to withdraw Star.
        String out = ConsoleRun.run(server, TWO_MOUNTS, "as Alex ns storage", "click Alex 49", "click Alex 10", "wait 20",
                "click Alex 49", "click Alex 10", "wait 20",
                "perm Alex noblesteeds.storage.slots.2 true", "click Alex 49", "click Alex 49",
                "perm Alex noblesteeds.storage.slots.2 false", "click Alex 10", "wait 20", "close Alex",
                "spawn Alex horse tamed", "ride Alex 4", "as Alex ns claim Sun", "dismount Alex",
                "as Alex ns storage", "click Alex 10", "wait 20");
        assertTrue(out.contains("[to Alex] [NobleSteeds] Stored Star."), out);
        // Full at 1: the other mount is drawn as a barrier and a click on it stores nothing.
        assertTrue(out.contains("Active: 1/2 | Stored: 1/1 | Page 1/1\n"), out);
        assertTrue(out.contains("10 BARRIER \"Moon #1\" | Storage full: Yes |  | Free a storage slot first.\n"), out);
        assertFalse(out.contains("Stored Moon"), out);
        // storage.slots.2 raises it; withdrawn again before the click, the click is refused with the message.
        assertTrue(out.contains("Active: 1/2 | Stored: 1/2 | Page 1/1\n  6 COMPASS"), out);
        assertTrue(out.contains("10 DONKEY_SPAWN_EGG \"Moon #1\""), out);
        // The permission echo ends in "= false" and the refusal follows it directly, so the limit
        // is read again at click time, not when the menu was drawn.
        assertTrue(out.contains("= false\n[to Alex] [NobleSteeds] Your storage is full (max 1).\n"), out);
        // Two active mounts fill the claim limit of 2: the stored one cannot come back.
        assertTrue(out.contains("Claimed Sun in slot 2 (UNCOMMON, 2/2 slots used)."), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] You have no free active slot to restore this mount.\n"), out);
        assertFalse(out.contains("Restored"), out);
    }

    @Test
    void adminRegistersNpcsOfEachTypePlayersOpenTheEnabledOnesAfterARestartAndTheListDeregisters() {
        // Ann registers Keeper (#0) as Storage, Trader (#1) as Market and Seller (#2) as Shop from
        // the tools menu. One selection is cancelled with a left click.
        String out = ConsoleRun.run(server, "join Ann op", "join Alex", "npc create Keeper", "npc create Trader", "npc create Seller",
                "as Ann nsa tools", "click Ann 16", "click Ann 10", "click Ann 12", "npc left Ann", "click Ann 12",
                "npc click Ann 0", "npc click Alex 0", "click Ann 10",
                "click Ann 22", "click Ann 12", "click Ann 12", "npc click Ann 1", "click Ann 10",
                "click Ann 22", "click Ann 14", "click Ann 12", "npc click Ann 2");
        assertTrue(out.contains("[Ann sees] \"Register Storage NPC\" (36)\n"), out);
        assertTrue(out.contains("[to Ann] [NobleSteeds] Right-click an NPC to register it as a Storage NPC.\n"
                + "[to Ann] [NobleSteeds] Left-click to cancel.\n[to Ann] [NobleSteeds] Storage NPC selection cancelled.\n"), out);
        assertTrue(out.contains("[to Ann] [NobleSteeds] Registered NPC #0 (Keeper) as a Storage NPC.\n"), out);
        assertTrue(out.contains("[to Ann] [NobleSteeds] Registered NPC #1 (Trader) as a Market NPC.\n"), out);
        assertTrue(out.contains("[to Ann] [NobleSteeds] Registered NPC #2 (Seller) as a Shop NPC.\n"), out);
        assertTrue(out.contains("[to Ann] [NobleSteeds] Storage NPC access enabled.\n"), out);
        assertTrue(out.contains("[to Ann] [NobleSteeds] Market NPC access enabled.\n"), out);
        // Alex clicked #0 before Ann turned storage NPC access on, so no menu opened for Alex in
        // this run.
        assertFalse(out.contains("[Alex sees]"), out);

        // In the second run, Alex's clicks open storage and market but not the shop, whose access
        // was never enabled. Ann then opens the registered list and deregisters #0 before Alex
        // clicks it again.
        out = ConsoleRun.run(server, "join Alex", "npc click Alex 0", "npc click Alex 1", "npc click Alex 2",
                "join Ann op", "as Ann nsa tools", "click Ann 16", "click Ann 16", "click Ann 10", "close Alex", "npc click Alex 0");
        assertTrue(out.contains("[Alex sees] \"Mount Storage\" (54)\n"), out);
        assertTrue(out.contains("[Alex sees] \"Mount Market\" (54)\n"), out);
        assertFalse(out.contains("Mount Shop"), out);
        assertTrue(out.contains("[Ann sees] \"Registered NPCs\" (45)\n  10 PLAYER_HEAD \"Keeper #0\" | Type: Storage NPC | ID: 0 |  | "
                + "Click to deregister.\n  11 PLAYER_HEAD \"Trader #1\" | Type: Market NPC | ID: 1 |  | Click to deregister.\n"
                + "  12 PLAYER_HEAD \"Seller #2\" | Type: Shop NPC"), out);
        assertTrue(out.contains("[to Ann] [NobleSteeds] Deregistered Storage NPC #0 (Keeper).\n[Ann sees] \"Registered NPCs\" (45)\n"
                + "  10 PLAYER_HEAD \"Trader #1\""), out);
        // The storage title appears only once, so the click on the deregistered #0 opened nothing.
        assertTrue(out.indexOf("[Alex sees] \"Mount Storage\"") == out.lastIndexOf("[Alex sees] \"Mount Storage\""), out);
    }

    @Test
    void npcSelectionRefusalsAndAStorageNpcOpensWithTheCommandOffButNotWithoutPermission() throws IOException {
        // Turns the storage command off and NPC access on, so Alex is refused /ns storage yet
        // still reaches the menu through the NPC.
        ConsoleRun.config(server, "  command-enabled: true\n  # Base storage slots", "  command-enabled: false\n  # Base storage slots",
                "  npc:\n    enabled: false\n\nrarity:", "  npc:\n    enabled: true\n\nrarity:");
        // Registering Keeper a second time, and selecting it as a market NPC although it is
        // storage only, each produce a refusal. At the end Alex loses noblesteeds.storage, and the
        // NPC click is refused.
        String out = ConsoleRun.run(server, "join Ann op", "join Alex", "npc create Keeper",
                "as Ann nsa tools", "click Ann 16", "click Ann 10", "click Ann 12", "npc click Ann 0", "click Ann 12", "npc click Ann 0",
                "click Ann 22", "click Ann 12", "click Ann 14", "npc click Ann 0",
                "as Alex ns storage", "npc click Alex 0", "close Alex", "perm Alex noblesteeds.storage false", "npc click Alex 0");
        assertTrue(out.contains("[to Ann] [NobleSteeds] Registered NPC #0 (Keeper) as a Storage NPC.\n"), out);
        assertTrue(out.contains("[to Ann] [NobleSteeds] NPC #0 (Keeper) is already a Storage NPC.\n"), out);
        assertTrue(out.contains("[to Ann] [NobleSteeds] NPC #0 (Keeper) is not a registered Market NPC.\n"), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] The storage command is disabled.\n[Alex sees] \"Mount Storage\" (54)\n"), out);
        assertTrue(out.contains("= false\n[to Alex] [NobleSteeds] You don't have permission to do that.\n"), out);
    }
}
