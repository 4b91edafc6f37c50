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

/**
 * Magic Mass Skill - 魔力塊 (Magic Mass)
 *
 * Evolves into: MagicHoardSkill
 *
 * 基础效果 (Base Effect):
 * - +1 MP per skill level (Lv10 = +10 MP)
 *
 * 经验获取 (EXP Sources):
 * - 使用 MP: round(MP_spent / 10 / levelPenalty), 最大 50
 * - MP 低于10%: round(3 / levelPenalty)
 * - MaxMP 增长: round(8 / levelPenalty)
 *
 * 等级惩罚: levelPenalty = 1.0 + (level - 1) × 0.12
 */
public class MagicMassSkill extends Skill {

    /**
     * The id "magic_mass" is also the key onTick looks up and the id removed on evolution, so they
     * must change together.
     */
    public MagicMassSkill() {
        super(
                "magic_mass",
                "Magic Mass",
                new ResourceLocation("aldeto", "textures/gui/skills/magic_mass.png"),
                SkillType.PASSIVE,
                true,
                "Stat & Ability"
        );
    }

    /**
     * Get natural learning conditions for passive skills.
     */
    @Override
    public List<String> getNaturalLearningConditions() {
        // This is display text only, and nothing in this class counts MP consumed toward the 2000
        // total.
        return List.of(
                "Naturally learned by consuming MP:",
                "Consume 2000 MP total"
        );
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // When the player's level has f_46443_ set, nothing below runs this tick.
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance skill = data.getSkillInstance("magic_mass");
            if (skill == null || !skill.isEnabled()) return;

            // Check if skill is max level and ready to evolve
            if (skill.isMaxLevel() && skill.getExperience() >= skill.getRequiredExperience() && skill.canSkillEvolve()) {
                // Max level, stored experience at or above the requirement, and canSkillEvolve
                // must all hold in the same tick.
                evolveToMagicHoard(player, data, skill);
            }
        });
    }

    /**
     * Evolve MagicMass -> MagicHoard
     */
    private void evolveToMagicHoard(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        String oldSkillId = "magic_mass";
        String newSkillId = "magic_hoard";
        // Read before removeSkill so the flag survives the swap. onTick only calls this for an
        // enabled instance, so it is always true here.
        boolean wasEnabled = oldInstance.isEnabled();

        // Remove old skill and add new skill
        data.removeSkill(oldSkillId);
        // The old entry is removed before the new one is added at level 1.
        data.addSkill(newSkillId, 1);  // Start at level 1
        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        // If no instance exists under the new id afterwards, the flag is not copied, and the
        // notification still follows.
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // Notification
        if (player instanceof ServerPlayer sp) {
            // The separator is sent both before and after the two text lines to frame them.
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Magic Mass: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Magic Hoard: LV. 1]").m_130940_(ChatFormatting.GREEN));

            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);

            // This is reached only for a ServerPlayer, after the four messages.
            SpiderCapability.markDirty(sp);
        }
    }

    // ==================== 工具方法 ====================

    /**
     * Get MP plus correction.
     * +1 MP per skill level.
     *
     * @param level The skill level
     * @return MP bonus in points
     */
    public static int getMpPlusCorrection(int level) {
        // The bonus is linear, so Lv1 = +1 MP and Lv10 = +10 MP.
        return level;  // +1 per level (Lv10 = +10 MP)
    }

    /**
     * Award EXP when consuming MP (skill usage).
     * levelPenalty = 1.0 + (level - 1) × 0.12
     * expGain = min(50, max(1, round(MP_spent / 10 / levelPenalty)))
     *
     * @param player The player
     * @param skill The skill instance
     * @param mpSpent The MP spent
     */
    public static void awardConsumeExp(Player player, SkillInstance skill, int mpSpent) {
        if (skill == null || !skill.isEnabled()) return;

        int level = skill.getLevel();
        // Lv1 gives 1.0 and Lv10 gives 1.0 + 9 × 0.12 = 2.08.
        float levelPenalty = 1.0f + (level - 1) * 0.12f;
        // The int mpSpent is divided by 10.0f, so 15 MP gives round(1.5) = 2 rather than 1. 100 MP
        // gives 10 at Lv1 and round(4.81) = 5 at Lv10. The cap of 50 is reached from 495 MP, and
        // zero or negative input still awards 1.
        int expGain = Math.min(50, Math.max(1, Math.round(mpSpent / 10.0f / levelPenalty)));
        skill.addExperience(expGain, player);
    }

    /**
     * Award EXP when MP drops below 10%.
     * levelPenalty = 1.0 + (level - 1) × 0.12
     * expGain = max(1, round(3 / levelPenalty))
     *
     * @param player The player
     * @param skill The skill instance
     */
    public static void awardGrowthCycleExp(Player player, SkillInstance skill) {
        // Unlike LifeSkill, where awardGrowthCycleExp is the max-HP source, here it is the low-MP
        // source and awardGrowthBonusExp is the max-MP one.
        if (skill == null || !skill.isEnabled()) return;

        int level = skill.getLevel();
        float levelPenalty = 1.0f + (level - 1) * 0.12f;
        // Lv1 gives 3 and Lv10 gives round(3 / 2.08) = round(1.44) = 1. The max(1) floor only
        // changes the result from Lv43, where the penalty of 6.04 makes 3 / penalty fall below
        // 0.5.
        int exp = Math.max(1, Math.round(3.0f / levelPenalty));
        skill.addExperience(exp, player);
    }

    /**
     * Award EXP when max MP increases.
     * levelPenalty = 1.0 + (level - 1) × 0.12
     * expGain = max(1, round(8 / levelPenalty))
     *
     * @param player The player
     * @param skill The skill instance
     */
    public static void awardGrowthBonusExp(Player player, SkillInstance skill) {
        if (skill == null || !skill.isEnabled()) return;

        int level = skill.getLevel();
        float levelPenalty = 1.0f + (level - 1) * 0.12f;
        // Lv1 gives 8 and Lv10 gives round(3.85) = 4.
        int exp = Math.max(1, Math.round(8.0f / levelPenalty));
        skill.addExperience(exp, player);
    }

    @Override
    public int getCooldown(int level) {
        return 0; // Passive skill
    }

    @Override
    public float getBaseGain() {
        return 2.0f;
    }

    @Override
    public int getBaseCost() {
        return 150;
    }

    @Override
    public String getDescription() {
        return "Your magical reservoir deepens through relentless practice. "
             + "Each time you push your mana to its limits, your capacity expands, "
             + "as if an invisible vessel within you grows ever larger.";
    }

    @Override
    public float getBaseExp() {
        return 108.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.65f;
    }

    @Override
    public float getDifficultyModifier() {
        return 0.6f;
    }

    @Override
    public float getTypeModifier() {
        return 1.0f;
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("celestial_power", "magic_hoard", "ultimate_magic");
    }

    @Override
    public List<String> getBehavior() {
        // This is tooltip text only, so keep it in step with the award methods by hand. 1 / 2.08 ≈
        // 0.48.
        return List.of(
                "Passive Effect: +10 MP at max level (+1 MP per skill level)",
                "",
                "EXP Sources:",
                "  • Use MP skills: round(MP_spent / 10 / levelPenalty), capped at 50",
                "  • MP drops below 10%: round(3 / levelPenalty)",
                "  • Max MP increases: round(8 / levelPenalty)",
                "",
                "Level Penalty: 1.0 + (level - 1) * 0.12",
                "  → Lv10 penalty = 2.08 (EXP at ~48% of base)"
        );
    }
}
