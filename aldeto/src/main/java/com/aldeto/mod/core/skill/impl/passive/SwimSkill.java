/*
 * Implements a passive skill that rewards time in water, slows air loss while m_5842_ holds, and
 * replaces itself with the next tier once maxed. onTick returns early unless the swim instance
 * exists, is enabled and the tick runs on the server side. It then grants EXP every 20 player
 * ticks in water, tops up air once per second, and checks for evolution. Evolution swaps swim for
 * high_speed_swimming at level 1, prints a framed chat notice and marks the capability dirty.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Swim Skill - Swimming speed and oxygen retention.
 *
 * Level 1+:
 * - Swim speed bonus of +0.05 per level.
 * - Restores part of the air lost while fully submerged.
 *
 * Upon reaching max level (10) with enough experience, it evolves into High-Speed Swimming.
 */
public class SwimSkill extends Skill {

    public SwimSkill() {
        // The id "swim" must match the lookup in onTick and oldSkillId in the evolution step.
        super("swim", "Swim",
                new ResourceLocation("aldeto", "textures/gui/skills/swim.png"),
                SkillType.PASSIVE, true, "Passive");
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Naturally learned by swimming:",
            "Swim 100 blocks total"
        );
    }

    /**
     * Each level grants +0.05 extra swim speed on top of the base.
     */
    public static double getSwimSpeedBonus(int level) {
        // Level is raised to at least 1, so levels 0 and 1 both give 0.05, level 4 gives 0.2 and
        // level 10 gives 0.5.
        return 0.05 * Math.max(1, level);
    }

    /**
     * Returns the divisor applied to the vanilla air loss per second
     * when the player is fully submerged (level + 1, at least 2).
     */
    public static int getAirLossInterval(int level) {
        // Levels 0 and 1 give 2, level 5 gives 6, and level 10 gives 11. onTick divides the 20 air
        // lost per second by this value.
        return 1 + Math.max(1, level);
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("swim");

            if (instance == null || !instance.isEnabled() || player.m_9236_().f_46443_) return;

            boolean inWater = player.m_20069_() || player.m_5842_();
            // EXP shrinks with level: 5 at level 0, 5 / 1.5 = 3.33 cut to 3 at level 5, and 5 / 2
            // = 2.5 cut to 2 at level 10.
            if (inWater && player.f_19797_ % 20 == 0) {
                float baseGain = getBaseGain();
                float levelFactor = 1f / (1f + level * 0.1f);
                instance.addExperience((int)(baseGain * levelFactor), player);
            }

            if (player.m_5842_()) {
                int airLossInterval = getAirLossInterval(level);
                int vanillaLossPerSecond = 20;
                // At level 1 the divisor is 2 and ceil(20 / 2) = 10, so 10 air is restored. At
                // level 10 the divisor is 11 and ceil(20 / 11) = 2, so 18 is restored.
                int desiredLossPerSecond = (int) Math.ceil(vanillaLossPerSecond / (double) airLossInterval);
                int restorePerSecond = vanillaLossPerSecond - desiredLossPerSecond;
                if (restorePerSecond > 0) {
                    int currentAir = player.m_20146_();
                    int maxAir = player.m_6062_();
                    // The restore runs once per 20 player ticks and only below maximum air, and
                    // Math.min caps the result at that maximum.
                    if (currentAir < maxAir && player.f_19797_ % 20 == 0) {
                        float perTickRestore = (float) restorePerSecond / 20f;
                        // restorePerSecond always falls between 10 and 19 here. perTickRestore is
                        // below 1, so the whole second's restore is applied once every 20 ticks.
                        int restoreAmount = restorePerSecond;
                        player.m_20301_(Math.min(maxAir, currentAir + restoreAmount));
                    }
                }
            }

            // Evolution check & Broadcast
            if (level >= getMaxLevel() && instance.getExperience() >= instance.getRequiredExperience() && instance.canSkillEvolve() && !data.hasSkill("high_speed_swimming")) {
                // Reached only at max level with enough experience, when canSkillEvolve allows it
                // and the player lacks high_speed_swimming. A player who already owns the next
                // tier therefore keeps swim.
                String oldSkillId = "swim";
                String nextTierId = "high_speed_swimming";
                // The toggle state is read before removeSkill so the new tier inherits it.
                boolean wasEnabled = instance.isEnabled();

                data.removeSkill(oldSkillId);
                // The new tier always starts at level 1, whatever experience surplus swim had.
                data.addSkill(nextTierId, 1);

                SkillInstance nextInst = data.getSkillInstance(nextTierId);
                if (nextInst != null) {
                    nextInst.setEnabled(wasEnabled);
                }

                // Cleanup capability flag and broadcast to player
                if (player instanceof ServerPlayer sp) {
                    // Chat output and capability cleanup happen only for a ServerPlayer. The skill
                    // swap above applies to any player that reaches this point.
                    PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);

                    String oldName = SkillManager.getDisplayName(oldSkillId).toUpperCase();
                    String newName = SkillManager.getDisplayName(nextTierId).toUpperCase();

                    Component separator = Component.m_237113_("----------------------------------------")
                            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

                    Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                            .m_130940_(ChatFormatting.GREEN);

                    // At level 10 this reads SKILL [old name: LV. 10] HAS EVOLVED INTO [new name:
                    // LV. 1], with the old part yellow and the new part green.
                    Component change = Component
                            .m_237113_("SKILL [")
                            .m_7220_(Component.m_237113_(oldName + ": LV. " + level).m_130940_(ChatFormatting.YELLOW))
                            .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                            .m_7220_(Component.m_237113_("[" + newName + ": LV. 1]").m_130940_(ChatFormatting.GREEN));

                    // The two separators frame the title and change lines in chat.
                    sp.m_213846_(separator);
                    sp.m_213846_(title);
                    sp.m_213846_(change);
                    sp.m_213846_(separator);

                    SpiderCapability.markDirty(sp);
                }
            }
        });

    }


    @Override
    public int getCooldown(int level) { return 0; }

    @Override
    public float getBaseGain() { return 5.0f; }

    @Override
    public int getBaseCost() { return 100; }

    @Override
    public int getMpCost() { return 0; } // Passive — no per-use cost

    /**
     * The evolution check in onTick compares the level against this value.
     */
    @Override
    public int getMaxLevel() { return 10; }

    @Override
    public String getDescription() {
        return  "The water welcomes you as kin — your lungs stretch to hold what would drown others, " +
                "your limbs find purchase in the current itself. Swim as naturally as you walk on land, " +
                "and master this art to go where no surface-dweller can follow.";

    }

    @Override
    public float getBaseExp() {
        return 40.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.3f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.5f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }

    @Override
    public List<String> getEvolutionChain() {
        // Lists the same id as nextTierId in onTick, so the two must change together.
        return List.of("high_speed_swimming");
    }
}
