/*
 * Makes an armor item that GeckoLib draws in place of the vanilla armor model. On the client,
 * Forge takes the extension passed to the consumer. That extension builds one
 * AcademyUniformArmorRenderer on first use and returns it as the humanoid model, prepared for the
 * current wearer and slot. The texture path is chosen per slot, and registerControllers adds
 * nothing.
 */
package com.aldeto.mod.data;

import com.aldeto.mod.client.renderer.armor.AcademyUniformArmorRenderer;

import java.util.function.Consumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Armor item rendered through GeckoLib.
 * <p>- Leggings use academy_uniform_layer_2
 * <p>- All other slots use academy_uniform_layer_1
 */
public class AcademyUniformArmorItem extends MagicalArmorItem implements GeoItem {

    /**
     * One cache per item instance, created along with this item; getAnimatableInstanceCache
     * returns this same object on every call.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public AcademyUniformArmorItem(ArmorMaterial material, ArmorItem.Type type, Item.Properties props, int armor, float toughness, float knockbackResistance) {
        super(material, type, props, armor, toughness, knockbackResistance);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Null until the first model request; from then on the same renderer serves every
            // entity and slot that asks through this extension object.
            private GeoArmorRenderer<?> renderer;

            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
                if (this.renderer == null) {
                    this.renderer = new AcademyUniformArmorRenderer();
                }
                // Runs on every request, not just the first, so the shared renderer is pointed at
                // the current entity, stack and slot before it is returned.
                this.renderer.prepForRender(livingEntity, itemStack, equipmentSlot, original);
                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No animation controllers
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // The stack, entity and type arguments are never read, so every overlay type asks for the
        // same file for a given slot.
        return "aldeto:textures/models/armor/academy_uniform_layer_" + (slot == EquipmentSlot.LEGS ? "2" : "1") + ".png";
    }
}
