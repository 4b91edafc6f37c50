/*
 * A sword item whose main-hand attack values come from its own constants and not from its tier,
 * and which GeckoLib draws through a renderer built lazily on the client. Each stack gets a fixed
 * trait list written into its tag the first time either of the last two overrides runs; both call
 * ensureTraits, so the order of the calls doesn't matter.
 */
package com.aldeto.mod.core.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.aldeto.mod.client.renderer.item.FenrirBroadswordRenderer;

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
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 芬里尔大剑武器物品，使用Netherite工具等级。
 */
public class FenrirBroadswordItem extends SwordItem implements GeoItem {

    /**
     * One cache per item instance, handed to GeckoLib through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private static final double ATTACK_DAMAGE = 300.0;
    private static final float ATTACK_SPEED = -1.0f;
    /**
     * Written to the stack in this order, one string entry each, under "AldetoWeaponData" /
     * "Traits".
     */
    private static final String[] TRAITS = {"Ice Attribute", "Ice Attribute Attack Addition", "Automatic Repair"};

    public FenrirBroadswordItem(Item.Properties props) {
        // Zero damage and speed bonuses go to the superclass; the main-hand values players get
        // come from the attribute override below.
        super(Tiers.NETHERITE, 0, 0.0f, props);
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    private void ensureTraits(ItemStack stack) {
        // Data is written only when the stack has no tag or its tag lacks "AldetoWeaponData". An
        // existing entry is never rewritten, so later edits to TRAITS do not reach stacks that
        // already carry it.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("AldetoWeaponData")) {
            // The new compound is built apart and attached last, so "Traits" ends up nested under
            // "AldetoWeaponData", not at the tag's top level.
            CompoundTag tag = stack.m_41784_();
            CompoundTag weaponData = new CompoundTag();
            ListTag traits = new ListTag();
            for (String t : TRAITS) traits.add(StringTag.m_129297_(t));
            weaponData.m_128365_("Traits", traits);
            tag.m_128365_("AldetoWeaponData", weaponData);
        }
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private FenrirBroadswordRenderer renderer;
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Built on the first request and reused afterwards, so each extensions object
                // holds at most one renderer.
                if (renderer == null) renderer = new FenrirBroadswordRenderer();
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        //武器是静态的，没有实体动画
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // Only the main hand gets the custom values; every other slot keeps the superclass result.
        if (slot != EquipmentSlot.MAINHAND) return super.m_7167_(slot);
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        // Both modifiers use ADDITION and the inherited identifiers f_41374_ and f_41375_; the
        // built map is immutable and holds exactly these two entries.
        builder.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Weapon modifier", ATTACK_DAMAGE, AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Weapon modifier", ATTACK_SPEED, AttributeModifier.Operation.ADDITION));
        return builder.build();
    }

    //每个物品栏刻确保特性数据存在。
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Runs on every call, but after the first write the guard in ensureTraits reduces it to a
        // tag lookup.
        ensureTraits(stack);
    }

    //合成时写入特性数据。
    @Override
    public void m_7836_(ItemStack stack, Level level, Player player) {
        // The same write-once helper, so whichever of the two paths reaches a stack first creates
        // its data.
        ensureTraits(stack);
    }
}
