/* Stand-in for Minecraft 26.1 (not its code): only what ivrenderfix and the stand-in host use. */
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
}
