/* Stand-in for Immersive Vehicles/MTS (not its code): only the fields and methods ivrenderfix reads or calls, and what the stand-in host needs. */
package minecrafttransportsimulator.baseclasses;

public class ComputedVariable {
    public double currentValue;
    public boolean isActive;
}
