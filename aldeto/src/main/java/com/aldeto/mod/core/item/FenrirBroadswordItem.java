/*
 * Defines a GeckoLib-animated sword whose main-hand attributes come from fixed constants rather
 * than from its tier, and which can write a fixed trait list into a stack's NBT. The constructor
 * passes zero damage and speed to the superclass, and the attribute override then supplies the
 * real numbers for the main hand only. Rendering goes through a custom renderer that is built on
 * first request, and each item instance holds its own animation cache.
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class FenrirBroadswordItem extends SwordItem implements GeoItem {

    /**
     * Created from this item when the field is initialised, so it exists before the constructor
     * registers the item as a synced animatable. getAnimatableInstanceCache returns this same
     * object every time.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Added, not multiplied, to the holder's main-hand attack damage. The tier and the constructor
     * arguments play no part in it.
     */
    private static final double ATTACK_DAMAGE = 300.0;
    /**
     * Also applied as a flat addition, so it lowers the holder's attack speed by one.
     */
    private static final float ATTACK_SPEED = -1.0f;

    // Weapon traits written into the stack's NBT.
    private static final String[] TRAITS = {
            "Ice Attribute",
            "Ice Attribute Attack Addition",
            "Automatic Repair"
    };

    public FenrirBroadswordItem(Item.Properties props) {
        super(Tiers.NETHERITE, 0, 0.0f, props);
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    /**
     * Ensures the Aldeto weapon traits are initialised on the ItemStack.
     *
     * <p>If the {@code AldetoWeaponData} NBT block is already present the
     * method is a no-op.</p>
     */
    public static void ensureTraits(ItemStack stack) {
        // Returns early when the AldetoWeaponData block already exists. Repeated calls therefore
        // never overwrite or duplicate the traits.
        if (stack.m_41782_() && stack.m_41783_().m_128441_("AldetoWeaponData")) return;
        // Reached only when the block is missing. The list is rebuilt from TRAITS in array order,
        // so renaming or reordering entries changes what new stacks receive but leaves stacks that
        // already carry the block untouched.
        CompoundTag tag = stack.m_41784_();
        CompoundTag weaponData = new CompoundTag();
        ListTag traits = new ListTag();
        for (String t : TRAITS) traits.add(StringTag.m_129297_(t));
        weaponData.m_128365_("Traits", traits);
        tag.m_128365_("AldetoWeaponData", weaponData);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Held inside the extensions object, so one renderer is built on the first request and
            // reused afterwards.
            private FenrirBroadswordRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new FenrirBroadswordRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No custom animation controllers needed.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // Every slot except the main hand keeps the inherited modifiers.
        if (slot != EquipmentSlot.MAINHAND) return super.m_7167_(slot);
        // A fresh multimap is built on each call, so both modifiers always reflect the current
        // constants.
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        builder.put(Attributes.f_22281_, new AttributeModifier(
                f_41374_, "Weapon modifier", ATTACK_DAMAGE, AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22283_, new AttributeModifier(
                f_41375_, "Weapon modifier", ATTACK_SPEED, AttributeModifier.Operation.ADDITION));
        return builder.build();
    }
}
