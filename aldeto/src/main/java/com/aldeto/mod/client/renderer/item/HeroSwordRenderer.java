/*
 * Draws the hero sword through GeckoLib's item renderer, backed by a new hero sword model per
 * renderer.
 */
package com.aldeto.mod.client.renderer.item;

import com.aldeto.mod.core.item.HeroSwordItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * 英雄之剑 GeckoLib 渲染器
 */
public class HeroSwordRenderer extends GeoItemRenderer<HeroSwordItem> {
    
    public HeroSwordRenderer() {
        super(new HeroSwordModel());
    }
}
