/* Stand-in for NeoForge/FML (not its code): only what ivrenderfix and the stand-in host use. */
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
