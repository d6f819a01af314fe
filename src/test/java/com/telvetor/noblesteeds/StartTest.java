/*
 * Runs the console twice on one server folder. The first run shows help, opens the admin tools
 * menu and claims Star, then stops. The second run loads that saved state and finds Star in Alex's
 * mount menu and back in the world. Ids in the second run are matched by pattern rather than
 * fixed.
 */
package com.telvetor.noblesteeds;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void claimedMountSurvivesRestart(@TempDir Path server) {
        String first = ConsoleRun.run(server, "join Alex op", "as Alex ns help", "as Alex nsa tools",
                "spawn Alex horse tamed", "ride Alex 2", "as Alex ns claim Star", "wait 10");
        assertTrue(first.contains("[to Alex] /ns help [page] - Show this help") && first.contains("Page 1/5"), first);
        assertTrue(first.contains("[Alex sees] \"NobleSteeds Admin\" (36)") && first.contains("10 SADDLE \"Player Mounts\"")
                && first.contains("22 REDSTONE \"Reload Plugin\""), first);
        assertTrue(first.contains("[console] Alex rides #2: done"), first);
        assertTrue(first.contains("[to Alex] [NobleSteeds] Claimed Star in slot 1"), first);
        assertTrue(first.contains("[console] stopped"), first);

        // Alex rejoins without op. The menu item shows Star with its slot number.
        String second = ConsoleRun.run(server, "join Alex", "as Alex ns manage", "entities");
        assertTrue(second.contains("[Alex sees] \"My Mounts\" (54)"), second);
        assertTrue(Pattern.compile("\\d+ HORSE_SPAWN_EGG \"★ Star #1\"").matcher(second).find(), second);
        assertTrue(Pattern.compile("#\\d+ HORSE \"Star\" owner=Alex tamed=true world").matcher(second).find(), second);
    }
}
