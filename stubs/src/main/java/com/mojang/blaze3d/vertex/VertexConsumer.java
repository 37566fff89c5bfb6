/* Stand-in for Minecraft 26.1 (not its code): only what ivrenderfix and the stand-in host use. */
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(float red, float green, float blue, float alpha);
}
