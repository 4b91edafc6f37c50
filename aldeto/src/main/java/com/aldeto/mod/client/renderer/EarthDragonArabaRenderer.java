/*
 * Renders the Earth Dragon Araba through GeckoLib with a nested GeoModel that supplies fixed
 * model, texture and animation paths. On each animation frame the model also writes rotations into
 * the head bone. preRender scales the whole pose by the product of two factors derived from the
 * mob's Evolution, and skips that step inside ThreadBindGeoLayer passes. postRender only forwards
 * to the parent.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.client.renderer.layer.ThreadBindGeoLayer;
import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.earthdragon.EarthDragonAraba;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Earth Dragon Araba 的 GeckoLib 客户端渲染器。
 * 按进化阶段缩放模型，并让头部骨骼跟随视线方向。
 */
public class EarthDragonArabaRenderer extends GeoEntityRenderer< EarthDragonAraba >
{
	public EarthDragonArabaRenderer( EntityRendererProvider.Context context )
	{
		super( context , new EarthDragonArabaModel() );
		this.f_114477_ = 4.0F;
	}

	@Override
	public void preRender( PoseStack poseStack , EarthDragonAraba animatable ,
						   BakedGeoModel model ,
						   MultiBufferSource bufferSource ,
						   VertexConsumer buffer , boolean isReRender ,
						   float partialTick , int packedLight , int packedOverlay ,
						   float red , float green , float blue , float alpha )
	{
		super.preRender( poseStack , animatable , model , bufferSource , buffer , isReRender ,
						 partialTick , packedLight , packedOverlay , red , green , blue , alpha );
		// While the IN_LAYER flag is true, the evolution scale is not applied, so a layer pass
		// keeps the pose that super.preRender produced.
		if( ThreadBindGeoLayer.IN_LAYER.get() )
			return;
		Evolution evo = GenericAldetoMob.getEvolution( animatable );
		float sizeHandlerScale = SizeHandler.getScaleForEvolution( evo );
		float rendererScale = GenericAldetoMob.getScaleForEvolution( evo );
		// Both factors come from the same Evolution value and are multiplied together; for
		// example, 1.5 from SizeHandler and 2.0 from GenericAldetoMob give 3.0 on each axis.
		float totalScale = sizeHandlerScale * rendererScale;
		// An exact product of 1.0 skips the pose change, so a neutral size leaves the stack
		// untouched.
		if( totalScale != 1.0F )
			poseStack.m_85841_( totalScale , totalScale , totalScale );
	}

	@Override
	public void postRender( PoseStack poseStack , EarthDragonAraba animatable ,
							BakedGeoModel model ,
							MultiBufferSource bufferSource ,
							VertexConsumer buffer , boolean isReRender ,
							float partialTick , int packedLight , int packedOverlay ,
							float red , float green , float blue , float alpha )
	{
		super.postRender( poseStack , animatable , model , bufferSource , buffer , isReRender ,
						  partialTick , packedLight , packedOverlay , red , green , blue , alpha );
	}

	public static class EarthDragonArabaModel extends GeoModel< EarthDragonAraba >
	{
		private static final ResourceLocation MODEL =
				new ResourceLocation( "aldeto" , "geo/earth_dragon_araba.geo.json" );
		private static final ResourceLocation TEXTURE =
				new ResourceLocation( "aldeto" , "textures/entity/earth_dragon_araba.png" );
		private static final ResourceLocation ANIMATION =
				new ResourceLocation( "aldeto" ,
									  "animations/earth_dragon_araba.animation.json" );

		@Override
		public ResourceLocation getModelResource( EarthDragonAraba animatable )
		{
			return MODEL;
		}

		@Override
		public ResourceLocation getTextureResource( EarthDragonAraba animatable )
		{
			return TEXTURE;
		}

		@Override
		public ResourceLocation getAnimationResource( EarthDragonAraba animatable )
		{
			return ANIMATION;
		}

		@Override
		public void setCustomAnimations( EarthDragonAraba animatable , long instanceId ,
										 AnimationState< EarthDragonAraba > animationState )
		{
			super.setCustomAnimations( animatable , instanceId , animationState );
			float partialTick = animationState.getPartialTick();
			// The lookup tries "head" first and falls back to "Head", so either bone name in the
			// geo file works. If neither exists, the head keeps whatever the animation file gives
			// it.
			CoreGeoBone headBone = this.getAnimationProcessor().getBone( "head" );
			if( headBone == null )
				headBone = this.getAnimationProcessor().getBone( "Head" );
			if( headBone != null )
			{
				// The value read for DATA_ANIMATION decides whether the look rotation below is
				// written at all.
				int anim = animatable.m_20088_().m_135370_( EarthDragonAraba.DATA_ANIMATION );
				// 动画状态 1 期间头部不跟随视线
				if( anim != 1 )
				{
					float headYaw = Mth.m_14179_( partialTick , animatable.f_20886_ , animatable.f_20885_ );
					float bodyYaw = Mth.m_14179_( partialTick , animatable.f_20884_ , animatable.f_20883_ );
					// Yaw is taken as head yaw minus body yaw, each from m_14179_ over partialTick
					// and its two fields, and the difference is passed through m_14177_. This
					// makes the bone turn relative to the body rather than to the world.
					float netHeadYaw = Mth.m_14177_( headYaw - bodyYaw );
					float headPitch = Mth.m_14179_( partialTick , animatable.f_19860_ , animatable.m_146909_() );
					// Multiplying by 0.017453292, which is π/180, turns the degree values into
					// radians, and both axes are negated; a 45 degree pitch gives a rotX of about
					// -0.785.
					headBone.setRotX( -headPitch * 0.017453292F );
					headBone.setRotY( -netHeadYaw * 0.017453292F );
				}
			}
		}
	}
}
