/*
 * Implements a toggled skill that, while switched on, charges a yellow SP upkeep once every 20
 * ticks, grants 10 experience per paid charge and replaces itself with battle_divinity once fully
 * levelled. completeExecution only flips the active flag kept in the player's PlayerSpiderData.
 * onTick reads that same flag on every tick and does all the draining, experience and evolution
 * work. Running out of SP clears the flag from onTick, so the player's toggle and the upkeep share
 * one piece of state. The remaining overrides return fixed tuning and display values.
 */
package com.aldeto.mod.core.skill.impl.active;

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
 * Mental Warfare - Toggle Skill (ACTIVE)
 *
 * Drains yellow SP every second while active and gains EXP meanwhile.
 * On max level, it auto evolves into Battle Divinity if enough EXP is accumulated.
 */
public class MentalWarfareSkill extends Skill {

    /**
     * Used both as the registered id and as the key for looking up this skill's SkillInstance in
     * onTick, so the two always match.
     */
    public static final String SKILL_ID = "mental_warfare";

    public MentalWarfareSkill() {
        super(
                SKILL_ID,
                "Mental Warfare",
                new ResourceLocation("aldeto", "textures/gui/skills/mental_warfare.png"),
                SkillType.ACTIVE,
                true,
                "Active"
        );
    }

    @Override
    public boolean hasCustomActionBar() {
        return true;
    }

    // =====================================================================
    //  TOGGLE
    // =====================================================================
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // When the f_46443_ flag of m_9236_() is set, the call reports success without touching
        // the active flag.
        if (player.m_9236_().f_46443_) {
            return true;
        }

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) {
            // Without player data there is no flag to flip, so the execution is reported as
            // failed.
            return false;
        }

        // The old value is read first so the message below can say which way the toggle went:
        // false becomes ON and true becomes OFF.
        boolean isActive = data.isMentalWarfareActive();
        data.setMentalWarfareActive(!isActive);

        if (!isActive) {
            player.m_5661_(Component.m_237113_("§6[Mental Warfare] §aON"), true);
        } else {
            player.m_5661_(Component.m_237113_("§6[Mental Warfare] §7OFF"), true);
        }

        return true;
    }

    // =====================================================================
    //  DISABLED SYSTEMS
    // =====================================================================
    @Override
    public int getExpGain() {
        // Zero because this skill's experience is granted from onTick, 10 per paid upkeep second,
        // instead of per cast.
        return 0;
    }

    // =====================================================================
    //  UPKEEP + EVOLUTION
    // =====================================================================
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) {
            return;
        }

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) {
            return;
        }

        // May be null; the SP drain still runs without it, but experience and evolution both need
        // it.
        SkillInstance instance = data.getSkillInstance(SKILL_ID);

        // ----- SP Drain -----
        if (data.isMentalWarfareActive()) {
            // Only every 20 ticks
            if (player.f_19797_ % 20 == 0) {
                // Cost grows with level: level 1 pays 3 SP per charge and level 10 pays 12, the
                // same figure getMpCost reports.
                int spCost = 2 + level;

                // A failed payment switches the skill off and returns at once, so no experience is
                // added and the evolution check is skipped on that tick.
                if (!data.consumeSPYellow(spCost)) {
                    data.setMentalWarfareActive(false);
                    player.m_5661_(Component.m_237113_("§6[Mental Warfare] §7OFF (out of SP)"), true);
                    return;
                }

                // Gain Mental Warfare EXP while active (10 EXP per second)
                if (instance != null) {
                    // Only reached on a tick where the upkeep was paid, so experience tracks paid
                    // seconds, not time spent active.
                    instance.addExperience(10, player);
                }
            }

            // ----- EVOLUTION (Battle Divinity) -----
            if (instance != null && level >= getMaxLevel()) {
                // Unlike the drain, this runs on every active tick, not only on the 20-tick
                // boundary; it needs the passed-in level to be at least 10, enough stored
                // experience and canSkillEvolve.
                if (instance.getExperience() >= instance.getRequiredExperience() && instance.canSkillEvolve()) {
                    String nextTierId = "battle_divinity";
                    // If the player already owns the next tier, this skill is left in place and
                    // nothing is swapped.
                    if (!data.hasSkill(nextTierId)) {
                        String oldSkillId = getId();
                        // Read before removeSkill so the enabled state can be carried over to the
                        // new instance after the old one is gone.
                        boolean wasEnabled = instance.isEnabled();

                        data.removeSkill(oldSkillId);
                        // The new tier always starts at level 1, matching the LV. 1 shown in the
                        // announcement.
                        data.addSkill(nextTierId, 1);

                        SkillInstance nextInst = data.getSkillInstance(nextTierId);
                        if (nextInst != null) {
                            nextInst.setEnabled(wasEnabled);
                        }

                        // Drop the old skill from the capability and announce the evolution
                        if (player instanceof ServerPlayer sp) {
                            // Only a ServerPlayer gets this extra removal, the chat announcement
                            // and markDirty; for any other Player the swap happens in
                            // PlayerSpiderData alone.
                            PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);

                            String oldName = SkillManager.getDisplayName(oldSkillId).toUpperCase();
                            String newName = SkillManager.getDisplayName(nextTierId).toUpperCase();

                            Component separator = Component.m_237113_("----------------------------------------").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
                            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN);

                            // Produces a line like SKILL [old name: LV. 10] HAS EVOLVED INTO [new
                            // name: LV. 1], with the old part yellow and the new part green; both
                            // names are upper-cased from SkillManager.
                            Component change = Component.m_237113_("SKILL [")
                                    .m_7220_(Component.m_237113_(oldName + ": LV. " + level).m_130940_(ChatFormatting.YELLOW))
                                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                                    .m_7220_(Component.m_237113_("[" + newName + ": LV. 1]").m_130940_(ChatFormatting.GREEN));

                            // The separator is sent before and after, framing the title and change
                            // lines.
                            sp.m_213846_(separator);
                            sp.m_213846_(title);
                            sp.m_213846_(change);
                            sp.m_213846_(separator);
                            // Marks the player's capability dirty once, after the swap and all
                            // messages.
                            SpiderCapability.markDirty(sp);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A null instance is treated as level 1, giving a cost of 3.
        int level = instance != null ? instance.getLevel() : 1;
        return 2 + level; // Matches the SP upkeep cost
    }

    @Override
    public int getCooldown(int modeIndex, int level) {
        return 0; // Instant toggle
    }

    @Override
    public int getMaxLevel() {
        // Also the threshold that onTick compares the level against before evolving.
        return 10;
    }

    // =====================================================================
    //  DISPLAY
    // =====================================================================
    @Override
    public int getBaseCost() {
        return 1000;
    }

    @Override
    public String getDescription() {
        return "Channel mental energy to temporarily enhance all combat stats. Consumes SP while active.";
    }

    @Override
    public float getBaseExp() {
        return 50.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.35f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.20f;
    }

    @Override
    public float getTypeModifier() {
        return 1.10f;
    }

    @Override
    public List<String> getEvolutionChain() {
        // battle_divinity is also written out literally in onTick, so renaming the next tier means
        // changing both places.
        return List.of("battle_divinity");
    }

    @Override
    public List<String> getBehavior() {
        // Text only; List.of returns an unmodifiable list, so callers cannot append lines to it.
        return List.of(
                "Active Skill: Toggle mental warfare mode",
                "",
                "Effect: +10 attack stat per level (L1: +10, L10: +100)",
                "",
                "SP Cost: 2 + level per second",
                "",
                "Evolution: Auto-evolves to Battle Divinity",
                "  at max level when enough EXP is accumulated"
        );
    }
}
