/*
 * Collects server tick timings, MTS vehicle statistics and subsystem costs for one profiling
 * session and turns them into text report lines. start() creates the active ProfileData, and
 * stop() closes it and keeps it as lastProfile for later reports. Between the two, the hook
 * methods called from tick, entity, subsystem and packet code add samples, each under the
 * profile's own monitor. Begin/end pairs for core ticks and subsystems keep start times on
 * per-thread stacks, so each end call must run on the same thread as its begin. The moving-average
 * MSPT is updated by endServerTick whether or not a profile is running.
 */
package com.quavovik.ivrenderfix.server;

import com.quavovik.ivrenderfix.config.IVRenderFixServerConfig;

import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public final class IVServerProfiler {
    /**
     * DecimalFormat is not synchronized, so fmt locks on this shared instance before formatting.
     */
    private static final DecimalFormat TWO_DECIMALS = new DecimalFormat("0.00");
    /**
     * Each thread keeps its own stack of core-tick start times, so nested core ticks are closed
     * most recent first.
     */
    private static final ThreadLocal<Deque<Long>> CORE_TICK_STACK = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Deque<SubsystemSample>> SUBSYSTEM_STACK = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Non-null only between start and stop; hooks copy it into a local once, so a concurrent stop
     * cannot null it while a sample is being recorded.
     */
    private static volatile ProfileData activeProfile;
    private static volatile ProfileData lastProfile;
    /**
     * Zero means no tick has begun since class load or clearRuntimeState, and endServerTick then
     * skips the sample.
     */
    private static volatile long serverTickStartNanos;
    /**
     * Seeded at 50 ms, the length of one tick at 20 TPS, so the average starts at a normal value
     * instead of climbing up from zero.
     */
    private static volatile double recentAverageMspt = 50.0D;

    private IVServerProfiler() {
    }

    public static List<String> start() {
        List<String> lines = new ArrayList<>();
        if (!IVRenderFixServerConfig.serverProfilerEnabled.get()) {
            lines.add("IV Render Fix server profiler is disabled in ivrenderfix-server.toml.");
            return lines;
        }
        // Calling start while a profile is running replaces it, and the old samples are lost
        // without becoming lastProfile.
        activeProfile = new ProfileData(System.currentTimeMillis());
        lines.add("IV Render Fix server profile started.");
        lines.add("Profiler active: true");
        lines.add("Parked vehicle sleep enabled: " + IVRenderFixServerConfig.parkedVehicleSleepEnabled.get());
        return lines;
    }

    public static List<String> stop() {
        ProfileData profile = activeProfile;
        if (profile == null) {
            return List.of("IV Render Fix server profile is not currently running.");
        }
        // Fixing endMillis here makes later reports on the stopped profile use a constant
        // duration.
        profile.finish(System.currentTimeMillis());
        activeProfile = null;
        lastProfile = profile;
        List<String> lines = new ArrayList<>();
        lines.add("IV Render Fix server profile stopped.");
        lines.addAll(report(profile, false));
        return lines;
    }

    public static List<String> report() {
        // Prefers the running profile; the active flag passed on makes the report measure duration
        // up to the current time.
        ProfileData profile = activeProfile != null ? activeProfile : lastProfile;
        if (profile == null) {
            return List.of(
                    "IV Render Fix server profile report",
                    "profiler active: false",
                    "no server profile has been recorded yet",
                    "run /ivrenderfix serverprofile start, wait while vehicles are loaded, then run /ivrenderfix serverprofile stop"
            );
        }
        return report(profile, activeProfile == profile);
    }

    public static void beginServerTick() {
        serverTickStartNanos = System.nanoTime();
    }

    public static void endServerTick(MinecraftServer server) {
        long start = serverTickStartNanos;
        if (start == 0L) {
            return;
        }
        double mspt = nanosToMillis(System.nanoTime() - start);
        // Exponential moving average of the tick duration.
        recentAverageMspt = recentAverageMspt * 0.90D + mspt * 0.10D;
        ProfileData profile = activeProfile;
        if (profile != null) {
            // The vehicle snapshot is built before taking the profile lock, so other threads are
            // not blocked while it is built.
            IVServerPerformanceOptimizer.ServerVehicleSnapshot snapshot = IVServerPerformanceOptimizer.snapshotServer(server);
            synchronized (profile) {
                profile.recordServerTick(mspt, snapshot);
            }
        }
    }

    public static double recentAverageMspt() {
        return recentAverageMspt;
    }

    public static void beginMtsCoreTick() {
        if (activeProfile == null) {
            return;
        }
        // Nothing is pushed when no profile runs, so endMtsCoreTick finds an empty stack and drops
        // that sample even if profiling started in between.
        CORE_TICK_STACK.get().push(System.nanoTime());
    }

    public static void endMtsCoreTick() {
        Deque<Long> stack = CORE_TICK_STACK.get();
        if (stack.isEmpty()) {
            return;
        }
        // The entry is popped even when profiling has stopped since the begin, which keeps the
        // stack balanced for the next pair.
        long elapsed = System.nanoTime() - stack.pop();
        ProfileData profile = activeProfile;
        if (profile != null) {
            synchronized (profile) {
                profile.totalMtsCoreTickNanos += elapsed;
                profile.mtsCoreTickSamples++;
            }
        }
    }

    /**
     * A subProfile call nests inside the open subsystem, while a non-nested call replaces it. For
     * begin("A", false), then begin("B", false), then begin("C", true), A is recorded as ending at
     * B's start and B stays open under C.
     */
    public static void beginSubsystem(String name, boolean subProfile) {
        ProfileData profile = activeProfile;
        if (profile == null || name == null || name.isBlank()) {
            return;
        }
        Deque<SubsystemSample> stack = SUBSYSTEM_STACK.get();
        long now = System.nanoTime();
        // A non-nested subsystem closes the one currently being timed.
        if (!subProfile && !stack.isEmpty()) {
            recordSubsystem(profile, stack.pop(), now);
        }
        stack.push(new SubsystemSample(name, now));
    }

    public static void endSubsystem() {
        ProfileData profile = activeProfile;
        if (profile == null) {
            // With no profile running, leftover start times are discarded so they cannot time a
            // later session.
            SUBSYSTEM_STACK.get().clear();
            return;
        }
        Deque<SubsystemSample> stack = SUBSYSTEM_STACK.get();
        if (stack.isEmpty()) {
            return;
        }
        recordSubsystem(profile, stack.pop(), System.nanoTime());
    }

    public static void recordBuilderTick(Entity wrapper, long nanos, boolean skippedBySleep) {
        ProfileData profile = activeProfile;
        if (profile == null) {
            return;
        }
        // The reflection lookups run outside the lock; a wrapper with no vehicle is counted under
        // the "unknown" and "unknown-pack" keys.
        Object vehicle = IVServerReflection.getVehicleFromWrapper(wrapper);
        String typeKey = vehicle == null ? "unknown" : IVServerReflection.getVehicleTypeKey(vehicle);
        String packId = vehicle == null ? "unknown-pack" : IVServerReflection.getPackId(vehicle);
        synchronized (profile) {
            profile.builderTickSamples++;
            // Negative durations are clamped to zero so they cannot reduce the totals.
            profile.totalBuilderTickNanos += Math.max(0L, nanos);
            if (skippedBySleep) {
                profile.skippedBuilderTicks++;
            }
            // Each builder tick adds the same duration to one type bucket and one pack bucket, so
            // each map's totals add up to totalBuilderTickNanos.
            profile.typeCosts.computeIfAbsent(typeKey, CostBucket::new).add(Math.max(0L, nanos));
            profile.packCosts.computeIfAbsent(packId, CostBucket::new).add(Math.max(0L, nanos));
        }
    }

    public static void recordMtsPacket() {
        ProfileData profile = activeProfile;
        if (profile != null) {
            synchronized (profile) {
                profile.mtsPackets++;
            }
        }
    }

    public static void clearRuntimeState() {
        activeProfile = null;
        lastProfile = null;
        // ThreadLocal.remove only clears the calling thread's stacks; stacks held by other threads
        // are left as they are.
        CORE_TICK_STACK.remove();
        SUBSYSTEM_STACK.remove();
        serverTickStartNanos = 0L;
        recentAverageMspt = 50.0D;
    }

    private static void recordSubsystem(ProfileData profile, SubsystemSample sample, long now) {
        // The start time was taken on the same thread, but the difference is still clamped at zero
        // before it is added.
        long elapsed = Math.max(0L, now - sample.startNanos());
        synchronized (profile) {
            // Names are normalized before bucketing, so every "MTSEntity_"-prefixed subsystem
            // shares one bucket.
            profile.subsystemCosts.computeIfAbsent(normalizeSubsystemName(sample.name()), CostBucket::new).add(elapsed);
        }
    }

    private static List<String> report(ProfileData profile, boolean active) {
        List<String> lines = new ArrayList<>();
        synchronized (profile) {
            long endMillis = active ? System.currentTimeMillis() : profile.endMillis;
            // The 0.05 s floor keeps the packets-per-second division finite; a profile stopped in
            // the same millisecond reports 0.05 s.
            double durationSeconds = Math.max(0.05D, (endMillis - profile.startMillis) / 1000.0D);
            double averageMspt = profile.serverTicks == 0L ? 0.0D : profile.totalMspt / profile.serverTicks;
            // TPS is derived from the average MSPT and capped at 20. An average of 80 ms gives
            // 12.5, 40 ms gives 25 and is capped to 20, and no recorded ticks gives 20.
            double tps = averageMspt <= 0.0D ? 20.0D : Math.min(20.0D, 1000.0D / averageMspt);
            double averageLoaded = profile.snapshotSamples == 0L ? 0.0D : (double) profile.sumLoadedVehicles / profile.snapshotSamples;
            double averageTicking = profile.snapshotSamples == 0L ? 0.0D : (double) profile.sumTickingVehicles / profile.snapshotSamples;
            double averageCoreTickMs = profile.mtsCoreTickSamples == 0L ? 0.0D : nanosToMillis(profile.totalMtsCoreTickNanos) / profile.mtsCoreTickSamples;
            double averageBuilderTickMs = profile.builderTickSamples == 0L ? 0.0D : nanosToMillis(profile.totalBuilderTickNanos) / profile.builderTickSamples;

            lines.add("IV Render Fix server profile report");
            lines.add("profiler active: " + active);
            lines.add("duration seconds: " + fmt(durationSeconds));
            lines.add("server TPS: " + fmt(tps));
            lines.add("average MSPT: " + fmt(averageMspt));
            lines.add("maximum MSPT during profile: " + fmt(profile.maxMspt));
            // The "last" counts come from the most recent tick's snapshot, while the averages
            // divide the sums by snapshotSamples.
            lines.add("number of loaded MTS vehicles: " + last(profile).loadedVehicles + " last, " + fmt(averageLoaded) + " average");
            lines.add("number of ticking MTS vehicles: " + last(profile).tickingVehicles + " last, " + fmt(averageTicking) + " average");
            lines.add("number of occupied vehicles: " + last(profile).occupiedVehicles);
            lines.add("number of moving vehicles: " + last(profile).movingVehicles);
            lines.add("number of parked vehicles: " + last(profile).parkedVehicles);
            lines.add("safe parked vehicles eligible for sleep: " + last(profile).safeParkedVehicles);
            lines.add("sleeping parked vehicles: " + last(profile).sleepingVehicles);
            lines.add("total attached parts: " + last(profile).totalAttachedParts);
            lines.add("total MTS vehicle tick time: " + fmt(nanosToMillis(profile.totalMtsCoreTickNanos)) + " ms core EntityManager.doTick");
            lines.add("average MTS core tick time per sampled entity: " + fmt(averageCoreTickMs) + " ms");
            lines.add("total MTS wrapper baseTick time: " + fmt(nanosToMillis(profile.totalBuilderTickNanos)) + " ms");
            lines.add("average wrapper baseTick time per vehicle sample: " + fmt(averageBuilderTickMs) + " ms");
            lines.add("parked wrapper ticks skipped by sleep system: " + profile.skippedBuilderTicks);
            lines.add("adaptive parked tick interval: " + IVServerPerformanceOptimizer.getAdaptiveInterval());
            lines.add("most expensive vehicle types: " + top(profile.typeCosts, 5));
            lines.add("most expensive content packs: " + top(profile.packCosts, 5));
            // These keys must match subsystem names after normalizeSubsystemName, or the lines
            // show zero.
            lines.add("collision checks per tick: direct count not protocol-safe; CollisionOverhead samples/tick=" + fmt(samplesPerTick(profile, "CollisionOverhead")) + ", time/tick=" + fmt(timePerTick(profile, "CollisionOverhead")) + " ms");
            lines.add("physics calculations per tick: VehicleF_Level samples/tick=" + fmt(samplesPerTick(profile, "VehicleF_Level")) + ", time/tick=" + fmt(timePerTick(profile, "VehicleF_Level")) + " ms");
            lines.add("nearby-entity scans per tick: direct scan counter not modified; use subsystem timings for MTS_ServerEntityUpdatesPre/Post");
            lines.add("multipart updates per tick: EntityF_Level samples/tick=" + fmt(samplesPerTick(profile, "EntityF_Level")) + ", time/tick=" + fmt(timePerTick(profile, "EntityF_Level")) + " ms");
            lines.add("MTS-related packets per second: " + fmt(profile.mtsPackets / durationSeconds));
            lines.add("MTS packet sizes: not measured in this compatibility build; packet protocol is left unchanged");
            lines.add("major MTS subsystem time: " + top(profile.subsystemCosts, 8));
            lines.add("vehicle type counts: " + last(profile).topTypesByCount(5));
            lines.add("content pack counts: " + last(profile).topPacksByCount(5));
            lines.add("network optimization active: false; no custom packets are sent by ivrenderfix");
        }
        return lines;
    }

    private static IVServerPerformanceOptimizer.ServerVehicleSnapshot last(ProfileData profile) {
        // Before any tick has been recorded there is no snapshot, so a freshly constructed one
        // supplies the counts.
        return profile.lastSnapshot != null ? profile.lastSnapshot : new IVServerPerformanceOptimizer.ServerVehicleSnapshot();
    }

    private static String top(Map<String, CostBucket> buckets, int limit) {
        if (buckets.isEmpty()) {
            return "none";
        }
        List<CostBucket> sorted = new ArrayList<>(buckets.values());
        // Sorted by total time, largest first, with ties broken by ascending name; totals A=5,
        // B=5, C=9 give the order C, A, B.
        sorted.sort(Comparator.comparingLong(CostBucket::totalNanos).reversed().thenComparing(CostBucket::name));
        List<String> lines = new ArrayList<>();
        // At most limit entries are shown; fewer if the map has fewer keys.
        for (int i = 0; i < Math.min(limit, sorted.size()); i++) {
            CostBucket bucket = sorted.get(i);
            double avgMs = bucket.samples == 0L ? 0.0D : nanosToMillis(bucket.totalNanos) / bucket.samples;
            lines.add(bucket.name + "=" + fmt(nanosToMillis(bucket.totalNanos)) + "ms total/" + fmt(avgMs) + "ms avg");
        }
        return String.join("; ", lines);
    }

    private static double samplesPerTick(ProfileData profile, String subsystem) {
        CostBucket bucket = profile.subsystemCosts.get(subsystem);
        // The bucket's sample count is divided by the server ticks; 40 samples over 20 ticks gives
        // 2.00 per tick.
        return bucket == null || profile.serverTicks == 0L ? 0.0D : (double) bucket.samples / profile.serverTicks;
    }

    private static double timePerTick(ProfileData profile, String subsystem) {
        CostBucket bucket = profile.subsystemCosts.get(subsystem);
        // This is total subsystem time spread over every server tick in the profile, not the
        // average time per sample.
        return bucket == null || profile.serverTicks == 0L ? 0.0D : nanosToMillis(bucket.totalNanos) / profile.serverTicks;
    }

    private static String normalizeSubsystemName(String name) {
        // For example "MTSEntity_X" and "MTSEntity_Y" both become "MTSEntity".
        return name.startsWith("MTSEntity_") ? "MTSEntity" : name;
    }

    private static double nanosToMillis(long nanos) {
        return nanos / 1_000_000.0D;
    }

    private static String fmt(double value) {
        synchronized (TWO_DECIMALS) {
            return TWO_DECIMALS.format(value);
        }
    }

    private record SubsystemSample(String name, long startNanos) {
    }

    /**
     * Every mutable field is guarded by this instance's monitor; the outer class takes that lock
     * around each read and write.
     */
    private static final class ProfileData {
        private final long startMillis;
        private long endMillis;
        private long serverTicks;
        private long snapshotSamples;
        private long sumLoadedVehicles;
        private long sumTickingVehicles;
        private double totalMspt;
        private double maxMspt;
        private long totalMtsCoreTickNanos;
        private long mtsCoreTickSamples;
        private long totalBuilderTickNanos;
        private long builderTickSamples;
        private long skippedBuilderTicks;
        private long mtsPackets;
        private IVServerPerformanceOptimizer.ServerVehicleSnapshot lastSnapshot;
        private final Map<String, CostBucket> typeCosts = new LinkedHashMap<>();
        private final Map<String, CostBucket> packCosts = new LinkedHashMap<>();
        private final Map<String, CostBucket> subsystemCosts = new LinkedHashMap<>();

        private ProfileData(long startMillis) {
            this.startMillis = startMillis;
            // endMillis starts equal to startMillis, so a profile that is never finished has a
            // duration of zero, which the report raises to its 0.05 s floor.
            this.endMillis = startMillis;
        }

        /**
         * Called only while endServerTick holds the profile lock.
         */
        private void recordServerTick(double mspt, IVServerPerformanceOptimizer.ServerVehicleSnapshot snapshot) {
            serverTicks++;
            totalMspt += mspt;
            maxMspt = Math.max(maxMspt, mspt);
            lastSnapshot = snapshot;
            // snapshotSamples is incremented together with serverTicks, so the two counts stay
            // equal.
            snapshotSamples++;
            sumLoadedVehicles += snapshot.loadedVehicles;
            sumTickingVehicles += snapshot.tickingVehicles;
        }

        private void finish(long endMillis) {
            this.endMillis = endMillis;
        }
    }

    /**
     * Holds the total nanoseconds and sample count for one key; the report derives each average
     * from these two values.
     */
    private static final class CostBucket {
        private final String name;
        private long totalNanos;
        private long samples;

        private CostBucket(String name) {
            this.name = name;
        }

        private void add(long nanos) {
            totalNanos += nanos;
            samples++;
        }

        private String name() {
            return name;
        }

        private long totalNanos() {
            return totalNanos;
        }
    }
}
