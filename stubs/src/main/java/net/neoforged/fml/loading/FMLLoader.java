/* Stand-in for NeoForge/FML (not its code): only what ivrenderfix and the stand-in host use. */
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLLoader {
    private static FMLLoader current;
    private final Dist dist;

    private FMLLoader(Dist dist) {
        this.dist = dist;
    }

    public static void start(Dist dist) {
        current = new FMLLoader(dist);
    }

    public static FMLLoader getCurrent() {
        return current;
    }

    public Dist getDist() {
        return dist;
    }
}
