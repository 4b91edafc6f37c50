/*
 * Draws every egg entity with one shared GeckoLib geometry and animation and picks only the
 * texture per entity. getTextureResource switches on getEggType(). EARTH_WYRM_EGG gets the earth
 * wyrm texture, and every other value falls back to the taratect texture.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.core.entity.eggs.EggEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * 蛋（地虫蛋 / Taratect 蛋）的 GeckoLib 实体渲染器。
 */
public class EggEntityRenderer extends GeoEntityRenderer< EggEntity >
{
	public EggEntityRenderer( EntityRendererProvider.Context context )
	{
		super( context , new EggModel() );
		this.f_114477_ = 0.2F;
	}

	public static class EggModel extends GeoModel< EggEntity >
	{
		private static final ResourceLocation MODEL =
				new ResourceLocation( "aldeto" , "geo/egg.geo.json" );
		private static final ResourceLocation ANIMATION =
				new ResourceLocation( "aldeto" , "animations/egg.animation.json" );
		private static final ResourceLocation TARATECT_TEXTURE =
				new ResourceLocation( "aldeto" , "textures/entity/taratect_egg.png" );
		private static final ResourceLocation EARTH_WYRM_TEXTURE =
				new ResourceLocation( "aldeto" , "textures/entity/earth_wyrm_egg.png" );

		@Override
		public ResourceLocation getModelResource( EggEntity animatable )
		{
			return MODEL;
		}

		@Override
		public ResourceLocation getTextureResource( EggEntity animatable )
		{
			// The default branch catches all types other than EARTH_WYRM_EGG, so any further egg
			// type shows the taratect texture unless it is given its own case.
			switch( animatable.getEggType() )
			{
				case EARTH_WYRM_EGG: return EARTH_WYRM_TEXTURE;
				default:             return TARATECT_TEXTURE;
			}
		}

		@Override
		public ResourceLocation getAnimationResource( EggEntity animatable )
		{
			return ANIMATION;
		}
	}
}
