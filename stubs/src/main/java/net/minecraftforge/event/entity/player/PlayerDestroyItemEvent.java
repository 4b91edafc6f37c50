// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerDestroyItemEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.event.entity.player;

public class PlayerDestroyItemEvent {
}
