/* Stand-in for Immersive Vehicles/MTS (not its code): only the fields and methods ivrenderfix reads or calls, and what the stand-in host needs. */
package minecrafttransportsimulator.entities.instances;

import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.entities.components.AEntity;
import minecrafttransportsimulator.jsondefs.JSONVehicle;

public abstract class APart extends AEntity {
    public final EntityVehicle vehicleOn;
    public final JSONVehicle.PartPlacement placementDefinition = new JSONVehicle.PartPlacement();

    protected APart(EntityVehicle vehicleOn) {
        super(vehicleOn.world, java.util.UUID.randomUUID(), new Point3D(vehicleOn.position.x, vehicleOn.position.y, vehicleOn.position.z));
        this.vehicleOn = vehicleOn;
    }
}
