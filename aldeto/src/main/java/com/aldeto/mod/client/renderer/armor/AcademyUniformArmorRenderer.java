/*
 * Draws the academy uniform armor through GeckoLib, with a new AcademyUniformArmorModel made for
 * each renderer instance.
 */
package com.aldeto.mod.client.renderer.armor;

import com.aldeto.mod.data.AcademyUniformArmorItem;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * 学院制服 GeckoLib 盔甲渲染器
 */
public class AcademyUniformArmorRenderer extends GeoArmorRenderer<AcademyUniformArmorItem> {

    public AcademyUniformArmorRenderer() {
        super(new AcademyUniformArmorModel());
    }
}
