/*
 * Draws the Fenrir broadsword through GeckoLib's item renderer, using a new model object created
 * in each renderer's constructor.
 */
package com.aldeto.mod.client.renderer.item;

import com.aldeto.mod.core.item.FenrirBroadswordItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * 芬里尔巨剑 GeckoLib 渲染器
 */
public class FenrirBroadswordRenderer extends GeoItemRenderer<FenrirBroadswordItem> {
    
    public FenrirBroadswordRenderer() {
        super(new FenrirBroadswordModel());
    }
}
