// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
