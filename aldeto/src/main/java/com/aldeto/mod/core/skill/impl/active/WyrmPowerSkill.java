/*
 * A toggled active skill whose on/off state is flipped by completeExecution and stored on the
 * player's SkillInstance. While enabled, onTick charges both MP and yellow SP once per second on
 * the server and grants experience. A failed charge switches the skill off and shows a notice.
 * Separately, once the instance is at max level, has enough experience and may evolve, onTick
 * replaces it with dragon_power at level 1 and keeps the enabled flag. For a ServerPlayer it also
 * announces the change in chat and marks the capability for sync.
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
 * Wyrm Power – Aktive Toggle-Skill
 * Nutzt sowohl MP (Magic Points, blau) als auch SP (Yellow SP, gelb)
 * Gibt einen flachen Boost für alle Stats (HP, MP, Attack, Defense, ...),
 * Skaliert mit dem Skill-Level.
 *
 * MP: 8 + level * 6 Verbrauch pro Sekunde
 * SP: 8 + level * 6 Verbrauch pro Sekunde (yellow)
 *
 * Bonus: +150 HP/MP/Attack/Defense/Magic/Resistance/Speed pro Level
 * (also Lv 1 = +150, Lv 10 = +1500)
 */
public class WyrmPowerSkill extends Skill {

    public static final String SKILL_ID = "wyrm_power";


    public WyrmPowerSkill() {
        super(
                SKILL_ID,
                "Wyrm Power",
                new ResourceLocation("aldeto", "textures/gui/skills/wyrm_power.png"),
                SkillType.ACTIVE,
                true,
                "Active");
    }

    @Override public int getBaseCost()             { return -1; }
    @Override public float getBaseExp()              { return 70.0f; }
    @Override public float getGrowthRate()           { return 1.45f; }
    @Override public float getDifficultyModifier()  { return 1.35f; }
    @Override public float getTypeModifier()         { return 1.1f;  }

    @Override
    public boolean hasCustomActionBar() {
        return true;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Client calls report success without toggling, so the state only changes on the server.
        if (player.m_9236_().f_46443_) return true;

        PlayerSpiderData data = SpiderCapability.get(player);
        // Without capability data the call reports failure and nothing is toggled.
        if (data == null) return false;

        // Toggle Aktivzustand einfach und sicher über die SkillInstance
        boolean isActive = instance.isEnabled();
        // isActive holds the state from before the flip, so the message below shows ON exactly
        // when the skill has just been switched on.
        instance.setEnabled(!isActive);

        if (!isActive) {
            player.m_5661_(Component.m_237113_("§6[Wyrm Power] §aON"), true);
        } else {
            player.m_5661_(Component.m_237113_("§6[Wyrm Power] §7OFF"), true);
        }
        return true;
    }


    @Override
    public int getExpGain() {
        return 0;   // EXP kommt nur durch Aktivität über die Zeit.
    }


    @Override public int getMaxLevel() {
        return 10;
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance inst = data.getSkillInstance(SKILL_ID);

        // -----------------------------------------------------------------
        // 1. MP & SP Dauerverbrauch
        // -----------------------------------------------------------------
        if (inst != null && inst.isEnabled() && player.f_19797_ % 20 == 0) {
            // Both costs start at 8 and rise by 6 per level: level 1 costs 14 MP and 14 SP per
            // second, and level 10 costs 68 of each.
            int mpCost = 8 + level * 6;
            int spCost = 8 + level * 6;

            // MP is checked first. If it cannot be paid, the skill is disabled and SP is not
            // checked this second.
            if (!data.consumeMP(mpCost)) {
                inst.setEnabled(false);
                player.m_5661_(Component.m_237113_("§6[Wyrm Power] §7OFF (out of MP)"), true);
                return;
            }

            // Running out of SP also disables the skill. In both failure cases the method returns
            // before the evolution check below, so that tick grants no experience and causes no
            // evolution.
            if (!data.consumeSPYellow(spCost)) {
                inst.setEnabled(false);
                player.m_5661_(Component.m_237113_("§6[Wyrm Power] §7OFF (out of SP)"), true);
                return;
            }

            // Erfahrung nur bei AKTIVER Nutzung
            inst.addExperience(10, player);
        }

        // =====================================================================
        // AUTO-EVOLUTION BEI MAX LVL = 10
        // =====================================================================
        if (inst != null && level >= getMaxLevel() && inst.getExperience() >= inst.getRequiredExperience()
                && inst.canSkillEvolve()) {

            // The evolution check does not require the skill to be enabled, so a maxed instance
            // with enough experience evolves even while switched off. The target id is the same
            // one getEvolutionChain returns.
            String nextTierId = "dragon_power";

            // Prüfen, ob die nächste Stufe schon existiert
            if (!data.hasSkill(nextTierId)) {
                // 1. Alten Skill sauber entfernen (Server UND Capability/Client)
                String oldSkillId = this.getId();
                // The flag is read before removeSkill discards the old instance, and nextInst
                // takes it over, so the toggle state carries across the evolution.
                boolean wasEnabled = inst.isEnabled();

                data.removeSkill(oldSkillId);

                // 2. Nächste Stufe hinzufügen
                data.addSkill(nextTierId, 1);
                // The new instance is looked up again by id. If none is found, the enabled flag is
                // simply not copied.
                SkillInstance nextInst = data.getSkillInstance(nextTierId);
                if (nextInst != null) {
                    nextInst.setEnabled(wasEnabled);
                }

                // The capability removal, the chat announcement and the sync run only for a
                // ServerPlayer. The removal and addition on the data above run for any player.
                if (player instanceof ServerPlayer serverPlayer) {

                    PlayerEventHandler.removeSkillFromCapability(serverPlayer,oldSkillId);

                    // Display names are upper-cased to match the all-caps announcement. The old
                    // level shown is the level argument, which is at least getMaxLevel here.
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

                    // The separator is sent before and after, so the title and change lines appear
                    // framed in chat.
                    serverPlayer.m_213846_(separator);
                    serverPlayer.m_213846_(title);
                    serverPlayer.m_213846_(change);
                    serverPlayer.m_213846_(separator);

                    // 3. Capability garantiert synchronisieren
                    SpiderCapability.markDirty(serverPlayer);
                }
            }
        }
    }

    /**
     * Activation costs and cooldown are zero; all of this skill's costs are taken once per second
     * in onTick.
     */
    @Override public int getMpCost(SkillInstance instance, int modeIndex)     { return 0; }
    @Override public int getYellowSpCost(SkillInstance instance, int modeIndex){ return 0; }
    @Override public int getCooldown(int modeIndex, int level)          { return 0; }

    @Override
    public String getDescription() {
        return "Temporarily gain the power of a wyrm. Raises all stats at the cost of MP and SP. Evolves into Dragon Power.";
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("dragon_power");
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Active Skill: Toggle wyrm power",
            "",
            "Effect: +150 all stats per level (L1: +150, L10: +1500)",
            "  Applies to: HP, MP, Attack, Defense, Magic, Resistance, Speed",
            "",
            "MP Cost: 8 + level * 6 per second",
            "SP Cost: 8 + level * 6 per second",
            "",
            "Evolution: Auto-evolves to Dragon Power",
            "  at max level when enough EXP is accumulated"
        );
    }
}
