/*
 * Per-tick tracker of whether the local player rides an Immersive Vehicles vehicle, and which seat
 * and camera are active. Each tick it compares a fresh inspection snapshot with the previous
 * tick's values. It logs transitions when config debug logging or the command toggle is on. It
 * also logs an activation summary once per world join and warns about an unsupported version. All
 * state is static.
 */
package com.quavovik.ivrenderfix.client;

import com.quavovik.ivrenderfix.IVRenderFixMod;
import com.quavovik.ivrenderfix.client.diagnostics.IVInspector;
import com.quavovik.ivrenderfix.client.diagnostics.InspectionSnapshot;
import com.quavovik.ivrenderfix.config.IVRenderFixConfig;

import java.util.Objects;

import net.minecraft.client.Minecraft;

public final class IVRenderFixClientState {
    /**
     * Flipped only through the debug command; reset does not clear it, so it survives leaving and
     * rejoining a world.
     */
    private static boolean debugEnabled;
    private static String lastVehicleKey = "";
    private static String lastSeatKey = "";
    private static String lastCameraKey = "";
    private static boolean lastRiding;
    /**
     * Reset does not clear this flag, so the unsupported-version warning appears at most once per
     * game session.
     */
    private static boolean warnedUnsupported;
    private static boolean loggedWorldJoin;

    private IVRenderFixClientState() {
    }

    public static void tick(Minecraft minecraft) {
        // This branch runs on every tick without a world, for example on the title screen. It
        // clears loggedWorldJoin, so the activation summary logs again on the next world join.
        if (minecraft.level == null || minecraft.player == null) {
            reset();
            return;
        }

        if (!loggedWorldJoin) {
            loggedWorldJoin = true;
            logLocalClientActivation();
        }

        if (!IVRuntime.isImmersiveVehiclesLoaded()) {
            return;
        }

        if (!IVRuntime.isSupportedImmersiveVehiclesVersion() && !warnedUnsupported) {
            warnedUnsupported = true;
            ClientInit.LOGGER.warn("Immersive Vehicles Render Fix supports IV/MTS {}. Installed version is {}. Unsafe fixes are limited to reflective client render hooks.",
                    IVRenderFixMod.SUPPORTED_IV_VERSION_RANGE, IVRuntime.getImmersiveVehiclesVersion());
        }

        InspectionSnapshot snapshot = IVInspector.createSnapshot();
        boolean riding = snapshot.ridingIvVehicle();
        String vehicleKey = snapshot.vehicleUuid();
        String seatKey = snapshot.seatName();
        String cameraKey = snapshot.activeCamera();

        // The keys are still stored below when logging is off. Enabling logging mid-ride therefore
        // finds riding equal to lastRiding and reports no false enter event.
        if (IVRenderFixConfig.debugLogging.get() || debugEnabled) {
            if (riding != lastRiding) {
                // On exit the current snapshot no longer names a vehicle, so the previous tick's
                // key identifies the vehicle that was left.
                ClientInit.LOGGER.info("IV render state: player {} IV vehicle {}.",
                        riding ? "entered" : "exited",
                        riding ? vehicleKey : lastVehicleKey);
            }
            if (riding && !Objects.equals(seatKey, lastSeatKey)) {
                ClientInit.LOGGER.info("IV render state: active seat changed to {}.", seatKey);
            }
            if (riding && !Objects.equals(cameraKey, lastCameraKey)) {
                ClientInit.LOGGER.info("IV render state: active camera changed to {}.", cameraKey);
            }
        }

        lastRiding = riding;
        lastVehicleKey = vehicleKey;
        lastSeatKey = seatKey;
        lastCameraKey = cameraKey;
    }

    public static boolean toggleDebug() {
        debugEnabled = !debugEnabled;
        return debugEnabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    private static void reset() {
        lastRiding = false;
        lastVehicleKey = "";
        lastSeatKey = "";
        lastCameraKey = "";
        loggedWorldJoin = false;
    }

    private static void logLocalClientActivation() {
        String activityLine = IVRenderFixConfig.fixesEnabled()
                ? "[IV Render Fix] Client render fix enabled."
                : "[IV Render Fix] Client render fix loaded, but disabled by client config.";
        ClientInit.LOGGER.info("{}{}[IV Render Fix] Detected Immersive Vehicles version: {}{}[IV Render Fix] Detected content packs: {}",
                activityLine,
                System.lineSeparator(),
                IVRuntime.getImmersiveVehiclesVersion(),
                System.lineSeparator(),
                IVRuntime.describeDetectedContentPacks());
        String issueDetails = IVRuntime.unsupportedOrMismatchedVersionDetails();
        // Any details other than this exact string are treated as a problem and logged as a
        // warning.
        if (!"none detected locally".equals(issueDetails)) {
            ClientInit.LOGGER.warn("[IV Render Fix] Unsupported or mismatched local version detected: {}", issueDetails);
        }
    }
}
