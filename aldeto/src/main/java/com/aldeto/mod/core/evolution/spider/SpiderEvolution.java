/*
 * Defines every spider form as an enum constant holding its id, display name, MonsterRank, level
 * cap, skill points per level, bonus points on evolving and the earlier forms it can come from. A
 * constant can only name constants declared above it, so prerequisites always point backwards.
 * getPossibleEvolutions inverts them by scanning all values, then filters the candidates by level,
 * the Arachne size gate, the Orthocadinaht magic gate and SpiderTitles requirements. MonsterRank
 * supplies display names and numeric tiers.
 */
package com.aldeto.mod.core.evolution.spider;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceStats;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.aldeto.mod.core.evolution.SpiderEvolver;
import com.aldeto.mod.core.skill.SkillManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public enum SpiderEvolution implements Evolution {
    // ===== F-Rank Tier (Beginner) =====
    SMALL_LESSER_TARATECT(
            "small_lesser_taratect",
            "Small Lesser Taratect",
            MonsterRank.F,
            10,
            20,
            100
    ),
    /**
     * Reached from SMALL_LESSER_TARATECT, which has cap 10, so this move is offered from level 10;
     * this form itself caps at 20.
     */
    LESSER_TARATECT(
            "lesser_taratect",
            "Lesser Taratect",
            MonsterRank.E,
            20,
            20,
            200,
            SMALL_LESSER_TARATECT
    ),

    // ===== E-Rank Tier (Medium) =====
    SMALL_TARATECT(
            "small_taratect",
            "Small Taratect",
            MonsterRank.E,
            10,
            30,
            200,
            SMALL_LESSER_TARATECT
    ),

    // ===== C-Rank Tier (Advanced) =====
    TARATECT(
            "taratect",
            "Taratect",
            MonsterRank.C,
            20,
            30,
            300,
            SMALL_TARATECT,
            LESSER_TARATECT
    ),
    GREAT_TARATECT(
            "great_taratect",
            "Great Taratect",
            MonsterRank.B,
            25,
            35,
            400,
            TARATECT
    ),

    // ===== C-Rank Poison Tier =====
    SMALL_POISON_TARATECT(
            "small_poison_taratect",
            "Small Poison Taratect",
            MonsterRank.C,
            10,
            30,
            300,
            SMALL_TARATECT
    ),
    LESSER_POISON_TARATECT(
            "lesser_poison_taratect",
            "Lesser Poison Taratect",
            MonsterRank.C,
            20,
            30,
            300,
            LESSER_TARATECT
    ),
    /**
     * Has three entry forms. getPrerequisite reports SMALL_POISON_TARATECT because it is listed
     * first, though any of the three can lead here.
     */
    POISON_TARATECT(
            "poison_taratect",
            "Poison Taratect",
            MonsterRank.C,
            20,
            40,
            400,
            SMALL_POISON_TARATECT,
            TARATECT,
            LESSER_POISON_TARATECT
    ),
    GREAT_POISON_TARATECT(
            "great_poison_taratect",
            "Great Poison Taratect",
            MonsterRank.B,
            25,
            35,
            450,
            POISON_TARATECT
    ),

    // ===== Magical Evolution Lines (C+ and above) =====
    ZOA_ELE(
            "zoa_ele",
            "Zoa Ele",
            MonsterRank.C,
            20,
            40,
            500,
            SMALL_POISON_TARATECT
    ),
    EDE_SAINE(
            "ede_saine",
            "Ede Saine",
            MonsterRank.B,
            30,
            50,
            1000,
            ZOA_ELE
    ),
    /**
     * A cap of 99999 makes the level gate for leaving this form require level 99999. ARACHNE, the
     * only form listing it, skips that gate and checks for level 50 instead.
     */
    ZANA_HOROWA(
            "zana_horowa",
            "Zana Horowa",
            MonsterRank.LEGENDARY,
            99999,
            50,
            10000,
            EDE_SAINE
    ),

    // ===== B-Rank Tier (Elite) =====
    GREATER_TARATECT(
            "greater_taratect",
            "Greater Taratect",
            MonsterRank.B,
            30,
            40,
            500,
            GREAT_TARATECT,
            ZOA_ELE
    ),
    GREATER_POISON_TARATECT(
            "greater_poison_taratect",
            "Greater Poison Taratect",
            MonsterRank.B,
            30,
            40,
            600,
            GREAT_POISON_TARATECT,
            GREATER_TARATECT
    ),

    // ===== Higher Tiers =====
    ARCH_TARATECT(
            "arch_taratect",
            "Arch Taratect",
            MonsterRank.S,
            40,
            50,
            1000,
            GREATER_TARATECT
    ),
    /**
     * Listing both ARCH_TARATECT and EDE_SAINE lets either line reach this form. From EDE_SAINE
     * the player needs level 30, from ARCH_TARATECT level 40, plus any required titles.
     */
    QUEEN_TARATECT(
            "queen_taratect",
            "Queen Taratect",
            MonsterRank.LEGENDARY,
            99999,
            50,
            5000,
            ARCH_TARATECT,
            EDE_SAINE
    ),
    ARACHNE(
            "arachne",
            "Arachne",
            MonsterRank.UNKNOWN,
            99999,
            50,
            20000,
            ZANA_HOROWA
    ),
    /**
     * Besides the level cap of ZOA_ELE or POISON_TARATECT (both 20), entry also requires a
     * magic-category skill and the stat thresholds checked in meetsEvolutionConditions.
     */
    ORTHOCADINAHT(
            "orthocadinaht",
            "Orthocadinaht",
            MonsterRank.B,
            99999,
            40,
            600,
            ZOA_ELE, POISON_TARATECT
    ),

    // ==== Special Forms ====
    ORIGIN_TARATECT(
            "origin_taratect",
            "Origin Taratect",
            MonsterRank.UNKNOWN,
            99999,
            50,
            0
    ),
    /**
     * Like ORIGIN_TARATECT, this form has no prerequisites and no form lists it, so it never
     * appears among any form's possible evolutions.
     */
    PUPPET_TARATECT(
            "puppet_taratect",
            "Puppet Taratect",
            MonsterRank.UNKNOWN,
            99999,
            50,
            0
    ),

    /**
     * Has no prerequisites and no form lists it, so getPossibleEvolutions never returns it and
     * offers nothing from it; its rank, cap and points match SMALL_LESSER_TARATECT.
     */
    MINIMUM_LESSER_HORO_NEIA(
            "minimum_lesser_horo_neia",
            "Minimum Lesser Horo Neia",
            MonsterRank.F,
            10,
            20,
            100
    );

    private final String id;
    private final String name;
    private final MonsterRank rank;
    private final int maxLevel;
    private final int skillPointsPerLevel;
    private final int evolutionBonusPoints;
    /**
     * Stored on the target form. The LinkedHashSet keeps declaration order, which getPrerequisite
     * relies on to pick the first entry.
     */
    private final Set<SpiderEvolution> prerequisites;
    /**
     * Every constant uses the shorter constructor, so this is false for all forms.
     */
    private final boolean canFly;


    // Constructor for evolutions that cannot fly (default)
    SpiderEvolution(String id, String name, MonsterRank rank, int maxLevel, int skillPointsPerLevel, int evolutionBonusPoints, SpiderEvolution... prereqs) {
        // Constants that pass no boolean bind to this constructor, so flight defaults to false.
        this(id, name, rank, maxLevel, skillPointsPerLevel, evolutionBonusPoints, false, prereqs);
    }

    // Constructor with an explicit flight flag
    SpiderEvolution(String id, String name, MonsterRank rank, int maxLevel, int skillPointsPerLevel, int evolutionBonusPoints, boolean canFly, SpiderEvolution... prereqs) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.maxLevel = maxLevel;
        this.skillPointsPerLevel = skillPointsPerLevel;
        this.evolutionBonusPoints = evolutionBonusPoints;
        this.canFly = canFly;
        // Null or empty prerequisites become the shared immutable empty set; otherwise duplicates
        // collapse and declared order is kept.
        this.prerequisites = (prereqs == null || prereqs.length == 0) ? Collections.emptySet() : new LinkedHashSet<>(Arrays.asList(prereqs));
    }

    public int getSkillPointsPerLevel() {
        return skillPointsPerLevel;
    }

    public int getEvolutionBonusPoints() {
        return evolutionBonusPoints;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public MonsterRank getRank() { return rank; }

    public int getMaxLevel() { return maxLevel; }

    public boolean canFly() { return canFly; }

    // Item/armor capability
    public boolean canHoldItem() {
        // Only ARACHNE can hold items or wear armor; every other form returns false from both
        // checks.
        return this == ARACHNE;
    }

    public boolean canWearArmor() {
        return this == ARACHNE;
    }

    // Spider-typed prerequisites
    public Set<SpiderEvolution> getSpiderPrerequisites() {
        // Returns the stored set itself rather than a copy, unlike getPrerequisites, which copies
        // it into a new set of the wider element type.
        return prerequisites;
    }

    @Override
    public Set<Evolution> getPrerequisites() {
        // convert to Evolution set
        return new LinkedHashSet<>(prerequisites);
    }

    /**
     * Helper to fetch the RaceStats corresponding to this evolution.
     */
    public RaceStats getStats() {
        return SpiderStats.getStatsForEvolution(this);
    }

    /**
     * Return a single primary prerequisite if available.
     */
    public SpiderEvolution getPrerequisite() {
        // Picks the first declared prerequisite, so TARATECT gives SMALL_TARATECT; returns null
        // for forms without any.
        return prerequisites.isEmpty() ? null : prerequisites.iterator().next();
    }

    /**
     * Returns true for evolutions which are allowed to reach up to A rank.
     */
    public boolean canReachUpToARank() {
        return this == GREATER_TARATECT;
    }

    /**
     * Returns null when no id matches; a null id also yields null because String.equals(null) is
     * false.
     */
    public static SpiderEvolution fromId(String id) {
        for (SpiderEvolution evo : values()) {
            if (evo.id.equals(id)) {
                return evo;
            }
        }
        return null;
    }

    @Override
    public List<Evolution> getPossibleEvolutions(SpiderEvolver evo) {
        // Candidates keep declaration order before they are filtered. From SMALL_LESSER_TARATECT
        // the scan finds LESSER_TARATECT and SMALL_TARATECT; from ZOA_ELE it finds EDE_SAINE,
        // GREATER_TARATECT and ORTHOCADINAHT.
        return Arrays.stream(SpiderEvolution.values())
                .filter(e -> e.prerequisites.contains(this))
                .filter(e -> meetsEvolutionConditions(e, evo))
                .collect(Collectors.toList());
    }

    /**
     * The level gate uses this form's cap, not the target's: leaving SMALL_TARATECT (cap 10) needs
     * level 10 whichever successor is chosen.
     */
    private boolean meetsEvolutionConditions(Evolution target, SpiderEvolver evo) {
        // We only have spider evolutions in this enum; check SpiderEvolution-specific logic
        if (target instanceof SpiderEvolution) {
            SpiderEvolution spiderTarget = (SpiderEvolution) target;

            // Check level requirement (current evolution max level). Allow ARACHNE to bypass.
            if (target != ARACHNE && evo.getLevel() < this.getMaxLevel()) {
                return false;
            }

            // ARACHNE skips the cap check and instead needs level 50. When the current form is a
            // spider, it also needs a SizeHandler scale below 2.0; a non-spider current form skips
            // the scale test.
            if (target == ARACHNE) {
                if (evo.getLevel() < 50) return false;
                if (evo.getCurrentEvolution() instanceof SpiderEvolution) {
                    SpiderEvolution currentSpiderEvo = (SpiderEvolution) evo.getCurrentEvolution();
                    float currentScale = SizeHandler.getScaleForEvolution(currentSpiderEvo);
                    if (currentScale >= 2.0f) {
                        return false;
                    }
                }
            }

            // Orthocadinaht special requirements
            if (target == ORTHOCADINAHT) {
                if (!hasMagicTypeSkill(evo)) {
                    return false;
                }
                // Integer average of seven stats, truncated. For example, hp 700, mp 1100, attack
                // 900, defense 900, magic 1300, resistance 1000 and speed 1100 sum to 7000, giving
                // an average of 1000. That passes together with magic 1300, which is at least
                // 1200.
                int avgStats = (evo.getStat("hp") +
                        evo.getStat("mp") +
                        evo.getStat("attack") +
                        evo.getStat("defense") +
                        evo.getStat("magic") +
                        evo.getStat("resistance") +
                        evo.getStat("speed")) / 7;
                if (avgStats < 1000 || evo.getStat("magic") < 1200) {
                    return false;
                }
            }

            // Check title requirements: prefer pair-specific requirements when current is a SpiderEvolution.
            if (evo.getCurrentEvolution() instanceof SpiderEvolution) {
                SpiderEvolution currentSpiderEvo = (SpiderEvolution) evo.getCurrentEvolution();
                // The pair-specific lookup lets a title be required only for a given
                // current-to-target move; an empty set lets the target through.
                Set<String> requiredTitles = SpiderTitles.getEvolutionRequirements(spiderTarget, currentSpiderEvo);
                for (String title : requiredTitles) {
                    if (!evo.hasTitle(title)) {
                        return false;
                    }
                }
            } else {
                // If current is not a spider, check the generic requirement mapping.
                Set<String> requiredTitles = SpiderTitles.getEvolutionRequirements(spiderTarget);
                // Generic per-target requirements apply when the current form is not a
                // SpiderEvolution, including null; every listed title must be held.
                for (String title : requiredTitles) {
                    if (!evo.hasTitle(title)) {
                        return false;
                    }
                }
            }

            return true;
        }

        return false;
    }

    private boolean hasMagicTypeSkill(SpiderEvolver evo) {
        // Returns true on the first skill whose SkillManager category equals magic, ignoring case;
        // an empty skill list gives false.
        for (String skillId : evo.getSkills()) {
            String category = SkillManager.getCategory(skillId);
            if ("magic".equals(category.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getRaceId() { return "spider"; }

    /**
     * Only SMALL_LESSER_TARATECT is the starting form, though ORIGIN_TARATECT, PUPPET_TARATECT and
     * MINIMUM_LESSER_HORO_NEIA also lack prerequisites.
     */
    public boolean isBaseForm() {
        return this == SMALL_LESSER_TARATECT;
    }

    /**
     * Tier orders ranks from F (1) to LEGENDARY (8); UNKNOWN uses tier 0, so numeric comparisons
     * place it below F.
     */
    public enum MonsterRank {
        F("F", 1),
        E("E", 2),
        D("D", 3),
        C("C", 4),
        B("B", 5),
        A("A", 6),
        S("S", 7),
        LEGENDARY("Legendary", 8),
        UNKNOWN("???", 0);

        private final String displayName;
        private final int tier;

        MonsterRank(String displayName, int tier) {
            this.displayName = displayName;
            this.tier = tier;
        }

        public String getDisplayName() { return displayName; }

        public int getTier() { return tier; }
    }
}
