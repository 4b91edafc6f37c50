/*
 * Runs the three-mode recovery spell that heals either the caster or a living entity in front of
 * them. A cast goes through execute, which checks prerequisite skills and the per-mode cooldown,
 * defers to the base class and then starts a magic charge; completeExecution later spends the
 * resources, resolves the target from the sub-mode and runs the mode's heal. Heal size comes from
 * the skill level unless the instance holds a positive charged total, which replaces it. Full
 * Recovery also strips listed effects and adds Regeneration. A server-side tick promotes the skill
 * to healing_magic once it is at max level with full experience.
 */
package com.aldeto.mod.core.skill.impl.magic;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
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

/**
 * First magic-mode skill. 3 modes: Minor Recovery, Moderate Recovery, Full Recovery.
 * Each mode supports Self/Target sub-mode (5 block range).
 * <p>
 * Requirements: Magic Power Operation + Magic Perception (or Detection).
 * Evolves to Healing Magic at max level.
 */
public class RecoveryMagicSkill extends Skill {

    /**
     * Six effects that also open both longer lists below, in the same order.
     */
    private static final MobEffect[] MINOR_EFFECTS = {
            MobEffects.f_19614_, MobEffects.f_19597_, MobEffects.f_19613_,
            MobEffects.f_19612_, MobEffects.f_19599_, MobEffects.f_19604_
    };

    /**
     * The six minor entries plus three more.
     */
    private static final MobEffect[] MODERATE_EFFECTS = {
            MobEffects.f_19614_, MobEffects.f_19597_, MobEffects.f_19613_,
            MobEffects.f_19612_, MobEffects.f_19599_, MobEffects.f_19604_,
            MobEffects.f_19610_, MobEffects.f_216964_, MobEffects.f_19602_
    };

    // Effects removed by Full Recovery (entries in INTENTIONALLY_LEAVE are skipped)
    private static final MobEffect[] FULL_CLEANSE_EFFECTS = {
            MobEffects.f_19614_, MobEffects.f_19597_, MobEffects.f_19613_,
            MobEffects.f_19612_, MobEffects.f_19599_, MobEffects.f_19604_,
            MobEffects.f_19610_, MobEffects.f_216964_, MobEffects.f_19602_,
            MobEffects.f_19597_, MobEffects.f_19613_
    };

    // Effects that are never removed by the cleanse
    private static final MobEffect[] INTENTIONALLY_LEAVE = {
            MobEffects.f_19615_,
            MobEffects.f_19614_
    };

    /**
     * The id passed here is the one onTick and execute use to look up this skill's own instance in
     * the player data.
     */
    public RecoveryMagicSkill() {
        super("recovery_magic", "Recovery Magic",
                new ResourceLocation("aldeto", "textures/gui/skills/recovery_magic.png"), SkillType.ACTIVE, false, "Magic");

        // Mode indices start at 1, and every switch in this class treats 1, 2 and 3 as Minor,
        // Moderate and Full.
        addMode("Minor Recovery");       // mode 1
        addMode("Moderate Recovery");    // mode 2
        addMode("Full Recovery");        // mode 3

        // Sub-modes: 0=Self, 1=Target (5 block range)
        addSubMode(1, "Self");
        // Each mode gets the same pair, so Self is sub-mode 0 and Target is sub-mode 1;
        // resolveTarget only tests for 0, so any non-zero index means Target.
        addSubMode(1, "Target");
        addSubMode(2, "Self");
        addSubMode(2, "Target");
        addSubMode(3, "Self");
        addSubMode(3, "Target");
    }

    /**
     * Gatekeeper for a cast; it reports failures on the action bar and returns false before the
     * base class is reached.
     */
    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        // Without spider data no prerequisite or cooldown can be checked, so the cast is refused.
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // Requirements: Magic Power Operation + Magic Perception (Detection or Height of Occultism also count)
        boolean hasOperation = data.getSkillInstance("magic_power_operation") != null
                            || data.getSkillInstance("precise_magic_power_operation") != null
                            || data.hasSkill("height_of_occultism");
        // Only the presence of an instance or skill is checked, never its level or enabled state;
        // height_of_occultism satisfies both requirements by itself.
        boolean hasPerception = data.getSkillInstance("magic_power_perception") != null
                          || data.getSkillInstance("detection") != null
                          || data.hasSkill("height_of_occultism");
        if (!hasOperation || !hasPerception) {
            player.m_5661_(Component.m_237113_(
                    "Recovery Magic requires active Magic Power Operation and Magic Perception!")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }

        // Check cooldown for the selected mode
        SkillInstance thisInstance = data.getSkillInstance("recovery_magic");
        // The cooldown comes from the instance stored in the player data, not the instance
        // argument, and is tracked per mode, so a Minor cooldown does not block Full Recovery.
        if (thisInstance != null && thisInstance.isOnCooldown(modeIndex)) {
            player.m_5661_(Component.m_237113_("Recovery Magic is on cooldown!")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }

        // The charge starts only when the base execute reports success, and only on a
        // ServerPlayer, so a client-side or failed cast never begins charging.
        boolean result = super.execute(player, instance, modeIndex);

        // Start charging after a successful cast
        if (result && player instanceof ServerPlayer sp) {
            // Whatever the charge builds is read back later in the mode's heal through
            // getChargedTotalDamage.
            startMagicCharge(sp, instance, modeIndex);
        }

        return result;
    }

    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        // Unknown indices are reported as unlocked; they still heal nothing, because
        // completeExecution maps them to false.
        return switch (modeIndex) {
            case 1 -> true;      // Minor Recovery: available at level 1
            case 2 -> level >= 3; // Moderate Recovery: requires level 3
            case 3 -> level >= 5; // Full Recovery: requires level 5
            default -> true;
        };
    }

    @Override
    public int getCastingTime(int modeIndex, int level) {
        // A level-10 skill casts as fast as a level-1 skill, because level is not used here.
        return switch (modeIndex) {
            case 1 -> 0;   // Minor: instant
            case 2 -> 20;  // Moderate: 1 second
            case 3 -> 40;  // Full: 2 seconds
            default -> 0;
        };
    }

    @Override
    public int getCastingTime(int modeIndex, int subModeIndex, int level) {
        // The sub-mode does not matter, so Self and Target take the same time.
        return getCastingTime(modeIndex, level);
    }

    @Override
    public int minCastingTime(SkillInstance instance, int modeIndex, int subModeIndex, LivingEntity caster) {
        // Floor of 2 ticks for the shortest cast, whatever the mode, sub-mode or caster.
        return 2;
    }

    @Override
    public int getCooldown(int modeIndex, int level) {
        // Also per mode and independent of level; an unknown mode falls back to 20 ticks.
        return switch (modeIndex) {
            case 1 -> 10;   // Minor: 0.5 second (fast)
            case 2 -> 40;   // Moderate: 2 seconds
            case 3 -> 80;   // Full: 4 seconds
            default -> 20;
        };
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A missing instance is priced as level 1, so Minor costs 6, Moderate 12 and Full 18.
        int skillLevel = instance != null ? instance.getLevel() : 1;
        int baseModeCost = switch (modeIndex) {
            case 1 -> 5 + skillLevel;           // Minor: low MP cost
            case 2 -> 10 + skillLevel * 2;      // Moderate
            case 3 -> 15 + skillLevel * 3;      // Full
            default -> 5 + skillLevel;
        };
        // Floor of 5; for example, at level 4 Full Recovery costs 15 + 12 = 27, and the floor only
        // matters for Minor at level 0 or below.
        return Math.max(5, baseModeCost);
    }

    @Override
    public int getBaseCost() {
        return 400;
    }

    @Override
    public float getBaseGain() {
        return 12.0f;
    }

    @Override
    public float getBaseExp() {
        return 100.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.55f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.3f;
    }

    @Override
    public float getTypeModifier() {
        return 1.25f;
    }

    @Override
    public boolean shouldClearActionBarOnCastComplete(int modeIndex) {
        return false;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Effects run on the server only; a client call returns false with nothing spent.
        if (player == null || player.m_9236_().m_5776_()) return false;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // Resources are consumed before the target is looked up, so a failed consume stops the
        // cast before any target check, heal or cooldown.
        if (!super.consumeResources(player, instance, modeIndex)) {
            return false;
        }

        Level level = player.m_9236_();
        int skillLevel = instance != null ? instance.getLevel() : 1;
        // With no instance the caster heals themselves at level 1.
        int subMode = instance != null ? instance.getSubModeIndex() : 0;

        // Find target (self or living entity within 5 blocks in look direction)
        LivingEntity target = resolveTarget(player, subMode, level);
        // Only Target mode can get here, when the ray meets no entity; no cooldown starts and no
        // experience is given.
        if (target == null) {
            player.m_5661_(Component.m_237113_("No target found!")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }

        // Apply recovery based on mode
        boolean success = switch (modeIndex) {
            // Each helper returns true, so success depends only on the mode index being 1 to 3.
            case 1 -> executeMinorRecovery(player, target, skillLevel, instance);
            case 2 -> executeModerateRecovery(player, target, skillLevel, instance);
            case 3 -> executeFullRecovery(player, target, skillLevel, instance);
            default -> false;
        };

        if (success) {
            // The cooldown is keyed by mode, matching the per-mode check in execute.
            instance.startCooldown(getCooldown(modeIndex, skillLevel), modeIndex);

            // Apply title bonus
            int expReward = Math.round(getBaseGain() * (1.0f + modeIndex * 0.25f));
            // Experience grows with the mode, as 12 times (1 + mode * 0.25) rounded: 15, 18 and
            // 21; with the Ruler of Wisdom title they become 17, 20 and 23.
            expReward = applyTitleBonus(expReward, player);

            if (instance != null) {
                instance.addExperience(expReward, player);
            }
            player.m_5661_(Component.m_237113_(
                    "Recovery Magic: " + getModeName(modeIndex) + " applied! (+" + expReward + " EXP)")
                    .m_130940_(ChatFormatting.GREEN), true);
        }

        return success;
    }

    private boolean executeMinorRecovery(Player player, LivingEntity target, int skillLevel, SkillInstance instance) {
        // For example, level 5 gives 15; a positive charged total replaces this figure instead of
        // adding to it, while zero or less keeps the base heal.
        float baseHeal = 10 + skillLevel * 1.0f;
        float chargedHeal = instance != null ? instance.getChargedTotalDamage() : 0.0f;
        float healAmount = chargedHeal > 0 ? chargedHeal : baseHeal;
        healTarget(player, target, healAmount);

        target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11912_, SoundSource.PLAYERS, 0.5f, 1.5f);
        return true;
    }

    private boolean executeModerateRecovery(Player player, LivingEntity target, int skillLevel, SkillInstance instance) {
        float baseHeal = 20 + skillLevel * 2.0f;
        float chargedHeal = instance != null ? instance.getChargedTotalDamage() : 0.0f;
        float healAmount = chargedHeal > 0 ? chargedHeal : baseHeal;
        healTarget(player, target, healAmount);

        target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11912_, SoundSource.PLAYERS, 0.7f, 1.2f);
        return true;
    }

    private boolean executeFullRecovery(Player player, LivingEntity target, int skillLevel, SkillInstance instance) {
        float baseHeal = 30 + skillLevel * 3.0f;
        float chargedHeal = instance != null ? instance.getChargedTotalDamage() : 0.0f;
        float healAmount = chargedHeal > 0 ? chargedHeal : baseHeal;
        healTarget(player, target, healAmount);

        // Remove nearly all negative effects (except those in INTENTIONALLY_LEAVE)
        for (MobEffect effect : FULL_CLEANSE_EFFECTS) {
            // Each listed effect is removed only if the target has it and it is not in
            // INTENTIONALLY_LEAVE; a repeated entry finds the effect already gone and does
            // nothing.
            cleanseEffect(target, effect);
        }

        // Apply a short Regeneration buff
        target.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 80, 0, false, false));

        target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11912_, SoundSource.PLAYERS, 1.0f, 1.0f);
        return true;
    }

    private void healTarget(Player player, LivingEntity target, float healAmount) {
        // Players with spider data heal with a flag raised for the duration of the heal call and
        // lowered right after, so anything reacting to the heal can tell it came from a skill.
        if (target instanceof Player targetPlayer) {
            PlayerSpiderData data = SpiderCapability.get(targetPlayer);
            if (data != null) {
                // Set and cleared around one call; if the heal throws, the flag stays set.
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

    private void cleanseEffect(LivingEntity target, MobEffect effect) {
        // Absent effects are skipped at once; for present ones the leave list is matched by
        // reference, and a match returns without removing.
        if (target.m_21023_(effect)) {
            for (MobEffect leave : INTENTIONALLY_LEAVE) {
                if (leave == effect) return;
            }
            target.m_21195_(effect);
        }
    }

    /**
     * Resolves the target entity based on sub-mode.
     * Sub-mode 0: Self; otherwise: nearest living entity within 5 blocks in look direction
     */
    private LivingEntity resolveTarget(Player player, int subMode, Level level) {
        // Any sub-mode other than 0, including an unexpected index, falls through to the ray
        // search.
        if (subMode == 0) {
            return player; // Self
        }

        // Raycast to find target within 5 blocks
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 lookVec = player.m_20252_(1.0f);
        Vec3 targetVec = eyePos.m_82549_(lookVec.m_82490_(5.0));

        // Find entities in a broad AABB then filter by ray intersection
        AABB rayAABB = new AABB(eyePos, targetVec).m_82400_(1.0);
        // Holds the nearest hit so far; the distance starts at the largest double so the first hit
        // always wins.
        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;

        // The box around the segment grown by 1 keeps the candidate list small; the caster and
        // non-living entities are filtered out before any hit test.
        for (Entity entity : level.m_6443_(Entity.class, rayAABB,
                e -> e.m_6084_() && e != player && e instanceof LivingEntity)) {
            // Each entity's box is grown by 0.3, so a ray that narrowly misses it still counts as
            // a hit.
            AABB entityBB = entity.m_20191_().m_82400_(0.3);
            Optional<Vec3> hit = entityBB.m_82371_(eyePos, targetVec);
            if (hit.isPresent()) {
                // Distance is taken to the hit point on the box rather than to the entity's
                // position, so the first box the ray enters wins, and null is returned when
                // nothing is hit.
                double dist = eyePos.m_82557_(hit.get());
                if (dist < closestDist) {
                    closestDist = dist;
                    closest = (LivingEntity) entity;
                }
            }
        }

        return closest;
    }

    private String getModeName(int modeIndex) {
        return switch (modeIndex) {
            case 1 -> "Minor Recovery";
            case 2 -> "Moderate Recovery";
            case 3 -> "Full Recovery";
            default -> "Unknown";
        };
    }

    /**
     * Applied after rounding the base reward and rounded again, so 15 becomes round(16.5) = 17.
     */
    protected int applyTitleBonus(int baseExp, Player player) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return baseExp;
        float bonus = 1.0f;
        if (data.hasTitle("Ruler of Wisdom")) bonus += 0.1f;
        // Math.round on a float rounds halves upward, which is why 16.5 becomes 17 rather than 16.
        return Math.round(baseExp * bonus);
    }

    @Override
    public String getDescription() {
        return "Basic recovery magic skill with 3 modes: minor cure, moderate healing, and full restoration.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Recovery magic skill with 3 modes",
                "  Requires: Magic Power Operation + Magic Perception (or Detection)",
                "",
                "Each mode has sub-modes: Self and Target (5 block range)",
                "",
                "Mode 1 - Minor Recovery: Instant minor heal",
                "  MP Cost: (5 + level)",
                "  Heal: (10 + level * 1)",
                "  No status cleanse",
                "  Cooldown: 10 ticks",
                "  Level required: 1",
                "",
                "Mode 2 - Moderate Recovery: Stronger heal",
                "  MP Cost: (10 + level * 2)",
                "  Casting time: 20 ticks (1 second)",
                "  Heal: (20 + level * 2)",
                "  No status cleanse",
                "  Cooldown: 40 ticks (2 seconds)",
                "  Level required: 3",
                "",
                "Mode 3 - Full Recovery: Powerful heal with near-full cleanse",
                "  MP Cost: (15 + level * 3)",
                "  Casting time: 40 ticks (2 seconds)",
                "  Heal: (30 + level * 3)",
                "  Removes almost all bad effects (leaves Wither and Poison untouched)",
                "  Applies Regeneration I (4s)",
                "  Cooldown: 80 ticks (4 seconds)",
                "  Level required: 5",
                "",
                "Charge System (requires Magic Power Operation or Precise):",
                "  • Hold right-click with empty hands after casting to pour MP for bonus healing",
                "  • Tier 1: 1% Magic/sec, 10% Magic max cap",
                "  • Out of MP: charge stops and healing is finalized immediately",
                "",
                "Title Bonus: +10% EXP (Ruler of Wisdom)",
                "",
                "Evolves to: Healing Magic at max level"
        );
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("healing_magic");
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        // Check evolution at max level
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("recovery_magic");
            // Both conditions must hold on the same tick; the check runs every server tick while
            // the skill ticks.
            if (instance != null && instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                evolveToHealingMagic(player, data, instance);
            }
        });
    }

    /**
     * Evolves Recovery Magic into Healing Magic and announces it in chat.
     */
    private void evolveToHealingMagic(Player player, PlayerSpiderData data, SkillInstance instance) {
        // Once healing_magic exists, later ticks return here, so the skill is never re-added and
        // the chat message is never repeated.
        if (data.hasSkill("healing_magic")) return;

        // The new skill is added for any player, but the chat message and the sync mark below are
        // only for a ServerPlayer.
        data.addSkill("healing_magic", 1);

        if (player instanceof ServerPlayer sp) {
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Recovery Magic: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS UNLOCKED "))
                    .m_7220_(Component.m_237113_("[Healing Magic: LV. 1]").m_130940_(ChatFormatting.GREEN));

            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);

            // Marked after the skill is added so the next sync carries healing_magic to the
            // client.
            SpiderCapability.markDirty(sp);
        }
    }

    // ── Charge System ────────────────────────────────────────

    @Override
    public boolean supportsCharging() {
        return true;
    }

    @Override
    public float getBaseDamageForCharge(SkillInstance instance, int modeIndex) {
        // Same formulas as the three heal helpers, so a charge starts from the uncharged heal of
        // the chosen mode, for example 15 for Minor at level 5.
        int skillLevel = instance != null ? instance.getLevel() : 1;
        return switch (modeIndex) {
            case 1 -> 10.0f + skillLevel * 1.0f;
            case 2 -> 20.0f + skillLevel * 2.0f;
            case 3 -> 30.0f + skillLevel * 3.0f;
            default -> 10.0f + skillLevel * 1.0f;
        };
    }

    @Override
    public int getBaseMpCostForCharge(SkillInstance instance, int modeIndex) {
        // A charge is priced like a normal cast, so the level and mode formulas of getMpCost apply
        // here as well.
        return getMpCost(instance, modeIndex);
    }
}
