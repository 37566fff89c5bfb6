/* Stand-in for Minecraft 26.1 (not its code): only what ivrenderfix and the stand-in host use. */
package net.minecraft.client.multiplayer;

public class ClientChunkCache {
    private final ClientLevel level;

    ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ);
    }
}
