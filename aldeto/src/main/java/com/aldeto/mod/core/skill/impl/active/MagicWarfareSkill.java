/*
 * Toggles a per-player magic warfare flag, charging 2 + level MP and granting 10 experience on
 * each 20th tick while it is on. The flag is switched off when MP cannot be paid. While active,
 * each tick also checks for evolution. At maximum level with enough experience, and when evolution
 * is allowed, the skill is removed from the player's data and magic_divinity is added at level 1
 * with the same enabled state. For server players, the old skill is also dropped through
 * PlayerEventHandler, the change is announced in chat and the data is marked dirty.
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
 * Magic Warfare Skill
 *
 * Active skill - toggles between two states:
 * - OFF: No effect
 * - INVOKED: +10*level to attack stat, consumes MP while active
 *
 * MP Cost: 2 + level
 *
 * Evolves to Magic Divinity at max level (10) when enough EXP is accumulated.
 */
public class MagicWarfareSkill extends Skill {

    public static final String SKILL_ID = "magic_warfare";

    public MagicWarfareSkill() {
        super(SKILL_ID, "Magic Warfare",
                new ResourceLocation("aldeto", "textures/gui/skills/magic_warfare.png"),
                SkillType.ACTIVE, true, "Active");
    }

    @Override public boolean hasCustomActionBar() { return true; }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int tier) {
        // On the client this reports success without toggling, so the flag changes only on the
        // server.
        if (player.m_9236_().f_46443_) return true;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        boolean isActive = data.isMagicWarfareActive();
        data.setMagicWarfareActive(!isActive);

        if (!isActive) {
            player.m_5661_(Component.m_237113_("§b[Magic Warfare] §aON"), true);
        } else {
            player.m_5661_(Component.m_237113_("§b[Magic Warfare] §7OFF"), true);
        }

        return true;
    }

    @Override public int getExpGain() { return 0; }

    @Override
    public void onTick(Player player, int level, int tier) {
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance(SKILL_ID);

        if (data.isMagicWarfareActive()) {
            if (player.f_19797_ % 20 == 0) {
                // Level 1 pays 3 MP each second and level 10 pays 12.
                int mpCost = 2 + level;
                // Running out returns before the evolution check, so no evolution happens on the
                // tick the mode switches off.
                if (!data.consumeMP(mpCost)) {
                    data.setMagicWarfareActive(false);
                    player.m_5661_(Component.m_237113_("§b[Magic Warfare] §7OFF (out of MP)"), true);
                    return;
                }

                if (instance != null) {
                    instance.addExperience(10, player);
                }
            }

            // This check runs on every active tick, not just the paying ones. All four conditions
            // must hold: an existing instance, level of at least 10, experience at or above the
            // requirement, and canSkillEvolve.
            if (instance != null && level >= getMaxLevel() && instance.getExperience() >= instance.getRequiredExperience() && instance.canSkillEvolve()) {
                String nextTierId = "magic_divinity";
                // If the player already has magic_divinity, nothing is swapped and this skill
                // stays in place.
                if (!data.hasSkill(nextTierId)) {
                    String oldSkillId = getId();
                    // The enabled state is read before removal, because this instance is discarded
                    // by removeSkill.
                    boolean wasEnabled = instance.isEnabled();

                    // Removal comes before the add, and the new skill always starts at level 1,
                    // whatever experience was held here.
                    data.removeSkill(oldSkillId);
                    data.addSkill(nextTierId, 1);
                    SkillInstance nextInst = data.getSkillInstance(nextTierId);
                    // If addSkill produced no instance, the enabled state is simply not carried
                    // over.
                    if (nextInst != null) nextInst.setEnabled(wasEnabled);

                    if (player instanceof ServerPlayer sp) {
                        // The capability-side removal, the announcement and markDirty all apply
                        // only to server players.
                        PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);

                        String oldName = SkillManager.getDisplayName(oldSkillId).toUpperCase();
                        String newName = SkillManager.getDisplayName(nextTierId).toUpperCase();

                        Component separator = Component.m_237113_("----------------------------------------")
                                .m_130944_(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH});
                        Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                                .m_130940_(ChatFormatting.GREEN);

                        // The old level printed here is the level passed into onTick, which is at
                        // least the maximum of 10 at this point.
                        Component change = Component.m_237113_("SKILL [")
                                .m_7220_(Component.m_237113_(oldName + ": LV. " + level).m_130940_(ChatFormatting.YELLOW))
                                .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                                .m_7220_(Component.m_237113_("[" + newName + ": LV. 1]").m_130940_(ChatFormatting.GREEN));

                        // Announce the evolution in chat so it stays in the chat history
                        sp.m_213846_(separator);
                        sp.m_213846_(title);
                        sp.m_213846_(change);
                        sp.m_213846_(separator);

                        // Marks the player's data as changed after the skill swap.
                        SpiderCapability.markDirty(sp);
                    }
                }
            }
        }
    }

    @Override
    public int getMpCost(SkillInstance instance, int tier) {
        int level = instance != null ? instance.getLevel() : 1;
        // A null instance counts as level 1, giving 3. This matches what onTick charges.
        return 2 + level;
    }

    @Override public int getCooldown(int tier, int level) { return 0; }
    @Override public int getMaxLevel() { return 10; }

    @Override public int getBaseCost() { return 1000; }

    @Override
    public String getDescription() {
        return "Channel magical energy to temporarily enhance all combat stats. Consumes MP while active.";
    }

    @Override public float getBaseExp() { return 50.0f; }
    @Override public float getGrowthRate() { return 1.35f; }
    @Override public float getDifficultyModifier() { return 1.20f; }
    @Override public float getTypeModifier() { return 1.10f; }

    /**
     * The id listed here matches the one hard-coded as the evolution target in onTick.
     */
    @Override public java.util.List<String> getEvolutionChain() { return java.util.List.of("magic_divinity"); }

    @Override
    public java.util.List<String> getBehavior() {
        return java.util.List.of(
                "Active Skill: Toggle magic warfare mode",
                "",
                "Effect: +10 attack stat per level (L1: +10, L10: +100)",
                "",
                "MP Cost: 2 + level per second",
                "",
                "Evolution: Auto-evolves to Magic Divinity",
                "  at max level when enough EXP is accumulated"
        );
    }
}
