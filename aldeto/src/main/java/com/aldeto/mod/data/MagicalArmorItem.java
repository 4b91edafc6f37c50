/*
 * Armor item whose attribute modifiers come from armor, toughness and knockback resistance values
 * passed to the constructor for each item. For the slot the item belongs in, the modifier method
 * builds a fresh immutable multimap using a fixed UUID chosen by slot, and any other slot falls
 * back to the parent's behaviour. The texture method picks layer 2 for leggings and layer 1
 * otherwise.
 */
package com.aldeto.mod.data;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * 魔法装备类
 * 提供防御力，韧性和击退抗性
 */
public class MagicalArmorItem extends ArmorItem {

    private static final UUID[] ARMOR_MODIFIER_UUIDS = new UUID[] {
            UUID.fromString("845DB27C-C624-495F-8C9F-6020A9A58B6B"),
            UUID.fromString("D8499B04-0E66-4726-AB29-64469D734E0D"),
            UUID.fromString("9F3D476D-C118-4544-8B8F-0187E714E904"),
            UUID.fromString("2AD3F246-FEE1-4E67-B886-69FD380BB150")
    };

    /**
     * Kept as doubles because AttributeModifier amounts are doubles; armor arrives as an int and
     * the other two as floats.
     */
    private final double armorValue;
    private final double toughnessValue;
    private final double knockbackResistance;

    public MagicalArmorItem(ArmorMaterial material, ArmorItem.Type type, Item.Properties props, int armor, float toughness, float knockbackResistance) {
        super(material, type, props);
        this.armorValue = armor;
        this.toughnessValue = toughness;
        this.knockbackResistance = knockbackResistance;
    }

    /**
     * 获取装备贴图
     * @param stack 物品
     * @param entity 实体
     * @param slot 装备槽位
     * @param type 贴图类型
     * @return 路径
     */
    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Leggings use layer 2 and every other slot uses layer 1. For example, a material name "x"
        // worn on LEGS gives aldeto:textures/models/armor/x_layer_2.png.
        return "aldeto:textures/models/armor/" + this.f_40379_.m_6082_() + "_layer_" + (slot == EquipmentSlot.LEGS ? "2" : "1") + ".png";
    }

    /**
     * 获取装备属性
     */
    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // For any slot other than this item's own, the parent's modifiers are returned unchanged.
        if (slot != this.m_40402_()) {
            return super.m_7167_(slot);
        }

        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        // The slot's index selects the UUID, so it must be 0 to 3 or the array lookup throws
        // ArrayIndexOutOfBoundsException; all modifiers below share this UUID but sit under
        // different attributes.
        UUID uuid = ARMOR_MODIFIER_UUIDS[slot.m_20749_()];

        // 防具值
        builder.put(Attributes.f_22284_, new AttributeModifier(uuid, "Armor modifier", this.armorValue, AttributeModifier.Operation.ADDITION));
        // 坚韧值
        builder.put(Attributes.f_22285_, new AttributeModifier(uuid, "Armor toughness", this.toughnessValue, AttributeModifier.Operation.ADDITION));
        // 击退抗性
        if (this.knockbackResistance > 0) {
            // Added only when the value is above zero, so an item built with 0 knockback
            // resistance gets no modifier for it rather than a zero one.
            builder.put(Attributes.f_22278_, new AttributeModifier(uuid, "Armor knockback resistance", this.knockbackResistance, AttributeModifier.Operation.ADDITION));
        }

        return builder.build();
    }
}
