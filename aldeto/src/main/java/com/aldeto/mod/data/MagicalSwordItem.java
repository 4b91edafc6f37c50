/*
 * Sword item that rebuilds its main-hand modifiers from stored values, adding the tier's
 * contribution to the damage passed in, while every other slot uses the parent's modifiers.
 */
package com.aldeto.mod.data;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

/**
 * 魔法武器类
 * 提供攻击力和攻速属性
 */
public class MagicalSwordItem extends SwordItem {

    private final double attackDamage;
    private final double attackSpeed;

    public MagicalSwordItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties props) {
        super(tier, attackDamage, attackSpeed, props);
        // Stored damage is the constructor argument plus a value read from the tier; for example 3
        // with a tier returning 2.0 gives 5.0, which becomes the damage modifier amount.
        this.attackDamage = attackDamage + tier.m_6631_();
        this.attackSpeed = attackSpeed;
    }

    /**
     * 获取装备属性
     */
    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        if (slot != EquipmentSlot.MAINHAND) {
            return super.m_7167_(slot);
        }

        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();

        // 攻击和攻速值
        builder.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Weapon modifier", this.attackDamage, AttributeModifier.Operation.ADDITION));
        // Speed is used as given, with no tier adjustment; both modifiers take their UUIDs from
        // inherited fields.
        builder.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Weapon modifier", this.attackSpeed, AttributeModifier.Operation.ADDITION));

        return builder.build();
    }
}
