package com.quavovik.ivrenderfix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import standin.boot.Launcher;

/**
 * Starts the stand-in host in this JVM, as its users start it, feeds it a script and returns what
 * it printed, log lines included.
 */
final class Game {
    private Game() {
    }

    static String run(String side, Path runDir, String ivVersion, String... lines) throws Exception {
        PrintStream previous = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        try {
            Launcher.run(side, runDir, ivVersion, new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
        } finally {
            System.setOut(previous);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    static String client(Path runDir, String... lines) throws Exception {
        return run("client", runDir, "25.0.0", lines);
    }

    /**
     * Writes a config file before the start, as a player edits it.
     */
    static void config(Path runDir, String file, String text) throws IOException {
        Files.createDirectories(runDir.resolve("config"));
        Files.writeString(runDir.resolve("config").resolve(file), text);
    }

    /**
     * A content pack jar in mods/ holding the given entries, each name with its text.
     */
    static void packJar(Path runDir, String jarName, Map<String, String> entries) throws IOException {
        Files.createDirectories(runDir.resolve("mods"));
        try (OutputStream file = Files.newOutputStream(runDir.resolve("mods").resolve(jarName));
             JarOutputStream jar = new JarOutputStream(file)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(entry.getKey()));
                jar.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * The demo pack: its definition with name and version, and one vehicle item.
     */
    static void demoPack(Path runDir) throws IOException {
        packJar(runDir, "demo.jar", Map.of(
                "packdefinition.json", "{\"packID\":\"demo\",\"packName\":\"Demo Pack\",\"packVersion\":\"1.2.3\"}",
                "assets/demo/jsondefs/vehicles/car.json", "{}"));
    }

    static int count(String text, String part) {
        int count = 0;
        for (int index = text.indexOf(part); index >= 0; index = text.indexOf(part, index + 1)) {
            count++;
        }
        return count;
    }
}
