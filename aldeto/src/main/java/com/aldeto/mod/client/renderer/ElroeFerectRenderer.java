/*
 * Renders the Elroe Ferect through GeckoLib with a head-only GeoModel whose geometry and animation
 * are elroe_ferect_head. Its texture is the elroe_ferect file that the centipede body and tail
 * renderers also use. preRender runs the parent setup and then scales uniformly by the product of
 * the SizeHandler and GenericAldetoMob factors for the mob's Evolution. That step is skipped
 * inside ThreadBindGeoLayer passes or when the product is exactly 1.0.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.client.renderer.layer.ThreadBindGeoLayer;
import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.centipedes.ElroeFerect;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Elroe Ferect — GeckoLib-only renderer.
 *
 *  - Head: elroe_ferect_head geo.
 */
public class ElroeFerectRenderer extends GeoEntityRenderer< ElroeFerect >
{
	private static final ResourceLocation TEXTURE =
			new ResourceLocation( "aldeto" , "textures/entity/elroe_ferect.png" );

	public ElroeFerectRenderer( EntityRendererProvider.Context context )
	{
		super( context , new ElroeFerectHeadModel() );
		this.f_114477_ = 0.4F;
	}

	@Override
	public void preRender( PoseStack poseStack , ElroeFerect animatable ,
						   BakedGeoModel model ,
						   MultiBufferSource bufferSource ,
						   VertexConsumer buffer , boolean isReRender ,
						   float partialTick , int packedLight , int packedOverlay ,
						   float red , float green , float blue , float alpha )
	{
		super.preRender( poseStack , animatable , model , bufferSource , buffer , isReRender ,
						 partialTick , packedLight , packedOverlay , red , green , blue , alpha );
		// A true IN_LAYER flag ends the method before any scaling, so layer passes receive the
		// pose as super.preRender prepared it.
		if( ThreadBindGeoLayer.IN_LAYER.get() )
			return;
		Evolution evo = GenericAldetoMob.getEvolution( animatable );
		float sizeHandlerScale = SizeHandler.getScaleForEvolution( evo );
		float rendererScale = GenericAldetoMob.getScaleForEvolution( evo );
		// Both factors use the same Evolution; for example, 1.2 times 1.5 yields 1.8, applied
		// equally to x, y and z.
		float totalScale = sizeHandlerScale * rendererScale;
		if( totalScale != 1.0F )
			poseStack.m_85841_( totalScale , totalScale , totalScale );
	}

	@Override
	public ResourceLocation m_5478_( ElroeFerect entity )
	{
		return TEXTURE;
	}

	public ResourceLocation getTextureLocation( GeoAnimatable animatable )
	{
		// Only an ElroeFerect may be passed; the cast rejects any other GeoAnimatable with
		// ClassCastException.
		return m_5478_( ( ElroeFerect ) animatable );
	}

	/** Head-only GeoModel. */
	public static class ElroeFerectHeadModel
			extends GeoModel< ElroeFerect >
	{
		private static final ResourceLocation MODEL =
				new ResourceLocation( "aldeto" , "geo/elroe_ferect_head.geo.json" );
		private static final ResourceLocation ANIMATION =
				new ResourceLocation( "aldeto" ,
									  "animations/elroe_ferect_head.animation.json" );

		@Override
		public ResourceLocation getModelResource( ElroeFerect animatable )
		{
			return MODEL;
		}

		@Override
		public ResourceLocation getTextureResource( ElroeFerect animatable )
		{
			return TEXTURE;
		}

		@Override
		public ResourceLocation getAnimationResource( ElroeFerect animatable )
		{
			return ANIMATION;
		}
	}
}
