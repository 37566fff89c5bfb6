/*
 * Each test writes an optional server config into its own temporary run directory, starts a
 * dedicated server through Game.run with IV version 25.0.0, feeds it console lines in order and
 * then checks everything it printed. Reports are cut out of that output at the echo of the command
 * that printed them, so an assertion about one report cannot match text from an earlier one. The
 * sleep tests rely on SHORT_DELAY, which lets a still vehicle fall asleep inside the twenty-tick
 * windows the scripts use.
 */
package com.quavovik.ivrenderfix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Dedicated-server jobs, in a JVM of their own since Mixin's side is fixed per JVM: the start,
 * the profiler with vehicles, parked sleep and what wakes or forgets a sleeping vehicle.
 */
class DedicatedServerTest {
    /**
     * No player is on a dedicated server, so every still vehicle is safe; a short delay lets it
     * sleep within a few ticks, and with no vehicle allowed at full rate it sleeps on a healthy
     * server too.
     */
    private static final String SHORT_DELAY = "[server]\nparkedVehicleSleepDelayTicks = 5\nmaximumParkedVehiclesAtFullRate = 0\n";

    /**
     * JUnit hands every test a new empty directory, so a config written by one test never reaches
     * another, and the server writes its default configs here.
     */
    @TempDir
    Path run;

    /**
     * Every script runs on the "server" side with IV 25.0.0; the lines are joined with newlines
     * and read by the server as console input, one command each.
     */
    private String server(String... lines) throws Exception {
        return Game.run("server", run, "25.0.0", lines);
    }

    /**
     * The report lines after the given command's echo.
     */
    private static String after(String out, String echo) {
        // lastIndexOf picks the final echo, so when a command runs twice the slice holds the later
        // report; if the echo is missing, lastIndexOf gives -1, substring throws and the test
        // fails.
        return out.substring(out.lastIndexOf("> " + echo));
    }

    @Test
    void dedicatedServerStartsWithoutClientClassesAndRunsTheServerCommand() throws Exception {
        // status is a client command, so a dedicated server must answer it as unknown while
        // serverprofile still works, and only the server config file may be written.
        String out = server("/ivrenderfix serverprofile start", "/ivrenderfix status", "quit");
        assertTrue(out.contains("Immersive Vehicles Render Fix server hooks registered."));
        assertFalse(out.contains("client hooks registered"));
        assertTrue(out.contains("IV Render Fix server profile started."));
        assertTrue(out.contains("Unknown or incomplete command: ivrenderfix status"));
        assertTrue(Files.exists(run.resolve("config/ivrenderfix-server.toml")));
        assertFalse(Files.exists(run.resolve("config/ivrenderfix-client.toml")));
    }

    @Test
    void profileWithVehiclesCountsTicksTypesPacksAndPackets() throws Exception {
        // Two vehicles from two packs, far apart, give one of each type and pack, and each is
        // counted once a tick, hence 2 last, 2.00 average and two VehicleF_Level samples a tick.
        String out = server("spawn demo car 5 64 5", "spawn other bus 40 64 40", "/ivrenderfix serverprofile start",
                "tick 5", "hurt 1", "tick", "/ivrenderfix serverprofile stop", "quit");
        String report = after(out, "/ivrenderfix serverprofile stop");
        assertTrue(report.contains("number of loaded MTS vehicles: 2 last, 2.00 average"));
        assertTrue(report.contains("number of parked vehicles: 2"));
        assertTrue(report.contains("total attached parts: 4"));
        // Either type may come first, since the ranking rests on measured time, so the pattern
        // accepts both.
        assertTrue(report.matches("(?s).*most expensive vehicle types: (demo:car|other:bus)=.*"));
        assertTrue(report.contains("vehicle type counts: [demo:car=1, other:bus=1]"));
        assertTrue(report.contains("content pack counts: [demo=1, other=1]"));
        assertTrue(report.matches("(?s).*major MTS subsystem time: .*MTSEntity=.*VehicleF_Level=.*"));
        assertTrue(report.matches("(?s).*physics calculations per tick: VehicleF_Level samples/tick=2.00.*"));
        // After the spawns, ticks and damage, the report must show some packet traffic and some
        // tick time rather than zeros.
        assertFalse(report.contains("MTS-related packets per second: 0.00"));
        assertFalse(report.contains("total MTS vehicle tick time: 0.00 ms"));
    }

    @Test
    void parkedVehicleSleepsAfterTheDelayAndSkipsTicks() throws Exception {
        // The config must exist before the start, since it is read when the server comes up.
        Game.config(run, "ivrenderfix-server.toml", SHORT_DELAY);
        String out = server("spawn demo car 5 64 5", "/ivrenderfix serverprofile start", "tick 4",
                "/ivrenderfix serverprofile report", "tick 20", "/ivrenderfix serverprofile report", "quit");
        // This slice runs from the first report echo to the "tick 20" echo, so it holds only the
        // report taken after 4 ticks, one short of the 5-tick delay.
        String during = out.substring(out.indexOf("> /ivrenderfix serverprofile report"), out.lastIndexOf("> tick 20"));
        assertTrue(during.contains("sleeping parked vehicles: 0"));
        assertTrue(during.contains("parked wrapper ticks skipped by sleep system: 0"));
        // The last report comes after 20 more ticks, well past the delay.
        String later = after(out, "/ivrenderfix serverprofile report");
        assertTrue(later.contains("safe parked vehicles eligible for sleep: 1"));
        assertTrue(later.contains("sleeping parked vehicles: 1"));
        assertFalse(later.contains("parked wrapper ticks skipped by sleep system: 0"));
    }

    @Test
    void defaultsKeepALoneParkedVehicleAtFullRateOnAHealthyServer() throws Exception {
        // "tick 101" waits out the default 100-tick delay, so the car is eligible, yet with the
        // default allowance for vehicles at full rate it stays awake while profiled.
        String out = server("spawn demo car 5 64 5", "tick 101", "/ivrenderfix serverprofile start", "tick 20", "/ivrenderfix serverprofile stop", "quit");
        String report = after(out, "/ivrenderfix serverprofile stop");
        assertTrue(report.contains("safe parked vehicles eligible for sleep: 1"));
        assertTrue(report.contains("sleeping parked vehicles: 0"));
        assertTrue(report.contains("parked wrapper ticks skipped by sleep system: 0"));
    }

    @Test
    void runningEngineKeepsItAwakeUntilStopped() throws Exception {
        Game.config(run, "ivrenderfix-server.toml", SHORT_DELAY);
        // While the engine runs the car is not even eligible; once it is off, the next 20 ticks
        // pass the 5-tick delay and it sleeps.
        String out = server("spawn demo car 5 64 5", "engine 1 on", "/ivrenderfix serverprofile start", "tick 20", "/ivrenderfix serverprofile report",
                "engine 1 off", "tick 20", "/ivrenderfix serverprofile stop", "quit");
        String running = after(out, "/ivrenderfix serverprofile report");
        assertTrue(running.contains("safe parked vehicles eligible for sleep: 0"));
        assertTrue(running.contains("sleeping parked vehicles: 0"));
        assertTrue(after(out, "/ivrenderfix serverprofile stop").contains("sleeping parked vehicles: 1"));
    }

    @Test
    void sleepCanBeSwitchedOff() throws Exception {
        // Appending keeps the new key under the [server] header that SHORT_DELAY opens.
        Game.config(run, "ivrenderfix-server.toml", SHORT_DELAY + "parkedVehicleSleepEnabled = false\n");
        String out = server("spawn demo car 5 64 5", "/ivrenderfix serverprofile start", "tick 30", "/ivrenderfix serverprofile report", "quit");
        assertTrue(out.contains("Parked vehicle sleep enabled: false"));
        assertTrue(out.contains("sleeping parked vehicles: 0"));
        assertTrue(out.contains("parked wrapper ticks skipped by sleep system: 0"));
    }

    @Test
    void damageAndANearbyBlockWakeAndAFarBlockDoesNot() throws Exception {
        Game.config(run, "ivrenderfix-server.toml", SHORT_DELAY);
        // Three phases: damage wakes a car that had slept; a block at 100 64 100, far from the car
        // at 5 64 5, leaves it asleep; then a restarted profile sees a block at 10 64 10 wake it.
        String out = server("spawn demo car 5 64 5", "/ivrenderfix serverprofile start", "tick 20",
                "hurt 1", "tick", "/ivrenderfix serverprofile report",
                "tick 20", "place 100 64 100", "tick", "/ivrenderfix serverprofile stop",
                "/ivrenderfix serverprofile start", "tick 20", "place 10 64 10", "tick", "/ivrenderfix serverprofile report", "quit");
        // This slice ends at the far block's echo, so it holds only the report taken just after
        // the damage.
        String afterDamage = out.substring(out.indexOf("> /ivrenderfix serverprofile report"), out.indexOf("> place 100 64 100"));
        assertTrue(afterDamage.contains("sleeping parked vehicles: 0"));
        assertTrue(after(out, "/ivrenderfix serverprofile stop").contains("sleeping parked vehicles: 1"));
        assertTrue(after(out, "/ivrenderfix serverprofile report").contains("sleeping parked vehicles: 0"));
    }

    @Test
    void unloadedChunkForgetsTheVehicleAndItsReturnWakesIt() throws Exception {
        Game.config(run, "ivrenderfix-server.toml", SHORT_DELAY);
        // Chunk coordinates are block coordinates divided by 16, so chunk 0 0 holds the car at 5
        // 64 5; reloading it for only 2 ticks stays inside the 5-tick delay.
        String out = server("spawn demo car 5 64 5", "/ivrenderfix serverprofile start", "tick 20", "unload 0 0", "tick 2",
                "/ivrenderfix serverprofile report", "load 0 0", "tick 2", "/ivrenderfix serverprofile stop", "quit");
        String unloaded = after(out, "/ivrenderfix serverprofile report");
        assertTrue(unloaded.contains("number of loaded MTS vehicles: 0 last"));
        assertTrue(unloaded.contains("sleeping parked vehicles: 0"));
        // Back after the reload, the vehicle starts a new record and waits out the delay again.
        String reloaded = after(out, "/ivrenderfix serverprofile stop");
        assertTrue(reloaded.contains("number of loaded MTS vehicles: 1 last"));
        assertTrue(reloaded.contains("sleeping parked vehicles: 0"));
    }
}
