/*
 * Implements a two-mode skill driven by the super-attack flag in PlayerSpiderData. With the flag
 * on, using the skill spends stored stacks in an area blast that scales with the stack count. With
 * it off, use fires a fixed Raw Pulse paid for in MP. Both modes share one cooldown counter in the
 * player data and one area-damage routine, which hits visible living entities near the player and
 * pushes them outward. Toggling on disables other attack effects, and toggling off clears the
 * stacks and the decay counter; the static helpers compute per-hit MP cost and experience from
 * their arguments alone.
 */
package com.aldeto.mod.core.skill.impl.attack;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * 法力润超必中 (Magic Power Super-Attack)
 * <p>
 * 由法力转换攻击技能Lv.10满级满经验后进化而来。
 * <p>
 * <b>两种使用方式：</b>
 * <ul>
 *   <li>开启模式：使用按键释放积攒的层数</li>
 *   <li>关闭模式：使用"原始脉冲"（AoE伤害但不积攒）</li>
 * </ul>
 * <p>
 * 开启模式机制：
 * <ul>
 *   <li>10层上限</li>
 *   <li>每点伤害消耗MP = 0.2 × (1 - 0.02 × (等级 - 1))</li>
 *   <li>层数衰减间隔 = 40 + 2 × (等级 - 1) tick</li>
 * </ul>
 * <p>
 * 手动释放（使用按键释放层数）：
 * <ul>
 *   <li>伤害 = 攻击 × 0.15 × 层数</li>
 *   <li>伤害范围 = 1.5 + 层数 × 0.1 格</li>
 *   <li>击退 = 0.2 + 层数 × 0.03</li>
 *   <li>3层以下效能减半</li>
 *   <li>释放后进入40tick冷却</li>
 * </ul>
 * <p>
 * 关闭模式"原始脉冲"（无积攒状态下使用按键）：
 * <ul>
 *   <li>伤害 = 攻击 × 80%</li>
 *   <li>伤害范围 = 1.5 格</li>
 *   <li>击退 = 0.25</li>
 *   <li>消耗MP = 伤害的25%</li>
 *   <li>释放后进入30tick冷却</li>
 * </ul>
 */
public class MagicPowerSuperAttackSkill extends Skill {

    /** 最大层数 */
    public static final int MAX_STACK = 10;
    /** 释放后冷却（tick）- 开启模式 */
    public static final int USE_COOLDOWN = 40;
    /** 释放后冷却（tick）- 关闭模式(Raw Pulse) */
    public static final int RAW_COOLDOWN = 30;

    public MagicPowerSuperAttackSkill() {
        super("magic_power_super_attack", "Magic Power Super-Attack",
              new ResourceLocation("aldeto", "textures/gui/skills/magic_power_super_attack.png"),
              SkillType.ACTIVE, false, "Attack");
    }

    /**
     * In this class, the stack release spends no MP and Raw Pulse charges its own cost.
     */
    @Override public int getBaseCost() { return -1; }
    @Override public float getBaseExp() { return 40.0f; }
    @Override public float getGrowthRate() { return 1.55f; }
    @Override public float getDifficultyModifier() { return 1.25f; }
    @Override public float getTypeModifier() { return 1.0f; }
    @Override public float getBaseGain() { return 6.0f; }
    @Override public int getMaxLevel() { return 10; }

    @Override
    public String getDescription() {
        return "The ultimate evolution of magic-infused strikes. Each attack fuels a devastating " +
               "explosive release of pent-up magical power.";
    }

    /**
     * 获取MP消耗系数
     * 开启模式：0.2 per damage (Lv1) → 0.164 per damage (Lv10)
     * 公式：0.2 × (1 - 0.02 × (level - 1))
     */
    public float getMpCostPerDamage(int level) {
        // Falls 2% per level: 0.2 at level 1 and 0.2 × 0.82 = 0.164 at level 10.
        return 0.2f * (1.0f - 0.02f * (level - 1));
    }

    /**
     * 获取层数衰减间隔（tick）
     * Lv1: 40 → Lv10: 58
     * 公式：40 + 2 × (level - 1)
     */
    public int getStackDecayInterval(int level) {
        // Adds two ticks per level: 40 at level 1 and 58 at level 10.
        return 40 + 2 * (level - 1);
    }

    /**
     * 获取爆炸倍率：1.6 → 2.32
     * 公式：1.6 × (1 + 0.05 × (level - 1))
     */
    public float getBurstMultiplier(int level) {
        // Example: level 10 gives 1.6 × 1.45 = 2.32.
        return 1.6f * (1.0f + 0.05f * (level - 1));
    }

    @Override
    public int getCooldown(int level) {
        return USE_COOLDOWN;
    }

    /**
     * Mode 0 gets the 40-tick release cooldown, and any other mode gets the 30-tick Raw Pulse
     * cooldown. The counter the two use paths actually check is a separate one in the player data.
     */
    @Override
    public int getCooldown(int modeIndex, int level) {
        // 模式0使用释放冷却，其余使用原始脉冲冷却
        return modeIndex == 0 ? USE_COOLDOWN : RAW_COOLDOWN;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        if (player == null) return false;

        // The action chosen depends on the toggle flag in the player data, not on modeIndex.
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // 根据激活状态分支
        if (data.isSuperAttackActive()) {
            return useMagicRelease(player, instance);
        } else {
            return useRawPulse(player, instance);
        }
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data != null) {
            // 如果要激活，先关闭其他攻击技能
            if (active) {
                data.disableAllAttackEffects();
            }
            data.setSuperAttackActive(active);
            // 关闭时重置层数和衰减计数器
            if (!active) {
                // Deactivation discards stacks and the decay counter, so reactivation starts
                // empty.
                data.setSuperAttackStacks(0);
                data.setSuperAttackStackDecayTicks(0);
            }
        }
    }

    /**
     * Allowed at any level and in any state.
     */
    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        // 始终可以在技能列表中切换，无论等级和当前状态
        return true;
    }

    @Override
    public boolean isToggleActive(Player player, SkillInstance instance) {
        PlayerSpiderData data = SpiderCapability.get(player);
        return data != null && data.isSuperAttackActive();
    }

    /**
     * 开启模式 - 法力释放（使用层数）
     * <p>
     * 伤害范围 = 1.5 + 层数 × 0.1 格
     * 击退 = 0.2 + 层数 × 0.03
     * 伤害比例 = 0.15 × 层数（3层以下减半）
     */
    private boolean useMagicRelease(Player player, SkillInstance instance) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        int stack = data.getSuperAttackStacks();
        // With no stacks, the release fails before the cooldown check and nothing is spent.
        if (stack <= 0) return false;

        // 检查冷却
        if (data.getSuperAttackCooldown() > 0) {
            return false;
        }

        // 效能计算：3层以下减半
        float multiplier = 0.15f * stack;
        // Stacks below 3 get half the multiplier. Example: 2 stacks give 0.3 × 0.5 = 0.15, while
        // 10 stacks give 1.5.
        if (stack < 3) {
            multiplier *= 0.5f;
        }

        int level = instance != null ? instance.getLevel() : 1;

        // 伤害计算：伤害 = 攻击 × (0.15 × stack)
        float attackStat = data.getAttack();
        // Example: attack 20 with 10 stacks gives 30 damage, a radius of 2.5 blocks and knockback
        // of 0.5.
        float damage = attackStat * multiplier;

        // 伤害范围：1.5 + stack × 0.1
        float radius = 1.5f + stack * 0.10f;

        // 击退：0.2 + 层数 × 0.03
        float knockback = 0.2f + stack * 0.03f;

        // AoE 伤害
        dealAOEDamage(player, damage, radius, knockback);

        // 给予经验奖励
        if (instance != null) {
            // Example: 10 stacks give min(2.2, 3.0) = 2.2; times the base gain of 6 that is 13.2,
            // rounded to 13 experience. At least 1 is given.
            float releaseImpact = Math.min(1.0f + stack * 0.12f, 3.0f);
            int expGain = Math.max(1, Math.round(getBaseGain() * releaseImpact));
            instance.addExperience(expGain, player);
        }

        // 清空层数，进入冷却
        data.setSuperAttackStacks(0);
        // Stacks clear and the cooldown starts even if no entity was in range.
        data.setSuperAttackCooldown(USE_COOLDOWN);

        return true;
    }

    /**
     * 关闭模式 - 原始脉冲（无积攒状态下使用）
     */
    private boolean useRawPulse(Player player, SkillInstance instance) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // 检查冷却
        if (data.getSuperAttackCooldown() > 0) {
            return false;
        }

        int level = instance != null ? instance.getLevel() : 1;

        // 伤害计算：伤害 = 攻击 × 0.8
        float attackStat = data.getAttack();
        float rawPulseMultiplier = 0.8f;
        // Raw Pulse needs no stacks; its damage is a flat 80% of attack.
        float damage = attackStat * rawPulseMultiplier;

        // 伤害范围：1.5
        float radius = 1.5f;

        // 击退：0.25
        float knockback = 0.25f;

        // MP消耗：伤害的25%
        float mpCost = damage * 0.25f;
        // MP is checked and taken before any damage; on failure the player gets a notice and no
        // cooldown starts. Example: attack 21 gives 16.8 damage and a cost of 4.2, rounded up to 5
        // MP.
        if (!data.consumeMP((int) Math.ceil(mpCost))) {
            if (player instanceof ServerPlayer sp) {
                sp.m_240418_(Component.m_237113_("§cNot enough MP!"), true);
            }
            return false;
        }

        // AoE 伤害
        dealAOEDamage(player, damage, radius, knockback);

        // 给予较少经验
        if (instance != null) {
            float releaseImpact = 0.8f; // 基础0.8点
            // 0.8 × 6 = 4.8, rounded to 5 experience per pulse.
            int expGain = Math.max(1, Math.round(getBaseGain() * releaseImpact));
            instance.addExperience(expGain, player);
        }

        // 进入冷却（较短）
        data.setSuperAttackCooldown(RAW_COOLDOWN);

        return true;
    }

    /**
     * 对周围生物造成 AoE 伤害
     */
    private void dealAOEDamage(Player player, float damage, float radius, float knockback) {
        // Has no effect on the client side.
        if (player.m_9236_().f_46443_) return;

        // The search area is the player's bounding box grown by radius on every side. Because it
        // is a box rather than a sphere, targets near the corners can be farther than radius. Only
        // living entities other than the player that are alive and in the player's line of sight
        // are hit.
        List<LivingEntity> targets = player.m_9236_().m_6443_(
            LivingEntity.class,
            player.m_20191_().m_82400_(radius),
            e -> e != player && e.m_6084_() && player.m_142582_(e)
        );

        for (LivingEntity target : targets) {
            // 造成魔法伤害
            DamageSource magicSource =
                player.m_9236_().m_269111_().m_269104_(player, player);
            // A new damage source is built for each target, with the player passed as both entity
            // arguments.
            target.m_6469_(magicSource, damage);

            // 击退
            double dx = target.m_20185_() - player.m_20185_();
            double dz = target.m_20189_() - player.m_20189_();
            // The push is horizontal, away from the player and scaled to knockback, with a fixed
            // upward 0.1. A target straight above or below has distance 0 and is not pushed.
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > 0) {
                target.m_5997_(dx / dist * knockback, 0.1, dz / dist * knockback);
            }
        }
    }

    /**
     * 获取MP消耗（用于命中时扣除）
     */
    public static float getOnHitMpCost(float damage, int level) {
        // MP消耗系数
        float base = 0.2f * (1.0f - 0.02f * (level - 1));
        // Uses the same rate as getMpCostPerDamage but needs no instance. Example: 50 damage at
        // level 10 costs 50 × 0.164 = 8.2 MP.
        return damage * base;
    }

    /**
     * 计算命中经验增益（不经倍增）
     * 
     * @param damage 造成的伤害
     * @param stack 当前层数
     * @param targetMaxHP 目标最大HP
     * @return 经验增益值（未应用total倍增）
     */
    public static float calculateOnHitImpact(float damage, int stack, float targetMaxHP) {
        // 基础经验：0.6 + 伤害对数 × 0.4
        float logDamage = (float) Math.log10(damage + 1);
        // Example: 99 damage gives log10(100) = 2 and an impact of 1.4, and 5 stacks add 0.4 for
        // 1.8. The 3.5 cap applies before the cut, so against a target with 150 max HP, where 99
        // exceeds 75, the result is 1.8 × 0.7 = 1.26. Zero damage gives the 0.6 base.
        float impact = 0.6f + logDamage * 0.4f;
        
        // 层数加成：每层 × 0.08
        impact += stack * 0.08f;
        
        // 每次命中上限3.5点经验
        impact = Math.min(impact, 3.5f);
        
        // 伤害超过目标最大HP的50%时降低经验
        if (damage > targetMaxHP * 0.5f) {
            impact *= 0.7f;
        }
        
        return impact;
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Active Skill: Magic Power Super-Attack (Toggle + Use)",
            "",
            "Effect: Toggle ON → build stacks on hit, Use → release stacks",
            "  Toggle OFF → Raw Pulse (AoE without building stacks)",
            "",
            "While Toggle ON:",
            "  MP Cost: 0.2 × (1 - 2% × (Lv-1)) per damage dealt",
            "  On-hit: Build stacks, auto-burst at 10 stacks",
            "",
            "Magic Release (Use while ON):",
            "  Damage: Attack × (15% × stacks)",
            "  Radius: 1.5 + stacks × 0.1 blocks",
            "  Knockback: 0.2 + stacks × 0.03",
            "",
            "Raw Pulse (Use while OFF):",
            "  Damage: Attack × 80%",
            "  MP Cost: Damage × 25%",
            "  Radius: 1.5 blocks, Knockback: 0.25",
            "",
            "Stack Decay: 40 ticks at Lv1 → 58 at Lv10",
            "Use Cooldown: 40 ticks, Raw Pulse Cooldown: 30 ticks"
        );
    }
}
