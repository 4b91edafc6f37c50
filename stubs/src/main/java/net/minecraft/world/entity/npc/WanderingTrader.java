// Stand-in for Minecraft's net.minecraft.world.entity.npc.WanderingTrader: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.npc;

public class WanderingTrader {
}
