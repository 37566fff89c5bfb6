/* Stand-in for Immersive Vehicles/MTS (not its code): only the fields and methods ivrenderfix reads or calls, and what the stand-in host needs. */
package mcinterface261;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;

import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.entities.components.AEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

/**
 * IV's render state for the current frame, and its render call over the client world's
 * renderables.
 */
public final class InterfaceRender {
    public static PoseStack matrixStack;
    public static MultiBufferSource.BufferSource renderBuffer;
    public static Matrix4f projectionMatrix;
    public static final Point3D renderCameraOffset = new Point3D();

    private InterfaceRender() {
    }

    /**
     * IV's own path: its render forwarder, once it passes Minecraft's checks, draws both passes.
     */
    public static void renderForwarder(PoseStack poseStack, MultiBufferSource.BufferSource buffer, float partialTicks) {
        matrixStack = poseStack;
        renderBuffer = buffer;
        doRenderCall(false, partialTicks);
        doRenderCall(true, partialTicks);
    }

    /**
     * Draws every renderable the client world lists, in the solid pass or the blended one.
     */
    public static void doRenderCall(boolean blendingEnabled, float partialTicks) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        for (AEntity entity : new ArrayList<>(WrapperWorld.getWrapperFor(minecraft.level).renderableEntities)) {
            if (entity instanceof minecrafttransportsimulator.entities.instances.EntityVehicle vehicle) {
                vehicle.render(blendingEnabled, partialTicks);
            }
        }
    }
}
