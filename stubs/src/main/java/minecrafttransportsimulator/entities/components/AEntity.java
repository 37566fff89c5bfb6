/* Stand-in for Immersive Vehicles/MTS (not its code): only the fields and methods ivrenderfix reads or calls, and what the stand-in host needs. */
package minecrafttransportsimulator.entities.components;

import java.util.UUID;

import mcinterface261.WrapperWorld;
import minecrafttransportsimulator.baseclasses.Point3D;

/**
 * An IV entity: it lives in an IV world, which lists it while it is valid.
 */
public abstract class AEntity {
    public final WrapperWorld world;
    public final UUID uniqueUUID;
    public final Point3D position;
    public boolean isValid = true;

    protected AEntity(WrapperWorld world, UUID uniqueUUID, Point3D position) {
        this.world = world;
        this.uniqueUUID = uniqueUUID;
        this.position = position;
        world.addEntity(this);
    }

    public void update() {
    }

    public void remove() {
        isValid = false;
        world.removeEntity(this);
    }
}
