/*
 * Defines a passive skill whose static helpers let other code read a player's skill level and
 * scale nutrition by 10% per level. onTick watches the stored instance and, once it is at max
 * level with full experience and canEvolve() allows it, replaces the skill with "satiation" at
 * level 1. The evolution keeps the enabled state, and for a ServerPlayer it also updates the
 * capability copy, sends four chat components and marks the data dirty.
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
 * Overeating Skill - Other Category
 * Passive skill that allows eating food beyond normal limitations
 * and stores excess as stamina (SP Yellow).
 */
public class OvereatingSkill extends Skill {

    public OvereatingSkill() {
        super("overeating", "Overeating",
                new ResourceLocation("aldeto", "textures/gui/skills/overeating.png"),
                SkillType.PASSIVE, true, "Other");
    }

    // ==================== Static Query Methods ====================

    /**
     * Get the Overeating skill level from a player's evolution data.
     * Returns 0 if they don't have the skill.
     */
    public static int getOvereatingLevel(Player player) {
        // Level 0 stands for a null player, missing spider data or an unlearned skill, so
        // hasOvereating is false in each of these cases.
        if (player == null) return 0;

        var dataOpt = SpiderCapability.get(player);
        if (dataOpt == null) return 0;

        var instance = dataOpt.getSkillInstance("overeating");
        return instance != null ? instance.getLevel() : 0;
    }

    /**
     * Check if the player has the Overeating skill.
     */
    public static boolean hasOvereating(Player player) {
        return getOvereatingLevel(player) > 0;
    }

    /**
     * Calculate food nutrition boost percentage (10% per level).
     */
    public static int getFoodBoostPercent(int level) {
        // Linear with no cap here: level 5 gives 50 and level 10 gives 100.
        return level * 10;
    }

    /**
     * Apply Overeating bonus to a base nutrition value.
     */
    public static float applyFoodBoost(float baseNutrition, int skillLevel) {
        // Level 0 or below returns the input unchanged; otherwise level 5 with nutrition 4 gives 4
        // * 1.5 = 6.0.
        if (skillLevel <= 0) return baseNutrition;
        int boostPercent = getFoodBoostPercent(skillLevel);
        return baseNutrition * (1.0f + boostPercent / 100.0f);
    }

    // ==================== Evolution ====================

    @Override
    public List<String> getEvolutionChain() {
        // Listed order is the evolution path; evolveToSatiation hardcodes the first step,
        // "satiation".
        return List.of("satiation", "gluttony");
    }

    // ==================== Lifecycle ====================

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // When the level's f_46443_ flag is set, nothing is checked, so the evolution only runs
        // when that flag is clear.
        if (player.m_9236_().f_46443_) return;

        var dataOpt = SpiderCapability.get(player);
        if (dataOpt == null) return;

        SkillInstance instance = dataOpt.getSkillInstance(getId());
        if (instance == null) return;

        // Check evolution at max level
        if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
            // Evolution runs from this tick check alone, within the tick where both level and
            // experience conditions hold.
            if (canEvolve()) {
                evolveToSatiation(player, dataOpt, instance);
            }
        }
    }

    private void evolveToSatiation(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        // Read before removal, because the old instance is no longer in the data afterwards.
        boolean wasEnabled = oldInstance.isEnabled();

        data.removeSkill(getId());
        // The new skill starts at level 1 regardless of the old level or any leftover experience.
        data.addSkill("satiation", 1);

        var newInstance = data.getSkillInstance("satiation");
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        if (player instanceof ServerPlayer sp) {
            // The data change above applies to any Player, while this capability removal, the chat
            // lines and markDirty only run for a ServerPlayer.
            PlayerEventHandler.removeSkillFromCapability(sp, getId());
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Overeating: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Satiation: LV. 1]").m_130940_(ChatFormatting.GREEN));

            // The four components are passed to m_213846_ in order, with the separator first and
            // last around the title and the evolution line.
            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);

            SpiderCapability.markDirty(sp);
        }
    }

    // ==================== Base Properties ====================

    @Override public int getMaxLevel() { return 10; }
    @Override public int getBaseCost() { return 500; }
    @Override public float getBaseGain() { return 1.0f; }
    @Override public float getBaseExp() { return 40.0f; }
    @Override public float getGrowthRate() { return 1.3f; }
    @Override public float getDifficultyModifier() { return 1.0f; }

    // ==================== Info ====================

    @Override
    public String getDescription() {
        return "Allows the user to ingest food beyond normal limitations. In addition, the resultant "
             + "stamina can be stocked as surplus. However, the user will gain weight proportionate "
             + "to this. The amount of stamina that can be stocked increases with higher skill levels.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: +10% food nutrition per level",
                "  - Lv1: +10%, Lv5: +50%, Lv10: +100% nutrition boost",
                "",
                "Passive Effect: Excess food is stocked as surplus SP Yellow",
                "  - When SP Red (food level) is full, overflow goes to SP Yellow",
                "  - If SP Yellow is also full, stored as excess SP Yellow",
                "",
                "Passive Effect: Gains weight from overeating",
                "  - Weight reduces movement speed",
                "",
                "EXP Gain: Eat food items",
                "",
                "Evolution: Auto-evolves to Satiation at LV.10 with 100% EXP"
        );
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of("Naturally learned by overeating:",
                "Overeat 100 food (foodOverEaten >= 100)");
    }
}
