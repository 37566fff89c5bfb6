/*
 * Each test starts a client in single player in a fresh run directory, sometimes after writing
 * configs or content pack jars into it, and checks the printed log and command answers. A client
 * start brings up both sides, so server commands such as serverprofile run here as well. Edited
 * configs and added jars only take effect at the next start, so some tests start twice in the same
 * directory.
 */
package com.quavovik.ivrenderfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Single-player start, configs, the join log and the client commands that need no vehicle.
 */
class StartAndCommandsTest {
    @TempDir
    Path run;

    @Test
    void singlePlayerStartRegistersBothSidesAndWritesDefaultConfigs() throws Exception {
        // One client start registers both the client and the server hooks and writes both default
        // config files.
        String out = Game.client(run, "quit");
        assertTrue(out.contains("Immersive Vehicles Render Fix server hooks registered."));
        assertTrue(out.contains("Immersive Vehicles Render Fix client hooks registered."));
        String client = Files.readString(run.resolve("config/ivrenderfix-client.toml"));
        assertTrue(client.contains("renderMode = \"NORMAL\""));
        assertTrue(client.contains("boundingBoxPadding = 4.0"));
        assertTrue(Files.readString(run.resolve("config/ivrenderfix-server.toml")).contains("parkedVehicleSleepDelayTicks = 100"));
    }

    @Test
    void editedConfigsTakeEffectAtTheNextStart() throws Exception {
        // The first start writes the defaults; replace changes nothing if the default line is not
        // found, and the assertions below would then fail.
        Game.client(run, "quit");
        Path client = run.resolve("config/ivrenderfix-client.toml");
        Files.writeString(client, Files.readString(client).replace("renderMode = \"NORMAL\"", "renderMode = \"ORIGINAL\""));
        Path server = run.resolve("config/ivrenderfix-server.toml");
        Files.writeString(server, Files.readString(server).replace("serverProfilerEnabled = true", "serverProfilerEnabled = false"));

        // ORIGINAL mode reports the client fix and the culling fix as off, and the profiler
        // switched off in the server config refuses to start.
        String out = Game.client(run, "tick", "/ivrenderfix status", "/ivrenderfix serverprofile start", "quit");
        assertTrue(out.contains("Client render fix loaded, but disabled by client config."));
        assertTrue(out.contains("active rendering mode: ORIGINAL"));
        assertTrue(out.contains("client render fix enabled: false"));
        assertTrue(out.contains("culling fix enabled: false"));
        assertTrue(out.contains("IV Render Fix server profiler is disabled in ivrenderfix-server.toml."));
    }

    @Test
    void debugCommandTogglesAndReturnsTheNewState() throws Exception {
        String out = Game.client(run, "/ivrenderfix debug", "/ivrenderfix debug", "quit");
        // Each toggle returns the new state, 1 when turned on and 0 when turned off.
        assertTrue(out.contains("IV Render Fix debug enabled by client command.\nCommand returned 1"));
        assertTrue(out.contains("IV Render Fix debug disabled by client command.\nCommand returned 0"));
    }

    @Test
    void unknownAndIncompleteCommandsFail() throws Exception {
        String out = Game.client(run, "/ivrenderfix", "/ivrenderfix nothing", "quit");
        // Both the bare root command and an unknown subcommand fail, so the message appears twice.
        assertEquals(2, Game.count(out, "Unknown or incomplete command"));
    }

    @Test
    void worldJoinLogNamesVersionAndPacks() throws Exception {
        // The jar must be in mods/ before the start for the join log to list it.
        Game.demoPack(run);
        String out = Game.client(run, "tick", "quit");
        assertTrue(out.contains("[IV Render Fix] Client render fix enabled."));
        assertTrue(out.contains("[IV Render Fix] Detected Immersive Vehicles version: 25.0.0"));
        assertTrue(out.contains("[IV Render Fix] Detected content packs: demo (Demo Pack) version 1.2.3 from demo.jar items=1"));
        assertFalse(out.contains("Unsupported or mismatched local version detected"));
    }

    @Test
    void joinLogWarnsWhenIvIsMissing() throws Exception {
        String out = Game.run("client", run, "absent", "tick", "quit");
        assertTrue(out.contains("Detected Immersive Vehicles version: not installed"));
        assertTrue(out.contains("Unsupported or mismatched local version detected: Immersive Vehicles/MTS is not installed on this client"));
    }

    @Test
    void joinLogWarnsOfPackIdsThatTwoJarsDeclare() throws Exception {
        // One jar alone declares "demo" once and gives no warning; a second jar with the same
        // packID, added before the next start, causes the duplicate warning.
        Game.packJar(run, "a.jar", Map.of("packdefinition.json", "{\"packID\":\"demo\"}", "demo/MTSPackLoader.class", ""));
        String one = Game.client(run, "tick", "quit");
        assertFalse(one.contains("duplicate local IV content pack IDs"));
        Game.packJar(run, "b.jar", Map.of("packdefinition.json", "{\"packID\":\"demo\"}"));
        String two = Game.client(run, "tick", "quit");
        assertTrue(two.contains("duplicate local IV content pack IDs: demo in "));
    }

    @Test
    void otherIvVersionIsWarnedOnceAGameSession() throws Exception {
        // The dimension change and the later ticks would give more chances to warn, yet the
        // message must appear exactly once.
        String out = Game.run("client", run, "24.0.0", "tick 3", "dimension minecraft:the_nether", "tick 2", "quit");
        assertTrue(out.contains("unsupported IV/MTS version 24.0.0 (supported 25.0.0)"));
        assertEquals(1, Game.count(out, "Immersive Vehicles Render Fix supports IV/MTS 25.0.0. Installed version is 24.0.0."));
    }

    @Test
    void statusReportsSettingsPacksAndRecovery() throws Exception {
        Game.demoPack(run);
        String out = Game.client(run, "/ivrenderfix status", "quit");
        assertTrue(out.contains("installed Immersive Vehicles version: 25.0.0"));
        assertTrue(out.contains("Minecraft version: 26.1"));
        assertTrue(out.contains("culling fix enabled: true"));
        assertTrue(out.contains("detected MTS addon/content pack: packID=demo, name=Demo Pack, version=1.2.3, source=demo.jar, loaded items=1"));
        assertTrue(out.contains("reload recovery enabled: true, client performance optimizer: true"));
        assertTrue(out.contains("Command returned 1"));
    }

    @Test
    void packVersionFallsBackToTheJarsModsToml() throws Exception {
        // packdefinition.json has no version here, so it is read from the jar's
        // META-INF/mods.toml.
        Game.packJar(run, "old.jar", Map.of("packdefinition.json", "{\"packID\":\"old\"}",
                "META-INF/mods.toml", "modId = \"old\"\nversion = \"2.0.0\"\n"));
        String out = Game.client(run, "/ivrenderfix status", "quit");
        assertTrue(out.contains("detected IV content packs: old version 2.0.0 from old.jar items=0"));
    }

    @Test
    void serverProfileAnswersWithoutVehicles() throws Exception {
        // stop and report come before any start, so they answer that nothing is running or
        // recorded.
        String out = Game.client(run, "/ivrenderfix serverprofile stop", "/ivrenderfix serverprofile report",
                "/ivrenderfix serverprofile start", "tick 2", "/ivrenderfix serverprofile report", "/ivrenderfix serverprofile stop", "quit");
        assertTrue(out.contains("IV Render Fix server profile is not currently running."));
        assertTrue(out.contains("no server profile has been recorded yet"));
        assertTrue(out.contains("IV Render Fix server profile started."));
        assertTrue(out.contains("profiler active: true"));
        assertTrue(out.contains("IV Render Fix server profile stopped."));
        assertTrue(out.contains("number of loaded MTS vehicles: 0 last"));
    }
}
