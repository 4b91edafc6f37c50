// Stand-in for Minecraft's net.minecraft.world.item.SwordItem: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item;

public class SwordItem extends TieredItem implements Vanishable {
    private final float attackDamage;

    public SwordItem(Tier tier, int attackDamageModifier, float attackSpeedModifier, Item.Properties properties) {
        super(tier, properties);
        this.attackDamage = attackDamageModifier + tier.m_6631_();
    }
}
