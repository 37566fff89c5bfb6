package com.quavovik.ivrenderfix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
     * A content pack jar in mods/ with its packdefinition.json and the given item files.
     */
    static void packJar(Path runDir, String jarName, String packDefinition, String... itemPaths) throws IOException {
        Files.createDirectories(runDir.resolve("mods"));
        try (OutputStream file = Files.newOutputStream(runDir.resolve("mods").resolve(jarName));
             JarOutputStream jar = new JarOutputStream(file)) {
            jar.putNextEntry(new JarEntry("packdefinition.json"));
            jar.write(packDefinition.getBytes(StandardCharsets.UTF_8));
            for (String itemPath : itemPaths) {
                jar.putNextEntry(new JarEntry(itemPath));
                jar.write("{}".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static int count(String text, String part) {
        int count = 0;
        for (int index = text.indexOf(part); index >= 0; index = text.indexOf(part, index + 1)) {
            count++;
        }
        return count;
    }
}
