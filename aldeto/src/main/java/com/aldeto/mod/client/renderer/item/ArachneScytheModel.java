/*
 * Chooses the arachne scythe's geometry and texture from the empowered state of whichever
 * ItemStack was last handed to setRenderStack; the animation file is the same in both states. The
 * model holds that stack as mutable state, so the renderer must call setRenderStack before
 * GeckoLib asks for model or texture resources, or the previous stack's state is used.
 */
package com.aldeto.mod.client.renderer.item;

import com.aldeto.mod.core.item.ArachneScytheItem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.model.GeoModel;

public class ArachneScytheModel extends GeoModel<ArachneScytheItem> {
    private static final ResourceLocation MODEL = 
        new ResourceLocation("aldeto", "geo/items/arachne_scythe.geo.json");
    private static final ResourceLocation TEXTURE = 
        new ResourceLocation("aldeto", "textures/item/arachne_scythe.png");
    private static final ResourceLocation MODEL_EMPOWERED = 
        new ResourceLocation("aldeto", "geo/items/arachne_scythe_empowered.geo.json");
    private static final ResourceLocation TEXTURE_EMPOWERED = 
        new ResourceLocation("aldeto", "textures/item/arachne_scythe_empowered.png");
    private static final ResourceLocation ANIMATION = 
        new ResourceLocation("aldeto", "animations/arachne_scythe.animation.json");
    
    // 当前正在渲染的 ItemStack
    private ItemStack renderStack = ItemStack.f_41583_;
    
    /**
     * Keeps the reference it is given until the next call replaces it.
     */
    public void setRenderStack(ItemStack stack) {
        this.renderStack = stack;
    }
    
    @Override
    public ResourceLocation getModelResource(ArachneScytheItem animatable) {
        // 从ItemStack读取强化状态，而不是animatable
        ItemStack stack = getItemStack();
        // The animatable argument is ignored: an empowered stack picks the empowered geometry, and
        // any other stack, including the initial stack constant, picks the normal one.
        if (ArachneScytheItem.isEmpowered(stack)) {
            return MODEL_EMPOWERED;
        }
        return MODEL;
    }
    
    @Override
    public ResourceLocation getTextureResource(ArachneScytheItem animatable) {
        // 从ItemStack读取强化状态，而不是animatable
        ItemStack stack = getItemStack();
        if (ArachneScytheItem.isEmpowered(stack)) {
            return TEXTURE_EMPOWERED;
        }
        return TEXTURE;
    }
    
    @Override
    public ResourceLocation getAnimationResource(ArachneScytheItem animatable) {
        // 返回动画文件资源
        return ANIMATION;
    }
    
    /**
     * 获取当前渲染的 ItemStack
     * 通过存储的renderStack获取，该值在渲染前通过setRenderStack设置
     */
    private ItemStack getItemStack() {
        return this.renderStack;
    }
}
