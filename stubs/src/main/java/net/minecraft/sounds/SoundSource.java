// Stand-in for Minecraft's net.minecraft.sounds.SoundSource: not the real code; only what this project uses, with plain bodies.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS,
    HOSTILE,
    NEUTRAL,
    PLAYERS
}
