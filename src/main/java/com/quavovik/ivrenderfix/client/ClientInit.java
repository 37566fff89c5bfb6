/*
 * Client bootstrap: registers the event listener on the NeoForge game bus and logs once; its
 * logger is shared by the other client classes.
 */
package com.quavovik.ivrenderfix.client;

import com.quavovik.ivrenderfix.IVRenderFixMod;

import net.neoforged.neoforge.common.NeoForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ClientInit {
    public static final Logger LOGGER = LogManager.getLogger(IVRenderFixMod.MOD_ID);

    private ClientInit() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.register(new ClientEvents());
        LOGGER.info("Immersive Vehicles Render Fix client hooks registered.");
    }
}
