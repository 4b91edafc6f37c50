/*
 * Routes damage, eye height, effect application, knockback, jumping and synched-data setup for
 * living entities through this mod's rules. When a villager is hurt by a living attacker,
 * ExpManager threat values decide whether the villager targets that attacker or drops it as
 * target. A player's eye height is rescaled from SizeHandler using their spider data. Incoming
 * effects are refused when the entity has a matching nullification skill, read from spider data
 * for players or from the skill map for AldetoMob. The petrification field ratio drives two jump
 * hooks, at the head and at the return of jumpFromGround.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.ExpManager;
import com.aldeto.mod.core.logic.PetrificationData;
import com.aldeto.mod.core.logic.PetrificationFieldHandler;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.data.EffectRegistry;

import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * LivingEntity 核心 Mixin
 * 功能：Villager被攻击时的威胁判定、眼睛高度缩放、效果免疫、无视击退（大地之主）、石化跳跃限制
 *
 * 威胁等级系统：
 * - 村民被攻击时始终记住攻击者
 * - 当攻击者威胁等级 < 村民威胁等级 * 1.5 时，村民将攻击者设为目标
 * - 当攻击者威胁等级 >= 村民威胁等级 * 1.5 时，若村民当前目标为该攻击者则清除目标
 *
 * 大地之主：
 * - 大地之主激活时无视击退
 */
@Mixin(LivingEntity.class)
public class MixinLivingEntity
{
	/** 威胁等级比值阈值 - 攻击者威胁等级达到村民1.5倍时村民不再以其为目标 */
	private static final float THREAT_RATIO_THRESHOLD = 1.5f;

	// 初始化时注册石化值同步数据
	static { PetrificationData.register(); }

	/**
	 * 攻击拦截
	 * 管理Villager与攻击者之间的仇恨关系
	 * - 攻击时始终设置记忆（lastHurtByMob），即使不会反击
	 * - 仅在攻击者威胁等级未达到阈值时才设置攻击目标
	 */
	@Inject(method = "hurt", at = @At("HEAD"))
	private void aldeto$hurt(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir)
	{
		// 使用instanceof判断当前实体是否为Villager
		if ((Object) this instanceof Villager villager)
		{
			// Only a LivingEntity returned by m_7639_ is handled; a null or non-living result
			// leaves the villager untouched, and the original hurt logic always runs because this
			// hook never cancels.
			Entity raw = source.m_7639_();
			// Example with villager threat 10: an attacker at 14 is below 15 and becomes the
			// target. An attacker at 15 or more clears the target only if m_5448_ currently
			// returns that same attacker; otherwise the existing target is kept.
			if (raw instanceof LivingEntity attacker)
			{
				// 始终设置攻击记忆，即使不会反击
				// 这样村民会记住攻击者
				villager.m_6703_(attacker);
				// 检查威胁等级比值，决定是否允许村民反击
				if (!isAttackerThreat(attacker, villager))
				{
					// 威胁等级未达到阈值，将攻击者设为攻击目标
					villager.m_6710_(attacker);
				}
				else if (villager.m_5448_() == attacker)
				{
					// 威胁等级达到阈值，清除该攻击者的目标
					villager.m_6710_(null);
				}
			}
		}
	}

	/**
	 * 检查攻击者是否超过村民一定威胁等级
	 * 使用威胁等级比值判断，而非绝对差值
	 * 只有当攻击者威胁等级 >= 村民威胁等级 * 1.5 时才返回true
	 * 
	 * @param attacker 攻击者
	 * @param villager 村民
	 * @return 攻击者威胁等级达到村民1.5倍返回true，否则返回false
	 */
	private boolean isAttackerThreat(Entity attacker, Villager villager)
	{
		// The attacker parameter is typed as Entity, so any entity's threat can be compared
		// against the villager's.
		float attackerThreat = ExpManager.getThreat(attacker);
		float villagerThreat = ExpManager.getThreat(villager);

		// 如果村民威胁等级为0或负数，直接返回false
		if (villagerThreat <= 0)
		{
			// A villager threat of zero or less means the attacker is never a threat, so such a
			// villager always retaliates; without this, an attacker threat of 0 would pass 0 >= 0
			// * 1.5.
			return false;
		}

		// 仅当 攻击者威胁 >= 村民威胁 * 阈值 时才返回true
		return attackerThreat >= villagerThreat * THREAT_RATIO_THRESHOLD;
	}

	// ==================== 体格缩放：眼睛高度 ====================

	/**
	 * 根据当前进化的体型比例缩放玩家的眼睛高度
	 * 仅在已初始化、非人形、未渲染种族模型且不是人类或吸血鬼种族时生效
	 */
	@Inject(method = "getEyeHeight(Lnet/minecraft/world/entity/Pose;Lnet/minecraft/world/entity/EntityDimensions;)F",
			at = @At("RETURN"), cancellable = true)
	private void aldeto$scaleEyeHeight(Pose pose, EntityDimensions dimensions, CallbackInfoReturnable<Float> cir)
	{
		// Only players are rescaled. Because the hook runs at RETURN and only overwrites the
		// result, other entities keep the vanilla value.
		if ((Object) this instanceof Player player)
		{
			SpiderCapability.getSpiderData(player).ifPresent(data -> {
				// Missing spider data makes ifPresent do nothing, so the vanilla height is kept
				// just as in these excluded cases.
				if (!data.isInitialized() || data.isHumanForm() || data.isRenderRaceModel() || data.isHumanRace() || data.isVampireRace()) return;
				float scale = com.aldeto.mod.core.evolution.SizeHandler.getScaleForEvolution(data.getCurrentEvolution());
				// An exact 1.0 scale returns early, so unscaled players do not lose the 0.1
				// subtracted below.
				if (scale == 1.0f) return;

				// 非睡眠姿势先减去0.1再缩放，睡眠姿势直接缩放
				if (!pose.equals(Pose.SLEEPING))
				{
					// Example: a returned height of 1.62 at scale 0.5 becomes (1.62 - 0.1) * 0.5 =
					// 0.76. The 0.1 is removed before scaling and is never added back.
					cir.setReturnValue((cir.getReturnValue() - 0.1f) * scale);
				}
				else
				{
					// A sleeping pose is scaled without the offset, so a returned 0.2 at scale 0.5
					// becomes 0.1.
					cir.setReturnValue(cir.getReturnValue() * scale);
				}
			});
		}
	}

	// ==================== 免疫检查 ====================

	@Inject(method = "canBeAffected", at = @At("HEAD"), cancellable = true)
	private void aldeto$canBeAffected(MobEffectInstance effectInstance, CallbackInfoReturnable<Boolean> cir)
	{
		LivingEntity self = (LivingEntity) (Object) this;
		MobEffect effect = effectInstance.m_19544_();

		// Setting false is the only change this hook makes, so it can only remove effects and
		// never forces an effect to be accepted.
		if (effect == null) return;

		// 检查此效果是否应该被免疫
		if (shouldBlockEffect(self, effect))
			cir.setReturnValue(false);
	}

	/**
	 * 检查实体是否应该阻止即将到来的效果
	 * 检查相应的免疫技能以及异常状态免疫
	 */
	private boolean shouldBlockEffect(LivingEntity target, MobEffect effect)
	{
		// 首先检查此效果是否有特定的免疫技能
		String nullificationSkillId = getNullificationSkillId(effect);

		// Spider poison, f_19614_ and paralysis can be blocked by either their own skill or the
		// general status skill. For the listed vanilla effects, the specific id is itself
		// status_condition_nullification, so the second check repeats the same lookup.
		if (nullificationSkillId != null && hasNullificationSkill(target, nullificationSkillId))
			return true;

		// 如果此效果是异常状态效果，检查一般异常状态免疫
		if (isStatusConditionEffect(effect) && hasNullificationSkill(target, "status_condition_nullification"))
			return true;

		return false;
	}

	/**
	 * 检查MobEffect是否是被异常状态免疫技能涵盖的负面状态效果
	 * 涵盖：麻痹、蛛毒以及若干原版负面效果
	 */
	private boolean isStatusConditionEffect(MobEffect effect)
	{
		// FEAR is absent here, so status_condition_nullification does not block it and only
		// fear_nullification does.
		return effect == EffectRegistry.PARALYSIS.get()    // 麻痹
			|| effect == EffectRegistry.SPIDER_POISON.get() // 蛛毒（有特定的免疫技能）
			|| effect == MobEffects.f_19614_
			|| effect == MobEffects.f_19615_
			|| effect == MobEffects.f_19597_
			|| effect == MobEffects.f_19599_
			|| effect == MobEffects.f_19610_
			|| effect == MobEffects.f_216964_
			|| effect == MobEffects.f_19612_
			|| effect == MobEffects.f_19613_
			|| effect == MobEffects.f_19604_
			|| effect == MobEffects.f_19602_;
	}

	/**
	 * 获取一个MobEffect的免疫技能ID
	 */
	private String getNullificationSkillId(MobEffect effect)
	{
		// Null means there is no specific skill, so shouldBlockEffect falls back to the general
		// status check alone.
		if (effect == null) return null;

		// One skill id covers both the registry spider poison and the vanilla f_19614_.
		if (effect == EffectRegistry.SPIDER_POISON.get() || effect == MobEffects.f_19614_) return "deadly_poison_nullification";

		if (effect == EffectRegistry.PARALYSIS.get()) return "paralysis_nullification";

		if (effect == EffectRegistry.FEAR.get()) return "fear_nullification";

		// 其余原版负面效果归入异常状态免疫
		if (effect == MobEffects.f_19597_ ||
			effect == MobEffects.f_19599_ ||
			effect == MobEffects.f_19610_ ||
			effect == MobEffects.f_216964_ ||
			effect == MobEffects.f_19612_ ||
			effect == MobEffects.f_19613_ ||
			effect == MobEffects.f_19604_ ||
			effect == MobEffects.f_19602_ ||
			effect == MobEffects.f_19615_)
			return "status_condition_nullification";

		return null;
	}

	/**
	 * 检查实体是否拥有免疫技能
	 */
	private boolean hasNullificationSkill(LivingEntity target, String skillId)
	{
		// A skill instance that exists but is disabled gives no immunity, and missing spider data
		// yields false.
		if (target instanceof Player player)
		{
			return SpiderCapability.getSpiderData(player)
				.map(data -> {
					com.aldeto.mod.core.skill.SkillInstance instance = data.getSkillInstance(skillId);
					return instance != null && instance.isEnabled();
				})
				.orElse(false);
		} else if (target instanceof AldetoMob aldetoMob)
		{
			// A skill counts only at a level above 0, so a missing key or a level of 0 or less
			// gives no immunity. Entities that are neither players nor AldetoMob never get
			// immunity.
			Map<String, Integer> skills = aldetoMob.getMobSkills();
			Integer level = skills.get(skillId);
			return level != null && level > 0;
		}

		return false;
	}

	// ==================== Earth Bound: Immune to Knockback ====================

	/**
	 * 为玩家免疫击退，在earth_bound_active期间
	 * HEAD处取消以完全阻止击退
	 */
	@Inject(method = "knockback", at = @At("HEAD"), cancellable = true)
	private void aldeto$cancelKnockback(double strength, double x, double z, CallbackInfo ci)
	{
		LivingEntity self = (LivingEntity) (Object) this;

		if (self instanceof Player player)
		{
			// Missing spider data becomes null and knockback proceeds. Cancelling at HEAD skips
			// the whole vanilla knockback body.
			PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);

			if (data != null && data.isEarthBoundActive())
				ci.cancel(); // Cancel knockback application
		}
	}

	// ==================== 石化：跳跃机制 ====================

	/**
	 * 严重石化时取消跳跃
	 * 石化值 >= 90% 最大值时阻止跳跃
	 */
	@Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
	private void aldeto$petrificationJumpCancel(CallbackInfo ci)
	{
		LivingEntity self = (LivingEntity) (Object) this;
		// A field of zero or less means vanilla jumping is left untouched.
		float field = PetrificationFieldHandler.getField(self);

		if (field > 0)
		{
			// Example with max 100: a field of 95 gives ratio 0.95 and the jump is cancelled. If
			// getMaxField returns 0, a positive field divided by 0.0f is positive infinity in
			// float arithmetic, which clamps to 1.0 and also cancels.
			float maxField = PetrificationFieldHandler.getMaxField(self);
			// The ratio is clamped so a field above max reads as 100%. The 0.9 cut-off must match
			// the one in aldeto$petrificationJumpReduce.
			float ratio = Math.min(field / maxField, 1.0f);

			// 严重石化时取消跳跃 (>= 90%)
			if (ratio >= 0.9f)
				ci.cancel();
		}
	}

	/**
	 * 石化值未达90%时削弱跳跃
	 * 根据石化值比例削减垂直速度
	 */
	@Inject(method = "jumpFromGround", at = @At("RETURN"))
	private void aldeto$petrificationJumpReduce(CallbackInfo ci)
	{
		LivingEntity self = (LivingEntity) (Object) this;
		// A cancel at HEAD returns before the original body reaches its return, so this hook runs
		// only for jumps that were not cancelled.
		float field = PetrificationFieldHandler.getField(self);

		if (field > 0)
		{
			float maxField = PetrificationFieldHandler.getMaxField(self);
			float ratio = Math.min(field / maxField, 1.0f);

			// 按比例削减跳跃速度 (ratio 0-0.9)
			if (ratio < 0.9f)
			{
				Vec3 motion = self.m_20184_();

				// Only f_82480_ is scaled, by 1 - ratio: ratio 0.4 turns 0.42 into 0.252. The
				// other two components are written back unchanged.
				self.m_20334_(motion.f_82479_, motion.f_82480_ * (1.0f - ratio), motion.f_82481_);
			}
		}
	}

	// ==================== 石化：Synched Data ====================

	/**
	 * 在defineSynchedData中注册石化同步数据
	 */
	@Inject(method = "defineSynchedData", at = @At("TAIL"))
	private void aldeto$defineSynchedData(CallbackInfo ci)
	{
		LivingEntity self = (LivingEntity) (Object) this;
		// The static block calls PetrificationData.register during class initialisation, which
		// always precedes any instance's defineSynchedData, so define runs after registration.
		PetrificationData.define(self);
	}
}
