package com.quavovik.ivrenderfix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.quavovik.ivrenderfix.client.diagnostics.InspectionSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShapeRenderer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws the seated vehicle's original and corrected render boxes as lines, so the culling
 * padding can be seen in game. Original is red and corrected is green.
 */
public final class DebugBoundingBoxRenderer {
    private DebugBoundingBoxRenderer() {
    }

    /**
     * An empty snapshot has no boxes and draws nothing. The boxes are in world space, so the pose
     * is moved by the camera position the frame was set up with.
     */
    public static void render(RenderLevelStageEvent event, InspectionSnapshot snapshot) {
        if (snapshot.originalAabb() == null && snapshot.correctedAabb() == null) {
            return;
        }
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer lines = buffer.getBuffer(RenderType.lines());
        poseStack.pushPose();
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        drawBox(poseStack, lines, snapshot.originalAabb(), 1.0F, 0.25F, 0.25F);
        drawBox(poseStack, lines, snapshot.correctedAabb(), 0.25F, 1.0F, 0.25F);
        poseStack.popPose();
        buffer.endBatch(RenderType.lines());
    }

    private static void drawBox(PoseStack poseStack, VertexConsumer lines, AABB box, float red, float green, float blue) {
        if (box != null) {
            ShapeRenderer.renderLineBox(poseStack.last(), lines, box, red, green, blue, 1.0F);
        }
    }
}
