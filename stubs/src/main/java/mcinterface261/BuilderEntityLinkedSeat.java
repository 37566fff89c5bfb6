/* Stand-in for Immersive Vehicles/MTS (not its code): only the fields and methods ivrenderfix reads or calls, and what the stand-in host needs. */
package mcinterface261;

import minecrafttransportsimulator.entities.instances.PartSeat;

public class BuilderEntityLinkedSeat extends BuilderEntity {
    public BuilderEntityLinkedSeat(PartSeat seat) {
        super(seat, 1.0D, 1.0D);
        setPos(seat.position.x, seat.position.y, seat.position.z);
    }
}
