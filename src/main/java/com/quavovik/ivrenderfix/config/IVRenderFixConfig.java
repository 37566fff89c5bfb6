/*
 * Defines the client-side NeoForge config spec, with all keys nested under a "client" section. The
 * static initializer defines each value on one builder and then builds SPEC. Other code reads
 * current values through get(). Two helpers derive effective settings: fixesEnabled() combines the
 * master switch with the render mode, and boundedPadding() caps the padding.
 */
package com.quavovik.ivrenderfix.config;

import net.neoforged.neoforge.common.ModConfigSpec;

@SuppressWarnings("unused")
public final class IVRenderFixConfig {
    /**
     * Built only after every value is defined and the section is popped, so it contains all of
     * them.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue enabled;
    public static final ModConfigSpec.BooleanValue firstPersonRenderFix;
    public static final ModConfigSpec.BooleanValue cullingFix;
    public static final ModConfigSpec.BooleanValue forceRenderOccupiedVehicle;
    public static final ModConfigSpec.EnumValue<RenderMode> renderMode;
    public static final ModConfigSpec.DoubleValue boundingBoxPadding;
    public static final ModConfigSpec.DoubleValue maximumBoundingBoxExpansion;
    public static final ModConfigSpec.IntValue boundingBoxRefreshTicks;
    public static final ModConfigSpec.BooleanValue renderVehicleBodyInFirstPerson;
    public static final ModConfigSpec.BooleanValue renderInteriorInFirstPerson;
    public static final ModConfigSpec.BooleanValue renderDashboardInFirstPerson;
    public static final ModConfigSpec.BooleanValue renderWindowsInFirstPerson;
    public static final ModConfigSpec.BooleanValue renderDoorsInFirstPerson;
    public static final ModConfigSpec.BooleanValue renderWheelsInFirstPerson;
    public static final ModConfigSpec.BooleanValue renderAttachedPartsInFirstPerson;
    public static final ModConfigSpec.BooleanValue preventCameraOcclusion;
    public static final ModConfigSpec.DoubleValue firstPersonCameraOcclusionRadius;
    public static final ModConfigSpec.BooleanValue reloadRecoveryEnabled;
    public static final ModConfigSpec.IntValue entityReinitializeDelayTicks;
    public static final ModConfigSpec.IntValue entityReinitializeRetries;
    public static final ModConfigSpec.BooleanValue clearCachesOnChunkUnload;
    public static final ModConfigSpec.BooleanValue clearCachesOnWorldChange;
    public static final ModConfigSpec.BooleanValue forceRenderStateRefreshOnEntityAdd;
    public static final ModConfigSpec.BooleanValue refreshMultipartLinksOnEntityAdd;
    public static final ModConfigSpec.BooleanValue refreshBoundingBoxOnEntityAdd;
    public static final ModConfigSpec.BooleanValue debugLogging;
    public static final ModConfigSpec.BooleanValue debugBoundingBoxes;
    public static final ModConfigSpec.BooleanValue clientPerformanceEnabled;
    public static final ModConfigSpec.IntValue renderRegistryScanIntervalTicks;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Must stay paired with the pop() before build(), or later keys and the spec would sit in
        // the wrong section.
        builder.push("client");
        enabled = builder.define("enabled", true);
        firstPersonRenderFix = builder.define("firstPersonRenderFix", true);
        cullingFix = builder.define("cullingFix", true);
        forceRenderOccupiedVehicle = builder.define("forceRenderOccupiedVehicle", true);
        // Default is NORMAL. Selecting ORIGINAL turns fixesEnabled() false even while enabled is
        // true.
        renderMode = builder.defineEnum("renderMode", RenderMode.NORMAL);
        // The spec holds padding within 0 to 128 and the expansion cap within 0 to 512.
        // boundedPadding() returns the smaller of the two.
        boundingBoxPadding = builder.defineInRange("boundingBoxPadding", 4.0D, 0.0D, 128.0D);
        maximumBoundingBoxExpansion = builder.defineInRange("maximumBoundingBoxExpansion", 128.0D, 0.0D, 512.0D);
        // The lower bound of 1 keeps the refresh period at least one tick.
        boundingBoxRefreshTicks = builder.defineInRange("boundingBoxRefreshTicks", 20, 1, 200);
        renderVehicleBodyInFirstPerson = builder.define("renderVehicleBodyInFirstPerson", true);
        renderInteriorInFirstPerson = builder.define("renderInteriorInFirstPerson", true);
        renderDashboardInFirstPerson = builder.define("renderDashboardInFirstPerson", true);
        renderWindowsInFirstPerson = builder.define("renderWindowsInFirstPerson", true);
        renderDoorsInFirstPerson = builder.define("renderDoorsInFirstPerson", true);
        renderWheelsInFirstPerson = builder.define("renderWheelsInFirstPerson", true);
        renderAttachedPartsInFirstPerson = builder.define("renderAttachedPartsInFirstPerson", true);
        preventCameraOcclusion = builder.define("preventCameraOcclusion", true);
        firstPersonCameraOcclusionRadius = builder.defineInRange("firstPersonCameraOcclusionRadius", 0.2D, 0.0D, 2.0D);
        reloadRecoveryEnabled = builder.define("reloadRecoveryEnabled", true);
        // A delay of 0 and a retry count of 0 are both within range.
        entityReinitializeDelayTicks = builder.defineInRange("entityReinitializeDelayTicks", 1, 0, 200);
        entityReinitializeRetries = builder.defineInRange("entityReinitializeRetries", 40, 0, 400);
        clearCachesOnChunkUnload = builder.define("clearCachesOnChunkUnload", true);
        clearCachesOnWorldChange = builder.define("clearCachesOnWorldChange", true);
        forceRenderStateRefreshOnEntityAdd = builder.define("forceRenderStateRefreshOnEntityAdd", true);
        refreshMultipartLinksOnEntityAdd = builder.define("refreshMultipartLinksOnEntityAdd", true);
        refreshBoundingBoxOnEntityAdd = builder.define("refreshBoundingBoxOnEntityAdd", true);
        debugLogging = builder.define("debugLogging", false);
        debugBoundingBoxes = builder.define("debugBoundingBoxes", false);
        clientPerformanceEnabled = builder.define("clientPerformanceEnabled", true);
        // Interval between render registry scans, from 1 to 100 ticks with a default of 5.
        // status() prints this value.
        renderRegistryScanIntervalTicks = builder.defineInRange("renderRegistryScanIntervalTicks", 5, 1, 100);
        builder.pop();
        SPEC = builder.build();
    }

    /**
     * ORIGINAL is the only mode checked in this file, and it disables the fixes.
     */
    public enum RenderMode {ORIGINAL, NORMAL, FORCE_COMPLETE_MODEL}

    private IVRenderFixConfig() {
    }

    /**
     * Returns true only when the master switch is on and the mode is not ORIGINAL. For example,
     * enabled=true with FORCE_COMPLETE_MODEL gives true, while enabled=false with NORMAL gives
     * false.
     */
    public static boolean fixesEnabled() {
        return enabled.get() && renderMode.get() != RenderMode.ORIGINAL;
    }

    /**
     * Caps the padding at the maximum expansion. Padding 100 with a cap of 64 gives 64, and
     * padding 4 with a cap of 128 gives 4. Both ranges start at 0, so the result is never
     * negative.
     */
    public static double boundedPadding() {
        return Math.min(boundingBoxPadding.get(), maximumBoundingBoxExpansion.get());
    }
}
