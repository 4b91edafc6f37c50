// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraft.sounds;

public class SoundEvent {
}
