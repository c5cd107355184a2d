/*
 * Start, language, config checks, help, list, reload, tab completion and the queued delivery,
 * through the plug-in as the stand-in server loads it.
 */
package com.caldato.giftpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTest {
    @TempDir
    Path dir;

    @Test
    void startWritesFilesAndStopClosesThePool() throws Exception {
        // Passing false starts the server without an economy, hence the No economy found line in
        // the start output.
        TestServer server = new TestServer(dir, false);
        assertTrue(server.startOutput.contains("Plug-in enabled."));
        assertTrue(server.startOutput.contains("No economy found"));
        // Start leaves config.yml, both language files and data.db under plugins/GiftPack.
        for (String file : new String[]{"config.yml", "lang/en_us.yml", "lang/zh_cn.yml", "data.db"}) {
            assertTrue(Files.exists(dir.resolve("plugins/GiftPack/" + file)), file);
        }
        // stop returns only what was printed while stopping, cut from the log at the length it had
        // before.
        String stop = server.stop();
        assertTrue(stop.contains("Database connection pool closed"));
        assertTrue(stop.contains("Plug-in disabled."));
    }

    @Test
    void languageSettingAndConfigVersion() throws Exception {
        // Language zh_cn makes the start line come from the zh_cn file.
        try (TestServer server = new TestServer(dir, "Language: zh_cn")) {
            assertTrue(server.startOutput.contains("插件已启用"));
        }
        // An unknown language code falls back to the English start line.
        Files.writeString(dir.resolve("plugins/GiftPack/config.yml"), "ConfigVersion: 1.0.0\nLanguage: xx_yy\n");
        try (TestServer server = new TestServer(dir)) {
            assertTrue(server.startOutput.contains("Plug-in enabled."));
        }
        // A config claiming version 2.0.0 is rewritten, so after start the file reads 1.0.0.
        Files.writeString(dir.resolve("plugins/GiftPack/config.yml"), "ConfigVersion: 2.0.0\nLanguage: zh_cn\n");
        try (TestServer server = new TestServer(dir)) {
            assertTrue(Files.readString(dir.resolve("plugins/GiftPack/config.yml")).contains("ConfigVersion: 1.0.0"));
        }
    }

    @Test
    void badConfigValuesWarnAndFallBack() throws Exception {
        // TestServer puts ConfigVersion: 1.0.0 above these lines, so the file is kept and its bad
        // values are read: an hour of 25 and a negative default number each give a warning.
        try (TestServer server = new TestServer(dir, "RefreshTime: '25:00'", "DefaultNumber: -3")) {
            assertTrue(server.startOutput.contains("Invalid RefreshTime"));
            assertTrue(server.startOutput.contains("DefaultNumber must not be negative"));
        }
    }

    @Test
    void helpDiffersBySender() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alice op", "join Bob");
            // The console gets help for gp alone, Alice as an op, and Bob for the subcommand
            // nosuch.
            String console = server.run("gp");
            String op = server.run("as Alice gp");
            String player = server.run("as Bob gp nosuch");
            for (String help : new String[]{console, op, player}) assertFalse(help.contains("Missing"), help);
            // The op's help lists reload and the plain player's does not.
            assertTrue(op.contains("reload") && !player.contains("reload"));
            // Messages to a player carry a [to Alice] prefix, removed so that only the text itself
            // is compared between console and op.
            assertNotEquals(console.replace("[to Alice] ", ""), op.replace("[to Alice] ", ""));
        }
    }

    @Test
    void listShowsPacksInOrder() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("gp create zeta", "gp create alpha");
            String list = server.run("gp list");
            // Packs are listed in creation order, so zeta comes before alpha.
            assertTrue(list.indexOf("zeta") >= 0 && list.indexOf("zeta") < list.indexOf("alpha"), list);
            assertFalse(list.contains("Missing"), list);
        }
    }

    @Test
    void reloadRereadsConfig() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            Path config = dir.resolve("plugins/GiftPack/config.yml");
            // The default config holds Language: default; editing the file on disk and reloading
            // switches the language, so the stop message comes from the zh_cn file.
            Files.writeString(config, Files.readString(config).replace("Language: default", "Language: zh_cn"));
            server.run("gp reload");
            assertTrue(server.stop().contains("插件已卸载"));
        }
    }

    @Test
    void tabCompletionFollowsOp() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alice op", "join Bob");
            assertTrue(server.run("tab Alice gp ").contains("reload"));
            String bob = server.run("tab Bob gp ");
            // Completion for a non-op lists draw but not reload.
            assertTrue(bob.contains("draw") && !bob.contains("reload"), bob);
        }
    }

    @Test
    void giftForOfflinePlayerIsDeliveredOnJoin() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // Alice fills starter with 16 bread; Bob joins once and leaves, so the admin give
            // waits until he rejoins.
            server.run("join Alice op", "as Alice gp create starter", "put Alice 0 BREAD 16", "close Alice",
                    "join Bob", "quit Bob", "gp admingive starter Bob", "join Bob");
            // The gift is not yet in Bob's inventory at the moment he joins; it shows there only
            // after 20 ticks.
            assertFalse(server.run("inv Bob").contains("BREAD"));
            server.run("tick 20");
            assertTrue(server.run("inv Bob").contains("BREAD x16"));
        }
    }
}
