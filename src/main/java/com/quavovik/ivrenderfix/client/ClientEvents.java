/*
 * Game-bus listener that forwards NeoForge client events to the mod's components. Command
 * registration goes to the command class, and lifecycle events for levels, entities, chunks and
 * the player connection go to the recovery class. Per-tick updates go to both the state tracker
 * and recovery, and the after-opaque render stage goes to the solid failover renderer and the
 * optional debug boxes. It holds no state of its own, so a single instance is registered at
 * startup.
 */
package com.quavovik.ivrenderfix.client;

import com.quavovik.ivrenderfix.client.diagnostics.IVInspector;
import com.quavovik.ivrenderfix.config.IVRenderFixConfig;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * The handlers are instance methods, so the bus needs a registered instance rather than the class
 * itself.
 */
final class ClientEvents {
    @SubscribeEvent
    public void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        IVRenderFixCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // State tracking runs before recovery within the same post-tick event, so recovery sees
        // this tick's recorded riding, seat and camera values.
        IVRenderFixClientState.tick(minecraft);
        IVRenderFixRecovery.tick(minecraft);
    }

    @SubscribeEvent
    public void onClientLevelLoad(LevelEvent.Load event) {
        IVRenderFixRecovery.onClientLevelLoad(event);
    }

    @SubscribeEvent
    public void onClientLevelUnload(LevelEvent.Unload event) {
        IVRenderFixRecovery.onClientLevelUnload(event);
    }

    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        IVRenderFixRecovery.onEntityJoinLevel(event);
    }

    @SubscribeEvent
    public void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        IVRenderFixRecovery.onEntityLeaveLevel(event);
    }

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        IVRenderFixRecovery.onChunkLoad(event);
    }

    @SubscribeEvent
    public void onChunkUnload(ChunkEvent.Unload event) {
        IVRenderFixRecovery.onChunkUnload(event);
    }

    @SubscribeEvent
    public void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        IVRenderFixRecovery.onClientLogin(event);
    }

    @SubscribeEvent
    public void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        IVRenderFixRecovery.onClientLogout(event);
    }

    @SubscribeEvent
    public void onClientClone(ClientPlayerNetworkEvent.Clone event) {
        IVRenderFixRecovery.onClientClone(event);
    }

    @SubscribeEvent
    public void onRenderLevelStage(RenderLevelStageEvent.AfterOpaqueFeatures event) {
        // The failover is called every frame at this stage, and its own checks decide whether
        // anything is drawn.
        IVRenderFixRenderer.renderSolidFailover(event);
        // Boxes need both the runtime toggle from the debug command and the config flag. The
        // inspection snapshot is built only when both are on, so nothing is inspected per frame
        // otherwise.
        if (IVRenderFixClientState.isDebugEnabled() && IVRenderFixConfig.debugBoundingBoxes.get()) {
            DebugBoundingBoxRenderer.render(event, IVInspector.createSnapshot());
        }
    }
}
