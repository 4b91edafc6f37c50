/*
 * Draws a centipede body segment with GeckoLib. A nested GeoModel supplies the elroe_ferect body
 * geometry and animation together with the shared elroe_ferect texture. On each frame, preRender
 * runs the parent setup and then scales the pose by 1.6 on every axis unless the
 * ThreadBindGeoLayer.IN_LAYER flag is set. applyRotations adds a pitch turn after the parent's
 * rotations. The outer TEXTURE constant feeds both m_5478_ and the model, so the renderer's and
 * the model's texture lookups always return the same path.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.client.renderer.layer.ThreadBindGeoLayer;
import com.aldeto.mod.core.entity.centipedes.CentipedeBodySegmentEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * 多足身体段 —— GeckoLib 渲染器.
 *
 * 复用 elroe_ferect 纹理，并按插值后的 pitch 旋转。
 */
public class CentipedeBodySegmentRenderer extends GeoEntityRenderer< CentipedeBodySegmentEntity >
{
	private static final ResourceLocation TEXTURE =
			new ResourceLocation( "aldeto" , "textures/entity/elroe_ferect.png" );

	public CentipedeBodySegmentRenderer( EntityRendererProvider.Context ctx )
	{
		super( ctx , new CentipedeBodySegmentModel() );
		this.f_114477_ = 0.0F;
	}

	@Override
	public void preRender( PoseStack poseStack , CentipedeBodySegmentEntity animatable ,
						   BakedGeoModel model ,
						   MultiBufferSource bufferSource ,
						   VertexConsumer buffer , boolean isReRender ,
						   float partialTick , int packedLight , int packedOverlay ,
						   float red , float green , float blue , float alpha )
	{
		super.preRender( poseStack , animatable , model , bufferSource , buffer , isReRender ,
						 partialTick , packedLight , packedOverlay , red , green , blue , alpha );
		// When the IN_LAYER flag reads true, the method returns before scaling, so a layer pass
		// sees the pose exactly as super.preRender left it and only the main pass gets the 1.6
		// factor.
		if( ThreadBindGeoLayer.IN_LAYER.get() )
			return;
		// Scale the body segments up.
		poseStack.m_85841_( 1.6F , 1.6F , 1.6F );
	}

	@Override
	protected void applyRotations( CentipedeBodySegmentEntity animatable , PoseStack poseStack ,
								   float ageInTicks , float rotationYaw , float partialTick )
	{
		super.applyRotations( animatable , poseStack , ageInTicks , rotationYaw , partialTick );
		// The pitch comes from m_14179_ over partialTick, f_19860_ and m_146909_(), and it is
		// negated before the turn about Axis.f_252529_. This runs after super.applyRotations, so
		// it composes onto the parent's rotations instead of replacing them.
		float pitch = Mth.m_14179_( partialTick , animatable.f_19860_ , animatable.m_146909_() );
		poseStack.m_252781_( Axis.f_252529_.m_252977_( -pitch ) );
	}

	@Override
	public ResourceLocation m_5478_( CentipedeBodySegmentEntity entity )
	{
		return TEXTURE;
	}

	public ResourceLocation getTextureLocation( GeoAnimatable animatable )
	{
		// Accepts any GeoAnimatable but casts it, so anything other than a
		// CentipedeBodySegmentEntity throws ClassCastException here.
		return m_5478_( ( CentipedeBodySegmentEntity ) animatable );
	}

	/**
	 * 身体节段 GeoModel。
	 */
	public static class CentipedeBodySegmentModel
			extends GeoModel< CentipedeBodySegmentEntity >
	{
		private static final ResourceLocation MODEL =
				new ResourceLocation( "aldeto" , "geo/elroe_ferect_body.geo.json" );
		private static final ResourceLocation ANIMATION =
				new ResourceLocation( "aldeto" ,
									  "animations/elroe_ferect_body.animation.json" );

		@Override
		public ResourceLocation getModelResource( CentipedeBodySegmentEntity animatable )
		{
			return MODEL;
		}

		@Override
		public ResourceLocation getTextureResource( CentipedeBodySegmentEntity animatable )
		{
			return TEXTURE;
		}

		@Override
		public ResourceLocation getAnimationResource( CentipedeBodySegmentEntity animatable )
		{
			return ANIMATION;
		}
	}
}
