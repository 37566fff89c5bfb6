/* Stand-in for Immersive Vehicles/MTS (not its code): only the fields and methods ivrenderfix reads or calls, and what the stand-in host needs. */
package mcinterface261;

/**
 * IV keeps one beside the local player, so that its renderer is called each frame; it carries no
 * IV entity and has no size.
 */
public class BuilderEntityRenderForwarder extends BuilderEntity {
    public BuilderEntityRenderForwarder() {
        super(null, 0.0D, 0.0D);
    }
}
