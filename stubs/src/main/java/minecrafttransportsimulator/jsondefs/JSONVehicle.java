/* Stand-in for Immersive Vehicles/MTS (not its code): only the fields and methods ivrenderfix reads or calls, and what the stand-in host needs. */
package minecrafttransportsimulator.jsondefs;

public class JSONVehicle {
    public String packID;
    public String systemName;
    public String classification = "vehicle";
    public General general = new General();
    public Rendering rendering = new Rendering();

    public static class General {
        public String name;
    }

    public static class Rendering {
        public String modelType = "OBJ";
    }

    public static class SubDefinition {
        public String name;
        public String subName = "";
    }

    public static class PartPlacement {
        public boolean isController;
    }
}
