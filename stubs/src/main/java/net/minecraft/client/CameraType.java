/* Stand-in for Minecraft 26.1 (not its code): only what ivrenderfix and the stand-in host use. */
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT
}
