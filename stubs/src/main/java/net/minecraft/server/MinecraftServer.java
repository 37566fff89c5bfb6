/* Stand-in for Minecraft 26.1 (not its code): only what ivrenderfix and the stand-in host use. */
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;

public class MinecraftServer {
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    /**
     * Creates the level on first use, as a dimension is made when something enters it.
     */
    public ServerLevel getLevel(String dimension) {
        return levels.computeIfAbsent(dimension, id -> new ServerLevel(new ResourceKey<>(Identifier.parse(id))));
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }
}
