/* Stand-in for NeoForge/FML (not its code): only what ivrenderfix and the stand-in host use. */
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.state.LevelRenderState;
import net.neoforged.bus.api.Event;

/**
 * Keeps only the pose stack and level render state given; AfterOpaqueFeatures adds nothing.
 */
public abstract class RenderLevelStageEvent extends Event {
    private final PoseStack poseStack;
    private final LevelRenderState levelRenderState;

    protected RenderLevelStageEvent(PoseStack poseStack, LevelRenderState levelRenderState) {
        this.poseStack = poseStack;
        this.levelRenderState = levelRenderState;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public LevelRenderState getLevelRenderState() {
        return levelRenderState;
    }

    public static class AfterOpaqueFeatures extends RenderLevelStageEvent {
        public AfterOpaqueFeatures(PoseStack poseStack, LevelRenderState levelRenderState) {
            super(poseStack, levelRenderState);
        }
    }
}
