package com.aldeto.mod.client.renderer.item;

import com.aldeto.mod.core.item.KumoStatueItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * Kumo Statue 物品渲染器
 * 使用 GeckoLib 的 GeoItemRenderer 渲染模型
 */
public class KumoStatueItemRenderer extends GeoItemRenderer<KumoStatueItem> {
    
    /**
     * The model never varies by stack, so no per-stack state is set here.
     */
    public KumoStatueItemRenderer() {
        super(new KumoStatueItemModel());
    }
}
