/*
 * Defines a passive magic skill, stored under the id "technique_user", trained by dealing magic
 * damage and by kills, which evolves into "monk" once fully trained. Its award methods use a
 * gentler penalty of 0.12 per level and smaller bases than the defense skills: 10 damage per point
 * and 8 per kill. onTick runs only on the server and calls evolve when the instance is enabled, at
 * max level, full on experience and allowed to evolve. evolve swaps the skill in the player's
 * data, preserves its enabled flag and announces the change. Unlike the defense skills, it has a
 * single correction method and no per-level-up growth bonus.
 */
package com.aldeto.mod.core.skill.impl.stat;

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

public class TechniqueUserSkill extends Skill {

    public TechniqueUserSkill() {
        super("technique_user", "Technique User",
                new ResourceLocation("aldeto", "textures/gui/skills/technique_user.png"),
                SkillType.PASSIVE, true, "Stat & Ability");
    }

    /**
     * Display text. The penalty figures shown here match the 0.12 step used in both award methods.
     */
    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: +10 Magic at max level (+1 Magic per skill level)",
                "",
                "EXP Sources:",
                "  • Deal magic damage: round(damage / 10 / levelPenalty), capped at 50",
                "  • Kill enemies: round(8 / levelPenalty)",
                "",
                "Level Penalty: 1.0 + (level - 1) * 0.12",
                "  → Lv10 penalty = 2.08 (EXP at ~48% of base)"
        );
    }

    /**
     * Display-only description of how the skill is learned. No check in this class enforces the
     * 2000 total.
     */
    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
                "Naturally learned by dealing magic damage:",
                "Deal 2000 magic damage total"
        );
    }

    @Override
    public String getDescription() {
        return "Your magical technique deepens through relentless practice. Each time your spells strike true, " +
               "your magic grows, as if an invisible wellspring within you flows ever stronger.";
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Returns on the client side, so the data is changed only on the server.
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("technique_user");
            if (instance == null || !instance.isEnabled()) return;

            // Requires the top level plus a full bar, so experience beyond the last level-up is
            // what triggers evolution.
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                if (instance.canSkillEvolve()) {
                    evolve(player, data, instance);
                }
            }
        });
    }

    private void evolve(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        // Saved before removal, because the old instance stops being part of data once removeSkill
        // runs.
        boolean wasEnabled = oldInstance.isEnabled();

        data.removeSkill("technique_user");
        data.addSkill("monk", 1);

        // Null-checked before setEnabled, because addSkill may leave no "monk" instance behind.
        SkillInstance newInstance = data.getSkillInstance("monk");
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // A non-server Player still has its skill swapped, but gets no message and no markDirty.
        if (player instanceof ServerPlayer serverPlayer) {
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN));
            serverPlayer.m_213846_(Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Technique User: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Monk: LV. 1]").m_130940_(ChatFormatting.GREEN)));
            serverPlayer.m_213846_(separator);
            SpiderCapability.markDirty(serverPlayer);
        }
    }

    /**
     * Returns the level unchanged: level 10 gives 10, matching the "+1 Magic per skill level"
     * text.
     */
    public static int getMagicPlusCorrection(int level) {
        return level;
    }

    /**
     * Worked example: at level 1, 50 magic damage gives round(5) = 5. At level 10 the penalty is 1
     * + 9 * 0.12 = 2.08, so the same damage gives round(2.40) = 2. Damage of 495 or more at level
     * 1 hits the cap of 50, and any call grants at least 1.
     */
    public static void awardDamageExp(Player player, SkillInstance instance, float damage) {
        if (instance == null || !instance.isEnabled()) return;
        float levelPenalty = 1.0f + ((instance.getLevel() - 1) * 0.12f);
        int expGain = Math.min(50, Math.max(1, Math.round((damage / 10.0f) / levelPenalty)));
        instance.addExperience(expGain, player);
    }

    /**
     * round(8 / penalty): 8 at level 1 and round(3.85) = 4 at level 10.
     */
    public static void awardCombatGrowthExp(Player player, SkillInstance instance) {
        if (instance == null || !instance.isEnabled()) return;
        float levelPenalty = 1.0f + ((instance.getLevel() - 1) * 0.12f);
        int exp = Math.max(1, Math.round(8.0f / levelPenalty));
        instance.addExperience(exp, player);
    }

    @Override public int getCooldown(int level) { return 0; }
    @Override public float getBaseGain() { return 2.0f; }
    /**
     * This is the only skill among these five that returns a non-negative cost here.
     */
    @Override public int getBaseCost() { return 150; }
    @Override public float getBaseExp() { return 36.0f; }
    @Override public float getGrowthRate() { return 1.65f; }
    @Override public float getDifficultyModifier() { return 0.6f; }
    @Override public float getTypeModifier() { return 1.0f; }

    /**
     * evolve only produces "monk". The other ids are listed but not created by this class.
     */
    @Override
    public List<String> getEvolutionChain() {
        return List.of("celestial_power", "monk", "deva");
    }
}
