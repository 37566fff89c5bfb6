/*
 * Each test runs a client script that ends in "frame" and counts the render passes printed in the
 * output. Because IV's forwarder prints one solid and one translucent pass when it draws,
 * failoverPasses subtracts one count from the other to leave only the extra solid passes. The
 * config written before each start chooses the render mode, the culling fix, recovery and the
 * debug boxes.
 */
package com.quavovik.ivrenderfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs that act while a frame is drawn: the solid failover, the debug boxes and the culling fix.
 * IV's own forwarder draws a solid and a translucent pass, so the failover's passes are the solid
 * ones beyond the translucent ones.
 */
class FrameJobsTest {
    /**
     * Without the culling fix IV's forwarder fails its distance check and draws nothing, and with
     * recovery off only the seated rules decide the failover.
     */
    private static final String SEATED_RULES_ONLY = "[client]\ncullingFix = false\nreloadRecoveryEnabled = false\n";

    @TempDir
    Path run;

    /**
     * Example: the forwarder draws one solid and one translucent pass and the failover adds one
     * solid, so 2 - 1 = 1; with the forwarder silent and one failover pass it is 1 - 0 = 1.
     */
    private static int failoverPasses(String out) {
        return Game.count(out, " solid pass") - Game.count(out, " translucent pass");
    }

    @Test
    void seatedInFirstPersonAddsASolidPassAndThirdPersonDoesNot() throws Exception {
        Game.config(run, "ivrenderfix-client.toml", SEATED_RULES_ONLY);
        String first = Game.client(run, "spawn demo car 5 64 5", "tick", "ride 1", "frame", "quit");
        assertEquals(1, Game.count(first, " solid pass"));
        // Third person with the seated rules alone gives no failover, and the forwarder fails its
        // distance check, so nothing is drawn.
        String third = Game.client(run, "spawn demo car 5 64 5", "tick", "ride 1", "camera third", "frame", "quit");
        assertTrue(third.contains("frame drew nothing"));
    }

    @Test
    void forceCompleteModelDrawsInThirdPerson() throws Exception {
        Game.config(run, "ivrenderfix-client.toml", SEATED_RULES_ONLY + "renderMode = \"FORCE_COMPLETE_MODEL\"\n");
        String out = Game.client(run, "spawn demo car 5 64 5", "tick", "ride 1", "camera third", "frame", "quit");
        assertEquals(1, Game.count(out, " solid pass"));
    }

    @Test
    void originalModeAndDisabledFixesDrawNoFailover() throws Exception {
        Game.config(run, "ivrenderfix-client.toml", "[client]\nrenderMode = \"ORIGINAL\"\n");
        String original = Game.client(run, "spawn demo car 5 64 5", "tick", "ride 1", "frame", "quit");
        assertEquals(0, failoverPasses(original));
        // The same run directory is reused, so the second start reads the overwritten config.
        Game.config(run, "ivrenderfix-client.toml", "[client]\nenabled = false\n");
        String disabled = Game.client(run, "spawn demo car 5 64 5", "tick", "ride 1", "frame", "quit");
        assertEquals(0, failoverPasses(disabled));
    }

    @Test
    void recoveryForcesTheFailoverWhileNotSeated() throws Exception {
        // With default settings the player never rides, yet recovery still adds one failover pass.
        String out = Game.client(run, "spawn demo car 5 64 5", "frame", "quit");
        assertEquals(1, failoverPasses(out));
    }

    @Test
    void vehicleMissingFromIvsRenderablesIsDrawnDirectly() throws Exception {
        Game.config(run, "ivrenderfix-client.toml", "[client]\ncullingFix = false\n");
        // Unloading and reloading the chunk leaves the car out of IV's renderables, so the single
        // solid pass with no translucent one is the direct draw.
        String out = Game.client(run, "spawn demo car 5 64 5", "tick 2", "unload 0 0", "load 0 0", "tick 2", "frame", "quit");
        assertEquals(1, Game.count(out, " solid pass"));
        assertEquals(0, Game.count(out, " translucent pass"));
    }

    @Test
    void noFailoverWithoutIv() throws Exception {
        // The version "absent" starts the client without IV installed.
        String out = Game.run("client", run, "absent", "frame", "quit");
        assertTrue(out.contains("frame drew nothing"));
    }

    @Test
    void debugBoxesShowOriginalAndPaddedBoxOnlyWhileDebugIsOn() throws Exception {
        Game.config(run, "ivrenderfix-client.toml", "[client]\ndebugBoundingBoxes = true\n");
        String on = Game.client(run, "spawn demo car 5 64 5", "tick", "ride 1", "/ivrenderfix debug", "frame", "quit");
        // Drawn relative to the camera at the seated eye, 5 65.62 5.
        assertTrue(on.contains("lines box [-1.50 -1.62 -2.50] -> [1.50 0.38 2.50] colour 1.00,0.25,0.25"));
        // The green corrected box is the red one grown by the default padding of 4 on each side:
        // -1.50 - 4 = -5.50, 0.38 + 4 = 4.38.
        assertTrue(on.contains("lines box [-5.50 -5.62 -6.50] -> [5.50 4.38 6.50] colour 0.25,1.00,0.25"));
        // The config still has debugBoundingBoxes on, but without the debug command no box is
        // drawn.
        String off = Game.client(run, "spawn demo car 5 64 5", "tick", "ride 1", "frame", "quit");
        assertFalse(off.contains("lines box"));
    }

    @Test
    void cullingFixGrowsIvBoxesAndKeepsTheForwarderInDistance() throws Exception {
        String on = Game.client(run, "spawn demo car 5 64 5", "frame", "quit");
        // With the fix, the forwarder's empty box at 0 64 0 grows by 4 to -4 60 -4 through 4 68 4,
        // and the car's box 3.50 64 3.50 to 6.50 66 6.50 grows to -0.50 60 -0.50 through 10.50 70
        // 10.50.
        assertTrue(on.matches("(?s).*culling BuilderEntityRenderForwarder #\\d+ box \\[-4.00 60.00 -4.00\\] -> \\[4.00 68.00 4.00\\] in view true, distance check passed.*"));
        assertTrue(on.matches("(?s).*culling BuilderEntityExisting #\\d+ box \\[-0.50 60.00 -0.50\\] -> \\[10.50 70.00 10.50\\].*"));
        assertTrue(on.contains(" translucent pass"));
        Game.config(run, "ivrenderfix-client.toml", "[client]\ncullingFix = false\n");
        String off = Game.client(run, "spawn demo car 5 64 5", "frame", "quit");
        // Without the fix the forwarder keeps its empty box and fails the distance check, so no
        // translucent pass appears.
        assertTrue(off.matches("(?s).*culling BuilderEntityRenderForwarder #\\d+ box \\[0.00 64.00 0.00\\] -> \\[0.00 64.00 0.00\\] in view true, distance check failed.*"));
        assertTrue(off.matches("(?s).*culling BuilderEntityExisting #\\d+ box \\[3.50 64.00 3.50\\] -> \\[6.50 66.00 6.50\\].*"));
        assertFalse(off.contains(" translucent pass"));
    }
}
