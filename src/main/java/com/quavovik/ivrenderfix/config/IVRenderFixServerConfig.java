/*
 * Defines the server-side NeoForge config spec under a "server" section. It covers the performance
 * switches, parked vehicle sleep, tick intervals, wake radii and an adaptive MSPT target. The
 * static initializer defines every value before building SPEC. Two helpers combine each parked
 * tick interval with the shared maximum, and the result is floored at 1.
 */
package com.quavovik.ivrenderfix.config;

import net.neoforged.neoforge.common.ModConfigSpec;

@SuppressWarnings("unused")
public final class IVRenderFixServerConfig {
    /**
     * Built last, after the section is popped, so it includes every value defined above.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue serverPerformanceEnabled;
    public static final ModConfigSpec.BooleanValue serverProfilerEnabled;
    public static final ModConfigSpec.BooleanValue parkedVehicleSleepEnabled;
    public static final ModConfigSpec.IntValue parkedVehicleSleepDelayTicks;
    public static final ModConfigSpec.IntValue parkedVehicleTickInterval;
    public static final ModConfigSpec.IntValue farParkedVehicleTickInterval;
    public static final ModConfigSpec.IntValue parkedVehicleWakeRadius;
    public static final ModConfigSpec.IntValue vehicleInteractionWakeRadius;
    public static final ModConfigSpec.BooleanValue adaptiveServerOptimization;
    public static final ModConfigSpec.DoubleValue targetMSPT;
    public static final ModConfigSpec.IntValue maximumParkedVehiclesAtFullRate;
    public static final ModConfigSpec.IntValue minimumParkedTickInterval;
    public static final ModConfigSpec.IntValue maximumParkedTickInterval;
    public static final ModConfigSpec.BooleanValue physicsCachingEnabled;
    public static final ModConfigSpec.BooleanValue collisionOptimizationEnabled;
    public static final ModConfigSpec.BooleanValue nearbyEntityScanOptimizationEnabled;
    public static final ModConfigSpec.BooleanValue networkOptimizationEnabled;
    public static final ModConfigSpec.BooleanValue debugLogging;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Paired with the pop() before build(), which keeps every key below inside the server
        // section.
        builder.push("server");
        serverPerformanceEnabled = builder.define("serverPerformanceEnabled", true);
        serverProfilerEnabled = builder.define("serverProfilerEnabled", true);
        parkedVehicleSleepEnabled = builder.define("parkedVehicleSleepEnabled", true);
        // Delay in ticks, from 0 to 24000 with a default of 100. A value of 0 is within range.
        parkedVehicleSleepDelayTicks = builder.defineInRange("parkedVehicleSleepDelayTicks", 100, 0, 24000);
        // The near and far parked intervals have separate ranges, 1 to 200 and 1 to 400. Each is
        // later capped by maximumParkedTickInterval through the helpers.
        parkedVehicleTickInterval = builder.defineInRange("parkedVehicleTickInterval", 10, 1, 200);
        farParkedVehicleTickInterval = builder.defineInRange("farParkedVehicleTickInterval", 20, 1, 400);
        parkedVehicleWakeRadius = builder.defineInRange("parkedVehicleWakeRadius", 24, 1, 256);
        vehicleInteractionWakeRadius = builder.defineInRange("vehicleInteractionWakeRadius", 32, 1, 256);
        adaptiveServerOptimization = builder.define("adaptiveServerOptimization", true);
        // Target milliseconds per tick, from 1 to 200 with a default of 45.
        targetMSPT = builder.defineInRange("targetMSPT", 45.0D, 1.0D, 200.0D);
        // The range allows 0, and the maximum is 10000.
        maximumParkedVehiclesAtFullRate = builder.defineInRange("maximumParkedVehiclesAtFullRate", 32, 0, 10000);
        // The minimum and maximum intervals are defined independently, with ranges 1 to 200 and 1
        // to 400.
        minimumParkedTickInterval = builder.defineInRange("minimumParkedTickInterval", 2, 1, 200);
        maximumParkedTickInterval = builder.defineInRange("maximumParkedTickInterval", 20, 1, 400);
        physicsCachingEnabled = builder.define("physicsCachingEnabled", true);
        collisionOptimizationEnabled = builder.define("collisionOptimizationEnabled", true);
        nearbyEntityScanOptimizationEnabled = builder.define("nearbyEntityScanOptimizationEnabled", true);
        // Defaults to false, unlike the other optimization switches in this section.
        networkOptimizationEnabled = builder.define("networkOptimizationEnabled", false);
        debugLogging = builder.define("debugLogging", false);
        builder.pop();
        SPEC = builder.build();
    }

    private IVRenderFixServerConfig() {
    }

    /**
     * Takes the smaller of the parked interval and the maximum, then floors it at 1. With the
     * defaults of 10 and 20 the result is 10, and with 50 and 20 it is 20.
     */
    public static int boundedParkedInterval() {
        return Math.max(1, Math.min(parkedVehicleTickInterval.get(), maximumParkedTickInterval.get()));
    }

    /**
     * Works the same way for far parked vehicles. The defaults of 20 and 20 give 20, and a far
     * interval of 300 with a maximum of 20 gives 20.
     */
    public static int boundedFarParkedInterval() {
        return Math.max(1, Math.min(farParkedVehicleTickInterval.get(), maximumParkedTickInterval.get()));
    }
}
