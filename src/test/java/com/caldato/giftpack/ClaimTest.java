/*
 * Claiming jobs (draw, show, give, admingive, codes, silent, mail, join, refresh) and the rules
 * they rest on, through the plug-in as the stand-in server loads it.
 */
package com.caldato.giftpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test builds its server in a fresh JUnit temporary directory and closes it through
 * try-with-resources. Assertions search the text returned by run.
 */
class ClaimTest {
    @TempDir
    Path dir;

    /** Alice (op) makes the pack holding 16 of the material; Bob joins with every kit node. */
    private static TestServer server(Path dir, String... packs) throws Exception {
        // DrawCloseCommands runs "gp clearnumber {player} *". The first test relies on this to
        // claim again after closing the draw menu.
        TestServer server = new TestServer(dir, "RefreshTime: '00:00'", "ReceiveSound:", "  Sounds: [ENTITY_PLAYER_LEVELUP]",
                "DrawCloseCommands: ['gp clearnumber {player} *']");
        server.run("join Alice op");
        for (String pack : packs) {
            // Each spec is "name:MATERIAL"; for example, "starter:BREAD" makes pack starter
            // holding 16 BREAD.
            String[] p = pack.split(":");
            // Cooling is set to 0 for each pack, so repeated claims meet only the count limit
            // unless a test sets its own cooldown.
            server.run("as Alice gp create " + p[0], "put Alice 0 " + p[1] + " 16", "close Alice", "gp cooling " + p[0] + " 0");
        }
        // The wildcard kit node lets Bob pass the kit check for every pack.
        server.run("join Bob", "perm Bob gp.kit.*");
        return server;
    }

    @Test
    void drawListClaimsShowsAndRunsCloseCommands() throws Exception {
        try (TestServer server = server(dir, "starter:BREAD")) {
            server.run("as Bob gp draw", "click Bob 0 RIGHT");
            assertTrue(server.run("inv Bob").contains("BREAD x16"));
            server.run("click Bob 0 LEFT");
            assertTrue(server.run("view Bob").contains("Contents of starter"));
            server.run("close Bob");
            assertTrue(server.run("view Bob").contains("Gift Packs"));
            server.run("close Bob", "as Bob gp give starter");
            // BREAD x32 is two claims of 16 stacked in Bob's inventory.
            assertTrue(server.run("inv Bob").contains("BREAD x32"), "DrawCloseCommands cleared the count");
        }
    }

    @Test
    void showOpensContentsOrRefusesUnknownPack() throws Exception {
        try (TestServer server = server(dir, "starter:BREAD")) {
            server.run("as Bob gp show starter");
            assertTrue(server.run("view Bob").contains("BREAD x16"));
            assertTrue(server.run("as Bob gp show nosuch").contains("does not exist"));
        }
    }

    @Test
    void giveDeliversEverythingAndBroadcasts() throws Exception {
        try (TestServer server = server(dir, "starter:BREAD")) {
            // Carl turns silent before the claim, so only Alice among the other players should
            // receive the broadcast.
            server.run("gp money starter 50", "gp exp starter 30", "gp level starter 2", "join Carl", "as Carl gp silent");
            String out = server.run("as Bob gp give starter");
            assertTrue(out.contains("[to Alice] Bob claimed gift pack starter!"), out);
            assertFalse(out.contains("[to Carl]"), out);
            assertTrue(out.contains("[sound to Bob]"), out);
            String inv = server.run("inv Bob");
            assertTrue(inv.contains("BREAD x16") && inv.contains("balance 50.0") && inv.contains("total exp 30"), inv);
            // The repeat claim is refused by the remaining-count check.
            assertTrue(server.run("as Bob gp give starter").contains("no claims"));
        }
    }

    @Test
    void silentIsKeptAcrossRestarts() throws Exception {
        try (TestServer server = server(dir, "starter:BREAD")) {
            server.run("as Alice gp silent");
            server.restart();
            // Players must join again after the restart, yet Alice's silent setting is still in
            // effect.
            server.run("join Alice op", "join Bob", "perm Bob gp.kit.*");
            assertFalse(server.run("as Bob gp give starter").contains("[to Alice]"));
        }
    }

    @Test
    void giveToOtherPlayerByConsoleChecksTheSameRules() throws Exception {
        try (TestServer server = server(dir, "starter:BREAD")) {
            assertTrue(server.run("gp give starter Bob").contains("given to Bob"));
            assertTrue(server.run("gp give starter Bob").contains("no claims"));
            assertTrue(server.run("gp give starter Nobody").contains("not online"));
            // A third argument makes give an admin action, and Bob is not an op.
            assertTrue(server.run("as Bob gp give starter Alice").contains("do not have permission"));
        }
    }

    @Test
    void limitComesFromPermissionNodes() throws Exception {
        try (TestServer server = server(dir, "starter:BREAD")) {
            // base 2 from the wildcard number node, +1 extra, times 2 = 6 claims
            server.run("perm Bob gp.number.*.2", "perm Bob gp.extra.starter.1", "perm Bob gp.multiply.*.2");
            for (int i = 0; i < 6; i++) assertTrue(server.run("as Bob gp give starter").contains("You claimed"));
            assertTrue(server.run("as Bob gp give starter").contains("no claims"));
        }
    }

    @Test
    void cooldownIsReducedAndThenBlocks() throws Exception {
        try (TestServer server = server(dir, "starter:BREAD")) {
            // Cooling 90 minus a 30-minute reduction leaves 60 minutes, which shows as 0 days, 1
            // hour, 0 minutes.
            server.run("gp number starter 5", "gp cooling starter 90", "perm Bob gp.cdreduce.starter.30");
            server.run("as Bob gp give starter");
            assertTrue(server.run("as Bob gp give starter").contains("try again in 0日1时0分"));
            // The cdreduce.*.* node gives full immunity, so after clearing the cooldown two claims
            // in a row succeed.
            server.run("perm Bob gp.cdreduce.*.*", "gp clearcooling * starter", "as Bob gp give starter");
            assertTrue(server.run("as Bob gp give starter").contains("You claimed"), "full immunity");
        }
    }

    @Test
    void refusalsForKitExpirySpaceAndOverflowToMail() throws Exception {
        try (TestServer server = server(dir, "starter:BREAD")) {
            // Denying the wildcard and granting only the other pack removes Bob's kit node for
            // starter.
            server.run("perm Bob gp.kit.* false", "perm Bob gp.kit.other");
            assertTrue(server.run("as Bob gp give starter").contains("permission to claim"));
            server.run("perm Bob gp.kit.starter", "gp expire starter 2000-01-01");
            assertTrue(server.run("as Bob gp give starter").contains("has expired"));
            server.run("gp expire starter remove", "gp space starter 36", "item Bob STONE 64");
            assertTrue(server.run("as Bob gp give starter").contains("needs 36 free"));
            // 2240 stone is 35 stacks, which with the earlier 64 fills 36 slots, so the bread
            // overflows to the mailbox as one item.
            server.run("gp space starter 0", "item Bob STONE 2240");
            assertTrue(server.run("as Bob gp give starter").contains("1 item(s) went to your mailbox"));
        }
    }

    @Test
    void adminGiveSkipsChecksAndRefusesUnknownNames() throws Exception {
        try (TestServer server = server(dir, "starter:BREAD")) {
            // Number 0 would refuse a normal claim, yet admingive still delivers.
            server.run("gp number starter 0", "gp admingive starter Bob");
            assertTrue(server.run("inv Bob").contains("BREAD x16"));
            assertTrue(server.run("gp admingive starter Nobody").contains("never joined"));
        }
    }

    @Test
    void codesAreMadeSetAndUsedOnce() throws Exception {
        try (TestServer server = new TestServer(dir, "MinLength: 12", "MaxLength: 12")) {
            server.run("join Bob", "gp create starter");
            String made = server.run("gp code starter 2");
            // Two output lines must be "- " followed by 12 letters or digits, one per generated
            // code.
            assertEquals(2, made.lines().filter(l -> l.matches("- [A-Za-z0-9]{12}")).count(), made);
            server.run("gp set starter MYCODE");
            assertTrue(server.run("gp set starter MYCODE").contains("already in use"));
            // Three codes: the two generated ones plus MYCODE.
            assertTrue(server.run("gp code").contains("has 3 code(s)"));
            assertTrue(server.run("as Bob gp convert MYCODE").contains("Code redeemed"));
            assertTrue(server.run("as Bob gp convert MYCODE").contains("invalid or already used"));
        }
    }

    @Test
    void mailboxClaimsAndCanBeDisabled() throws Exception {
        try (TestServer server = server(dir, "starter:BREAD")) {
            // 2304 stone is 36 stacks, so the claim overflows to the mailbox, and taking the mail
            // back fails until the inventory is cleared.
            server.run("item Bob STONE 2304", "as Bob gp give starter", "as Bob gp mail");
            assertTrue(server.run("click Bob 0").contains("inventory is full"));
            server.run("clear Bob", "click Bob 0");
            assertTrue(server.run("inv Bob").contains("BREAD x16"));
        }
        try (TestServer server = new TestServer(dir, "Mailbox:", "  Enabled: false")) {
            server.run("join Bob");
            assertTrue(server.run("as Bob gp mail").contains("mailbox is disabled"));
        }
    }

    @Test
    void joinRemindsOfMailAndClaimablePacks() throws Exception {
        try (TestServer server = server(dir, "starter:BREAD", "other:DIRT")) {
            // Bob quits and rejoins; 1200 ticks then let the join reminders run, and starter,
            // already claimed, must not be offered again.
            server.run("item Bob STONE 2304", "as Bob gp give starter", "quit Bob", "join Bob");
            String out = server.run("tick 1200");
            assertTrue(out.contains("1 item(s) in your mailbox"), out);
            assertTrue(out.contains("Gift pack other can be claimed") && !out.contains("starter can be"), out);
        }
    }

    @Test
    void refreshResetsPacksOnTheirDays() throws Exception {
        try (TestServer server = server(dir, "d:BREAD", "w:DIRT", "m:STONE")) {
            server.run("gp type d daily", "gp type w weekly", "gp type m monthly");
            server.run("as Bob gp give d", "as Bob gp give w", "as Bob gp give m", "tick 1200");
            LocalDate today = LocalDate.now();
            assertTrue(server.run("as Bob gp give d").contains("You claimed"));
            // Expected results depend on today's date: the weekly pack reopens only on a Monday
            // and the monthly one only on the last day of the month.
            assertEquals(today.getDayOfWeek() == DayOfWeek.MONDAY, server.run("as Bob gp give w").contains("You claimed"));
            assertEquals(today.equals(today.with(TemporalAdjusters.lastDayOfMonth())),
                    server.run("as Bob gp give m").contains("You claimed"));
        }
    }
}
