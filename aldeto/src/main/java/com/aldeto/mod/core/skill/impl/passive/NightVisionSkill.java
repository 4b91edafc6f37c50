/*
 * Defines a passive skill that works each tick only when the stored night_vision instance is
 * enabled and f_46443_ is false. On every 20th m_46467_() value it charges MP and then awards
 * experience. Once the level reaches 10 it hands off to SkillManager.deriveSkill to add
 * vision_expansion. A failed MP charge disables the instance, and the early return then stops all
 * later work until something re-enables it. The remaining overrides only return fixed tuning
 * numbers and text.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class NightVisionSkill extends Skill {

    public NightVisionSkill() {
        super("night_vision",
                "Night Vision",
                new ResourceLocation("aldeto", "textures/gui/skills/night_vision.png"),
                SkillType.PASSIVE,
                false,
                "Passive"
        );
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("night_vision");

            if (instance == null || !instance.isEnabled()) return;
            if (player.m_9236_().f_46443_) return;

            // Consume MP passively (1 MP/sec)
            if (player.m_9236_().m_46467_() % 20 == 0) {
                // Math.max keeps a negative cost from being passed to consumeMP; with getMpCost()
                // returning 1, each charge takes 1.
                int mpCost = Math.max(0, getMpCost());
                if (!data.consumeMP(mpCost)) {
                    // Clearing the enabled flag makes the early return above skip every later
                    // tick, so experience and derivation stop along with the MP drain.
                    instance.setEnabled(false);
                    return;
                }
            }

            // EXP: base_gain=3, applied every 20 ticks
            if (player.m_9236_().m_46467_() % 20 == 0) {
                float baseGain = getBaseGain();
                // Experience shrinks as the level rises. At level 0 the factor is 1 and 3 is
                // added. At level 5 it is 1/1.5, so 3 * 0.667 = 2 after the int cast. At level 10
                // it is 0.5, so 1.5 truncates to 1.
                float levelFactor = 1.0f / (1 + level * 0.1f);
                if (data.hasTitle("Ruler of Greed")) {
                    // The int cast below truncates, so the raised gain does not always change the
                    // result: at level 0, 3.3 still yields 3.
                    baseGain *= 1.1f;
                }
                instance.addExperience((int)(baseGain * levelFactor), player);
            }

            // Derivation at Lv10: Vision Expansion
            if (level >= 10 && !data.hasSkill("vision_expansion")) {
                SkillManager.deriveSkill(player, data, instance, "vision_expansion");
            }
        });
    }

    @Override
    public int getCooldown(int level) {
        return 0; // Passive, no cooldown
    }

    // === Customizable Parameters ===

    @Override
    public float getBaseGain() { return 3.0f; }

    @Override
    public int getBaseCost() { return 100; }

    @Override
    public int getMpCost() { return 1; } // Passive: 1/sec

    // === Customizable Metadata ===

    @Override
    public String getDescription() {
        return "The darkness lifts its veil — night becomes day, shadows become substance. " +
               "What once hid from your sight now reveals itself in perfect clarity. " +
               "Darkness is merely another form of light you have learned to perceive.";
    }

    @Override
    public float getBaseExp() { return 40.0f; }

    @Override
    public float getGrowthRate() { return 1.3f; }

    @Override
    public float getDifficultyModifier() { return 1.5f; }

    @Override
    public float getTypeModifier() { return 1.1f; }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
                "Naturally learned by evolving:",
                "Start as Small Lesser Taratect (grants Lv. 9)",
                "Evolve to Small Taratect (Lv. 10) or Lesser Taratect (Lv. 10)"
        );
    }
}
