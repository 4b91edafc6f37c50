// Stand-in for Minecraft's net.minecraft.world.item.TridentItem: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item;

public class TridentItem extends Item implements Vanishable {
    public TridentItem(Item.Properties properties) {
        super(properties);
    }
}
