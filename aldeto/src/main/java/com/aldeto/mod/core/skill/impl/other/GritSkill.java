/*
 * Defines the Grit skill's fixed numbers (max level 10, base cost 200, a 3600-tick cooldown, no MP
 * cost), its description and its display text. Manual activation through execute always fails. Its
 * only active logic runs in onTick on each server tick: once Grit is at max level with full
 * experience and canEvolve allows it, evolveToTenacity swaps Grit for Tenacity at level 1. For a
 * ServerPlayer, that swap also clears Grit from the capability, announces the change in chat and
 * marks the data for syncing.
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

public class GritSkill extends Skill {

    public GritSkill() {
        // Registers the id "grit", the display name, an icon path, the ACTIVE skill type, a true
        // flag and the "Other" category with the base class.
        super("grit",
                "Grit",
                new ResourceLocation("aldeto", "textures/gui/skills/grit.png"),
                SkillType.ACTIVE,
                true,
                "Other");
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public int getBaseCost() {
        return 200;
    }

    @Override
    public String getDescription() {
        return "When facing death, the user's will to survive burns brighter. " +
               "Survives a fatal hit by consuming all MP, healing by the total MP amount. " +
               "If MP is depleted, death cannot be avoided.";
    }

    /**
     * The level argument is ignored, so every level waits the same 3600 ticks.
     */
    @Override
    public int getCooldown(int level) {
        // 3 minutes = 180 seconds = 3600 ticks
        return 3600;
    }

    @Override
    public int getMpCost() {
        // No MP cost to activate the skill itself - MP is consumed during death prevention
        return 0;
    }

    /**
     * These gain, experience, growth and difficulty values are constants and do not vary with
     * level.
     */
    @Override
    public float getBaseGain() {
        return 50.0f;
    }

    @Override
    public float getBaseExp() {
        return 50.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.5f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.0f;
    }

    @Override
    public List<String> getEvolutionChain() {
        // onTick evolves straight to the literal id "tenacity" rather than reading this list, so
        // changing the list alone does not change what Grit becomes.
        return List.of("tenacity", "perseverance");
    }

    /**
     * Returns false for every call, whatever instance or modeIndex is passed in.
     */
    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        // No manual activation - skill works passively when triggered
        return false;
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Returns before any capability data is touched whenever f_46443_ on the player's level is
        // true.
        if (player.m_9236_().f_46443_) {
            return;
        }

        // Check for auto-evolution to Tenacity
        PlayerSpiderData data = SpiderCapability.get(player);
        // Without spider data there is nothing to check, so the tick simply ends.
        if (data == null) {
            return;
        }

        SkillInstance gritInstance = data.getSkillInstance(getId());
        // If the player has no Grit entry, there is nothing to evolve.
        if (gritInstance == null) {
            return;
        }

        // Check if Grit just reached max level with 100% experience
        if (gritInstance.isMaxLevel() &&
            gritInstance.getExperience() >= gritInstance.getRequiredExperience()) {
            // Auto-evolve to Tenacity
            if (canEvolve()) {
                // All three checks must pass: max level, experience at or above the requirement,
                // and the base class's canEvolve(). For example, at level 10 with 500 of 500
                // experience it evolves on this tick.
                evolveToTenacity(player, data, gritInstance);
            }
        }
    }

    /**
     * Evolves Grit into Tenacity when conditions are met.
     * Removes Grit and adds Tenacity at level 1.
     */
    private void evolveToTenacity(Player player, PlayerSpiderData data, SkillInstance gritInstance) {
        // Read before removeSkill, because afterwards the Grit instance is no longer what the data
        // holds, and Tenacity should inherit the player's toggle state.
        boolean wasEnabled = gritInstance.isEnabled();

        // Remove Grit skill
        data.removeSkill(getId());

        // Add Tenacity at level 1
        data.addSkill("tenacity", 1);

        // Preserve toggle state for new Tenacity skill
        SkillInstance tenacityInstance = data.getSkillInstance("tenacity");
        // If addSkill did not leave a tenacity instance, the toggle state is simply not carried
        // over.
        if (tenacityInstance != null) {
            tenacityInstance.setEnabled(wasEnabled);
        }

        // Remove from capability
        if (player instanceof ServerPlayer serverPlayer) {
            // Capability cleanup, the chat messages and markDirty happen only for a ServerPlayer.
            // Any other Player gets just the data changes above.
            PlayerEventHandler.removeSkillFromCapability(serverPlayer, getId());

            // Send evolution messages
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);

            // The level text is fixed at 10, which matches getMaxLevel, the only level at which
            // onTick calls this method.
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Grit: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Tenacity: LV. 1]").m_130940_(ChatFormatting.GREEN));

            // Sent in the order separator, title, change, separator, so the announcement is framed
            // by the same line above and below.
            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(title);
            serverPlayer.m_213846_(change);
            serverPlayer.m_213846_(separator);

            // Sync to client
            SpiderCapability.markDirty(serverPlayer);
        }
    }

    @Override
    public List<String> getBehavior() {
        // These are fixed display lines, and the empty strings act as spacers between the groups.
        return List.of(
                "Passive Effect: Survives fatal damage by consuming all MP",
                "",
                "Effect Details:",
                "  • Triggers when HP would drop to 0 from damage",
                "  • Consumes ALL current MP",
                "  • Heals HP by the total MP amount consumed",
                "  • HP cannot drop below 1 from the heal",
                "  • 3-minute cooldown after each activation",
                "  • If MP is 0, death occurs normally",
                "",
                "Evolution: Auto-evolves to Tenacity at LV.10 with 100% EXP",
                "",
                "Note: MP acts as a second health bar for this skill.",
                "  MP consumption reduction skills do NOT apply."
        );
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
                "Survive 20 minutes without dying",
                "Skill auto-learns when condition is met"
        );
    }
}
