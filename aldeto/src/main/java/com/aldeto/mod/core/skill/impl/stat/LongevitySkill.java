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
 * Longevity Skill - 延命 (Extended Life)
 * Evolved from Life skill
 *
 * Evolves into: UltimateLifeSkill
 *
 * 基础效果 (Base Effect):
 * - +10 HP per skill level (Lv10 = +100 HP)
 * - 等级提升时: +[skill level] HP per character level up
 *
 * 经验获取 (EXP Sources):
 * - 受到攻击: round(HP_lost / 20 / levelPenalty), 最大 50
 * - MaxHP 增长: round(20 / levelPenalty)
 *
 * 等级惩罚: levelPenalty = 1.0 + (level - 1) × 0.15
 */
public class LongevitySkill extends Skill {

    /**
     * The id "longevity" must match the new id LifeSkill adds on evolution and the key this class
     * looks up and removes.
     */
    public LongevitySkill() {
        super(
                "longevity",
                "Longevity",
                new ResourceLocation("aldeto", "textures/gui/skills/longevity.png"),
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
            SkillInstance skill = data.getSkillInstance("longevity");
            if (skill == null || !skill.isEnabled()) return;

            // Check if skill is max level and ready to evolve
            if (skill.isMaxLevel() && skill.getExperience() >= skill.getRequiredExperience() && skill.canSkillEvolve()) {
                // Evolution needs max level, stored experience at or above the requirement, and
                // canSkillEvolve, all in the same tick.
                evolveToUltimateLife(player, data, skill);
            }
        });
    }

    /**
     * Evolve Longevity -> UltimateLife
     */
    private void evolveToUltimateLife(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        String oldSkillId = "longevity";
        String newSkillId = "ultimate_life";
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
                    .m_7220_(Component.m_237113_("Longevity: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Ultimate Life: LV. 1]").m_130940_(ChatFormatting.GREEN));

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
     * Get HP plus correction.
     * +10 HP per skill level (Lv10 = +100 HP).
     *
     * @param level The skill level
     * @return HP bonus in points
     */
    public static int getHpPlusCorrection(int level) {
        // Lv1 = +10 HP and Lv10 = +100 HP, ten times Life's bonus at the same level.
        return level * 10;
    }

    /**
     * Get growth correction (HP per level up).
     * +1 HP per skill level.
     *
     * @param level The skill level
     * @return HP bonus per character level
     */
    public static int getGrowthCorrection(int level) {
        // This is the amount added per character level up, equal to the skill level, so a Lv5
        // skill adds 5 HP each time.
        return level;  // Lv10 = +10 HP per character level up
    }

    /**
     * Award EXP when taking damage.
     * levelPenalty = 1.0 + (level - 1) × 0.15
     * expGain = min(50, max(1, round(HP_lost / 20 / levelPenalty)))
     *
     * @param player The player
     * @param skill The skill instance
     * @param hpLost The HP lost
     */
    public static void awardDamageExp(Player player, SkillInstance skill, float hpLost) {
        if (skill == null || !skill.isEnabled()) return;

        int level = skill.getLevel();
        // Lv10 gives 1.0 + 9 × 0.15 = 2.35, a steeper step than Life's 0.12.
        float levelPenalty = 1.0f + (level - 1) * 0.15f;
        // 100 HP lost gives 5 at Lv1 and round(2.13) = 2 at Lv10. Any call awards at least 1, even
        // for 0 HP, and the cap of 50 is reached from 990 HP at Lv1.
        int expGain = Math.min(50, Math.max(1, Math.round(hpLost / 20.0f / levelPenalty)));
        skill.addExperience(expGain, player);
    }

    /**
     * Award EXP when max HP increases.
     * levelPenalty = 1.0 + (level - 1) × 0.15
     * expGain = max(1, round(20 / levelPenalty))
     *
     * @param player The player
     * @param skill The skill instance
     */
    public static void awardGrowthCycleExp(Player player, SkillInstance skill) {
        if (skill == null || !skill.isEnabled()) return;

        int level = skill.getLevel();
        float levelPenalty = 1.0f + (level - 1) * 0.15f;
        // There is no cap here. Lv1 gives 20 and Lv10 gives round(20 / 2.35) = round(8.51) = 9.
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
        return "Your life force has become a vast reservoir of vitality, overflowing with enduring power. "
             + "With each breakthrough, the boundaries of your endurance shatter, "
             + "and the growth of your life force accelerates beyond mortal limits.";
    }

    @Override
    public float getBaseExp() {
        return 54.0f;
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
        return List.of("ultimate_life");
    }

    @Override
    public List<String> getBehavior() {
        // This is tooltip text only, so keep it in step with the award methods by hand. 1 / 2.35 ≈
        // 0.43 gives the quoted 43%.
        return List.of(
                "Passive Effect: +100 HP at max level (+10 HP per skill level)",
                "On Level Up: +[skill level] HP (e.g., Lv5 skill = +5 HP on character level up)",
                "",
                "EXP Sources:",
                "  • Take damage: round(HP_lost / 20 / levelPenalty), capped at 50",
                "  • Max HP increases: round(20 / levelPenalty)",
                "",
                "Level Penalty: 1.0 + (level - 1) * 0.15",
                "  → Lv10 penalty = 2.35 (EXP at ~43% of base)"
        );
    }
}
