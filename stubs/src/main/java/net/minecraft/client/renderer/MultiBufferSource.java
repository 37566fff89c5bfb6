/* Stand-in for Minecraft 26.1 (not its code): only what ivrenderfix and the stand-in host use. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joml.Vector3f;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /**
     * Nothing is drawn on a screen: each batch keeps its vertices until it is ended, and ending it
     * writes one line per primitive (a line box is 24 line vertices) to the frame's record.
     */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Batch> batches = new LinkedHashMap<>();
        private final List<String> drawn = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return batches.computeIfAbsent(type, Batch::new);
        }

        public void endBatch(RenderType type) {
            Batch batch = batches.remove(type);
            if (batch != null) {
                batch.end(drawn);
            }
        }

        public void endBatch() {
            for (RenderType type : new ArrayList<>(batches.keySet())) {
                endBatch(type);
            }
        }

        /**
         * For renderers that draw a whole model at once, such as IV's, a line naming what they drew.
         */
        public void record(String line) {
            drawn.add(line);
        }

        /**
         * Returns what this frame drew and starts the next frame empty.
         */
        public List<String> takeDrawn() {
            List<String> lines = new ArrayList<>(drawn);
            drawn.clear();
            return lines;
        }
    }

    final class Batch implements VertexConsumer {
        private final RenderType type;
        private final List<float[]> vertices = new ArrayList<>();

        private Batch(RenderType type) {
            this.type = type;
        }

        @Override
        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            Vector3f position = pose.pose().transformPosition(new Vector3f(x, y, z));
            vertices.add(new float[]{position.x, position.y, position.z, 1.0F, 1.0F, 1.0F});
            return this;
        }

        @Override
        public VertexConsumer setColor(float red, float green, float blue, float alpha) {
            float[] last = vertices.get(vertices.size() - 1);
            last[3] = red;
            last[4] = green;
            last[5] = blue;
            return this;
        }

        private void end(List<String> drawn) {
            for (int start = 0; start + 24 <= vertices.size(); start += 24) {
                float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
                float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
                for (float[] vertex : vertices.subList(start, start + 24)) {
                    for (int axis = 0; axis < 3; axis++) {
                        min[axis] = Math.min(min[axis], vertex[axis]);
                        max[axis] = Math.max(max[axis], vertex[axis]);
                    }
                }
                float[] color = vertices.get(start);
                drawn.add(String.format(Locale.ROOT, "%s box [%.2f %.2f %.2f] -> [%.2f %.2f %.2f] colour %.2f,%.2f,%.2f",
                        type.name(), min[0], min[1], min[2], max[0], max[1], max[2], color[3], color[4], color[5]));
            }
            vertices.clear();
        }
    }
}
