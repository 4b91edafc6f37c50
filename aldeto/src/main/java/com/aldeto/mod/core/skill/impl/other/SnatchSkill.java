/*
 * Defines a passive skill that levels up to 10 and whose tick handler only watches for evolution.
 * Once the enabled instance is at max level with full experience and canEvolve() allows it, the
 * snatch entry in the player's data is replaced by usurp at level 1, keeping the enabled state.
 * Static helpers let other code read a player's snatch level and the kill reward percentage
 * without holding an instance. This class only supplies that percentage; the kill and chest
 * rewards described in getBehavior are not applied by any of its methods.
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

    /**
     * Returns 0 when the player, the spider data or the snatch instance is missing, so callers can
     * treat 0 as not learned, as hasSnatch does.
     */
    public static int getSnatchLevel(Player player) {
        if (player == null) return 0;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return 0;
        SkillInstance instance = data.getSkillInstance("snatch");
        return instance != null ? instance.getLevel() : 0;
    }

    public static boolean hasSnatch(Player player) {
        return getSnatchLevel(player) > 0;
    }

    /**
     * Grows linearly from 5.0 at level 1; level 10 gives 5 + 9 × 0.556 = 10.004, the 5%-10% range
     * quoted in getBehavior. Level 0 is not clamped and would give 4.444.
     */
    public static double getSkillPointPercent(int level) {
        return 5.0 + (level - 1) * 0.556;
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("usurp", "greed");
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance(getId());
        if (instance == null || !instance.isEnabled()) return;

        // Evolution needs both the max level and experience at or past the requirement, and
        // canEvolve() from Skill can still veto it.
        if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
            if (canEvolve()) {
                evolveToUsurp(player, data, instance);
            }
        }
    }

    /**
     * Order matters here. The enabled state is read before removeSkill, while oldInstance is still
     * the player's entry. The new instance must be added and looked up before its enabled state
     * can be copied over.
     */
    private void evolveToUsurp(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        String oldSkillId = "snatch";
        String newSkillId = "usurp";
        boolean wasEnabled = oldInstance.isEnabled();
        data.removeSkill(oldSkillId);
        data.addSkill(newSkillId, 1);
        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }
        // Only for a ServerPlayer is the old skill also stripped through PlayerEventHandler, the
        // four-line chat announcement sent and the data marked dirty; any other player gets the
        // data change alone.
        if (player instanceof ServerPlayer sp) {
            PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);
            // The levels in this text are fixed strings that match getMaxLevel's 10 and the level
            // 1 passed to addSkill.
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Snatch: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Usurp: LV. 1]").m_130940_(ChatFormatting.GREEN));
            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);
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
        return 30.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.5f;
    }

    @Override
    public float getDifficultyModifier() {
        return 0.9f;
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
    public List<String> getNaturalLearningConditions() {
        return List.of(
                "Loot 100 loot chests",
                "Skill auto-learns when condition is met"
        );
    }
}
