// Stand-in for Minecraft's net.minecraft.world.item.CrossbowItem: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item;

public class CrossbowItem extends Item implements Vanishable {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }
}
