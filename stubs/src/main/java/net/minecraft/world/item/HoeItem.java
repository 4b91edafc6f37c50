// Stand-in for Minecraft's net.minecraft.world.item.HoeItem: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item;

public class HoeItem extends DiggerItem {
    public HoeItem(Tier tier, int attackDamageModifier, float attackSpeedModifier, Item.Properties properties) {
        super(attackDamageModifier, attackSpeedModifier, tier, null, properties);
    }
}
