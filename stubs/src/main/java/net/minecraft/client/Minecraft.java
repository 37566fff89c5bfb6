/* Stand-in for Minecraft 26.1 (not its code): only what ivrenderfix and the stand-in host use. */
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.world.phys.HitResult;

/**
 * Keeps a few client fields; unlike the game's client, it takes no arguments and starts nothing.
 */
public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public ClientLevel level;
    public LocalPlayer player;
    public HitResult hitResult;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final DeltaTracker deltaTracker = new DeltaTracker();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }
}
