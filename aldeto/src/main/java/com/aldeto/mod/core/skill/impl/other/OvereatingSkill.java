/*
 * Defines a passive skill whose level scales food nutrition and which replaces itself with
 * Satiation once it is fully trained. The static helpers read the player's overeating level from
 * the spider capability data and turn it into a percentage boost applied to a nutrition value. On
 * each server-side tick, onTick checks the player's overeating instance and, when every evolution
 * condition holds, hands off to evolveToSatiation. That method swaps the skill for satiation at
 * level 1, carries over the enabled flag and, for server players, announces the change in chat and
 * marks the capability dirty.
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
 * Overeating (Other) -- Lv max 10
 * <p>Passive: Allows consuming food beyond normal food bar limits.
 * Excess nutrition is stocked as surplus SP Yellow.
 * The user gains weight proportionate to the excess.
 * <p>Evolves into Satiation at max level.
 */
public class OvereatingSkill extends Skill {

    public OvereatingSkill() {
        super("overeating", "Overeating",
                new ResourceLocation("aldeto", "textures/gui/skills/overeating.png"),
                SkillType.PASSIVE, true, "Other");
    }

    /**
     * Returns 0 for a null player, missing spider data or an unlearned skill, so callers never
     * need their own null checks.
     */
    public static int getOvereatingLevel(Player player) {
        if (player == null) return 0;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return 0;
        SkillInstance instance = data.getSkillInstance("overeating");
        return instance != null ? instance.getLevel() : 0;
    }

    /**
     * Any learned level counts, since the 0 returned for missing data is the only non-positive
     * result from a normal level.
     */
    public static boolean hasOvereating(Player player) {
        return getOvereatingLevel(player) > 0;
    }

    /** Overeating gives +10% to all food for each level */
    public static int getFoodBoostPercent(int skillLevel) {
        // Linear with no clamp: level 3 gives 30, level 10 gives 100, and a level above the max
        // would keep growing.
        return skillLevel * 10;
    }

    public static float applyFoodBoost(float baseNutrition, int skillLevel) {
        // Zero or negative levels return the input unchanged instead of shrinking nutrition.
        if (skillLevel <= 0) return baseNutrition;
        int boostPercent = getFoodBoostPercent(skillLevel);
        // The cast to float avoids integer division. Example: base 6 at level 5 gives a 50 percent
        // boost, so 6 * (1 + 0.5) = 9.0.
        return baseNutrition * (1.0f + (float) boostPercent / 100.0f);
    }

    @Override
    public List<String> getEvolutionChain() {
        // Satiation comes first, and it is the only target the evolution in this class ever
        // switches to.
        return List.of("satiation", "gluttony");
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Auto-evolution check for passive skills
        if (!player.m_9236_().f_46443_) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null) {
                SkillInstance instance = data.getSkillInstance(getId());
                // All conditions must hold at once: a disabled instance never evolves even at full
                // EXP, and the inherited canEvolve can still block it.
                if (instance != null && instance.isEnabled() &&
                    instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience() &&
                    canEvolve()) {
                    evolveToSatiation(player, data, instance);
                }
            }
        }
    }

    private void evolveToSatiation(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        // The flag is read before the old instance is removed so the new satiation instance can
        // inherit it.
        boolean wasEnabled = oldInstance.isEnabled();

        // Overeating is removed before satiation is added, so the swap goes through data in that
        // order.
        data.removeSkill(getId());
        data.addSkill("satiation", 1);

        // addSkill returns nothing, so the new instance is looked up again; the null check skips
        // the flag copy if it was not created.
        SkillInstance newInstance = data.getSkillInstance("satiation");
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        if (player instanceof ServerPlayer sp) {
            // Only server players reach this second removal, the chat messages and the dirty mark.
            PlayerEventHandler.removeSkillFromCapability(sp, getId());

            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);
            // The level text is fixed at 10 rather than read from the instance, matching
            // getMaxLevel.
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Overeating: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Satiation: LV. 1]").m_130940_(ChatFormatting.GREEN));

            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);

            // Marked dirty last, after the skill swap and the messages.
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
        return 40;
    }

    @Override
    public float getGrowthRate() {
        return 1.3f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.0f;
    }

    @Override
    public String getDescription() {
        return "Allows the user to ingest food beyond normal limitations. In addition, the resultant stamina can be stocked as surplus. However, the user will gain weight proportionate to this. The amount of stamina that can be stocked increases with higher skill levels.";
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
        return List.of(
                "Naturally learned by overeating:",
                "Overeat 100 food (foodOverEaten >= 100)"
        );
    }
}
