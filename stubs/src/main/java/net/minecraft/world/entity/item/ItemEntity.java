// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.item;

public class ItemEntity {
}
