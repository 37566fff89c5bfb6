/* Stand-in for NeoForge/FML (not its code): only what ivrenderfix and the stand-in host use. */
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {
    }

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP
    }
}
