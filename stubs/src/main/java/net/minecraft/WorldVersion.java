/* Stand-in for Minecraft 26.1 (not its code): only what ivrenderfix and the stand-in host use. */
package net.minecraft;

public record WorldVersion(String name) {
}
