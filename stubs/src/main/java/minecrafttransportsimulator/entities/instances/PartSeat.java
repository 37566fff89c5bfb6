/* Stand-in for Immersive Vehicles/MTS (not its code): only the fields and methods ivrenderfix reads or calls, and what the stand-in host needs. */
package minecrafttransportsimulator.entities.instances;

public class PartSeat extends APart {
    public Object activeCamera;
    public Object rider;

    public PartSeat(EntityVehicle vehicleOn) {
        super(vehicleOn);
        placementDefinition.isController = true;
    }
}
