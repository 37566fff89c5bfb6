/* Stand-in for Immersive Vehicles/MTS (not its code): only the fields and methods ivrenderfix reads or calls, and what the stand-in host needs. */
package minecrafttransportsimulator.baseclasses;

/**
 * A box given by its centre and its half-extents on each axis.
 */
public class BoundingBox {
    public final Point3D globalCenter;
    public final double widthRadius;
    public final double heightRadius;
    public final double depthRadius;

    public BoundingBox(Point3D globalCenter, double widthRadius, double heightRadius, double depthRadius) {
        this.globalCenter = globalCenter;
        this.widthRadius = widthRadius;
        this.heightRadius = heightRadius;
        this.depthRadius = depthRadius;
    }
}
