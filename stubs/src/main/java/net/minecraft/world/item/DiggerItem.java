// Stand-in for Minecraft's net.minecraft.world.item.DiggerItem: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public class DiggerItem extends TieredItem implements Vanishable {
    private final TagKey<Block> blocks;
    private final float attackDamage;

    public DiggerItem(float attackDamageModifier, float attackSpeedModifier, Tier tier, TagKey<Block> blocks, Item.Properties properties) {
        super(tier, properties);
        this.blocks = blocks;
        this.attackDamage = attackDamageModifier + tier.m_6631_();
    }
}
