/*
 * Central combat pipeline driven by Forge living events. onLivingAttack rolls a speed-based dodge,
 * or a thought-acceleration dodge, and cancels the hit. onLivingHurt rewrites the damage in
 * stages: weapon recalculation, skill and trait effects that may change the element, percentage
 * boosts, stat and resistance-tier reductions, a damage floor, training hooks, and then either SHP
 * damage for HERESY or the HP amount plus element side effects. Resistance skills are learned from
 * accumulated damage, gain exp from each hit and promote Tier 1 → Tier 2 → Tier 3; players and
 * villagers keep this in capability data, and AldetoMob keeps int levels plus the shared
 * MOB_TRAINING_DAMAGE table. Weapon traits come from the AldetoWeaponData NBT compound, partly
 * through TRAIT_CACHE. BYPASS_WEAPON_TRAIT is a per-thread set of entity ids that disables the
 * weapon trait and weapon recalculation stages, and onLivingHurt clears it as its last step.
 */
package com.aldeto.mod.core.logic;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.entity.MobCapability;
import com.aldeto.mod.core.entity.VillagerCapability;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.impl.attack.ElementalAttackSkill;
import com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkill;
import com.aldeto.mod.core.skill.impl.enhancement.EnhancementSkills;
import com.aldeto.mod.core.skill.impl.passive.EvasionSkill;
import com.aldeto.mod.core.skill.impl.passive.HitSkill;
import com.aldeto.mod.core.skill.impl.passive.HoldBackSkill;
import com.aldeto.mod.core.skill.impl.passive.ProbabilityCorrectionSkill;
import com.aldeto.mod.core.skill.impl.passive.ProbabilitySuperCorrectionSkill;
import com.aldeto.mod.core.skill.impl.perception.ThoughtAccelerationSkill;
import com.aldeto.mod.core.skill.impl.perception.ThoughtSuperAccelerationSkill;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 最終的な統計値計算を一元管理するマネージャー
 * プレイヤーとVillagerの両方に対応した汎用HP減少システム
 */
@Mod.EventBusSubscriber(modid = "aldeto")
public class StatManager {

    /** 装備の特性を一時的に無視するエンティティIDの集合 */
    public static final ThreadLocal<Set<Integer>> BYPASS_WEAPON_TRAIT = ThreadLocal.withInitial(HashSet::new);
    /**
     * Share of max health a single hit must exceed before resistance or pain skills gain exp. The
     * same 0.005 is also written out as a literal inside awardSkillExperience and
     * trainPainMitigation, so a change must touch all three places to stay consistent.
     */
    private static final float RESISTANCE_EXP_THRESHOLD_RATIO = 0.005f;
    /**
     * Share of max health that accumulated damage must reach to learn a Tier 1 resistance or Fear
     * Resistance; it is also a factor in fear exp. With 20 max health the learning threshold is 4
     * total damage.
     */
    private static final float RESISTANCE_LEARN_THRESHOLD_RATIO = 0.2f;
    /**
     * Exp per point of qualifying damage for Tier 1 and Tier 2 resistance lines. The exp formulas
     * further down use the matching 0.2 and 0.08 literals directly.
     */
    private static final float TIER1_EXP_PER_DAMAGE = 0.2f;
    private static final float TIER2_EXP_PER_DAMAGE = 0.08f;
    /**
     * Per-level exp divisors: exp is divided by 1 + (level - 1) × penalty. At level 5 a Tier 1
     * skill divides by 1.48 and a Tier 2 skill by 1.72, so higher levels gain exp more slowly. The
     * formulas below repeat these values as literals.
     */
    private static final float TIER1_LEVEL_PENALTY = 0.12f;
    private static final float TIER2_LEVEL_PENALTY = 0.18f;

    /** 耐性関連の個体別訓練ダメージ(MOB用) */
    private static final java.util.Map<java.util.UUID, java.util.Map<String, Float>> MOB_TRAINING_DAMAGE = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<java.util.UUID, java.util.Map<String, Float>>(256, 0.75f, true) {
        // Access-ordered LinkedHashMap of capacity 256, wrapped in synchronizedMap. Each get or
        // put moves a UUID to the newest end, and inserting a 257th UUID drops the least recently
        // touched entity's learning progress and mob exp. Inner HashMaps are keyed by skill id for
        // learning progress and by exp-prefixed ids for AldetoMob exp.
        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<java.util.UUID, java.util.Map<String, Float>> eldest) {
            return size() > 256;
        }
    });

    /** 武器特性キャッシュの最大数 */
    private static final int MAX_CACHE_SIZE = 256;
    
    /** 武器特性キャッシュ（アイテムとNBT内容のペアで管理） */
    private static final Map<ItemStack, TraitCacheEntry> TRAIT_CACHE = 
        new LinkedHashMap<ItemStack, TraitCacheEntry>(MAX_CACHE_SIZE, 0.75f, true) {
            // Keys match by ItemStack's own equals and hashCode. Stale entries are detected by
            // comparing the stored AldetoWeaponData in getCachedTraits, not through the key.
            // Access order plus the 256 limit evicts the least recently used stack.
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<ItemStack, TraitCacheEntry> eldest) {
                return size() > MAX_CACHE_SIZE;
            }
        };

    /**
     * 特性キャッシュエントリ
     * アイテムのNBT内容とそのNBTから頻繁に参照するデータを保持
     */
    private static final class TraitCacheEntry {
        /**
         * weaponData is the AldetoWeaponData compound seen at caching time and is compared with
         * the live tag on each lookup. traits is the list read from it, or an empty list when the
         * tag has no Traits.
         */
        final CompoundTag weaponData;
        final ListTag traits;
        
        /**
         * Stores both references as given. cacheTraits supplies the weaponData value that
         * getCachedTraits later compares, with equals, against the live AldetoWeaponData compound.
         */
        TraitCacheEntry(CompoundTag weaponData, ListTag traits) {
            this.weaponData = weaponData;
            this.traits = traits;
        }
    }
    
    /**
     * Runs at LOW priority, so handlers registered at higher priorities see the attack first. The
     * steps are: leave early for the f_46443_ level state, for non-living or self attackers and
     * for undodgable attacks; compute both speeds; let an open thought-acceleration window dodge
     * outright; otherwise roll the speed-based chance. A cancelled LivingAttackEvent stops the
     * hit, so no hurt processing follows a dodge.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_) return;

        DamageSource source = event.getSource();
        // Only a LivingEntity returned by m_7639_ takes part, and never the target itself;
        // environmental or ownerless damage keeps the vanilla outcome with no dodge roll.
        if (!(source.m_7639_() instanceof LivingEntity attacker) || attacker == target) return;

        // 回避不能攻撃（構え：攻撃中・巣の領域内など）の場合は即座に回避判定をスキップ
        if (isAttackUndodgable(attacker, target, source)) {
            return;
        }

        // getEntitySpeed returns at least 1 on every path, so the speed ratio in
        // calculateDodgeChance is always finite and positive for these two values.
        float vicSpeed = getEntitySpeed(target);
        float atkSpeed = getEntitySpeed(attacker);

        // Base chance from the speed ratio. Only the evasion bonus below changes it, and only the
        // normal roll at the end uses it; thought-acceleration dodges ignore it.
        float dodgeChance = calculateDodgeChance(vicSpeed, atkSpeed);

        // 回避スキルのベース回避率ボーナスを適用
        if (target instanceof Player evasionPlayer) {
            // Only players get the evasion bonus, and only when the evasion skill exists and is
            // enabled. The value from EvasionSkill.applyEvasionBonus replaces dodgeChance, so any
            // cap on the bonus is decided there.
            PlayerSpiderData evasionData = SpiderCapability.get(evasionPlayer);
            if (evasionData != null) {
                var evasionInstance = evasionData.getSkillInstance("evasion");
                if (evasionInstance != null && evasionInstance.isEnabled()) {
                    dodgeChance = EvasionSkill.applyEvasionBonus(dodgeChance, evasionInstance.getLevel());
                }
            }
        }
        
        // Records which thought-acceleration tier took the attack. At most one flag is ever set,
        // because Tier 1 is checked only when Tier 2 has no active window.
        boolean t1Dodged = false;
        boolean t2Dodged = false;

        // 思考加速スキルによる回避チェック
        if (target instanceof Player thoughtPlayer) {
            PlayerSpiderData thoughtData = SpiderCapability.get(thoughtPlayer);
            if (thoughtData != null) {
                // Tier 2 (思考超加速) 優先
                if (ThoughtSuperAccelerationSkill.hasActiveDodgeWindow(thoughtPlayer)) {
                    // An open Tier 2 window dodges even if the Tier 2 SkillInstance is missing;
                    // the instance only supplies the level for onDodgeSuccess, which is skipped in
                    // that case. The same holds for Tier 1 below.
                    t2Dodged = true;
                    var t2Instance = thoughtData.getSkillInstance("thought_super_acceleration");
                    if (t2Instance != null) {
                        ThoughtSuperAccelerationSkill.onDodgeSuccess(thoughtPlayer, t2Instance.getLevel());
                    }
                } else if (ThoughtAccelerationSkill.hasActiveDodgeWindow(thoughtPlayer)) {
                    // Tier 1 (思考加速)
                    t1Dodged = true;
                    var t1Instance = thoughtData.getSkillInstance("thought_acceleration");
                    if (t1Instance != null) {
                        ThoughtAccelerationSkill.onDodgeSuccess(thoughtPlayer, t1Instance.getLevel());
                    }
                }
            }
            
            // 思考加速による回避成功時は即座に攻撃をキャンセルして終了
            // これにより後続の通常回避判定をバイパスします
            if (t1Dodged || t2Dodged) {
                event.setCanceled(true);
                // A thought-acceleration dodge gives evasion exp only. The Skanda → Acceleration →
                // Running exp chain is awarded only on the speed-based dodge below.
                awardEvasionDodgeExp(thoughtPlayer, atkSpeed, vicSpeed);
                return;
            }
        }

        // A success cancels the event, so the hit never reaches onLivingHurt and none of the
        // damage stages, exp or training there happen. A dodgeChance of 1.0 from a ratio of 100 or
        // more makes the dodge certain.
        if (target.m_9236_().f_46441_.m_188501_() < dodgeChance) {
            event.setCanceled(true);

            // When both sides are players, only the victim gets the message and the exp, because
            // the attacker's message sits in an else-if. Villagers and mobs that dodge a player
            // only trigger the attacker's notice.
            if (target instanceof Player player) {
                player.m_5661_(Component.m_237113_("§e[Dodge] §fYou dodged an attack!"), true);
                // 回避成功：スカンダ → 加速 → 疾走スキルの経験値
                awardSkandaDodgeExp(player, vicSpeed, atkSpeed);
                // 回避成功：回避スキルの経験値
                awardEvasionDodgeExp(player, atkSpeed, vicSpeed);
            } else if (attacker instanceof Player player) {
                player.m_5661_(Component.m_237113_("§e[Dodge] §fTarget dodged your attack!"), true);
            }
        }
    }

    /**
     * 直線的に確率判定するロジック
     * 0% 〜 100% の可能性のうち、最低0.1%を保証する
     */
    public static float calculateDodgeChance(float vicSpeed, float atkSpeed) {
        // A non-positive attacker speed counts as unable to land the hit, so the dodge is certain.
        // Speeds from getEntitySpeed are at least 1, so this guards only direct callers.
        if (atkSpeed <= 0) return 1.0f;

        // Worked example: victim speed 101 against attacker speed 2 gives ratio 50.5, progress 0.5
        // and chance 0.001 + 0.4995 = 0.5005. Equal speeds give ratio 1 and fall to the 0.1%
        // floor.
        float ratio = vicSpeed / atkSpeed;

        // 100倍以上の差が開いた場合は 100% (確定回避)
        if (ratio >= 100.0f) return 1.0f;
        // 1倍以下（抜かれている場合）は 0.1%
        if (ratio <= 1.0f) return 0.001f;

        // 線形補完の計算（範囲: 0.001 ～ 1.0）
        // ratioが1〜100の間で0.001から1.0まで直線的に増加させる
        float progress = (ratio - 1.0f) / 99.0f;
        // At ratio 100 the formula gives exactly 1.0, so the line meets the early return above
        // without a jump.
        return 0.001f + (progress * 0.999f);
    }

    /**
     * 各エンティティタイプの「実効速度値」を取得
     * 内部計算用に統一された速度値を返す（表示用LVとは独立）
     */
    public static float getEntitySpeed(LivingEntity entity) {
        // The fallback order is: players with initialized spider data, villagers through their
        // capability (15 when the capability is absent), AldetoMob stat speed, the movement speed
        // attribute scaled ×50, and finally 15. Players whose data is null or not initialized fall
        // through to the attribute path, not to a fixed value. A null entity counts as speed 1,
        // the lowest possible value.
        if (entity == null) return 1.0f;

        if (entity instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && data.isInitialized()) {
                return Math.max(1.0f, data.getSpeed());
            }
        } else if (entity instanceof Villager villager) {
            return VillagerCapability.get(villager)
                    .map(data -> (float) Math.max(1, data.getSpeed()))
                    .orElse(15.0f);
        } else if (entity instanceof com.aldeto.mod.core.entity.AldetoMob km) {
            return Math.max(1.0f, km.getStatSpeed());
        }

        var attr = entity.m_21051_(Attributes.f_22279_);
        if (attr != null) {
            // Scaling by 50 puts attribute speeds on the stat scale: an attribute value of 0.3
            // becomes 15, the same as the fixed fallback. Values of 0.02 or less are raised to 1.
            return Math.max(1.0f, (float) attr.m_22135_() * 50.0f);
        }

        return 15.0f;
    }

    /**
     * 攻撃が回避不能（構え発動中など）かチェックする
     * @param attacker 攻撃者
     * @param target 攻撃を受ける者
     * @param source ダメージ元
     * @return 回避不能なら true
     */
    public static boolean isAttackUndodgable(LivingEntity attacker, LivingEntity target, DamageSource source) {
        // ヒーローストライク発動中は回避不能
        if (attacker instanceof Player heroFlagPlayer && heroFlagPlayer.getPersistentData().m_128471_("HeroStrikeActive")) {
            // A HeroStrikeActive flag in the attacker's persistent data makes every attack from
            // that player undodgable, whatever the target. Non-player attackers are never
            // undodgable here.
            return true;
        }

        // For player attackers without the hero flag, the result depends only on Fixate:
        // isFixateActive and isEntityInFixateBox must both hold for this target. A player without
        // spider data gets false through orElse.
        if (attacker instanceof Player fixingPlayer) {
            // 固定（Fixate）発動中で、領域内に対象がいる場合は回避不能と見なす
            return SpiderCapability.getSpiderData(fixingPlayer).map(data -> {
                if ((data.isFixateActive() && data.isEntityInFixateBox(target))) {
                    return true;
                }
                return false;
            }).orElse(false);
        }
        return false;
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Drops the dead entity's UUID entry from MOB_TRAINING_DAMAGE, so learning progress and
        // mob exp do not outlive the mob and free slots in the 256-entry table. Players and
        // villagers keep their progress in capability data, which this handler does not touch.
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        
        // 個体別訓練ダメージテーブルから削除
        MOB_TRAINING_DAMAGE.remove(entity.m_20148_());
    }

    /**
     * Each stage reads the amount left by the previous one, so the order sets the result.
     * Percentage boosts come before the flat defense and resistance subtraction, and Tier 2
     * reduction reads the stat-reduced amount. The element variable is reassigned several times,
     * so later stages win: a Tier 2 elemental attack beats Tier 1, which beats the CURSE from
     * magic power, which beats the weapon's attribute trait.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        Entity attacker = source.m_7639_();

        // Local working copy of the damage. Stages write it back with setAmount, but several
        // stages read event.getAmount() directly, so the local value and the event must be kept
        // equal after every change.
        float amount = event.getAmount();
        
        // --- 0.9.5. メインハンドの属性・SHPダメージ武器特性のチェック ---
        DamageElement element = DamageElement.from(source);
        
        // 直接の物理攻撃である場合のみ、武器の属性/SHPの置換を試みる（ロングレンジ武器からの攻撃などの特殊ダメージを除外）
        
        if (attacker instanceof Player weaponHolder && source.m_7640_() == attacker && !BYPASS_WEAPON_TRAIT.get().contains(weaponHolder.m_19879_())) {
            // The trait override and the recalculation below run only for direct hits (m_7640_
            // equals the causing entity) from a player whose id is not in this thread's
            // BYPASS_WEAPON_TRAIT set. A trait such as '<Element> Attribute' replaces the
            // source-derived element; if no trait matches, the element stays unchanged.
            DamageElement weaponTraitElement = getWeaponDamageTypeTrait(weaponHolder.m_21205_());
            if (weaponTraitElement != null) {
                element = weaponTraitElement;
            }
        }

        // --- 0.9.4. 武器攻撃力の再計算と差し替え ---
        // プレイヤーが武器で攻撃した場合、上昇限界加速を適用した武器攻撃力を使用する
        if (attacker instanceof Player weaponAttacker && source.m_7640_() == attacker && !BYPASS_WEAPON_TRAIT.get().contains(weaponAttacker.m_19879_())) {
            // An empty main hand skips the swap. A non-empty item with no attack modifiers still
            // contributes the base 1.0, i.e. a raw stat of 10.
            ItemStack weapon = weaponAttacker.m_21205_();
            if (!weapon.m_41619_()) {
                // The player's attack stat drives the diminishing returns; it is 0 when spider
                // data is missing or not initialized.
                float playerAttack = getAttackStat(weaponAttacker);
                
                // 武器の生の攻撃力を属性修飾子から集計
                double weaponValue = 1.0; // デフォルトのフォールバック値
                double multiplyBase = 0.0;
                double multiplyTotal = 0.0;
                
                // Rebuilds the main-hand attack modifiers in the same order as getWeaponAttack.
                // Start from 1.0 and add every ADDITION value, then multiply by (1 + sum of
                // MULTIPLY_BASE) and by (1 + sum of MULTIPLY_TOTAL). Other operations are ignored.
                var weaponMap = weapon.m_41638_(EquipmentSlot.MAINHAND);
                if (weaponMap.containsKey(Attributes.f_22281_)) {
                    for (var mod : weaponMap.get(Attributes.f_22281_)) {
                        var op = mod.m_22217_();
                        if (op == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION) {
                            weaponValue += mod.m_22218_();
                        } else if (op == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_BASE) {
                            multiplyBase += mod.m_22218_();
                        } else if (op == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL) {
                            multiplyTotal += mod.m_22218_();
                        }
                    }
                }
                
                weaponValue *= (1.0 + multiplyBase);
                weaponValue *= (1.0 + multiplyTotal);
                
                // Stats are kept in tenths of a damage point: a weapon value of 7.0 becomes 70.
                // The division by 10 below turns the scaled stats back into damage.
                int originalWeaponStat = (int)(weaponValue * 10.0);
                // DiminishingReturns.calculateWeaponDiminishing scales the raw stat against the
                // player's attack stat; the exact curve is defined in that class. The result is
                // truncated to int.
                int scaledWeaponStat = (int)DiminishingReturns.calculateWeaponDiminishing(originalWeaponStat, playerAttack);
                
                // 自己成長ボーナスの再計算
                int selfGrowthBase = getSelfGrowthBonusRaw(weapon); 
                int scaledSelfGrowth = (int)DiminishingReturns.calculateWeaponDiminishing(selfGrowthBase, playerAttack);
                
                // ダメージ差分を適用
                // amount -= (生値 / 10.0f); amount += (補正後値 / 10.0f);
                float originalWeaponFlat = originalWeaponStat / 10.0f;
                float scaledWeaponFlat = scaledWeaponStat / 10.0f;
                float scaledGrowthFlat = scaledSelfGrowth / 10.0f; 
                
                // Swaps the raw weapon contribution for the scaled one and adds the scaled
                // self-growth bonus, keeping everything else already in the amount. With amount 8,
                // raw stat 70, scaled stat 50 and no growth, the result is 8 - 7 + 5 = 6.
                amount = amount - originalWeaponFlat + scaledWeaponFlat + scaledGrowthFlat;
                
                event.setAmount(amount);
            }
        }
        
        // 攻撃者・防御者のデータ取得
        PlayerSpiderData targetData = target instanceof Player p ? SpiderCapability.get(p) : null;
        // Spider data for both sides is looked up once here and passed down as cachedData to the
        // reduction, training and SHP helpers. Both values are null for non-players.
        PlayerSpiderData attackerData = attacker instanceof Player pl ? SpiderCapability.get(pl) : null;
        // Counts only sword, pickaxe, axe, shovel or hoe items in a living attacker's main hand.
        // In the elemental stages it decides between durability cost (weapon) and self-recoil (no
        // weapon).
        boolean isUsingWeapon = (attacker instanceof LivingEntity livingAtk) && !livingAtk.m_21205_().m_41619_() && isWeaponType(livingAtk.m_21205_().m_41720_());
        
        // --- 0.10. 魔力攻撃スキル（MPを消費し、経験値を獲得） ---
        if (attackerData != null && attackerData.isMagicPowerActive()) {
            SkillInstance instance = attackerData.getSkillInstance("magic_power_attack");
            
            // Skillクラスを取得してUI情報（baseGain等）を取得
            SkillManager.getSkill("magic_power_attack").ifPresent(skillDef -> {
                if (skillDef instanceof com.aldeto.mod.core.skill.impl.attack.MagicPowerAttackSkill skill) {
                    float mpCostPerDamage = skill.getMpCostPerDamage(instance.getLevel());
                    // The cost is based on event.getAmount() after the weapon swap. With a cost of
                    // 0.5 per damage and an amount of 7, ceil(3.5) = 4 MP. If consumeMP fails, the
                    // mode switches off and no exp is given, but this hit's damage is not reduced.
                    int mpCost = (int) Math.ceil(event.getAmount() * mpCostPerDamage);
                    
                    if (!attackerData.consumeMP(mpCost)) {
                        // MP不足時に強制的に解除
                        attackerData.setMagicPowerActive(false);
                    } else {
                        float damageImpact = skill.calculateDamageImpact(event.getAmount());
                        float baseExp = skill.getBaseGain();
                        // Truncation means an impact with baseExp × impact below 1 awards no exp.
                        int expGain = (int)(baseExp * damageImpact);
                        instance.addExperience(expGain, (Player)attacker);

                        // 進化チェック (MagicPowerAttackSkill -> MagicPowerSuperAttack)
                        if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience() && instance.canSkillEvolve()) {
                            // Evolution needs max level, full required exp and canSkillEvolve.
                            // evolveMagicPowerAttack turns the mode off, so the CURSE stage just
                            // below is skipped on the evolving hit, as it is when MP runs out.
                            evolveMagicPowerAttack((Player)attacker, attackerData, instance);
                        }
                    }
                }
            });
        }
        
        // --- 0.11. 魔力攻撃スキル（敵への属性付与ロジック） ---
        if (attackerData != null && attackerData.isMagicPowerActive()) {
            // プレイヤーの武器攻撃による穢れ付与
            element = DamageElement.CURSE;
        }

        // --- 0.11b. 魔法攻撃：超魔力攻撃（スタック蓄積・間歇攻撃システム） ---
        if (attackerData != null && attackerData.isSuperAttackActive() && attackerData.hasSkill("magic_power_super_attack") && attacker instanceof net.minecraft.server.level.ServerPlayer superAttacker) {
            // 連続ヒットを制限する（ICD: 2tick）
            SkillInstance superInstance = attackerData.getSkillInstance("magic_power_super_attack");
            // The super attack needs the super mode active, the skill owned and enabled, and a
            // ServerPlayer attacker. A hit inside the 2-tick window after lastSuperAttackHitTick
            // skips cost, stacks, CURSE and exp, but still deals its normal damage.
            if (superInstance != null && superInstance.isEnabled()) {
                int currentTick = superAttacker.f_19797_;
                int lastHit = attackerData.getLastSuperAttackHitTick();
                int hitICD = 2; // 0.1秒のICD
                
                // The window is measured on the attacker's own f_19797_ counter. The tick is
                // stored before the MP check, so a hit that runs out of MP still opens a new
                // window.
                if (currentTick - lastHit >= hitICD) {
                    attackerData.setLastSuperAttackHitTick(currentTick);
                    int level = superInstance.getLevel();
                    float mpCostFloat = com.aldeto.mod.core.skill.impl.attack.MagicPowerSuperAttackSkill.getOnHitMpCost(event.getAmount(), level);
                    // Rounding up means any fractional cost above 0 costs at least 1 MP.
                    int mpCost = (int) Math.ceil(mpCostFloat);
                    if (!attackerData.consumeMP(mpCost)) {
                        // MP不足時は残りMPの割合でダメージを縮小し、MPを0にする
                        float scale = attackerData.getMP() / (float) Math.max(1, mpCost);
                        amount = event.getAmount() * scale;
                        event.setAmount(amount);
                        attackerData.setMP(0);
                    }
                    
                    // 通常の魔力攻撃のような属性付与（穢れ）を自動的に発動
                    element = DamageElement.CURSE;
                    
                    // スタック蓄積
                    int stacks = attackerData.getSuperAttackStacks() + 1;
                    // Stacks rise by one per accepted hit. Reaching 10 triggers a burst and resets
                    // them to 5, so after the first burst, every fifth accepted hit bursts again.
                    attackerData.setSuperAttackStacks(stacks);
                    
                    // スタック溢れ（リミットブレイク）処理
                    if (stacks >= 10) {
                        // バーストダメージ（現在のダメージ × レベルに応じた倍率）
                        float burstMult = ((com.aldeto.mod.core.skill.impl.attack.MagicPowerSuperAttackSkill) SkillManager.getSkill("magic_power_super_attack").orElse(null)).getBurstMultiplier(level);
                        // Burst damage is this hit's current amount times the level's burst
                        // multiplier. It goes to every living entity in the attacker's box grown
                        // by 2.5 that passes the m_6084_ and m_142582_ checks, including the
                        // original target.
                        float burstDamage = event.getAmount() * burstMult;
                        
                        // バースト範囲
                        float burstRadius = 2.5f;
                        float burstKnockback = 0.4f;
                        // The list is collected before any burst damage is dealt, so entities that
                        // die during the loop are still iterated.
                        List<LivingEntity> burstTargets = superAttacker.m_9236_().m_6443_(
                            LivingEntity.class, 
                            superAttacker.m_20191_().m_82400_(burstRadius), 
                            e -> e != superAttacker && e.m_6084_() && superAttacker.m_142582_(e)
                        );
                        
                        // The reset happens before the burst loop. A burst hit that comes back
                        // into this handler on the same tick is stopped by the 2-tick window, so
                        // it cannot stack or burst again.
                        attackerData.setSuperAttackStacks(5); // スタックを再び5（50%）へ
                        
                        for (LivingEntity burstTarget : burstTargets) {
                            DamageSource burstSource = superAttacker.m_9236_().m_269111_().m_269104_(superAttacker, superAttacker);
                            burstTarget.m_6469_(burstSource, burstDamage);
                            // ノックバック
                            double dx = burstTarget.m_20185_() - superAttacker.m_20185_();
                            double dz = burstTarget.m_20189_() - superAttacker.m_20189_();
                            // Knockback is horizontal, along the attacker-to-target direction,
                            // with strength 0.4 and a fixed vertical 0.1. A target at zero
                            // horizontal distance takes damage but gets no push.
                            double dist = Math.sqrt(dx * dx + dz * dz);
                            if (dist > 0) {
                                // Dividing by dist normalizes the direction, so every target gets
                                // the same push strength whatever its distance.
                                burstTarget.m_5997_(dx / dist * burstKnockback, 0.1, dz / dist * burstKnockback);
                            }
                        }
                        
                        superAttacker.m_5661_(Component.m_237113_("§d[Burst] §fAuto-burst triggered! Stacks reset to 5."), true);
                    }

                    // ==== 経験値計算: ヒット毎の経験値付与（実際のインパクト反映） ====
                    float impact = com.aldeto.mod.core.skill.impl.attack.MagicPowerSuperAttackSkill.calculateOnHitImpact(event.getAmount(), stacks, target.m_21233_());
                    // Exp uses the amount after any MP scaling and the pre-reset stack count, so a
                    // bursting hit is scored with 10 stacks. The value is 6 × impact rounded, at
                    // least 1: an impact of 0.5 gives 3.
                    int expGain = Math.max(1, Math.round(6.0f * impact));
                    superInstance.addExperience(expGain, superAttacker);
                }
            }
        }

        // --- 0.12. 五大属性スキル(戦闘経験値が発生する攻撃時のみ発動) ---
        if (attackerData != null && attackerData.isAnyElementalAttackActive() && attacker instanceof Player elemAttacker && source.m_7640_() == attacker) {
            // 発動中の属性攻撃スキルの属性を取得
            DamageElement activeElement = attackerData.getActiveElementalAttack();
            // Without an enabled instance for the derived <element>_attack id, the element stays
            // as it was and no durability cost, recoil or exp applies.
            if (activeElement != null) {
                // 属性からスキルIDを特定 (例: CUTTING -> cutting_attack)
                String elemSkillId = activeElement.name().toLowerCase() + "_attack";
                SkillInstance elemInstance = attackerData.getSkillInstance(elemSkillId);
                
                if (elemInstance != null && elemInstance.isEnabled()) {
                    int elemLevel = elemInstance.getLevel();
                    element = activeElement;
                    
                    if (isUsingWeapon) {
                        // 武器攻撃時：耐久値減少ペナルティ (10 - (Lv-1))
                        int durabilityPenalty = Math.max(1, 10 - (elemLevel - 1));
                        ItemStack weapon = elemAttacker.m_21205_();
                        if (!hasDurabilityNegateTrait(weapon)) {
                            int reduction = hasDurabilityReduceTrait(weapon);
                            if (reduction > 0) {
                                durabilityPenalty = Math.max(1, durabilityPenalty - reduction);
                            }
                            weapon.m_41622_(durabilityPenalty, elemAttacker, (p) -> p.m_21190_(net.minecraft.world.InteractionHand.MAIN_HAND));
                        }
                    } else {
                        // 魔法やパッシブ等、武器を使用しない攻撃時：自身への反動ダメージ (Lv1で100%、Lv10で20%)
                        float recoilPercent = 1.0f - (elemLevel - 1) * (0.8f / 9.0f);
                        // Recoil falls by 0.8/9 per level: about 64.4% of the hit at level 5. It
                        // hurts the attacker with the element's own source from
                        // DamageTypeRegistry, or with the generic source from m_269425_ when the
                        // registry has none.
                        float recoilDamage = event.getAmount() * recoilPercent;
                        
                        // ここでは「リコイルダメージ」として実装。
                        if (recoilDamage > 0) {
                             net.minecraft.world.damagesource.DamageSource recoilSource = com.aldeto.mod.data.DamageTypeRegistry.fromElement(activeElement, elemAttacker, null);
                             if (recoilSource == null) {
                                 recoilSource = elemAttacker.m_9236_().m_269111_().m_269425_();
                             }
                             elemAttacker.m_6469_(recoilSource, recoilDamage);
                        }
                    }
                    
                    // 経験値計算: ElementalAttackSkill.calculateDamageImpact を使用
                    ElementalAttackSkill elemSkill = (ElementalAttackSkill) SkillManager.getSkill(elemSkillId).orElse(null);
                    // The cast expects the <element>_attack registration to be an
                    // ElementalAttackSkill. If it is not registered, exp is skipped, but the
                    // element change and the costs above still apply.
                    if (elemSkill != null) {
                        float impact = elemSkill.calculateDamageImpact(event.getAmount());
                        float baseExp = elemSkill.getBaseGain();

                        // Exp is truncated, so small hits with baseExp × impact under 1 give
                        // nothing.
                        int expGain = (int) (baseExp * impact);
                        elemInstance.addExperience(expGain, elemAttacker);
                    }
                }
            }
        }

        // --- 0.13. Tier 2 五大属性攻撃スキル (発動時効果) ---
        if (attackerData != null && attackerData.isAnyTier2AttackActive() && attacker instanceof Player t2Attacker && source.m_7640_() == attacker) {
            DamageElement t2Element = attackerData.getActiveTier2ElementalAttack();
            if (t2Element != null) {
                // Unlike the Tier 1 stage, the Tier 2 skill id is read from the data, not built
                // from the element name.
                String t2SkillId = attackerData.getActiveTier2SkillId();
                SkillInstance t2Instance = attackerData.getSkillInstance(t2SkillId);
                
                if (t2Instance != null && t2Instance.isEnabled()) {
                    int t2Level = t2Instance.getLevel();
                    element = t2Element; // 属性を上書き
                    
                    // 共通：耐久値減少 or リコイル
                    Tier2ElementalAttackSkill t2Skill = (Tier2ElementalAttackSkill) SkillManager.getSkill(t2SkillId).orElse(null);
                    // If the Tier 2 skill is not registered, durability cost, recoil and exp are
                    // skipped, but the element override and the element's on-hit effect below
                    // still run with t2Level.
                    if (t2Skill != null) {
                        // 耐久値減少
                        int durPenalty = t2Skill.getDurabilityPenalty(t2Level);
                        // Unlike Tier 1, the weapon traits do not reduce or negate this durability
                        // cost. A penalty of 0 from getDurabilityPenalty means no cost.
                        if (durPenalty > 0 && isUsingWeapon) {
                            ItemStack weapon = t2Attacker.m_21205_();
                            weapon.m_41622_(durPenalty, t2Attacker, (p) -> p.m_21190_(net.minecraft.world.InteractionHand.MAIN_HAND));
                        }
                        
                        // リコイルダメージ (非武器使用時のみ)
                        if (!isUsingWeapon) {
                            float t2Recoil = t2Skill.getRecoilPercent(t2Level);
                            if (t2Recoil > 0) {
                                float recoilFinalDmg = event.getAmount() * t2Recoil;
                                if (recoilFinalDmg > 0) {
                                    net.minecraft.world.damagesource.DamageSource recoilSource = com.aldeto.mod.data.DamageTypeRegistry.fromElement(t2Element, t2Attacker, null);
                                    if (recoilSource == null) {
                                        recoilSource = t2Attacker.m_9236_().m_269111_().m_269425_();
                                    }
                                    t2Attacker.m_6469_(recoilSource, recoilFinalDmg);
                                }
                            }
                        }
                    }

                    // 属性別の「発動時効果」
                    java.util.UUID targetId = target.m_20148_();
                    // One random value is drawn per hit. Whichever element branch runs compares it
                    // with its own corrected chance, so each hit can proc at most one chance
                    // effect.
                    float rng = t2Attacker.m_217043_().m_188501_();

                    // Chance effects pass their base chance through
                    // ProbabilitySuperCorrectionSkill.applyChanceCorrection. Each successful
                    // chance proc (flame, gale, acid, paralysis, heavy, dark) feeds
                    // awardChanceSkillExp. Lightning, ice and poison have no chance roll and give
                    // no such exp.
                    if (t2Element == DamageElement.FIRE) {
                        // 点火：確率で発動
                        float igniteChance = ProbabilitySuperCorrectionSkill.applyChanceCorrection(t2Attacker, com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkills.FlameAttackSkill.getIgniteChance(t2Level));
                        if (rng < igniteChance) {
                            int burnDur = com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkills.FlameAttackSkill.getBurnDuration(t2Level);
                            // Integer division by 20: a duration of 30 gives 1, and any duration
                            // below 20 gives 0.
                            target.m_20254_(burnDur / 20);
                            awardChanceSkillExp(t2Attacker);
                        }
                    } else if (t2Element == DamageElement.LIGHTNING) {
                        // 連鎖：周囲の対象へ連鎖ダメージ
                        int chains = com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkills.BoltAttackSkill.getChainTargets(t2Level);
                        float radius = com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkills.BoltAttackSkill.getChainRadius(t2Level);
                        // Chain damage is 30% of the amount at this stage, before defense and
                        // resistances reduce the main hit. Each chained hit uses the source from
                        // m_269548_, which is built without the attacker.
                        float chainDmg = event.getAmount() * 0.3f; // ターゲットが受けたダメージの30%を拡散
                        
                        int chained = 0;
                        // Candidates come from the target's box grown by the chain radius and
                        // exclude the target and the attacker. The first 'chains' entries in the
                        // returned order are hit.
                        for (LivingEntity nearby : t2Attacker.m_9236_().m_6443_(LivingEntity.class, target.m_20191_().m_82400_(radius), e -> e != target && e != t2Attacker && e.m_6084_())) {
                            if (chained >= chains) break;
                            nearby.m_6469_(t2Attacker.m_9236_().m_269111_().m_269548_(), chainDmg);
                            chained++;
                        }
                    } else if (t2Element == DamageElement.ICE) {
                        // 結氷：スタック蓄積
                        int stacks = attackerData.getFreezeStacks(targetId) + 1;
                        int maxStacks = com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkills.FreezeAttackSkill.getStackThreshold(t2Level);
                        // Freeze stacks are kept per target UUID in the attacker's data and capped
                        // at the level's threshold plus 2: a threshold of 5 caps them at 7.
                        attackerData.setFreezeStacks(targetId, Math.min(stacks, maxStacks + 2));
                    } else if (t2Element == DamageElement.WIND) {
                        // 疾風：確率で追撃
                        float procChance = ProbabilitySuperCorrectionSkill.applyChanceCorrection(t2Attacker, com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkills.GaleAttackSkill.getExtraHitChance(t2Level));
                        if (rng < procChance) {
                            float extraDmgPercent = com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkills.GaleAttackSkill.getExtraHitDamagePercent(t2Level);
                            float extraDmg = event.getAmount() * extraDmgPercent;
                            target.m_6469_(t2Attacker.m_9236_().m_269111_().m_269075_(t2Attacker), extraDmg);
                            awardChanceSkillExp(t2Attacker);
                        }
                    } else if (t2Element == DamageElement.POISON) {
                        // 猛毒：スタック上限で爆発ダメージ
                        int stacks = attackerData.getPoisonStacks(targetId) + 1;
                        // Poison stacks rise by one per hit. At the limit, the burst deals damage
                        // per stack × stacks (limit 5 and 2 per stack gives 10), and the count is
                        // cleared first, so a burst hit that re-enters this stage starts a fresh
                        // count.
                        int limit = com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkills.DeadlyPoisonAttackSkill.getStackLimit(t2Level);
                        if (stacks >= limit) {
                            float burstDmg = com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkills.DeadlyPoisonAttackSkill.getBurstDamagePerStack(t2Level) * stacks;
                            attackerData.clearPoisonStacks(targetId);
                            target.m_6469_(t2Attacker.m_9236_().m_269111_().m_269075_(t2Attacker), burstDmg);
                        } else {
                            attackerData.setPoisonStacks(targetId, stacks);
                        }
                    } else if (t2Element == DamageElement.ACID) {
                        // 腐食：確率で全装備の耐久-1
                        float procChance = ProbabilitySuperCorrectionSkill.applyChanceCorrection(t2Attacker, com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkills.StrongAcidAttackSkill.getProcChance(t2Level));
                        // A successful acid proc costs 1 durability on every non-empty damageable
                        // item in every equipment slot of the target, held items included.
                        if (rng < procChance) {
                            for (EquipmentSlot slot : EquipmentSlot.values()) {
                                ItemStack stack = target.m_6844_(slot);
                                if (!stack.m_41619_() && stack.m_41763_()) {
                                    stack.m_41622_(1, target, (e) -> e.m_21166_(slot));
                                }
                            }
                            awardChanceSkillExp(t2Attacker);
                        }
                    } else if (t2Element == DamageElement.PARALYSIS) {
                        // 麻痺：確率で移動・採掘速度低下
                        float procChance = ProbabilitySuperCorrectionSkill.applyChanceCorrection(t2Attacker, com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkills.EnhancedParalysisAttackSkill.getProcChance(t2Level));
                        if (rng < procChance) {
                            int duration = com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkills.EnhancedParalysisAttackSkill.getParalysisDuration(t2Level);
                            // Both effects share one duration: the first at amplifier 4, the
                            // second at amplifier 2.
                            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, 4, false, true)); // 麻痺代用
                            target.m_7292_(new MobEffectInstance(MobEffects.f_19599_, duration, 2, false, true));
                            awardChanceSkillExp(t2Attacker);
                        }
                    } else if (t2Element == DamageElement.HEAVY) {
                        // 超重撃：確率で追加ダメージ
                        float procChance = ProbabilitySuperCorrectionSkill.applyChanceCorrection(t2Attacker, com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkills.HeavySuperAttackSkill.getProcChance(t2Level));
                        if (rng < procChance) {
                            float multiplier = com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkills.HeavySuperAttackSkill.getHeavyDamageMultiplier(t2Level);
                            float heavyDmg = event.getAmount() * multiplier;
                            target.m_6469_(t2Attacker.m_9236_().m_269111_().m_269075_(t2Attacker), heavyDmg);
                            awardChanceSkillExp(t2Attacker);
                        }
                    } else if (t2Element == DamageElement.LIGHT) {
                        // 聖光：デバフ解除、なければ自己回復/MP/バフ
                        int internalCD = com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkills.HolyLightAttackSkill.getInternalCooldown(t2Level);
                        // Light uses an internal cooldown instead of a chance roll. When the
                        // stored cooldown is 0 or less it is reset to the level's value and the
                        // effect fires; while it is above 0 nothing happens, and this method never
                        // counts it down.
                        if (attackerData.getHolyLightInternalCooldown() <= 0) {
                            attackerData.setHolyLightInternalCooldown(internalCD);
                            
                            // デバフがあるか判定
                            boolean hasDebuff = false;
                            // The first effect whose m_19486_ check is false is removed, and the
                            // break limits removal to one per trigger. Only when no such effect
                            // exists does the random reward below run.
                            for (net.minecraft.world.effect.MobEffectInstance effect : t2Attacker.m_21220_()) {
                                if (!effect.m_19544_().m_19486_()) {
                                    hasDebuff = true;
                                    t2Attacker.m_21195_(effect.m_19544_());
                                    break; 
                                }
                            }
                            
                            if (!hasDebuff) {
                                // ランダム回復
                                int roll = t2Attacker.m_217043_().m_188503_(3);
                                if (roll == 0) {
                                    // 【HP回復】
                                    float heal = 3.0f + (t2Level * 0.5f);
                                    // The heal is 3 + 0.5 per level, so 8 at level 10. The MP
                                    // branch gives 5 + level, capped at max MP.
                                    t2Attacker.m_5634_(heal);
                                } else if (roll == 1) {
                                    // 【MP回復】
                                    attackerData.setMP(Math.min(attackerData.getMaxMP(), attackerData.getMP() + 5 + t2Level));
                                } else {
                                    // 【バフ】
                                    t2Attacker.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 100, 0, false, false));
                                }
                            }
                        }
                    } else if (t2Element == DamageElement.DARK) {
                        // 闇：確率で盲目
                        float procChance = ProbabilitySuperCorrectionSkill.applyChanceCorrection(t2Attacker, com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkills.BlackAttackSkill.getProcChance(t2Level));
                        if (rng < procChance) {
                            int duration = com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkills.BlackAttackSkill.getBlindnessDuration(t2Level);
                            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, duration, 0, false, true));
                            awardChanceSkillExp(t2Attacker);
                        }
                    }

                    // 経験値計算: t2Skillを使用して経験値を加算する
                    if (t2Skill != null) {
                        // Exp uses the target hit's current amount; extra damage dealt to other
                        // entities or by follow-up hits is not counted.
                        float impact = t2Skill.calculateDamageImpact(event.getAmount());
                        float baseExp = t2Skill.getBaseGain();
                        int t2ExpGain = (int) (baseExp * impact);
                        t2Instance.addExperience(t2ExpGain, t2Attacker);
                    }
                }
            }
        }
        
        // --- 1. 武器の属性攻撃追加特性（属性一致時にMPを消費して与ダメージ強化） ---
        if (attacker instanceof Player atkPlayer && element != DamageElement.UNKNOWN) {
            // Reads the '<Element> Attribute Attack Addition' trait through TRAIT_CACHE. Only an
            // exact match with the element left after all overrides costs MP and boosts the hit.
            DamageElement attackAddition = getAttackAdditionTraitCached(atkPlayer.m_21205_());
            if (attackAddition != null && attackAddition == element) {
                // The cost is threat / 100 with a floor of 1, rounded up: threat 250 gives 2.5, so
                // 3 MP. A failed consumeMP gives no boost.
                float mpCost = getAttackAdditionMPCost(atkPlayer);
                int cost = (int) Math.ceil(mpCost);
                PlayerSpiderData atkData = SpiderCapability.getSpiderData(atkPlayer).orElse(null);
                if (atkData != null && atkData.consumeMP(cost)) {
                    // 成功時のみダメージ20%上乗せ (固定値ではなく% based)
                    amount *= 1.20f;
                    // The 1.2 factor applies after the weapon swap and any super-attack MP
                    // scaling, and multiplies with every later percentage boost.
                    event.setAmount(amount);
                }
            }
        }

        // --- 1.1 属性攻撃強化スキル（与ダメージ強化判定・共通化ロジック） ---
        if (attacker instanceof Player enhPlayer && attackerData != null && element != DamageElement.UNKNOWN) {
            // EnhancementSkillsの共通ロジックを利用
            float enhBoost = EnhancementSkills.getDamageBoost(attackerData, element);
            // getDamageBoost returns a fraction: 0.15 multiplies the amount by 1.15. Exp is
            // distributed from the resulting amount even when the boost is 0.
            if (enhBoost > 0) {
                amount *= (1.0f + enhBoost);
                event.setAmount(amount);
            }
            
            // 所持する強化系スキルの経験値分配
            EnhancementSkills.awardExp(enhPlayer, element, amount);
        }

        // --- 命中スキル：クリティカル（直接攻撃時、確率でダメージ1.5倍） ---
        if (attacker instanceof Player critPlayer && source.m_7640_() == attacker && !element.isMagical() && !element.isStatusCondition()) {
            // Crits need a direct hit, a non-magical and non-status element, and an enabled hit
            // skill above level 0. The 1.5 factor is applied to the event amount and then copied
            // back into the local amount.
            SpiderCapability.getSpiderData(critPlayer).ifPresent(critData -> {
                SkillInstance hitInst = critData.getSkillInstance("hit");
                if (hitInst != null && hitInst.isEnabled() && hitInst.getLevel() > 0) {
                    float critChance = HitSkill.getCritChance(hitInst.getLevel());
                    if (critPlayer.m_217043_().m_188501_() < critChance) {
                        // 1.5倍補正を適用
                        float currentAmount = event.getAmount();
                        event.setAmount(currentAmount * 1.5f);
                    }
                }
            });
            amount = event.getAmount();
        }

        // --- 1.5 魔法ダメージ判定（後段の経験値付与で使用） ---
        boolean magicDamage = isMagicDamage(source) || element.isMagical();
        
        // magicDamage is true for a msgId containing 'magic' or for a magical element. It only
        // picks which capacity exp is awarded at the end (defense vs resistance, magic vs attack);
        // the stat that reduces damage is chosen from the element alone.
        if (attacker instanceof net.minecraft.world.entity.LivingEntity) {
            // --- 3. 特定の元素への「与ダメージ強化」パッシブ判定（毒術師） ---
            if (element == DamageElement.POISON && com.aldeto.mod.core.logic.StatManager.hasTitle((net.minecraft.world.entity.LivingEntity) attacker, "Poison Technique User")) {
                event.setAmount(amount * 1.1f);
                amount = event.getAmount(); // Update local copy for further calcs
            }

            // --- 3.5 アサシン称号（不意打ち時に10%の与ダメージ強化） ---
            if (com.aldeto.mod.core.logic.StatManager.hasTitle((net.minecraft.world.entity.LivingEntity) attacker, "Assassin")) {
                // The Assassin 10% applies only on a surprise attack, and only player attackers
                // can surprise, so title holders of other types never get it.
                net.minecraft.world.entity.LivingEntity targetEntity = target;
                if (targetEntity != null) {
                    boolean isSurprise = false;
                    if (attacker instanceof net.minecraft.world.entity.player.Player assassinPlayer) {
                        isSurprise = com.aldeto.mod.core.logic.StatManager.isSurpriseAttack(assassinPlayer, targetEntity);
                    }
                    if (isSurprise) {
                        event.setAmount(amount * 1.1f);
                        amount = event.getAmount(); // Update local copy for further calcs
                    }
                }
            }

            // --- 4. モンスター特効報酬（Monster Slayer系） ---
            if (target != null && isMonsterTarget(target)) {
                // Slayer bonuses come from the highest title held: Calamity 30%, Slaughterer 15%,
                // Slayer 5%. Villagers and other attacker types get 0.
                float monsterBonus = getMonsterSlayerDamageBonus((LivingEntity) attacker);
                if (monsterBonus > 0.0f) {
                    event.setAmount(amount * (1.0f + monsterBonus));
                    amount = event.getAmount();
                }
            }

            // --- 5. 人間特効報酬（Human Slayer系） ---
            if (target != null && isHumanTarget(target)) {
                // The monster and human tests exclude each other for every target type, so at most
                // one of the two slayer bonuses applies to a hit.
                float humanBonus = getHumanSlayerDamageBonus((LivingEntity) attacker);
                if (humanBonus > 0.0f) {
                    event.setAmount(amount * (1.0f + humanBonus));
                    amount = event.getAmount();
                }
            }
        }

        // 1. 防御者の防御/抵抗ステータスによる軽減
        float reduction = 0;
        // Magical elements are reduced by the resistance stat, other non-status elements by the
        // defense stat, and status elements by neither. The stat is divided by 10, so 150 defense
        // removes 15 damage.
        if (element.isMagical()) {
            reduction += getResistanceStat(target, targetData) / 10f;
        } else if (!element.isStatusCondition()) {
            reduction += getDefenseStat(target, targetData) / 10f;
        }
        
        // 2. 計算実行
        float statReducedAmount = amount - reduction;
        // Tier 2 receives statReducedAmount as its incoming damage, so the Tier 1 reduction does
        // not shrink the Tier 2 percentage part.
        float finalAmount = statReducedAmount;

        // 3. Tier 1: 基本耐性 (レベルごとに最大HPの1/200)
        float tier1Red = getTier1ResistanceReduction(target, element, targetData);
        finalAmount -= tier1Red;

        // 4. Tier 2: 強耐性 (最大HP% + 流入ダメージ%、レベルで増加)
        float tier2Red = getTier2ResistanceReduction(target, element, statReducedAmount, targetData);
        // When the stat reduction already drove the amount to 0 or below, Tier 2 contributes
        // nothing.
        finalAmount -= tier2Red;

        // 5. Tier 3: 完全無効
        float tier3Reduction = getTier3NullificationReduction(target, element, targetData);
        // Tier 3 returns 99999 when a matching nullification skill is enabled. This drives
        // finalAmount far below 0 and also switches the floor below from 1 to 0.
        finalAmount -= tier3Reduction;

        // 6. 魔王・勇者の耐性ボーナスによる固定軽減
        if (targetData != null && element != DamageElement.UNKNOWN) {
            // 魔王耐性
            float dlBonus = targetData.getDemonLordResistanceBonus();
            // The demon lord and hero bonuses are flat amounts, subtracted for any known element,
            // status elements included, and they add to each other.
            if (dlBonus > 0f) {
                finalAmount -= dlBonus;
            }
            // 勇者耐性
            float heroBonus = targetData.getHeroResistanceBonus();
            if (heroBonus > 0f) {
                finalAmount -= heroBonus;
            }
        }

        // Without Tier 3, at least 1 damage always gets through: 5 damage against 80 defense gives
        // -3, which is raised to 1. With Tier 3 the floor is 0.
        if (finalAmount < (tier3Reduction > 0 ? 0 : 1)) {
            finalAmount = (tier3Reduction > 0 ? 0 : 1); // Tier 3以外は最低1ダメージ保証
        }

        // Training uses damage capped by the target's m_21223_, so overkill does not inflate exp.
        // HERESY is not capped because it is applied to SHP, not to HP.
        float effectiveDamage = target != null && element == DamageElement.HERESY
                ? finalAmount
                : target != null ? Math.min(finalAmount, target.m_21223_()) : finalAmount;

        // Resistance learning and exp run before the HP amount is committed and before immortality
        // adjusts it. A nullified hit has effectiveDamage 0, and handleResistanceProgression
        // returns early, so it trains nothing.
        handleResistanceProgression(target, element, effectiveDamage, targetData);

        // 7. 恐怖耐性スキルの訓練（最終ダメージに基づく）
        if (target instanceof Player fearTarget && targetData != null) {
            // Fear training also uses the capped damage, so an overkill hit counts only up to the
            // target's current m_21223_.
            trainFearResistance(fearTarget, effectiveDamage, targetData);
        }
        // 7.5 恐怖耐性スキルの訓練（AldetoMob対応）
        if (target instanceof com.aldeto.mod.core.entity.AldetoMob fearMob) {
            trainFearResistanceMob(fearMob, effectiveDamage);
        }

        // 7. 攻撃者側：与毒ダメージの蓄積
        if (attacker instanceof LivingEntity && element == DamageElement.POISON) {
            // Poison dealt is recorded from finalAmount, not capped by the target's health, so
            // overkill counts in full.
            addPoisonDamageDealt((LivingEntity)attacker, finalAmount);
        }

        // HERESY damage goes to SHP and the HP amount becomes 0. None of the HP-based exp,
        // immortality or element side effects in the else branch run for it.
        if (element == DamageElement.HERESY) {
            applySHPDamage(target, finalAmount, source, targetData);
            event.setAmount(0);
        } else {
            if (target instanceof Player lifePlayer && targetData != null && !element.isStatusCondition()) {
                float hpBefore = lifePlayer.m_21223_();
                // Life capacity exp uses damage capped by current HP and is computed before
                // immortality lowers the damage.
                float estimatedHpLost = Math.min(finalAmount, hpBefore);
                if (estimatedHpLost > 0.0f) {
                    targetData.awardLifeCapacityDamageExp(estimatedHpLost);
                }
            }

            // --- 8.5 不朽スキル (Immortality Capability Logic) ---
            if (target instanceof Player immortalityPlayer && targetData != null) {
                var immortality = targetData.getSkillInstance("immortality");
                if (immortality != null && immortality.isEnabled()) {
                    float currentHP = immortalityPlayer.m_21223_();
                    // Immortality keeps the player at 1 HP: with 5 HP and 8 incoming, the damage
                    // becomes 4; at 1 HP or less it becomes 0.
                    if (currentHP - finalAmount < 1.0f) {
                        finalAmount = Math.max(0, currentHP - 1.0f);
                    }
                }
            }

            // Capacity exp below uses the post-immortality damage capped by health. Defense or
            // resistance exp is chosen by magicDamage, not by the stat that reduced the hit.
            float effectiveCapacityDamage = Math.min(finalAmount, target.m_21223_());

            if (target instanceof Player defPlayer && targetData != null && !magicDamage && effectiveCapacityDamage > 0.0f) {
                targetData.awardDefenseCapacityDamageExp(effectiveCapacityDamage);
            }
            if (target instanceof Player resPlayer && targetData != null && magicDamage && effectiveCapacityDamage > 0.0f) {
                targetData.awardResistanceCapacityDamageExp(effectiveCapacityDamage);
            }

            if (attacker instanceof Player magAttacker && attackerData != null && magicDamage && effectiveCapacityDamage > 0.0f) {
                attackerData.awardMagicCapacityDamageExp(effectiveCapacityDamage);
            }
            if (attacker instanceof Player atkFinal && attackerData != null && !magicDamage && effectiveCapacityDamage > 0.0f && source.m_7640_() == attacker) {
                // Attack capacity exp goes only to direct, non-magic hits from a player whose main
                // hand is empty.
                if (atkFinal.m_21205_().m_41619_()) {
                    attackerData.awardAttackCapacityDamageExp(effectiveCapacityDamage);
                }
            }

            // The HP damage is committed here. The element effects that follow read finalAmount
            // but do not change the event amount.
            event.setAmount(finalAmount);
            
            // --- 9. アクティブエフェクト適用任意判定 ---
            // 麻痺攻撃ヒットによる麻痺確率付与（20%）
            if (element == DamageElement.PARALYSIS) {
                // PARALYSIS hits have a 20% chance to apply the registry's PARALYSIS effect with
                // duration 10, separate from the Tier 2 paralysis proc.
                if (target.m_9236_().f_46441_.m_188501_() < 0.2f) {
                    target.m_7292_(new MobEffectInstance(com.aldeto.mod.data.EffectRegistry.PARALYSIS.get(), 10, 0, false, false));
                }
            }

            // 腐蝕属性の腐敗ダメージ蓄積
            if (element == DamageElement.ROT) {
                // Rotted HP accumulates the post-reduction damage. Mobs also receive their max
                // health and players do not; entities without MobCapability get nothing.
                float damageToAdd = finalAmount;
                float targetMaxHP = target.m_21233_();
                if (target instanceof net.minecraft.world.entity.player.Player p) {
                    com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(p).ifPresent(d -> {
                        d.addRottedHP(damageToAdd);
                    });
                } else {
                    com.aldeto.mod.core.entity.MobCapability.get(target).ifPresent(d -> {
                        d.addRottedHP(damageToAdd, targetMaxHP);
                    });
                }
            }

            // 虚空（空間）属性の腐敗ダメージ蓄積
            if (element == DamageElement.SPACE) {
                // SPACE damage builds up a separate space-rotted total, by the same rules as ROT.
                float damageToAdd = finalAmount;
                float targetMaxHP = target.m_21233_();
                if (target instanceof net.minecraft.world.entity.player.Player p) {
                    com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(p).ifPresent(d -> {
                        d.addSpaceRottedHP(damageToAdd);
                    });
                } else {
                    com.aldeto.mod.core.entity.MobCapability.get(target).ifPresent(d -> {
                        d.addSpaceRottedHP(damageToAdd, targetMaxHP);
                    });
                }
            }

            // 強酸属性の装備耐久減少パッシブ
            if (element == DamageElement.ACID && finalAmount > 0) {
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    ItemStack stack = target.m_6844_(slot);
                    if (!stack.m_41619_() && stack.m_41763_()) {
                        // ダメージ10ごとに耐久値を1減らす（最低1）
                        int durabilityDamage = Math.max(1, (int)(finalAmount / 10f));
                        stack.m_41622_(durabilityDamage, target, (e) -> e.m_21166_(slot));
                    }
                }
            }
        }
        
        // クリーンアップ
        BYPASS_WEAPON_TRAIT.remove();
    }

    /**
     * Order matters. Pain mitigation trains on every damaging hit to a player, whatever the
     * element. Then a hit that learns a new Tier 1 resistance ends the call and gives no exp.
     * Otherwise Tier 1 and then Tier 2 exp go to the ids from getResistanceExpSkillIds. Zero max
     * health returns early, which also guards the ratio divisions further down.
     */
    private static void handleResistanceProgression(LivingEntity target, DamageElement element, float damageTaken, PlayerSpiderData cachedData) {
        if (target == null || damageTaken <= 0.0f) return;
        float maxHealth = Math.max(0.0f, target.m_21233_());
        if (maxHealth <= 0.0f) return;
        if (target instanceof Player player) {
            trainPainMitigation(player, damageTaken, maxHealth, cachedData);
        }
        // Hits with no known element stop after pain training.
        if (element == null || element == DamageElement.UNKNOWN) return;
        // The learning hit returns here, so the freshly learned skill gains no exp from the same
        // hit.
        if (tryLearnResistanceSkill(target, element, damageTaken, maxHealth)) {
            return;
        }
        for (String skillId : getResistanceExpSkillIds(target, element, false)) {
            awardSkillExperience(target, skillId, damageTaken, maxHealth, false);
        }
        for (String skillId : getResistanceExpSkillIds(target, element, true)) {
            awardSkillExperience(target, skillId, damageTaken, maxHealth, true);
        }
    }

    /**
     * 確率発動型スキル（probability_correction, probability_super_correction）に経験値を加算する
     */
    private static void awardChanceSkillExp(Player player) {
        if (player == null || player.m_9236_().f_46443_) return;
        
        // Each proc gives exp to one skill only: super correction when it is enabled, otherwise
        // the basic correction when enabled.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // 1. Super Correction (上位) をチェック
            SkillInstance sc = data.getSkillInstance("probability_super_correction");
            if (sc != null && sc.isEnabled()) {
                ProbabilitySuperCorrectionSkill.awardProcExp(player, sc);
                return;
            }
            
            // 2. Correction (下位) をチェック
            SkillInstance pc = data.getSkillInstance("probability_correction");
            if (pc != null && pc.isEnabled()) {
                ProbabilityCorrectionSkill.awardProcExp(player, pc);
            }
        });
    }

    /**
     * Players train fear only while the FEAR effect is on them. Owners of any fear skill give exp
     * to their highest one and may promote it. Other players accumulate damage toward Fear
     * Resistance, learned once the total reaches 20% of max health.
     */
    private static void trainFearResistance(Player player, float damageTaken, PlayerSpiderData data) {
        if (player == null || player.m_9236_().f_46443_ || data == null) return;
        
        // プレイヤーが恐怖状態（Fear）の時のみ訓練を行う
        MobEffectInstance fearEffect = player.m_21124_(com.aldeto.mod.data.EffectRegistry.FEAR.get());
        if (fearEffect == null) return;
        
        // 1. 恐怖耐性スキルの習得状況を確認
        if (data.hasSkill("fear_resistance") || data.hasSkill("fear_super_resistance") || data.hasSkill("fear_nullification")) {
            // 2. 既に持っている場合： そのスキルの経験値を蓄積（レベルアップも可）
            String activeSkill = null;
            // Nullification is preferred over super resistance, which is preferred over basic, so
            // only the highest owned fear skill gains exp.
            if (data.hasSkill("fear_nullification")) activeSkill = "fear_nullification";
            else if (data.hasSkill("fear_super_resistance")) activeSkill = "fear_super_resistance";
            else activeSkill = "fear_resistance";
            
            SkillInstance instance = data.getSkillInstance(activeSkill);
            if (instance != null) {
                float maxHealth = Math.max(1.0f, player.m_21233_());
                // Exp is the hit's share of max health × 0.2 × 100, at least 1: 5 damage against
                // 20 max health gives 5 exp.
                int exp = Math.max(1, Math.round(damageTaken / maxHealth * RESISTANCE_LEARN_THRESHOLD_RATIO * 100.0f));
                instance.addExperience(exp, player);
                promoteResistanceSkillIfNeeded(player, data, activeSkill, instance);
            }
        } else {
            // 3. 持っていない場合： 修得条件（累計ダメージ）のチェック
            float progress = getResistanceTrainingDamage(player, "fear_resistance") + damageTaken;
            // The learning threshold uses the raw max health, while the exp path above clamps it
            // to at least 1.
            float threshold = player.m_21233_() * RESISTANCE_LEARN_THRESHOLD_RATIO;
            
            if (progress >= threshold) {
                // 修得条件達成！
                clearResistanceTrainingDamage(player, "fear_resistance");
                // The new skill starts at level 1 and is enabled at once, even for non-server
                // players. The announcement, sound and sync run only for a ServerPlayer.
                data.addSkill("fear_resistance", 1);
                
                SkillInstance inst = data.getSkillInstance("fear_resistance");
                if (inst != null) {
                    inst.setEnabled(true);
                }
                
                // The message, the sound at the player's position and markDirty all belong to the
                // server side; markDirty is what sends the new skill to the client.
                if (player instanceof ServerPlayer sp) {
                    // 区切り線の表示
                    net.minecraft.network.chat.Component sep = Component.m_237113_("----------------------------------------")
                            .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.STRIKETHROUGH);
                    sp.m_213846_(sep);
                    // 習得メッセージの表示
                    net.minecraft.network.chat.Component msg = Component.m_237113_("<Condition satisfied. Skill [")
                            .m_7220_(Component.m_237113_("Fear Resistance").m_130940_(net.minecraft.ChatFormatting.YELLOW))
                            .m_7220_(Component.m_237113_("] has been acquired.>"))
                            .m_130940_(net.minecraft.ChatFormatting.WHITE);
                    sp.m_213846_(msg);
                    sp.m_213846_(sep);
                    // 効果音
                    sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), net.minecraft.sounds.SoundEvents.f_11871_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                    
                    // クライアントへ同期
                    SpiderCapability.markDirty(sp);
                }
            } else {
                // まだ条件未達
                setResistanceTrainingDamage(player, "fear_resistance", progress);
            }
        }
    }

    /** AldetoMob版：恐怖耐性の訓練 */
    private static void trainFearResistanceMob(com.aldeto.mod.core.entity.AldetoMob mob, float damageTaken) {
        // Same rules as the player version, but for AldetoMob and without any message. Exp goes
        // through addSkillExperience, which keeps mob exp in MOB_TRAINING_DAMAGE and raises the
        // int level once a threshold is reached.
        if (mob == null || mob.asEntity().m_9236_().f_46443_) return;
        MobEffectInstance fearEffect = mob.asEntity().m_21124_(com.aldeto.mod.data.EffectRegistry.FEAR.get());
        if (fearEffect == null) return;
        float maxHealth = Math.max(1.0f, mob.asEntity().m_21233_());
        java.util.Map<String, Integer> skills = mob.getMobSkills();
        // Owning any of the three fear skills switches from learning to exp, so a mob never
        // relearns the basic skill after promotion.
        boolean hasAny = skills.containsKey("fear_resistance") || skills.containsKey("fear_super_resistance") || skills.containsKey("fear_nullification");
        if (!hasAny) {
            // 修得条件の累計ダメージチェック
            float progress = getResistanceTrainingDamage(mob.asEntity(), "fear_resistance") + damageTaken;
            float threshold = maxHealth * RESISTANCE_LEARN_THRESHOLD_RATIO;
            if (progress >= threshold) {
                clearResistanceTrainingDamage(mob.asEntity(), "fear_resistance");
                mob.setMobSkill("fear_resistance", 1);
            } else {
                setResistanceTrainingDamage(mob.asEntity(), "fear_resistance", progress);
            }
        } else {
            // スキル経験値蓄積
            String activeSkill = null;
            if (skills.containsKey("fear_nullification")) activeSkill = "fear_nullification";
            else if (skills.containsKey("fear_super_resistance")) activeSkill = "fear_super_resistance";
            else if (skills.containsKey("fear_resistance")) activeSkill = "fear_resistance";
            if (activeSkill == null) return;
            // Same formula as for players: damage / max health × 20, at least 1.
            int exp = Math.max(1, Math.round(damageTaken / maxHealth * RESISTANCE_LEARN_THRESHOLD_RATIO * 100.0f));
            addSkillExperience(mob.asEntity(), activeSkill, exp);
        }
    }

    /**
     * Picks the highest pain skill under either spelling (underscore or spaced), Tier 2 first. A
     * max-level skill gains no exp and only tries promotion once its exp is full. Otherwise the
     * exp follows the same thresholds and rates as awardSkillExperience.
     */
    private static void trainPainMitigation(Player player, float damageTaken, float maxHealth, PlayerSpiderData data) {
        if (data == null) return;
        String activePainSkill = null;
        boolean isTier2 = false;
        // Both spellings are checked because skill ids may be stored either way; isTier2 selects
        // the 0.08 rate and the 0.18 penalty.
        if (data.hasSkill("pain_super_mitigation")) { activePainSkill = "pain_super_mitigation"; isTier2 = true; }
        else if (data.hasSkill("pain super-mitigation")) { activePainSkill = "pain super-mitigation"; isTier2 = true; }
        else if (data.hasSkill("pain_mitigation")) activePainSkill = "pain_mitigation";
        else if (data.hasSkill("pain mitigation")) activePainSkill = "pain mitigation";
        if (activePainSkill == null) return;
        SkillInstance instance = data.getSkillInstance(activePainSkill);
        if (instance == null) return;
        int level = instance.getLevel();
        // At max level, promotion is attempted only when the exp is already full, so a maxed skill
        // waits here until an outside change fills it.
        if (instance.isMaxLevel()) {
            if (instance.getExperience() >= instance.getRequiredExperience()) {
                promoteResistanceSkillIfNeeded(player, data, activePainSkill, instance);
            }
            return;
        }
        float ratio = damageTaken / maxHealth;
        float thresholdRatio = 0.005f;
        // Hits under 0.5% of max health give nothing; above that, only the excess counts. 5 damage
        // against 20 max health leaves 4.9 qualifying.
        if (ratio < thresholdRatio) return;
        float thresholdDamage = maxHealth * thresholdRatio;
        float qualifyingDamage = Math.max(0.0f, damageTaken - thresholdDamage);
        if (qualifyingDamage <= 0.0f) return;
        float perDamageExp = isTier2 ? 0.08f : 0.2f;
        // Worked example: 4.9 qualifying damage on a Tier 1 skill at level 3 gives 4.9 × 0.2 /
        // 1.24 ≈ 0.79, rounded to 1. The minimum of 1 means every qualifying hit gives exp.
        float levelPenalty = isTier2 ? (1.0f + (level - 1) * 0.18f) : (1.0f + (level - 1) * 0.12f);
        float rawExp = qualifyingDamage * perDamageExp / levelPenalty;
        int exp = Math.max(1, Math.round(rawExp));
        instance.addExperience(exp, player);
        promoteResistanceSkillIfNeeded(player, data, activePainSkill, instance);
    }

    /**
     * Returns the skills to credit for one tier: the highest owned, enabled skill of the element's
     * line, plus for family members the shared STATUS_CONDITION or PHYSICAL skill of the same
     * tier. The shared id is listed even if the target lacks it; awardSkillExperience then skips
     * it at level 0. An empty array credits nothing.
     */
    private static String[] getResistanceExpSkillIds(LivingEntity target, DamageElement element, boolean tier2) {
        // 状態異常・物理そのものは経験値の対象外
        if (element == DamageElement.STATUS_CONDITION || element == DamageElement.PHYSICAL) {
            return new String[0];
        }
        // 所持している最上位の耐性スキルへ経験値を加算
        String highest = findHighestResistanceSkill(target, element, tier2);
        
        // When the highest skill is itself the shared id, it appears once, so it is not credited
        // twice.
        if (isSharedStatusFamily(element)) {
            String shared = tier2 ? DamageElement.STATUS_CONDITION.getTier2SkillId() : DamageElement.STATUS_CONDITION.getTier1SkillId();
            if (highest == null || highest.isEmpty()) {
                return (shared == null || shared.isEmpty()) ? new String[0] : new String[] {shared};
            }
            if (shared == null || shared.isEmpty() || shared.equals(highest)) {
                return new String[] {highest};
            }
            return new String[] {highest, shared};
        }
        if (isSharedPhysicalFamily(element)) {
            String shared = tier2 ? DamageElement.PHYSICAL.getTier2SkillId() : DamageElement.PHYSICAL.getTier1SkillId();
            if (highest == null || highest.isEmpty()) {
                return (shared == null || shared.isEmpty()) ? new String[0] : new String[] {shared};
            }
            if (shared == null || shared.isEmpty() || shared.equals(highest)) {
                return new String[] {highest};
            }
            return new String[] {highest, shared};
        }
        // Elements outside both families credit only their own highest skill, or nothing when none
        // is enabled.
        return highest == null ? new String[0] : new String[] {highest};        
    }

    /**
     * Poison, paralysis, petrification and exhaustion share the STATUS_CONDITION resistance line
     * for learning checks, reductions and exp.
     */
    private static boolean isSharedStatusFamily(DamageElement element) {
        return element == DamageElement.POISON
                || element == DamageElement.PARALYSIS
                || element == DamageElement.PETRIFICATION
                || element == DamageElement.EXHAUSTION;
    }

    /**
     * Destruction, impact, cutting, piercing and shock share the PHYSICAL resistance line the same
     * way.
     */
    private static boolean isSharedPhysicalFamily(DamageElement element) {
        return element == DamageElement.DESTRUCTION
                || element == DamageElement.IMPACT
                || element == DamageElement.CUTTING
                || element == DamageElement.PIERCING
                || element == DamageElement.SHOCK;
    }

    /**
     * Skips ids the target lacks or has disabled, since getSkillLevel returns 0 for those. The
     * level drives the per-level penalty.
     */
    private static void awardSkillExperience(LivingEntity target, String skillId, float damageTaken, float maxHealth, boolean tier2) {
        if (skillId == null || skillId.isEmpty()) return;
        int level = getSkillLevel(target, skillId);
        if (level <= 0) return;
        float ratio = damageTaken / maxHealth;
        float thresholdRatio = 0.005f;
        if (ratio < thresholdRatio) return;
        float thresholdDamage = maxHealth * thresholdRatio;
        float qualifyingDamage = Math.max(0.0f, damageTaken - thresholdDamage);
        if (qualifyingDamage <= 0.0f) return;
        float perDamageExp = tier2 ? 0.08f : 0.2f;
        float levelPenalty = tier2 ? (1.0f + (level - 1) * 0.18f) : (1.0f + (level - 1) * 0.12f);
        // Worked example for Tier 2 at level 1: 4.9 qualifying × 0.08 = 0.39, which rounds to 0
        // and is then raised to the minimum of 1.
        float rawExp = qualifyingDamage * perDamageExp / levelPenalty;
        int exp = Math.max(1, Math.round(rawExp));
        addSkillExperience(target, skillId, exp);
    }

    /**
     * Learning starts only when the target has nothing in the element's line. Progress accumulates
     * under the Tier 1 id, and the skill is granted once the total reaches 20% of max health: with
     * 20 max health, hits of 1.5, 1.5 and 1 learn on the third hit. Returns true only on the hit
     * that grants the skill.
     */
    private static boolean tryLearnResistanceSkill(LivingEntity target, DamageElement element, float damageTaken, float maxHealth) {
        if (element == DamageElement.UNKNOWN || element == DamageElement.STATUS_CONDITION || element == DamageElement.PHYSICAL) return false;
        String tier1SkillId = element.getTier1SkillId();
        if (tier1SkillId == null || tier1SkillId.isEmpty()) return false;
        // hasSkillEntry ignores the enabled flag, so a disabled skill anywhere in the line, shared
        // lines included, still blocks relearning.
        if (hasAnySkillLine(target, element)) return false;
        float progress = getResistanceTrainingDamage(target, tier1SkillId) + damageTaken;
        float threshold = maxHealth * RESISTANCE_LEARN_THRESHOLD_RATIO;
        if (progress < threshold) {
            setResistanceTrainingDamage(target, tier1SkillId, progress);
            return false;
        }
        clearResistanceTrainingDamage(target, tier1SkillId);
        learnResistanceSkill(target, element);
        return true;
    }

    /**
     * Players and villagers use SkillInstance exp. AldetoMob levels are plain ints, with exp
     * kept under "exp_<id>" in MOB_TRAINING_DAMAGE.
     */
    private static void addSkillExperience(LivingEntity target, String skillId, int exp) {
        // Exp of 0 or less changes nothing. Each branch ends with a promotion check so a skill
        // that fills its exp moves to the next tier at once.
        if (exp <= 0) return;
        if (target instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null) return;
            // The lookup also tries the id with underscores replaced by spaces.
            SkillInstance instance = getSkillInstance(data, skillId);
            if (instance != null) {
                instance.addExperience(exp, player);
                promoteResistanceSkillIfNeeded(player, data, skillId, instance);
            }
            return;
        }
        if (target instanceof Villager villager) {
            // Villagers gain exp through the one-argument addExperience and promote without
            // messages.
            VillagerCapability.get(villager).ifPresent(data -> {
                SkillInstance instance = getSkillInstance(data, skillId);
                if (instance != null) {
                    instance.addExperience(exp);
                    promoteResistanceSkillIfNeeded(villager, data, skillId, instance);
                }
            });
            return;
        }
        if (target instanceof com.aldeto.mod.core.entity.AldetoMob km) {
            int currentLevel = km.getMobSkills().getOrDefault(skillId, 0);
            if (currentLevel <= 0) return;
            // AldetoMob at level 10 or above gain no more exp and only try promotion.
            if (currentLevel >= 10) {
                promoteResistanceSkillIfNeeded(target, km, skillId, null);
                return;
            }
            java.util.UUID uuid = target.m_20148_();
            String expKey = "exp_" + skillId;
            // The exp total lives in the mob's inner map under the exp-prefixed key, next to any
            // learning progress.
            java.util.Map<String, Float> mobData = MOB_TRAINING_DAMAGE.computeIfAbsent(uuid, k -> new java.util.HashMap<>());
            float accumulated = mobData.getOrDefault(expKey, 0f) + exp;
            // MobのskillレベルupはSkillDefinitionのgetExpToLevelUpを参考にする
            com.aldeto.mod.core.skill.Skill skillDef = SkillManager.getSkill(skillId).orElse(null);
            // The threshold comes from the registered skill's getExpToLevelUp, or 50 + 30 × level
            // when none is registered: 140 at level 3.
            float threshold = skillDef != null ? skillDef.getExpToLevelUp(currentLevel) : (50f + currentLevel * 30f);
            if (accumulated >= threshold) {
                km.setMobSkill(skillId, currentLevel + 1);
                // Removing the key drops any exp beyond the threshold, so each level starts from
                // 0.
                mobData.remove(expKey);
                promoteResistanceSkillIfNeeded(target, km, skillId, null);
            } else {
                mobData.put(expKey, accumulated);
            }
        }
    }

    /**
     * Falls back to the spaced form, so an instance stored as 'pain mitigation' is also found for
     * 'pain_mitigation'.
     */
    private static SkillInstance getSkillInstance(PlayerSpiderData data, String skillId) {
        if (data == null || skillId == null || skillId.isEmpty()) return null;
        SkillInstance instance = data.getSkillInstance(skillId);
        if (instance != null) return instance;
        return data.getSkillInstance(skillId.replace('_', ' '));
    }

    private static SkillInstance getSkillInstance(VillagerCapability.VillagerData data, String skillId) {
        if (data == null || skillId == null || skillId.isEmpty()) return null;
        SkillInstance instance = data.getSkill(skillId);
        if (instance != null) return instance;
        return data.getSkill(skillId.replace('_', ' '));
    }

    /**
     * Entities that are not players, villagers or AldetoMob always read 0, and the set and clear
     * calls do nothing for them.
     */
    private static float getResistanceTrainingDamage(LivingEntity target, String key) {
        // Each entity type reads from the same store that setResistanceTrainingDamage and
        // clearResistanceTrainingDamage write to for it.
        if (target instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            return data != null ? data.getResistanceTrainingDamage(key) : 0.0f;
        }
        if (target instanceof Villager villager) {
            return VillagerCapability.get(villager).map(data -> data.getResistanceTrainingDamage(key)).orElse(0.0f);
        }
        if (target instanceof com.aldeto.mod.core.entity.AldetoMob km) {
            // AldetoMob progress lives only in MOB_TRAINING_DAMAGE, so it is lost on death or when
            // the UUID falls out of the 256-entry limit.
            java.util.Map<String, Float> mobData = MOB_TRAINING_DAMAGE.get(target.m_20148_());
            return mobData != null ? mobData.getOrDefault(key, 0.0f) : 0.0f;
        }
        return 0.0f;
    }
    /**
     * Player and villager progress goes to capability data. For AldetoMob, the inner map is
     * created on the first write.
     */
    private static void setResistanceTrainingDamage(LivingEntity target, String key, float amount) {
        if (target instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null) data.setResistanceTrainingDamage(key, amount);
            return;
        }
        if (target instanceof Villager villager) {
            VillagerCapability.get(villager).ifPresent(data -> data.setResistanceTrainingDamage(key, amount));
            return;
        }
        if (target instanceof com.aldeto.mod.core.entity.AldetoMob km) {
            MOB_TRAINING_DAMAGE.computeIfAbsent(target.m_20148_(), k -> new java.util.HashMap<>()).put(key, amount);
        }
    }

    private static void clearResistanceTrainingDamage(LivingEntity target, String key) {
        if (target instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null) data.clearResistanceTrainingDamage(key);
            return;
        }
        if (target instanceof Villager villager) {
            VillagerCapability.get(villager).ifPresent(data -> data.clearResistanceTrainingDamage(key));
            return;
        }
        if (target instanceof com.aldeto.mod.core.entity.AldetoMob km) {
            java.util.Map<String, Float> mobData = MOB_TRAINING_DAMAGE.get(target.m_20148_());
            if (mobData != null) {
                mobData.remove(key);
                // Removing the mob's last key also removes its UUID entry, freeing a slot in the
                // table.
                if (mobData.isEmpty()) MOB_TRAINING_DAMAGE.remove(target.m_20148_());
            }
        }
    }

    /**
     * True when any tier of the element's own line exists, or for family members any tier of the
     * shared line. Used only to block relearning a Tier 1 skill.
     */
    private static boolean hasAnySkillLine(LivingEntity target, DamageElement element) {
        return hasSkillEntry(target, element.getTier1SkillId())
                || hasSkillEntry(target, element.getTier2SkillId())
                || hasSkillEntry(target, element.getTier3SkillId())
                || (isSharedStatusFamily(element) && hasSkillEntry(target, DamageElement.STATUS_CONDITION.getTier1SkillId()))
                || (isSharedStatusFamily(element) && hasSkillEntry(target, DamageElement.STATUS_CONDITION.getTier2SkillId()))
                || (isSharedStatusFamily(element) && hasSkillEntry(target, DamageElement.STATUS_CONDITION.getTier3SkillId()))
                || (isSharedPhysicalFamily(element) && hasSkillEntry(target, DamageElement.PHYSICAL.getTier1SkillId()))
                || (isSharedPhysicalFamily(element) && hasSkillEntry(target, DamageElement.PHYSICAL.getTier2SkillId()))
                || (isSharedPhysicalFamily(element) && hasSkillEntry(target, DamageElement.PHYSICAL.getTier3SkillId()));
    }

    /**
     * Players and villagers are checked for presence, not for the enabled flag. AldetoMob try the
     * id as given, then with spaces, then with underscores, and need a level above 0.
     */
    private static boolean hasSkillEntry(LivingEntity target, String skillId) {
        if (skillId == null || skillId.isEmpty()) return false;
        if (target instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            return data != null && getSkillInstance(data, skillId) != null;
        }
        if (target instanceof Villager villager) {
            return VillagerCapability.get(villager).map(data -> getSkillInstance(data, skillId) != null).orElse(false);
        }
        if (target instanceof com.aldeto.mod.core.entity.AldetoMob km) {
            java.util.Map<String, Integer> skills = km.getMobSkills();
            Integer level = skills.get(skillId);
            if (level != null && level > 0) return true;
            level = skills.get(skillId.replace('_', ' '));
            if (level != null && level > 0) return true;
            level = skills.get(skillId.replace(' ', '_'));
            return level != null && level > 0;
        }
        return false;
    }

    /**
     * With tier2 true only the Tier 2 skill is returned. With tier2 false the Tier 2 skill is
     * still preferred over Tier 1, so a Tier 2 owner is credited by both loops in
     * handleResistanceProgression: once at Tier 1 rates and once at Tier 2 rates.
     */
    private static String findHighestResistanceSkill(LivingEntity target, DamageElement element, boolean tier2) {
        String tier2Id = element.getTier2SkillId();
        String tier1 = element.getTier1SkillId();
        if (tier2) {
            if (hasSkillEnabled(target, tier2Id)) return tier2Id;
            return null;
        }
        // Tier 3 is never returned, so nullification skills gain no resistance exp here.
        if (hasSkillEnabled(target, tier2Id)) return tier2Id;
        if (hasSkillEnabled(target, tier1)) return tier1;
        return null;
    }

    /**
     * Goes through getSkillLevel, so disabled skills count as missing.
     */
    private static boolean hasSkillEnabled(LivingEntity target, String skillId) {
        return getSkillLevel(target, skillId) > 0;
    }

    /**
     * AldetoMob skills evolve at level 10 or above with no exp check. Players and villagers need
     * max level and full required exp. The enabled state carries over to the new skill.
     */
    private static void promoteResistanceSkillIfNeeded(LivingEntity target, Object holder, String skillId, SkillInstance instance) {
        // fromSkillId must return a known element even for pain skills, because UNKNOWN ends the
        // call before getNextResistanceSkillId's pain mapping is reached.
        DamageElement element = DamageElement.fromSkillId(skillId);
        if (element == DamageElement.UNKNOWN) return;
        String nextSkillId = getNextResistanceSkillId(skillId, element);
        if (nextSkillId == null || nextSkillId.isEmpty()) return;
        if (holder instanceof com.aldeto.mod.core.entity.AldetoMob km) {
            // Mobはレベル10以上で進化を許可
            int mobLevel = km.getMobSkills().getOrDefault(skillId, 0);
            // AldetoMob promote on level alone; callers pass the mob itself as holder and a null
            // instance.
            if (mobLevel < 10) return;
            
            // The old skill's learning progress is cleared, the old skill is removed, and the next
            // skill starts at level 1.
            clearResistanceTrainingDamage(target, skillId);
            km.removeMobSkill(skillId);
            km.setMobSkill(nextSkillId, 1);
            return;
        }
        if (instance == null) return;
        int requiredExp = instance.getRequiredExperience();
        if (!instance.isMaxLevel() || instance.getExperience() < requiredExp) return;
        // The enabled flag is read before removal, so the new skill keeps the old skill's on/off
        // state.
        boolean enabled = instance.isEnabled();
        if (holder instanceof PlayerSpiderData data) {
            clearResistanceTrainingDamage(target, skillId);
            // removeLowerTierResistanceSkills returns a bonus exp count, which is added to the new
            // skill only for a ServerPlayer. After the swap, the message and sync are sent and the
            // family consolidation check runs.
            int bonusExp = com.aldeto.mod.core.skill.SkillManager.removeLowerTierResistanceSkills(data, nextSkillId, false);
            data.removeSkill(skillId);
            data.addSkill(nextSkillId, 1);
            SkillInstance newInstance = data.getSkillInstance(nextSkillId);
            if (newInstance != null) {
                newInstance.setEnabled(enabled);
                if (bonusExp > 0 && target instanceof ServerPlayer serverPlayer) {
                    newInstance.addExperience(bonusExp, serverPlayer);
                }
            }
            sendSkillPromotionMessage(target, skillId, nextSkillId);
            syncTarget(target);
            // ファミリー統合チェック
            if (target instanceof ServerPlayer serverPlayer) {
                com.aldeto.mod.core.skill.SkillManager.checkFamilyConsolidation(serverPlayer, data);
            }
            return;
        }
        // Villagers get the same swap without messages, bonus exp or family checks.
        if (holder instanceof VillagerCapability.VillagerData data) {
            clearResistanceTrainingDamage(target, skillId);
            data.getSkills().remove(skillId);
            data.addSkill(nextSkillId, 1);
            SkillInstance newInstance = data.getSkill(nextSkillId);
            if (newInstance != null) newInstance.setEnabled(enabled);
            syncTarget(target);
        }
    }
    
    /**
     * 外部から耐性スキル進化チェックを手動トリガーするための統一エントリポイント
     * プレイヤーの耐性スキルがMAX済みで閾値以上の経験値を持つ場合、次Tierへの昇進を試みる
     */
    public static void checkResistanceSkillEvolution(net.minecraft.server.level.ServerPlayer player, PlayerSpiderData data, String skillId) {
        // Adds a canSkillEvolve gate on top of the max-level and exp checks that
        // promoteResistanceSkillIfNeeded makes itself.
        if (player == null || data == null || skillId == null) return;
        SkillInstance instance = data.getSkillInstance(skillId);
        if (instance == null) return;
        // Nothing happens for missing skills, non-maxed skills or skills that cannot evolve.
        if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience() && instance.canSkillEvolve()) {
            promoteResistanceSkillIfNeeded(player, data, skillId, instance);
        }
    }

    private static String getNextResistanceSkillId(String currentSkillId, DamageElement element) {
        if (currentSkillId == null || currentSkillId.isEmpty()) return null;
        // Normalizes case, spaces and hyphens before matching the pain line: 'Pain
        // Super-Mitigation' becomes pain_super_mitigation.
        String normSkill = currentSkillId.toLowerCase().replace(' ', '_').replace('-', '_');
        // 痛覚軽減系は pain_mitigation → pain_super_mitigation → suffering_nullification と進化
        if ("pain_mitigation".equals(normSkill) || "pain mitigation".equals(normSkill)) return "pain_super_mitigation";
        if ("pain_super_mitigation".equals(normSkill) || "pain super-mitigation".equals(normSkill)) return "suffering_nullification";
        // Element lines compare the id as given, so it must equal getTier1SkillId or
        // getTier2SkillId exactly. Tier 3 and other ids return null.
        if (element == DamageElement.UNKNOWN) return null;
        // Tier1 -> Tier2 -> Tier3 の進化ライン
        if (currentSkillId.equals(element.getTier1SkillId())) return element.getTier2SkillId();
        if (currentSkillId.equals(element.getTier2SkillId())) return element.getTier3SkillId();
        return null; // Tier3（無効化）は最高段のためnull
    }

    /**
     * Grants level 1 of the element's Tier 1 skill, enabled. Players get the learned message and
     * markDirty only as a ServerPlayer, villagers get syncAttributes, and AldetoMob only store the
     * level.
     */
    private static void learnResistanceSkill(LivingEntity target, DamageElement element) {
        String skillId = element.getTier1SkillId();
        if (skillId == null || skillId.isEmpty()) return;
        if (target instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null) return;
            // The skill is added even when no ServerPlayer is involved; only the message and sync
            // depend on that type.
            data.addSkill(skillId, 1);
            SkillInstance instance = data.getSkillInstance(skillId);
            if (instance != null) {
                instance.setEnabled(true);
                if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                    sendSkillLearnedMessage(serverPlayer, skillId);
                    SpiderCapability.markDirty(serverPlayer);
                }
            }
            return;
        }
        if (target instanceof Villager villager) {
            VillagerCapability.get(villager).ifPresent(data -> {
                data.addSkill(skillId, 1);
                SkillInstance instance = data.getSkill(skillId);
                if (instance != null) {
                    instance.setEnabled(true);
                }
                // Runs inside ifPresent, so villagers without the capability are neither changed
                // nor synced.
                VillagerCapability.syncAttributes(villager);
            });
            return;
        }
        if (target instanceof com.aldeto.mod.core.entity.AldetoMob km) {
            km.setMobSkill(skillId, 1);
        }
    }

    /**
     * Shows the upper-cased display name at level 1 between two separator lines, as four chat
     * messages.
     */
    private static void sendSkillLearnedMessage(ServerPlayer player, String skillId) {
        String skillName = com.aldeto.mod.core.skill.SkillManager.getDisplayName(skillId).toUpperCase(java.util.Locale.ROOT);
        Component separator = Component.m_237113_("----------------------------------------")
                .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.STRIKETHROUGH);
        Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                .m_130940_(net.minecraft.ChatFormatting.GREEN);
        Component learned = Component.m_237113_("SKILL [")
                .m_7220_(Component.m_237113_(skillName + ": LV. 1")
                        .m_130940_(net.minecraft.ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("] HAS BEEN LEARNED."));

        player.m_213846_(separator);
        player.m_213846_(title);
        player.m_213846_(learned);
        player.m_213846_(separator);
    }

    /**
     * Only ServerPlayer targets get the message. The text shows the fixed levels 10 and 1.
     */
    private static void sendSkillPromotionMessage(LivingEntity target, String oldSkillId, String newSkillId) {
        if (!(target instanceof ServerPlayer player)) return;
        String oldName = com.aldeto.mod.core.skill.SkillManager.getDisplayName(oldSkillId).toUpperCase(java.util.Locale.ROOT);
        String newName = com.aldeto.mod.core.skill.SkillManager.getDisplayName(newSkillId).toUpperCase(java.util.Locale.ROOT);

        Component separator = Component.m_237113_("----------------------------------------")
                .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.STRIKETHROUGH);
        Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                .m_130940_(net.minecraft.ChatFormatting.GREEN);
        Component change = Component.m_237113_("SKILL [")
                .m_7220_(Component.m_237113_(oldName + ": LV. 10")
                        .m_130940_(net.minecraft.ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                .m_7220_(Component.m_237113_("[" + newName + ": LV. 1]")
                        .m_130940_(net.minecraft.ChatFormatting.GREEN));

        player.m_213846_(separator);
        player.m_213846_(title);
        player.m_213846_(change);
        player.m_213846_(separator);
    }

    /**
     * Players are marked dirty and villagers re-sync attributes; other entities are left alone.
     */
    private static void syncTarget(LivingEntity target) {
        if (target instanceof ServerPlayer player) {
            SpiderCapability.markDirty(player);
        } else if (target instanceof Villager villager) {
            VillagerCapability.syncAttributes(villager);
        }
    }

    /**
     * 全属性関連共通の基本HP減少値 (Tier 1: 基本耐性)
     * レベルごとに最大HPの1/200ずつ固定軽減する。
     */
    private static float getTier1ResistanceReduction(LivingEntity target, DamageElement element, PlayerSpiderData cachedData) {
        // For family elements, the larger of the shared and the element's own reduction is used,
        // not their sum. Shared level 4 and own level 2 on 40 max health give max(0.8, 0.4) = 0.8.
        float maxHealth = Math.max(0.0f, target.m_21233_());
        if (maxHealth <= 0.0f) return 0.0f;
        
        if (element == DamageElement.UNKNOWN) return 0.0f;

        // STATUS_CONDITION itself also takes this branch; its own Tier 1 id equals the shared id,
        // so it is read once.
        if (isStatusConditionTier1(element)) {
            float shared = getSkillReduction(target, maxHealth, DamageElement.STATUS_CONDITION.getTier1SkillId(), cachedData);
            String elemT1 = element.getTier1SkillId();
            if (elemT1 != null && !elemT1.isEmpty() && !elemT1.equals(DamageElement.STATUS_CONDITION.getTier1SkillId())) {
                float specific = getSkillReduction(target, maxHealth, elemT1, cachedData);
                return Math.max(shared, specific);
            }
            return shared;
        }
        if (isPhysicalTier1(element)) {
            float shared = getSkillReduction(target, maxHealth, DamageElement.PHYSICAL.getTier1SkillId(), cachedData);
            String elemT1 = element.getTier1SkillId();
            if (elemT1 != null && !elemT1.isEmpty() && !elemT1.equals(DamageElement.PHYSICAL.getTier1SkillId())) {
                float specific = getSkillReduction(target, maxHealth, elemT1, cachedData);
                return Math.max(shared, specific);
            }
            return shared;
        }
        String skillId = element.getTier1SkillId();
        if (skillId == null || skillId.isEmpty()) return 0.0f;
        return getSkillReduction(target, maxHealth, skillId, cachedData);
    }

    /**
     * 全属性共通のTier 2 強耐性 効果
     * レベル1で最大HPの5%+流入ダメージの2%、レベル10で最大HPの10%+流入ダメージの20%を軽減
     */
    private static float getTier2ResistanceReduction(LivingEntity target, DamageElement element, float incomingDamage, PlayerSpiderData cachedData) {
        float maxHealth = Math.max(0.0f, target.m_21233_());
        // Returns 0 for non-positive incoming damage, for example when defense already absorbed
        // the whole hit.
        if (maxHealth <= 0.0f || incomingDamage <= 0.0f) return 0.0f;
        if (element == DamageElement.UNKNOWN) return 0.0f;

        if (isStatusConditionTier1(element)) {
            float shared = getSuperResistanceReduction(target, maxHealth, incomingDamage, DamageElement.STATUS_CONDITION.getTier2SkillId(), cachedData);
            String elemT2 = element.getTier2SkillId();
            if (elemT2 != null && !elemT2.isEmpty() && !elemT2.equals(DamageElement.STATUS_CONDITION.getTier2SkillId())) {
                float specific = getSuperResistanceReduction(target, maxHealth, incomingDamage, elemT2, cachedData);
                return Math.max(shared, specific);
            }
            return shared;
        }
        if (isPhysicalTier1(element)) {
            float shared = getSuperResistanceReduction(target, maxHealth, incomingDamage, DamageElement.PHYSICAL.getTier2SkillId(), cachedData);
            String elemT2 = element.getTier2SkillId();
            if (elemT2 != null && !elemT2.isEmpty() && !elemT2.equals(DamageElement.PHYSICAL.getTier2SkillId())) {
                float specific = getSuperResistanceReduction(target, maxHealth, incomingDamage, elemT2, cachedData);
                return Math.max(shared, specific);
            }
            return shared;
        }
        
        String skillId = element.getTier2SkillId();
        if (skillId == null || skillId.isEmpty()) return 0.0f;
        return getSuperResistanceReduction(target, maxHealth, incomingDamage, skillId, cachedData);
    }

    /**
     * True for the four status family members and for STATUS_CONDITION itself, so all of them use
     * the shared-versus-own rule.
     */
    private static boolean isStatusConditionTier1(DamageElement element) {
        return isSharedStatusFamily(element) || element == DamageElement.STATUS_CONDITION;
    }

    private static boolean isPhysicalTier1(DamageElement element) {
        return isSharedPhysicalFamily(element) || element == DamageElement.PHYSICAL;
    }

    /**
     * Worked example: level 3 on 40 max health gives 40 × 3/200 = 0.6 damage removed. Skills that
     * are missing or disabled give 0.
     */
    private static float getSkillReduction(LivingEntity target, float maxHealth, String skillId, PlayerSpiderData cachedData) {
        if (skillId == null || skillId.isEmpty()) return 0.0f;
        int level = getSkillLevel(target, skillId, cachedData);
        if (level <= 0) return 0.0f;
        return maxHealth * (level / 200.0f);
    }

    /**
     * Worked example with 20 max health and 10 incoming: level 1 gives 1.0 + 0.2 = 1.2; level 5
     * (scale 0.444) gives about 1.44 + 1.0 = 2.44; level 10 gives 2.0 + 2.0 = 4.0.
     */
    private static float getSuperResistanceReduction(LivingEntity target, float maxHealth, float incomingDamage, String skillId, PlayerSpiderData cachedData) {
        int level = getSkillLevel(target, skillId, cachedData);
        if (level <= 0) return 0.0f;
        // Level 1 maps to 0 and level 10 to 1; lerp clamps higher levels to the level 10 values.
        float levelScale = (level - 1) / 9.0f;
        float flatPercent = lerp(0.05f, 0.10f, levelScale);
        float incomingPercent = lerp(0.02f, 0.20f, levelScale);
        return maxHealth * flatPercent + incomingDamage * incomingPercent;
    }

    /**
     * Clamps progress to the range 0 to 1, so out-of-range levels cannot push the percentages
     * beyond their endpoints.
     */
    private static float lerp(float start, float end, float progress) {
        float clamped = Math.max(0.0f, Math.min(1.0f, progress));
        return start + (end - start) * clamped;
    }

    /**
     * 属性別のTier 3：完全無効化 (炎の完全無効など)
     */
    private static float getTier3NullificationReduction(LivingEntity target, DamageElement element, PlayerSpiderData cachedData) {
        // 99999 is a value large enough to push any hit below 0. onLivingHurt also tests
        // tier3Reduction > 0 to lower the damage floor from 1 to 0.
        if (element == DamageElement.UNKNOWN) return 0.0f;
        
        // --- 状態異常・物理系の完全耐性チェック（共通ファミリー→サブ順） ---
        if (isStatusConditionTier1(element)) {
            if (getSkillLevel(target, DamageElement.STATUS_CONDITION.getTier3SkillId(), cachedData) > 0) return 99999.0f;
            String elemT3 = element.getTier3SkillId();
            if (elemT3 != null && !elemT3.isEmpty() && getSkillLevel(target, elemT3, cachedData) > 0) return 99999.0f;
            return 0.0f;
        }
        if (isPhysicalTier1(element)) {
            if (getSkillLevel(target, DamageElement.PHYSICAL.getTier3SkillId(), cachedData) > 0) return 99999.0f;
            String elemT3 = element.getTier3SkillId();
            if (elemT3 != null && !elemT3.isEmpty() && getSkillLevel(target, elemT3, cachedData) > 0) return 99999.0f;
            return 0.0f;
        }

        // --- 魔法系および属性別の完全無効化 ---
        String skillId = element.getTier3SkillId();
        if (skillId == null || skillId.isEmpty()) return 0.0f;
        return getSkillLevel(target, skillId, cachedData) > 0 ? 99999.0f : 0.0f;
    }

    private static boolean hasSkillLevel(LivingEntity target, String skillId) {
        return getSkillLevel(target, skillId) > 0;
    }

    private static int getSkillLevel(LivingEntity target, String skillId) {
        return getSkillLevel(target, skillId, null);
    }

    /**
     * Returns a level only for enabled skills. Players use the passed cachedData when present,
     * villagers use the capability, and AldetoMob try three id spellings. Anything else gives 0.
     */
    private static int getSkillLevel(LivingEntity target, String skillId, PlayerSpiderData cachedData) {
        if (target == null || skillId == null || skillId.isEmpty()) return 0;
        
        if (target instanceof Player player) {
            // Reusing cachedData from onLivingHurt avoids a capability lookup for each skill
            // checked.
            PlayerSpiderData data = cachedData != null ? cachedData : SpiderCapability.get(player);
            if (data != null) {
                SkillInstance instance = getSkillInstance(data, skillId);
                if (instance != null && instance.isEnabled()) {
                        int lv = instance.getLevel();
                        return lv;
                    }
                }
        } else if (target instanceof Villager villager) {
            return VillagerCapability.get(villager).map(data -> {
                SkillInstance instance = getSkillInstance(data, skillId);
                if (instance != null && instance.isEnabled()) {
                    return instance.getLevel();
                }
                return 0;
            }).orElse(0);
        } else if (target instanceof com.aldeto.mod.core.entity.AldetoMob km) {
            // AldetoMob have no enabled flag; any level above 0 counts.
            java.util.Map<String, Integer> skills = km.getMobSkills();
            Integer lv = skills.get(skillId);
            if (lv != null && lv > 0) return lv;
            if ((lv = skills.get(skillId.replace('_', ' '))) != null && lv > 0) return lv;
            return (lv = skills.get(skillId.replace(' ', '_'))) != null && lv > 0 ? lv : 0;
        }
        return 0;
    }

    private static float getMagicStat(LivingEntity entity) {
        if (entity instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            return data != null ? data.getMagic() : 0;
        } else if (entity instanceof Villager villager) {
            return VillagerCapability.get(villager).map(VillagerCapability.VillagerData::getMagic).orElse(0);
        } else if (entity instanceof com.aldeto.mod.core.entity.AldetoMob km) {
            return km.getStatMagic();
        }
        return 0.0f;
    }

    /**
     * 「Divine Protection」特性を持つ装備アイテムの個数をカウントします。
     */
    private static int countDivineProtectionTraits(LivingEntity entity) {
        // Counts every exact 'Divine Protection' entry in every slot's trait list, so two such
        // traits on one item count as 2.
        if (entity == null) return 0;
        int count = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = entity.m_6844_(slot);
            // Only stacks that carry an AldetoWeaponData compound can contribute.
            if (!stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128441_("AldetoWeaponData")) {
                net.minecraft.nbt.CompoundTag data = stack.m_41783_().m_128469_("AldetoWeaponData");
                if (data.m_128441_("Traits")) {
                    net.minecraft.nbt.ListTag traits = data.m_128437_("Traits", 8);
                    for (int i = 0; i < traits.size(); i++) {
                        if ("Divine Protection".equals(traits.m_128778_(i))) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * 指定エンティティの合計防御値を取得 (内部判定用)
     */
    private static float getDefenseStat(LivingEntity entity, PlayerSpiderData cachedData) {
        // Players read defense only from the passed cachedData, giving 0 when it is null.
        // Villagers default to 0 without the capability.
        float baseStat = 0;
        if (entity instanceof Player player) {
            baseStat = cachedData != null ? cachedData.getDefense() : 0;
        } else if (entity instanceof Villager villager) {
            baseStat = VillagerCapability.get(villager).map(VillagerCapability.VillagerData::getDefense).orElse(0);
        } else if (entity instanceof com.aldeto.mod.core.entity.AldetoMob km) {
            baseStat = km.getStatDefense();
        }

        // Divine Protection 補正 (1特性につき +10%)
        int count = countDivineProtectionTraits(entity);
        // The Divine Protection factor scales the entity stat only, before armor is added: 100
        // defense with two traits and 50 armor gives 100 × 1.2 + 50 = 170.
        if (count > 0) {
            baseStat *= (1.0f + 0.1f * count);
        }

        // 装備している防具アイテムの防御値を加算
        baseStat += getArmorDefense(entity);
        return baseStat;
    }

    /**
     * 防具属性 "resistance" 以外の装備アイテムから防御ステータスを取得します。
     */
    public static int getArmorDefense(LivingEntity entity) {
        // Sums armor pieces not marked resistance, so each piece counts toward exactly one of
        // defense or resistance.
        int totalArmorDefense = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = entity.m_6844_(slot);
            // Only ArmorItem stacks count, in any slot; modifiers are read for the slot the stack
            // is in.
            if (stack.m_41619_() || !(stack.m_41720_() instanceof ArmorItem)) continue;
            if (isResistanceArmor(stack)) continue;

            double value = 0;
            double multiplyBase = 0;
            double multiplyTotal = 0;

            var map = stack.m_41638_(slot);
            if (map.containsKey(Attributes.f_22284_)) {
                for (var mod : map.get(Attributes.f_22284_)) {
                    var op = mod.m_22217_();
                    if (op == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION) {
                        value += mod.m_22218_();
                    } else if (op == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_BASE) {
                        multiplyBase += mod.m_22218_();
                    } else if (op == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL) {
                        multiplyTotal += mod.m_22218_();
                    }
                }
            }

            // (Base + Additive) * (1 + MultiplyBase) * (1 + MultiplyTotal)
            value = value * (1.0 + multiplyBase);
            // Unlike the weapon math, the base starts at 0, so an addition of 3 with no
            // multipliers gives 3.0 and then 30 tenths.
            value = value * (1.0 + multiplyTotal);

            // Each piece adds its tenths plus its own self-growth bonus, capped at 99999 per
            // piece; the total is not capped.
            int pieceTotal = (int)(value * 10.0) + getSelfGrowthBonus(stack);
            totalArmorDefense += Math.min(pieceTotal, 99999);
        }
        return totalArmorDefense;
    }

    /**
     * 防具属性 "resistance" の装備アイテムから抵抗ステータスを取得します。
     * 属性修飾子から防具値を集計します。
     */
    public static int getArmorResistance(LivingEntity entity) {
        // Mirror of getArmorDefense for pieces marked resistance, with the same formula and
        // per-piece cap.
        int totalArmorResistance = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = entity.m_6844_(slot);
            if (stack.m_41619_() || !(stack.m_41720_() instanceof ArmorItem)) continue;
            if (!isResistanceArmor(stack)) continue;

            // 属性修飾子から防具値を集計
            double value = 0;
            double multiplyBase = 0;
            double multiplyTotal = 0;
            var map = stack.m_41638_(slot);
            if (map.containsKey(Attributes.f_22284_)) {
                for (var mod : map.get(Attributes.f_22284_)) {
                    var op = mod.m_22217_();
                    if (op == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION) {
                        value += mod.m_22218_();
                    } else if (op == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_BASE) {
                        multiplyBase += mod.m_22218_();
                    } else if (op == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL) {
                        multiplyTotal += mod.m_22218_();
                    }
                }
            }
            
            // (Base + Additive) * (1 + MultiplyBase) * (1 + MultiplyTotal)
            value = value * (1.0 + multiplyBase);
            value = value * (1.0 + multiplyTotal);
            
            int pieceTotal = (int)(value * 10.0) + getSelfGrowthBonus(stack);
            totalArmorResistance += Math.min(pieceTotal, 99999);
        }
        return totalArmorResistance;
    }

    /**
     * Resistance armor is marked by an ArmorType of 'resistance' inside AldetoWeaponData; a
     * missing compound or any other value means defense armor.
     */
    public static boolean isResistanceArmor(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return false;
        net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
        if (!tag.m_128441_("AldetoWeaponData")) return false;
        net.minecraft.nbt.CompoundTag data = tag.m_128469_("AldetoWeaponData");
        return "resistance".equals(data.m_128461_("ArmorType"));
    }

    /**
     * 指定エンティティの合計抵抗値を取得 (自身の抵抗値 + アーマー抵抗値)
     */
    private static float getResistanceStat(LivingEntity entity, PlayerSpiderData cachedData) {
        // Same structure as getDefenseStat: the entity's resistance, times 1 + 0.1 per Divine
        // Protection trait, plus armor resistance.
        float baseStat = 0;
        if (entity instanceof Player player) {
            baseStat = cachedData != null ? cachedData.getResistance() : 0;
        } else if (entity instanceof Villager villager) {
            baseStat = VillagerCapability.get(villager).map(VillagerCapability.VillagerData::getResistance).orElse(0);
        } else if (entity instanceof com.aldeto.mod.core.entity.AldetoMob km) {
            baseStat = km.getStatResistance();
        }

        // Divine Protection 補正 (1特性につき +10%)
        int count = countDivineProtectionTraits(entity);
        if (count > 0) {
            baseStat *= (1.0f + 0.1f * count);
        }

        // 装備している防具アイテムの抵抗値を加算
        baseStat += getArmorResistance(entity);
        return baseStat;
    }

    /**
     * ダメージソースが魔法攻撃かどうかを判定します。
     */
    public static boolean isMagicDamage(DamageSource source) {
        if (source == null) return false;
        // Any msgId containing lowercase 'magic' matches, including 'indirectMagic'; a null msgId
        // gives false.
        String msgId = source.m_19385_();
        // マジックダメージの msgId は "magic" など
        return msgId != null && (msgId.equals("magic") || msgId.equals("indirectMagic") || msgId.contains("magic"));
    }

    /**
     * プレイヤーと敵MOBの関係から「不意打ち」判定を行います。
     * MOBがプレイヤーに気づいていない、または射線外（背後）である場合に true を返します。
     */
    public static boolean isSurpriseAttack(net.minecraft.world.entity.player.Player attacker, net.minecraft.world.entity.LivingEntity target) {
        // The attacker must pass m_6144_ or own stealth, camouflage or concealment, or no surprise
        // is possible. A Mob whose m_5448_ is not the attacker counts as surprised only when one
        // of those skills is owned; in every other case the position test decides.
        int stealthLevel = com.aldeto.mod.core.skill.impl.passive.StealthSkill.getStealthLevel(attacker);
        int camouflageLevel = com.aldeto.mod.core.skill.impl.passive.CamouflageSkill.getCamouflageLevel(attacker);
        int concealmentLevel = com.aldeto.mod.core.skill.impl.passive.ConcealmentSkill.getConcealmentLevel(attacker);
        boolean hasStealth = stealthLevel > 0;
        boolean hasCamouflage = camouflageLevel > 0;
        boolean hasConcealment = concealmentLevel > 0;

        if (!(attacker.m_6144_() || hasStealth || hasCamouflage || hasConcealment)) {
            return false;
        }

        // Conditions for surprise attack:
        // 1. Mob doesn't have the attacker as a target (it didn't see you).
        if (target instanceof net.minecraft.world.entity.Mob mob) {
            // ターゲットが攻撃者でなく、隠密系のいずれかのスキルを所持している場合は不意打ち確定とする
            if ((mob.m_5448_() == null || mob.m_5448_() != attacker) && (hasStealth || hasCamouflage || hasConcealment)) {
                // The mob rule is checked first, so an unaware mob is surprised even when the
                // attacker stands in front of it.
                return true;
            }
        }

        // --- 背後からの攻撃補正 ---
        // 2. Player is behind the target (不意打ち / バック・アタック)
        // Calculate if attacker is behind the target (dot product < 0.2)
        net.minecraft.world.phys.Vec3 lookVec = target.m_20154_();
        // toPlayer is the unit vector from the target to the attacker. Its dot product with
        // lookVec is 1 when the attacker is straight ahead and -1 when straight behind.
        net.minecraft.world.phys.Vec3 toPlayer = attacker.m_20182_().m_82546_(target.m_20182_()).m_82541_();
        double dot = lookVec.m_82526_(toPlayer);

        // If dot product is less than 0.2, the player is outside a roughly 157-degree forward cone
        // (Meaning they are effectively to the side or behind)
        if (dot < 0.2) {
            return true;
        }

        return false;
    }

    /**
     * エンティティが特定の称号を持っているかを共通チェックします。
     */
    private static boolean hasTitle(net.minecraft.world.entity.LivingEntity entity, String title) {
        // Titles come from whichever store the entity type uses. Other entities never hold titles.
        if (entity instanceof net.minecraft.world.entity.player.Player player) {
            com.aldeto.mod.core.evolution.PlayerSpiderData data = com.aldeto.mod.core.evolution.SpiderCapability.get(player);
            return data != null && data.hasTitle(title);
        }
        if (entity instanceof net.minecraft.world.entity.npc.Villager villager) {
            return com.aldeto.mod.core.entity.VillagerCapability.get(villager)
                    .map(data -> data.hasTitle(title))
                    .orElse(false);
        }
        if (entity instanceof com.aldeto.mod.core.entity.AldetoMob kumoMob) {
            return kumoMob.getMobTitles().contains(title);
        }
        return false;
    }

    private static float getMonsterSlayerDamageBonus(LivingEntity attacker) {
        if (attacker instanceof net.minecraft.world.entity.player.Player player) {
            com.aldeto.mod.core.evolution.PlayerSpiderData data = com.aldeto.mod.core.evolution.SpiderCapability.get(player);
            if (data == null) return 0.0f;
            // Only the highest title counts; the bonuses do not add up.
            if (data.hasTitle("Monster Calamity")) return 0.30f;
            if (data.hasTitle("Monster Slaughterer")) return 0.15f;
            if (data.hasTitle("Monster Slayer")) return 0.05f;
        } else if (attacker instanceof com.aldeto.mod.core.entity.AldetoMob kumoMob) {
            var titles = kumoMob.getMobTitles();
            if (titles.contains("Monster Calamity")) return 0.30f;
            if (titles.contains("Monster Slaughterer")) return 0.15f;
            if (titles.contains("Monster Slayer")) return 0.05f;
        }
        return 0.0f;
    }

    private static boolean isMonsterTarget(LivingEntity target) {
        if (target instanceof net.minecraft.world.entity.player.Player player) {
            com.aldeto.mod.core.evolution.PlayerSpiderData data = com.aldeto.mod.core.evolution.SpiderCapability.get(player);
            // A player without spider data counts as a monster, so monster slayer bonuses apply to
            // it.
            return data == null || !data.isHumanRace();
        }
        if (target instanceof com.aldeto.mod.core.entity.AldetoMob kumoMob) {
            // AldetoMob must also be a Monster subclass and not of race 'human'; a human-race
            // AldetoMob is treated as human instead.
            return target instanceof net.minecraft.world.entity.monster.Monster && !"human".equals(kumoMob.getMobRaceId());
        }
        return target instanceof net.minecraft.world.entity.monster.Monster;
    }

    private static float getHumanSlayerDamageBonus(LivingEntity attacker) {
        if (attacker instanceof net.minecraft.world.entity.player.Player player) {
            com.aldeto.mod.core.evolution.PlayerSpiderData data = com.aldeto.mod.core.evolution.SpiderCapability.get(player);
            if (data == null) return 0.0f;
            if (data.hasTitle("Human Calamity")) return 0.30f;
            if (data.hasTitle("Human Slaughterer")) return 0.15f;
            if (data.hasTitle("Human Slayer")) return 0.05f;
        } else if (attacker instanceof com.aldeto.mod.core.entity.AldetoMob kumoMob) {
            var titles = kumoMob.getMobTitles();
            if (titles.contains("Human Calamity")) return 0.30f;
            if (titles.contains("Human Slaughterer")) return 0.15f;
            if (titles.contains("Human Slayer")) return 0.05f;
        }
        return 0.0f;
    }

    /**
     * Players count as human only when their data says so. Villagers and wandering traders always
     * count as human.
     */
    private static boolean isHumanTarget(LivingEntity target) {
        if (target instanceof net.minecraft.world.entity.player.Player player) {
            com.aldeto.mod.core.evolution.PlayerSpiderData data = com.aldeto.mod.core.evolution.SpiderCapability.get(player);
            return data != null && data.isHumanRace();
        }
        if (target instanceof com.aldeto.mod.core.entity.AldetoMob kumoMob) {
            return "human".equals(kumoMob.getMobRaceId());
        }
        return target instanceof net.minecraft.world.entity.npc.Villager
                || target instanceof net.minecraft.world.entity.npc.WanderingTrader;
    }

    // --- 特定効果用内部ヘルパー ---

    /** SHPダメージの適用（HPは減少しない） */
    private static void applySHPDamage(LivingEntity target, float amount, DamageSource source, PlayerSpiderData cachedData) {
        // SHP is an integer pool and the float amount is truncated, so 2.9 removes 2. An amount
        // under 1 removes nothing but still plays the hurt event while SHP stays positive.
        if (amount <= 0) return;
        
        var attacker = source.m_7639_();
        // The causing entity of the source decides Hold Back; indirect damage from a holding-back
        // player is capped too.
        float damageToApply = amount;

        // 手加減スキル発動中のプレイヤーの攻撃はSHPを1残すようにダメージを制限
        if (attacker instanceof net.minecraft.world.entity.player.Player attackingPlayer
                && HoldBackSkill.isActive(attackingPlayer)) {
            // Hold Back caps the damage at current SHP - 1 for players and for mobs with
            // MobCapability, so the target keeps 1 SHP. A target already at 0 SHP is not capped.
            if (target instanceof Player targetPlayer) {
                PlayerSpiderData targetData = cachedData != null ? cachedData : SpiderCapability.get(targetPlayer);
                if (targetData != null) {
                    int currentSHP = targetData.getCurrentSHP();
                    if (currentSHP > 0) {
                        // Spider data is fetched again when cachedData is null, so direct callers
                        // without cached data still work.
                        damageToApply = Math.min(damageToApply, currentSHP - 1);
                    }
                }
            } else {
                int currentSHP = MobCapability.get(target).map(d -> d.getCurrentSHP()).orElse(0);
                if (currentSHP > 0) {
                    damageToApply = Math.min(damageToApply, (float) (currentSHP - 1));
                }
            }
        }

        // 制限後に0以下になった場合は何もしない
        if (damageToApply <= 0) return;
        
        if (target instanceof Player player) {
            PlayerSpiderData data = cachedData != null ? cachedData : SpiderCapability.get(player);
            if (data != null) {
                int current = data.getCurrentSHP();
                // SHP never goes below 0 when stored, but nextSHP keeps the raw result for the
                // death check.
                int nextSHP = current - (int)damageToApply;
                data.setCurrentSHP(Math.max(0, nextSHP));
                
                // SHPが0以下になった場合は死亡処理
                if (nextSHP <= 0 && target.m_6084_()) {
                    // The death call runs only on a target that passes m_6084_; onLivingHurt sets
                    // the HP amount to 0 right after this returns.
                    target.m_6074_();
                } else if (nextSHP > 0) {
                    // 生存している場合はダメージエフェクトのみ再生
                    target.m_9236_().m_7605_(target, (byte) 2);
                }
            }
        } else {
            float finalDamage = damageToApply;
            // Entities without MobCapability take no SHP damage at all.
            MobCapability.get(target).ifPresent(data -> {
                int current = data.getCurrentSHP();
                int nextSHP = current - (int)finalDamage;
                data.setCurrentSHP(Math.max(0, nextSHP));
                
                // SHPが0以下になった場合は死亡処理
                if (nextSHP <= 0 && target.m_6084_()) {
                    target.m_6074_();
                } else if (nextSHP > 0) {
                    // 生存している場合はダメージエフェクトのみ再生
                    target.m_9236_().m_7605_(target, (byte) 2);
                }
            });
        }
    }

    /** 毒ダメージを蓄積（攻撃者側） */
    private static void addPoisonDamageDealt(LivingEntity attacker, float amount) {
        // Only players and villagers track poison dealt; AldetoMob and other attackers are
        // ignored.
        if (attacker instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null) {
                data.addPoisonDamageDealt(amount);
            }
        } else if (attacker instanceof Villager villager) {
            VillagerCapability.get(villager).ifPresent(data -> {
                data.addPoisonDamageDealt(amount);
            });
        }
    }

    /** 魔力攻撃の進化処理 */
    private static void evolveMagicPowerAttack(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        // Must be called with a ServerPlayer, because the bonus cleanup casts the player
        // unconditionally. The old skill is removed and the mode turned off before the new skill
        // is added at level 1.
        String oldSkillId = "magic_power_attack";
        String newSkillId = "magic_power_super_attack";

        // Read before removal so the new skill keeps the old skill's enabled state.
        boolean wasEnabled = oldInstance.isEnabled();
        data.removeSkill(oldSkillId);
        // Turning the mode off stops the CURSE stage on the evolving hit and keeps the removed
        // skill from being used on later hits.
        data.setMagicPowerActive(false);
        data.addSkill(newSkillId, 1);

        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // パッシブボーナスのクリーンアップ
        PlayerEventHandler.removeSkillFromCapability((ServerPlayer)player, oldSkillId);

        // メッセージ表示
        String oldName = com.aldeto.mod.core.skill.SkillManager.getDisplayName(oldSkillId).toUpperCase(java.util.Locale.ROOT);
        String newName = com.aldeto.mod.core.skill.SkillManager.getDisplayName(newSkillId).toUpperCase(java.util.Locale.ROOT);

        Component separator = Component.m_237113_("----------------------------------------")
                .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.STRIKETHROUGH);
        Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                .m_130940_(net.minecraft.ChatFormatting.GREEN);
        Component change = Component.m_237113_("SKILL [")
                .m_7220_(Component.m_237113_(oldName + ": LV. 10")
                        .m_130940_(net.minecraft.ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                .m_7220_(Component.m_237113_("[" + newName + ": LV. 1]")
                        .m_130940_(net.minecraft.ChatFormatting.GREEN));

        // Messages and markDirty run only for a ServerPlayer; the skill swap above happens either
        // way.
        if (player instanceof ServerPlayer sp) {
            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);
            SpiderCapability.markDirty(sp);
        }
    }

    /** 耐久値減少を無視する特性の有無 */
    private static boolean hasDurabilityNegateTrait(ItemStack weapon) {
        // Trait names are lowercased and matched as substrings, so any name containing
        // 'indestructible' or 'eternal' negates the cost.
        if (weapon == null || weapon.m_41619_() || !weapon.m_41782_()) return false;
        net.minecraft.nbt.CompoundTag tag = weapon.m_41783_();
        if (!tag.m_128441_("AldetoWeaponData")) return false;
        net.minecraft.nbt.CompoundTag data = tag.m_128469_("AldetoWeaponData");
        if (!data.m_128441_("Traits")) return false;
        
        net.minecraft.nbt.ListTag traits = data.m_128437_("Traits", 8);
        for (int i = 0; i < traits.size(); i++) {
            // Lowercasing before the substring test makes the match case-insensitive.
            String trait = traits.m_128778_(i).toLowerCase();
            if (trait.contains("indestructible") || trait.contains("eternal")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 1 when any trait contains 'reinforced', and 0 otherwise, however many traits match.
     */
    private static int hasDurabilityReduceTrait(ItemStack weapon) {
        if (weapon == null || weapon.m_41619_() || !weapon.m_41782_()) return 0;
        net.minecraft.nbt.CompoundTag tag = weapon.m_41783_();
        if (!tag.m_128441_("AldetoWeaponData")) return 0;
        net.minecraft.nbt.CompoundTag data = tag.m_128469_("AldetoWeaponData");
        if (!data.m_128441_("Traits")) return 0;
        
        net.minecraft.nbt.ListTag traits = data.m_128437_("Traits", 8);
        for (int i = 0; i < traits.size(); i++) {
            String trait = traits.m_128778_(i).toLowerCase();
            if (trait.contains("reinforced")) {
                return 1;
            }
        }
        return 0;
    }

    // --- 回避関連経験値付与ヘルパー ---

    /** スカンダスキルの経験値付与 */
    private static void awardSkandaDodgeExp(Player player, float vicSpeed, float atkSpeed) {
        // Only the first enabled skill in the order Skanda, Acceleration, Running gains exp: its
        // calculateDodgeExp value rounded, at least 1. Attacker speed is passed first.
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        var skanda = data.getSkillInstance("skanda");
        if (skanda != null && skanda.isEnabled()) {
            // The early return after each award keeps lower skills from also gaining exp from the
            // same dodge.
            float exp = com.aldeto.mod.core.skill.impl.stat.SkandaSkill.calculateDodgeExp(
                    atkSpeed, vicSpeed, skanda.getLevel());
            int expGain = Math.max(1, Math.round(exp));
            skanda.addExperience(expGain, player);
            return;
        }
        
        // スカンダが未取得の場合、加速スキルの経験値
        var accel = data.getSkillInstance("acceleration");
        if (accel != null && accel.isEnabled()) {
            float exp = com.aldeto.mod.core.skill.impl.stat.AccelerationSkill.calculateDodgeExp(
                    atkSpeed, vicSpeed, accel.getLevel());
            int expGain = Math.max(1, Math.round(exp));
            accel.addExperience(expGain, player);
            return;
        }
        
        // 加速も未取得の場合、疾走スキルの経験値
        var running = data.getSkillInstance("running");
        if (running != null && running.isEnabled()) {
            float exp = com.aldeto.mod.core.skill.impl.stat.RunningSkill.calculateDodgeExp(
                    atkSpeed, vicSpeed, running.getLevel());
            int expGain = Math.max(1, Math.round(exp));
            running.addExperience(expGain, player);
        }
    }

    /** 回避スキルの経験値付与（攻撃回避成功時：攻撃者と回避者の速度差を基に算出）*/
    private static void awardEvasionDodgeExp(Player player, float atkSpeed, float vicSpeed) {
        // Evasion exp needs the evasion skill owned and enabled, and is at least 1 per dodge.
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        var evasion = data.getSkillInstance("evasion");
        if (evasion == null || !evasion.isEnabled()) return;

        // The argument order is attacker speed, then victim speed, then level, matching the Skanda
        // chain.
        float exp = EvasionSkill.calculateDodgeExp(atkSpeed, vicSpeed, evasion.getLevel());
        int expGain = Math.max(1, Math.round(exp));
        evasion.addExperience(expGain, player);
    }

    // --- 武器特性の取得ヘルパー ---

    /**
     * 装備中のアイテムがダメージタイプ特性(元素)を持っているか取得
     */
    public static DamageElement getWeaponDamageTypeTrait(ItemStack weapon) {
        // Returns the first trait ending in ' Attribute' whose prefix, upper-cased, names a
        // DamageElement: 'Fire Attribute' gives FIRE. Names that match no element are skipped, and
        // the search goes on.
        if (weapon == null || weapon.m_41619_() || !weapon.m_41782_()) return null;
        net.minecraft.nbt.CompoundTag tag = weapon.m_41783_();
        if (!tag.m_128441_("AldetoWeaponData")) return null;
        net.minecraft.nbt.CompoundTag data = tag.m_128469_("AldetoWeaponData");
        if (!data.m_128441_("Traits")) return null;
        
        net.minecraft.nbt.ListTag traits = data.m_128437_("Traits", 8);
        for (int i = 0; i < traits.size(); i++) {
            String trait = traits.m_128778_(i);
            // Attack addition traits end in ' Attribute Attack Addition', not ' Attribute', so
            // they never match here.
            if (trait.endsWith(" Attribute")) {
                String elementName = trait.substring(0, trait.length() - " Attribute".length()).toUpperCase(java.util.Locale.ROOT);
                try {
                    return DamageElement.valueOf(elementName);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * エンティティの武器攻撃力（整数値）を取得します。
     * 上昇限界加速（Weapon Attack Cap）が適用された値を返します。
     */
    public static int getWeaponAttack(LivingEntity entity) {
        // Uses the same weapon math as the swap in onLivingHurt: main-hand modifiers from a base
        // of 1.0, tenths, then diminishing returns on both the weapon stat and self-growth, summed
        // and capped at 99999.
        if (entity == null) return 0;

        // プレイヤーの攻撃STと武器本体を取得
        float playerAttack = getAttackStat(entity);
        ItemStack weapon = entity.m_21205_();
        // An empty hand gives 0; any other item gives at least the base of 10 tenths before
        // scaling.
        if (weapon.m_41619_()) return 0;

        // 武器の生の攻撃力を属性修飾子から集計 (例: ダイヤモンドソードなら7.0)
        double value = 1.0; // デフォルトのフォールバック値
        double multiplyBase = 0.0;
        double multiplyTotal = 0.0;

        var map = weapon.m_41638_(EquipmentSlot.MAINHAND);
        if (map.containsKey(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_)) {
            for (var mod : map.get(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_)) {
                var op = mod.m_22217_();
                if (op == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION) {
                    value += mod.m_22218_();
                } else if (op == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_BASE) {
                    multiplyBase += mod.m_22218_();
                } else if (op == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL) {
                    multiplyTotal += mod.m_22218_();
                }
            }
        }

        // バニラの計算式： (Base + Additive) * (1 + MultiplyBase) * (1 + MultiplyTotal)
        value = value * (1.0 + multiplyBase);
        // Example: an ADDITION of 6 with no multipliers gives 7.0, which becomes 70 tenths before
        // diminishing returns.
        value = value * (1.0 + multiplyTotal);

        // 武器の整数ステータス値（10を掛けて整数化）
        int weaponBase = (int)(value * 10.0);

        // 武器本体のステータスに「上昇限界加速」を適用
        int scaledWeaponBase = (int)DiminishingReturns.calculateWeaponDiminishing(weaponBase, playerAttack);

        // 自己成長（捕食）ボーナスの計算と上昇限界加速
        // 捕食ボーナスは武器本体と横並びで同じ倍率の上昇限界加速を受けるべき
        int selfGrowthBase = getSelfGrowthBonusRaw(weapon); // 生の捕食分ステータスを取得
        int scaledSelfGrowth = (int)DiminishingReturns.calculateWeaponDiminishing(selfGrowthBase, playerAttack);

        // 合計値を返す（上限99999）
        int result = scaledWeaponBase + scaledSelfGrowth;

        // The cap applies to the sum, after each part has been scaled on its own.
        return Math.min(result, 99999);
    }

    /**
     * エンティティの攻撃ステータスを取得します。
     */
    private static float getAttackStat(LivingEntity entity) {
        // Villagers and other entities count as attack 0 here, so only players and AldetoMob
        // affect the diminishing returns.
        if (entity instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            return (data != null && data.isInitialized()) ? data.getAttack() : 0;
        } else if (entity instanceof com.aldeto.mod.core.entity.AldetoMob km) {
            return km.getStatAttack();
        }
        return 0;
    }

    /**
     * 武器アイテムから自己成長ボーナスの数値（上昇限界加速未適用）を取得します。
     */
    public static int getSelfGrowthBonus(ItemStack stack) {
        // Needs the exact 'Self Growth' trait, read through TRAIT_CACHE, before AbsorbedMA is
        // read.
        if (stack == null || stack.m_41619_() || !hasTraitCached(stack, "Self Growth")) return 0;
        if (stack.m_41782_() && stack.m_41783_().m_128441_("AldetoWeaponData")) {
            net.minecraft.nbt.CompoundTag data = stack.m_41783_().m_128469_("AldetoWeaponData");
            int absorbedMA = data.m_128451_("AbsorbedMA");
            // AbsorbedMA of 0 or less gives no bonus.
            if (absorbedMA <= 0) return 0;

            // 通常の成長ボーナス計算
            long bonus = (long)absorbedMA * 99999L / 100000000L;
            // Worked example: AbsorbedMA of 50,000,000 gives 50,000,000 × 99,999 / 100,000,000 =
            // 49,999 after the long division truncates; 100,000,000 or more reaches the 99,999
            // cap. The long keeps the product from overflowing.
            return Math.min((int)bonus, 99999);
        }
        return 0;
    }

    /**
     * 指定されたアイテムが、攻撃力計算の対象となる「武器」or「ツール」であるかを判定します。
     */
    public static boolean isWeaponType(net.minecraft.world.item.Item item) {
        return item instanceof net.minecraft.world.item.SwordItem
            || item instanceof net.minecraft.world.item.PickaxeItem
            || item instanceof net.minecraft.world.item.AxeItem
            || item instanceof net.minecraft.world.item.ShovelItem
            || item instanceof net.minecraft.world.item.HoeItem;
    }

    /**
     * Returns the same value as getSelfGrowthBonus; callers then pass it through the diminishing
     * returns themselves.
     */
    public static int getSelfGrowthBonusRaw(ItemStack stack) {
        return getSelfGrowthBonus(stack);
    }

    /**
     * 指定された特性を持っているか判定
     */
    public static boolean hasTrait(ItemStack stack, String traitName) {
        // Exact, case-sensitive name match that reads the NBT directly on every call;
        // hasTraitCached gives the same answer through TRAIT_CACHE.
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return false;
        if (!stack.m_41783_().m_128441_("AldetoWeaponData")) return false;
        
        net.minecraft.nbt.CompoundTag data = stack.m_41783_().m_128469_("AldetoWeaponData");
        if (!data.m_128441_("Traits")) return false;
        
        net.minecraft.nbt.ListTag traits = data.m_128437_("Traits", 8);
        for (int i = 0; i < traits.size(); i++) {
            if (traitName.equals(traits.m_128778_(i))) return true;
        }
        return false;
    }
    
    /**
     * "[Element] Attribute Attack Addition" 特性から属性を取得
     */
    public static DamageElement getAttackAdditionTrait(ItemStack stack) {
        // Uncached version of getAttackAdditionTraitCached; the first trait whose prefix names a
        // DamageElement wins.
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return null;
        if (!stack.m_41783_().m_128441_("AldetoWeaponData")) return null;
        
        net.minecraft.nbt.CompoundTag data = stack.m_41783_().m_128469_("AldetoWeaponData");
        if (!data.m_128441_("Traits")) return null;
        
        net.minecraft.nbt.ListTag traits = data.m_128437_("Traits", 8);
        for (int i = 0; i < traits.size(); i++) {
            String trait = traits.m_128778_(i);
            // 'Fire Attribute Attack Addition' gives FIRE. Names that match no element are
            // skipped, and the search goes on.
            if (trait.endsWith(" Attribute Attack Addition")) {
                String elementName = trait.substring(0, trait.length() - " Attribute Attack Addition".length()).toUpperCase(java.util.Locale.ROOT);
                try {
                    return DamageElement.valueOf(elementName);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * 属性付与（攻撃追加）を発動するために必要なMPコストを計算します。
     * 脅威数(Threat)が大きくなるほどコストが増加します。
     * @param player 攻撃者
     * @return 必要MP
     */
    public static float getAttackAdditionMPCost(net.minecraft.world.entity.player.Player player) {
        // The starting 10 is always replaced: by the cached threat from spider data, or by
        // ExpManager.getThreat when data is null.
        float threat = 10.0f;
        com.aldeto.mod.core.evolution.PlayerSpiderData data = com.aldeto.mod.core.evolution.SpiderCapability.get(player);
        if (data != null) {
            threat = data.getCachedThreat();
        } else {
            threat = com.aldeto.mod.core.logic.ExpManager.getThreat(player);
        }
        // Threat 100 につき 1.0 MP。最小 1.0 MP。
        return Math.max(1.0f, threat / 100f);
    }

    /**
     * 指定した接頭辞で始まる特性を持っているかチェック
     */
    public static boolean hasTraitPrefix(ItemStack stack, String prefix) {
        // Case-sensitive startsWith over the raw trait list; this path does not use TRAIT_CACHE.
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return false;
        if (!stack.m_41783_().m_128441_("AldetoWeaponData")) return false;
        net.minecraft.nbt.CompoundTag data = stack.m_41783_().m_128469_("AldetoWeaponData");
        if (!data.m_128441_("Traits")) return false;
        net.minecraft.nbt.ListTag traits = data.m_128437_("Traits", 8);
        for (int i = 0; i < traits.size(); i++) {
            if (traits.m_128778_(i).startsWith(prefix)) return true;
        }
        return false;
    }

    // --- 武器特性キャッシュ管理 ---
    
    /**
     * キャッシュから特性情報を取得（NBTが変化していればエントリを破棄）
     */
    private static TraitCacheEntry getCachedTraits(ItemStack stack) {
        // A cached entry is valid only while the stack still has an AldetoWeaponData equal to the
        // stored snapshot. A change, or a missing compound, removes the entry and returns null so
        // the caller reloads and re-caches. The lock is held only around map calls.
        if (stack == null || stack.m_41619_()) return null;
        
        TraitCacheEntry cached;
        synchronized (TRAIT_CACHE) {
            cached = TRAIT_CACHE.get(stack);
        }
        
        if (cached == null) return null;

        // The tag is read outside the lock, so the comparison does not block other cache users.
        CompoundTag currentTag = stack.m_41783_();
        if (currentTag == null || !currentTag.m_128441_("AldetoWeaponData")) {
            synchronized (TRAIT_CACHE) {
                TRAIT_CACHE.remove(stack);
            }
            return null;
        }
        CompoundTag currentWeaponData = currentTag.m_128469_("AldetoWeaponData");
        // Compares whole compounds, so a change to any field in AldetoWeaponData, not just Traits,
        // invalidates the entry.
        if (!currentWeaponData.equals(cached.weaponData)) {
            synchronized (TRAIT_CACHE) {
                TRAIT_CACHE.remove(stack);
            }
            return null;
        }
        return cached;
    }
    
    /**
     * 特性情報をキャッシュに登録（TRAIT_CACHEは synchronized でスレッド安全性を確保）
     */
    private static void cacheTraits(ItemStack stack, CompoundTag weaponData, ListTag traits) {
        if (stack == null || stack.m_41619_()) return;
        synchronized (TRAIT_CACHE) {
            // Stores the result of m_6426_ on the compound as the snapshot that getCachedTraits
            // compares later; the put may evict the least recently used stack.
            TRAIT_CACHE.put(stack, new TraitCacheEntry(weaponData.m_6426_(), traits));
        }
    }
    
    /**
     * 指定アイテムのキャッシュをクリア
     */
    public static void clearTraitCache(ItemStack stack) {
        // Removes one stack's entry; getCachedTraits would otherwise only drop it on the next
        // read, after comparing the compound.
        if (stack != null) {
            synchronized (TRAIT_CACHE) {
                TRAIT_CACHE.remove(stack);
            }
        }
    }

    /**
     * 全キャッシュをクリア
     */
    public static void clearAllTraitCaches() {
        // Empties the whole cache; each stack is then reloaded from NBT on its next cached lookup.
        synchronized (TRAIT_CACHE) {
            TRAIT_CACHE.clear();
        }
    }

    // --- 最適化されたメソッド ---
    
    /**
     * キャッシュを使用した高速hasTrait判定
     * 従来のhasTrait()と同じ結果を返すが、NBTアクセスを削減
     */
    public static boolean hasTraitCached(ItemStack stack, String traitName) {
        // Stacks without AldetoWeaponData are never cached and always return false.
        if (stack == null || stack.m_41619_() || !stack.m_41782_() || !stack.m_41783_().m_128441_("AldetoWeaponData")) {
            return false;
        }
        
        TraitCacheEntry cached = getCachedTraits(stack);
        if (cached != null) {
            // キャッシュから判定
            for (int i = 0; i < cached.traits.size(); i++) {
                if (traitName.equals(cached.traits.m_128778_(i))) return true;
            }
            return false;
        }
        
        // キャッシュにデータがない場合は NBT からロードして登録
        CompoundTag tag = stack.m_41783_();
        CompoundTag weaponData = tag.m_128469_("AldetoWeaponData");
        // A compound without Traits is cached with an empty list, so later checks of the same
        // stack skip the NBT read until the compound changes.
        if (!weaponData.m_128441_("Traits")) {
            // 空のリストをキャッシュ
            cacheTraits(stack, weaponData, new net.minecraft.nbt.ListTag());
            return false;
        }
        
        ListTag traits = weaponData.m_128437_("Traits", 8);
        cacheTraits(stack, weaponData, traits);
        
        for (int i = 0; i < traits.size(); i++) {
            if (traitName.equals(traits.m_128778_(i))) return true;
        }
        return false;
    }
    
    /**
     * キャッシュを使用した高速getAttackAdditionTrait取得
     * 従来のgetAttackAdditionTrait()と同じ結果を返すが、NBTアクセスを削減
     */
    public static DamageElement getAttackAdditionTraitCached(ItemStack stack) {
        // Follows the same cache path as hasTraitCached, and gives the same element as
        // getAttackAdditionTrait.
        if (stack == null || stack.m_41619_() || !stack.m_41782_() || !stack.m_41783_().m_128441_("AldetoWeaponData")) {
            return null;
        }
        
        TraitCacheEntry cached = getCachedTraits(stack);
        if (cached != null) {
            // キャッシュから取得
            for (int i = 0; i < cached.traits.size(); i++) {
                String trait = cached.traits.m_128778_(i);
                // On a cache hit the scan runs over the cached list, in the same order and with
                // the same skip rules as the uncached path.
                if (trait.endsWith(" Attribute Attack Addition")) {
                    String elementName = trait.substring(0, trait.length() - " Attribute Attack Addition".length()).toUpperCase(java.util.Locale.ROOT);
                    try {
                        return DamageElement.valueOf(elementName);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            return null;
        }
        
        // キャッシュにデータがない場合は NBT からロードして登録
        CompoundTag tag = stack.m_41783_();
        CompoundTag weaponData = tag.m_128469_("AldetoWeaponData");
        if (!weaponData.m_128441_("Traits")) {
            // 空のリストをキャッシュ
            cacheTraits(stack, weaponData, new net.minecraft.nbt.ListTag());
            return null;
        }
        
        ListTag traits = weaponData.m_128437_("Traits", 8);
        cacheTraits(stack, weaponData, traits);
        
        for (int i = 0; i < traits.size(); i++) {
            String trait = traits.m_128778_(i);
            if (trait.endsWith(" Attribute Attack Addition")) {
                String elementName = trait.substring(0, trait.length() - " Attribute Attack Addition".length()).toUpperCase(java.util.Locale.ROOT);
                try {
                    return DamageElement.valueOf(elementName);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return null;
    }
}
