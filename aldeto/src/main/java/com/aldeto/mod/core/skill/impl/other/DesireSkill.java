/*
 * Defines a passive skill whose level raises skill EXP gains and which evolves into Dignity. Two
 * static helpers read the player's Desire instance from SpiderCapability: one returns the raw
 * level, and the other returns an EXP multiplier that applies only while the instance is enabled.
 * onTick checks for evolution on the server, and evolveToDignity replaces the instance with
 * Dignity at level 1 and carries over its enabled flag. The remaining overrides return fixed
 * tuning numbers and display text.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * DESIRE PASSIVE SKILL
 *
 * A hunger for strength that drives one to seek out ever-stronger foes.
 *
 * BEHAVIOR:
 * - Passively boosts EXP gain by 1.5% per level
 * - Gains EXP when defeating targets without using stealth skills
 * - Does not apply while using stealth/concealment skills during combat
 *
 * EVOLUTION CHAIN: desire -> dignity -> pride
 */
public class DesireSkill extends Skill {

    public DesireSkill() {
        // The id "desire" is the same literal that the static helpers and evolveToDignity use to
        // find or remove the instance.
        super("desire", "Desire",
                new ResourceLocation("aldeto", "textures/gui/skills/desire.png"),
                SkillType.PASSIVE, true, "Other");
    }

    /**
     * Gets the player's Desire skill level for EXP multiplier calculation.
     * @param player The player
     * @return Desire level (0-10), or 0 if not learned
     */
    public static int getDesireLevel(Player player) {
        // Returns 0 for a null player, missing data or an unlearned skill; unlike
        // getDesireMultiplier, it ignores whether the skill is enabled.
        if (player == null) return 0;

        var data = SpiderCapability.get(player);
        if (data == null) return 0;

        SkillInstance instance = data.getSkillInstance("desire");
        return instance != null ? instance.getLevel() : 0;
    }

    /**
     * Calculates the EXP multiplier based on Desire level.
     * Formula: 1 + (Level * 0.015)
     *
     * @param player The player
     * @return EXP multiplier (e.g., 1.0 at Lv0, 1.15 at Lv10)
     */
    public static float getDesireMultiplier(Player player) {
        if (player == null) return 1.0f;

        var data = SpiderCapability.get(player);
        if (data == null) return 1.0f;

        SkillInstance instance = data.getSkillInstance("desire");
        // A disabled skill gives the neutral 1.0, the same as not having the skill.
        if (instance == null || !instance.isEnabled()) return 1.0f;

        // Each level adds 1.5%: level 4 gives 1.06 and level 10 gives 1.15.
        return 1.0f + (instance.getLevel() * 0.015f);
    }

    @Override
    public List<String> getEvolutionChain() {
        // Only the step to dignity is carried out in this class; pride is listed as the tier after
        // it.
        return List.of("dignity", "pride");
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        // Check for evolution
        var data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance(this.getId());
        // Besides max level, enough experience and canEvolve(), this check also requires the skill
        // to be enabled, so a disabled level-10 Desire does not evolve.
        if (instance != null && instance.isEnabled() && instance.isMaxLevel() &&
                instance.getExperience() >= instance.getRequiredExperience() &&
                canEvolve()) {
            evolveToDignity(player, data, instance);
        }
    }

    private void evolveToDignity(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        String oldSkillId = "desire";
        String newSkillId = "dignity";

        // Store enabled state before evolution
        boolean wasEnabled = oldInstance.isEnabled();

        // The enabled flag was read just above, before this removal, so it can still be copied
        // onto the new instance.
        data.removeSkill(oldSkillId);

        // Add Dignity skill
        data.addSkill(newSkillId, 1);
        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // Send evolution message
        if (player instanceof ServerPlayer sp) {
            // The capability removal, chat notice and markDirty run only for a ServerPlayer.
            PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);

            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Desire: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Dignity: LV. 1]").m_130940_(ChatFormatting.GREEN));

            // Sent as separator, title, change line, then separator again; the change line
            // hardcodes LV. 10, which matches getMaxLevel.
            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);

            SpiderCapability.markDirty(sp);
        }
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public int getBaseCost() {
        return 500;
    }

    @Override
    public float getBaseGain() {
        return 1.0f;
    }

    @Override
    public float getBaseExp() {
        return 30.0f;
    }

    @Override
    public float getGrowthRate() {
        // getDesireMultiplier does not read this value; it uses its own 0.015 constant per level.
        return 1.5f;
    }

    @Override
    public float getDifficultyModifier() {
        return 0.9f;
    }

    @Override
    public String getDescription() {
        return "A hunger for strength that drives one to seek out ever-stronger foes. Boosts all skill EXP gain when fighting without relying on stealth.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: Boosts all skill EXP gain by 1.5% per level (max 15% at Lv10)",
                "",
                "EXP Gain: Defeat enemies without using stealth skills",
                "  • Same threat level as you: 1 EXP",
                "  • 2x your threat level: 10 EXP",
                "  • Stronger enemies grant incrementally more EXP",
                "",
                "Restriction: Does not apply if you use Stealth,",
                "Camouflage, or Concealment skills in the fight"
        );
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
                "Naturally learned through combat:",
                "Defeat a target at least 2x stronger than you",
                "without using any stealth/surprise attack skills"
        );
    }
}
