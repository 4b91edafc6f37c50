// Stand-in for Minecraft's net.minecraft.world.item.ArmorItem: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    protected final Type f_265916_;
    protected final ArmorMaterial f_40379_;

    /**
     * Only durability, material and type are kept: unlike Minecraft, no armor, toughness or
     * knockback-resistance modifiers are built.
     */
    public ArmorItem(ArmorMaterial material, Type type, Item.Properties properties) {
        super(properties.m_41503_(material.m_266425_(type)));
        this.f_40379_ = material;
        this.f_265916_ = type;
    }

    public EquipmentSlot m_40402_() {
        return f_265916_.m_266308_();
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, "helmet"),
        CHESTPLATE(EquipmentSlot.CHEST, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, "leggings"),
        BOOTS(EquipmentSlot.FEET, "boots");

        private final EquipmentSlot slot;
        private final String name;

        Type(EquipmentSlot slot, String name) {
            this.slot = slot;
            this.name = name;
        }

        public EquipmentSlot m_266308_() {
            return slot;
        }
    }
}
