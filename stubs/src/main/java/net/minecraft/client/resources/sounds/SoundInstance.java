// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
