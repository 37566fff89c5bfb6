/*
 * Connects NeoForge server events to command registration, the profiler and the performance
 * optimizer. The profiler is told before and after each server tick, and the optimizer after each
 * tick. Wrappers joining the level wake the optimizer for that wrapper, and wrappers leaving are
 * forgotten. Chunk unloads, level unloads and server stop clear state at growing scope. Block
 * placements and neighbour changes wake whatever lies near the changed block.
 */
package com.quavovik.ivrenderfix.server;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class ServerEvents {
	@SubscribeEvent
	public void onRegisterCommands(RegisterCommandsEvent event) {
		IVServerCommands.register(event.getDispatcher());
	}

	@SubscribeEvent
	public void onServerTickPre(ServerTickEvent.Pre event) {
		IVServerProfiler.beginServerTick();
	}

	/**
	 * endServerTick is handed the server before the optimizer's end-of-tick hook runs.
	 */
	@SubscribeEvent
	public void onServerTickPost(ServerTickEvent.Post event) {
		IVServerProfiler.endServerTick(event.getServer());
		IVServerPerformanceOptimizer.onServerTickEnd();
	}

	/**
	 * Client-side levels are skipped, and only wrappers whose class name matches exactly are
	 * woken; linked seats are not.
	 */
	@SubscribeEvent
	public void onEntityJoinLevel(EntityJoinLevelEvent event) {
		if (event.getLevel().isClientSide()) {
			return;
		}
		Entity entity = event.getEntity();
		if (IVServerReflection.isIvExistingBuilder(entity)) {
			IVServerPerformanceOptimizer.wakeWrapper(entity, "server wrapper joined level");
		}
	}

	@SubscribeEvent
	public void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
		if (event.getLevel().isClientSide()) {
			return;
		}
		if (IVServerReflection.isIvExistingBuilder(event.getEntity())) {
			IVServerPerformanceOptimizer.forgetWrapper(event.getEntity(), "server wrapper left level");
		}
	}

	/**
	 * Passes chunk coordinates from the chunk position, not block coordinates.
	 */
	@SubscribeEvent
	public void onChunkUnload(ChunkEvent.Unload event) {
		IVServerPerformanceOptimizer.forgetChunk(
				event.getLevel(),
				event.getChunk().getPos().x(),
				event.getChunk().getPos().z(),
				"chunk unload"
		);
	}

	@SubscribeEvent
	public void onLevelUnload(LevelEvent.Unload event) {
		IVServerPerformanceOptimizer.forgetLevel(event.getLevel(), "level unload");
	}

	/**
	 * The optimizer is cleared before the profiler's runtime state.
	 */
	@SubscribeEvent
	public void onServerStopping(ServerStoppingEvent event) {
		IVServerPerformanceOptimizer.clear("server stopping");
		IVServerProfiler.clearRuntimeState();
	}

	@SubscribeEvent
	public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
		wakeNearBlock(event.getLevel(), event.getPos(), "block placed near parked IV vehicle");
	}

	@SubscribeEvent
	public void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
		wakeNearBlock(event.getLevel(), event.getPos(), "neighbor block changed near parked IV vehicle");
	}

	/**
	 * Aims at the centre of the block, which is 0.5 beyond its corner, and wakes within a radius
	 * of 12 around that point.
	 */
	private static void wakeNearBlock(LevelAccessor level, BlockPos pos, String reason) {
		IVServerPerformanceOptimizer.wakeNear(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, 12.0D, reason);
	}
}
