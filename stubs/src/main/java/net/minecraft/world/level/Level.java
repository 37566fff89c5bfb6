/* Stand-in for Minecraft 26.1 (not its code): only what ivrenderfix and the stand-in host use. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * A level holds its entities and which chunks are unloaded; adding and removing entities fires
 * NeoForge's join and leave events, as the patched game does.
 */
public abstract class Level implements LevelAccessor {
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final List<Entity> entities = new ArrayList<>();
    private final Set<ChunkPos> unloadedChunks = new HashSet<>();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void advanceTime() {
        gameTime++;
    }

    public void addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) {
            entity.setRemoved();
            entity.onRemovedFromWorld();
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    /**
     * A copy, so callers may add or remove entities while walking it.
     */
    public List<Entity> getAllEntities() {
        return new ArrayList<>(entities);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return !unloadedChunks.contains(new ChunkPos(chunkX, chunkZ));
    }

    public void setChunkLoaded(ChunkPos pos, boolean loaded) {
        if (loaded) {
            unloadedChunks.remove(pos);
        } else {
            unloadedChunks.add(pos);
        }
    }
}
