/*
 * Test helper: the stand-in server started in-process on a temporary folder with the plug-in
 * from target/classes, driven by the same console actions a user types.
 */
package com.caldato.giftpack;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import standin.StandInServer;

class TestServer implements AutoCloseable {
    private final Path folder;
    private StandInServer server;
    final String startOutput;

    /** Starts with the in-memory economy (or none); configLines are written to config.yml first. */
    TestServer(Path folder, boolean economy, String... configLines) throws Exception {
        this.folder = folder;
        if (configLines.length > 0) {
            Path config = folder.resolve("plugins/GiftPack/config.yml");
            Files.createDirectories(config.getParent());
            Files.writeString(config, "ConfigVersion: 1.0.0\n" + String.join("\n", configLines) + "\n");
        }
        startOutput = start(economy);
    }

    TestServer(Path folder, String... configLines) throws Exception {
        this(folder, true, configLines);
    }

    private String start(boolean economy) throws Exception {
        server = StandInServer.start(folder.toFile(), economy, List.of(new File("target/classes")), null);
        return server.log();
    }

    /** Runs each action and returns what all of them printed. */
    String run(String... actions) {
        StringBuilder out = new StringBuilder();
        for (String action : actions) out.append(server.run(action));
        return out.toString();
    }

    /** Stops and starts again on the same folder. */
    String restart() throws Exception {
        stop();
        return start(true);
    }

    /** Stops the server and returns what the stop printed. */
    String stop() {
        int from = server.log().length();
        server.stop();
        String out = server.log().substring(from);
        server = null;
        return out;
    }

    @Override
    public void close() {
        if (server != null) stop();
    }
}
