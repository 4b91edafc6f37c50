// Stand-in for Forge's net.minecraftforge.event.level.LevelEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.event.level;

public class LevelEvent {
}
