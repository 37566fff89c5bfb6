/* Stand-in for Minecraft 26.1 (not its code): only what ivrenderfix and the stand-in host use. */
package net.minecraft.server.permissions;

/**
 * A permission granted from an operator level upwards.
 */
public record Permission(String name, int level) {
}
