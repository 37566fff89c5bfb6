/* Stand-in for Immersive Vehicles/MTS (not its code): only the fields and methods ivrenderfix reads or calls, and what the stand-in host needs. */
package minecrafttransportsimulator.entities.instances;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mcinterface261.InterfaceRender;
import mcinterface261.WrapperWorld;
import minecrafttransportsimulator.baseclasses.BoundingBox;
import minecrafttransportsimulator.baseclasses.ComputedVariable;
import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.entities.components.AEntity;
import minecrafttransportsimulator.jsondefs.JSONVehicle;

/**
 * A vehicle with its parts. Its model is one object per part plus the body, built unless the
 * pack's modelType is NONE; rendering records what was drawn into IV's current render buffer.
 */
public class EntityVehicle extends AEntity {
    public final JSONVehicle definition;
    public final JSONVehicle.SubDefinition subDefinition = new JSONVehicle.SubDefinition();
    public final List<APart> parts = new ArrayList<>();
    public final List<APart> allParts = new ArrayList<>();
    public final Map<String, Object> animatedObjectSwitchboxes = new LinkedHashMap<>();
    public final Point3D motion = new Point3D();
    public final List<Object> towingConnections = new ArrayList<>();
    public final ComputedVariable damageVar = new ComputedVariable();
    public BoundingBox boundingBox;
    public List<String> objectList;
    public double velocity;
    public boolean enginesRunning;
    public Object towedByConnection;

    public EntityVehicle(WrapperWorld world, UUID uniqueUUID, Point3D position, JSONVehicle definition) {
        super(world, uniqueUUID, position);
        this.definition = definition;
        this.subDefinition.name = definition.general.name;
        // Every vehicle here gets one seat and one engine, whatever its definition, unlike IV,
        // where the parts come from the pack definition and saved data.
        parts.add(new PartSeat(this));
        parts.add(new PartEngine(this));
        updateAllpartList();
        updateEncompassingBox();
        resetModelsAndAnimations();
    }

    @Override
    public void update() {
        world.beginProfiling("EntityF_Level", true);
        for (APart part : allParts) {
            part.position.set(position.x, position.y, position.z);
        }
        world.beginProfiling("VehicleF_Level", false);
        velocity = Math.sqrt(motion.x * motion.x + motion.y * motion.y + motion.z * motion.z);
        world.beginProfiling("CollisionOverhead", false);
        updateEncompassingBox();
        world.endProfiling();
    }

    public void render(boolean blendingEnabled, float partialTicks) {
        if (objectList != null && InterfaceRender.renderBuffer != null) {
            InterfaceRender.renderBuffer.record("IV drew " + definition.packID + ":" + definition.systemName + " " + uniqueUUID
                    + (blendingEnabled ? " translucent pass" : " solid pass"));
        }
    }

    public void resetModelsAndAnimations() {
        if ("NONE".equals(definition.rendering.modelType)) {
            objectList = null;
            return;
        }
        objectList = new ArrayList<>();
        objectList.add("body");
        for (APart part : allParts) {
            objectList.add(part.getClass().getSimpleName());
        }
    }

    public void updateAllpartList() {
        allParts.clear();
        allParts.addAll(parts);
    }

    public void updatePartList() {
        parts.removeIf(part -> !part.isValid);
    }

    /**
     * Ignores includeParts and builds no collision boxes, only the fixed encompassing box, where
     * IV builds collision boxes from the definition.
     */
    public void updateCollisionBoxes(boolean includeParts) {
        updateEncompassingBox();
    }

    /**
     * A 3 by 2 by 5 body standing on its position.
     */
    public void updateEncompassingBox() {
        boundingBox = new BoundingBox(new Point3D(position.x, position.y + 1.0D, position.z), 1.5D, 1.0D, 2.5D);
    }

    @Override
    public void remove() {
        super.remove();
        for (APart part : allParts) {
            part.remove();
        }
    }
}
