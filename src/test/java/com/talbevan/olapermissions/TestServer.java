/*
 * Test helper: the stand-in server in a temporary folder with the real plugin enabled from the
 * plugin.yml on the test class path, driven by console lines whose output it waits for.
 */
package com.talbevan.olapermissions;

import com.talbevan.olapermissions.paper.OlaPaperPlugin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

final class TestServer {
    final StubServer server;
    final OlaPaperPlugin plugin;

    /** replacements are pairs of config.yml text and what stands in its place. */
    TestServer(Path folder, String... replacements) throws Exception {
        String config = new String(TestServer.class.getResourceAsStream("/config.yml").readAllBytes());
        for (int i = 0; i < replacements.length; i += 2) config = config.replace(replacements[i], replacements[i + 1]);
        Path dataFolder = Files.createDirectories(folder.resolve("plugins/OlaPermissions"));
        Files.writeString(dataFolder.resolve("config.yml"), config);
        server = new StubServer(folder.toFile());
        plugin = (OlaPaperPlugin) server.enable(TestServer.class.getClassLoader(), TestServer.class.getResourceAsStream("/plugin.yml"));
    }

    /** Runs a console line once and waits until its output holds expected; returns that output. */
    String run(String line, String expected) throws Exception {
        int from = server.getOutput().size();
        server.console(line).get(10, TimeUnit.SECONDS);
        await(() -> since(from).contains(expected), "'" + expected + "' after '" + line + "'");
        return since(from);
    }

    /** Runs a line that changes nothing again and again until its output holds expected. */
    String poll(String line, String expected) throws Exception {
        return poll(line, expected, 10);
    }

    String poll(String line, String expected, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            int from = server.getOutput().size();
            server.console(line).get(10, TimeUnit.SECONDS);
            Thread.sleep(150);
            if (since(from).contains(expected)) return since(from);
            if (System.currentTimeMillis() > end) throw new AssertionError("No '" + expected + "' after '" + line + "' in:\n" + since(from));
        }
    }

    private String since(int from) {
        List<String> output = server.getOutput();
        return String.join("\n", output.subList(from, output.size()));
    }

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
