package com.quavovik.ivrenderfix.server;

import com.quavovik.ivrenderfix.IVRenderFixMod;

import net.neoforged.neoforge.common.NeoForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common entry point, called from the mod constructor on both sides, since the integrated server
 * needs the same hooks as a dedicated one.
 */
public final class ServerInit {
    /**
     * Shared by every server class; messages are tagged with the mod id.
     */
    public static final Logger LOGGER = LogManager.getLogger(IVRenderFixMod.MOD_ID);

    private ServerInit() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.register(new ServerEvents());
        LOGGER.info("Immersive Vehicles Render Fix server hooks registered.");
    }
}
