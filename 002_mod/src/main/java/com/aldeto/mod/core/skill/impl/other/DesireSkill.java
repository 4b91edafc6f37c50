/*
 * Defines a passive skill whose level and enabled flag feed an EXP multiplier, which other code
 * reads through the static helpers. Once fully trained, the skill replaces itself with the next
 * skill. Both helpers look up the player's spider data and the "desire" instance, and return a
 * neutral value when anything along the way is missing. On each tick it checks for max level, full
 * experience and canEvolve(). When all three hold, evolveToDignity swaps the instance for
 * "dignity" at level 1, keeps the enabled flag, sends chat lines and marks the data dirty.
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
 * Desire - Passive.
 *
 * Boosts all skill EXP gains by 1.5% per level (max 15% at LV.10).
 * EXP sources:
 * - Defeating enemies without stealth/surprise attacks
 * - Same threat level: 1 EXP
 * - 2x threat level: 10 EXP
 * - Stronger enemies grant exponentially more EXP
 *
 * Restriction: Does not apply if used stealth skills (Stealth, Camouflage, Concealment) in the fight.
 *
 * Evolves into Dignity at LV.10 with 100% EXP.
 */
public class DesireSkill extends Skill {

    public DesireSkill() {
        super(
            "desire",
            "Desire",
            new ResourceLocation("aldeto", "textures/gui/skills/desire.png"),
            SkillType.PASSIVE,
            true,
            "Other"
        );
    }

    /**
     * Get the player's Desire skill level.
     */
    public static int getDesireLevel(Player player) {
        // A null player, missing data or missing instance all give 0, so callers can read 0 as
        // "does not have the skill".
        if (player == null) return 0;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return 0;
        // Looks up the literal id "desire", not getId(), and returns the level whether or not the
        // skill is enabled, unlike getDesireMultiplier.
        SkillInstance instance = data.getSkillInstance("desire");
        return instance != null ? instance.getLevel() : 0;
    }

    /**
     * Get the Desire EXP multiplier for the player.
     * Returns 1.0 + (level * 0.015) if Desire is enabled, otherwise 1.0.
     */
    public static float getDesireMultiplier(Player player) {
        if (player == null) return 1.0f;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return 1.0f;
        SkillInstance instance = data.getSkillInstance("desire");
        // A disabled instance gives the neutral 1.0 even when its level is above zero.
        if (instance != null && instance.isEnabled()) {
            // Worked example: level 4 gives 1.0 + 4 × 0.015 = 1.06, and level 10 gives 1.15. This
            // is float arithmetic, so the results may not be exact decimals.
            return 1.0f + (instance.getLevel() * 0.015f);
        }
        return 1.0f;
    }

    @Override
    public List<String> getEvolutionChain() {
        // The first entry, "dignity", is the id that evolveToDignity installs.
        return List.of("dignity", "pride");
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Skips all work when the level's f_46443_ flag is set, so the evolution check runs only
        // when that flag is clear.
        if (player.m_9236_().f_46443_) return;

        var data = SpiderCapability.get(player);
        if (data != null) {
            var instance = data.getSkillInstance(getId());
            // All three conditions must hold: max level, experience at least the required amount,
            // and canEvolve(). The check repeats every tick, so evolution fires on the first tick
            // they are all true.
            if (instance != null && instance.isMaxLevel() &&
                instance.getExperience() >= instance.getRequiredExperience() &&
                canEvolve()) {
                evolveToDignity(player, data, instance);
            }
        }
    }

    private void evolveToDignity(Player player, PlayerSpiderData data,
                                  SkillInstance oldInstance) {
        String oldSkillId = "desire";
        String newSkillId = "dignity";

        // The enabled flag is read before removeSkill, because oldInstance belongs to the skill
        // being removed.
        boolean wasEnabled = oldInstance.isEnabled();

        data.removeSkill(oldSkillId);
        // The new skill always starts at level 1, and none of the old experience is carried over.
        data.addSkill(newSkillId, 1);

        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        // Guards against addSkill leaving no instance; the enabled flag is then not carried over.
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // Clears the old id through the event handler before the messages and the dirty mark
            // go out.
            PlayerEventHandler.removeSkillFromCapability(serverPlayer, oldSkillId);

            var separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            var title = Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN);
            var change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Desire: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Dignity: LV. 1]").m_130940_(ChatFormatting.GREEN));

            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(title);
            serverPlayer.m_213846_(change);
            serverPlayer.m_213846_(separator);

            // Marked dirty last, so the sync includes the removal, the new skill and its restored
            // enabled flag.
            SpiderCapability.markDirty(serverPlayer);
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
            "  • Stronger enemies grant exponentially more EXP",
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
