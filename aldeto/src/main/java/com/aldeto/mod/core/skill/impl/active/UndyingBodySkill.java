package com.aldeto.mod.core.skill.impl.active;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Undying Body skill.
 *
 * Active skill: 30-second damage resistance buff (all elements except
 * fire/light/rot). Also grants a passive daily near-death survival effect
 * while the skill is enabled.
 */
public class UndyingBodySkill extends Skill {

    public static final String SKILL_ID = "undying_body";

    /** Buff duration: 30 seconds = 600 ticks */
    private static final int BUFF_DURATION_TICKS = 600;

    public UndyingBodySkill() {
        super(SKILL_ID, "Undying Body",
              new ResourceLocation("aldeto", "textures/gui/skills/undying_body.png"),
              SkillType.ACTIVE, false, "Active");
    }

    /**
     * User-toggleable from the spell list.
     */
    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        return true;
    }

    // =========================================================================================
    // Activation
    // =========================================================================================

    /**
     * Activates the 30-second buff and starts it ticking.
     *
     * @param player The player
     * @param instance Skill instance
     * @param modeIndex Selected mode index
     * @return true on success
     */
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // When f_46443_ is set this returns true without touching any data, so it reports success
        // but writes buff state only on the other path.
        if (player.m_9236_().f_46443_) return true;

        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        // Without spider data activation fails; the cooldown and cost handling then see false.
        if (data == null) return false;

        // Set buff state
        data.setUndyingBodyActive(true);
        // Expiry is an absolute f_19797_ value, not a countdown: activating at 1000 stores 1600.
        // Recasting while active overwrites it, so the 30 seconds restart.
        data.setUndyingBodyExpiryTick(player.f_19797_ + BUFF_DURATION_TICKS);

        // Marks the data changed only after both the flag and the expiry are set.
        SpiderCapability.markDirty(player);

        player.m_5661_(
            Component.m_237113_("§6[Undying Body] §aActivated (30s)"), true);

        return true;
    }

    // =========================================================================================
    // Tick Processing
    // =========================================================================================

    /**
     * Process buff duration tracking and skill experience gain.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null || !data.isUndyingBodyActive()) return;

        // Check if buff has expired
        if (player.f_19797_ >= data.getUndyingBodyExpiryTick()) {
            data.setUndyingBodyActive(false);
            SpiderCapability.markDirty(player);
            player.m_5661_(
                Component.m_237113_("§6[Undying Body] §7Expired"), true);
            return;
        }

        // Grant experience every second while buff is active
        if (player.f_19797_ % 20 == 0) {
            SkillInstance inst = data.getSkillInstance(SKILL_ID);
            if (inst != null) {
                float baseGain = getBaseGain();
                // Gain shrinks with level. With a base gain of 10, level 0 gives 10 and level 5
                // gives 10 / 1.5 = 6.67, which the int cast truncates to 6. Small gains at high
                // levels can truncate to 0.
                float levelFactor = 1.0f / (1.0f + level * 0.1f);
                inst.addExperience((int)(baseGain * levelFactor), player);
            }
        }
    }

    // =========================================================================================
    // Resistance Logic (static, called from damage events)
    // =========================================================================================

    /**
     * Elements excluded from the Undying Body buff.
     *
     * @param element The damage element
     * @return true if this element is NOT affected by the buff (ignored)
     */
    public static boolean isExcludedElement(com.aldeto.mod.core.logic.DamageElement element) {
        // A null element matches none of these, so it counts as not excluded.
        return element == com.aldeto.mod.core.logic.DamageElement.FIRE
            || element == com.aldeto.mod.core.logic.DamageElement.LIGHT
            || element == com.aldeto.mod.core.logic.DamageElement.ROT;
    }

    /**
     * Tier 2 - Lv5 Undying Body damage reduction formula.
     * Formula: (maxHealth * 0.0722) + (incomingDamage * 0.10)
     */
    public static float getTier2Lv5Reduction(float maxHealth, float incomingDamage) {
        // With maxHealth 20 and 10 incoming, this is 1.444 + 1.0 = 2.444. The result is not
        // capped: with maxHealth 200 and 5 incoming it is 14.94, more than the hit itself.
        return (maxHealth * 0.0722f) + (incomingDamage * 0.10f);
    }

    // =========================================================================================
    // Skill Parameters
    // =========================================================================================

    @Override
    public int getCooldown(int level) {
        // 6000 ticks at 20 per second is 300 seconds, and it is the same at every level.
        return 6000; // 5 minutes
    }

    /**
     * Fixed MP cost per activation. Not level-dependent.
     */
    @Override
    public int getMpCost() {
        return 50;
    }

    @Override
    public int getYellowSpCost() {
        return 20;
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public String getDescription() {
        return "Hardens the body against all harm save fire, light, and rot. "
             + "For 30 seconds, damage from other elements is reduced. "
             + "While enabled, once per day you may survive a fatal blow at 1 HP.";
    }

    @Override public float getBaseExp() { return 50f; }
    @Override public int getBaseCost() { return 1000; }
    @Override public float getGrowthRate() { return 1.3f; }
    @Override public float getDifficultyModifier() { return 1.1f; }
    @Override public float getTypeModifier() { return 1.0f; }

    // =========================================================================================
    // Evolution & Learning
    // =========================================================================================

    @Override
    public List<String> getEvolutionChain() { return List.of(); }

    @Override
    public List<String> getNaturalLearningConditions() { return List.of(); }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Active Skill: 30-second damage resistance buff",
            "",
            "Effect: Reduces damage from all elements EXCEPT Fire, Light, Rot",
            "  • Formula: (maxHealth * 0.0722) + (incomingDamage * 0.10)",
            "  • Duration: 30 seconds",
            "  • MP Cost: 50 + level x 5 (one-time activation)",
            "  • SP Yellow Cost: 20 + level x 2",
            "",
            "Daily Survival (only when skill is enabled):",
            "  • Once per day, survive any fatal attack at 1 HP",
            "  • Works regardless of buff duration",
            "",
            "Cooldown: 5 minutes between casts"
        );
    }
}
