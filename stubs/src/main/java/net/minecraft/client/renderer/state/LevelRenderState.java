/* Stand-in for Minecraft 26.1 (not its code): only what ivrenderfix and the stand-in host use. */
package net.minecraft.client.renderer.state;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
