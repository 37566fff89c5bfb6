/* Stand-in for Immersive Vehicles/MTS (not its code): only the fields and methods ivrenderfix reads or calls, and what the stand-in host needs. */
package mcinterface261;

import minecrafttransportsimulator.entities.instances.EntityVehicle;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;

public class BuilderEntityExisting extends BuilderEntity {
    public BuilderEntityExisting(EntityVehicle vehicle) {
        super(vehicle, 3.0D, 2.0D);
        setPos(vehicle.position.x, vehicle.position.y, vehicle.position.z);
    }

    /**
     * Moves the vehicle by its motion, follows it, and tells the clients when it moved.
     */
    @Override
    public void baseTick() {
        EntityVehicle vehicle = (EntityVehicle) entity;
        if (!vehicle.motion.isZero()) {
            vehicle.position.set(vehicle.position.x + vehicle.motion.x, vehicle.position.y + vehicle.motion.y, vehicle.position.z + vehicle.motion.z);
            InterfacePacket.sendToAllClients("move " + vehicle.uniqueUUID);
        }
        setPos(vehicle.position.x, vehicle.position.y, vehicle.position.z);
        setDeltaMovement(new Vec3(vehicle.motion.x, vehicle.motion.y, vehicle.motion.z));
    }

    public boolean hurt(DamageSource source, float amount) {
        EntityVehicle vehicle = (EntityVehicle) entity;
        vehicle.damageVar.currentValue += amount;
        InterfacePacket.sendToAllClients("damage " + vehicle.uniqueUUID + " " + vehicle.damageVar.currentValue);
        return true;
    }

    @Override
    public void onRemovedFromWorld() {
        entity.remove();
    }
}
