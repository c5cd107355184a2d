/*
 * Editing jobs (setting menus, create, remove, field commands, clears) and the rules they rest
 * on, through the plug-in as the stand-in server loads it.
 */
package com.caldato.giftpack;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JUnit gives each test its own temporary folder, so packs, claims and config never carry over
 * from one test to the next.
 */
class EditTest {
    @TempDir
    Path dir;

    /** Alice (op) online; the console has made the named empty packs, each claimable at once. */
    private static TestServer server(Path dir, String... packs) throws Exception {
        // No config lines are passed, so the server starts with the in-memory economy and the
        // plug-in's own default config.
        TestServer server = new TestServer(dir);
        server.run("join Alice op");
        for (String pack : packs) {
            // Both commands lack an as prefix and so run from the console; a cooling of 0 is what
            // lets the tests below claim again as soon as a count is reset.
            server.run("gp create " + pack, "gp cooling " + pack + " 0");
        }
        return server;
    }

    @Test
    void chooserAsksTheNameAgainUntilItIsFreeThenSavesTheChest() throws Exception {
        try (TestServer server = server(dir, "taken")) {
            // Slot 6 of the setting menu opens the name prompt that the following chat lines
            // answer.
            server.run("as Alice gp setting", "click Alice 6");
            // An empty name, a name with a dot and a taken name are each refused, and the prompt
            // stays open for the next try.
            assertTrue(server.run("chat Alice ").contains("try again"));
            assertTrue(server.run("chat Alice a.b").contains("try again"));
            assertTrue(server.run("chat Alice taken").contains("already exists, try again"));
            // Once kit is accepted Alice has a chest to fill; closing it creates the pack with
            // what it holds, so show later lists the bread in slot 3.
            server.run("chat Alice kit", "put Alice 3 BREAD 5");
            assertTrue(server.run("close Alice").contains("Gift pack kit created."));
            server.run("as Alice gp show kit");
            assertTrue(server.run("view Alice").contains("3: BREAD x5"));
        }
    }

    @Test
    void settingMenusMoveRecolourIconsContentsAndDelete() throws Exception {
        try (TestServer server = server(dir, "first", "second", "third")) {
            server.run("as Alice gp setting", "click Alice 2");
            // The list opened by slot 2 holds the packs in creation order, so slot 2 is third; a
            // control-drop on it moves it one place forward, ahead of second.
            assertTrue(server.run("click Alice 2 CONTROL_DROP").contains("third moved forward"));
            String list = server.run("gp list");
            assertTrue(list.indexOf("third") < list.indexOf("second"), list);
            // After the move the order is first, third, second, so slot 0 still holds first.
            server.run("click Alice 0", "click Alice 0");
            assertTrue(server.run("click Alice 16").contains("Colour changed."));
            server.run("click Alice 13", "click Alice 2", "put Alice 22 DIAMOND", "click Alice 40");
            server.run("click Alice 4", "put Alice 7 APPLE 2", "close Alice", "as Alice gp setting", "click Alice 2");
            // After the icon steps through slots 13, 2, 22 and 40, the list shows first in slot 0
            // as a single diamond.
            assertTrue(server.run("view Alice").contains("0: DIAMOND x1 \"first\""));
            server.run("close Alice", "as Alice gp show first");
            // The apple put in slot 7 after slot 4 became part of first's contents, which show
            // lists slot by slot.
            assertTrue(server.run("view Alice").contains("7: APPLE x2"));
            server.run("close Alice", "as Alice gp setting", "click Alice 2", "click Alice 0");
            // Slot 0 and then slot 6 delete the pack, after which the list no longer names it.
            assertTrue(server.run("click Alice 6").contains("first deleted"));
            assertFalse(server.run("gp list").contains("first"));
        }
    }

    @Test
    void createByPlayerOrConsoleAndRemoveDropsPlayerData() throws Exception {
        try (TestServer server = server(dir, "kit")) {
            // For a player, create opens a chest titled with Create mine; from the console the
            // pack exists at once, as the list checks show.
            assertTrue(server.run("as Alice gp create mine", "view Alice").contains("Create mine"));
            // Bob's first give uses kit's single claim, the default limit that the list shows as
            // number: 1, so the second give reports no claims.
            server.run("close Alice", "join Bob", "perm Bob gp.kit.*", "as Bob gp give kit");
            assertTrue(server.run("as Bob gp give kit").contains("no claims"));
            // remove * deletes every pack and drops the claim records, so with kit made anew the
            // list counts one pack and Bob's earlier claim no longer blocks him.
            server.run("gp remove *", "gp create kit");
            assertTrue(server.run("gp list").contains("Gift packs (1)"));
            assertTrue(server.run("as Bob gp give kit").contains("You claimed gift pack kit."));
        }
    }

    @Test
    void fieldCommandsShowInTheSettingsList() throws Exception {
        try (TestServer server = server(dir, "kit")) {
            // dellore removes the line added last, so second goes and the first lore line stays;
            // the type is given in capitals yet shown as weekly.
            server.run("gp type kit WEEKLY", "gp number kit 3", "gp money kit 50", "gp exp kit 7", "gp level kit 2",
                    "gp addlore kit &aA nice pack", "gp addlore kit second", "gp dellore kit",
                    "gp message kit &e{player} got it");
            // A bare date is read as the start of that day, 00:00.
            assertTrue(server.run("gp expire kit 2030-01-02").contains("expires at 2030-01-02 00:00"));
            server.run("as Alice gp setting", "click Alice 2");
            String lore = server.run("view Alice");
            for (String field : new String[] {"A nice pack", "Type: weekly", "got it",
                    "Claim limit: 3", "Money: 50", "Exp: 7", "Levels: 2", "2030"}) {
                // The assertion message carries the whole lore, so a failure shows what was there
                // in place of the missing field.
                assertTrue(lore.contains(field), field + " in " + lore);
            }
            assertFalse(lore.contains("second"), lore);
            // One gp enable kit turns the claim-message line to off and drops the message text
            // from the lore.
            server.run("close Alice", "gp enable kit", "as Alice gp setting", "click Alice 2");
            lore = server.run("view Alice");
            assertTrue(lore.contains("Claim message: off") && !lore.contains("got it"), lore);
            // A second enable, a null message and expire remove make the lore show the message as
            // default and the expiry as never.
            server.run("close Alice", "gp enable kit", "gp message kit null", "gp expire kit remove", "as Alice gp setting", "click Alice 2");
            lore = server.run("view Alice");
            assertTrue(lore.contains("Message: default") && lore.contains("Expires: never"), lore);
        }
    }

    @Test
    void badValuesAreRefusedEachWithItsOwnMessage() throws Exception {
        try (TestServer server = server(dir, "kit", "other")) {
            // Each refusal names the bad value or the reason: text or a negative where a count is
            // wanted, an unknown type, month 13, a dot in a name, a taken name, a missing pack and
            // an empty lore.
            assertTrue(server.run("gp number kit x").contains("x is not a valid number"));
            assertTrue(server.run("gp space kit -1").contains("-1 is not a valid number"));
            assertTrue(server.run("gp type kit yearly").contains("Unknown type yearly"));
            assertTrue(server.run("gp expire kit 2030-13-01").contains("Invalid date"));
            assertTrue(server.run("gp rename kit a.b").contains("Invalid gift pack name"));
            assertTrue(server.run("gp rename kit other").contains("other already exists"));
            assertTrue(server.run("gp cooling nosuch 5").contains("nosuch does not exist"));
            assertTrue(server.run("gp dellore kit").contains("kit has no lore"));
            // None of the refused commands changed kit: its type is still normal and its claim
            // limit still 1.
            assertTrue(server.run("gp list").contains("kit type: normal number: 1"));
        }
    }

    @Test
    void renameMovesCountsCodesAndQueuedGives() throws Exception {
        try (TestServer server = server(dir, "kit")) {
            // Bob uses his one claim on kit, and kit gets the code ABCDEFGH that code reads back
            // under the new name.
            server.run("join Bob", "perm Bob gp.kit.*", "as Bob gp give kit", "gp set kit ABCDEFGH");
            // Carl joins once so the server knows him, then leaves, so the admin give for him is
            // held until he is back.
            server.run("join Carl", "quit Carl", "gp admingive kit Carl");
            assertTrue(server.run("gp rename kit starter").contains("renamed to starter"));
            // Bob's claim count moved with the rename, so starter is already used up for him.
            assertTrue(server.run("as Bob gp give starter").contains("no claims"));
            assertTrue(server.run("gp code starter").contains("ABCDEFGH"));
            // The held give arrives under the new name once Carl rejoins and 100 ticks pass.
            assertTrue(server.run("join Carl", "tick 100").contains("You received gift pack starter."));
        }
    }

    @Test
    void clearNumberAndCoolingForOneOrEveryPlayerAndPack() throws Exception {
        try (TestServer server = server(dir, "kit", "other")) {
            server.run("join Bob", "perm Bob gp.kit.*", "join Carl", "perm Carl gp.kit.*");
            // Bob spends his claim on both packs and Carl on kit, each limit being one.
            server.run("as Bob gp give kit", "as Bob gp give other", "as Carl gp give kit");
            // Only Bob's count for kit is reset; his count for other stays spent.
            server.run("gp clearnumber Bob kit");
            assertTrue(server.run("as Bob gp give kit").contains("You claimed"));
            assertTrue(server.run("as Bob gp give other").contains("no claims"));
            server.run("gp clearnumber * *");
            // * * resets every player's count on every pack, so both gives succeed: two successes
            // split the output into three parts.
            assertTrue(server.run("as Carl gp give kit", "as Bob gp give other").split("You claimed").length == 3);
            // With a cooling of 60, Bob's claim after a reset starts a cool-down that a further
            // count reset does not lift.
            server.run("gp cooling kit 60", "gp clearnumber * *", "as Bob gp give kit");
            assertTrue(server.run("gp clearnumber * *", "as Bob gp give kit").contains("cooling down"));
            // clearcooling * kit lifts the cool-down for all players on kit; Bob's count is
            // already reset, so his claim goes through.
            server.run("gp clearcooling * kit");
            assertTrue(server.run("as Bob gp give kit").contains("You claimed"));
            assertTrue(server.run("gp clearcooling Bob nosuch").contains("nosuch does not exist"));
        }
    }
}
