/*
 * Implements a toggled skill. completeExecution flips the battle-divinity flag in the player's
 * spider data and shows ON or OFF on the action bar. While the flag is set, onTick charges yellow
 * SP once every 20 ticks. The charge is 2 + level * 3, the same formula getMpCost reports, so
 * level 1 costs 5 and level 10 costs 32. If the charge cannot be paid, the flag is cleared and an
 * out-of-SP message is shown; each paid charge adds 10 experience to the skill instance when one
 * exists.
 */
package com.aldeto.mod.core.skill.impl.active;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Battle Divinity - toggleable active skill
 * Cost: 2 + level * 3 yellow SP per second while active
 */
public class BattleDivinitySkill extends Skill {

    public static final String SKILL_ID = "battle_divinity";

    public BattleDivinitySkill() {
        super(SKILL_ID, "Battle Divinity", new ResourceLocation("aldeto", "textures/gui/skills/battle_divinity.png"), SkillType.ACTIVE, false, "Active");
    }

    @Override
    public boolean hasCustomActionBar() {
        return true;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // When f_46443_ is set, the method returns true without touching the flag, so the toggle
        // happens only on the other side.
        if (player.m_9236_().f_46443_) {
            return true;
        }

        PlayerSpiderData data = SpiderCapability.get(player);
        // Missing spider data makes the execution fail.
        if (data == null) return false;

        boolean isActive = data.isBattleDivinityActive();
        data.setBattleDivinityActive(!isActive);

        // isActive holds the value from before the flip, so false here means the skill has just
        // been turned ON.
        if (!isActive) {
            player.m_5661_(Component.m_237113_("§c[Battle Divinity] §aON"), true);
        } else {
            player.m_5661_(Component.m_237113_("§c[Battle Divinity] §7OFF"), true);
        }

        return true;
    }

    @Override
    public int getExpGain() { return 0; }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        // Looked up in the spider data by SKILL_ID rather than passed in. It may be null, which
        // only skips the experience gain.
        SkillInstance instance = data.getSkillInstance(SKILL_ID);

        if (!data.isBattleDivinityActive()) return;

        // Gates on the player's own tick counter f_19797_, so the charge falls on every 20th tick
        // of that player.
        if (player.f_19797_ % 20 != 0) return;


        // Example: level 4 costs 2 + 4 * 3 = 14 SP per charge.
        int spCost = 2 + level * 3;
        // If consumeSPYellow reports failure, the flag is switched off right away, so later ticks
        // return at the isBattleDivinityActive check.
        if (!data.consumeSPYellow(spCost)) {
            data.setBattleDivinityActive(false);
            player.m_5661_(Component.m_237113_("§c[Battle Divinity] §7OFF (out of SP)"), true);
            return;
        }

        if (instance != null) {
            instance.addExperience(10, player);
        }
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A null instance is priced as level 1, which is 5 SP.
        int level = (instance != null) ? instance.getLevel() : 1;
        return 2 + level * 3;
    }

    @Override
    public int getCooldown(int modeIndex, int level) {
        return 0;
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public String getDescription() {
        return "Ascend to battle divinity — channel mental energy to vastly enhance all combat stats. Consumes SP while active.";
    }

    @Override
    public float getBaseExp() {
        return 80.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.4f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.4f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of();
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Active Skill: Toggle battle divinity mode",
            "",
            "Effect: +100 attack stat per level (L1: +100, L10: +1000)",
            "",
            "SP Cost: 2 + level * 3 per second",
            "",
            "Final tier skill - no further evolution"
        );
    }
}
