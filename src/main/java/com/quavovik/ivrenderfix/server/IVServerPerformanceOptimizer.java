/*
 * Decides on the server whether an IV builder wrapper's tick may be skipped because its vehicle is
 * parked and stable, keeping one SleepRecord per vehicle key in a single concurrent map shared by
 * all levels. shouldSkipBuilderExistingTick refreshes a record, runs the safety checks and a
 * stability-signature comparison, and after a configured delay lets one tick in each chosen
 * interval run. That interval comes from player distance, the config bounds and an adaptive value
 * that follows recent MSPT. The wake, forget and clear methods reset or drop records by wrapper,
 * area, chunk, level or all at once. onServerTickEnd recounts records for the counters that the
 * next ticks and snapshotServer read.
 */
package com.quavovik.ivrenderfix.server;

import com.quavovik.ivrenderfix.config.IVRenderFixServerConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public final class IVServerPerformanceOptimizer {
    /**
     * Keyed by IVServerReflection.vehicleKey; each record carries its own dimension and position
     * so area, chunk and level removals can filter across the one shared map.
     */
    private static final ConcurrentMap<String, SleepRecord> SLEEP_RECORDS = new ConcurrentHashMap<>();
    /**
     * Starts at the configured parked interval, is restored to it by clear, and moves by at most
     * one step per adjustment in adjustAdaptiveInterval.
     */
    private static volatile int adaptiveInterval = IVRenderFixServerConfig.parkedVehicleTickInterval.get();
    /**
     * Refreshed only by onServerTickEnd, so chooseTickInterval and snapshots see the count from
     * the end of the previous tick.
     */
    private static volatile int lastSafeParkedCount = 0;
    private static volatile int lastSleepingCount = 0;
    /**
     * Raised for each skipped builder tick and zeroed again in onServerTickEnd.
     */
    private static volatile int lastSkippedThisTick = 0;
    /**
     * Game time of the last adaptive step; compared against the game time of whichever wrapper
     * next reaches chooseTickInterval.
     */
    private static long lastAdaptiveAdjustmentTick = 0L;
    /**
     * Counts onServerTickEnd calls and sets the pruning cadence; clear does not reset it.
     */
    private static long tickSerial = 0L;

    private IVServerPerformanceOptimizer() {
    }

    /**
     * Returns true only on the final skip path; every other path returns false so the wrapper
     * ticks normally, and unsafe or changed states also reset the record.
     */
    public static boolean shouldSkipBuilderExistingTick(Entity wrapper) {
        if (!IVRenderFixServerConfig.serverPerformanceEnabled.get() || !IVRenderFixServerConfig.parkedVehicleSleepEnabled.get()) {
            return false;
        }
        if (wrapper.level().isClientSide() || !IVServerReflection.isIvExistingBuilder(wrapper)) {
            return false;
        }

        Object internalEntity = IVServerReflection.getInternalEntityFromWrapper(wrapper);
        Object vehicle = IVServerReflection.resolveVehicle(internalEntity);
        // Dropping the record here keeps stale sleep state from outliving a vehicle that can no
        // longer be resolved.
        if (internalEntity == null || vehicle == null || !IVServerReflection.isValid(internalEntity)) {
            forgetWrapper(wrapper, "IV internal entity unavailable or invalid");
            return false;
        }

        String key = IVServerReflection.vehicleKey(wrapper, vehicle);
        // Location is refreshed on every call, before the safety checks, so wakeNear and
        // forgetChunk match the vehicle's current position even while it is awake.
        SleepRecord record = SLEEP_RECORDS.computeIfAbsent(key, SleepRecord::new);
        record.updateLocation(wrapper, vehicle);

        SafetyState safety = evaluateSafety(wrapper, vehicle);
        // wake zeroes stableTicks, so any unsafe tick restarts the whole sleep delay.
        if (!safety.safe()) {
            record.wake(safety.reason());
            return false;
        }

        String signature = IVServerReflection.stabilitySignature(wrapper, vehicle);
        // The signature is stored before waking, so the vehicle must keep this same signature for
        // the full delay before it may sleep.
        if (!signature.equals(record.stabilitySignature)) {
            record.stabilitySignature = signature;
            record.wake("stable-state signature changed");
            return false;
        }

        record.safeParked = true;
        record.stableTicks++;
        // With a delay of 40, calls 1 through 39 return false while counting the vehicle as safe
        // parked but not sleeping; from the 40th call onward an interval is chosen.
        if (record.stableTicks < IVRenderFixServerConfig.parkedVehicleSleepDelayTicks.get()) {
            record.sleeping = false;
            record.lastSkipped = false;
            return false;
        }

        int interval = chooseTickInterval(wrapper, safety.nearestPlayerDistanceSqr());
        record.currentInterval = interval;
        // An interval of 1 means full rate, which the adaptive branch of chooseTickInterval
        // returns when the server has headroom.
        if (interval <= 1) {
            record.sleeping = false;
            record.lastSkipped = false;
            return false;
        }

        record.sleeping = true;
        // Post-increment means the first call after the delay runs; with interval 4, counter
        // values 0 and 4 tick and 1, 2 and 3 are skipped.
        boolean skip = (record.lowFrequencyCounter++ % interval) != 0;
        record.lastSkipped = skip;
        if (skip) {
            lastSkippedThisTick++;
        }
        return skip;
    }

    /**
     * Updates only a record that already exists; it never creates one, and it resolves the vehicle
     * straight from the wrapper.
     */
    public static void noteBuilderTick(Entity wrapper, long nanos, boolean skippedBySleep) {
        Object vehicle = IVServerReflection.getVehicleFromWrapper(wrapper);
        if (vehicle == null) {
            return;
        }
        String key = IVServerReflection.vehicleKey(wrapper, vehicle);
        SleepRecord record = SLEEP_RECORDS.get(key);
        if (record != null) {
            record.lastMeasuredBuilderTickNanos = nanos;
            record.lastSkipped = skippedBySleep;
        }
    }

    /**
     * Creates the record when missing so the wrapper's location and wake reason are kept and the
     * sleep delay starts from zero.
     */
    public static void wakeWrapper(Entity wrapper, String reason) {
        Object vehicle = IVServerReflection.getVehicleFromWrapper(wrapper);
        if (vehicle == null) {
            return;
        }
        String key = IVServerReflection.vehicleKey(wrapper, vehicle);
        SleepRecord record = SLEEP_RECORDS.computeIfAbsent(key, SleepRecord::new);
        record.updateLocation(wrapper, vehicle);
        record.wake(reason);
    }

    /**
     * When the vehicle still resolves, removal is by key; otherwise every record in the wrapper's
     * dimension that carries its UUID is removed.
     */
    public static void forgetWrapper(Entity wrapper, String reason) {
        Object vehicle = IVServerReflection.getVehicleFromWrapper(wrapper);
        if (vehicle != null) {
            SLEEP_RECORDS.remove(IVServerReflection.vehicleKey(wrapper, vehicle));
        } else if (wrapper != null) {
            String dimension = IVServerReflection.dimensionKey(wrapper.level());
            SLEEP_RECORDS.entrySet().removeIf(entry -> entry.getValue().dimension.equals(dimension)
                    && entry.getValue().wrapperUuid.equals(String.valueOf(wrapper.getUUID())));
        }
        if (IVRenderFixServerConfig.debugLogging.get()) {
            ServerInit.LOGGER.debug("[IV Render Fix] Cleared server vehicle sleep state because {}.", reason);
        }
    }

    /**
     * Matches a sphere by comparing squared distances; with radius 8 (64), a record offset by 4 on
     * each axis (48) is woken. Matching records are reset but kept.
     */
    public static void wakeNear(LevelAccessor level, double x, double y, double z, double radius, String reason) {
        // A non-Level accessor maps to "unknown", which only matches records whose dimension
        // string is also "unknown".
        String dimension = dimensionKey(level);
        double radiusSqr = radius * radius;
        for (SleepRecord record : SLEEP_RECORDS.values()) {
            if (!record.dimension.equals(dimension)) {
                continue;
            }
            double dx = record.x - x;
            double dy = record.y - y;
            double dz = record.z - z;
            if (dx * dx + dy * dy + dz * dz <= radiusSqr) {
                record.wake(reason);
            }
        }
    }

    /**
     * Chunk coordinates are those stored at the record's last updateLocation; records never
     * located keep Integer.MIN_VALUE and never match.
     */
    public static void forgetChunk(LevelAccessor level, int chunkX, int chunkZ, String reason) {
        String dimension = dimensionKey(level);
        SLEEP_RECORDS.entrySet().removeIf(entry -> entry.getValue().dimension.equals(dimension)
                && entry.getValue().chunkX == chunkX
                && entry.getValue().chunkZ == chunkZ);
        if (IVRenderFixServerConfig.debugLogging.get()) {
            ServerInit.LOGGER.debug("[IV Render Fix] Cleared IV parked sleep records for {} chunk {},{} because {}.",
                    dimension, chunkX, chunkZ, reason);
        }
    }

    public static void forgetLevel(LevelAccessor level, String reason) {
        String dimension = dimensionKey(level);
        SLEEP_RECORDS.entrySet().removeIf(entry -> entry.getValue().dimension.equals(dimension));
        if (IVRenderFixServerConfig.debugLogging.get()) {
            ServerInit.LOGGER.debug("[IV Render Fix] Cleared IV parked sleep records for {} because {}.", dimension, reason);
        }
    }

    /**
     * Resets the records, counters and adaptive state; tickSerial keeps counting.
     */
    public static void clear(String reason) {
        SLEEP_RECORDS.clear();
        lastSafeParkedCount = 0;
        lastSleepingCount = 0;
        lastSkippedThisTick = 0;
        adaptiveInterval = IVRenderFixServerConfig.parkedVehicleTickInterval.get();
        lastAdaptiveAdjustmentTick = 0L;
        if (IVRenderFixServerConfig.debugLogging.get()) {
            ServerInit.LOGGER.debug("[IV Render Fix] Cleared all server performance state because {}.", reason);
        }
    }

    /**
     * Recounts from the records themselves, so records woken or forgotten during the tick are
     * already reflected.
     */
    public static void onServerTickEnd() {
        tickSerial++;
        int safeParked = 0;
        int sleeping = 0;
        for (SleepRecord record : SLEEP_RECORDS.values()) {
            if (record.safeParked) {
                safeParked++;
            }
            if (record.sleeping) {
                sleeping++;
            }
        }
        lastSafeParkedCount = safeParked;
        lastSleepingCount = sleeping;
        lastSkippedThisTick = 0;
        pruneOldRecords();
    }

    /**
     * Merges wrappers by vehicle key so a vehicle seen through both a builder and seat wrappers is
     * counted once; a null server still yields a snapshot carrying the record count and adaptive
     * interval.
     */
    public static ServerVehicleSnapshot snapshotServer(MinecraftServer server) {
        Map<String, SnapshotVehicle> vehicles = new LinkedHashMap<>();
        if (server != null) {
            for (ServerLevel level : server.getAllLevels()) {
                for (Entity entity : allEntities(level)) {
                    if (IVServerReflection.isIvExistingBuilder(entity)) {
                        addExistingWrapper(vehicles, entity);
                    } else if (IVServerReflection.isIvLinkedSeat(entity)) {
                        addSeatWrapper(vehicles, entity);
                    }
                }
            }
        }

        ServerVehicleSnapshot snapshot = new ServerVehicleSnapshot();
        for (SnapshotVehicle vehicle : vehicles.values()) {
            snapshot.loadedVehicles++;
            if (vehicle.ticking) {
                snapshot.tickingVehicles++;
            }
            if (vehicle.occupied) {
                snapshot.occupiedVehicles++;
            }
            if (vehicle.moving) {
                snapshot.movingVehicles++;
            }
            // Parked here means only not occupied and not moving; the stricter safety result is
            // reported separately as safeParkedVehicles.
            if (!vehicle.occupied && !vehicle.moving) {
                snapshot.parkedVehicles++;
            }
            if (vehicle.sleeping) {
                snapshot.sleepingVehicles++;
            }
            snapshot.totalAttachedParts += vehicle.attachedParts;
            snapshot.typeCounts.merge(vehicle.typeKey, 1, Integer::sum);
            snapshot.packCounts.merge(vehicle.packId, 1, Integer::sum);
        }
        snapshot.safeParkedVehicles = lastSafeParkedCount;
        snapshot.sleepRecords = SLEEP_RECORDS.size();
        snapshot.currentAdaptiveInterval = adaptiveInterval;
        return snapshot;
    }

    public static int getLastSafeParkedCount() {
        return lastSafeParkedCount;
    }

    public static int getLastSleepingCount() {
        return lastSleepingCount;
    }

    public static int getAdaptiveInterval() {
        return adaptiveInterval;
    }

    /**
     * Checks run in a fixed order and the first failure's reason is returned; the player distance
     * travels with every result for use in chooseTickInterval. With radii 16 and 24, the radius is
     * 24, so a player at distance 20 (400 against 576) keeps the vehicle awake.
     */
    private static SafetyState evaluateSafety(Entity wrapper, Object vehicle) {
        double interactionRadius = Math.max(IVRenderFixServerConfig.vehicleInteractionWakeRadius.get(),
                IVRenderFixServerConfig.parkedVehicleWakeRadius.get());
        double nearestPlayer = IVServerReflection.nearestPlayerDistanceSqr(wrapper, interactionRadius);
        if (nearestPlayer <= interactionRadius * interactionRadius) {
            return new SafetyState(false, "player inside wake/interaction radius", nearestPlayer);
        }
        if (IVServerReflection.isOccupied(wrapper, vehicle)) {
            return new SafetyState(false, "vehicle occupied", nearestPlayer);
        }
        if (IVServerReflection.isMoving(wrapper, vehicle)) {
            return new SafetyState(false, "vehicle moving", nearestPlayer);
        }
        if (IVServerReflection.hasRunningEngine(vehicle)) {
            return new SafetyState(false, "engine running", nearestPlayer);
        }
        if (IVServerReflection.hasTowing(vehicle)) {
            return new SafetyState(false, "trailer/towing relationship active", nearestPlayer);
        }
        if (IVServerReflection.isFallingOrInWater(wrapper)) {
            return new SafetyState(false, "falling or in water motion", nearestPlayer);
        }
        if (IVServerReflection.hasActiveTransferOrConnectionRequest(vehicle)) {
            return new SafetyState(false, "transfer or connection request active", nearestPlayer);
        }
        return new SafetyState(true, "stable parked", nearestPlayer);
    }

    private static int chooseTickInterval(Entity wrapper, double nearestPlayerDistanceSqr) {
        int wakeRadius = IVRenderFixServerConfig.parkedVehicleWakeRadius.get();
        // Far means beyond twice the wake radius; with radius 32 the threshold is 4096, so a
        // player 70 blocks away (4900) selects the far interval.
        double farThresholdSqr = (wakeRadius * 2.0D) * (wakeRadius * 2.0D);
        int configuredInterval = nearestPlayerDistanceSqr > farThresholdSqr
                ? IVRenderFixServerConfig.boundedFarParkedInterval()
                : IVRenderFixServerConfig.boundedParkedInterval();

        // The adaptive step can only raise the interval, and the full-rate case below overrides it
        // when few vehicles are safe parked and average MSPT is under target.
        if (IVRenderFixServerConfig.adaptiveServerOptimization.get()) {
            adjustAdaptiveInterval(wrapper.level().getGameTime());
            configuredInterval = Math.max(configuredInterval, adaptiveInterval);
            if (lastSafeParkedCount <= IVRenderFixServerConfig.maximumParkedVehiclesAtFullRate.get()
                    && IVServerProfiler.recentAverageMspt() < IVRenderFixServerConfig.targetMSPT.get()) {
                return 1;
            }
        }

        // Full rate returns above, before this minimum clamp. If the minimum exceeds the maximum,
        // the maximum wins on the next line.
        configuredInterval = Math.max(IVRenderFixServerConfig.minimumParkedTickInterval.get(), configuredInterval);
        configuredInterval = Math.min(IVRenderFixServerConfig.maximumParkedTickInterval.get(), configuredInterval);
        // Guarantees at least 1 even if the configured maximum is zero or negative.
        return Math.max(1, configuredInterval);
    }

    /**
     * Adjusts at most once per 20 game ticks. With target 50: MSPT 56 adds one, MSPT 44 (with the
     * parked count within the limit) subtracts one, MSPT 52 changes nothing unless too many
     * vehicles are safe parked.
     */
    private static void adjustAdaptiveInterval(long gameTime) {
        if (gameTime - lastAdaptiveAdjustmentTick < 20L) {
            return;
        }
        lastAdaptiveAdjustmentTick = gameTime;

        double mspt = IVServerProfiler.recentAverageMspt();
        // The lower bound is at least 1 and the upper bound never falls below it, so the increase
        // branch stays within [min, max].
        int min = Math.max(1, IVRenderFixServerConfig.minimumParkedTickInterval.get());
        int max = Math.max(min, IVRenderFixServerConfig.maximumParkedTickInterval.get());
        double target = IVRenderFixServerConfig.targetMSPT.get();

        if (mspt > target + 5.0D || lastSafeParkedCount > IVRenderFixServerConfig.maximumParkedVehiclesAtFullRate.get()) {
            adaptiveInterval = Math.min(max, Math.max(min, adaptiveInterval + 1));
        } else if (mspt < target - 5.0D && lastSafeParkedCount <= IVRenderFixServerConfig.maximumParkedVehiclesAtFullRate.get()) {
            adaptiveInterval = Math.max(min, adaptiveInterval - 1);
        }
    }

    /**
     * Flags are OR-ed and attachedParts takes the maximum across wrappers of one vehicle; ticking
     * is true when the vehicle has no record or its last builder tick was not skipped.
     */
    private static void addExistingWrapper(Map<String, SnapshotVehicle> vehicles, Entity wrapper) {
        Object internalEntity = IVServerReflection.getInternalEntityFromWrapper(wrapper);
        Object vehicle = IVServerReflection.resolveVehicle(internalEntity);
        if (vehicle == null) {
            return;
        }
        String key = IVServerReflection.vehicleKey(wrapper, vehicle);
        SnapshotVehicle snapshot = vehicles.computeIfAbsent(key, SnapshotVehicle::new);
        snapshot.packId = IVServerReflection.getPackId(vehicle);
        snapshot.typeKey = IVServerReflection.getVehicleTypeKey(vehicle);
        snapshot.attachedParts = Math.max(snapshot.attachedParts, IVServerReflection.attachedPartCount(vehicle));
        snapshot.occupied |= IVServerReflection.isOccupied(wrapper, vehicle);
        snapshot.moving |= IVServerReflection.isMoving(wrapper, vehicle);
        SleepRecord record = SLEEP_RECORDS.get(key);
        snapshot.sleeping |= record != null && record.sleeping;
        snapshot.ticking |= record == null || !record.lastSkipped;
    }

    /**
     * Seat wrappers also count passengers as occupancy, but never set sleeping or ticking, so a
     * vehicle seen only through seats is reported as not ticking.
     */
    private static void addSeatWrapper(Map<String, SnapshotVehicle> vehicles, Entity wrapper) {
        Object vehicle = IVServerReflection.getVehicleFromWrapper(wrapper);
        if (vehicle == null) {
            return;
        }
        String key = IVServerReflection.vehicleKey(wrapper, vehicle);
        SnapshotVehicle snapshot = vehicles.computeIfAbsent(key, SnapshotVehicle::new);
        snapshot.packId = IVServerReflection.getPackId(vehicle);
        snapshot.typeKey = IVServerReflection.getVehicleTypeKey(vehicle);
        snapshot.attachedParts = Math.max(snapshot.attachedParts, IVServerReflection.attachedPartCount(vehicle));
        snapshot.occupied |= !wrapper.getPassengers().isEmpty() || IVServerReflection.isOccupied(wrapper, vehicle);
        snapshot.moving |= IVServerReflection.isMoving(wrapper, vehicle);
    }

    private static Iterable<Entity> allEntities(ServerLevel level) {
        return level.getAllEntities();
    }

    /**
     * Runs only on every 200th tick-end call and only once 4096 or more records exist; it drops
     * records that are neither sleeping nor safe parked.
     */
    private static void pruneOldRecords() {
        if ((tickSerial % 200L) != 0L || SLEEP_RECORDS.size() < 4096) {
            return;
        }
        SLEEP_RECORDS.entrySet().removeIf(entry -> !entry.getValue().sleeping && !entry.getValue().safeParked);
    }

    private static String dimensionKey(LevelAccessor level) {
        if (level instanceof Level realLevel) {
            return IVServerReflection.dimensionKey(realLevel);
        }
        return "unknown";
    }

    /**
     * Result of evaluateSafety: whether sleeping is allowed, the first failing reason, and the
     * nearest player distance squared.
     */
    private record SafetyState(boolean safe, String reason, double nearestPlayerDistanceSqr) {
    }

    /**
     * Per-vehicle sleep state; fields are mutated directly by the optimizer without locking, and
     * location fields keep their defaults until updateLocation runs.
     */
    private static final class SleepRecord {
        private final String key;
        private String wrapperUuid = "";
        private String dimension = "unknown";
        private String packId = "unknown-pack";
        private String typeKey = "unknown";
        private String stabilitySignature = "";
        private String lastWakeReason = "new record";
        private int chunkX = Integer.MIN_VALUE;
        private int chunkZ = Integer.MIN_VALUE;
        private double x;
        private double y;
        private double z;
        private int stableTicks;
        /**
         * Drives the one-in-interval skip pattern and restarts at 0 on wake, so the first call
         * after a fresh delay ticks.
         */
        private int lowFrequencyCounter;
        private int currentInterval = 1;
        private boolean safeParked;
        private boolean sleeping;
        private boolean lastSkipped;
        /**
         * Written only by noteBuilderTick.
         */
        private long lastMeasuredBuilderTickNanos;

        private SleepRecord(String key) {
            this.key = key;
        }

        private void updateLocation(Entity wrapper, Object vehicle) {
            this.wrapperUuid = String.valueOf(wrapper.getUUID());
            this.dimension = IVServerReflection.dimensionKey(wrapper.level());
            this.packId = IVServerReflection.getPackId(vehicle);
            this.typeKey = IVServerReflection.getVehicleTypeKey(vehicle);
            this.chunkX = wrapper.chunkPosition().x();
            this.chunkZ = wrapper.chunkPosition().z();
            this.x = wrapper.getX();
            this.y = wrapper.getY();
            this.z = wrapper.getZ();
        }

        /**
         * Resets the counters and flags but keeps the stored signature and location, so an
         * unchanged signature can count toward the next delay.
         */
        private void wake(String reason) {
            this.stableTicks = 0;
            this.lowFrequencyCounter = 0;
            this.currentInterval = 1;
            this.safeParked = false;
            this.sleeping = false;
            this.lastSkipped = false;
            this.lastWakeReason = reason;
        }
    }

    /**
     * Per-key accumulator that snapshotServer fills from every wrapper of one vehicle.
     */
    private static final class SnapshotVehicle {
        private final String key;
        private String packId = "unknown-pack";
        private String typeKey = "unknown";
        private int attachedParts;
        private boolean ticking;
        private boolean occupied;
        private boolean moving;
        private boolean sleeping;

        private SnapshotVehicle(String key) {
            this.key = key;
        }
    }

    /**
     * Counts and per-type and per-pack tallies for one snapshotServer call; the maps keep
     * first-seen order.
     */
    public static final class ServerVehicleSnapshot {
        public int loadedVehicles;
        public int tickingVehicles;
        public int occupiedVehicles;
        public int movingVehicles;
        public int parkedVehicles;
        public int sleepingVehicles;
        public int safeParkedVehicles;
        public int totalAttachedParts;
        public int sleepRecords;
        public int currentAdaptiveInterval;
        public final Map<String, Integer> typeCounts = new LinkedHashMap<>();
        public final Map<String, Integer> packCounts = new LinkedHashMap<>();

        public List<String> topTypesByCount(int limit) {
            return top(typeCounts, limit);
        }

        public List<String> topPacksByCount(int limit) {
            return top(packCounts, limit);
        }

        /**
         * Sorts by count descending, then key ascending; {truck=5, car=3, boat=3} with limit 2
         * yields "truck=5" and "boat=3", and a limit of zero or less yields an empty list.
         */
        private static List<String> top(Map<String, Integer> source, int limit) {
            List<Map.Entry<String, Integer>> entries = new ArrayList<>(source.entrySet());
            entries.sort(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder())
                    .thenComparing(Map.Entry.comparingByKey()));
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < Math.min(limit, entries.size()); i++) {
                Map.Entry<String, Integer> entry = entries.get(i);
                lines.add(entry.getKey() + "=" + entry.getValue());
            }
            return lines;
        }
    }
}
