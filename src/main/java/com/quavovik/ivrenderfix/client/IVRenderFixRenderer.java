/*
 * Invokes Immersive Vehicles rendering through the runtime bridge at the after-opaque level stage,
 * gated by config, riding and recovery state. The event overload reads camera position and
 * projection from the level render state, and the other overload takes the main camera position.
 * Both feed one private path. That path hands frame state to the runtime and calls the interface
 * render. It then draws loaded vehicles missing from the registry and those that recovery lists
 * for persistent direct rendering, and reports the outcome to recovery.
 */
package com.quavovik.ivrenderfix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.quavovik.ivrenderfix.config.IVRenderFixConfig;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class IVRenderFixRenderer {
    /**
     * Lets only the first failure log a stack trace; every later failure is recorded only as a
     * recovery note.
     */
    private static boolean warnedRenderFailure;

    private IVRenderFixRenderer() {
    }

    public static void renderSolidFailover(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 cameraPosition = event.getLevelRenderState().cameraRenderState.pos;
        Matrix4f projection = event.getLevelRenderState().cameraRenderState.projectionMatrix;
        float partialTicks = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        renderSolidFailover(
                event.getPoseStack(),
                partialTicks,
                projection,
                minecraft.renderBuffers(),
                cameraPosition);
    }

    public static void renderSolidFailover(PoseStack poseStack, float partialTicks, Matrix4f projection, RenderBuffers renderBuffers) {
        Minecraft minecraft = Minecraft.getInstance();
        renderSolidFailover(
                poseStack,
                partialTicks,
                projection,
                renderBuffers,
                minecraft.gameRenderer.getMainCamera().position());
    }

    private static void renderSolidFailover(
            PoseStack poseStack,
            float partialTicks,
            Matrix4f projection,
            RenderBuffers renderBuffers,
            Vec3 cameraPosition) {
        if (!shouldRenderSolidFailover()) {
            return;
        }

        MultiBufferSource.BufferSource buffer = renderBuffers.bufferSource();
        // Reflective and runtime exceptions from the bridge are caught here instead of propagating
        // out of the render event, and each one is noted to recovery.
        try {
            IVRuntime.setInterfaceRenderFrameState(poseStack, buffer, projection, cameraPosition);
            IVRuntime.invokeInterfaceRender(false, partialTicks);
            // The same set is passed to both direct render calls, so the second call receives any
            // identities the first one added.
            Set<Integer> renderedIdentities = new HashSet<>();
            int directFallbackCount = IVRuntime.renderLoadedIvVehiclesMissingFromRegistry(false, partialTicks, renderedIdentities);
            int persistentDirectCount = IVRuntime.renderLoadedIvVehiclesByUuid(
                    IVRenderFixRecovery.persistentDirectRenderVehicleUuids(),
                    false,
                    false,
                    partialTicks,
                    renderedIdentities);
            IVRuntime.noteForcedSolidPass();
            // Both counts go into the note. For example, two fallback vehicles and none persistent
            // give "direct missing-registry renderables=2, persistent direct renderables=0".
            IVRenderFixRecovery.noteRenderDecision(true, "solid failover invoked; direct missing-registry renderables=" + directFallbackCount + ", persistent direct renderables=" + persistentDirectCount);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            IVRenderFixRecovery.noteRenderDecision(false, "solid failover failed: " + exception.getClass().getSimpleName());
            if (!warnedRenderFailure) {
                warnedRenderFailure = true;
                ClientInit.LOGGER.warn("Unable to invoke IV solid render failover. The original renderer will continue unchanged.", exception);
            }
        }
    }

    /**
     * Checks run in this order: the config master switch, the mod being loaded, then recovery
     * forcing, which bypasses every first-person check. Otherwise the player must ride an IV seat
     * with the first-person fix on. FORCE_COMPLETE_MODEL then needs only
     * forceRenderOccupiedVehicle. NORMAL also needs body rendering and the first-person camera,
     * and any other mode returns false. Example: NORMAL in third person returns false unless
     * recovery is forcing.
     */
    private static boolean shouldRenderSolidFailover() {
        if (!IVRenderFixConfig.fixesEnabled()) {
            return false;
        }
        if (!IVRuntime.isImmersiveVehiclesLoaded()) {
            return false;
        }
        if (IVRenderFixRecovery.shouldForceRenderDuringRecovery()) {
            return true;
        }
        if (!IVRenderFixConfig.firstPersonRenderFix.get() || !IVRuntime.isLocalPlayerRidingIvSeat()) {
            return false;
        }

        IVRenderFixConfig.RenderMode mode = IVRenderFixConfig.renderMode.get();
        if (mode == IVRenderFixConfig.RenderMode.FORCE_COMPLETE_MODEL) {
            return IVRenderFixConfig.forceRenderOccupiedVehicle.get();
        }

        Minecraft minecraft = Minecraft.getInstance();
        return mode == IVRenderFixConfig.RenderMode.NORMAL
                && IVRenderFixConfig.forceRenderOccupiedVehicle.get()
                && IVRenderFixConfig.renderVehicleBodyInFirstPerson.get()
                && minecraft.options.getCameraType() == CameraType.FIRST_PERSON;
    }
}
