package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Hold Back - Passive skill that prevents the user from killing targets.
 * When this skill is active, any damage dealt by the skill owner will never
 * reduce the target's HP (both regular HP and Spiritual HP) to 0.
 * The target will always be left alive with at least 1 HP.
 */
public class HoldBackSkill extends Skill {
    /**
     * The false flag is the canModeSwitch argument used by the other passives, and "Active" is
     * this skill's tag.
     */
    public HoldBackSkill() {
        super(
            "hold_back",
            "Hold Back",
            new ResourceLocation("aldeto", "textures/gui/skills/hold_back.png"),
            SkillType.PASSIVE,
            false,
            "Active"
        );
    }

    @Override
    public int getMaxLevel() {
        return 1;
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public String getDescription() {
        return "A warrior's restraint — to strike down, yet leave the breath of life still flickering. " +
               "When you will it, your strikes become a teacher's cane rather than a reaper's blade. " +
               "Your enemies fall, yet live to fight another day, forever knowing they were spared by your hand.";
    }

    @Override
    public float getBaseExp() {
        return 35f;
    }

    @Override
    public float getGrowthRate() {
        return 1.3f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.4f;
    }

    @Override
    public float getTypeModifier() {
        return 1.0f;  // Passive
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: Prevents killing targets",
            "  • Caps damage to leave target alive at 1 HP/Spiritual HP",
            "  • Works on both regular HP and Spiritual HP (SHP)",
            "  • Only affects damage dealt by the skill owner",
            "",
            "EXP Sources: Tick-based while active",
            "  • baseGain = 2",
            "  • levelFactor = 1 / (1 + level × 0.1)",
            "  • EXP per second = baseGain × levelFactor"
        );
    }

    @Override
    public int getMpCost() {
        return 0;  // No MP cost for passive skill
    }

    @Override
    public float getBaseGain() {
        return 2f;
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Grant EXP while active
        SpiderCapability.getSpiderData(player).ifPresent(cap -> {
            SkillInstance inst = cap.getSkillInstance("hold_back");
            // EXP is granted only while the skill is enabled and f_46443_ is false. On every other
            // tick nothing happens.
            if (inst != null && inst.isEnabled() && !player.m_9236_().f_46443_) {
                // Grant EXP every 20 ticks (once per second)
                if (player.m_9236_().m_46467_() % 20 == 0) {
                    // Worked example at level 1: 2 × 1/1.1 ≈ 1.82, and the int cast truncates it
                    // to 1 EXP per second. Fractions are always dropped, not rounded.
                    float baseGain = getBaseGain();
                    float levelFactor = 1f / (1f + level * 0.1f);
                    int gained = (int)(baseGain * levelFactor);

                    inst.addExperience(gained, player);
                }
            }
        });
    }

    /**
     * Checks if the Hold Back effect is active for a player.
     */
    public static boolean isActive(Player player) {
        // A null attacker counts as inactive, so calculateCappedDamage then returns the damage
        // unchanged.
        if (player == null) return false;

        return SpiderCapability.getSpiderData(player).map(cap -> {
            SkillInstance inst = cap.getSkillInstance("hold_back");
            return inst != null && inst.isEnabled();
        }).orElse(false);
    }

    /**
     * Calculates the capped damage to ensure target survives.
     * This method should be called before applying damage to an entity.
     *
     * @param target The entity being damaged
     * @param attacker The player dealing damage
     * @param currentHealth The target's current health (HP or SHP)
     * @param damage The calculated damage amount
     * @return The capped damage (may be reduced to leave target at minimum 1 HP)
     */
    public static float calculateCappedDamage(LivingEntity target, Player attacker, float currentHealth, float damage) {
        // Only apply if Hold Back is active for the attacker
        if (!isActive(attacker)) {
            // The activity check runs before the target check, so with Hold Back off even a null
            // target gets the raw damage back.
            return damage;
        }

        // Ignore missing targets and non-positive damage
        if (target == null || damage <= 0) {
            // Worked numbers for the cap below: at 5 HP a hit of 8 becomes 4, leaving exactly 1. A
            // hit leaving exactly 0 is capped too. At 0.5 HP the raw cap of -0.5 is clamped to 0,
            // so the target takes nothing and is not healed. A hit leaving between 0 and 1 (5 HP,
            // 4.5 damage) passes unchanged.
            return damage;
        }

        // Calculate what health would remain after this damage
        float healthAfterDamage = currentHealth - damage;

        // If damage would kill the target, cap it to leave them at 1 HP
        if (healthAfterDamage <= 0) {
            // Calculate exact damage needed to bring health to 1
            float cappedDamage = currentHealth - 1.0f;

            // Ensure we never return negative damage (healing)
            return Math.max(0.0f, cappedDamage);
        }

        // Damage is safe, allow full damage
        return damage;
    }
}
