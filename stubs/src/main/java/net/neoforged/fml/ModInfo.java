/* Stand-in for NeoForge/FML (not its code): only what ivrenderfix and the stand-in host use. */
package net.neoforged.fml;

public record ModInfo(String getModId, String getVersion) {
}
