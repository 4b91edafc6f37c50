/*
 * Renders the Elroe Baladorado through GeckoLib using only a head GeoModel with its own geometry,
 * texture and animation. preRender applies the parent setup and then scales the pose by the
 * product of two evolution-based factors. That scaling is skipped when ThreadBindGeoLayer.IN_LAYER
 * is set or when the product is exactly 1.0. HEAD_TEXTURE is the one texture constant, returned
 * both by m_5478_ and by the model, so the renderer's and the model's lookups always match.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.client.renderer.layer.ThreadBindGeoLayer;
import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.snakes.ElroeBaladorado;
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
 * Elroe Baladorado — 仅 GeckoLib 渲染器。
 *
 *  - 头部：elroe_baladorado_head geo（独立头部模型）—— 唯一可见的部分。
 */
public class ElroeBaladoradoRenderer extends GeoEntityRenderer< ElroeBaladorado >
{
	private static final ResourceLocation HEAD_TEXTURE =
			new ResourceLocation( "aldeto" ,
								  "textures/entity/elroe_baladorado_head.png" );

	public ElroeBaladoradoRenderer( EntityRendererProvider.Context context )
	{
		super( context , new ElroeBaladoradoHeadModel() );
		this.f_114477_ = 0.8F;
	}

	@Override
	public void preRender( PoseStack poseStack , ElroeBaladorado animatable ,
						   BakedGeoModel model ,
						   MultiBufferSource bufferSource ,
						   VertexConsumer buffer , boolean isReRender ,
						   float partialTick , int packedLight , int packedOverlay ,
						   float red , float green , float blue , float alpha )
	{
		super.preRender( poseStack , animatable , model , bufferSource , buffer , isReRender ,
						 partialTick , packedLight , packedOverlay , red , green , blue , alpha );
		// With IN_LAYER true the method stops here, so a layer pass keeps the pose exactly as
		// super.preRender left it and gets no evolution scale.
		if( ThreadBindGeoLayer.IN_LAYER.get() )
			return;
		Evolution evo = GenericAldetoMob.getEvolution( animatable );
		float sizeHandlerScale = SizeHandler.getScaleForEvolution( evo );
		float rendererScale = GenericAldetoMob.getScaleForEvolution( evo );
		// For example, 0.8 from SizeHandler times 1.25 from GenericAldetoMob gives 1.0, so the
		// check below skips scaling, while 0.8 times 2.0 gives 1.6 on all axes.
		float totalScale = sizeHandlerScale * rendererScale;
		if( totalScale != 1.0F )
			poseStack.m_85841_( totalScale , totalScale , totalScale );
	}

	@Override
	public ResourceLocation m_5478_( ElroeBaladorado entity )
	{
		return HEAD_TEXTURE;
	}

	public ResourceLocation getTextureLocation( GeoAnimatable animatable )
	{
		// Casts to ElroeBaladorado, so any other GeoAnimatable throws ClassCastException.
		return m_5478_( ( ElroeBaladorado ) animatable );
	}

	/**
	 * 仅头部——唯一显示的 geo。
	 */
	public static class ElroeBaladoradoHeadModel
			extends GeoModel< ElroeBaladorado >
	{
		private static final ResourceLocation MODEL =
				new ResourceLocation( "aldeto" , "geo/elroe_baladorado_head.geo.json" );
		/**
		 * The animation file is named without the _head suffix that the geometry and texture use.
		 */
		private static final ResourceLocation ANIMATION =
				new ResourceLocation( "aldeto" ,
									  "animations/elroe_baladorado.animation.json" );

		@Override
		public ResourceLocation getModelResource( ElroeBaladorado animatable )
		{
			return MODEL;
		}

		@Override
		public ResourceLocation getTextureResource( ElroeBaladorado animatable )
		{
			return HEAD_TEXTURE;
		}

		@Override
		public ResourceLocation getAnimationResource( ElroeBaladorado animatable )
		{
			return ANIMATION;
		}
	}
}
