// Stand-in for Minecraft's net.minecraft.world.item.BowItem: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item;

public class BowItem extends Item implements Vanishable {
    public BowItem(Item.Properties properties) {
        super(properties);
    }
}
