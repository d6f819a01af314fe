/*
 * Runs the player market through console lines and checks chat, menus, balances, entity lists and
 * the payout listing printed by nsa payouts. Sellers list a claimed mount from the world or from
 * storage for money, items or both. Buyers pay from balance and inventory, and sales leave entries
 * in a sale ledger whose states the payout listing shows and an admin can resolve. A listed mount
 * leaves the world and returns to its owner when its listing is withdrawn, removed by an admin or
 * expires. Some tests edit config.yml first or start the server twice on one folder to see state
 * kept across a restart.
 */
package com.telvetor.noblesteeds;

import static com.telvetor.noblesteeds.ConsoleRun.assertContainsInOrder;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The player market: listing, buying, the seller's payouts through the sale ledger, My Listings, admin removal and expiry. */
class MarketTest {

    /**
     * Each test starts from an empty folder; the restarting tests reuse it for both runs.
     */
    @TempDir
    Path server;

    /** Alex (#1) claims a tamed horse (#3) named Star; Bea (#2) is online. */
    private static final String[] STAR = {"join Alex op", "join Bea", "spawn Alex horse tamed", "ride Alex 3",
            "as Alex ns claim Star", "dismount Alex", "wait 10"};

    @Test
    void sellsForMoneyBetweenTwoPlayersAndRefusesAShortBalance() {
        // Clicks 49, 11 and 10 open Sell From, list the owned mounts and pick Star; the price
        // prompt rejects text and 0.5 before 500 lists it. Bea holds 300 at first, then her
        // balance is set to 700 for the buy.
        String out = ConsoleRun.run(server, STAR, "as Alex ns market", "click Alex 49", "click Alex 11", "click Alex 10",
                "chat Alex abc", "wait 2", "chat Alex 0.5", "wait 2", "chat Alex 500", "wait 5", "entities",
                "money Bea 300", "as Bea ns market", "click Bea 10", "click Bea 11", "wait 5",
                "money Bea 700", "as Bea ns market", "click Bea 10", "click Bea 11", "wait 20",
                "entities", "money Alex", "money Bea", "nsa payouts");
        // Alex's 500 and Bea's 200 left of 700 show the whole price moving from buyer to seller,
        // and the payout listing records the sale as PAID.
        assertContainsInOrder(out, "[Alex sees] \"Sell From\"", "[Alex sees] \"Pick a Mount to Sell\"", "10 HORSE_SPAWN_EGG \"Star #1\"",
                "[to Alex] [NobleSteeds] Type the price in Dollars.",
                "[to Alex] [NobleSteeds] Please type a valid number.",
                "[to Alex] [NobleSteeds] The price is too low (min 1.00 Dollar).",
                "[to Alex] [NobleSteeds] Listed Star for 500.00 Dollars.", "[Alex sees] \"My Listings\"",
                "[to Bea] [NobleSteeds] You need 500.00 Dollars to buy this mount.",
                "[to Bea] [NobleSteeds] You bought Star for 500.00 Dollars.",
                "[to Alex] [NobleSteeds] Bea bought your Star for 500.00 Dollars.",
                "HORSE \"Star\" owner=Bea tamed=true world 0.5 64.0 0.5",
                "[console] Alex has 500.00", "[console] Bea has 200.00", " PAID seller Alex mount Star");
        // The listed mount left the world until it was bought.
        assertFalse(ConsoleRun.between(out, "Listed Star", "[console] Bea has 300").contains("HORSE \"Star\""), out);
    }

    @Test
    void sellsForItemsAndMoneyAndTheSellerCollectsTheItems() throws IOException {
        // Turns item prices on.
        ConsoleRun.config(server, "item-currency:\n  enabled: false", "item-currency:\n  enabled: true");
        // Dusty is #4. In the price menu 20 sets items as material:amount, 24 sets money and 4
        // lists. Bea holds 100 money and two diamonds, one short, before she gets a third.
        String out = ConsoleRun.run(server, STAR, "spawn Alex donkey tamed", "ride Alex 4", "as Alex ns claim Dusty",
                "dismount Alex", "wait 10",
                // Star: money and items (combined price menu: 20 items, 24 money, 4 list)
                "as Alex ns market", "click Alex 49", "click Alex 11", "click Alex 10",
                "click Alex 20", "chat Alex DIAMOND:x", "wait 2", "click Alex 20", "chat Alex DIAMOND:3", "wait 2",
                "click Alex 24", "chat Alex 100", "wait 2", "click Alex 4", "wait 5",
                // Dusty: items only
                "click Alex 50", "click Alex 11", "click Alex 10", "click Alex 20", "chat Alex DIAMOND:1", "wait 2", "click Alex 4", "wait 5",
                "money Bea 100", "give Bea DIAMOND 2", "as Bea ns market", "click Bea 10", "click Bea 11", "wait 5",
                "give Bea DIAMOND 1", "as Bea ns market", "click Bea 10", "click Bea 11", "wait 20",
                // Bea's diamonds went to the first sale, so the second is refused.
                "as Bea ns market", "click Bea 10", "click Bea 11", "wait 5",
                "money Alex", "money Bea", "as Alex ns market receive", "click Alex 10", "wait 5", "nsa payouts", "entities");
        // The first buy is refused for the missing diamond; after the second, Alex has the money
        // at once while the diamonds wait for him to collect, and the Dusty buy fails because all
        // three went to Star.
        assertContainsInOrder(out, "[to Alex] [NobleSteeds] Invalid item price. Use material:amount, separated by commas.",
                "4 HORSE_SPAWN_EGG \"Star\" | Money: 100.00 Dollars | Items: Diamond:3",
                "[to Alex] [NobleSteeds] Listed Star for 100.00 Dollars + Diamond:3.",
                "[to Alex] [NobleSteeds] Listed Dusty for Diamond:1.",
                "[to Bea] [NobleSteeds] You need 100.00 Dollars + Diamond:3 in your inventory.",
                "[to Alex] [NobleSteeds] A market sale paid you in items. Use /ns market receive to collect it.",
                "[to Bea] [NobleSteeds] You bought Star for 100.00 Dollars + Diamond:3.",
                "[to Bea] [NobleSteeds] You need Diamond:1 in your inventory.",
                "[console] Alex has 100.00", "[console] Bea has 0.00",
                "10 DIAMOND \"Diamond:3\" | Sale of Star | Buyer: Bea",
                "[to Alex] [NobleSteeds] Collected Diamond:3 for Star (bought by Bea).");
        // The money part shows PAID, the collected items CLAIMED.
        assertTrue(out.contains(" PAID seller Alex mount Star") && out.contains(" CLAIMED seller Alex mount Star"), out);
        // The refused Dusty sale leaves it out of Bea's hands.
        assertTrue(out.contains("HORSE \"Star\" owner=Bea") && !out.contains("DONKEY \"Dusty\" owner=Bea"), out);
    }

    @Test
    void mailsPayoutsAndResolvesSalesUnderReview() throws IOException {
        // Switches storage to YAML, which keeps the ledger in the file this test edits later, and
        // sends both money and item payouts by mail.
        ConsoleRun.config(server, "type: SQLITE", "type: YAML", "item-currency:\n  enabled: false", "item-currency:\n  enabled: true",
                "send-mailboxgui-money:\n    enabled: false", "send-mailboxgui-money:\n    enabled: true",
                "send-mailboxgui-package: false", "send-mailboxgui-package: true");
        // The same combined listing as before; Bea pays 100 and three diamonds.
        String out = ConsoleRun.run(server, STAR, "as Alex ns market", "click Alex 49", "click Alex 11", "click Alex 10",
                "click Alex 20", "chat Alex DIAMOND:3", "wait 2", "click Alex 24", "chat Alex 100", "wait 2", "click Alex 4", "wait 5",
                "money Bea 100", "give Bea DIAMOND 3", "as Bea ns market", "click Bea 10", "click Bea 11", "wait 10",
                "mail Alex", "nsa payouts");
        // Money and items go out as two mails, M1 and M2.
        assertContainsInOrder(out, "[to Alex] [NobleSteeds] Your market payout was sent to your mailbox.",
                "[mail Alex] M1 money 100.00 from \"NobleSteeds Market Payout\" via NobleSteeds (delivered): Your mount Star was sold to Bea for 100.00 Dollars.",
                "[mail Alex] M2 package 3x DIAMOND from \"NobleSteeds Market Payout\" via NobleSteeds (delivered)");
        // The first token of each ledger line is its sale id, kept for the second run.
        Matcher money = Pattern.compile("(\\S+) DELIVERED seller Alex mount Star mail M1").matcher(out);
        Matcher items = Pattern.compile("(\\S+) DELIVERED seller Alex mount Star mail M2").matcher(out);
        assertTrue(money.find() && items.find(), out);
        // The server died while both payouts were being sent: the ledger holds them in SENDING.
        Path ledger = server.resolve("plugins/NobleSteeds/data/yaml/market-transactions.yml");
        // The ledger file is rewritten between the two runs.
        Files.writeString(ledger, Files.readString(ledger).replace("state: DELIVERED", "state: SENDING"));
        String m = money.group(1), i = items.group(1);
        // The bare paid is answered with usage, the first paid confirm resolves the money entry
        // and a repeat is rejected; retry resolves the items entry, and the wait of 210 lets it be
        // sent again.
        out = ConsoleRun.run(server, "nsa payouts", "nsa payouts paid " + m, "nsa payouts paid " + m + " confirm",
                "nsa payouts paid " + m + " confirm", "nsa payouts retry " + i + " confirm", "wait 210", "nsa payouts", "mail Alex");
        assertContainsInOrder(out, m + " REVIEW seller Alex mount Star mail M1 queue - phase SENDING",
                "Usage: /nsa payouts or /nsa payouts <paid|retry> <sale-id> confirm", "Payout resolved.", "Invalid input.",
                "Payout resolved.", m + " PAID", i + " DELIVERED", "[mail Alex] M1 package 3x DIAMOND");
        // The items entry showed REVIEW before its retry, and the money marked paid is not mailed
        // again.
        assertTrue(out.contains(i + " REVIEW") && !out.contains("money 100.00"), out);
    }

    @Test
    void managesOwnListingsAdminRemovesOneAndListingsExpire() throws IOException {
        // Moe is #4. The storage clicks store Star, so the market sells it through the stored
        // branch at 15; shift-right edits the description and shift-left withdraws the listing.
        // Then Moe and Star are listed, and the admin tools' listings page removes Moe after a
        // confirm.
        String out = ConsoleRun.run(server, STAR, "spawn Alex mule tamed", "ride Alex 4", "as Alex ns claim Moe",
                "dismount Alex", "wait 10",
                "as Alex ns storage", "click Alex 49", "click Alex 10", "wait 20",
                "as Alex ns market", "click Alex 49", "click Alex 15", "click Alex 10", "chat Alex 250", "wait 5",
                "click Alex 10 shift-right", "chat Alex A &cfine steed", "wait 5",
                "click Alex 10 shift-left", "wait 20", "entities",
                "click Alex 50", "click Alex 11", "click Alex 10", "chat Alex 300", "wait 5",
                "click Alex 50", "click Alex 11", "click Alex 10", "chat Alex 200", "wait 5",
                "as Alex nsa tools", "click Alex 12", "click Alex 10 shift-right", "click Alex 11", "wait 20", "entities");
        // The colour code is dropped from the shown description, and both withdrawn and
        // admin-removed mounts return to Alex at 0.5 64.0 6.5.
        assertContainsInOrder(out, "[Alex sees] \"Sell a Stored Mount\"", "[to Alex] [NobleSteeds] Listed Star for 250.00 Dollars.",
                "[to Alex] [NobleSteeds] Description saved.", "Breeding Quality", "| Description: | A fine steed |",
                "[to Alex] [NobleSteeds] Listing removed.", "HORSE \"Star\" owner=Alex tamed=true world 0.5 64.0 6.5",
                "Listed Moe for 300.00 Dollars.", "Listed Star for 200.00 Dollars.",
                "[Alex sees] \"Remove Moe?\"", "[to Alex] [NobleSteeds] Removed Alex's listing for Moe.",
                "MULE \"Moe\" owner=Alex tamed=true world 0.5 64.0 6.5");
        // Star's listing outlives the admin removal, so Star stays out of the world until
        // shutdown.
        assertFalse(ConsoleRun.between(out, "Removed Alex's listing", "[Server] Disabling").contains("HORSE \"Star\""), out);
        // Expiry: Star's listing is older than the new limit at start; a new one runs out while the server runs.
        ConsoleRun.config(server, "listing-expiration-hours: 0.0", "listing-expiration-hours: 0.0001");
        // 0.0001 hours is 0.36 seconds, so Star's listing from the first run has expired at start
        // and the new 100 listing runs out during the wait of 40.
        out = ConsoleRun.run(server, "entities", "join Alex op", "as Alex ns market", "click Alex 49", "click Alex 11",
                "click Alex 10", "chat Alex 100", "wait 40", "entities");
        assertContainsInOrder(out, "Expired market listing for Star from seller Alex.", "HORSE \"Star\" owner=Alex tamed=true",
                "[NobleSteeds] Listed ", "Expired market listing for ");
        // From the last expiry on, the entity list shows both mounts back with Alex.
        String end = out.substring(out.lastIndexOf("Expired market listing"));
        assertTrue(end.contains("HORSE \"Star\" owner=Alex") && end.contains("MULE \"Moe\" owner=Alex"), out);
        // No exception trace may appear in the second run.
        assertFalse(out.contains("Exception"), out);
    }
}
