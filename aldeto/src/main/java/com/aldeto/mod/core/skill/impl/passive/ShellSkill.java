/*
 * Runs a toggle passive that, while enabled on the server, drains MP and grants EXP once per
 * second, and switches itself off when MP can't be paid. Static helpers turn a level into a
 * defense correction and a per-second MP cost, and onTick uses the MP helper; both treat levels
 * below 1 as 1. Once the tick level reaches the cap and EXP meets the requirement, the skill swaps
 * itself for hard_armor at level 1, keeps the enabled flag, posts a chat notice and marks the
 * capability dirty.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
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
 * ShellSkill — Passive equipable defensive skill.
 *
 *  - Level gives "+(10 + 10*(lv-1)) DEF" correction.
 *  - MP consumption speed scales with level (2 + lv/2 per second).
 *  - Evolution: Shell -> Hard Armor.
 */
public class ShellSkill extends Skill {

    /**
     * Id looked up in the player data each tick, and the id removed when the skill evolves.
     */
    public static final String T1_ID = "shell";
    public static final String T2_ID = "hard_armor";

    private static final int TIER_MAX_LEVEL = 10;

    public ShellSkill() {
        super(
                T1_ID,
                "Shell",
                new ResourceLocation("aldeto", "textures/gui/skills/shell.png"),
                SkillType.PASSIVE,
                true,
                "Passive"
        );
    }

    /**
     * Linear in level: lv1 → 10, lv5 → 50, lv10 → 100.
     */
    public static int getDefensePlusCorrection(int level) {
        int l = Math.max(1, level);
        return 10 + (10 * (l - 1));
    }

    /**
     * Integer division raises the cost every second level: lv1 → 2, lv2 → 3, lv3 → 3, lv10 → 7.
     */
    public static int getMpCostPerSecond(int level) {
        int l = Math.max(1, level);
        return 2 + (l / 2);
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Returning on the client keeps MP, EXP and evolution changes on the server only.
        if (player == null || player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance(T1_ID);
            if (instance == null || !instance.isEnabled()) return;

            // Once per second: apply MP drain and EXP gain.
            int mpPerSecond = getMpCostPerSecond(level);
            int mpPerTick = Math.max(1, mpPerSecond / 20);

            // Runs on every 20th value of the player's tick counter, which is once per second at
            // 20 ticks per second.
            if (player.f_19797_ % 20 == 0) {
                // If the MP can't be paid, the skill is disabled and this tick's evolution check
                // is skipped.
                if (!data.consumeMP(mpPerSecond)) {
                    instance.setEnabled(false);
                    return;
                }

                float baseGain = 3.0f;
                // The gain is cast down to an int, so lv1 gives 3/1.1 ≈ 2.7 → 2 EXP and lv10 gives
                // 3/2 = 1.5 → 1 EXP.
                float levelFactor = 1.0f / (1.0f + (level * 0.1f));
                instance.addExperience((int) (baseGain * levelFactor), player);
            }

            // Evolve Shell -> Hard Armor when capped and threshold reached.
            if (level >= getMaxLevel()
                    && instance.getExperience() >= instance.getRequiredExperience()
                    && instance.canSkillEvolve()
                    && !data.hasSkill(T2_ID)) {
                // This branch runs only when hard_armor isn't already owned, so a player holding
                // both keeps Shell and the check repeats on every tick.
                String oldSkillId = T1_ID;
                String nextTierId = T2_ID;
                boolean wasEnabled = instance.isEnabled();

                // The enabled flag is read before removal so that the new level-1 instance starts
                // in the same on/off state.
                data.removeSkill(oldSkillId);
                data.addSkill(nextTierId, 1);

                SkillInstance nextInst = data.getSkillInstance(nextTierId);
                if (nextInst != null) nextInst.setEnabled(wasEnabled);

                if (player instanceof ServerPlayer sp) {
                    // The old id is also cleared through the event handler before the chat lines
                    // are sent.
                    PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);

                    String oldName = SkillManager.getDisplayName(T1_ID).toUpperCase();
                    String newName = SkillManager.getDisplayName(T2_ID).toUpperCase();

                    Component separator = Component.m_237113_("----------------------------------------")
                            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

                    Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                            .m_130940_(ChatFormatting.GREEN);

                    // The old skill is shown at the level passed to onTick, and the new one always
                    // at LV. 1.
                    Component change = Component.m_237113_("SKILL [")
                            .m_7220_(Component.m_237113_(oldName + ": LV. " + level).m_130940_(ChatFormatting.YELLOW))
                            .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                            .m_7220_(Component.m_237113_("[" + newName + ": LV. 1]").m_130940_(ChatFormatting.GREEN));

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
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public int getMpCost() {
        return 0;
    }

    @Override
    public int getMaxLevel() {
        // onTick compares its level argument against this cap of 10 before allowing evolution.
        return TIER_MAX_LEVEL;
    }

    @Override
    public int getBaseCost() {
        return 300;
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
    public String getDescription() {
        return "Draw your body inward and let the outer layer harden — become a shell against the world. " +
               "What once was vulnerable flesh becomes mineral, resistant, unyielding. " +
               "Each layer of this art adds another barrier between you and harm, " +
               "until enemies find their strikes landing on stone rather than skin.";
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of(T2_ID, "heavy_armor");
    }
}
