/* Stand-in for Minecraft 26.1 (not its code): only what ivrenderfix and the stand-in host use. */
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }
}
