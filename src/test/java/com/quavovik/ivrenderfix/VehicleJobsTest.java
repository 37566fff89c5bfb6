/*
 * Each test starts a single-player client in a fresh run directory, spawns IV vehicles with script
 * lines and drives the client commands against them. Vehicle targets come from riding, looking at
 * or standing near a car, and the tests check which source was chosen. Recovery work is scheduled
 * when a wrapper joins and done on later ticks, so scripts tick between commands and inspect
 * before and after. Chunk reloads and dimension changes show how the recovery caches are armed and
 * cleared.
 */
package com.quavovik.ivrenderfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Client jobs on IV vehicles in single player: the ride log, inspect, refresh, refreshall and
 * reload recovery.
 */
class VehicleJobsTest {
    @TempDir
    Path run;

    @Test
    void rideLogShowsEnterSeatCameraAndExitWhileDebugIsOn() throws Exception {
        String out = Game.client(run, "/ivrenderfix debug", "spawn demo car 5 64 5", "tick", "ride 1", "tick",
                "camera hood", "tick", "/ivrenderfix inspect", "dismount", "tick", "quit");
        // "Spawned vehicle 1 demo:car " is 27 characters long, so the rest of that line is the
        // vehicle UUID.
        String uuid = out.substring(out.indexOf("Spawned vehicle 1 demo:car ") + 27).lines().findFirst().orElseThrow();
        assertTrue(out.contains("IV render state: player entered IV vehicle " + uuid + "."));
        assertTrue(out.contains("IV render state: active seat changed to PartSeat controller=true."));
        assertTrue(out.contains("IV render state: active camera changed to hood."));
        assertTrue(out.contains("active custom IV camera: hood"));
        assertTrue(out.contains("IV render state: player exited IV vehicle " + uuid + "."));
    }

    @Test
    void rideLogIsQuietWithDebugOff() throws Exception {
        String out = Game.client(run, "spawn demo car 5 64 5", "tick", "ride 1", "tick", "quit");
        assertFalse(out.contains("IV render state:"));
    }

    @Test
    void inspectDescribesTheSeatedVehicle() throws Exception {
        Game.demoPack(run);
        String out = Game.client(run, "spawn demo car 5 64 5", "tick 2", "ride 1", "/ivrenderfix inspect", "quit");
        assertTrue(out.contains("riding IV vehicle: true"));
        assertTrue(out.contains("vehicle pack ID: demo"));
        assertTrue(out.contains("vehicle system name: car"));
        assertTrue(out.contains("wrapper entity type: mcinterface261.BuilderEntityLinkedSeat"));
        // The corrected box is the original grown by the default padding of 4: 3.50 - 4 = -0.50
        // and 7.50 + 4 = 11.50.
        assertTrue(out.contains("original render bounding box: [3.50 64.00 2.50] -> [6.50 66.00 7.50]"));
        assertTrue(out.contains("corrected render bounding box: [-0.50 60.00 -1.50] -> [10.50 70.00 11.50]"));
        assertTrue(out.contains("visible components: 3"));
        assertTrue(out.contains("visible attached parts: 2"));
        assertTrue(out.contains("vehicle target source: local player riding IV wrapper"));
        assertTrue(out.contains("vehicle content owner pack version: 1.2.3"));
        assertTrue(out.contains("unusual or unsupported render behaviour: none detected; normal MTS render pipeline"));
    }

    @Test
    void inspectWhenNotSeatedSaysSo() throws Exception {
        String out = Game.client(run, "/ivrenderfix inspect", "quit");
        assertTrue(out.contains("riding IV vehicle: false"));
        assertTrue(out.contains("main model render check: not seated"));
        assertTrue(out.contains("vehicle target: none found; sit in, look at, or stand near a loaded IV vehicle"));
        assertTrue(out.contains("issue appears to come from: local player is not riding an IV linked seat"));
    }

    @Test
    void refreshTakesTheRiddenTheNearestOrTheLookedAtVehicleAndSaysWhenThereIsNone() throws Exception {
        // Riding picks the ridden car; standing at 10 64 10 picks the nearest; at 100 64 100
        // nothing is found; and "look 1" aims the crosshair at the car.
        String out = Game.client(run, "spawn demo car 5 64 5", "ride 1", "/ivrenderfix refresh",
                "move 10 64 10", "/ivrenderfix refresh", "move 100 64 100", "/ivrenderfix refresh", "look 1", "/ivrenderfix refresh", "quit");
        String uuid = out.substring(out.indexOf("Spawned vehicle 1 demo:car ") + 27).lines().findFirst().orElseThrow();
        assertTrue(out.contains("target source: local player riding IV wrapper"));
        assertTrue(out.contains("target source: nearest loaded IV wrapper"));
        assertTrue(out.contains("cache invalidation reason: none after successful refresh"));
        assertTrue(out.contains("target: none found; sit in, look at, or stand near a loaded IV vehicle"));
        assertTrue(out.contains("result: no IV client render state changed"));
        // Searching only after the look echo ties the crosshair source to this car's UUID.
        assertTrue(out.substring(out.indexOf("> look 1")).matches("(?s).*target source: crosshair entity.*vehicle UUID: " + uuid + ".*"));
    }

    @Test
    void refreshAllCountsUniqueVehicles() throws Exception {
        // The car and the bus are far apart, so both are found by a scan rather than by distance,
        // and the 4 wrappers reduce to 2 vehicles.
        String out = Game.client(run, "spawn demo car 5 64 5", "spawn demo bus 300 64 300", "/ivrenderfix refreshall", "quit");
        assertTrue(out.contains("IV wrappers scanned: 4"));
        assertTrue(out.contains("unique IV vehicles refreshed: 2"));
        assertTrue(out.contains("refreshall rebuilt client render state for 2 unique IV vehicles from 4 wrappers."));
    }

    @Test
    void joinedWrapperIsScheduledAndInitializedOnALaterTick() throws Exception {
        // The first inspect comes before any tick, while recovery is still pending; after 2 ticks
        // it reports the car as initialized.
        String out = Game.client(run, "/ivrenderfix debug", "spawn demo car 5 64 5", "/ivrenderfix inspect", "tick 2", "/ivrenderfix inspect", "quit");
        assertTrue(out.contains("Scheduled render recovery for "));
        assertTrue(out.contains("client initialization state: pending local render reinitialization"));
        assertTrue(out.contains("client initialization state: initialized locally after entity added to client level (5 refresh operations)"));
    }

    @Test
    void recoveryGivesUpWhenTheVehicleNeverBecomesRenderable() throws Exception {
        // A limit of 2 retries: after 3 ticks inspect shows one retry, and the 2 further ticks end
        // in exactly one give-up message.
        Game.config(run, "ivrenderfix-client.toml", "[client]\nentityReinitializeRetries = 2\n");
        String out = Game.client(run, "spawn demo car 5 64 5 NONE", "tick 3", "/ivrenderfix inspect", "tick 2", "quit");
        assertTrue(out.contains("client initialization state: waiting for renderable IV model definition"));
        assertTrue(out.contains("current retry count: 1"));
        assertEquals(1, Game.count(out, "Render recovery gave up for "));
        assertTrue(out.contains("after 2 attempts: failed after 2 retries."));
    }

    @Test
    void chunkReloadInvalidatesAndArmsTheDirectRenderFallback() throws Exception {
        String out = Game.client(run, "spawn demo car 5 64 5", "tick 2", "/ivrenderfix status", "/ivrenderfix inspect",
                "unload 0 0", "load 0 0", "tick 2", "/ivrenderfix status", "/ivrenderfix inspect", "quit");
        // Splitting at the unload echo separates the state before the chunk reload from the state
        // after it.
        String before = out.substring(0, out.indexOf("> unload"));
        String after = out.substring(out.indexOf("> unload"));
        assertTrue(before.contains("persistent direct render: 0,"));
        assertTrue(before.contains("previously unloaded: false"));
        assertTrue(after.contains("persistent direct render: 1,"));
        assertTrue(after.contains("previously unloaded: true"));
        assertTrue(after.contains("chunk-unload 0,0"));
        assertTrue(after.contains("last entity-remove event: "));
        assertFalse(after.contains("last entity-remove event: none"));
        assertTrue(after.contains("loaded vehicle missing IV renderable registry entry: true"));
    }

    @Test
    void dimensionChangeClearsTheCachesAndTheReturnBringsTheVehicleBack() throws Exception {
        // Debug is on so the cache-clearing message is printed when the client leaves the
        // overworld.
        String out = Game.client(run, "/ivrenderfix debug", "spawn demo car 5 64 5", "tick", "dimension minecraft:the_nether", "/ivrenderfix status",
                "tick 2", "dimension minecraft:overworld", "tick 5", "/ivrenderfix refreshall", "frame", "quit");
        assertTrue(out.contains("Cleared 1 recovery cache records because client level unload/world change."));
        assertTrue(out.contains("records: 0, pending: 0, persistent direct render: 0"));
        // Back in the overworld, the car comes back as a new client copy.
        assertTrue(out.contains("IV wrappers scanned: 2\nunique IV vehicles refreshed: 1"));
        // Looking only after the frame echo ties the IV draw to the frame taken after the return.
        assertTrue(out.substring(out.indexOf("> frame")).contains("IV drew demo:car"));
    }
}
