/*
 * A tiered item that sets its own main-hand attribute modifiers, per-block speed values,
 * durability costs and tool actions, and puts a floor on one enchantment's level. The constructor
 * computes attackDamage once and builds an immutable multimap, which m_7167_ returns only for
 * MAINHAND; other slots fall back to the superclass. The block methods single out Blocks.f_50033_
 * and BlockTags.f_278398_, and getEnchantmentLevel lifts Enchantments.f_44983_ to at least 3.
 */
package com.aldeto.mod.core.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Vanishable;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;

public class ScytheItem extends TieredItem implements Vanishable {
    private final float attackDamage;
    private final Multimap<Attribute, AttributeModifier> defaultModifiers;

    public ScytheItem(Tier tier, int attackDamageModifier, float attackSpeedModifier, Item.Properties properties) {
        super(tier, properties);
        // Example: a modifier of 3 with a tier m_6631_ value of 2.0 gives 5.0; the same float
        // feeds the first modifier below and getDamage.
        this.attackDamage = attackDamageModifier + tier.m_6631_();
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        // Both modifiers use ADDITION, so their amounts are added to the attribute; f_41374_ and
        // f_41375_ are inherited from Item.
        builder.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Weapon modifier", this.attackDamage, AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Weapon modifier", attackSpeedModifier, AttributeModifier.Operation.ADDITION));
        this.defaultModifiers = builder.build();
    }

    public float getDamage() {
        return this.attackDamage;
    }

    public boolean m_6777_(BlockState blockState, Level level, BlockPos pos, Player player) {
        // Returns false only when player.m_7500_() is true.
        return !player.m_7500_();
    }

    public float m_8102_(ItemStack stack, BlockState blockState) {
        // This check runs before the tag test, so f_50033_ gets 15 even if it is also tagged.
        if (blockState.m_60713_(Blocks.f_50033_)) {
            return 15F;
        } else {
            return blockState.m_204336_(BlockTags.f_278398_) ? 1.5F : 1F;
        }
    }

    public boolean m_7579_(ItemStack stack, LivingEntity entityLiving, LivingEntity attacker) {
        stack.m_41622_(1, attacker, (entity) -> entity.m_21166_(EquipmentSlot.MAINHAND));
        return true;
    }

    public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity entityLiving) {
        // Only a result of exactly 0 skips the cost; any other value, negative included, takes 2.
        if (state.m_60800_(level, pos) != 0F) {
            stack.m_41622_(2, entityLiving, (entity) -> entity.m_21166_(EquipmentSlot.MAINHAND));
        }
        return true;
    }

    public boolean m_8096_(BlockState blockState) {
        return blockState.m_60713_(Blocks.f_50033_);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot equipmentSlot) {
        // Every MAINHAND call returns the same immutable multimap built in the constructor.
        return equipmentSlot == EquipmentSlot.MAINHAND ? defaultModifiers : super.m_7167_(equipmentSlot);
    }

    @Override
    public boolean canPerformAction(ItemStack stack, ToolAction toolAction) {
        // The stack is ignored; the answer depends only on the sword action set.
        return ToolActions.DEFAULT_SWORD_ACTIONS.contains(toolAction);
    }

    /**
     * Reports this enchantment at level 3 or higher on the scythe,
     * whether or not the stack actually carries it.
     */
    @Override
    public int getEnchantmentLevel(ItemStack stack, Enchantment enchantment) {
        if (enchantment == Enchantments.f_44983_) {
            // Example: stored 0 or 2 reports 3; stored 4 reports 4.
            int level = super.getEnchantmentLevel(stack, enchantment);
            // Raise anything below 3 (including absent) to 3
            return level < 3 ? 3 : level;
        }
        // Every other enchantment passes through unchanged.
        return super.getEnchantmentLevel(stack, enchantment);
    }
}
