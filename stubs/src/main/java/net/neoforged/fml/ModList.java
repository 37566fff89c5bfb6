/* Stand-in for NeoForge/FML (not its code): only what ivrenderfix and the stand-in host use. */
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Maps mod ids to containers; set replaces the list, which starts empty.
 */
public final class ModList {
    private static ModList instance = new ModList(List.of());
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList(List<ModContainer> containers) {
        for (ModContainer container : containers) {
            mods.put(container.getModInfo().getModId(), container);
        }
    }

    public static void set(List<ModContainer> containers) {
        instance = new ModList(containers);
    }

    public static ModList get() {
        return instance;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }
}
