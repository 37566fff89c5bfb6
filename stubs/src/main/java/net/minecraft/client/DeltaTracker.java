/* Stand-in for Minecraft 26.1 (not its code): only what ivrenderfix and the stand-in host use. */
package net.minecraft.client;

/**
 * The host draws frames between ticks, never part way, so the partial tick is always whole.
 */
public class DeltaTracker {
    public float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame) {
        return 1.0F;
    }
}
