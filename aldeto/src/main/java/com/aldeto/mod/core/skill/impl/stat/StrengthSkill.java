/*
 * Passive strength skill whose EXP comes from two static helpers that callers invoke with the
 * player's skill instance. One scales with a damage amount and is capped at 50, the other is a
 * flat amount, and both are divided by a penalty that grows by 0.12 per level.
 * getAttackPlusCorrection maps the level to one attack point per level. onTick only watches for
 * the evolution condition, and then evolve replaces strength with herculean_strength at level 1,
 * keeping the enabled flag and announcing the change to a ServerPlayer.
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

/**
 * Strength - 与えたダメージに応じてSTR成長アップ
 * Lv10で攻撃力+10
 */
public class StrengthSkill extends Skill {

    public StrengthSkill() {
        super("strength", "Strength",
                new ResourceLocation("aldeto", "textures/gui/skills/strength.png"),
                SkillType.PASSIVE, true, "Stat & Ability");
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public float getBaseGain() {
        return 2.0F;
    }

    @Override
    public int getBaseCost() {
        return 150;
    }

    @Override
    public String getDescription() {
        return "Your physical might deepens through relentless combat. " +
               "Each time your fists find their mark, your strength grows, " +
               "as if an invisible muscle within you swells ever larger.";
    }

    @Override
    public float getBaseExp() {
        return 36;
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
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: +10 Attack at max level (+1 Attack per level)",
            "",
            "EXP Sources:",
            "  • Deal damage: round(damage / 10 / levelPenalty), capped at 50",
            "  • Kill enemies: round(8 / levelPenalty)",
            "",
            "Level Penalty: 1.0 + (level - 1) * 0.12",
            "  → Lv10 penalty = 2.08 (EXP at ~48% of base)"
        );
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("herculean_strength", "fortitude");
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Naturally learned by dealing damage:",
            "Deal 2000 physical damage total"
        );
    }

    // サーバー側サポートメソッド

    /**
     * Lv10到達 + EXP満杯で進化アップグレードをチェック
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("strength");
            if (instance == null || !instance.isEnabled()) return;

            // Lv10 + EXP満杯 → Herculean Strengthに昇格
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()
                    && instance.canSkillEvolve()) {
                // The conditions are rechecked every tick on which the instance is enabled;
                // nothing in this method adds EXP.
                evolve(player, data, instance);
            }
        });
    }

    /**
     * This path adds herculean_strength, the first entry of getEvolutionChain, at level 1.
     */
    private void evolve(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        // Read before removeSkill so the new instance starts with the same enabled state.
        boolean wasEnabled = oldInstance.isEnabled();
        data.removeSkill("strength");
        data.addSkill("herculean_strength", 1);
        var newInstance = data.getSkillInstance("herculean_strength");
        // If the lookup returns null nothing is copied, and the message below is still sent.
        if (newInstance != null) newInstance.setEnabled(wasEnabled);

        // A Player that is not a ServerPlayer still gets the swap, but no chat lines and no
        // markDirty.
        if (player instanceof ServerPlayer sp) {
            Component sep = Component.m_237113_("----------------------------------------").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            sp.m_213846_(sep);
            sp.m_213846_(Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN));
            sp.m_213846_(Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Strength: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Herculean Strength: LV. 1]").m_130940_(ChatFormatting.GREEN)));
            sp.m_213846_(sep);
            SpiderCapability.markDirty(sp);
        }
    }

    public static int getAttackPlusCorrection(int level) {
        // One attack point per level, so Lv10 gives +10; there is no cap.
        return level;
    }

    /**
     * ダメージ付与時のEXP計算
     * レベルペナルティ: 1.0 + (level-1) * 0.12
     * Lv1: ×1.0, Lv5: ×1.48, Lv10: ×2.08
     */
    public static void awardDamageExp(Player player, SkillInstance instance, float damage) {
        if (instance == null || !instance.isEnabled()) return;
        int level = instance.getLevel();
        float levelPenalty = 1.0f + (level - 1) * 0.12f;
        // Example: 60 damage at Lv5 gives round(60 / 10 / 1.48) = round(4.05) = 4; zero or
        // negative damage still gets the floor of 1.
        int baseExp = Math.max(1, Math.round(damage / 10.0f / levelPenalty));
        // The cap comes after the floor, so the award always lies between 1 and 50; at Lv1 the cap
        // is reached from 495 damage.
        instance.addExperience(Math.min(50, baseExp), player);
    }

    public static void awardCombatGrowthExp(Player player, SkillInstance instance) {
        if (instance == null || !instance.isEnabled()) return;
        int level = instance.getLevel();
        float levelPenalty = 1.0f + (level - 1) * 0.12f;
        // Flat award that does not depend on damage: Lv1 gives 8, Lv5 round(5.41) = 5, Lv10
        // round(3.85) = 4, and never less than 1.
        instance.addExperience(Math.max(1, Math.round(8.0f / levelPenalty)), player);
    }
}
