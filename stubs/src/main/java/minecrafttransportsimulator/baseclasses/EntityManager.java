/* Stand-in for Immersive Vehicles/MTS (not its code): only the fields and methods ivrenderfix reads or calls, and what the stand-in host needs. */
package minecrafttransportsimulator.baseclasses;

import mcinterface261.WrapperWorld;
import minecrafttransportsimulator.entities.components.AEntity;

public final class EntityManager {
    private EntityManager() {
    }

    /**
     * Updates every IV entity of every server world, each inside its own profiling section.
     */
    public static void doTick() {
        for (WrapperWorld world : WrapperWorld.serverWorlds()) {
            for (AEntity entity : world.entities()) {
                world.beginProfiling("MTSEntity_" + entity.uniqueUUID, true);
                entity.update();
                world.endProfiling();
            }
        }
    }
}
