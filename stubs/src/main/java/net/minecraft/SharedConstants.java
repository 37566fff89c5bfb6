/* Stand-in for Minecraft 26.1 (not its code): only what ivrenderfix and the stand-in host use. */
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion("26.1");

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
