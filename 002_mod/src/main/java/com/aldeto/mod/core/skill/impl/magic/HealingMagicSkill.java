/*
 * Defines an active magic skill with three modes. Each mode heals a living entity and shortens
 * listed status effects, and the upper two also lower a rotted-HP value kept in player or mob
 * capability data. execute checks the caster's prerequisite skills and the per-mode cooldown
 * before handing off to the Skill base class. completeExecution later spends resources, picks
 * either the caster or the nearest entity along the line of sight, and runs the chosen mode's
 * routine. Mode numbers 1 to 3 key every per-mode switch here (unlock level, casting time,
 * cooldown, MP cost, name), with a fallback for any other index, and a successful cast starts that
 * mode's cooldown and awards experience.
 */
package com.aldeto.mod.core.skill.impl.magic;

import com.aldeto.mod.core.entity.MobCapability;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.EffectRegistry;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class HealingMagicSkill extends Skill {
    // 微治疗缩短时长的效果（6 种）
    private static final MobEffect[] MICRO_EFFECTS = {
        MobEffects.f_19614_,
        EffectRegistry.SPIDER_POISON.get(),
        MobEffects.f_19597_,
        MobEffects.f_19613_,
        MobEffects.f_19612_,
        MobEffects.f_19599_
    };

    // 中度治疗与完全恢复缩短时长的效果（12 种）
    private static final MobEffect[] FULL_EFFECTS = {
        EffectRegistry.PARALYSIS.get(),
        EffectRegistry.SPIDER_POISON.get(),
        MobEffects.f_19614_,
        MobEffects.f_19615_,
        MobEffects.f_19597_,
        MobEffects.f_19599_,
        MobEffects.f_19610_,
        MobEffects.f_216964_,
        MobEffects.f_19612_,
        MobEffects.f_19613_,
        MobEffects.f_19604_,
        MobEffects.f_19602_
    };

    /**
     * Registers modes 1 to 3 and gives each a Self and a Target sub-mode; addSubMode takes the
     * same 1-based mode numbers that every switch below matches on.
     */
    public HealingMagicSkill() {
        super("healing_magic", "Healing Magic",
              new ResourceLocation("aldeto", "textures/gui/skills/healing_magic.png"),
              SkillType.ACTIVE, false, "Magic");

        addMode("Micro Treatment");  // 模式1：微治疗
        addMode("Moderate Treatment"); // 模式2：中度治疗
        addMode("Full Restoration"); // 模式3：完全恢复

        addSubMode(1, "Self");
        addSubMode(1, "Target");
        addSubMode(2, "Self");
        addSubMode(2, "Target");
        addSubMode(3, "Self");
        addSubMode(3, "Target");
    }

    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // 检查前置技能：魔力操控 或 精密魔力操控 或 深渊魔法的极致
        boolean hasOperation = data.getSkillInstance("magic_power_operation") != null
                            || data.getSkillInstance("precise_magic_power_operation") != null
                            || data.hasSkill("height_of_occultism");
        // 检查前置技能：魔力感知 或 侦测
        boolean hasPerception = data.getSkillInstance("magic_power_perception") != null
                            || data.getSkillInstance("detection") != null
                            || data.hasSkill("height_of_occultism");

        // The operation check passes with either of two skill instances and the perception check
        // with either of two others, while height_of_occultism satisfies both through hasSkill
        // alone; failing either sends a red message and stops before the cooldown check.
        if (!hasOperation || !hasPerception) {
            player.m_5661_(Component.m_237113_("Healing Magic requires active Magic Power Operation and Magic Perception!")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }

        // The cooldown is read from the caster's own healing_magic instance in the spider data,
        // not from the instance argument; if that instance is absent, no cooldown check happens.
        SkillInstance thisInstance = data.getSkillInstance("healing_magic");
        if (thisInstance != null && thisInstance.isOnCooldown(modeIndex)) {
            player.m_5661_(Component.m_237113_("Healing Magic is on cooldown!")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }

        // The base class takes over only after both checks pass; healing, effect changes and
        // experience happen later in completeExecution.
        return super.execute(player, instance, modeIndex);
    }

    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        // Mode 2 needs level 3 and mode 3 needs level 5, while mode 1 and unknown indices are
        // always unlocked; at level 4, for example, modes 1 and 2 are available.
        return switch (modeIndex) {
            case 1 -> true;
            case 2 -> level >= 3;
            case 3 -> level >= 5;
            default -> true;
        };
    }

    @Override
    public int getCastingTime(int modeIndex, int level) {
        // Casting time in ticks grows with the mode (0, 20, 40) and ignores level.
        return switch (modeIndex) {
            case 1 -> 0;
            case 2 -> 20;
            case 3 -> 40;
            default -> 0;
        };
    }

    @Override
    public int getCastingTime(int modeIndex, int subModeIndex, int level) {
        // The sub-mode is ignored, so Self and Target casts of a mode take the same time.
        return getCastingTime(modeIndex, level);
    }

    @Override
    public int minCastingTime(SkillInstance instance, int modeIndex, int subModeIndex, LivingEntity caster) {
        // Always 2, whatever the instance, mode, sub-mode or caster.
        return 2;
    }

    @Override
    public int getCooldown(int modeIndex, int level) {
        // Cooldown ticks per mode, passed to startCooldown after a successful cast; level does not
        // change it.
        return switch (modeIndex) {
            case 1 -> 20;
            case 2 -> 100;
            case 3 -> 160;
            default -> 20;
        };
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // Unscaled MP cost per mode; the player overload below passes it to getScaledMpCostT1.
        return switch (modeIndex) {
            case 1 -> 5;
            case 2 -> 12;
            case 3 -> 25;
            default -> 5;
        };
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex, Player player) {
        // With no player or no spider data the unscaled cost is returned; otherwise the caster's
        // magic stat goes to getScaledMpCostT1 with the base cost.
        if (player == null) return getMpCost(instance, modeIndex);
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return getMpCost(instance, modeIndex);
        int magic = data.getMagic();
        int baseCost = getMpCost(instance, modeIndex);
        return getScaledMpCostT1(baseCost, magic);
    }

    /**
     * Fixed values that do not depend on mode, level or caster.
     */
    @Override
    public int getBaseCost() {
        return 400;
    }

    @Override
    public float getBaseGain() {
        return 10f;
    }

    @Override
    public float getBaseExp() {
        return 80f;
    }

    @Override
    public float getGrowthRate() {
        return 1.5f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.2f;
    }

    @Override
    public float getTypeModifier() {
        return 1.2f;
    }

    @Override
    public boolean shouldClearActionBarOnCastComplete(int modeIndex) {
        return false;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Returns false before anything is spent when player is null or the level's m_5776_ check
        // is true.
        if (player == null || player.m_9236_().m_5776_()) return false;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // Resources are spent before the target is resolved, so a Target cast with nothing in
        // sight still pays and then returns false with no cooldown or experience.
        if (!super.consumeResources(player, instance, modeIndex)) return false;

        Level level = player.m_9236_();
        // Without an instance the cast uses level 1 and sub-mode 0, which resolveTarget treats as
        // the caster.
        int skillLevel = instance != null ? instance.getLevel() : 1;
        int magic = data.getMagic();
        int subMode = instance != null ? instance.getSubModeIndex() : 0;

        LivingEntity target = resolveTarget(player, subMode, level);
        if (target == null) {
            player.m_5661_(Component.m_237113_("No target found!")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }

        // An index outside 1 to 3 yields false, so no cooldown or experience follows even though
        // resources were already consumed.
        boolean success = switch (modeIndex) {
            case 1 -> executeMicroTreatment(player, target, skillLevel, magic);
            case 2 -> executeModerateTreatment(player, target, skillLevel, magic);
            case 3 -> executeFullRestoration(player, target, skillLevel, magic);
            default -> false;
        };

        if (success) {
            if (instance != null) {
                // The cooldown is started under modeIndex, the same key execute passes to
                // isOnCooldown.
                instance.startCooldown(getCooldown(modeIndex, skillLevel), modeIndex);
            }
            // Base gain 10 is scaled by 1 + 0.25 per mode and rounded: mode 1 gives 12.5 → 13,
            // mode 2 gives 15, mode 3 gives 17.5 → 18, before the title bonus.
            int expReward = applyTitleBonus(Math.round(getBaseGain() * (1f + modeIndex * 0.25f)), player);
            if (instance != null) {
                instance.addExperience(expReward, player);
            }
            player.m_5661_(Component.m_237113_("Healing Magic: " + getModeName(modeIndex) + " applied! (+" + expReward + " EXP)")
                    .m_130940_(ChatFormatting.GREEN), true);
        }

        return success;
    }

    /**
     * 模式1：微治疗
     * - 恢复生命值：(10 + 等级*2) * 魔力/300
     * - 6 种效果各缩短 400 ticks(20秒)；剩余不足则直接清除
     * - 不恢复 rottedHP
     */
    private boolean executeMicroTreatment(Player player, LivingEntity target, int skillLevel, int magic) {
        // 基础治疗量：10 + 等级*2，受魔力影响
        float healAmount = getScaledDamageT1(10 + skillLevel * 2, magic);

        // At level 3 the base amount is 10 + 6 = 16, which getScaledDamageT1 then adjusts by the
        // caster's magic.
        healTarget(player, target, healAmount);

        // -400ticks(20秒)：剩余更长→减少20秒，否则→清除
        final int microReduction = 400; // 20秒 = 400 ticks
        // Each of the six listed effects present on the target loses 400 ticks or is removed;
        // effects it does not have are skipped.
        for (MobEffect effect : MICRO_EFFECTS) {
            reduceEffectDuration(target, effect, microReduction);
        }

        // 播放治疗音效
        target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11912_, SoundSource.PLAYERS, 0.5f, 1.5f);

        // Always reports success once a target exists, even if nothing needed healing.
        return true;
    }

    /**
     * 模式2：中度治疗
     * - 恢复生命值：(25 + 等级*5) * 魔力/300
     * - 12 种效果各缩短 1200 ticks(60秒)；剩余不足则直接清除
     * - 降低 rottedHP：(10 + 等级*3) * 魔力/300
     */
    private boolean executeModerateTreatment(Player player, LivingEntity target, int skillLevel, int magic) {
        // 基础治疗量：25 + 等级*5，受魔力影响
        float healAmount = getScaledDamageT1(25 + skillLevel * 5, magic);

        // At level 3 the base amount is 25 + 15 = 40 before magic scaling.
        healTarget(player, target, healAmount);

        // -1200ticks(60秒)：剩余更长→减少60秒，否则→清除
        final int moderateReduction = 1200; // 60秒 = 1200 ticks
        // Uses the 12-entry list, which contains all six micro effects plus six more.
        for (MobEffect effect : FULL_EFFECTS) {
            reduceEffectDuration(target, effect, moderateReduction);
        }

        // 降低rottedHP：(10 + 等级*3) * magic/300
        float rotReduction = getScaledDamageT1(10 + skillLevel * 3, magic);
        // At level 3 the base reduction is 10 + 9 = 19 before scaling; reduceRottedHP floors the
        // result at zero.
        reduceRottedHP(target, rotReduction);

        // 播放中度治疗音效
        target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11912_, SoundSource.PLAYERS, 0.7f, 1.2f);

        return true;
    }

    /**
     * 模式3：完全恢复
     * - 恢复生命值：(50 + 等级*10) * 魔力/300
     * - 12 种效果各缩短 6000 ticks(5分钟)；剩余不足则直接清除
     * - 赋予生命恢复I效果，持续5秒(100 ticks)
     * - 降低 rottedHP：(20 + 等级*5) * 魔力/300
     */
    private boolean executeFullRestoration(Player player, LivingEntity target, int skillLevel, int magic) {
        // 基础治疗量：50 + 等级*10，受魔力影响
        float healAmount = getScaledDamageT1(50 + skillLevel * 10, magic);

        // At level 5 the base amount is 50 + 50 = 100 before magic scaling.
        healTarget(player, target, healAmount);

        // -6000ticks(5分钟)：剩余更长→减少5分钟，否则→清除
        for (MobEffect effect : FULL_EFFECTS) {
            // Effects with 6000 ticks or fewer left are removed outright; longer ones keep the
            // excess.
            reduceEffectDuration(target, effect, 6000);
        }

        // 赋予生命恢复I，持续5秒
        target.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 0, false, false));

        // 降低rottedHP：(20 + 等级*5) * magic/300
        float rotReduction = getScaledDamageT1(20 + skillLevel * 5, magic);
        // At level 5 the base reduction is 20 + 25 = 45 before magic scaling.
        reduceRottedHP(target, rotReduction);

        // 播放完全恢复音效
        target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11912_, SoundSource.PLAYERS, 1.0f, 1.0f);

        // Always true; mode 3 differs from mode 2 only in amounts, reduction length and the added
        // effect.
        return true;
    }

    /**
     * 治疗目标；玩家目标在治疗期间标记为技能治疗
     */
    private void healTarget(Player player, LivingEntity target, float healAmount) {
        // Only a player with spider data gets the healing flag; other players and non-player
        // entities take the heal call directly.
        if (target instanceof Player targetPlayer) {
            PlayerSpiderData data = SpiderCapability.get(targetPlayer);
            if (data != null) {
                // The flag is true only for the duration of m_5634_, so code that reads it during
                // that call sees healing from a skill, and it is reset straight after.
                data.setHealingFromSkill(true);
                targetPlayer.m_5634_(healAmount);
                data.setHealingFromSkill(false);
            } else {
                target.m_5634_(healAmount);
            }
        } else {
            target.m_5634_(healAmount);
        }
    }

    /**
     * 降低目标的rottedHP（最低为0）
     */
    private void reduceRottedHP(LivingEntity target, float amount) {
        // Players go through SpiderCapability and other entities through MobCapability; if the
        // capability is absent nothing changes. Rotted HP 5 with amount 8 becomes 0, not -3.
        if (target instanceof Player player) {
            SpiderCapability.getSpiderData(player).ifPresent(d ->
                d.setRottedHP(Math.max(0f, d.getRottedHP() - amount)));
        } else {
            MobCapability.get(target).ifPresent(d ->
                d.setRottedHP(Math.max(0f, d.getRottedHP() - amount)));
        }
    }

    /**
     * 缩短效果时长
     * 若剩余持续时间 > reductionTicks → 移除后以减少后的时长重新添加
     * 若剩余持续时间 ≤ reductionTicks → 直接移除
     */
    private void reduceEffectDuration(LivingEntity target, MobEffect effect, int reductionTicks) {
        // An effect the target does not have is left alone.
        MobEffectInstance inst = target.m_21124_(effect);
        if (inst == null) return;
        int remaining = inst.m_19557_();

        // The comparison is strict: 1000 remaining with 400 reduction re-adds the effect at 600,
        // while exactly 400 remaining removes it.
        if (remaining > reductionTicks) {
            // 减少指定时间：先移除，再以剩余时长重新添加
            target.m_21195_(effect);
            // The new instance copies the amplifier and both flags from the old one, so only the
            // duration changes.
            target.m_7292_(new MobEffectInstance(effect, remaining - reductionTicks, inst.m_19564_(), inst.m_19571_(), inst.m_19572_()));
        } else {
            // 剩余时长不足 → 直接移除
            target.m_21195_(effect);
        }
    }

    /**
     * 子模式解析：0 为自身，否则取视线 5 格内最近的生物
     */
    private LivingEntity resolveTarget(Player player, int subMode, Level level) {
        // Sub-mode 0 means the caster; any other value searches along the line of sight and may
        // return null.
        if (subMode == 0) {
            return player;
        }

        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 lookVec = player.m_20252_(1.0f);
        // The end point lies 5 blocks from the eye along the look vector, which bounds the Target
        // range.
        Vec3 targetVec = eyePos.m_82549_(lookVec.m_82490_(5.0));

        // The segment's box grown by 1 on every side is only a coarse prefilter; the exact hit
        // test happens per entity below.
        AABB rayAABB = new AABB(eyePos, targetVec).m_82400_(1.0);
        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;

        for (Entity entity : level.m_6443_(Entity.class, rayAABB,
                e -> e.m_6084_() && e != player && e instanceof LivingEntity)) {
            // Each candidate's box is grown by 0.3, so near misses still count, but the hit must
            // fall on the segment between eye and end point.
            AABB entityBB = entity.m_20191_().m_82400_(0.3);
            Optional<Vec3> hit = entityBB.m_82371_(eyePos, targetVec);
            if (hit.isPresent()) {
                // The entity whose box is entered first wins; the strict comparison keeps the
                // earlier entity on ties, and null is returned if none is hit.
                double dist = eyePos.m_82557_(hit.get());
                if (dist < closestDist) {
                    closestDist = dist;
                    closest = (LivingEntity) entity;
                }
            }
        }

        return closest;
    }

    /**
     * Only used for the success message; the names match the ones registered with addMode.
     */
    private String getModeName(int modeIndex) {
        return switch (modeIndex) {
            case 1 -> "Micro Treatment";
            case 2 -> "Moderate Treatment";
            case 3 -> "Full Restoration";
            default -> "Unknown";
        };
    }

    /**
     * Scales experience by 1.1 when the title is held; with no spider data the amount passes
     * through unchanged.
     */
    protected int applyTitleBonus(int baseExp, Player player) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return baseExp;
        float bonus = 1.0f;
        // For example, the mode 1 reward 13 × 1.1 = 14.3 rounds to 14.
        if (data.hasTitle("Ruler of Wisdom")) bonus += 0.1f;  // 称号加成 +10%
        return Math.round(baseExp * bonus);
    }

    @Override
    public String getDescription() {
        return "Healing magic skill with 3 modes: minor cure, moderate healing, and full restoration.";
    }

    @Override
    public List<String> getBehavior() {
        // Display text only; nothing here is read by the code, so changing the switches above does
        // not update these lines.
        return List.of(
            "Healing magic skill with 3 modes",
            "  Requires: Magic Power Operation + Magic Perception (or Detection)",
            "",
            "Each mode has sub-modes: Self and Target (5 block range)",
            "",
            "Mode 1 - Micro Treatment: Instant minor heal",
            "  MP Cost: (5) * Magic/300",
            "  Heal: (10 + level * 2) * Magic/300",
            "  Reduces duration of: Poison, Spider Poison, Slowness, Weakness, Hunger, Mining Fatigue",
            "  Reduction: 400 ticks (20s) — if longer, reduced by 20s; if shorter, cleared",
            "  Cooldown: 1 second",
            "  Level required: 1",
            "",
            "Mode 2 - Moderate Treatment: Stronger heal with rottedHP recovery",
            "  MP Cost: (12) * Magic/300",
            "  Casting time: 1 second",
            "  Heal: (25 + level * 5) * Magic/300",
            "  Reduces duration of: All 12 status conditions",
            "  Reduction: 1200 ticks (60s) — if longer, reduced by 60s; if shorter, cleared",
            "  RottedHP reduced by: (10 + level * 3) * Magic/300",
            "  Cooldown: 5 seconds",
            "  Level required: 3",
            "",
            "Mode 3 - Full Restoration: Powerful heal with Regeneration",
            "  MP Cost: (25) * Magic/300",
            "  Casting time: 2 seconds",
            "  Heal: (50 + level * 10) * Magic/300",
            "  Reduces duration of: All 12 status conditions + Regeneration I (5s)",
            "  Reduction: 6000 ticks (5m) — if longer, reduced by 5m; if shorter, cleared",
            "  RottedHP reduced by: (20 + level * 5) * Magic/300",
            "  Cooldown: 8 seconds",
            "  Level required: 5",
            "",
            "Title Bonus: +10% EXP (Ruler of Wisdom)"
        );
    }
}
