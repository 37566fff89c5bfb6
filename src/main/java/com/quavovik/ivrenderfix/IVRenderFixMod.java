/*
 * Mod entry point. The loader constructs this class, which registers one client and one server
 * config file. It then runs server-side initialisation on every distribution, and client
 * initialisation only on the physical client. The constants name the mod and the single supported
 * Immersive Vehicles version that other classes report in log messages.
 */
package com.quavovik.ivrenderfix;

import com.quavovik.ivrenderfix.client.ClientInit;
import com.quavovik.ivrenderfix.config.IVRenderFixConfig;
import com.quavovik.ivrenderfix.config.IVRenderFixServerConfig;
import com.quavovik.ivrenderfix.server.ServerInit;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLLoader;

@Mod(IVRenderFixMod.MOD_ID)
public final class IVRenderFixMod {
    public static final String MOD_ID = "ivrenderfix";
    public static final String MOD_NAME = "Immersive Vehicles Render Fix";
    public static final String TARGET_IV_VERSION = "25.0.0";
    public static final String MIN_IV_VERSION = TARGET_IV_VERSION;
    public static final String MAX_IV_VERSION_EXCLUSIVE = "25.0.1";
    public static final String SUPPORTED_IV_VERSION_RANGE = TARGET_IV_VERSION;

    public IVRenderFixMod(IEventBus modBus, ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.CLIENT, IVRenderFixConfig.SPEC, "ivrenderfix-client.toml");
        modContainer.registerConfig(ModConfig.Type.SERVER, IVRenderFixServerConfig.SPEC, "ivrenderfix-server.toml");

        ServerInit.init();
        // The dist check keeps client-only classes from being loaded on a dedicated server.
        if (FMLLoader.getCurrent().getDist() == Dist.CLIENT) {
            ClientInit.init();
        }
    }
}
