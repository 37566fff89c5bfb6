/* Stand-in for Minecraft 26.1 (not its code): only what ivrenderfix and the stand-in host use. */
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;

public class Player extends Entity {
    public Player() {
        super(0.6D, 1.8D);
    }

    public boolean isSpectator() {
        return false;
    }
}
