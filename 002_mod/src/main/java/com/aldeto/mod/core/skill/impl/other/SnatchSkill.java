/*
 * Defines the Snatch passive skill. It supplies fixed tuning values and description text to the
 * skill framework. Static helpers read a player's Snatch level from the spider capability data so
 * that other skills can check it. A per-tick hook replaces Snatch with Usurp: once the stored
 * instance is at max level, its experience has reached the requirement and canEvolve() allows it,
 * evolveToUsurp swaps the skills, keeps the enabled flag, tells the player and marks the data
 * dirty.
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

public class SnatchSkill extends Skill {

    public SnatchSkill() {
        super(
            "snatch",
            "Snatch",
            new ResourceLocation("aldeto", "textures/gui/skills/snatch.png"),
            SkillType.PASSIVE,
            true,
            "Other"
        );
    }

    // ==================== 获取偷窃等级（供其他技能判断） ====================
    public static int getSnatchLevel(Player player) {
        // A null player, missing capability data or an unlearned snatch instance all yield 0, so
        // callers can treat 0 as not having the skill.
        if (player == null) return 0;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return 0;
        SkillInstance instance = data.getSkillInstance("snatch");
        return instance != null ? instance.getLevel() : 0;
    }

    // ==================== 判断是否拥有偷窃 ====================
    public static boolean hasSnatch(Player player) {
        // Any learned level counts, since getSnatchLevel reports 0 only when the skill is absent.
        return getSnatchLevel(player) > 0;
    }

    // ==================== 计算技能点获取百分比（根据偷窃熟练度等级） ====================
    public static double getSkillPointPercent(int level) {
        // The value rises in a straight line from 5.0 at level 1 to 5.0 + 9 × 0.556 = 10.004 at
        // max level 10. It is not clamped, so level 0 gives 4.444 and callers should pair it with
        // hasSnatch.
        return 5.0 + (level - 1) * 0.556;  // 5% → 10%，中间线性插值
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
        return 1.0F;
    }

    @Override
    public float getBaseExp() {
        return 30.0F;
    }

    @Override
    public float getGrowthRate() {
        return 1.5F;
    }

    @Override
    public float getDifficultyModifier() {
        return 0.9F;
    }

    @Override
    public String getDescription() {
        return "A thievish instinct. Gain skill points from kills and EXP from looting chests.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: Gain skill points equal to 5%-10% of",
            "  the victim's skill points on kill (scales with level)",
            "",
            "EXP Gain: Loot loot chests",
            "  • Higher value items grant more EXP",
            "  • Chests already looted by others grant only 1 EXP",
            "",
            "Natural Learning: Loot 100 loot chests",
            "",
            "Evolution: Auto-evolves to Usurp at LV.10 with 100% EXP"
        );
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("usurp", "greed");
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Loot 100 loot chests",
            "Skill auto-learns when condition is met"
        );
    }

    // ==================== 每tick检查进化条件 ====================
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Evolution is skipped on the client side of the world, so the skill swap and sync happen
        // only once, on the server.
        if (!player.m_9236_().f_46443_) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null) {
                SkillInstance instance = data.getSkillInstance(getId());
                // Both max level and a full experience bar are needed. Because evolution removes
                // snatch, this check finds no instance on later ticks and cannot fire twice.
                if (instance != null && instance.isMaxLevel() &&
                    instance.getExperience() >= instance.getRequiredExperience()) {

                    if (canEvolve()) {
                        evolveToUsurp(player, data, instance);
                    }
                }
            }
        }
    }

    private void evolveToUsurp(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        String oldSkillId = "snatch";
        String newSkillId = "usurp";

        // Read before removeSkill, since the old instance is discarded and the new one would
        // otherwise keep its own default flag.
        boolean wasEnabled = oldInstance.isEnabled();

        data.removeSkill(oldSkillId);
        // Usurp always starts at level 1, whatever experience Snatch had stored.
        data.addSkill(newSkillId, 1);

        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // Capability removal, chat output and dirty marking need a ServerPlayer. For any other
        // Player only the data swap happens.
        if (player instanceof ServerPlayer sp) {
            // Remove old skill capability from player
            PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);

            Component separator = Component.m_237113_("----------------------------------------")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                .m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                .m_7220_(Component.m_237113_("Snatch: LV. 10")
                    .m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                .m_7220_(Component.m_237113_("[Usurp: LV. 1]")
                    .m_130940_(ChatFormatting.GREEN));

            // The separator is sent before and after the two message lines so they read as one
            // framed block in chat.
            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);

            // Marked last so the synced data already holds usurp and no longer holds snatch.
            SpiderCapability.markDirty(sp);
        }
    }
}
