/* Stand-in for Immersive Vehicles/MTS (not its code): only the fields and methods ivrenderfix reads or calls, and what the stand-in host needs. */
package minecrafttransportsimulator.entities.instances;

public class PartEngine extends APart {
    public boolean running;
    public double rpm;

    public PartEngine(EntityVehicle vehicleOn) {
        super(vehicleOn);
    }
}
