/*
 * Defines a tiered melee tool whose main-hand damage and speed modifiers are computed once in the
 * constructor and then reused. It spends durability on both hits and block breaks. Each durability
 * charge passes a callback that the stack runs if it breaks, acting on the holder's main hand. The
 * tool reports no supported tool actions.
 */
package com.aldeto.mod.core.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ToolAction;

/**
 * Custom hammer tool that deals bonus melee damage and takes durability
 * damage on hits and on mined blocks.
 */
public class HammerItem extends TieredItem implements Vanishable {

    /**
     * Sum of the constructor's bonus and the tier's value. For example, a bonus of 5 with a tier
     * value of 4.0 gives 9.0.
     */
    private final float attackDamage;
    /**
     * Built once and immutable, so every main-hand query returns this same instance.
     */
    private final Multimap<Attribute, AttributeModifier> defaultModifiers;

    public HammerItem(Tier tier, int attackDamageBonus, float attackSpeed, Item.Properties properties) {
        super(tier, properties);
        this.attackDamage = (float) attackDamageBonus + tier.m_6631_();

        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        builder.put(Attributes.f_22281_, new AttributeModifier(
                f_41374_, "Weapon modifier", (double) this.attackDamage,
                AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22283_, new AttributeModifier(
                f_41375_, "Weapon modifier", (double) attackSpeed,
                AttributeModifier.Operation.ADDITION));
        this.defaultModifiers = builder.build();
    }

    public float getDamage() {
        return this.attackDamage;
    }

    // ── Mining / block-breaking ─────────────────────────────────────────────

    @Override
    public boolean m_6777_(BlockState state, Level level, BlockPos pos, Player player) {
        // The result is the negation of the player's m_7500_ check, so it is false for any player
        // for whom that check is true.
        return !player.m_7500_();
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Each hit costs two durability, double the cost of a block break.
        stack.m_41622_(2, attacker, (entity) -> {
            entity.m_21166_(EquipmentSlot.MAINHAND);
        });
        return true;
    }

    @Override
    public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
        // Durability is spent only on the server side, and only for blocks whose m_60800_ value at
        // that position is nonzero. Other breaks cost nothing.
        if (!level.f_46443_ && state.m_60800_(level, pos) != 0.0f) {
            stack.m_41622_(1, miner, (entity) -> {
                entity.m_21166_(EquipmentSlot.MAINHAND);
            });
        }
        return true;
    }

    // ── Attributes ──────────────────────────────────────────────────────────

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? this.defaultModifiers : super.m_7167_(slot);
    }

    /**
     * Performs no tool actions.
     */
    @Override
    public boolean canPerformAction(ItemStack stack, ToolAction toolAction) {
        // Returns false for every action, whatever the stack.
        return false;
    }
}
