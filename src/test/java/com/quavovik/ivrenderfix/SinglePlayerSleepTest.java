/*
 * The car spawns at 100 64 100, the player's actions run, and then a 20-tick profile under a
 * 5-tick sleep delay reports how many parked vehicles sleep on the integrated server.
 */
package com.quavovik.ivrenderfix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Parked sleep on the integrated server, where the player can come near or sit in the vehicle.
 */
class SinglePlayerSleepTest {
    @TempDir
    Path run;

    private String sleepAfter(String... actions) throws Exception {
        Game.config(run, "ivrenderfix-server.toml", "[server]\nparkedVehicleSleepDelayTicks = 5\nmaximumParkedVehiclesAtFullRate = 0\n");
        // Spawn, the actions, then four fixed lines, so with no actions the script has 5 lines.
        String[] lines = new String[actions.length + 5];
        lines[0] = "spawn demo car 100 64 100";
        System.arraycopy(actions, 0, lines, 1, actions.length);
        lines[actions.length + 1] = "/ivrenderfix serverprofile start";
        lines[actions.length + 2] = "tick 20";
        lines[actions.length + 3] = "/ivrenderfix serverprofile report";
        lines[actions.length + 4] = "quit";
        String out = Game.client(run, lines);
        // Cutting at the last count lets startsWith read the number from the final report.
        return out.substring(out.lastIndexOf("sleeping parked vehicles: "));
    }

    @Test
    void farFromThePlayerItSleeps() throws Exception {
        assertTrue(sleepAfter().startsWith("sleeping parked vehicles: 1"));
    }

    @Test
    void aPlayerNearbyKeepsItAwake() throws Exception {
        // At 90 64 90 the player is about 14 blocks from the car on the ground plane.
        assertTrue(sleepAfter("move 90 64 90").startsWith("sleeping parked vehicles: 0"));
    }
}
