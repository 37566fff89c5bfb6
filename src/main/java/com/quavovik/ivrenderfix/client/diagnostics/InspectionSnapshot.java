/*
 * Holds an immutable set of values read about the ridden vehicle for a single inspection report.
 */
package com.quavovik.ivrenderfix.client.diagnostics;

import net.minecraft.world.phys.AABB;

public record InspectionSnapshot(
        boolean ridingIvVehicle,
        String vehiclePackId,
        String vehicleSystemName,
        String vehicleDisplayName,
        String vehicleUuid,
        String wrapperEntityType,
        String seatName,
        String cameraMode,
        String activeCamera,
        boolean controllingPassenger,
        AABB originalAabb,
        AABB correctedAabb,
        int visibleComponents,
        int skippedComponents,
        int visibleParts,
        int skippedParts,
        String issueSource
) {
    /**
     * Returned on each early exit. ridingIvVehicle is false, the text fields are placeholders,
     * both boxes are null, every count is 0, and the given reason becomes issueSource.
     */
    public static InspectionSnapshot empty(String issueSource) {
        return new InspectionSnapshot(false, "unknown", "unknown", "unknown", "none", "none", "none", "unknown", "none", false, null, null, 0, 0, 0, 0, issueSource);
    }
}
