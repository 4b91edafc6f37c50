/*
 * Defines a passive defense skill whose level adds flat Defense through getDefensePlusCorrection
 * and whose experience comes from the two static award methods, which combat code elsewhere calls
 * with the player's Solidity instance. The server-side onTick does no stat work. It only waits
 * until the skill is at max level with a full experience bar and may evolve, and then evolve swaps
 * Solidity for Sturdy at level 1 in the player's PlayerSpiderData and announces the change in
 * chat.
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
 * Solidity - Stat & Ability
 *
 * Evolves into: Sturdy, then Stronghold
 *
 * Effect: MAX LEVEL: +10 Defense. Each level: +1 Defense.
 */
public class SoliditySkill extends Skill {

    /**
     * The true argument marks this skill as naturally learnable, which matches the damage-taken
     * condition listed in getNaturalLearningConditions.
     */
    public SoliditySkill() {
        super("solidity", "Solidity",
                new ResourceLocation("aldeto", "textures/gui/skills/solidity.png"),
                SkillType.PASSIVE, true, "Stat & Ability");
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
    public float getBaseExp() {
        return 36.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.65f;
    }

    @Override
    public float getTypeModifier() {
        return 1.0f;
    }

    @Override
    public float getDifficultyModifier() {
        return 0.6f;
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("sturdy", "stronghold");
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Naturally learned by taking damage:",
            "Take 2000 physical damage total"
        );
    }

    @Override
    public void onTick(Player player, int skillLevel, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        // All checks use the instance stored in the player's data rather than the skillLevel
        // argument, so a missing or disabled Solidity entry skips evolution.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance skillInstance = data.getSkillInstance("solidity");
            if (skillInstance == null || !skillInstance.isEnabled()) {
                return;
            }

            // All three conditions must hold at once. A max-level skill whose experience is still
            // below the required amount keeps ticking without evolving.
            if (skillInstance.isMaxLevel() &&
                skillInstance.getExperience() >= skillInstance.getRequiredExperience() &&
                skillInstance.canSkillEvolve()) {
                evolve(player, data, skillInstance);
            }
        });
    }

    /**
     * Removes the old entry, adds Sturdy at level 1 and copies the old enabled flag onto it, so
     * the evolved skill starts in the same on/off state. The copy happens only when the lookup
     * finds the new instance.
     */
    private void evolve(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        boolean wasEnabled = oldInstance.isEnabled();
        data.removeSkill("solidity");
        data.addSkill("sturdy", 1);
        SkillInstance newInstance = data.getSkillInstance("sturdy");
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // Chat output and markDirty happen only for a ServerPlayer. For any other Player the skill
        // swap is made, but nothing is announced or marked.
        if (player instanceof ServerPlayer sp) {
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            sp.m_213846_(separator);
            sp.m_213846_(Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN));
            sp.m_213846_(Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Solidity: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Sturdy: LV. 1]").m_130940_(ChatFormatting.GREEN)));
            sp.m_213846_(separator);
            SpiderCapability.markDirty(sp);
        }
    }

    /**
     * Returns the level unchanged as the Defense bonus, so level 10 gives +10 and level 0 gives
     * nothing.
     */
    public static int getDefensePlusCorrection(int skillLevel) {
        return skillLevel; // +1 Defense per level, +10 at max
    }

    public static void awardDamageExp(Player player, SkillInstance skillInstance, float damage) {
        if (skillInstance == null || !skillInstance.isEnabled()) return;
        int level = skillInstance.getLevel();
        // At level 1 the penalty is 1.0, and 100 damage gives round(10) = 10. At level 10 the
        // penalty is 1 + 9 × 0.12 = 2.08, and the same hit gives round(4.81) = 5.
        float levelPenalty = 1.0f + (level - 1) * 0.12f;
        int expGained = Math.round(damage / 10.0f / levelPenalty);
        // The clamp turns 1000 damage at level 1 from 100 into 50, and 3 damage from 0 into 1, so
        // even a zero-damage hit earns 1.
        expGained = Math.min(50, Math.max(1, expGained));
        skillInstance.addExperience(expGained, player);
    }

    public static void awardCombatGrowthExp(Player player, SkillInstance skillInstance) {
        if (skillInstance == null || !skillInstance.isEnabled()) return;
        int level = skillInstance.getLevel();
        float levelPenalty = 1.0f + (level - 1) * 0.12f;
        // The float penalty makes this a float division. Level 1 yields 8, and level 10 yields
        // round(8 / 2.08) = round(3.85) = 4. The floor of 1 only takes effect once the penalty
        // exceeds 16.
        int expGained = Math.round(8 / levelPenalty);
        skillInstance.addExperience(Math.max(1, expGained), player);
    }

    @Override
    public String getDescription() {
        return "Your body hardens through enduring blows. Each time you withstand " +
               "an attack, your defense grows, as if invisible armor crystallizes around you.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: +10 Defense at max level (+1 Defense per skill level)",
            "",
            "EXP Sources:",
            "  • Take damage: round(damage / 10 / levelPenalty), capped at 50",
            "  • Kill enemies: round(8 / levelPenalty)",
            "",
            "Level Penalty: 1.0 + (level - 1) * 0.12",
            "  → Lv10 penalty = 2.08 (EXP at ~48% of base)"
        );
    }
}
