// Stand-in for Minecraft's net.minecraft.world.item.AxeItem: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item;

public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, float attackDamageModifier, float attackSpeedModifier, Item.Properties properties) {
        super(attackDamageModifier, attackSpeedModifier, tier, null, properties);
    }
}
