package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Divinity Expansion (Other).
 * <p>
 * Passive skill that widens the user's divinity field. While it is enabled,
 * PlayerSpiderData.getDivinityField multiplies the max divinity field by {@link #getMultiplier(int)}
 * (after Wrath, before Perseverance).
 */
public class DivinityExpansionSkill extends Skill {

    /** Each level adds 10% to the max divinity field: level 1 gives x1.1, level 10 gives x2.0. */
    private static final float MULTIPLIER_PER_LEVEL = 0.1f;

    public DivinityExpansionSkill() {
        super("divinity_expansion", "Divinity Expansion",
                new ResourceLocation("aldeto", "textures/gui/skills/divinity_expansion.png"),
                SkillType.PASSIVE, false, "Other");
    }

    /**
     * Factor applied to the max divinity field for the given skill level. Levels below 0 count as
     * 0, so the factor never drops under 1.0.
     */
    public static float getMultiplier(int level) {
        return 1.0f + Math.max(0, level) * MULTIPLIER_PER_LEVEL;
    }

    @Override
    public int getBaseCost() {
        return -1; // Cannot be bought
    }

    @Override
    public String getDescription() {
        return "Expands the user's divinity field. The field grows with each level of the skill.";
    }

    @Override
    public int getCooldown(int level) {
        return 0; // Passive -- no cooldown
    }

    @Override
    public int getMpCost() {
        return 0; // Passive -- no activation cost
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of();
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Passive -- the effect is read by PlayerSpiderData.getDivinityField
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: Max Divinity Field multiplied by (1 + 0.1 x level)",
                "  • Lv. 1: x1.1, Lv. 10: x2.0",
                "  • Stacks multiplicatively with Wrath and Perseverance",
                "  • Only while the skill is enabled"
        );
    }
}
