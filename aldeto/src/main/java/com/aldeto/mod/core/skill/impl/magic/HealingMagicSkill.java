/*
 * Implements a three-mode healing spell that either heals the caster or the nearest living entity
 * within five blocks along the caster's line of sight, and shortens listed status effects on that
 * entity. The execute method checks the prerequisite skills and the per-mode cooldown, then passes
 * control to the base Skill and starts magic charging. The resolved cast arrives in
 * completeExecution, which spends resources, picks the target from the instance's sub-mode and
 * dispatches on the 1-based mode index. On success it starts that mode's cooldown and grants
 * experience. Mode numbers, costs, heal amounts and effect lists are kept in parallel switch
 * statements and arrays, so a change to one mode has to be repeated in each of them.
 */
package com.aldeto.mod.core.skill.impl.magic;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.EffectRegistry;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class HealingMagicSkill extends Skill {

    // Conditions shortened by Micro Treatment
    private static final MobEffect[] MICRO_EFFECTS = {
            MobEffects.f_19614_,
            EffectRegistry.SPIDER_POISON.get(),
            MobEffects.f_19597_,
            MobEffects.f_19613_,
            MobEffects.f_19612_,
            MobEffects.f_19599_
    };

    // Conditions shortened by Moderate Treatment and Full Restoration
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
     * Registers the skill with its id "healing_magic", which must match the key that execute and
     * the charge code use to look up this skill's own instance.
     */
    public HealingMagicSkill() {
        super("healing_magic",
                "Healing Magic",
                new ResourceLocation("aldeto", "textures/gui/skills/healing_magic.png"),
                SkillType.ACTIVE,
                false,
                "Magic");

        // Modes are added in order and referred to elsewhere by 1-based index (1 Micro, 2
        // Moderate, 3 Full), matching every switch in this class.
        addMode("Micro Treatment");
        addMode("Moderate Treatment");
        addMode("Full Restoration");

        // Each mode gets Self then Target, so sub-mode index 0 is Self; resolveTarget treats 0 as
        // self and any other value as a look-direction target.
        addSubMode(1, "Self");
        addSubMode(1, "Target");
        addSubMode(2, "Self");
        addSubMode(2, "Target");
        addSubMode(3, "Self");
        addSubMode(3, "Target");
    }

    @Override
    public boolean execute(Player player, SkillInstance skillInstance, int modeIndex) {
        // Without spider data there are no skills to check, so the cast is refused before any
        // message is sent.
        PlayerSpiderData spiderData = SpiderCapability.get(player);

        if (spiderData == null) {
            return false;
        }

        // The operation prerequisite counts as present if either operation skill instance exists
        // or the occultism skill is owned; the perception prerequisite accepts perception,
        // detection or that same occultism skill.
        boolean hasOperation = spiderData.getSkillInstance("magic_power_operation") != null
                || spiderData.getSkillInstance("precise_magic_power_operation") != null
                || spiderData.hasSkill("height_of_occultism");
        boolean hasPerception = spiderData.getSkillInstance("magic_power_perception") != null
                || spiderData.getSkillInstance("detection") != null
                || spiderData.hasSkill("height_of_occultism");

        // Both prerequisites are required, and a missing one stops the cast before any cooldown
        // check or resource use.
        if (!hasOperation || !hasPerception) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Healing Magic requires active Magic Power Operation and Magic Perception!")
                    .m_130940_(net.minecraft.ChatFormatting.RED), true);
            return false;
        }

        // Check skill-level cooldown
        SkillInstance thisInstance = spiderData.getSkillInstance("healing_magic");
        // The cooldown is read from the instance stored in spider data, not from the instance
        // passed in, and is tracked per mode, so mode 1 being on cooldown does not block mode 3.
        if (thisInstance != null && thisInstance.isOnCooldown(modeIndex)) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Healing Magic is on cooldown!")
                    .m_130940_(net.minecraft.ChatFormatting.RED), true);
            return false;
        }

        // Charging starts only after the base class accepts the cast, and only on a server player,
        // so a rejected cast never opens a charge.
        boolean result = super.execute(player, skillInstance, modeIndex);

        // Enter charging after cast
        if (result && player instanceof ServerPlayer sp) {
            startMagicCharge(sp, skillInstance, modeIndex);
        }

        return result;
    }

    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        // An unknown mode index counts as unlocked; with level 4, modes 1 and 2 are available and
        // mode 3 is not.
        return switch (modeIndex) {
            case 1 -> true;           // Micro Treatment — always available
            case 2 -> level >= 3;     // Moderate Treatment — level 3
            case 3 -> level >= 5;     // Full Restoration — level 5
            default -> true;
        };
    }

    @Override
    public int getCastingTime(int modeIndex, int level) {
        // Casting times are in ticks, so mode 2 takes 20 ticks (1 second) and mode 3 takes 40
        // ticks (2 seconds).
        return switch (modeIndex) {
            case 1 -> 0;
            case 2 -> 20;
            case 3 -> 40;
            default -> 0;
        };
    }

    @Override
    public int getCastingTime(int modeIndex, int subModeIndex, int level) {
        // The sub-mode does not change casting time, so Self and Target cast equally fast.
        return getCastingTime(modeIndex, level);
    }

    @Override
    public int minCastingTime(SkillInstance skillInstance, int modeIndex, int subModeIndex, net.minecraft.world.entity.LivingEntity caster) {
        // Returns a fixed two-tick floor whatever the instance, mode or caster.
        return 2;
    }

    @Override
    public int getCooldown(int modeIndex, int level) {
        // Values are in ticks at 20 per second, matching the inline seconds.
        return switch (modeIndex) {
            case 1 -> 20;    // 1 second
            case 2 -> 100;   // 5 seconds
            case 3 -> 160;   // 8 seconds
            default -> 20;
        };
    }

    @Override
    public int getMpCost(SkillInstance skillInstance, int modeIndex) {
        // A null instance is costed as level 1. For example, mode 1 at level 1 costs (300+40)*0.75
        // = 255, and mode 3 at level 5 costs (500+150)*0.75 = 487.5, truncated to 487.
        int skillLevel = skillInstance != null ? skillInstance.getLevel() : 1;
        return switch (modeIndex) {
            // The floor of 5 only matters for negative levels; at level 0 the lowest cost is mode
            // 1's 225.
            case 1 -> Math.max(5, (int) ((300 + skillLevel * 40) * 0.75f));
            case 2 -> Math.max(5, (int) ((350 + skillLevel * 35) * 0.75f));
            case 3 -> Math.max(5, (int) ((500 + skillLevel * 30) * 0.75f));
            default -> Math.max(5, (int) ((300 + skillLevel * 40) * 0.75f));
        };
    }

    @Override
    public int getBaseCost() { return -1; }

    @Override
    public float getBaseGain() { return 10.0f; }

    @Override
    public float getBaseExp() { return 80.0f; }

    @Override
    public float getGrowthRate() { return 1.5f; }

    @Override
    public float getDifficultyModifier() { return 1.2f; }

    @Override
    public float getTypeModifier() { return 1.2f; }

    @Override
    public boolean shouldClearActionBarOnCastComplete(int modeIndex) { return false; }

    @Override
    public boolean completeExecution(Player player, SkillInstance skillInstance, int modeIndex) {
        // Returns false when the player is missing or when the level check on the player's level
        // is true, before any resources are spent.
        if (player == null || player.m_9236_().m_5776_()) {
            return false;
        }

        PlayerSpiderData spiderData = SpiderCapability.get(player);
        if (spiderData == null) {
            return false;
        }

        // Resources are consumed before the target is resolved, so a Target cast that finds no
        // entity has still paid its cost.
        if (!super.consumeResources(player, skillInstance, modeIndex)) {
            return false;
        }

        Level level = player.m_9236_();
        int skillLevel = skillInstance != null ? skillInstance.getLevel() : 1;
        int magic = spiderData.getMagic();

        int subMode = skillInstance != null ? skillInstance.getSubModeIndex() : 0;
        // A null instance gives sub-mode 0, which resolves to the caster.
        LivingEntity target = resolveTarget(player, subMode, level);

        if (target == null) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_("No target found!")
                    .m_130940_(net.minecraft.ChatFormatting.RED), true);
            return false;
        }

        // Each execute method returns true once it runs, so success is false only for an unknown
        // mode index.
        boolean success = switch (modeIndex) {
            case 1 -> executeMicroTreatment(player, target, skillLevel, magic, skillInstance);
            case 2 -> executeModerateTreatment(player, target, skillLevel, magic, skillInstance);
            case 3 -> executeFullRestoration(player, target, skillLevel, magic, skillInstance);
            default -> false;
        };

        if (success) {
            // The cooldown is keyed by the same mode index that execute checks.
            skillInstance.startCooldown(getCooldown(modeIndex, skillLevel), modeIndex);

            // Experience is 10 * (1 + mode*0.25) before the title bonus: mode 1 gives 12.5,
            // rounded to 13, and mode 3 gives 17.5, rounded to 18, which becomes 19.8, rounded to
            // 20, with the title.
            int expReward = applyTitleBonus(
                    Math.round(getBaseGain() * (1.0f + modeIndex * 0.25f)),
                    player
            );

            if (skillInstance != null) {
                skillInstance.addExperience(expReward, player);
            }

            player.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                    "Healing Magic: " + getModeName(modeIndex) + " applied! (+"
                            + expReward + " EXP)"
            ).m_130940_(net.minecraft.ChatFormatting.GREEN), true);
        }

        return success;
    }

    private boolean executeMicroTreatment(Player player, LivingEntity target, int skillLevel, int magic, SkillInstance instance) {
        // At level 1 the base heal is (500+50)*0.75 = 412.5.
        float baseHeal = (500 + skillLevel * 50) * 0.75f;
        float chargedHeal = instance != null ? instance.getChargedTotalDamage() : 0.0f;
        // A positive charged total replaces the base heal rather than adding to it; zero or a
        // missing instance falls back to the formula.
        float healAmount = chargedHeal > 0 ? chargedHeal : baseHeal;

        // Heal the target (flagged as skill healing if target is a Player)
        healTarget(player, target, healAmount);

        // Reduce named effects by 20 seconds (400 ticks); if shorter, remove entirely
        for (MobEffect effect : MICRO_EFFECTS) {
            reduceEffectDuration(target, effect, 400);
        }

        // Plays a sound at the target's position at volume 0.5 and pitch 1.5; the higher modes use
        // louder, lower settings.
        target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11912_, SoundSource.PLAYERS, 0.5f, 1.5f);

        return true;
    }

    private boolean executeModerateTreatment(Player player, LivingEntity target, int skillLevel, int magic, SkillInstance instance) {
        // At level 3 the base heal is (600+120)*0.75 = 540.
        float baseHeal = (600 + skillLevel * 40) * 0.75f;
        float chargedHeal = instance != null ? instance.getChargedTotalDamage() : 0.0f;
        float healAmount = chargedHeal > 0 ? chargedHeal : baseHeal;

        healTarget(player, target, healAmount);

        // Reduce all 12 effects by 60 seconds (1200 ticks); if shorter, remove entirely
        for (MobEffect effect : FULL_EFFECTS) {
            reduceEffectDuration(target, effect, 1200);
        }

        // Reduce rottedHP
        float rotReduction = (200 + skillLevel * 15) * 0.75f;
        reduceRottedHP(target, rotReduction);

        target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11912_, SoundSource.PLAYERS, 0.7f, 1.2f);

        return true;
    }

    private boolean executeFullRestoration(Player player, LivingEntity target, int skillLevel, int magic, SkillInstance instance) {
        // At level 5 the base heal is (800+250)*0.75 = 787.5, matching getBaseDamageForCharge for
        // mode 3.
        float baseHeal = (800 + skillLevel * 50) * 0.75f;
        float chargedHeal = instance != null ? instance.getChargedTotalDamage() : 0.0f;
        float healAmount = chargedHeal > 0 ? chargedHeal : baseHeal;

        healTarget(player, target, healAmount);

        // Reduce all 12 effects by 5 minutes (6000 ticks); if shorter, remove entirely
        for (MobEffect effect : FULL_EFFECTS) {
            reduceEffectDuration(target, effect, 6000);
        }

        // Regeneration I — 5 seconds
        target.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 0, false, false));

        // Reduce rottedHP
        float rotReduction = (350 + skillLevel * 20) * 0.75f;
        reduceRottedHP(target, rotReduction);

        target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11912_, SoundSource.PLAYERS, 1.0f, 1.0f);

        return true;
    }

    /**
     * Heals the target. For Player targets with spider data, the heal is flagged as coming from a skill.
     * Otherwise, heals normally.
     */
    private void healTarget(Player player, LivingEntity target, float healAmount) {
        // Only a player target with spider data gets the flag; other players and non-player
        // entities take the plain heal.
        if (target instanceof Player targetPlayer) {
            PlayerSpiderData targetSpiderData = SpiderCapability.get(targetPlayer);
            if (targetSpiderData != null) {
                // Mark this heal as skill healing while it is applied
                targetSpiderData.setHealingFromSkill(true);
                targetPlayer.m_5634_(healAmount);
                targetSpiderData.setHealingFromSkill(false);
            } else {
                target.m_5634_(healAmount);
            }
        } else {
            target.m_5634_(healAmount);
        }
    }

    private void reduceRottedHP(LivingEntity target, float amount) {
        // Players are read through the spider capability and other entities through the mob
        // capability, and an entity without the capability is left unchanged.
        if (target instanceof Player player) {
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                // The result is clamped at zero, so rottedHP of 100 reduced by 183.75 becomes 0,
                // never negative.
                data.setRottedHP(Math.max(0.0f, data.getRottedHP() - amount));
            });
        } else {
            com.aldeto.mod.core.entity.MobCapability.get(target).ifPresent(data -> {
                data.setRottedHP(Math.max(0.0f, data.getRottedHP() - amount));
            });
        }
    }

    /**
     * Reduces the duration of a named potion effect on the target.
     * If the remaining duration is longer than {@code reduceBy} ticks, it is shortened by {@code reduceBy} ticks.
     * If the remaining duration is shorter than (or equal to) {@code reduceBy}, the effect is removed.
     */
    private void reduceEffectDuration(LivingEntity target, MobEffect effect, int reduceBy) {
        // An effect the target does not have is skipped.
        MobEffectInstance inst = target.m_21124_(effect);
        if (inst == null) {
            return;
        }
        int remaining = inst.m_19557_();
        if (remaining > reduceBy) {
            // The old effect is removed and a new one added with remaining minus reduceBy, keeping
            // the old amplifier and both flags; for example, 500 ticks reduced by 400 leaves 100,
            // while exactly 400 removes the effect.
            target.m_21195_(effect);
            target.m_7292_(new MobEffectInstance(effect, remaining - reduceBy,
                    inst.m_19564_(), inst.m_19571_(), inst.m_19572_()));
        } else {
            target.m_21195_(effect);
        }
    }

    private LivingEntity resolveTarget(Player player, int subMode, Level level) {
        // Sub-mode 0 returns the caster without a range check; every other sub-mode uses the ray
        // search.
        if (subMode == 0) {
            return player;
        } else {
            Vec3 eyePos = player.m_20299_(1.0f);
            Vec3 lookVec = player.m_20252_(1.0f);
            // The ray runs 5 blocks from the eye position along the look vector.
            Vec3 targetVec = eyePos.m_82549_(lookVec.m_82490_(5.0));
            // Only entities inside the segment's box, widened by 1.0, are collected as candidates
            // before the finer test.
            net.minecraft.world.phys.AABB rayAABB =
                    new net.minecraft.world.phys.AABB(eyePos, targetVec).m_82400_(1.0);

            LivingEntity closest = null;
            double closestDist = Double.MAX_VALUE;

            // Candidates must pass the entity check, must not be the caster and must be a
            // LivingEntity, which makes the cast below valid.
            for (net.minecraft.world.entity.Entity entity : level.m_6443_(
                    net.minecraft.world.entity.Entity.class, rayAABB,
                    e -> e.m_6084_() && e != player && e instanceof LivingEntity)) {

                // Each box is widened by 0.3 before the ray is clipped against it, so near misses
                // still hit.
                net.minecraft.world.phys.AABB entityBB =
                        entity.m_20191_().m_82400_(0.3);
                java.util.Optional<Vec3> hit = entityBB.m_82371_(eyePos, targetVec);
                if (hit.isPresent()) {
                    // The candidate whose hit point is closest to the eye is kept; if nothing is
                    // hit, null is returned and completeExecution reports no target.
                    double dist = eyePos.m_82557_(hit.get());
                    if (dist < closestDist) {
                        closestDist = dist;
                        closest = (LivingEntity) entity;
                    }
                }
            }
            return closest;
        }
    }

    /**
     * Names match the mode order set up in the constructor and are used only in the success
     * message.
     */
    private String getModeName(int modeIndex) {
        return switch (modeIndex) {
            case 1 -> "Micro Treatment";
            case 2 -> "Moderate Treatment";
            case 3 -> "Full Restoration";
            default -> "Unknown";
        };
    }

    protected int applyTitleBonus(int baseExp, Player player) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) {
            return baseExp;
        }

        // Bonuses add to a base of 1.0, so the single title raises experience to 1.1 times the
        // base before rounding.
        float bonus = 1.0f;

        // Ruler of Wisdom — +10% EXP
        if (data.hasTitle("Ruler of Wisdom")) {
            bonus += 0.10f;
        }

        return Math.round(baseExp * bonus);
    }

    @Override
    public String getDescription() {
        // Plain summary text only; the numbers in getBehavior below have to be kept in step with
        // the code by hand.
        return "Healing magic skill with 3 modes: minor cure, moderate healing, and full restoration.";
    }

    @Override
    public List<String> getBehavior() {
        // The formulas listed here mirror getMpCost, the execute methods and getCooldown, and none
        // of the code reads them.
        return List.of(
                "Healing magic skill with 3 modes",
                "  Requires: Magic Power Operation + Magic Perception (or Detection)",
                "",
                "Each mode has sub-modes: Self and Target (5 block range)",
                "",
                "Mode 1 - Micro Treatment: Instant minor heal",
                "  MP Cost: (300 + level * 40) * 0.75",
                "  Heal: (500 + level * 50) * 0.75",
                "  Reduces duration of: Poison, Spider Poison, Slowness, Weakness, Hunger, Mining Fatigue",
                "  Reduction: 400 ticks (20s) — if longer, reduced by 20s; if shorter, cleared",
                "  Cooldown: 1 second",
                "  Level required: 1",
                "",
                "Mode 2 - Moderate Treatment: Stronger heal with rottedHP recovery",
                "  MP Cost: (350 + level * 35) * 0.75",
                "  Casting time: 1 second",
                "  Heal: (600 + level * 40) * 0.75",
                "  Reduces duration of: All 12 status conditions",
                "  Reduction: 1200 ticks (60s) — if longer, reduced by 60s; if shorter, cleared",
                "  RottedHP reduced by: (200 + level * 15) * 0.75",
                "  Cooldown: 5 seconds",
                "  Level required: 3",
                "",
                "Mode 3 - Full Restoration: Powerful heal with Regeneration",
                "  MP Cost: (500 + level * 30) * 0.75",
                "  Casting time: 2 seconds",
                "  Heal: (800 + level * 50) * 0.75",
                "  Reduces duration of: All 12 status conditions + Regeneration I (5s)",
                "  Reduction: 6000 ticks (5m) — if longer, reduced by 5m; if shorter, cleared",
                "  RottedHP reduced by: (350 + level * 20) * 0.75",
                "  Cooldown: 8 seconds",
                "  Level required: 5",
                "",
                "Charge System (requires Magic Power Operation or Precise):",
                "  • Hold right-click with empty hands after casting to pour MP for bonus healing",
                "  • Tier 1: 1% Magic/sec, 10% Magic max cap",
                "  • Tier 2: Configurable rate, Level x 10% x Magic max cap",
                "  • Out of MP: charge stops and healing is finalized immediately",
                "",
                "Title Bonus: +10% EXP (Ruler of Wisdom)"
        );
    }

    @Override
    public boolean supportsCharging() { return true; }

    @Override
    public float getBaseDamageForCharge(SkillInstance skillInstance, int modeIndex) {
        int skillLevel = skillInstance != null ? skillInstance.getLevel() : 1;
        return switch (modeIndex) {
            // Matches each mode's base heal formula, so charging starts from the same value the
            // uncharged heal would use.
            case 1 -> (500.0f + skillLevel * 50.0f) * 0.75f;
            case 2 -> (600.0f + skillLevel * 40.0f) * 0.75f;
            case 3 -> (800.0f + skillLevel * 50.0f) * 0.75f;
            default -> (500.0f + skillLevel * 50.0f) * 0.75f;
        };
    }

    @Override
    public int getBaseMpCostForCharge(SkillInstance skillInstance, int modeIndex) {
        // Charging is priced from the same MP cost formula as the cast itself.
        return getMpCost(skillInstance, modeIndex);
    }
}
