/*
 * Checks the admin shop through console scripts. Shop items are added with
 * --v/--s/--j/--h/--b/--p/--n flags, then listed, tab-completed and removed by command or through
 * the admin menu. Held items can be saved as templates for item prices, and players buy mounts
 * with money or items. The server folder is a @TempDir field. A test that calls ConsoleRun.run
 * twice, changing config in between, therefore runs the second script on the state the first one
 * saved. The checks use contains on the whole transcript, and many of them span consecutive lines
 * to pin the order of replies.
 */
package com.telvetor.noblesteeds;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin shop: shop items from the command and the admin menu, item templates, and players buying from /ns shop. */
class ShopTest {

    /**
     * JUnit gives each test method a fresh instance and so its own folder. Within one test the
     * folder persists across runs.
     */
    @TempDir
    Path server;

    /**
     * Printed after each rejected add. Counting it between other replies shows exactly which adds
     * failed.
     */
    private static final String ADD_USAGE = "[NobleSteeds] Usage: /nsa shop add --v <variant> --s <0-100> --j <0-100> --h <0-100> [--b <0-100>] --p <price> --n <name>";

    /**
     * Of the five adds, Snow Queen (with long flag names) and Mule Boy succeed. The horse without
     * --b, the mule given --b, and the unknown kind are rejected. The 0.5 price for Snow Queen is
     * shown as 1.00 Dollar.
     */
    @Test
    void adminAddsListsAndRemovesShopItemsFromTheConsole() {
        String out = ConsoleRun.run(server, "join Alex op",
                "nsa shop add --v WHITE --s 80 --j 70 --h 60 --b 50 --price 0.5 --name Snow Queen",
                "nsa shop add --v WHITE --s 80 --j 70 --h 60 --price 500 --name No Breeding",
                "nsa shop add --v mule --s 10 --j 20 --h 30 --b 40 --p 9 --n Bad Mule",
                "nsa shop add --v unicorn --s 10 --j 20 --h 30 --b 40 --p 9 --n Bad Kind",
                "nsa shop add --v mule --s 180 --j 20 --h 30 --p 250 --n Mule Boy",
                "nsa shop list", "tab Alex nsa shop remove ", "nsa shop", "nsa shop remove zzzz",
                "nsa shop remove snow_queen:", "nsa shop list");
        // The generated id is the eight characters after "Added Snow Queen (". The next check
        // expects the message to repeat it after a comma.
        String id = out.split("Added Snow Queen \\(")[1].substring(0, 8);
        assertTrue(out.contains("[NobleSteeds] Added Snow Queen (" + id + ", " + id), out);
        // Pins four replies in a row. First a usage line for the horse without --b. Then the mule
        // breeding note followed by usage. Then usage for the unknown kind. Finally Mule Boy's
        // add.
        assertTrue(out.contains("): HORSE WHITE, speed 80.0, jump 70.0, health 60.0, breeding 50.0, price 1.00 Dollar\n" + ADD_USAGE + "\n"
                + "[NobleSteeds] Breeding quality is not used by Mule.\n" + ADD_USAGE + "\n" + ADD_USAGE + "\n"
                + "[NobleSteeds] Added Mule Boy ("), out);
        // Mule Boy was given speed 180 and is stored as 100.0. A mule's breeding shows 0.0.
        assertTrue(out.contains("): MULE MULE, speed 100.0, jump 20.0, health 30.0, breeding 0.0, price 250.00 Dollars\n"), out);
        assertTrue(out.contains("Shop items: 2 (2 enabled)\n" + id + " Snow Queen HORSE / WHITE | price 1.00 Dollar | enabled true\n"), out);
        assertTrue(out.contains(" Mule Boy MULE / MULE | price 250.00 Dollars | enabled true\n"), out);
        // Remove completion offers the name lowercased with underscores, a colon, then the id.
        assertTrue(out.contains("[tab Alex] snow_queen:" + id + ", mule_boy:"), out);
        // The console's bare "nsa shop" is refused as player-only, and zzzz matches nothing.
        // "snow_queen:" alone, without the id, still removes Snow Queen.
        assertTrue(out.contains("[NobleSteeds] Only players can use this command.\n[NobleSteeds] No shop item matches zzzz.\n"
                + "[NobleSteeds] Removed shop item Snow Queen (" + id), out);
        assertTrue(out.contains("Shop items: 1 (1 enabled)\n"), out);
    }

    /**
     * Bob is not op and is refused the admin menu. The add button takes the item as one chat line;
     * an incomplete line gets "Invalid input" and a fresh prompt. Left click on the item turns it
     * into a disabled gray dye ("0 enabled"). Right click removes it and leaves the empty-shop
     * barrier.
     */
    @Test
    void adminShopMenuAddsAnItemTypedInChatTogglesItAndDeletesIt() {
        String out = ConsoleRun.run(server, "join Alex op", "join Bob", "as Bob nsa shop", "as Alex nsa shop", "click Alex 50",
                "chat Alex --v donkey --s 10", "wait 2", "chat Alex --v mule --s 10 --j 20 --h 30 --p 250 --n Mule Boy", "wait 2",
                "click Alex 10", "nsa shop list", "click Alex 10 right", "nsa shop list");
        assertTrue(out.contains("[to Bob] [NobleSteeds] You don't have permission to do that."), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] Invalid input.\n[to Alex] [NobleSteeds] Type the item: --v <variant>"), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] Added Mule Boy ("), out);
        assertTrue(out.contains("  10 MULE_SPAWN_EGG \"Mule Boy\" | ID: "), out);
        assertTrue(out.contains("| Enabled: Yes |  | Left-click to enable or disable | Right-click to remove"), out);
        assertTrue(out.contains("  10 GRAY_DYE \"Mule Boy (disabled)\""), out);
        assertTrue(out.contains("Shop items: 1 (0 enabled)\n"), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] Removed shop item Mule Boy ("), out);
        assertTrue(out.contains("[NobleSteeds] The shop has no items."), out);
        assertTrue(out.contains("  22 BARRIER \"No shop items\""), out);
    }

    /**
     * In the first run Alex, holding 3 diamonds, saves template gem. Cara holds nothing and is
     * refused, Bob lacks permission, and the console is player-only. The saved item ends up in
     * config.yml under a bytecode: key.
     */
    @Test
    void itemTemplatesSaveTheHeldItemAndPriceAShopItem() throws IOException {
        String out = ConsoleRun.run(server, "join Alex op", "join Bob", "join Cara op", "hand Alex DIAMOND 3",
                "as Alex nsa itemtemplate save gem", "as Alex nsa itemtemplate list", "as Cara nsa itemtemplate save gem2",
                "as Bob nsa itemtemplate list", "nsa itemtemplate list");
        assertTrue(out.contains("[to Alex] [NobleSteeds] Item template gem updated.\n[to Alex] [NobleSteeds] Item templates: gem\n"), out);
        assertTrue(out.contains("[to Cara] [NobleSteeds] Hold an item in your main hand."), out);
        assertTrue(out.contains("[to Bob] [NobleSteeds] You don't have permission to do that."), out);
        assertTrue(out.contains("[NobleSteeds] Only players can use this command."), out);
        assertTrue(Files.readString(server.resolve("plugins/NobleSteeds/config.yml")).contains("bytecode:"));

        // The second run turns item currency on, on the same folder, so the template saved above
        // can price an item. t:gem:2 is listed as Diamond:2, while t:nothing:2 is rejected with
        // the usage line.
        ConsoleRun.config(server, "item-currency:\n  enabled: false", "item-currency:\n  enabled: true");
        out = ConsoleRun.run(server, "join Alex op",
                "nsa shop add --v BLACK --s 50 --j 40 --h 30 --b 20 --price t:gem:2,emerald:3 --name Night Runner",
                "nsa shop add --v BLACK --s 50 --j 40 --h 30 --b 20 --price t:nothing:2 --name Nothing",
                "as Alex nsa itemtemplate delete gem", "as Alex nsa itemtemplate list");
        assertTrue(out.contains("breeding 20.0, price Diamond:2, Emerald:3\n" + ADD_USAGE + "\n"), out);
        // Deleting gem also replies "updated", and the template list is then empty.
        assertTrue(out.contains("[to Alex] [NobleSteeds] Item template gem updated.\n[to Alex] [NobleSteeds] Item templates: \n"), out);
    }

    /**
     * Alex has 100 and cannot afford the 500 price. Given 2000, Alex buys and keeps 1500. Slot 10
     * picks the item and slot 11 is the Confirm button. The horse spawns as #2, owned by Alex and
     * tamed.
     */
    @Test
    void playerBuysOneMountForMoneyAndOneForItemsAndIsRefusedWhenShort() throws IOException {
        String out = ConsoleRun.run(server, "join Alex",
                "nsa shop add --v WHITE --s 80 --j 70 --h 60 --b 50 --price 500 --name Snow Queen",
                "money Alex 100", "as Alex ns shop", "click Alex 10", "click Alex 11", "money Alex 2000", "click Alex 10",
                "click Alex 11", "wait 10", "entities", "money Alex", "ride Alex 2", "as Alex ns info");
        assertTrue(out.contains("  10 HORSE_SPAWN_EGG \"Snow Queen\" | Type: HORSE | Variant: WHITE | Speed [■■■■■■■■□□] 80.0%"), out);
        assertTrue(out.contains("[Alex sees] \"Confirm Purchase\" (27)\n  11 LIME_DYE \"Confirm\"\n"
                + "  13 HORSE_SPAWN_EGG \"Snow Queen\" | 500.00 Dollars\n"), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] You need 500.00 Dollars to buy this mount."), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] Bought Snow Queen for 500.00 Dollars (slot 1)."), out);
        assertTrue(out.contains("#2 HORSE \"Snow Queen\" owner=Alex tamed=true world 0.5 64.0 0.5"), out);
        assertTrue(out.contains("[console] Alex has 1500.00"), out);
        // Each bar has ten cells, one per 10 points: speed 80 fills eight, health 60 six, breeding
        // 50 five.
        assertTrue(out.contains("[to Alex] Name: Snow Queen\n[to Alex] Type: HORSE\n[to Alex] Variant: WHITE\n[to Alex] Rarity: Rare\n"
                + "[to Alex] Overall: [■■■■■■■□□□]\n[to Alex] Speed: [■■■■■■■■□□]\n[to Alex] Jump: [■■■■■■■□□□]\n"
                + "[to Alex] Health: [■■■■■■□□□□]\n[to Alex] Breeding quality: [■■■■■□□□□□]"), out);

        // With item currency on, the mule costs 3 emeralds and 1 gold ingot. The "You need" reply
        // must appear twice (split gives 3 parts). The first comes while Alex lacks the gold, the
        // second on a repeat purchase after the items were spent. The mule lands in slot 2 because
        // Snow Queen from the first run holds slot 1.
        ConsoleRun.config(server, "item-currency:\n  enabled: false", "item-currency:\n  enabled: true");
        out = ConsoleRun.run(server, "join Alex",
                "nsa shop add --v mule --s 50 --j 40 --h 30 --price emerald:3,gold_ingot:1 --name Pack Mule",
                "give Alex EMERALD 3", "as Alex ns shop", "click Alex 11", "click Alex 11", "give Alex GOLD_INGOT 1", "click Alex 11",
                "click Alex 11", "wait 10", "as Alex ns shop", "click Alex 11", "click Alex 11", "entities", "ride Alex 3", "as Alex ns info");
        assertTrue(out.contains("price Emerald:3, Gold Ingot:1\n"), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] Bought Pack Mule for Emerald:3, Gold Ingot:1 (slot 2)."), out);
        assertTrue(out.split("You need Emerald:3, Gold Ingot:1 in your inventory").length == 3, out);
        assertTrue(out.contains("#3 MULE \"Pack Mule\" owner=Alex tamed=true"), out);
        assertTrue(out.contains("[to Alex] Name: Pack Mule\n[to Alex] Type: MULE\n[to Alex] Variant: MULE\n"), out);
        assertTrue(out.contains("[to Alex] Speed: [■■■■■□□□□□]\n[to Alex] Jump: [■■■■□□□□□□]\n[to Alex] Health: [■■■□□□□□□□]"), out);
    }
}
