/* Stand-in for Minecraft 26.1 (not its code): only what ivrenderfix and the stand-in host use. */
package net.minecraft.client.renderer.state;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Matrix4f projectionMatrix = new Matrix4f();
}
