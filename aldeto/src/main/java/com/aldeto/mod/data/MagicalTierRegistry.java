/*
 * Defines six custom tool tiers and seven armor materials as constants whose stats rise step by
 * step, plus a method that slots the tiers into Forge's tier ordering. Each tier is a MagicalTier
 * that returns its constructor values unchanged. Each armor material is an anonymous ArmorMaterial
 * built by createArmorMaterial, which captures its arguments. register() must run for the tiers to
 * take part in Forge's tier sorting; the constants themselves exist as soon as the class loads.
 */
package com.aldeto.mod.data;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.common.TierSortingRegistry;

public class MagicalTierRegistry {

    // IDs for Forge Tier Sorting
    private static final ResourceLocation MAGIC_INFUSED_ID = new ResourceLocation("aldeto", "magic_infused");
    private static final ResourceLocation LOW_MAGICAL_ID = new ResourceLocation("aldeto", "low_magical");
    private static final ResourceLocation HIGH_MAGICAL_ID = new ResourceLocation("aldeto", "high_magical");
    private static final ResourceLocation CRYSTALLINE_MANA_ID = new ResourceLocation("aldeto", "crystalline_mana");
    private static final ResourceLocation OVER_CAPACITY_ID = new ResourceLocation("aldeto", "over_capacity");
    private static final ResourceLocation ABSOLUTE_SOVEREIGNTY_ID = new ResourceLocation("aldeto", "absolute_sovereignty");

    // --- TIERS ---
    // (uses, speed, attack damage bonus, level)
    public static final Tier MAGIC_INFUSED = new MagicalTier(2500, 12.0F, 5.0F, 15);
    /**
     * Uses double from one tier to the next, 2500 to 5000 to 10000 to 20000 to 40000, except the
     * last step, which goes from 40000 to 65000 rather than 80000.
     */
    public static final Tier LOW_MAGICAL = new MagicalTier(5000, 18.0F, 8.0F, 45);
    public static final Tier HIGH_MAGICAL = new MagicalTier(10000, 25.0F, 12.0F, 250);
    public static final Tier CRYSTALLINE_MANA = new MagicalTier(20000, 35.0F, 16.0F, 800);
    public static final Tier OVER_CAPACITY = new MagicalTier(40000, 50.0F, 20.0F, 2500);
    public static final Tier ABSOLUTE_SOVEREIGNTY = new MagicalTier(65000, 75.0F, 25.0F, 6500);

    // --- ARMOR MATERIALS ---
    // [Boots, Leggings, Chestplate, Helmet]
    public static final ArmorMaterial MAGIC_INFUSED_ARMOR = 
        createArmorMaterial("magic_infused", 2500, new int[]{7, 16, 26, 16}, 25, 3.0f, 0.1f);

    /**
     * The array position decides which piece gets which value, so for this material the chestplate
     * gets 80 and the boots 20. The same order must be kept in every array passed in.
     */
    public static final ArmorMaterial LOW_MAGICAL_ARMOR = 
        createArmorMaterial("low_magical", 5000, new int[]{20, 50, 80, 50}, 25, 6.0f, 0.15f);

    public static final ArmorMaterial HIGH_MAGICAL_ARMOR = 
        createArmorMaterial("high_magical", 10000, new int[]{120, 300, 480, 300}, 25, 12.0f, 0.2f);

    public static final ArmorMaterial CRYSTALLINE_MANA_ARMOR = 
        createArmorMaterial("crystalline_mana", 20000, new int[]{300, 750, 1200, 750}, 25, 20.0f, 0.25f);

    public static final ArmorMaterial OVER_CAPACITY_ARMOR = 
        createArmorMaterial("over_capacity", 40000, new int[]{500, 1250, 2000, 1250}, 25, 35.0f, 0.25f);

    public static final ArmorMaterial ABSOLUTE_SOVEREIGNTY_ARMOR = 
        createArmorMaterial("absolute_sovereignty", 65000, new int[]{650, 1625, 2600, 1625}, 25, 50.0f, 0.25f);

    /**
     * Academy uniform pieces pass their own armor values to AcademyUniformArmorItem; there is no
     * helmet.
     */
    public static final ArmorMaterial ACADEMY_UNIFORM_ARMOR =
        createArmorMaterial("academy_uniform", 2500, new int[]{5, 7, 8, 0}, 25, 0.0f, 0.0f);

    /**
     * Each call names the tier registered just before it as the one it ranks after, giving the
     * chain Tiers.NETHERITE, MAGIC_INFUSED, LOW_MAGICAL and so on up to ABSOLUTE_SOVEREIGNTY. The
     * empty last list means no tier is declared as ranking above any of these. Adding a tier in
     * the middle means changing the predecessor of the tier that follows it.
     */
    public static void register() {
        // Order: 
        // Netherite -> Magic Infused -> Low Magical -> High Magical...
        
        TierSortingRegistry.registerTier(
            MAGIC_INFUSED, 
            MAGIC_INFUSED_ID, 
            List.of(Tiers.NETHERITE), 
            List.of()
        );

        TierSortingRegistry.registerTier(
            LOW_MAGICAL, 
            LOW_MAGICAL_ID, 
            List.of(MAGIC_INFUSED), 
            List.of()
        );

        TierSortingRegistry.registerTier(
            HIGH_MAGICAL, 
            HIGH_MAGICAL_ID, 
            List.of(LOW_MAGICAL), 
            List.of()
        );

        TierSortingRegistry.registerTier(
            CRYSTALLINE_MANA, 
            CRYSTALLINE_MANA_ID, 
            List.of(HIGH_MAGICAL), 
            List.of()
        );

        TierSortingRegistry.registerTier(
            OVER_CAPACITY, 
            OVER_CAPACITY_ID, 
            List.of(CRYSTALLINE_MANA), 
            List.of()
        );

        TierSortingRegistry.registerTier(
            ABSOLUTE_SOVEREIGNTY, 
            ABSOLUTE_SOVEREIGNTY_ID, 
            List.of(OVER_CAPACITY), 
            List.of()
        );
    }

    /**
     * Holds the four values given to its constructor and returns each one unchanged from the
     * matching override. Instances are immutable because all fields are final and no setters
     * exist.
     */
    private static class MagicalTier implements Tier {
        private final int uses;
        private final float speed;
        private final float attackDamageBonus;
        private final int level;

        MagicalTier(int uses, float speed, float attackDamageBonus, int level) {
            this.uses = uses;
            this.speed = speed;
            this.attackDamageBonus = attackDamageBonus;
            this.level = level;
        }

        @Override public int m_6609_() { return uses; }
        @Override public float m_6624_() { return speed; }
        @Override public float m_6631_() { return attackDamageBonus; }
        @Override public int m_6604_() { return level; }
        /**
         * Returns the same constant for every tier, whatever was passed to the constructor.
         */
        @Override public int m_6601_() { return 25; }
        @Override public Ingredient m_6282_() { return Ingredient.m_151265_(); }
    }

    /**
     * The returned anonymous class captures name, durability, the armor array, enchantability,
     * toughness and knockbackResistance, and reads them on every call. The array is kept by
     * reference, so changing it later would change the values reported. Each caller here passes a
     * new array literal.
     */
    private static ArmorMaterial createArmorMaterial(String name, int durability, 
            int[] armor, int enchantability, float toughness, float knockbackResistance) {
        
        return new ArmorMaterial() {
            // The type is ignored, so every piece of one material reports the same value. For
            // example, each MAGIC_INFUSED_ARMOR piece reports 2500.
            @Override public int m_266425_(ArmorItem.Type type) { return durability; }
            // The index derived from the type selects one of the four array entries. Every array
            // passed in must therefore have an entry for each index this can produce, or the
            // lookup throws ArrayIndexOutOfBoundsException.
            @Override public int m_7366_(ArmorItem.Type type) { return armor[type.m_266308_().m_20749_()]; }
            @Override public int m_6646_() { return enchantability; }
            @Override public SoundEvent m_7344_() { return SoundEvents.f_11673_; }
            @Override public Ingredient m_6230_() { 
                return Ingredient.m_151265_(); 
            }
            @Override public String m_6082_() { return name; }
            @Override public float m_6651_() { return toughness; }
            @Override public float m_6649_() { return knockbackResistance; }
        };
    }
}
