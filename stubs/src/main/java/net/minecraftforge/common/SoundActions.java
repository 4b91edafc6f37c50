// Stand-in for Forge's net.minecraftforge.common.SoundActions: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common;

public class SoundActions {
}
