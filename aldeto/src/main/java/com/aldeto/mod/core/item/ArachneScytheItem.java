/*
 * Defines a scythe weapon that GeckoLib renders and animates, and whose main-hand attributes are
 * replaced with a fixed damage and speed pair. Stack NBT carries two pieces of state. The first is
 * an AldetoWeaponData compound listing the TRAITS names, written by ensureTraits. The second is an
 * ArachneScytheEmpowered boolean, which the per-tick inventory callback keeps matched to the
 * weapon attack that StatManager reports; isEmpowered reads that flag back for other code.
 */
package com.aldeto.mod.core.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.aldeto.mod.client.renderer.item.ArachneScytheRenderer;
import com.aldeto.mod.core.logic.StatManager;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Arachne Scythe - a high-damage scythe carrying the traits listed in TRAITS:
 * Self Growth, Automatic Repair, Rot Attribute and Dark Attribute.
 */
public class ArachneScytheItem extends ScytheItem implements GeoItem {

    /**
     * Created once per item object from this item and handed back unchanged by
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    // 500 Attack Damage
    private static final double ATTACK_DAMAGE = 500.0;
    private static final float ATTACK_SPEED = -1.8f;

    // Weapon traits list
    private static final String[] TRAITS = {
            "Self Growth",
            "Automatic Repair",
            "Rot Attribute",
            "Dark Attribute"
    };

    /**
     * The tier damage and speed arguments passed to super are 0, so the main-hand numbers come
     * only from ATTACK_DAMAGE and ATTACK_SPEED in m_7167_. Because registration with
     * SingletonGeoAnimatable sits in the constructor, it runs once per item object.
     */
    public ArachneScytheItem(Item.Properties props) {
        // Tier: Netherite; damage comes from the attribute modifiers below
        super(Tiers.NETHERITE, 0, 0.0f, props);

        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    /**
     * Ensure the item has the OP traits in its NBT
     */
    public static void ensureTraits(ItemStack stack) {
        // Trait data is written only when it is missing, so an existing AldetoWeaponData
        // compound and its Traits are left untouched.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("AldetoWeaponData")) {
            CompoundTag tag = stack.m_41784_();
            CompoundTag weaponData = new CompoundTag();

            ListTag traits = new ListTag();
            // The list gets one entry per TRAITS element, in array order.
            for (String trait : TRAITS) {
                traits.add(StringTag.m_129297_(trait));
            }
            weaponData.m_128365_("Traits", traits);

            tag.m_128365_("AldetoWeaponData", weaponData);
        }
    }

    // ==================== CLIENT ====================

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private ArachneScytheRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on the first request, and this extension object reuses it
                // on every later request.
                if (renderer == null) {
                    renderer = new ArachneScytheRenderer();
                }
                return renderer;
            }
        });
    }

    // ==================== ANIMATIONS ====================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No animation controllers registered
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ==================== WEAPON PROPERTIES ====================

    /**
     * Override attribute modifiers for OP damage
     */
    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // Other slots keep whatever the parent item reports; only MAINHAND gets the custom map.
        if (slot != EquipmentSlot.MAINHAND) {
            return super.m_7167_(slot);
        }

        // A fresh builder means the parent's main-hand modifiers are not carried over, so the
        // returned map holds exactly these two ADDITION modifiers.
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();

        // OP Attack Damage
        builder.put(Attributes.f_22281_,
                new AttributeModifier(
                        f_41374_,
                        "Weapon modifier",
                        ATTACK_DAMAGE,
                        AttributeModifier.Operation.ADDITION
                ));

        // Attack speed
        builder.put(Attributes.f_22283_,
                new AttributeModifier(
                        f_41375_,
                        "Weapon modifier",
                        ATTACK_SPEED,
                        AttributeModifier.Operation.ADDITION
                ));

        return builder.build();
    }

    /**
     * Keeps the empowered flag in sync with the weapon attack stat (server side)
     */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // The flag is synced only when level.f_46443_ is false and the holder is a Player; other
        // entities carrying the stack never change it.
        if (!level.f_46443_ && entity instanceof Player player) {
            ensureEmpoweredState(stack);
        }
    }

    private void ensureEmpoweredState(ItemStack stack) {
        int weaponAttack = com.aldeto.mod.core.logic.StatManager.getWeaponAttack(stack);
        // A weapon attack of 14099 or more sets the flag and 14098 clears it, so the flag follows
        // the stat both up and down.
        boolean shouldBeEmpowered = weaponAttack >= 14099;
        boolean isEmpowered = stack.m_41784_().m_128471_("ArachneScytheEmpowered");

        // The tag is written only on a mismatch, so it stays unchanged on ticks where it already
        // agrees with the stat.
        if (shouldBeEmpowered != isEmpowered) {
            stack.m_41784_().m_128379_("ArachneScytheEmpowered", shouldBeEmpowered);
        }
    }

    public static boolean isEmpowered(ItemStack stack) {
        // Both guards must pass before the tag is read; a stack that fails either one reports
        // false.
        if (stack.m_41619_() || !stack.m_41782_()) return false;
        return stack.m_41783_().m_128471_("ArachneScytheEmpowered");
    }
}
