/* Stand-in for Immersive Vehicles/MTS (not its code): only the fields and methods ivrenderfix reads or calls, and what the stand-in host needs. */
package minecrafttransportsimulator.baseclasses;

public class Point3D {
    public double x;
    public double y;
    public double z;

    public Point3D() {
    }

    public Point3D(double x, double y, double z) {
        set(x, y, z);
    }

    public Point3D set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public boolean isZero() {
        return x == 0.0D && y == 0.0D && z == 0.0D;
    }
}
