// Stand-in for Minecraft's net.minecraft.world.item.ShovelItem: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item;

public class ShovelItem extends DiggerItem {
    public ShovelItem(Tier tier, float attackDamageModifier, float attackSpeedModifier, Item.Properties properties) {
        super(attackDamageModifier, attackSpeedModifier, tier, null, properties);
    }
}
