/*
 * Defines a passive mining skill that does nothing per tick; its effect is exposed through static
 * helpers. Two lookups map a skill level to a tier's m_6624_() value and to a harvest level from 0
 * to 4. awardSharpClawExp gives one experience point per call when the stored sharp_claw instance
 * is enabled. The helpers take only a level or player data, so callers supply the mining context.
 * The overrides give cost, text and an empty evolution chain.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Tiers;

public class SharpClawSkill extends Skill {

    /**
     * Count of bare-handed blocks behind natural learning; the same figure appears in the text
     * from getNaturalLearningConditions and getBehavior.
     */
    public static final int NATURAL_LEARNING_THRESHOLD = 100;

    public SharpClawSkill() {
        super("sharp_claw",
                "Sharp Claw",
                new ResourceLocation("aldeto", "textures/gui/skills/sharp_claw.png"),
                SkillType.PASSIVE,
                false,
                "Passive"
        );
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Passive skill, no tick effect
    }

    /**
     * Get the effective pickaxe destroy speed for a given level.
     * Tier speeds at odd levels, interpolated between tiers in between; Netherite from level 10.
     */
    public static float getPickaxeSpeedForLevel(int level) {
        // Odd levels take a tier's m_6624_() value directly, and levels 2, 4 and 6 take the
        // midpoint of the neighbouring tiers. Levels 8 and 9 split the DIAMOND-to-NETHERITE gap
        // into thirds. Any other level, including 0, negatives and anything above 9, falls to
        // NETHERITE.
        return switch (level) {
            case 1 -> Tiers.WOOD.m_6624_();
            case 2 -> Tiers.WOOD.m_6624_() + (Tiers.STONE.m_6624_() - Tiers.WOOD.m_6624_()) / 2f;
            case 3 -> Tiers.STONE.m_6624_();
            case 4 -> Tiers.STONE.m_6624_() + (Tiers.IRON.m_6624_() - Tiers.STONE.m_6624_()) / 2f;
            case 5 -> Tiers.IRON.m_6624_();
            case 6 -> Tiers.IRON.m_6624_() + (Tiers.DIAMOND.m_6624_() - Tiers.IRON.m_6624_()) / 2f;
            case 7 -> Tiers.DIAMOND.m_6624_();
            // One third of the gap: if the two tiers gave 8 and 9, level 8 would give 8.333 and
            // level 9 would give 8.667.
            case 8 -> Tiers.DIAMOND.m_6624_() + (Tiers.NETHERITE.m_6624_() - Tiers.DIAMOND.m_6624_()) / 3f;
            case 9 -> Tiers.DIAMOND.m_6624_() + (Tiers.NETHERITE.m_6624_() - Tiers.DIAMOND.m_6624_()) * 2f / 3f;
            default -> Tiers.NETHERITE.m_6624_();
        };
    }

    /**
     * Get the pickaxe harvest level for a given skill level.
     */
    public static int getPickaxeLevelForSkillLevel(int level) {
        // These bands lag the speed table: levels 7 to 9 stay at 3 while the speed already climbs
        // past DIAMOND. As in the speed table, any level outside 1..9, including 0, gets the top
        // value 4.
        return switch (level) {
            case 1, 2 -> 0; // Wood
            case 3, 4 -> 1; // Stone
            case 5, 6 -> 2; // Iron
            case 7, 8, 9 -> 3; // Diamond
            default -> 4; // Netherite
        };
    }

    /**
     * Award EXP when the player mines a block with bare hands.
     */
    public static void awardSharpClawExp(Player player, PlayerSpiderData data) {
        // A null player, or one whose world has f_46443_ set, is ignored; data is not
        // null-checked, so callers must supply it.
        if (player == null || player.m_9236_().f_46443_) return;

        SkillInstance inst = data.getSkillInstance("sharp_claw");
        // A missing or disabled instance earns nothing, so mining before the skill is learned
        // gives no experience here.
        if (inst != null && inst.isEnabled()) {
            // 1 EXP per block mined
            inst.addExperience(1, player);
        }
    }

    // === Customizable Parameters ===

    @Override
    public int getBaseCost() { return 300; }

    // === Customizable Metadata ===

    @Override
    public String getDescription() {
        return "Your claws sharpen into a mining tool, allowing you to harvest blocks with bare hands.";
    }

    @Override
    public float getBaseExp() { return 30.0f; }

    @Override
    public float getGrowthRate() { return 1.5f; }

    @Override
    public float getDifficultyModifier() { return 0.7f; }

    @Override
    public float getTypeModifier() { return 1.0f; }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
                "Naturally learned through mining:",
                "Mine 100 blocks with bare hands"
        );
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: Mine with bare hands like a pickaxe",
                "  Lv1 = Wood pickaxe speed",
                "  Lv3 = Stone pickaxe speed",
                "  Lv5 = Iron pickaxe speed",
                "  Lv7 = Diamond pickaxe speed",
                "  Lv10 = Netherite pickaxe speed",
                "",
                "Tool requirement bypass applies at all levels",
                "",
                "Natural Learning:",
                "  - Learn automatically after mining 100 blocks with bare hands",
                "",
                "EXP Sources:",
                "  • Mine a block with bare hands: 1 EXP"
        );
    }

    @Override
    public List<String> getEvolutionChain() {
        // Empty, so this skill has no successors.
        return List.of();
    }
}
