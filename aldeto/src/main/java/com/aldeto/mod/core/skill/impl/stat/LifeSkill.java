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
 * Life Skill - 存勝 (Vitality)
 *
 * Evolves into: LongevitySkill
 *
 * 基础效果 (Base Effect):
 * - +1 HP per skill level (Lv10 = +10 HP)
 *
 * 经验获取 (EXP Sources):
 * - 受到攻击: round(HP_lost / 10 / levelPenalty), 最大 50
 * - MaxHP 增长: round(8 / levelPenalty)
 *
 * 等级惩罚: levelPenalty = 1.0 + (level - 1) × 0.12
 */
public class LifeSkill extends Skill {

    /**
     * The id "life" is also the key onTick looks up and the id removed on evolution, so all three
     * must change together.
     */
    public LifeSkill() {
        super(
                "life",
                "Life",
                new ResourceLocation("aldeto", "textures/gui/skills/life.png"),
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
        // This is display text only, and nothing in this class counts HP lost toward the 2000
        // total.
        return List.of(
                "Naturally learned by losing HP:",
                "Lose 2000 HP total"
        );
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // When the player's level has f_46443_ set, the tick returns before reading skill data or
        // sending anything.
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance skill = data.getSkillInstance("life");
            if (skill == null || !skill.isEnabled()) return;

            // Check if skill is max level and ready to evolve
            if (skill.isMaxLevel() && skill.getExperience() >= skill.getRequiredExperience() && skill.canSkillEvolve()) {
                // All three must hold in the same tick: max level, stored experience at or above
                // the requirement, and canSkillEvolve.
                evolveToLongevity(player, data, skill);
            }
        });
    }

    /**
     * Evolve Life -> Longevity
     */
    private void evolveToLongevity(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        String oldSkillId = "life";
        String newSkillId = "longevity";
        // Read before removeSkill so the flag survives the swap. onTick only calls this for an
        // enabled instance, so the value is always true here.
        boolean wasEnabled = oldInstance.isEnabled();

        // Remove old skill and add new skill
        data.removeSkill(oldSkillId);
        // The old entry is removed before the new one is added at level 1.
        data.addSkill(newSkillId, 1);  // Start at level 1
        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        // If no instance exists under the new id afterwards, the enabled flag is simply not
        // copied, and the notification still follows.
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // Notification
        if (player instanceof ServerPlayer sp) {
            // The separator goes out both before and after the two text lines to frame them in
            // chat.
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Life: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Longevity: LV. 1]").m_130940_(ChatFormatting.GREEN));

            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);

            // This is reached only for a ServerPlayer, after all four messages are sent.
            SpiderCapability.markDirty(sp);
        }
    }

    // ==================== 工具方法 ====================

    /**
     * Get HP plus correction.
     * +1 HP per skill level.
     *
     * @param level The skill level
     * @return HP bonus in points
     */
    public static int getHpPlusCorrection(int level) {
        // The bonus is linear, so Lv1 = +1 HP and Lv10 = +10 HP.
        return level;  // +1 per level (Lv10 = +10 HP)
    }

    /**
     * Award EXP when taking damage.
     * levelPenalty = 1.0 + (level - 1) × 0.12
     * expGain = min(50, max(1, round(HP_lost / 10 / levelPenalty)))
     *
     * @param player The player
     * @param skill The skill instance
     * @param hpLost The HP lost
     */
    public static void awardDamageExp(Player player, SkillInstance skill, float hpLost) {
        if (skill == null || !skill.isEnabled()) return;

        int level = skill.getLevel();
        // Lv1 gives 1.0 and Lv10 gives 1.0 + 9 × 0.12 = 2.08, so each event earns less as the
        // skill rises.
        float levelPenalty = 1.0f + (level - 1) * 0.12f;
        // Dividing by 10.0f keeps the result fractional before rounding. 100 HP lost gives 10 at
        // Lv1 and round(4.81) = 5 at Lv10. The max(1) floor means even an hpLost of 0 awards 1
        // EXP, and the cap of 50 is reached from 495 HP at Lv1, since round(49.5) = 50.
        int expGain = Math.min(50, Math.max(1, Math.round(hpLost / 10.0f / levelPenalty)));
        skill.addExperience(expGain, player);
    }

    /**
     * Award EXP when max HP increases.
     * levelPenalty = 1.0 + (level - 1) × 0.12
     * expGain = max(1, round(8 / levelPenalty))
     *
     * @param player The player
     * @param skill The skill instance
     */
    public static void awardGrowthCycleExp(Player player, SkillInstance skill) {
        if (skill == null || !skill.isEnabled()) return;

        int level = skill.getLevel();
        float levelPenalty = 1.0f + (level - 1) * 0.12f;
        // There is no cap here. Lv1 gives 8 and Lv10 gives round(8 / 2.08) = round(3.85) = 4.
        int exp = Math.max(1, Math.round(8.0f / levelPenalty));
        skill.addExperience(exp, player);
    }

    @Override
    public int getCooldown(int level) {
        return 0; // Life is a passive skill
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
        return "Your vitality deepens through enduring grievous wounds. "
             + "Each time your body is pushed to its limits, your life force grows stronger, "
             + "as if an invisible heart within you beats ever harder.";
    }

    @Override
    public float getBaseExp() {
        return 36.0f;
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

    /**
     * Get evolution chain.
     *
     * @return Base -> Longevity -> UltimateLife
     */
    @Override
    public List<String> getEvolutionChain() {
        // Only the later stages are listed, in order, without "life" itself.
        return List.of("longevity", "ultimate_life");
    }

    @Override
    public List<String> getBehavior() {
        // This is tooltip text only, so its numbers must be kept in step by hand with the award
        // methods. 1 / 2.08 ≈ 0.48 gives the quoted 48%.
        return List.of(
                "Passive Effect: +10 HP at max level (+1 HP per level)",
                "",
                "EXP Sources:",
                "  • Take damage: round(HP_lost / 10 / levelPenalty), capped at 50",
                "  • Max HP grows: round(8 / levelPenalty)",
                "",
                "Level Penalty: 1.0 + (level - 1) * 0.12",
                "  → Lv10 penalty = 2.08 (EXP at ~48% of base)"
        );
    }
}
