/*
 * Toggles a per-player magic divinity flag held in the player's data and charges MP for it while
 * it is on. completeExecution flips the flag on the server and reports the new state. onTick runs
 * on every 20th tick of the player while the flag is set: it takes 2 + 3 × level MP and grants 10
 * experience. When MP cannot be paid, it switches the flag off instead.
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
 * Magic Divinity Skill
 *
 * An evolved form of Magic Warfare. Toggles between two states:
 * - OFF: No effect
 * - INVOKED: Skill is active, consumes MP every second
 *
 * Effects (while invoked):
 * - +100 attack stat per skill level
 * - +5% magic growth per skill level
 *
 * MP Cost: 2 + level*3 per second
 *
 * This is a terminal tier skill - no further evolution.
 */
public class MagicDivinitySkill extends Skill {

    /**
     * This id is used for registration and to look up this skill's instance in the player data.
     */
    public static final String SKILL_ID = "magic_divinity";

    public MagicDivinitySkill() {
        super(SKILL_ID, "Magic Divinity",
                new ResourceLocation("aldeto", "textures/gui/skills/magic_divinity.png"),
                SkillType.ACTIVE, false, "Active");
    }

    @Override public boolean hasCustomActionBar() { return true; }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int tier) {
        // On the client this reports success without toggling, so the flag changes only on the
        // server.
        if (player.m_9236_().f_46443_) return true;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // The message is chosen from the old value, so false means the mode was just turned on.
        boolean isActive = data.isMagicDivinityActive();
        data.setMagicDivinityActive(!isActive);

        if (!isActive) {
            player.m_5661_(Component.m_237113_("§d[Magic Divinity] §aON"), true);
        } else {
            player.m_5661_(Component.m_237113_("§d[Magic Divinity] §7OFF"), true);
        }

        return true;
    }

    @Override public int getExpGain() { return 0; }

    @Override
    public void onTick(Player player, int level, int tier) {
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        // onTick receives only the level, so the instance needed for experience is fetched by id.
        SkillInstance instance = data.getSkillInstance(SKILL_ID);

        // Cost is charged once per second. Level 1 pays 5 MP and level 10 pays 32.
        if (data.isMagicDivinityActive() && player.f_19797_ % 20 == 0) {
            int mpCost = 2 + (level * 3);
            // A failed payment turns the mode off and skips that second's experience.
            if (!data.consumeMP(mpCost)) {
                data.setMagicDivinityActive(false);
                player.m_5661_(Component.m_237113_("§d[Magic Divinity] §7OFF (out of MP)"), true);
                return;
            }

            if (instance != null) {
                instance.addExperience(10, player);
            }
        }
    }

    @Override
    public int getMpCost(SkillInstance instance, int tier) {
        // A null instance counts as level 1, giving 5. This matches what onTick actually charges.
        int level = instance != null ? instance.getLevel() : 1;
        return 2 + (level * 3);
    }

    /**
     * With no cooldown, the mode can be toggled on and off on any press.
     */
    @Override public int getCooldown(int tier, int level) { return 0; }
    @Override public int getMaxLevel() { return 10; }

    @Override public int getBaseCost() { return -1; }

    @Override
    public String getDescription() {
        return "Ascend beyond mortal limits — channel divine magical energy to vastly enhance all combat stats and accelerate magic growth. Consumes MP while active.";
    }

    @Override public float getBaseExp() { return 80.0f; }
    @Override public float getGrowthRate() { return 1.40f; }
    @Override public float getDifficultyModifier() { return 1.40f; }
    @Override public float getTypeModifier() { return 1.10f; }

    /**
     * An empty chain marks this as the last tier.
     */
    @Override public java.util.List<String> getEvolutionChain() { return java.util.List.of(); }

    @Override
    public java.util.List<String> getBehavior() {
        return java.util.List.of(
                "Active Skill: Toggle magic divinity mode",
                "",
                "Effect: +100 attack stat per level (L1: +100, L10: +1000)",
                "  +5% magic growth per level (L1: +5%, L10: +50%)",
                "",
                "MP Cost: 2 + level * 3 per second",
                "",
                "Final tier skill - no further evolution"
        );
    }
}
