/*
 * Builds the plain-text diagnostic reports for the render fix. status() reports configuration
 * flags and runtime version details, while inspect() describes the vehicle the local player is
 * riding. inspect() first calls createSnapshot(), which reads the IV seat and vehicle objects
 * through IVRuntime by field name, then formats the snapshot into lines. No state is kept between
 * calls, so each report reflects the game and config state at the moment it is built. Both methods
 * wrap their lines in an InspectionReport.
 */
package com.quavovik.ivrenderfix.client.diagnostics;

import com.quavovik.ivrenderfix.IVRenderFixMod;
import com.quavovik.ivrenderfix.client.IVRenderFixRecovery;
import com.quavovik.ivrenderfix.client.IVRuntime;
import com.quavovik.ivrenderfix.config.IVRenderFixConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public final class IVInspector {
    private IVInspector() {}

    /**
     * The first-person and culling lines show the effective setting, ANDed with fixesEnabled().
     * For example, enabled=true, renderMode=ORIGINAL and cullingFix=true prints "culling fix
     * enabled: false".
     */
    public static InspectionReport status() {
        List<String> lines = new ArrayList<>();
        lines.add("IV Render Fix status");
        lines.add("fix loaded on this client: true");
        lines.add("client render fix enabled: " + IVRenderFixConfig.fixesEnabled());
        lines.add("client performance optimizer enabled: " + IVRenderFixConfig.clientPerformanceEnabled.get());
        lines.add("client render registry scan interval ticks: " + IVRenderFixConfig.renderRegistryScanIntervalTicks.get());
        lines.add("Minecraft version: " + IVRuntime.getMinecraftVersion());
        lines.add("NeoForge version: " + IVRuntime.getNeoForgeVersion());
        lines.add("installed Immersive Vehicles version: " + IVRuntime.getImmersiveVehiclesVersion());
        lines.add("ivrenderfix version: " + IVRuntime.getIvRenderFixVersion());
        lines.add("detected IV content packs: " + IVRuntime.describeDetectedContentPacks());
        lines.add("active rendering mode: " + IVRenderFixConfig.renderMode.get());
        lines.add("first-person rendering fix enabled: " + (IVRenderFixConfig.fixesEnabled() && IVRenderFixConfig.firstPersonRenderFix.get()));
        lines.add("culling fix enabled: " + (IVRenderFixConfig.fixesEnabled() && IVRenderFixConfig.cullingFix.get()));
        lines.add("Embeddium installed: " + IVRuntime.isEmbeddiumLoaded());
        lines.add("Oculus installed: " + IVRuntime.isOculusLoaded());
        lines.add("unsupported or mismatched version detected: " + IVRuntime.hasUnsupportedOrMismatchedLocalVersions());
        lines.add("unsupported/mismatch details: " + IVRuntime.unsupportedOrMismatchedVersionDetails());
        lines.addAll(IVRuntime.getDetectedContentPackDiagnosticLines());
        lines.add(IVRenderFixRecovery.recoverySummary());
        lines.add("server installation required: false; this render correction runs locally on each affected client");
        return new InspectionReport(lines);
    }

    /**
     * The snapshot is taken once, so every vehicle line describes the same moment. When the player
     * is not seated, the snapshot is the empty one, and the three check lines print "not seated".
     */
    public static InspectionReport inspect() {
        InspectionSnapshot snapshot = createSnapshot();
        List<String> lines = new ArrayList<>();
        lines.add("Immersive Vehicles Render Fix inspection");
        lines.add("enabled: " + IVRenderFixConfig.enabled.get());
        lines.add("renderMode: " + IVRenderFixConfig.renderMode.get());
        lines.add("supported IV range: " + IVRenderFixMod.SUPPORTED_IV_VERSION_RANGE);
        lines.add("installed IV version: " + IVRuntime.getImmersiveVehiclesVersion());
        lines.add("Embeddium installed: " + IVRuntime.isEmbeddiumLoaded());
        lines.add("Oculus installed: " + IVRuntime.isOculusLoaded());
        lines.add("riding IV vehicle: " + snapshot.ridingIvVehicle());
        lines.add("vehicle pack ID: " + snapshot.vehiclePackId());
        lines.add("vehicle system name: " + snapshot.vehicleSystemName());
        lines.add("vehicle display name: " + snapshot.vehicleDisplayName());
        lines.add("vehicle UUID: " + snapshot.vehicleUuid());
        lines.add("wrapper entity type: " + snapshot.wrapperEntityType());
        lines.add("active seat: " + snapshot.seatName());
        lines.add("camera mode: " + snapshot.cameraMode());
        lines.add("active custom IV camera: " + snapshot.activeCamera());
        lines.add("local player controlling passenger: " + snapshot.controllingPassenger());
        // These three check lines are fixed explanatory text chosen by ridingIvVehicle. They are
        // not measured results.
        lines.add("main model render check: " + (snapshot.ridingIvVehicle() ? "passes IV entity disableRendering checks unless pack modelType is NONE or first tick" : "not seated"));
        lines.add("main model frustum check: " + (snapshot.ridingIvVehicle() ? "bypassed by forced solid pass and IV render forwarder" : "not seated"));
        lines.add("main model distance check: " + (snapshot.ridingIvVehicle() ? "bypassed by render forwarder shouldRenderAtSqrDistance=true" : "not seated"));
        lines.add("original render bounding box: " + IVRuntime.aabbString(snapshot.originalAabb()));
        lines.add("corrected render bounding box: " + IVRuntime.aabbString(snapshot.correctedAabb()));
        lines.add("visible components: " + snapshot.visibleComponents());
        lines.add("skipped components: " + snapshot.skippedComponents());
        lines.add("visible attached parts: " + snapshot.visibleParts());
        lines.add("skipped attached parts: " + snapshot.skippedParts());
        lines.add("current render pass: solid failover millis ago = " + IVRuntime.millisSinceForcedSolidPass());
        lines.add("active visibility animations: read from animatedObjectSwitchboxes; skipped objects are switchbox false or wrong render pass");
        lines.add("visibility variable values: see debug log; values are read-only and not modified");
        // Recovery lines and content lines for the recovery target vehicle come after the snapshot
        // lines. The issue source line always comes last.
        lines.addAll(IVRenderFixRecovery.inspectCurrentTargetLines());
        lines.addAll(IVRuntime.describeVehicleContent(IVRenderFixRecovery.currentTargetVehicle()));
        lines.add("issue appears to come from: " + snapshot.issueSource());
        return new InspectionReport(lines);
    }

    /**
     * There are three early exits, each returning an empty snapshot with its reason: no local
     * player, no IV linked seat, or the seat or vehicle is not resolved yet. getFieldValue yields
     * an Optional, and orElse(null) lets a missing field pass on as null to the later reads.
     */
    public static InspectionSnapshot createSnapshot() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return InspectionSnapshot.empty("no local player");
        Entity wrapper = minecraft.player.getVehicle();
        if (!IVRuntime.isIvLinkedSeat(wrapper)) return InspectionSnapshot.empty("local player is not riding an IV linked seat");
        Object seat = IVRuntime.getCurrentSeat();
        Object vehicle = IVRuntime.getVehicleFromSeat(seat);
        // getVehicleFromSeat has already been called with the seat before this check, so a null
        // seat reaches that call first.
        if (seat == null || vehicle == null) return InspectionSnapshot.empty("IV linked seat is present but the internal seat or vehicle is not available yet");
        Object definition = IVRuntime.getFieldValue(vehicle, "definition").orElse(null);
        Object general = IVRuntime.getFieldValue(definition, "general").orElse(null);
        Object subDefinition = IVRuntime.getFieldValue(vehicle, "subDefinition").orElse(null);
        Object activeCamera = IVRuntime.getFieldValue(seat, "activeCamera").orElse(null);
        Object boundingBox = IVRuntime.getFieldValue(vehicle, "boundingBox").orElse(null);
        AABB original = IVRuntime.boundingBoxToAabb(boundingBox);
        // If the IV bounding box does not convert to an AABB, the wrapper entity's box is used
        // instead. The same fallback is passed as originalAabb, so the original and corrected
        // boxes start from the same box.
        AABB corrected = IVRuntime.correctedAabb(original != null ? original : wrapper.getBoundingBox());
        int[] componentCounts = componentCounts(vehicle);
        int[] partCounts = partCounts(vehicle);
        String displayName = IVRuntime.valueString(subDefinition, "name");
        // If the sub-definition name reads as "unknown", the general definition's name is shown
        // instead.
        if ("unknown".equals(displayName)) displayName = IVRuntime.valueString(general, "name");
        // seatName joins the seat's simple class name with its isController text.
        // controllingPassenger parses that same text, and Boolean.parseBoolean gives true only for
        // "true" in any letter case. Counts are taken as index 0 for visible and index 1 for
        // skipped.
        return new InspectionSnapshot(true, IVRuntime.valueString(definition, "packID"), IVRuntime.valueString(definition, "systemName"), displayName,
                IVRuntime.valueString(vehicle, "uniqueUUID"), wrapper.getClass().getName(), seat.getClass().getSimpleName() + " controller=" + IVRuntime.valueString(IVRuntime.getFieldValue(seat, "placementDefinition").orElse(null), "isController"),
                minecraft.options.getCameraType().name(), activeCamera == null ? "none" : activeCamera.toString(),
                Boolean.parseBoolean(IVRuntime.valueString(IVRuntime.getFieldValue(seat, "placementDefinition").orElse(null), "isController")), original != null ? original : wrapper.getBoundingBox(), corrected,
                componentCounts[0], componentCounts[1], partCounts[0], partCounts[1], issueSource());
    }

    /**
     * total is the size of objectList, or 0 if it is not a Collection. skipped is the number of
     * switchbox entries, whatever their current state. Visible is the difference, clamped at 0: 12
     * objects and 3 switchboxes give {9, 3}, and 2 objects and 5 switchboxes give {0, 5}.
     */
    private static int[] componentCounts(Object vehicle) {
        Object objectList = IVRuntime.getFieldValue(vehicle, "objectList").orElse(null);
        int total = objectList instanceof Collection<?> collection ? collection.size() : 0;
        Object switchboxes = IVRuntime.getFieldValue(vehicle, "animatedObjectSwitchboxes").orElse(null);
        int skipped = switchboxes instanceof Map<?, ?> map ? map.size() : 0;
        return new int[]{Math.max(0, total - skipped), skipped};
    }

    /**
     * A part is skipped if isInvisible parses as true, or if it has an isActiveVar whose isActive
     * does not parse as true. A part without isActiveVar counts as active. For example, 4 parts
     * with one invisible and one inactive give {2, 2}. A non-Collection allParts gives {0, 0}.
     */
    private static int[] partCounts(Object vehicle) {
        Object allParts = IVRuntime.getFieldValue(vehicle, "allParts").orElse(null);
        if (!(allParts instanceof Collection<?> parts)) return new int[]{0, 0};
        int visible = 0;
        int skipped = 0;
        for (Object part : parts) {
            boolean invisible = Boolean.parseBoolean(IVRuntime.valueString(part, "isInvisible"));
            boolean active = IVRuntime.getFieldValue(part, "isActiveVar").map(activeVar -> Boolean.parseBoolean(IVRuntime.valueString(activeVar, "isActive"))).orElse(true);
            if (invisible || !active) skipped++; else visible++;
        }
        return new int[]{visible, skipped};
    }

    /**
     * The checks run in order of precedence: an unsupported IV version wins even when Embeddium or
     * Oculus is also loaded, and the last message applies only when neither condition holds.
     */
    private static String issueSource() {
        if (!IVRuntime.isSupportedImmersiveVehiclesVersion()) return "unsupported IV/MTS version; fix is limited to safe reflective render-pass failover";
        if (IVRuntime.isEmbeddiumLoaded() || IVRuntime.isOculusLoaded()) return "IV core render-forwarder pass, possibly exposed by optional renderer mods; content-pack visibility is still respected";
        return "IV core render-forwarder solid pass and render anchor culling; content-pack visibility remains respected";
    }
}
