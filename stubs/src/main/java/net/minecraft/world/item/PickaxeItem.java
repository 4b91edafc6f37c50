// Stand-in for Minecraft's net.minecraft.world.item.PickaxeItem: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item;

public class PickaxeItem extends DiggerItem {
    public PickaxeItem(Tier tier, int attackDamageModifier, float attackSpeedModifier, Item.Properties properties) {
        super(attackDamageModifier, attackSpeedModifier, tier, null, properties);
    }
}
