/*
 * Renders the kumo statue block entity through GeckoLib, using a defaulted block model that
 * derives its geometry, texture and animation locations from the single aldeto:kumo_statue id.
 */
package com.aldeto.mod.client.renderer.block;

import com.aldeto.mod.core.block.KumoStatueBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

public class KumoStatueBlockEntityRenderer extends GeoBlockRenderer<KumoStatueBlockEntity> {
    public KumoStatueBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(new DefaultedBlockGeoModel<KumoStatueBlockEntity>(
            new ResourceLocation("aldeto", "kumo_statue")
        ));
    }
}
