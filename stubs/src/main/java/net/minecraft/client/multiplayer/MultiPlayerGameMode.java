// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class MultiPlayerGameMode {
    public void m_105223_(Player player, Entity target) { }
}
