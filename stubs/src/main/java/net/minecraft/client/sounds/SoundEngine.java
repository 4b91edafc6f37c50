// Stand-in for Minecraft's net.minecraft.client.sounds.SoundEngine: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.sounds;

public class SoundEngine {
}
