/*
 * Joins a block-placing item to GeckoLib. The instance cache is built once per item object and
 * handed back on every request, no animation controllers are registered, and the client extension
 * makes a single renderer the first time one is asked for.
 */
package com.aldeto.mod.core.item;

import com.aldeto.mod.client.renderer.item.KumoStatueItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The item form of the Kumo statue block. It places the block and is drawn in hand and inventory
 * with the statue's GeckoLib model (KumoStatueItemRenderer).
 */
public class KumoStatueItem extends BlockItem implements GeoItem {

    /**
     * Built in the field initializer, so the cache exists before the constructor body runs and
     * belongs to this one item object.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public KumoStatueItem(Block block, Properties props) {
        super(block, props);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private KumoStatueItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is created only on the first request, then reused for every later
                // call on this extension.
                if (renderer == null) {
                    renderer = new KumoStatueItemRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The statue item has no animation.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Always the same cache object, so state GeckoLib stores there persists between calls.
        return this.cache;
    }
}
