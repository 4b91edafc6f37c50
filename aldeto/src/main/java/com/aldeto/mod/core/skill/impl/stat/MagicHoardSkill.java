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
 * Magic Hoard Skill - 魔力貯藏 (Magic Hoarding)
 * Evolved from Magic Mass skill
 *
 * Evolves into: UltimateMagicSkill
 *
 * 基础效果 (Base Effect):
 * - +10 MP per skill level (Lv10 = +100 MP)
 * - 等级提升时: +[skill level] MP per character level up
 *
 * 经验获取 (EXP Sources):
 * - 使用 MP: round(MP_spent / 20 / levelPenalty), 最大 50
 * - MP 低于10%: round(8 / levelPenalty)
 * - MaxMP 增长: round(20 / levelPenalty)
 *
 * 等级惩罚: levelPenalty = 1.0 + (level - 1) × 0.15
 */
public class MagicHoardSkill extends Skill {

    /**
     * The id "magic_hoard" must match the new id MagicMassSkill adds on evolution and the key this
     * class looks up and removes.
     */
    public MagicHoardSkill() {
        super(
                "magic_hoard",
                "Magic Hoard",
                new ResourceLocation("aldeto", "textures/gui/skills/magic_hoard.png"),
                SkillType.PASSIVE,
                true,
                "Stat & Ability"
        );
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // When the player's level has f_46443_ set, nothing below runs this tick.
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance skill = data.getSkillInstance("magic_hoard");
            if (skill == null || !skill.isEnabled()) return;

            // Check if skill is max level and ready to evolve
            if (skill.isMaxLevel() && skill.getExperience() >= skill.getRequiredExperience() && skill.canSkillEvolve()) {
                // Evolution needs max level, stored experience at or above the requirement, and
                // canSkillEvolve, all in the same tick.
                evolveToUltimateMagic(player, data, skill);
            }
        });
    }

    /**
     * Evolve MagicHoard -> UltimateMagic
     */
    private void evolveToUltimateMagic(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        String oldSkillId = "magic_hoard";
        String newSkillId = "ultimate_magic";
        // Read before removeSkill so the flag survives the swap. onTick only calls this for an
        // enabled instance, so the value is always true here.
        boolean wasEnabled = oldInstance.isEnabled();

        data.removeSkill(oldSkillId);
        // The old entry is removed before the new one is added at level 1.
        data.addSkill(newSkillId, 1);
        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        // If no instance exists under the new id afterwards, the flag is not copied, and the
        // notification still follows.
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        if (player instanceof ServerPlayer sp) {
            // The separator is sent both before and after the two text lines to frame them.
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Magic Hoard: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Ultimate Magic: LV. 1]").m_130940_(ChatFormatting.GREEN));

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
     * +10 MP per skill level (Lv10 = +100 MP).
     *
     * @param level The skill level
     * @return MP bonus in points
     */
    public static int getMpPlusCorrection(int level) {
        // Lv1 = +10 MP and Lv10 = +100 MP.
        return level * 10;
    }

    /**
     * Get growth correction (MP per level up).
     * +1 MP per skill level.
     *
     * @param level The skill level
     * @return MP bonus per character level
     */
    public static int getGrowthCorrection(int level) {
        // This is added per character level up and equals the skill level, so a Lv5 skill adds 5
        // MP.
        return level;  // Lv10 = +10 MP per character level up
    }

    /**
     * Award EXP when consuming MP (skill usage).
     * levelPenalty = 1.0 + (level - 1) × 0.15
     * expGain = min(50, max(1, round(MP_spent / 20 / levelPenalty)))
     *
     * @param player The player
     * @param skill The skill instance
     * @param mpSpent The MP spent
     */
    public static void awardConsumeExp(Player player, SkillInstance skill, int mpSpent) {
        if (skill == null || !skill.isEnabled()) return;

        int level = skill.getLevel();
        // Lv10 gives 1.0 + 9 × 0.15 = 2.35.
        float levelPenalty = 1.0f + (level - 1) * 0.15f;
        // mpSpent is an int, but dividing by 20.0f avoids integer division, so 30 MP gives
        // round(1.5) = 2 at Lv1 rather than 1. 100 MP gives 5 at Lv1 and round(2.13) = 2 at Lv10.
        // The cap of 50 is reached from 990 MP, and zero or negative input still awards 1.
        int expGain = Math.min(50, Math.max(1, Math.round(mpSpent / 20.0f / levelPenalty)));
        skill.addExperience(expGain, player);
    }

    /**
     * Award EXP when MP drops below 10%.
     * levelPenalty = 1.0 + (level - 1) × 0.15
     * expGain = max(1, round(8 / levelPenalty))
     *
     * @param player The player
     * @param skill The skill instance
     */
    public static void awardGrowthCycleExp(Player player, SkillInstance skill) {
        // Unlike LifeSkill, where awardGrowthCycleExp is the max-HP source, here it is the low-MP
        // source and awardGrowthBonusExp is the max-MP one. The method only computes the award and
        // does not check MP itself.
        if (skill == null || !skill.isEnabled()) return;

        int level = skill.getLevel();
        float levelPenalty = 1.0f + (level - 1) * 0.15f;
        // There is no cap here. Lv1 gives 8 and Lv10 gives round(8 / 2.35) = round(3.40) = 3.
        int exp = Math.max(1, Math.round(8.0f / levelPenalty));
        skill.addExperience(exp, player);
    }

    /**
     * Award EXP when max MP increases.
     * levelPenalty = 1.0 + (level - 1) × 0.15
     * expGain = max(1, round(20 / levelPenalty))
     *
     * @param player The player
     * @param skill The skill instance
     */
    public static void awardGrowthBonusExp(Player player, SkillInstance skill) {
        if (skill == null || !skill.isEnabled()) return;

        int level = skill.getLevel();
        float levelPenalty = 1.0f + (level - 1) * 0.15f;
        // Lv1 gives 20 and Lv10 gives round(8.51) = 9.
        int exp = Math.max(1, Math.round(20.0f / levelPenalty));
        skill.addExperience(exp, player);
    }

    @Override
    public int getCooldown(int level) {
        return 0; // Passive skill
    }

    @Override
    public float getBaseGain() {
        return 3.0f;
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public String getDescription() {
        return "Your magical reserves have become a vast hoard, overflowing with arcane energy. "
             + "With each breakthrough, the boundaries of your capacity shatter, "
             + "and the growth of your power accelerates beyond mortal limits.";
    }

    @Override
    public float getBaseExp() {
        return 162.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.65f;
    }

    @Override
    public float getDifficultyModifier() {
        return 0.9f;
    }

    @Override
    public float getTypeModifier() {
        return 1.0f;
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("celestial_power", "ultimate_magic");
    }

    @Override
    public List<String> getBehavior() {
        // This is tooltip text only, so keep it in step with the award methods by hand. 1 / 2.35 ≈
        // 0.43.
        return List.of(
                "Passive Effect: +100 MP at max level (+10 MP per skill level)",
                "On Level Up: +[skill level] MP (e.g., Lv5 skill = +5 MP on character level up)",
                "",
                "EXP Sources:",
                "  • Use MP skills: round(MP_spent / 20 / levelPenalty), capped at 50",
                "  • MP drops below 10%: round(8 / levelPenalty)",
                "  • Max MP increases: round(20 / levelPenalty)",
                "",
                "Level Penalty: 1.0 + (level - 1) * 0.15",
                "  → Lv10 penalty = 2.35 (EXP at ~43% of base)"
        );
    }
}
