/*
 * A toggled passive skill that, while enabled, takes MP once per second on the server and gives a
 * flat bonus that scales with level. Other code reads the bonus through getActiveWyrmBarrierBonus.
 * The enabled flag lives on the player's SkillInstance, so onTick and the bonus lookup read the
 * same state. When a per-second MP charge cannot be paid, onTick switches the skill off and the
 * bonus reads as 0 from then on.
 */
package com.aldeto.mod.core.skill.impl.active;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Wyrm Barrier – Passive Skill mit Toggle-Funktion
 * Erzeugt einen Schutzschild, der Magie dämpft (ähnlich wie Dragon Scales, aber schwächer).
 * Nur nach dem Besiegen eines Wyrm verfügbar.
 */
public class WyrmBarrierSkill extends Skill {

    public static final String SKILL_ID = "wyrm_barrier";

    public WyrmBarrierSkill() {
        super(
                SKILL_ID,
                "Wyrm Barrier",
                new ResourceLocation("aldeto", "textures/gui/skills/wyrm_barrier.png"),
                SkillType.PASSIVE,
                false,
                "Active"
        );
    }

    /** +8 pro Level (Lv1: +8, Lv5: +40, Lv10: +80) */
    public static double getBonus(int level) {
        // Levels below 1 count as level 1, so the bonus never falls under 8. Level 5 gives 8 + 8 *
        // 4 = 40, and level 10 gives 8 + 8 * 9 = 80.
        int lv = Math.max(1, level);
        return 8.0 + 8.0 * (lv - 1);
    }

    /**
     * Returns 0 unless the player, their capability data and an enabled instance of this skill all
     * exist. Otherwise the double bonus is cut down to an int.
     */
    public static int getActiveWyrmBarrierBonus(Player player) {
        if (player == null) return 0;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return 0;

        SkillInstance inst = data.getSkillInstance(SKILL_ID);
        if (inst == null || !inst.isEnabled()) return 0;

        return (int) getBonus(inst.getLevel());
    }

    // ---------------------------------------------------------------------
    // Tick-Verbrauch (senkt MP jede Sekunde und lädt Skill-EXP)
    // ---------------------------------------------------------------------
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Returns early on the client side, so MP is charged and EXP granted only once, on the
        // server.
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance inst = data.getSkillInstance(SKILL_ID);
        // The enabled flag comes from the stored instance rather than from the level argument, so
        // a switched-off barrier costs nothing.
        if (inst == null || !inst.isEnabled()) return;

        // Nur einmal pro Sekunde abziehen
        if (player.f_19797_ % 20 != 0) return;

        // Kosten: 1 + floor(level/2)
        int mpCost = 1 + (level / 2);

        // Integer division keeps the cost low: level 1 pays 1 MP per second and level 10 pays 6.
        // If the cost cannot be paid, the barrier turns off, so getActiveWyrmBarrierBonus returns
        // 0 until it is enabled again.
        if (!data.consumeMP(mpCost)) {
            inst.setEnabled(false);
            return;
        }

        // EXP-Gewinn (wird mit steigendem Level langsamer)
        float gain = getBaseGain();
        // The gain shrinks with level and is cut to an int. Level 1 yields (int)(3 / 1.1) = 2 EXP
        // per second, and level 10 yields (int)(3 * 0.5) = 1.
        float scale = 1.0f / (1.0f + level * 0.10f);

        inst.addExperience((int) (gain * scale), player);
    }

    @Override public float getBaseExp()            { return 40.0f; }
    @Override public float getGrowthRate()         { return 1.30f; }
    @Override public float getDifficultyModifier() { return 1.20f; }
    @Override public float getTypeModifier()       { return 1.10f; }

    @Override
    public int getMpCost() {
        // Nothing is charged on activation; the running cost is taken once per second in onTick.
        return 0;
    }
    @Override public int getCooldown(int level) {
        return 0;
    }
    @Override public float getBaseGain() {
        return 3.0f;
    }
    @Override public int getMaxLevel() {
        return 10;
    }
    @Override public int getBaseCost() {
        return 300;
    }

    @Override
    public String getDescription() {
        return "Produce a barrier that dampens the effects of magic, mimicking Dragon Scales. A weaker version of Dragon Scales. Only available after defeating a wyrm.";
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of(); // keine weitere Evolution
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of();
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Skill: Toggle wyrm barrier",
                "",
                "Effect: +8 defense & resistance per level",
                "  (L1: +8, L10: +80)",
                "",
                "MP Cost: 1 + level/2 per second",
                "",
                "Requires: Defeat a wyrm to purchase"
        );
    }
}
