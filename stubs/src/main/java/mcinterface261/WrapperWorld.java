/* Stand-in for Immersive Vehicles/MTS (not its code): only the fields and methods ivrenderfix reads or calls, and what the stand-in host needs. */
package mcinterface261;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import minecrafttransportsimulator.entities.components.AEntity;
import net.minecraft.world.level.Level;

/**
 * IV's view of one Minecraft level: its entities, the ones its renderer draws, and the profiler
 * sections its updates open and close.
 */
public class WrapperWorld {
    private static final Map<Level, WrapperWorld> WORLDS = new WeakHashMap<>();

    public final List<AEntity> renderableEntities = new ArrayList<>();
    private final Level level;
    private final List<AEntity> entities = new ArrayList<>();
    private final Deque<String> profilingSections = new ArrayDeque<>();

    private WrapperWorld(Level level) {
        this.level = level;
    }

    public static WrapperWorld getWrapperFor(Level level) {
        return WORLDS.computeIfAbsent(level, WrapperWorld::new);
    }

    public static List<WrapperWorld> serverWorlds() {
        List<WrapperWorld> worlds = new ArrayList<>();
        for (WrapperWorld world : WORLDS.values()) {
            if (!world.level.isClientSide()) {
                worlds.add(world);
            }
        }
        return worlds;
    }

    public List<AEntity> entities() {
        return new ArrayList<>(entities);
    }

    public void addEntity(AEntity entity) {
        entities.add(entity);
    }

    public void removeEntity(AEntity entity) {
        entities.remove(entity);
        renderableEntities.remove(entity);
    }

    /**
     * A section that is not a sub-profile replaces the current one.
     */
    public void beginProfiling(String name, boolean subProfile) {
        if (!subProfile && !profilingSections.isEmpty()) {
            profilingSections.pop();
        }
        profilingSections.push(name);
    }

    public void endProfiling() {
        profilingSections.pop();
    }
}
