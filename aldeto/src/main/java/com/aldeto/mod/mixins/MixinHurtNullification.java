/*
 * Makes an entity report itself invulnerable to a hit when it holds a third-tier nullification
 * skill for the hit's damage element. The element comes first from the DamageSource. For a direct
 * player hit it is then overridden in order by the held weapon's trait, magic-power or super
 * attack (CURSE), an active elemental attack and an active tier-2 attack, so the last applicable
 * override wins. Players are checked through their skill data and AldetoMob entities through their
 * skill map. Status-condition and physical elements also match one family-wide skill. Client-side
 * calls return immediately.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.logic.StatManager;
import com.aldeto.mod.core.skill.SkillInstance;

import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Entityがダメージを無効化できるかの判定を,
 * DamageElementごとのTier3スキルに応じてtrueにする.
 * サーバー側でのみ処理し, クライアント側では何もしない.
 */
@Mixin(Entity.class)
public class MixinHurtNullification {

   @Inject(method = "isInvulnerableTo", at = @At("HEAD"), cancellable = true)
   private void aldeto$onIsInvulnerableTo(DamageSource source, CallbackInfoReturnable<Boolean> cir) {
      Entity self = (Entity)(Object)this;
      if (self.m_9236_().f_46443_) return; // client-side no-op.

      // まずDamageSourceから属性を判定し, 攻撃者の武器・アクティブ攻撃で上書きする.
      DamageElement element = DamageElement.from(source);
      // 攻撃者のアクティブ攻撃も考慮.
      Entity sourceEntity = source.m_7639_();
      // Overrides apply only when m_7639_ and m_7640_ of the source are the same player; a hit
      // where they differ keeps the element from DamageElement.from.
      if (sourceEntity instanceof Player attacker && source.m_7640_() == attacker) {
         // 現在装備中の武器のダメージタイプを取得して判断.
         DamageElement weaponTrait = StatManager.getWeaponDamageTypeTrait(attacker.m_21205_());
         if (weaponTrait != null) {
            element = weaponTrait;
         }

            // Each later check overwrites the earlier result: with a weapon trait, super attack
            // and a tier-2 attack all active, the tier-2 element is the one tested.
            PlayerSpiderData attackerData = SpiderCapability.get(attacker);
            if (attackerData != null && (attackerData.isMagicPowerActive() || attackerData.isSuperAttackActive())) {
                // 魔術的威力および超攻撃は呪属性(CURSE)とする
                element = DamageElement.CURSE;
            }

            if (attackerData != null && attackerData.isAnyElementalAttackActive()) {
                // アクティブな属性攻撃がある場合は優先して使用
                DamageElement activeElement = attackerData.getActiveElementalAttack();
                if (activeElement != null) element = activeElement;
            }
         
         if (attackerData != null && attackerData.isAnyTier2AttackActive()) {
            // アクティブなTier2攻撃がある場合は優先して使用.
            DamageElement activeElement = attackerData.getActiveTier2ElementalAttack();
            if (activeElement != null) element = activeElement;
         }
      }
      
      // UNKNOWN never nullifies, leaving the vanilla answer in place.
      if (element == DamageElement.UNKNOWN) return;

      if (self instanceof Player target) {
         PlayerSpiderData data = SpiderCapability.get(target);
         // Uninitialised or absent spider data leaves the vanilla result; only a positive match
         // forces true.
         if (data != null && data.isInitialized() && hasTier3Nullification(data, element)) {
            cir.setReturnValue(true);
         }
      }
      
      // Mob側の処理.
      if (self instanceof LivingEntity livingTarget && livingTarget instanceof AldetoMob km) {
         // An entity that is both a Player and a AldetoMob is checked both ways, and either
         // match is enough.
         boolean hasNull = hasMobTier3Nullification(km, element);
         if (hasNull) {
            cir.setReturnValue(true);
            return;
         }
      }
   }

   /**
    * Family members match either the family-wide tier-3 skill or their own; PIERCING is nullified
    * by the skill of PHYSICAL or of PIERCING. A null or empty skill id means that element has no
    * nullifying skill.
    */
   private boolean hasTier3Nullification(PlayerSpiderData data, DamageElement element) {
      if (element == DamageElement.UNKNOWN) return false;
      // 状態異常家族: 上位スキルSTATUS_CONDITIONまたは各個別スキルで無効化.
      if (isStatusConditionFamily(element)) {
         if (getSkillLevel(data, DamageElement.STATUS_CONDITION.getTier3SkillId()) > 0) return true;
         String elemT3 = element.getTier3SkillId();
         return elemT3 != null && !elemT3.isEmpty() && getSkillLevel(data, elemT3) > 0;
      }
      // 物理家族: 破壊, 切斷, 刺突, 衝撃などを包含するPHYSICALスキルまたは各個別スキルで無効化.
      if (isPhysicalFamily(element)) {
         if (getSkillLevel(data, DamageElement.PHYSICAL.getTier3SkillId()) > 0) return true;
         String elemT3 = element.getTier3SkillId();
         return elemT3 != null && !elemT3.isEmpty() && getSkillLevel(data, elemT3) > 0;
      }
      String skillId = element.getTier3SkillId();
      return skillId != null && !skillId.isEmpty() && getSkillLevel(data, skillId) > 0;
   }

   // MobがTier3無効化スキルを持っているかどうかをチェック.
   private boolean hasMobTier3Nullification(AldetoMob km, DamageElement element) {
      if (element == DamageElement.UNKNOWN) return false;
      // Mob skills are a map from skill id to level, looked up by getMobSkillLevel under several
      // spellings.
      Map<String, Integer> skills = km.getMobSkills();
      // 状態異常家族: STATUS_CONDITIONまたは各個別スキルで無効化.
      if (isStatusConditionFamily(element)) {
         if (getMobSkillLevel(skills, DamageElement.STATUS_CONDITION.getTier3SkillId()) > 0) return true;
         String elemT3 = element.getTier3SkillId();
         return elemT3 != null && !elemT3.isEmpty() && getMobSkillLevel(skills, elemT3) > 0;
      }
      // 物理家族: PHYSICALまたは各個別スキルで無効化.
      if (isPhysicalFamily(element)) {
         if (getMobSkillLevel(skills, DamageElement.PHYSICAL.getTier3SkillId()) > 0) return true;
         String elemT3 = element.getTier3SkillId();
         return elemT3 != null && !elemT3.isEmpty() && getMobSkillLevel(skills, elemT3) > 0;
      }
      // その他.
      String skillId = element.getTier3SkillId();
      return skillId != null && !skillId.isEmpty() && getMobSkillLevel(skills, skillId) > 0;
   }

   // 状態异常ファミリーかどうかを判定.
   private boolean isStatusConditionFamily(DamageElement element) {
      return element == DamageElement.POISON
          || element == DamageElement.PARALYSIS
          || element == DamageElement.PETRIFICATION
          || element == DamageElement.EXHAUSTION
          || element == DamageElement.STATUS_CONDITION;
   }
   
   // 物理ファミリーかどうかを判定.
   private boolean isPhysicalFamily(DamageElement element) {
      return element == DamageElement.DESTRUCTION
          || element == DamageElement.IMPACT
          || element == DamageElement.CUTTING
          || element == DamageElement.PIERCING
          || element == DamageElement.SHOCK
          || element == DamageElement.PHYSICAL;
   }

   /**
    * Retries with underscores turned into spaces; an absent or disabled skill counts as level 0.
    */
   private int getSkillLevel(PlayerSpiderData data, String skillId) {
      SkillInstance s = data.getSkillInstance(skillId);
      if (s == null) s = data.getSkillInstance(skillId.replace('_', ' '));
      return (s != null && s.isEnabled()) ? s.getLevel() : 0;
   }

   // Mob用のスキルレベル取得ヘルパー.
   private int getMobSkillLevel(Map<String, Integer> skills, String skillId) {
      // IDをソースのままチェック.
      Integer level = skills.get(skillId);
      // A zero or negative stored level falls through to the other spellings rather than ending
      // the search.
      if (level != null && level > 0) {
         return level;
      }
      // アンダースコアがスペースに置換された場合も試行.
      level = skills.get(skillId.replace('_', ' '));
      if (level != null && level > 0) {
         return level;
      }
      // スペースがアンダースコアに置換された場合も試行.
      level = skills.get(skillId.replace(' ', '_'));
      // Spaces turned into underscores; the value here is returned as stored, so a non-positive
      // level still fails the callers' > 0 test.
      return level != null ? level : 0;
   }
}
