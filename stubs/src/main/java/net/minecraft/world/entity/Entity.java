/* Stand-in for Minecraft 26.1 (not its code): only what ivrenderfix and the stand-in host use. */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps position, size and riding in plain fields; unlike the game's entity, it has no type or
 * rotation, and its ticks do nothing.
 */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public double fallDistance;
    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid = UUID.randomUUID();
    private final double width;
    private final double height;
    private final List<Entity> passengers = new ArrayList<>();
    private Level level;
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private Entity vehicle;
    private boolean removed;

    public Entity(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        for (Entity passenger : passengers) {
            passenger.setPos(x, y, z);
        }
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public float getYRot() {
        return 0.0F;
    }

    public float getXRot() {
        return 0.0F;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition().getX() >> 4, blockPosition().getZ() >> 4);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    /**
     * Always true here, and isInWater always false, where the game reports the entity's real
     * state.
     */
    public boolean onGround() {
        return true;
    }

    public boolean isInWater() {
        return false;
    }

    public AABB getBoundingBox() {
        return new AABB(x - width / 2.0D, y, z - width / 2.0D, x + width / 2.0D, y + height, z + width / 2.0D);
    }

    /**
     * The box the frustum test uses; plainly the entity's own box.
     */
    public AABB getBoundingBoxForCulling() {
        return getBoundingBox();
    }

    /**
     * The render distance grows with the box: 64 times its average edge (NaN counts as 1).
     */
    public boolean shouldRenderAtSqrDistance(double distance) {
        double size = getBoundingBox().getSize();
        if (Double.isNaN(size)) {
            size = 1.0D;
        }
        // The game also scales this by a view-scale setting, which this stub leaves out.
        size *= 64.0D;
        return distance < size * size;
    }

    public double distanceToSqr(Entity other) {
        return position().distanceToSqr(other.position());
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return passengers;
    }

    public void startRiding(Entity target) {
        stopRiding();
        vehicle = target;
        target.passengers.add(this);
        setPos(target.getX(), target.getY(), target.getZ());
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved() {
        removed = true;
    }

    /**
     * Called as the entity leaves its level.
     */
    public void onRemovedFromWorld() {
    }

    public void tick() {
        baseTick();
    }

    public void baseTick() {
    }
}
