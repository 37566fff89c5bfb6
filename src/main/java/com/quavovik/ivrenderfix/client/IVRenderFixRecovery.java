/*
 * Keeps client-side recovery records for Immersive Vehicles wrapper entities, keyed by client
 * dimension and vehicle UUID, and drives local render-state rebuilds from NeoForge events. An
 * entity joining the client level creates or updates a record and can queue a delayed
 * reinitialization, which tick() retries until it succeeds or runs out of attempts. Entity removal
 * and chunk unload invalidate records, and world, login, logout, clone or dimension changes wipe
 * all state through clearAll. tick() also rescans the renderable registry and re-arms a short
 * force-render window; shouldForceRenderDuringRecovery reads that window together with the pending
 * and persistent maps. The refresh, refreshall and inspect entry points turn the same records into
 * text lines. All state lives in static fields with no locking, and every method shown reads or
 * writes it directly.
 */
package com.quavovik.ivrenderfix.client;

import com.quavovik.ivrenderfix.config.IVRenderFixConfig;

import java.lang.ref.WeakReference;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Static-only holder with no instances; every entry point is a static method called by event
 * listeners, the client tick, commands or render code.
 */
public final class IVRenderFixRecovery {
    /**
     * Each arming sets forceRenderUntilMillis to now + 3000, so forced rendering lasts 3 seconds
     * past the latest arming unless another trigger keeps it on.
     */
    private static final int RECOVERY_RENDER_WINDOW_MILLIS = 3000;
    /**
     * Pruning does nothing until there are more than 256 records, and then it aims for 128, which
     * is half of this value.
     */
    private static final int MAX_DIAGNOSTIC_RECORDS = 256;
    /**
     * Squared distance so it can be compared directly with distanceToSqr without a square root: 18
     * * 18 = 324.
     */
    private static final double TARGET_FALLBACK_RANGE_SQR = 18.0D * 18.0D;

    /**
     * Insertion-ordered, so pruneOldDiagnostics visits and drops the oldest records first.
     */
    private static final Map<VehicleKey, VehicleRecord> records = new LinkedHashMap<>();
    /**
     * Holds at most one entry per vehicle key; scheduling again replaces the entry and restarts
     * its attempt count.
     */
    private static final Map<VehicleKey, PendingReinit> pendingReinitializations = new LinkedHashMap<>();
    /**
     * The value is a timestamp plus a reason. A non-empty map keeps force-render on and makes tick
     * rescan the registry every tick.
     */
    private static final Map<VehicleKey, String> persistentDirectRenderVehicles = new LinkedHashMap<>();
    /**
     * Markers are stored whether or not a matching record exists yet, so records created later can
     * pick up earlier chunk events; only clearAll empties this map.
     */
    private static final Map<ChunkKey, ChunkMarkers> chunkMarkers = new LinkedHashMap<>();

    /**
     * An empty string means no dimension has been seen since start or the last clearAll, so tick
     * does not treat the first dimension it sees as a change.
     */
    private static String lastDimension = "";
    /**
     * Integer.MIN_VALUE marks "no previous position", which suppresses the long-distance check on
     * the first tick.
     */
    private static int lastPlayerChunkX = Integer.MIN_VALUE;
    private static int lastPlayerChunkZ = Integer.MIN_VALUE;
    /**
     * A value of 0 or any past time means the window is closed.
     */
    private static long forceRenderUntilMillis = 0L;
    private static String globalLastRenderDecision = "none";
    /**
     * Cached result of the last registry scan; it is reused between scans when the cooldown is
     * running.
     */
    private static boolean loadedVehicleMissingRenderableRegistry;
    /**
     * Counted down once per tick in tick(); reaching zero triggers another registry scan.
     */
    private static int renderRegistryScanCooldown;

    private IVRenderFixRecovery() {
    }

    /**
     * The level check limits clearing to the client's own level, so loads of other levels reaching
     * this handler do not wipe records.
     */
    public static void onClientLevelLoad(LevelEvent.Load event) {
        if (isClientLevel(event.getLevel())) {
            if (IVRenderFixConfig.clearCachesOnWorldChange.get()) {
                clearAll("client level load/world change");
            }
        }
    }

    public static void onClientLevelUnload(LevelEvent.Unload event) {
        if (isClientLevel(event.getLevel())) {
            if (IVRenderFixConfig.clearCachesOnWorldChange.get()) {
                clearAll("client level unload/world change");
            }
        }
    }

    /**
     * Login, logout and clone each clear all records when clearing on world change is enabled,
     * with no level check, because these events belong only to the local client player.
     */
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        if (IVRenderFixConfig.clearCachesOnWorldChange.get()) {
            clearAll("client login");
        }
    }

    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        if (IVRenderFixConfig.clearCachesOnWorldChange.get()) {
            clearAll("client logout");
        }
    }

    public static void onClientClone(ClientPlayerNetworkEvent.Clone event) {
        if (IVRenderFixConfig.clearCachesOnWorldChange.get()) {
            clearAll("client player clone/dimension change");
        }
    }

    /**
     * Only builders and linked seats are tracked. The record is created or updated before
     * scheduling so that scheduleReinitialize finds the same key and instance.
     */
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!IVRenderFixConfig.reloadRecoveryEnabled.get() || !isClientLevel(event.getLevel())) {
            return;
        }

        Entity entity = event.getEntity();
        if (!isRecoverableWrapper(entity)) {
            return;
        }

        VehicleRecord record = recordForWrapper(entity, "entity-add", true);
        record.lastEntityAddEvent = eventText("entity-add", entity);
        record.clientInitializationState = "scheduled after client wrapper add";

        if (IVRenderFixConfig.forceRenderStateRefreshOnEntityAdd.get()) {
            scheduleReinitialize(entity, "entity added to client level", false);
        }
    }

    /**
     * The record is kept for diagnostics but loses its pending retry, its persistent fallback
     * marker and its live references, which makes it eligible for pruning.
     */
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (!IVRenderFixConfig.reloadRecoveryEnabled.get() || !isClientLevel(event.getLevel())) {
            return;
        }

        Entity entity = event.getEntity();
        if (!isRecoverableWrapper(entity)) {
            return;
        }

        // recordForWrapper also refreshes the chunk, identity and part fields from the leaving
        // entity before the record is invalidated.
        VehicleRecord record = recordForWrapper(entity, "entity-remove", false);
        record.lastEntityRemoveEvent = eventText("entity-remove", entity);
        invalidateRecord(record, "wrapper removed from client level");
        pendingReinitializations.remove(record.key);
        persistentDirectRenderVehicles.remove(record.key);
        record.pendingReinitialization = false;
        // With both references emptied, a later tryReinitialize has to find the vehicle again by
        // scanning loaded builders.
        clearWeakReferences(record);
    }

    /**
     * The marker is keyed by the current client dimension and the chunk coordinates. The loop
     * stamps only records whose last known chunk matches; records whose chunk is still the
     * MIN_VALUE default never match a real chunk.
     */
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!IVRenderFixConfig.reloadRecoveryEnabled.get() || !isClientLevel(event.getLevel())) {
            return;
        }

        int chunkX = event.getChunk().getPos().x();
        int chunkZ = event.getChunk().getPos().z();
        ChunkKey key = new ChunkKey(IVRuntime.getClientDimensionId(), chunkX, chunkZ);
        ChunkMarkers markers = chunkMarkers.computeIfAbsent(key, ignored -> new ChunkMarkers());
        markers.lastLoad = timeText() + " chunk-load " + chunkX + "," + chunkZ;

        for (VehicleRecord record : records.values()) {
            if (record.chunkX == chunkX && record.chunkZ == chunkZ && record.key.dimension.equals(key.dimension)) {
                record.lastChunkLoadEvent = markers.lastLoad;
            }
        }
        pruneOldDiagnostics();
    }

    /**
     * The unload marker is written before the config check, so diagnostics show unloads even when
     * clearing on chunk unload is turned off.
     */
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!IVRenderFixConfig.reloadRecoveryEnabled.get() || !isClientLevel(event.getLevel())) {
            return;
        }

        int chunkX = event.getChunk().getPos().x();
        int chunkZ = event.getChunk().getPos().z();
        ChunkKey key = new ChunkKey(IVRuntime.getClientDimensionId(), chunkX, chunkZ);
        ChunkMarkers markers = chunkMarkers.computeIfAbsent(key, ignored -> new ChunkMarkers());
        markers.lastUnload = timeText() + " chunk-unload " + chunkX + "," + chunkZ;

        if (!IVRenderFixConfig.clearCachesOnChunkUnload.get()) {
            return;
        }

        // Each record in the unloaded chunk gets the same teardown as an entity leave:
        // invalidated, references dropped, pending retry and persistent fallback removed. The
        // record stays in the map while the loop runs over it.
        for (VehicleRecord record : records.values()) {
            if (record.chunkX == chunkX && record.chunkZ == chunkZ && record.key.dimension.equals(key.dimension)) {
                record.lastChunkUnloadEvent = markers.lastUnload;
                invalidateRecord(record, "chunk unload " + chunkX + "," + chunkZ);
                clearWeakReferences(record);
                pendingReinitializations.remove(record.key);
                persistentDirectRenderVehicles.remove(record.key);
                record.pendingReinitialization = false;
            }
        }
        pruneOldDiagnostics();
    }

    /**
     * Per-tick driver. The order is: handle a missing level or player, detect a dimension change,
     * track player movement, rescan the registry and arm force-render, then advance pending
     * retries.
     */
    public static void tick(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null) {
            // Clears only when there is something to clear, so ticks spent without a level do not
            // reset the diagnostic text over and over.
            if (IVRenderFixConfig.clearCachesOnWorldChange.get() && (!records.isEmpty() || !pendingReinitializations.isEmpty())) {
                clearAll("client level/player unavailable");
            }
            return;
        }

        String dimension = IVRuntime.getClientDimensionId();
        // Because clearAll resets lastDimension to "", the line after it immediately stores the
        // new dimension, and the next tick sees no change.
        if (!"".equals(lastDimension) && !lastDimension.equals(dimension) && IVRenderFixConfig.clearCachesOnWorldChange.get()) {
            clearAll("dimension changed from " + lastDimension + " to " + dimension);
        }
        lastDimension = dimension;

        int playerChunkX = IVRuntime.currentPlayerChunkX();
        int playerChunkZ = IVRuntime.currentPlayerChunkZ();
        // This changes only the diagnostic text. For example, a move from chunk 0,0 to 10,0
        // differs by 10 > 8 on X and sets the message, while a move to 8,8 does not.
        if (lastPlayerChunkX != Integer.MIN_VALUE && (Math.abs(playerChunkX - lastPlayerChunkX) > 8 || Math.abs(playerChunkZ - lastPlayerChunkZ) > 8)) {
            globalLastRenderDecision = timeText() + " player moved a long distance; waiting for entity/chunk reload events";
        }
        lastPlayerChunkX = playerChunkX;
        lastPlayerChunkZ = playerChunkZ;

        // Rescan the renderable registry when the cooldown runs out or while recovery is active.
        if (!IVRenderFixConfig.clientPerformanceEnabled.get()
                || renderRegistryScanCooldown-- <= 0
                || hasPendingRecovery()
                || !persistentDirectRenderVehicles.isEmpty()) {
            // The cooldown is compared before it is decremented. With an interval of 20, a scan
            // sets it to 20, the next ticks see 20 down to 1, and the 21st tick sees 0 and scans
            // again. When the optimizer is off, the condition short-circuits before the decrement
            // and a scan runs every tick; pending or persistent recovery also forces a scan.
            loadedVehicleMissingRenderableRegistry = IVRuntime.hasLoadedIvVehicleMissingRenderableRegistry();
            renderRegistryScanCooldown = Math.max(1, IVRenderFixConfig.renderRegistryScanIntervalTicks.get());
        }
        // While the cached flag stays true, the window is pushed forward every tick, so
        // force-render stays on until a scan returns false and for 3 seconds after that.
        if (loadedVehicleMissingRenderableRegistry) {
            forceRenderUntilMillis = System.currentTimeMillis() + RECOVERY_RENDER_WINDOW_MILLIS;
            globalLastRenderDecision = timeText() + " IV wrapper vehicle missing from renderableEntities; direct local render fallback armed";
        }

        if (!IVRenderFixConfig.reloadRecoveryEnabled.get() || pendingReinitializations.isEmpty()) {
            return;
        }

        // An explicit iterator is used so entries can be removed safely in the middle of the loop.
        Iterator<Map.Entry<VehicleKey, PendingReinit>> iterator = pendingReinitializations.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<VehicleKey, PendingReinit> entry = iterator.next();
            PendingReinit pending = entry.getValue();
            VehicleRecord record = records.get(entry.getKey());
            if (record == null) {
                iterator.remove();
                continue;
            }

            // With a delay of D, the entry waits D ticks and tries on tick D + 1 after scheduling.
            // A delay of 0 tries on the very next tick.
            if (pending.ticksUntilNextAttempt > 0) {
                pending.ticksUntilNextAttempt--;
                continue;
            }

            // The attempt is counted before it runs, so retryCount includes the attempt that
            // finally succeeds.
            pending.attempts++;
            record.retryCount = pending.attempts;
            if (tryReinitialize(record, pending.reason, pending.manual)) {
                iterator.remove();
                record.pendingReinitialization = false;
                // tryReinitialize may have added the persistent marker, so the record's copy of
                // that flag is synced again here.
                updatePersistentDirectRenderRecord(record);
                continue;
            }

            // For example, with 3 retries and a delay of 5, attempts run on ticks 6, 12 and 18
            // after scheduling. The third failure removes the entry and logs a warning.
            if (pending.attempts >= pending.maxRetries) {
                iterator.remove();
                record.pendingReinitialization = false;
                record.clientInitializationState = "failed after " + pending.attempts + " retries";
                ClientInit.LOGGER.warn("[IV Render Fix] Render recovery gave up for {} in {} after {} attempts: {}.",
                        record.vehicleUuid, record.key.dimension, pending.attempts, record.clientInitializationState);
            } else {
                pending.ticksUntilNextAttempt = pending.delayTicks;
            }
        }
    }

    public static boolean hasPendingRecovery() {
        return !pendingReinitializations.isEmpty();
    }

    /**
     * Needs both the recovery config and a loaded IV runtime. After that, any one of a pending
     * retry, the missing-registry flag, a persistent fallback or an open time window turns forced
     * rendering on.
     */
    public static boolean shouldForceRenderDuringRecovery() {
        return IVRenderFixConfig.reloadRecoveryEnabled.get()
                && IVRuntime.isImmersiveVehiclesLoaded()
                && (hasPendingRecovery()
                || loadedVehicleMissingRenderableRegistry
                || !persistentDirectRenderVehicles.isEmpty()
                || System.currentTimeMillis() < forceRenderUntilMillis);
    }

    /**
     * Keys from other dimensions are skipped. Returns a new insertion-ordered set of IV UUID
     * strings; these can also be "wrapper:"-prefixed fallbacks.
     */
    public static Set<String> persistentDirectRenderVehicleUuids() {
        Set<String> uuids = new LinkedHashSet<>();
        String dimension = IVRuntime.getClientDimensionId();
        for (VehicleKey key : persistentDirectRenderVehicles.keySet()) {
            if (key.dimension.equals(dimension)) {
                uuids.add(key.uuid);
            }
        }
        return uuids;
    }

    /**
     * Always updates the global decision. The same text is also stored on the current target's
     * record, and recordForWrapper creates that record if it does not exist yet. When there is no
     * riding or crosshair target, findCurrentTarget scans the loaded builders on every call.
     */
    public static void noteRenderDecision(boolean rendered, String reason) {
        String decision = timeText() + " " + (rendered ? "rendered" : "skipped") + ": " + reason;
        globalLastRenderDecision = decision;

        TargetContext target = findCurrentTarget();
        if (target != null) {
            VehicleRecord record = recordForWrapper(target.wrapper, "render-decision", false);
            record.lastRenderDecision = decision;
        }
    }

    /**
     * Runs a manual refresh right away on the riding, crosshair or nearest wrapper and returns
     * lines for display. It returns early without touching any state when no target is found.
     */
    public static List<String> refreshCurrentTarget() {
        List<String> lines = new ArrayList<>();
        lines.add("IV Render Fix refresh");

        TargetContext target = findCurrentTarget();
        if (target == null) {
            lines.add("target: none found; sit in, look at, or stand near a loaded IV vehicle");
            lines.add("result: no IV client render state changed");
            return lines;
        }

        VehicleRecord record = refreshWrapperNow(target.wrapper, "manual /ivrenderfix refresh via " + target.source, true);
        lines.add("target source: " + target.source);
        appendRecordLines(lines, record);
        return lines;
    }

    /**
     * A builder and its seats resolve to the same key, so the key set removes duplicates. That is
     * why the number of wrappers scanned can be larger than the number of unique vehicles
     * refreshed.
     */
    public static List<String> refreshAllLoaded() {
        List<String> lines = new ArrayList<>();
        lines.add("IV Render Fix refreshall");

        Set<VehicleKey> refreshed = new LinkedHashSet<>();
        int wrappersSeen = 0;
        for (Entity wrapper : IVRuntime.getLoadedIvBuilderEntities()) {
            if (!isRecoverableWrapper(wrapper)) {
                continue;
            }
            wrappersSeen++;
            VehicleRecord record = refreshWrapperNow(wrapper, "manual /ivrenderfix refreshall", true);
            refreshed.add(record.key);
        }

        lines.add("IV wrappers scanned: " + wrappersSeen);
        lines.add("unique IV vehicles refreshed: " + refreshed.size());
        lines.add("non-IV entities affected: 0");
        lines.add("server data modified: false");
        ClientInit.LOGGER.info("[IV Render Fix] refreshall rebuilt client render state for {} unique IV vehicles from {} wrappers.",
                refreshed.size(), wrappersSeen);
        return lines;
    }

    /**
     * Reading diagnostics for a target can still create a record for it and overwrite its stored
     * identities and chunk with live values.
     */
    public static List<String> inspectCurrentTargetLines() {
        List<String> lines = new ArrayList<>();
        lines.add("reload recovery diagnostics:");
        lines.add("current dimension: " + IVRuntime.getClientDimensionId());
        lines.add("current chunk coordinates: " + chunkText(IVRuntime.currentPlayerChunkX(), IVRuntime.currentPlayerChunkZ()));
        lines.add("active recovery records: " + records.size());
        lines.add("pending recovery attempts: " + pendingReinitializations.size());
        lines.add("loaded vehicle missing IV renderable registry entry: " + loadedVehicleMissingRenderableRegistry);
        lines.add("persistent direct render vehicles: " + persistentDirectRenderVehicles.size());

        TargetContext target = findCurrentTarget();
        if (target == null) {
            lines.add("vehicle target: none found; sit in, look at, or stand near a loaded IV vehicle");
            lines.add("last render decision: " + globalLastRenderDecision);
            return lines;
        }

        lines.add("vehicle target source: " + target.source);
        VehicleRecord record = recordForWrapper(target.wrapper, "inspect", false);
        updateRecordFromWrapper(record, target.wrapper, IVRuntime.getVehicleFromWrapper(target.wrapper));
        appendRecordLines(lines, record);
        return lines;
    }

    /**
     * Returns the IV vehicle object behind the current target, or null when there is no target.
     */
    public static Object currentTargetVehicle() {
        TargetContext target = findCurrentTarget();
        return target == null ? null : IVRuntime.getVehicleFromWrapper(target.wrapper);
    }

    public static String recoverySummary() {
        return "reload recovery enabled: " + IVRenderFixConfig.reloadRecoveryEnabled.get()
                + ", client performance optimizer: " + IVRenderFixConfig.clientPerformanceEnabled.get()
                + ", render registry scan interval ticks: " + IVRenderFixConfig.renderRegistryScanIntervalTicks.get()
                + ", records: " + records.size()
                + ", pending: " + pendingReinitializations.size()
                + ", persistent direct render: " + persistentDirectRenderVehicles.size()
                + ", clear on chunk unload: " + IVRenderFixConfig.clearCachesOnChunkUnload.get()
                + ", clear on world change: " + IVRenderFixConfig.clearCachesOnWorldChange.get();
    }

    /**
     * The queued retry is cancelled first so tick cannot also retry this vehicle. The persistent
     * fallback and the 3-second window are armed even when tryReinitialize fails, so the vehicle
     * keeps rendering directly.
     */
    private static VehicleRecord refreshWrapperNow(Entity wrapper, String reason, boolean manual) {
        VehicleRecord record = recordForWrapper(wrapper, reason, false);
        record.pendingReinitialization = false;
        pendingReinitializations.remove(record.key);
        invalidateRecord(record, reason);
        tryReinitialize(record, reason, manual);
        markPersistentDirectRender(record, reason);
        forceRenderUntilMillis = System.currentTimeMillis() + RECOVERY_RENDER_WINDOW_MILLIS;
        return record;
    }

    /**
     * The initial wait and the retry delay both come from the same config value, clamped to at
     * least 0. The retry count is clamped to at least 1, so every scheduled entry gets at least
     * one attempt.
     */
    private static void scheduleReinitialize(Entity wrapper, String reason, boolean manual) {
        VehicleRecord record = recordForWrapper(wrapper, reason, false);
        PendingReinit pending = new PendingReinit(record.key,
                new WeakReference<>(wrapper),
                Math.max(0, IVRenderFixConfig.entityReinitializeDelayTicks.get()),
                Math.max(0, IVRenderFixConfig.entityReinitializeDelayTicks.get()),
                Math.max(1, IVRenderFixConfig.entityReinitializeRetries.get()),
                reason,
                manual);
        pendingReinitializations.put(record.key, pending);
        record.pendingReinitialization = true;
        record.clientInitializationState = "pending local render reinitialization";
        forceRenderUntilMillis = System.currentTimeMillis() + RECOVERY_RENDER_WINDOW_MILLIS;
        pruneOldDiagnostics();

        if (IVRenderFixConfig.debugLogging.get() || IVRenderFixClientState.isDebugEnabled()) {
            ClientInit.LOGGER.info("[IV Render Fix] Scheduled render recovery for {} in {} because {}.",
                    record.vehicleUuid, record.key.dimension, reason);
        }
    }

    /**
     * Returns true only when the vehicle has renderable IV data after the refresh. When the stored
     * wrapper reference is empty or removed, it falls back to scanning the loaded builders for one
     * whose key matches.
     */
    private static boolean tryReinitialize(VehicleRecord record, String reason, boolean manual) {
        Entity wrapper = record.wrapperRef.get();
        if (wrapper == null || wrapper.isRemoved()) {
            wrapper = findLoadedWrapper(record.key);
            if (wrapper == null) {
                record.clientInitializationState = "waiting for wrapper entity";
                return false;
            }
        }

        Object vehicle = IVRuntime.getVehicleFromWrapper(wrapper);
        // The record is refreshed both before and after refreshIvRenderState, so its part and
        // model states show the result of the refresh and not the state before it.
        updateRecordFromWrapper(record, wrapper, vehicle);
        if (vehicle == null) {
            record.clientInitializationState = "waiting for IV internal entity data";
            record.multipartInitializationState = "waiting for IV entity";
            record.modelInitializationState = "waiting for IV entity";
            return false;
        }

        // A manual refresh always relinks multipart parts and rebuilds the bounding box; automatic
        // refreshes follow their config switches.
        boolean refreshMultipart = manual || IVRenderFixConfig.refreshMultipartLinksOnEntityAdd.get();
        boolean refreshBoundingBox = manual || IVRenderFixConfig.refreshBoundingBoxOnEntityAdd.get();
        int operations = IVRuntime.refreshIvRenderState(vehicle, refreshMultipart, refreshBoundingBox);
        updateRecordFromWrapper(record, wrapper, vehicle);

        if (!IVRuntime.hasRenderableIvData(vehicle)) {
            record.clientInitializationState = "waiting for renderable IV model definition";
            return false;
        }

        record.clientInitializationState = "initialized locally after " + reason + " (" + operations + " refresh operations)";
        record.staleCacheEntry = false;
        record.pendingReinitialization = false;
        record.invalidationReason = "none after successful refresh";
        record.lastRenderDecision = timeText() + " render-state refreshed; awaiting next IV render evaluation";
        // Beyond manual refreshes, the persistent fallback is also set for vehicles that were
        // unloaded before or are still missing from the renderable registry.
        if (manual || record.previouslyUnloaded || IVRuntime.hasMissingRenderableRegistryEntry(vehicle)) {
            markPersistentDirectRender(record, reason);
        }
        return true;
    }

    /**
     * Returns the first builder or seat that resolves to the key. Each candidate goes through
     * recordForWrapper, so this lookup can create records for other vehicles and update their
     * fields.
     */
    private static Entity findLoadedWrapper(VehicleKey key) {
        for (Entity wrapper : IVRuntime.getLoadedIvBuilderEntities()) {
            if (!isRecoverableWrapper(wrapper)) {
                continue;
            }
            VehicleRecord candidate = recordForWrapper(wrapper, "lookup", false);
            if (candidate.key.equals(key)) {
                return wrapper;
            }
        }
        return null;
    }

    /**
     * UUID lookup order: the IV vehicle, then the internal entity, then "wrapper:" plus the
     * Minecraft entity UUID when both return "none". The key uses the current client dimension,
     * not the entity's own level.
     */
    private static VehicleRecord recordForWrapper(Entity wrapper, String reason, boolean countAsEntityAdd) {
        Object vehicle = IVRuntime.getVehicleFromWrapper(wrapper);
        Object internal = IVRuntime.getInternalEntityFromWrapper(wrapper);
        String vehicleUuid = IVRuntime.getIvUuid(vehicle);
        if ("none".equals(vehicleUuid)) {
            vehicleUuid = IVRuntime.getIvUuid(internal);
        }
        if ("none".equals(vehicleUuid)) {
            vehicleUuid = "wrapper:" + wrapper.getUUID();
        }

        VehicleKey key = new VehicleKey(IVRuntime.getClientDimensionId(), vehicleUuid);
        VehicleRecord record = records.get(key);
        if (record == null) {
            record = new VehicleRecord(key, vehicleUuid);
            records.put(key, record);
        }

        int wrapperIdentity = System.identityHashCode(wrapper);
        // When there is no vehicle, the identity is 0, which means "not seen" and never counts as
        // a change.
        int internalIdentity = vehicle == null ? 0 : System.identityHashCode(vehicle);
        // An identity of 0 means no instance was seen yet. A record is only marked stale when both
        // the stored and the new identity are non-zero and differ. A builder and its seats share
        // a record, so wrapper identities are only compared for the same Minecraft entity ID.
        if (record.wrapperIdentity != 0 && record.wrapperEntityId == wrapper.getId() && record.wrapperIdentity != wrapperIdentity) {
            record.staleCacheEntry = true;
            record.previouslyUnloaded = true;
            record.invalidationReason = "wrapper instance changed during " + reason;
        }
        // Example: stored internal identity 1a2b and new identity 3c4d are both non-zero and
        // differ, so the record is marked stale. If the stored value is 0, nothing is flagged.
        if (internalIdentity != 0 && record.internalIdentity != 0 && record.internalIdentity != internalIdentity) {
            record.staleCacheEntry = true;
            record.previouslyUnloaded = true;
            record.invalidationReason = "internal IV entity instance changed during " + reason;
        }

        if (countAsEntityAdd) {
            record.lastEntityAddEvent = eventText("entity-add", wrapper);
        }
        // The current identities are written back here, so the next comparison checks against this
        // instance.
        updateRecordFromWrapper(record, wrapper, vehicle);
        return record;
    }

    /**
     * internalRef holds the vehicle when one exists and otherwise the internal entity, but
     * internalIdentity becomes 0 whenever there is no vehicle. Pruning looks only at the
     * references, not at the identities.
     */
    private static void updateRecordFromWrapper(VehicleRecord record, Entity wrapper, Object vehicle) {
        Object internal = IVRuntime.getInternalEntityFromWrapper(wrapper);
        Object trackedVehicle = vehicle != null ? vehicle : IVRuntime.getVehicleFromWrapper(wrapper);
        record.wrapperRef = new WeakReference<>(wrapper);
        record.internalRef = new WeakReference<>(trackedVehicle != null ? trackedVehicle : internal);
        record.wrapperEntityId = wrapper.getId();
        record.wrapperIdentity = System.identityHashCode(wrapper);
        record.internalIdentity = trackedVehicle == null ? 0 : System.identityHashCode(trackedVehicle);
        record.chunkX = IVRuntime.entityChunkX(wrapper);
        record.chunkZ = IVRuntime.entityChunkZ(wrapper);
        record.vehicleChunkLoaded = IVRuntime.isClientChunkLoaded(record.chunkX, record.chunkZ);
        record.multipartInitializationState = IVRuntime.multipartInitState(trackedVehicle);
        record.modelInitializationState = IVRuntime.modelInitState(trackedVehicle);
        record.renderableRegistryState = IVRuntime.renderableRegistryState(trackedVehicle);
        record.expectedAttachedParts = IVRuntime.expectedAttachedPartCount(trackedVehicle);
        record.currentLinkedParts = IVRuntime.linkedAttachedPartCount(trackedVehicle);
        // Syncs the record's fallback fields with the persistent map so diagnostics match it.
        updatePersistentDirectRenderRecord(record);

        // Chunk markers recorded before the record existed, or before it reached this chunk, are
        // copied in here.
        ChunkMarkers markers = chunkMarkers.get(new ChunkKey(record.key.dimension, record.chunkX, record.chunkZ));
        if (markers != null) {
            if (markers.lastLoad != null) {
                record.lastChunkLoadEvent = markers.lastLoad;
            }
            if (markers.lastUnload != null) {
                record.lastChunkUnloadEvent = markers.lastUnload;
            }
        }
    }

    /**
     * Negative counts and MIN_VALUE chunks show as "unknown", and a zero identity shows as "none".
     * The last render decision falls back to the global one when the record has none of its own.
     */
    private static void appendRecordLines(List<String> lines, VehicleRecord record) {
        lines.add("vehicle chunk loaded: " + record.vehicleChunkLoaded);
        lines.add("Minecraft wrapper entity ID: " + valueOrUnknown(record.wrapperEntityId));
        lines.add("vehicle UUID: " + record.vehicleUuid);
        lines.add("wrapper instance identity: " + hexOrNone(record.wrapperIdentity));
        lines.add("internal IV entity instance identity: " + hexOrNone(record.internalIdentity));
        lines.add("vehicle chunk coordinates: " + chunkText(record.chunkX, record.chunkZ));
        lines.add("previously unloaded: " + record.previouslyUnloaded);
        lines.add("stale cache entry: " + record.staleCacheEntry);
        lines.add("cache creation time: " + Instant.ofEpochMilli(record.creationMillis));
        lines.add("cache invalidation reason: " + record.invalidationReason);
        lines.add("client initialization state: " + record.clientInitializationState);
        lines.add("multipart initialization state: " + record.multipartInitializationState);
        lines.add("model initialization state: " + record.modelInitializationState);
        lines.add("IV renderable registry state: " + record.renderableRegistryState);
        lines.add("persistent direct render fallback: " + record.persistentDirectRenderFallback);
        lines.add("persistent direct render reason: " + record.persistentDirectRenderReason);
        lines.add("attached parts expected: " + valueOrUnknown(record.expectedAttachedParts));
        lines.add("attached parts currently linked: " + valueOrUnknown(record.currentLinkedParts));
        lines.add("reinitialization attempt pending: " + record.pendingReinitialization);
        lines.add("current retry count: " + record.retryCount);
        lines.add("last entity-add event: " + record.lastEntityAddEvent);
        lines.add("last entity-remove event: " + record.lastEntityRemoveEvent);
        lines.add("last chunk-load event: " + record.lastChunkLoadEvent);
        lines.add("last chunk-unload event: " + record.lastChunkUnloadEvent);
        lines.add("last render decision: " + ("none".equals(record.lastRenderDecision) ? globalLastRenderDecision : record.lastRenderDecision));
        lines.add("server data modified: false");
    }

    /**
     * Priority order: the entity the player is riding, then the crosshair entity, then the nearest
     * loaded wrapper closer than 18 blocks. For example, 17 blocks gives 289 < 324 and is chosen,
     * while exactly 18 blocks gives 324, which is not strictly less.
     */
    private static TargetContext findCurrentTarget() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return null;
        }

        Entity riding = minecraft.player.getVehicle();
        if (isRecoverableWrapper(riding)) {
            return new TargetContext(riding, "local player riding IV wrapper");
        }

        HitResult hitResult = minecraft.hitResult;
        if (hitResult instanceof EntityHitResult entityHitResult && isRecoverableWrapper(entityHitResult.getEntity())) {
            return new TargetContext(entityHitResult.getEntity(), "crosshair entity");
        }

        Entity nearest = null;
        double nearestDistance = TARGET_FALLBACK_RANGE_SQR;
        for (Entity entity : IVRuntime.getLoadedIvBuilderEntities()) {
            if (!isRecoverableWrapper(entity)) {
                continue;
            }
            double distance = entity.distanceToSqr(minecraft.player);
            if (distance < nearestDistance) {
                nearest = entity;
                nearestDistance = distance;
            }
        }

        return nearest == null ? null : new TargetContext(nearest, "nearest loaded IV wrapper");
    }

    /**
     * Only IV builders and linked seats qualify; every other entity is ignored by events, scans
     * and target lookup.
     */
    private static boolean isRecoverableWrapper(Entity entity) {
        return IVRuntime.isIvExistingBuilder(entity) || IVRuntime.isIvLinkedSeat(entity);
    }

    /**
     * Changes only the record's flags and text. Callers remove the pending and persistent map
     * entries themselves when they need to.
     */
    private static void invalidateRecord(VehicleRecord record, String reason) {
        record.previouslyUnloaded = true;
        record.staleCacheEntry = true;
        record.invalidationReason = timeText() + " " + reason;
        record.clientInitializationState = "invalidated";
        record.lastRenderDecision = timeText() + " skipped: stale render state invalidated";
    }

    /**
     * The marker stays until an entity leave, a chunk unload with clearing enabled, or clearAll
     * removes it, and it keeps force-render on for that whole time.
     */
    private static void markPersistentDirectRender(VehicleRecord record, String reason) {
        String markerReason = timeText() + " " + reason;
        persistentDirectRenderVehicles.put(record.key, markerReason);
        record.persistentDirectRenderFallback = true;
        record.persistentDirectRenderReason = markerReason;
        forceRenderUntilMillis = System.currentTimeMillis() + RECOVERY_RENDER_WINDOW_MILLIS;
    }

    private static void updatePersistentDirectRenderRecord(VehicleRecord record) {
        String reason = persistentDirectRenderVehicles.get(record.key);
        record.persistentDirectRenderFallback = reason != null;
        record.persistentDirectRenderReason = reason != null ? reason : "none";
    }

    /**
     * Replaced with empty references rather than null, so get() calls in pruning and
     * tryReinitialize work without null checks.
     */
    private static void clearWeakReferences(VehicleRecord record) {
        record.wrapperRef = new WeakReference<>(null);
        record.internalRef = new WeakReference<>(null);
    }

    /**
     * Resetting the cooldown to 0 makes the next tick rescan the registry. Resetting the dimension
     * and chunk sentinels stops the next tick from reporting a dimension change or a long move.
     * The log is written only when records were actually dropped.
     */
    private static void clearAll(String reason) {
        int recordCount = records.size();
        records.clear();
        pendingReinitializations.clear();
        persistentDirectRenderVehicles.clear();
        chunkMarkers.clear();
        forceRenderUntilMillis = 0L;
        loadedVehicleMissingRenderableRegistry = false;
        renderRegistryScanCooldown = 0;
        globalLastRenderDecision = timeText() + " cleared recovery diagnostics: " + reason;
        lastDimension = "";
        lastPlayerChunkX = Integer.MIN_VALUE;
        lastPlayerChunkZ = Integer.MIN_VALUE;

        if (recordCount > 0 && (IVRenderFixConfig.debugLogging.get() || IVRenderFixClientState.isDebugEnabled())) {
            ClientInit.LOGGER.info("[IV Render Fix] Cleared {} recovery cache records because {}.", recordCount, reason);
        }
    }

    /**
     * Accepts any ClientLevel, or the exact level instance the client currently holds.
     */
    private static boolean isClientLevel(LevelAccessor level) {
        if (level instanceof ClientLevel) {
            return true;
        }

        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level != null && level == minecraft.level;
    }

    /**
     * Only idle records are removed, meaning no pending retry and both references empty, oldest
     * first. Example: 257 idle records drop to 128. Busy or live records are kept, so the count
     * can stay above 128, or even above 256.
     */
    private static void pruneOldDiagnostics() {
        if (records.size() <= MAX_DIAGNOSTIC_RECORDS) {
            return;
        }

        // Drop idle records whose wrapper and vehicle are gone until half the limit remains.
        Iterator<Map.Entry<VehicleKey, VehicleRecord>> iterator = records.entrySet().iterator();
        while (records.size() > MAX_DIAGNOSTIC_RECORDS / 2 && iterator.hasNext()) {
            VehicleRecord record = iterator.next().getValue();
            if (!record.pendingReinitialization && record.wrapperRef.get() == null && record.internalRef.get() == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Builds a line with a timestamp, the event name, the entity ID, the identity in hex and the
     * entity's chunk, used for add and remove diagnostics.
     */
    private static String eventText(String eventName, Entity wrapper) {
        return timeText() + " " + eventName
                + " wrapperId=" + wrapper.getId()
                + " wrapperIdentity=" + hexOrNone(System.identityHashCode(wrapper))
                + " chunk=" + chunkText(IVRuntime.entityChunkX(wrapper), IVRuntime.entityChunkZ(wrapper));
    }

    /**
     * Instant.toString gives an ISO-8601 UTC timestamp, which starts every diagnostic line.
     */
    private static String timeText() {
        return Instant.now().toString();
    }

    /**
     * MIN_VALUE on either axis is the "never set" sentinel and prints as "unknown".
     */
    private static String chunkText(int chunkX, int chunkZ) {
        if (chunkX == Integer.MIN_VALUE || chunkZ == Integer.MIN_VALUE) {
            return "unknown";
        }
        return chunkX + "," + chunkZ;
    }

    /**
     * Zero follows the "no instance seen" rule used in recordForWrapper, so it prints as "none"
     * rather than "0".
     */
    private static String hexOrNone(int identity) {
        return identity == 0 ? "none" : Integer.toHexString(identity);
    }

    private static String valueOrUnknown(int value) {
        return value < 0 || value == Integer.MIN_VALUE ? "unknown" : String.valueOf(value);
    }

    /**
     * Records compare by value, so a freshly built key finds an existing map entry.
     */
    private record VehicleKey(String dimension, String uuid) {
    }

    private record ChunkKey(String dimension, int chunkX, int chunkZ) {
    }

    private record TargetContext(Entity wrapper, String source) {
    }

    /**
     * Retry state for one vehicle. The delay and retry limit are fixed when the entry is created,
     * while the countdown and attempt count change in tick.
     */
    private static final class PendingReinit {
        private final VehicleKey key;
        private final WeakReference<Entity> wrapperRef;
        private final int delayTicks;
        private final int maxRetries;
        private final String reason;
        private final boolean manual;
        /**
         * Ticks left before the next attempt; it starts at the configured delay and is reset to
         * delayTicks after each failure.
         */
        private int ticksUntilNextAttempt;
        private int attempts;

        private PendingReinit(VehicleKey key, WeakReference<Entity> wrapperRef, int ticksUntilNextAttempt, int delayTicks, int maxRetries, String reason, boolean manual) {
            this.key = key;
            this.wrapperRef = wrapperRef;
            this.ticksUntilNextAttempt = ticksUntilNextAttempt;
            this.delayTicks = delayTicks;
            this.maxRetries = maxRetries;
            this.reason = reason;
            this.manual = manual;
        }
    }

    /**
     * Diagnostic and recovery state for one vehicle key. The values -1 and MIN_VALUE mean
     * "unknown", and an identity of 0 means "no instance seen".
     */
    private static final class VehicleRecord {
        private final VehicleKey key;
        private final String vehicleUuid;
        private final long creationMillis = System.currentTimeMillis();
        private WeakReference<Entity> wrapperRef = new WeakReference<>(null);
        private WeakReference<Object> internalRef = new WeakReference<>(null);
        private int wrapperEntityId = -1;
        private int wrapperIdentity;
        private int internalIdentity;
        private int chunkX = Integer.MIN_VALUE;
        private int chunkZ = Integer.MIN_VALUE;
        private boolean vehicleChunkLoaded;
        private boolean previouslyUnloaded;
        private boolean staleCacheEntry;
        private boolean pendingReinitialization;
        private int retryCount;
        private int expectedAttachedParts = -1;
        private int currentLinkedParts = -1;
        private String invalidationReason = "none";
        private String clientInitializationState = "created";
        private String multipartInitializationState = "unknown";
        private String modelInitializationState = "unknown";
        private String renderableRegistryState = "unknown";
        private boolean persistentDirectRenderFallback;
        private String persistentDirectRenderReason = "none";
        private String lastEntityAddEvent = "none";
        private String lastEntityRemoveEvent = "none";
        private String lastChunkLoadEvent = "none";
        private String lastChunkUnloadEvent = "none";
        private String lastRenderDecision = "none";

        private VehicleRecord(VehicleKey key, String vehicleUuid) {
            this.key = key;
            this.vehicleUuid = vehicleUuid;
        }
    }

    /**
     * Both fields stay null until the first matching event, and a null field is not copied into
     * records.
     */
    private static final class ChunkMarkers {
        private String lastLoad;
        private String lastUnload;
    }
}
