/* Stand-in for NeoForge/FML (not its code): only what ivrenderfix and the stand-in host use. */
package net.neoforged.fml;

import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final ModInfo modInfo;

    public ModContainer(ModInfo modInfo) {
        this.modInfo = modInfo;
    }

    public ModInfo getModInfo() {
        return modInfo;
    }

    /**
     * Writes config/&lt;file&gt; with every default when it is absent, then reads every value from
     * it. Client configs exist only on the physical client.
     */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        if (type == ModConfig.Type.CLIENT && FMLLoader.getCurrent().getDist() != Dist.CLIENT) {
            return;
        }
        Path file = FMLPaths.CONFIGDIR.get().resolve(fileName);
        spec.load(file);
    }
}
