/*
 * Defines the snail evolution tree. A line runs from SMALL_LESSER_SNAIL through SMALL_GREEN_SNAIL
 * to GREEN_SNAIL, which splits into three three-step branches: the shell line to GAIA_CARAPACE,
 * the corn line to CORN_MAID_VALKYRIE, and the scaled line to ARCH_SCALED_SNAIL.
 * CORN_CARAPACE_PRINCESS lists the three branch ends as prerequisites. getPossibleEvolutions scans
 * all constants for ones naming the current form as a prerequisite and allows them once the
 * evolver's level reaches the current form's cap. Stats are looked up in SnailStats.
 */
package com.aldeto.mod.core.evolution.snail;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceStats;
import com.aldeto.mod.core.evolution.SpiderEvolver;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.skill.SkillManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Snail Evolution Chain
 */
public enum SnailEvolution implements Evolution {

    // ===== F rank =====
    SMALL_LESSER_SNAIL("small_lesser_snail", "Small Lesser Snail", SpiderEvolution.MonsterRank.F, 10, 15, 100),

    // ===== E rank =====
    SMALL_GREEN_SNAIL("small_green_snail", "Small Green Snail", SpiderEvolution.MonsterRank.E, 10, 25, 200, SMALL_LESSER_SNAIL),

    // ===== C rank =====
    GREEN_SNAIL("green_snail", "Green Snail", SpiderEvolution.MonsterRank.C, 25, 30, 350, SMALL_GREEN_SNAIL),

    // ===== B rank =====
    IRON_SHELL_SNAIL("iron_shell_snail", "Iron Shell Snail", SpiderEvolution.MonsterRank.B, 30, 30, 500, GREEN_SNAIL),

    // ===== A rank =====
    FORTRESS_SNAIL("fortress_snail", "Fortress Snail", SpiderEvolution.MonsterRank.A, 40, 35, 800, IRON_SHELL_SNAIL),

    // ===== S rank =====
    GAIA_CARAPACE("gaia_carapace", "Gaia Carapace Snail", SpiderEvolution.MonsterRank.S, 50, 45, 1500, FORTRESS_SNAIL),


    // Corn Series Branch

    // ===== B rank =====
    MAIDEN_CORN_SNAIL("maiden_corn_snail", "Maiden Corn Snail", SpiderEvolution.MonsterRank.B, 30, 45, 600, GREEN_SNAIL),

    // ===== A rank =====
    HARVEST_BARONESS("harvest_baroness", "Harvest Baroness", SpiderEvolution.MonsterRank.A, 45, 50, 1000, MAIDEN_CORN_SNAIL),

    // ===== S rank =====
    CORN_MAID_VALKYRIE("corn_maid_valkyrie", "Corn Maid Valkyrie", SpiderEvolution.MonsterRank.S, 50, 55, 2000, HARVEST_BARONESS),


    // Scaled Slime Series Branch

    // ===== B rank =====
    SCALED_SLIME_SNAIL("scaled_slime_snail", "Scaled Slime Snail", SpiderEvolution.MonsterRank.B, 30, 35, 550, GREEN_SNAIL),

    // ===== A rank =====
    GREATER_SCALED_SNAIL("greater_scaled_snail", "Greater Scaled Snail", SpiderEvolution.MonsterRank.A, 40, 40, 900, SCALED_SLIME_SNAIL),

    // ===== S rank =====
    ARCH_SCALED_SNAIL("arch_scaled_snail", "Arch Scaled Snail", SpiderEvolution.MonsterRank.S, 50, 45, 1600, GREATER_SCALED_SNAIL),


    // ===== Legendary =====
    // Requires the final forms of all three branches
    CORN_CARAPACE_PRINCESS("corn_carapace_princess", "Corn Carapace Princess",
            SpiderEvolution.MonsterRank.LEGENDARY, 99999, 65, 25000,
            CORN_MAID_VALKYRIE, GAIA_CARAPACE, ARCH_SCALED_SNAIL);

    private final String id;
    private final String name;
    private final SpiderEvolution.MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;
    /**
     * Unlike the monkey enum, this set is typed to SnailEvolution, so only snail forms can be
     * prerequisites.
     */
    private final Set<SnailEvolution> prerequisites;

    SnailEvolution(String id, String name, SpiderEvolution.MonsterRank rank,
                   int maxLevel, int spPerLevel, int evoBonus, SnailEvolution... prerequisites) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = spPerLevel;
        this.evolutionBonusPoints = evoBonus;
        // A form with no prerequisites shares the immutable empty set. Any other form gets a
        // LinkedHashSet in argument order, with duplicates dropped.
        this.prerequisites = (prerequisites == null || prerequisites.length == 0)
                ? Collections.emptySet()
                : new LinkedHashSet<>(Arrays.asList(prerequisites));
    }

    @Override
    public int getSkillPointsPerLevel() { return skillPointsPerLevel; }

    @Override
    public int getEvolutionBonusPoints() { return evolutionBonusPoints; }

    @Override
    public String getId() { return id; }

    @Override
    public String getName() { return name; }

    @Override
    public SpiderEvolution.MonsterRank getRank() { return rank; }

    @Override
    public int getMaxLevel() { return maxLevel; }

    /**
     * Returns the stored set itself, whereas getPrerequisites returns a copy.
     */
    public Set<SnailEvolution> getSnailPrerequisites() { return prerequisites; }

    @Override
    public Set<Evolution> getPrerequisites() {
        return new LinkedHashSet<>(prerequisites);
    }

    @Override
    public RaceStats getStats() {
        return SnailStats.getStatsForEvolution(this);
    }

    @Override
    public SnailEvolution getPrerequisite() {
        // Returns the first prerequisite in declaration order, or null for SMALL_LESSER_SNAIL. For
        // CORN_CARAPACE_PRINCESS this is CORN_MAID_VALKYRIE, and the other two prerequisites are
        // not reported.
        return prerequisites.isEmpty() ? null : prerequisites.iterator().next();
    }

    /**
     * A null id matches nothing, because equals(null) is false, so the method returns null instead
     * of throwing. Matching is case-sensitive.
     */
    public static SnailEvolution fromId(String id) {
        for (SnailEvolution evolution : values()) {
            if (evolution.id.equals(id)) {
                return evolution;
            }
        }
        return null;
    }

    @Override
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        // Example: from GREEN_SNAIL at level 25 this yields IRON_SHELL_SNAIL, MAIDEN_CORN_SNAIL
        // and SCALED_SLIME_SNAIL in declaration order, and at level 24 it yields none. The check
        // only asks whether the current form is one of a target's prerequisites. So
        // CORN_CARAPACE_PRINCESS is offered from any one of its three prerequisite forms once that
        // form's level cap is reached.
        return Arrays.stream(values())
                .filter(e -> e.prerequisites.contains(this))
                .filter(e -> meetsEvolutionConditions(e, evo))
                .collect(Collectors.toList());
    }

    private boolean meetsEvolutionConditions(Evolution target, SpiderEvolver evo) {
        // Non-snail targets are always refused. For snail targets the only test is the current
        // form's level cap.
        if (target instanceof SnailEvolution snailTarget) {

            // Level 达到最大等级后才能进化
            if (evo.getLevel() < getMaxLevel()) return false;


            return true;
        }
        return false;
    }

    @Override
    public boolean canFly() { return false; }

    /**
     * Returns true as soon as any of the evolver's skills has a SkillManager category equal to the
     * expected one, ignoring case. A null category never matches, but a null expectedCategory
     * would throw.
     */
    private boolean hasSpecificMagicCategory(SpiderEvolver evo, String expectedCategory) {
        for (String skillId : evo.getSkills()) {
            String category = SkillManager.getCategory(skillId);
            if (expectedCategory.equalsIgnoreCase(category)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getRaceId() { return "snail"; }

    /**
     * Only SMALL_LESSER_SNAIL counts as the starting form, and it is the one constant with no
     * prerequisites.
     */
    public boolean isBaseForm() {
        return this == SMALL_LESSER_SNAIL;
    }
}
