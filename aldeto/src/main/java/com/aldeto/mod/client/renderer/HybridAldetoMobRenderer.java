/*
 * Draws a mob that combines a player-skinned humanoid body with a Geo model overlay. The render
 * override picks the broad or slim arm model from the skin owner's model name. It then derives
 * form flags from the evolution id, shows or hides humanoid parts, and runs the base humanoid
 * render. After that it interpolates body yaw, head yaw and limb swing and hands them to
 * renderGeoOverlay, which wraps MobSpiderGeoHelper in its own pushed pose. The texture comes from
 * the same skin owner: first that player's renderer texture, else a "skins" location named by the
 * UUID, else the Alex texture.
 */
package com.aldeto.mod.client.renderer;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.client.renderer.model.SpiderGeoAnimatable;
import com.aldeto.mod.client.renderer.model.SpiderModel;
import com.aldeto.mod.client.renderer.model.SpiderModelConfig;
import com.aldeto.mod.core.entity.HybridAldetoMob;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/** ハイブリッドMOB用のレンダラー。 HumanoidModelで人型部分を描画し、その上にGeoモデルをオーバーレイ描画する。 */
public class HybridAldetoMobRenderer extends HumanoidMobRenderer<HybridAldetoMob, HumanoidModel<HybridAldetoMob>> {

	/**
	 * Last step of the texture lookup, reached only when the entity has no skin UUID.
	 */
	private static final ResourceLocation DEFAULT_TEXTURE =
			new ResourceLocation("minecraft", "textures/entity/player/slim/alex.png");

	/**
	 * Both models are built once in the constructor, and each render assigns one of them as the
	 * active model, so arm width can change from frame to frame without rebuilding anything.
	 */
	private final HumanoidModel<HybridAldetoMob> broadModel;
	private final HumanoidModel<HybridAldetoMob> slimModel;

	public HybridAldetoMobRenderer(EntityRendererProvider.Context context) {
		// The model given to the base class is replaced by broadModel or slimModel at the start of
		// every render call, so it matters only until the first frame.
		super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171162_)), 0.5F);
		this.f_114477_ = 0.3f;
		// 腕の太さ別にモデルを用意
		broadModel = new HumanoidModel<>(context.m_174023_(ModelLayers.f_171162_));
		// The slim layer gives thinner arms; which model is drawn depends on the skin owner's
		// reported model name.
		slimModel = new HumanoidModel<>(context.m_174023_(ModelLayers.f_171166_));
	}

	@Override
	public void m_7392_(HybridAldetoMob entity, float entityYaw, float partialTick,
			PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {

		// スキン元プレイヤーのモデル種別から腕の太さを決定する
		UUID playerUuid = entity.getPlayerSkinUuid();
		// Stays false, which gives the broad model, when there is no skin UUID, no client level,
		// or the UUID does not resolve to a loaded client player.
		boolean useSlim = false;
		if (playerUuid != null && Minecraft.m_91087_().f_91073_ != null) {
			var player = Minecraft.m_91087_().f_91073_.m_46003_(playerUuid);
			if (player instanceof AbstractClientPlayer clientPlayer) {
				// Only the exact string "slim" switches models; any other model name, including
				// null, keeps the broad model.
				useSlim = "slim".equals(clientPlayer.m_108564_());
			}
		}

		// 腕の太さに応じたモデルを設定
		this.f_115290_ = useSlim ? slimModel : broadModel;

		// ハイブリッド・人間形態の判定
		String evoId = entity.getMobEvolutionId();
		// An unknown id leaves evo null, and then every flag below is false, because instanceof
		// fails on null and isHuman checks for null.
		Evolution evo = Evolution.fromId(evoId);
		// Matching is a substring test on the lowercased id, so an id such as "Arachne_Queen"
		// becomes "arachne_queen" and counts as Arachne, provided the evolution is a
		// SpiderEvolution.
		boolean isArachne = evo instanceof SpiderEvolution
				&& evo.getId().toLowerCase().contains("arachne");
		boolean isOni = evo instanceof GoblinEvolution
				&& evo.getId().toLowerCase().contains("oni");
		boolean isFinalSnail = evo instanceof SnailEvolution
				&& evo.getId().toLowerCase().contains("corn_carapace_princess");
		boolean isHybrid = isArachne || isOni || isFinalSnail;
		boolean isHuman = (evo != null && (evo.isHumanRace() || evo.isVampireRace()));

		// ヒューマンイフィケーション状態
		boolean isHumanification = entity.isHumanification();

		// Humanification forces human form even for non-human evolutions, and it also turns off
		// the Arachne leg hiding and lift below.
		boolean isHumanForm = isHuman || isHumanification;

		// Reads back the model assigned just above, so the visibility changes below act on the
		// model that is actually drawn.
		HumanoidModel<HybridAldetoMob> activeModel = this.m_7200_();

		// 全パーツを表示状態に戻す
		activeModel.m_8009_(true);

		// There are three cases. If the mob is neither human form nor hybrid, every part is hidden
		// and only the Geo overlay shows. A non-humanified Arachne hides two parts and lifts the
		// body. Every other case keeps all parts visible.
		if (!isHumanForm && !isHybrid) {
			// 人型でもハイブリッドでもない → 全パーツ非表示
			activeModel.m_8009_(false);
		} else if (isArachne && !isHumanification) {
			// アラクネ（ヒューマンイフィケーション非適用時）→ 脚を非表示
			activeModel.f_102814_.f_104207_ = false;
			activeModel.f_102813_.f_104207_ = false;

			// 人型部分を0.75上げる
			poseStack.m_85837_(0, +0.75, 0);
		} else {
			// それ以外の人間形態・ハイブリッド → 全パーツ表示
			activeModel.m_8009_(true);
		}

		// vanillaのヒューマノイドレンダリングを実行
		super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);

		// Geoモデル描画前に上げた分を戻す
		if (isArachne && !isHumanification) {
			// Undoes the 0.75 lift under the same condition, so the pose stack is back at its
			// earlier state before the Geo overlay draws; the two conditions must stay identical.
			poseStack.m_85837_(0, -0.75, 0);
		}

		// 体・頭の向きを補間
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		// Head yaw relative to the body, because the overlay rotates the whole model by bodyYaw
		// and the head bone only by this remainder; for example, head 100 and body 80 give 20.
		float netHeadYaw = headYaw - bodyYaw;
		// 歩行アニメーションの位置と速度
		float limbSwing = entity.f_267362_.m_267756_();
		float limbSwingAmount = entity.f_267362_.m_267731_();

		// Runs after the base render, so the overlay is drawn after the humanoid parts.
		renderGeoOverlay(entity, poseStack, bufferSource, packedLight,
				partialTick, limbSwing, limbSwingAmount, bodyYaw, netHeadYaw);
	}

	// Geoモデルのオーバーレイ描画
	private void renderGeoOverlay(
			HybridAldetoMob entity, PoseStack poseStack, MultiBufferSource bufferSource,
			int packedLight, float partialTick,
			float limbSwing, float limbSwingAmount,
			float bodyYaw, float netHeadYaw) {

		// Resolves the evolution from the id again instead of taking the caller's value; a null
		// result means nothing is drawn.
		Evolution evo = Evolution.fromId(entity.getMobEvolutionId());
		if (evo == null) return;

		boolean isHuman = evo.isHumanRace() || evo.isVampireRace();
		boolean isHumanification = entity.isHumanification();

		// 人間種はオーバーレイなし
		if (isHuman) return;

		// ヒューマンイフィケーション中で人間形態モデルがなければ描画しない
		if (isHumanification && SpiderModelConfig.getModelResourceHumanForm(evo) == null) {
			return;
		}

		// A new animatable and a new model are built on every call; the animatable carries the
		// evolution and whether the human-form model is wanted.
		SpiderGeoAnimatable animatable = new SpiderGeoAnimatable(entity);
		animatable.setEvolution(evo);
		// ヒューマンイフィケーション中は人間形態モデルを使用
		animatable.setHumanFormOverride(isHumanification);

		SpiderModel model = new SpiderModel();

		// Pushes an entry that the pop at the end of this method removes, which keeps the scale
		// below local to the overlay.
		poseStack.m_85836_();
		// ヒューマンイフィケーション中は等倍
		float sizeHandlerScale = isHumanification ?1.0f : com.aldeto.mod.core.evolution.SizeHandler.getScaleForEvolution(evo);
		float rendererScale = isHumanification ? 1.0f : com.aldeto.mod.core.entity.GenericAldetoMob.getScaleForEvolution(evo);
		// During humanification both factors are forced to 1. Otherwise the two factors multiply;
		// for example, 2.0 and 0.5 give 1.0, and the scale call is then skipped.
		float totalScale = sizeHandlerScale * rendererScale;
		if (totalScale != 1.0f) {
			poseStack.m_85841_(totalScale, totalScale, totalScale);
		}

		// Remembers the current entry so that a failure inside the helper can unwind back to it.
		PoseStack.Pose overlayPose = poseStack.m_85850_();
		// Any Throwable from the helper is logged instead of propagating, so a failing overlay
		// does not abort the entity's render.
		try {
			MobSpiderGeoHelper.render(animatable, model, poseStack,
					bufferSource, limbSwing, limbSwingAmount,
					bodyYaw, netHeadYaw, partialTick, packedLight);
		} catch (Throwable t) {
			// Entries left pushed by the helper are popped back to this overlay's own entry.
			while (poseStack.m_85850_() != overlayPose) {
				poseStack.m_85849_();
			}
			AldeToMod.LOGGER.error("[HumanBodyRenderer] Geo overlay failed", t);
		}

		// Runs whether or not the helper threw.
		animatable.syncDimension(entity);

		// Balances the push above; this is why the catch loop stops at overlayPose instead of
		// emptying the stack.
		poseStack.m_85849_();
	}

	/**
	 * Resolves the texture the same way the arm width is resolved: it asks the vanilla skin map
	 * for the renderer matching the player's model name and uses that renderer's texture for the
	 * player.
	 */
	@Override
	public ResourceLocation m_5478_(HybridAldetoMob entity) {
		// スキン元プレイヤーのテクスチャを使用
		UUID playerUuid = entity.getPlayerSkinUuid();
		if (playerUuid != null && Minecraft.m_91087_().f_91073_ != null) {
			var player = Minecraft.m_91087_().f_91073_.m_46003_(playerUuid);
			if (player instanceof AbstractClientPlayer clientPlayer) {
				Map<String, EntityRenderer<? extends Player>> skinMap =
						Minecraft.m_91087_().m_91290_().getSkinMap();
				// A model name with no entry in the map yields null and falls through to the
				// UUID-based location.
				PlayerRenderer playerRenderer = (PlayerRenderer) skinMap.get(clientPlayer.m_108564_());
				if (playerRenderer != null) {
					return playerRenderer.m_5478_(clientPlayer);
				}
			}
		}
		// UUIDからスキンのResourceLocationを生成
		if (playerUuid != null) {
			// Used when the UUID is set but does not resolve to a loaded client player with a
			// matching renderer.
			return new ResourceLocation("skins", playerUuid.toString());
		}
		// フォールバック：Alexテクスチャ
		return DEFAULT_TEXTURE;
	}
}
