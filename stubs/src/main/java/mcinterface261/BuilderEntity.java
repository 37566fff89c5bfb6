/* Stand-in for Immersive Vehicles/MTS (not its code): only the fields and methods ivrenderfix reads or calls, and what the stand-in host needs. */
package mcinterface261;

import minecrafttransportsimulator.entities.components.AEntity;
import net.minecraft.world.entity.Entity;

/**
 * The Minecraft entity that carries an IV entity in the level.
 */
public abstract class BuilderEntity extends Entity {
    public AEntity entity;

    protected BuilderEntity(AEntity entity, double width, double height) {
        super(width, height);
        this.entity = entity;
    }
}
