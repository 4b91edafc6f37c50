package com.aldeto.mod.core.skill.impl.magic;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Precise Magic Power Operation.
 * <p>
 * Passive magic skill toggled from the skill list. While enabled it adds one more
 * second of MP regen and gains experience once per second, scaled down as the skill
 * level rises.
 * <p>
 * This skill is the final tier and does not evolve further.
 */
public class PreciseMagicPowerOperationSkill extends Skill {

    public PreciseMagicPowerOperationSkill() {
        super(
                "precise_magic_power_operation",
                "Precise Magic Power Operation",
                new ResourceLocation("aldeto", "textures/gui/skills/precise_magic_power_operation.png"),
                SkillType.PASSIVE,
                false,
                "Magic"
        );
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        return true;
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean toggled) {
        // A null instance is ignored, leaving its enabled state unchanged.
        if (instance != null) {
            instance.setEnabled(toggled);
        }
    }

    @Override
    public void onTick(Player player, int level, int activeMode) {
        if (player == null || player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance(getId());
            // The enabled flag set in onToggle is the only gate here, so a disabled or missing
            // instance earns nothing.
            if (instance == null || !instance.isEnabled()) {
                return;
            }

            // Once per second: the MP bonus, and exp gain of baseGain / (1 + level * 0.1), truncated
            if (player.f_19797_ % 20 == 0) {
                // Tier 1's MP regen bonus, without its SP cost: one more second of the regular
                // regen (at least 1), capped at max MP.
                int currentMp = data.getMP();
                int maxMp = data.getMaxMP();
                if (currentMp < maxMp) {
                    data.setMP(Math.min(maxMp, currentMp + Math.max(1, data.getMPRegenPerSecond())));
                }

                // Gain falls as level rises: level 0 gives 3, level 5 gives 3 / 1.5 = 2, level 10
                // gives 1.5 truncated to 1, and any level above 20 truncates to 0.
                float levelFactor = 1.0F / (1.0F + (level * 0.1F));
                int expGain = (int) (getBaseGain() * levelFactor);

                // Apply Ruler of Wisdom title bonus
                if (data.hasTitle("Ruler of Wisdom")) {
                    // The 1.1 bonus is applied after truncation and truncated again, so any gain
                    // from 0 to 9 is unchanged, e.g. 3 * 1.1 = 3.3 becomes 3. With a base gain of
                    // 3 the title never raises the result.
                    expGain = (int) (expGain * 1.1F);
                }

                // This call is still made when expGain is 0.
                instance.addExperience(expGain, player);
            }

            if (instance.isCasting()) {
            }
        });
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int activeMode) {
        return true;
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public float getBaseGain() {
        return 3; // Maximum exp gain rate
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public String getDescription() {
        return "Through relentless training, you have refined your mana control to an art form. The clumsiness of your earlier technique vanishes — no longer do you sacrifice movement for magical power. You weave mana through your body with surgical precision, maintaining full mobility while channeling immense arcane energy.";
    }

    @Override
    public float getBaseExp() {
        return 210.0F;
    }

    @Override
    public float getGrowthRate() {
        return 1.4F;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.15F;
    }

    @Override
    public float getTypeModifier() {
        return 1.15F;
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Toggle Skill: Enhanced mana regeneration without mobility penalty",
            "  • Enable/disable from skill list",
            "",
            "Passive Effect (while enabled):",
            "  • Grants full mobility (no Slowness)",
            "  • No SP cost for mana regen",
            "  • Maintains enhanced mana regeneration from Tier 1",
            "",
            "Improvement over Tier 1:",
            "  • Tier 1: Slows movement, costs SP",
            "  • Tier 2: Full mobility, no SP cost",
            "",
            "Note: Final tier - cannot evolve further"
        );
    }
}
