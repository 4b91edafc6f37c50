/*
 * Implements a toggled skill whose on/off state lives in a mental-warfare flag on
 * PlayerSpiderData, not in the skill instance. On the server, completeExecution flips that flag.
 * While the flag is set, onTick charges red SP once per second, grants EXP, and clears the flag
 * when the SP cannot be paid. Once the skill is at maximum level with enough experience, onTick
 * also replaces it with battle_divinity at level 1, carrying over the enabled flag. A server
 * player is told of the change in chat.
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

public class MentalWarfareSkill extends Skill {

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

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        if (player.m_9236_().f_46443_) return true;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        // The flag on the data object is flipped; the instance's enabled flag is not touched.
        // Nothing is charged here, so the skill runs free until onTick's next 20-tick boundary.
        boolean isActive = data.isMentalWarfareActive();
        data.setMentalWarfareActive(!isActive);
        if (!isActive) {
            player.m_5661_(
                Component.m_237113_("\u00a76[Mental Warfare] \u00a7aON"), true);
        } else {
            player.m_5661_(
                Component.m_237113_("\u00a76[Mental Warfare] \u00a77OFF"), true);
        }
        return true;
    }

    @Override
    public int getExpGain() {
        // Returns 0; the EXP this skill earns comes from onTick, 10 for each paid second.
        return 0;
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        // May be null: the SP drain still runs without an instance, but EXP and evolution need
        // one.
        SkillInstance instance = data.getSkillInstance(SKILL_ID);
        if (data.isMentalWarfareActive()) {
            if (player.f_19797_ % 20 == 0) {
                // Red SP per second is 2 + level, so 3 at level 1 and 12 at level 10. When it
                // cannot be paid, the flag turns off and the evolution check below is skipped for
                // this tick.
                int spCost = 2 + level;
                if (!data.consumeSPRed(spCost)) {
                    data.setMentalWarfareActive(false);
                    player.m_5661_(
                        Component.m_237113_("\u00a76[Mental Warfare] \u00a77OFF (out of SP Red)"), true);
                    return;
                }
                if (instance != null) {
                    instance.addExperience(10, player);
                }
            }

            // Check for evolution to Battle Divinity
            if (instance != null && level >= getMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                // The evolution check runs on every tick while active, not only on charge ticks.
                // It needs the passed level to be at least 10, experience at or past the
                // requirement, and the instance's permission.
                if (instance.canSkillEvolve()) {
                    String nextTierId = "battle_divinity";
                    // Skipped if battle_divinity is already owned, so an existing instance is
                    // neither reset nor duplicated.
                    if (!data.hasSkill(nextTierId)) {
                        String oldSkillId = getId();
                        // Read before removal, because the old instance is gone after removeSkill;
                        // the new skill inherits the value. The mental-warfare flag on the data is
                        // left as it was.
                        boolean wasEnabled = instance.isEnabled();
                        data.removeSkill(oldSkillId);
                        data.addSkill(nextTierId, 1);
                        SkillInstance nextInst = data.getSkillInstance(nextTierId);
                        if (nextInst != null) {
                            nextInst.setEnabled(wasEnabled);
                        }
                        if (player instanceof ServerPlayer sp) {
                            PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);
                            // Both names are SkillManager display names in upper case. The old
                            // level shown is the level passed in, which is 10 or more at this
                            // point.
                            String oldName = SkillManager.getDisplayName(oldSkillId).toUpperCase();
                            String newName = SkillManager.getDisplayName(nextTierId).toUpperCase();
                            Component separator = Component.m_237113_("----------------------------------------")
                                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
                            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                                .m_130940_(ChatFormatting.GREEN);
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
                }
            }
        }
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        int level = instance != null ? instance.getLevel() : 1;
        // The same 2 + level figure as the per-second red SP drain; a null instance counts as
        // level 1, giving 3.
        return 2 + level;
    }

    @Override
    public int getCooldown(int modeIndex, int level) {
        // No cooldown, so the toggle can be flipped on any cast.
        return 0;
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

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
        return 1.2f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }

    @Override
    public List<String> getEvolutionChain() {
        // Lists the same battle_divinity id that onTick evolves into.
        return List.of("battle_divinity");
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Active Skill: Toggle mental warfare mode",
            "",
            "Effect: +10 attack stat per level (L1: +10, L10: +100)",
            "",
            "SP Red Cost: 2 + level per second",
            "",
            "Evolution: Auto-evolves to Battle Divinity",
            "  at max level when enough EXP is accumulated"
        );
    }
}
