/* Stand-in for Minecraft 26.1 (not its code): only what ivrenderfix and the stand-in host use. */
package net.minecraft.client.renderer;

public record RenderType(String name) {
    private static final RenderType LINES = new RenderType("lines");
    private static final RenderType SOLID = new RenderType("solid");
    private static final RenderType TRANSLUCENT = new RenderType("translucent");

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }
}
