/*
 * Holds the title definitions in one static, insertion-ordered map that is filled once when the
 * class is initialized, and answers lookups and acquisition checks against it. Each definition
 * pairs a name and description with a list of skill grants and a predicate over PlayerSpiderData,
 * and some also pass an extra true flag. Callers fetch a title by exact name with get, iterate all
 * of them with getAll, or call canAcquire, which consults the definition's condition for a known
 * title and answers true for a name that was never registered. register stays public, so titles
 * can be added or replaced after the built-in set.
 */
package com.aldeto.mod.core.title;

import com.aldeto.mod.core.evolution.PlayerSpiderData;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Registry for all titles.
 * Modify the TITLES map to add/remove/update titles.
 */
public final class TitleRegistry {
    /**
     * Returns true as soon as one of the player's skill ids, lowercased with the root locale, ends
     * with the given text. Only the end of each id is compared, despite the method name, and the
     * argument itself is not lowercased, so both callers pass lower-case text. With no skills the
     * loop never runs and the result is false.
     */
    private static boolean hasAnySkillContaining(PlayerSpiderData data, String substring) {
        for (String s : data.getSkills()) {
            // Example: a skill "Lesser_Wyrm" becomes "lesser_wyrm" and matches "wyrm", while
            // "wyrm_power" does not match because "wyrm" is only at its start. Wyrm and Dragon
            // each also require a race id containing "dragon". So a dragon-race player whose
            // skills include "lesser_wyrm" but nothing ending in "dragon" meets Wyrm and not
            // Dragon.
            if (s.toLowerCase(java.util.Locale.ROOT).endsWith(substring)) return true;
        }
        return false;
    }
    /**
     * Keyed by title name, so getAll yields titles in the order the static block registers them.
     * This field must stay declared above that block: static initializers run from top to bottom,
     * and moving the block above it would call register while the map is still null. The block
     * registers each title once with its own predicate. Tiered titles such as the monster kill
     * tiers at 100, 500 and 2000 are independent entries, not a chain. Several entries grant the
     * same skill, for example the three human kill tiers all list taboo.
     */
    private static final Map<String, TitleDefinition> TITLES = new LinkedHashMap<>();

    static {
        // Poison Technique User
        register(new TitleDefinition(
            "Poison Technique User",
            "A title awarded to those who use poison.",
            List.of(
                new SkillGrant("poison_synthesis", 1),
                new SkillGrant("poison_magic", 1)
            ),
            data -> data.getTotalPoisonDamageDealt() >= 1500.0F
        ));
        // Assassin
        register(new TitleDefinition(
            "Assassin",
            "A title awarded to those who accomplish repeated assassinations.",
            java.util.List.of(
                new SkillGrant("stealth", 1),
                new SkillGrant("shadow_magic", 1)
            ),
            data -> data.getAssassinationKills() >= 20
        ));
        // Kin Eater
        register(new TitleDefinition(
            "Kin Eater",
            "A title granted to those who accept the blood-relative hunger.",
            java.util.List.of(
                new SkillGrant("taboo", 1),
                new SkillGrant("heretic_magic", 1)
            ),
            com.aldeto.mod.core.evolution.PlayerSpiderData::hasConsumedBloodRelativeMeat
        ));
        // Ruler of Pride
        register(new TitleDefinition(
            "Ruler of Pride",
            "A title granted to one who has conquered pride.",
            java.util.List.of(
                new SkillGrant("abyss_magic", 10),
                new SkillGrant("hades", 1)
            ),
            data -> data.hasSkill("pride"),
            true
        ));
        // Ruler of Wisdom
        register(new TitleDefinition(
            "Ruler of Wisdom",
            "A title granted to one who has conquered wisdom.",
            java.util.List.of(
                new SkillGrant("height_of_occultism", 1),
                new SkillGrant("celestial_power", 1)
            ),
            data -> data.hasSkill("wisdom"),
            true
        ));
        // Ruler of Wrath
        register(new TitleDefinition(
            "Ruler of Wrath",
            "A title granted to one who has conquered wrath.",
            java.util.List.of(
                new SkillGrant("battle_divinity", 10),
                new SkillGrant("enma", 1)
            ),
            data -> data.hasSkill("wrath"),
            true
        ));
        // Ruler of Greed
        register(new TitleDefinition(
            "Ruler of Greed",
            "A title granted to one who has conquered greed.",
            java.util.List.of(
                new SkillGrant("appraisal", 10),
                new SkillGrant("conquest", 1)
            ),
            data -> data.hasSkill("greed"),
            true
        ));
        // Wyrm
        register(new TitleDefinition(
            "Wyrm",
            "Become a Wyrm.",
            java.util.List.of(),
            data -> data.getRaceId().contains("dragon") && hasAnySkillContaining(data, "wyrm")
        ));
        // Dragon
        register(new TitleDefinition(
            "Dragon",
            "Become a Dragon.",
            java.util.List.of(),
            data -> data.getRaceId().contains("dragon") && hasAnySkillContaining(data, "dragon")
        ));
        // Monster Slayer
        register(new TitleDefinition(
            "Monster Slayer",
            "A title awarded to those who bring down a large number of monsters.",
            java.util.List.of(
                new SkillGrant("strength", 1),
                new SkillGrant("solidity", 1)
            ),
            data -> data.getMonsterKillCount() >= 100
        ));
        // Monster Slaughterer
        register(new TitleDefinition(
            "Monster Slaughterer",
            "A title awarded to those who bring down an extremely large number of monsters.",
            java.util.List.of(
                new SkillGrant("herculean_strength", 1),
                new SkillGrant("sturdy", 1)
            ),
            data -> data.getMonsterKillCount() >= 500
        ));
        // Monster Calamity
        register(new TitleDefinition(
            "Monster Calamity",
            "A title awarded to those who bring down an enormously large number of monsters.",
            java.util.List.of(
                new SkillGrant("fortitude", 1),
                new SkillGrant("stronghold", 1)
            ),
            data -> data.getMonsterKillCount() >= 2000
        ));
        // Foul Feeder
        register(new TitleDefinition(
            "Foul Feeder",
            "A title awarded to those who will eat even poison. Digestive system becomes stronger.",
            java.util.List.of(
                new SkillGrant("poison_resistance", 1),
                new SkillGrant("rot_resistance", 1)
            ),
            data -> data.getToxicFoodConsumedCount() >= 10
        ));
        // Human Slayer
        register(new TitleDefinition(
            "Human Slayer",
            "A title awarded to those who defeated a lot of humans.",
            java.util.List.of(new SkillGrant("taboo", 1)),
            data -> data.getHumanKillCount() >= 100
        ));
        // Human Slaughterer
        register(new TitleDefinition(
            "Human Slaughterer",
            "A title awarded to those who defeated a great amount of humans.",
            java.util.List.of(new SkillGrant("taboo", 1)),
            data -> data.getHumanKillCount() >= 500
        ));
        // Human Calamity
        register(new TitleDefinition(
            "Human Calamity",
            "A title awarded to those who defeated a large amount of humans.",
            java.util.List.of(new SkillGrant("taboo", 1)),
            data -> data.getHumanKillCount() >= 2000
        ));
        // Champion (never acquirable)
        register(new TitleDefinition(
            "Champion",
            "A title awarded to those worthy of being champions.",
            java.util.List.of(
                new SkillGrant("destruction_super_enhancement", 1),
                new SkillGrant("status_condition_super_resistance", 1)
            ),
            data -> false
        ));
        // Subjugated by the Hero
        register(new TitleDefinition(
            "Subjugated by the Hero",
            "A title awarded to those who have been subjugated by the Hero.",
            java.util.List.of(
                new SkillGrant("demon_lord", 1),
                new SkillGrant("taboo", 1)
            ),
            data -> data.isReducedTo1HPByHero()
        ));
        // Hero (any condition, always acquirable)
        register(new TitleDefinition(
            "Hero",
            "A title awarded to the one who is best fitted to be the hero.",
            java.util.List.of(
                new SkillGrant("hero", 1),
                new SkillGrant("holy_light_magic", 1)
            ),
            data -> true,
            true
        ));
        // Demon Lord (any condition, always acquirable)
        register(new TitleDefinition(
            "Demon Lord",
            "A title awarded to the one who is best fitted to be the demon lord.",
            java.util.List.of(
                new SkillGrant("demon_lord", 1),
                new SkillGrant("black_magic", 1)
            ),
            data -> true,
            true
        ));
        // Ruler of E44OR
        register(new TitleDefinition(
            "Ruler of E44OR",
            "ERR04 title is [NULL] its acquirement is that of [N/A]",
            java.util.List.of(
                new SkillGrant("heresy_attack", 10),
                new SkillGrant("glitched_ruler", 1)
            ),
            data -> data.isYanYanTheSlime(),
            true
        ));
        // Ruler of Gluttony
        register(new TitleDefinition(
            "Ruler of Gluttony",
            "A title granted to one who has conquered gluttony.",
            java.util.List.of(
                new SkillGrant("fortune", 1),
                new SkillGrant("sublimation", 1)
            ),
            data -> data.hasSkill("gluttony"),
            true
        ));
        // Ruler of Temperance
        register(new TitleDefinition(
            "Ruler of Temperance",
            "A title granted to one who has conquered temperance.",
            java.util.List.of(
                new SkillGrant("record", 10),
                new SkillGrant("harmony", 1)
            ),
            data -> data.hasSkill("temperance"),
            true
        ));
        // Ruler of Perseverance
        register(new TitleDefinition(
            "Ruler of Perseverance",
            "A title granted to one who has conquered perseverance.",
            java.util.List.of(
                new SkillGrant("heresy_nullification", 1),
                new SkillGrant("conviction", 1)
            ),
            data -> data.hasSkill("perseverance"),
            true
        ));
        // Ruler of Diligence
        register(new TitleDefinition(
            "Ruler of Diligence",
            "A title granted to one who has conquered diligence.",
            java.util.List.of(
                new SkillGrant("thought_acceleration", 10),
                new SkillGrant("research", 1)
            ),
            data -> data.hasSkill("diligence"),
            true
        ));
        // Wyrm Slayer
        register(new TitleDefinition(
            "Wyrm Slayer",
            "A title awarded to those who bring down a large amount of wyrms.",
            java.util.List.of(
                new SkillGrant("life", 1),
                new SkillGrant("wyrm_power", 1)
            ),
            data -> data.getWyrmKillCount() >= 10
        ));
        // Wyrm Slaughterer
        register(new TitleDefinition(
            "Wyrm Slaughterer",
            "A title awarded to those who defeated a great amount of the wyrms.",
            java.util.List.of(
                new SkillGrant("magic_hoard", 1),
                new SkillGrant("wyrm_barrier", 1)
            ),
            data -> data.getWyrmKillCount() >= 50
        ));
        // Dragon Slayer
        register(new TitleDefinition(
            "Dragon Slayer",
            "A title awarded to those who bring down a dragon.",
            java.util.List.of(
                new SkillGrant("ultimate_life", 1),
                new SkillGrant("dragon_power", 1)
            ),
            data -> data.getDragonKillCount() >= 1
        ));
        // Vampire
        register(new TitleDefinition(
            "Vampire",
            "A title awarded to one who has become a vampire.",
            java.util.List.of(
                new SkillGrant("hp_auto_recovery", 1),
                new SkillGrant("night_vision", 1)
            ),
            data -> data.hasSkill("vampire")
        ));
        // Originator
        register(new TitleDefinition(
            "Originator",
            "A title awarded to vampires who have turned another into a vampire.",
            java.util.List.of(
                new SkillGrant("kin_control", 1),
                new SkillGrant("status_condition_resistance", 1)
            ),
            data -> data.getVampireConvertCount() >= 1
        ));
        // Progenitor
        register(new TitleDefinition(
            "Progenitor",
            "A title awarded to a progenitor of vampires.",
            java.util.List.of(
                new SkillGrant("undying_body", 1),
                new SkillGrant("five_senses_enhancement", 1)
            ),
            data -> false
        ));
    }

    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private TitleRegistry() {
    }

    /**
     * Stores the definition under the name it reports. Registering a name that already exists
     * replaces the earlier definition, but the linked map keeps the first entry's position, so
     * getAll order stays the same.
     */
    public static void register(TitleDefinition definition) {
        TITLES.put(definition.getName(), definition);
    }

    /**
     * Exact, case-sensitive lookup by name. A name that was never registered, including null,
     * gives an empty Optional instead of an exception, so callers must handle the empty case.
     */
    public static Optional<TitleDefinition> get(String titleName) {
        return Optional.ofNullable(TITLES.get(titleName));
    }

    /**
     * Returns the map's values view, not a copy. Titles registered later show up in it, iteration
     * follows registration order, and removing an element through the view removes that title from
     * the registry.
     */
    public static Collection<TitleDefinition> getAll() {
        return TITLES.values();
    }

    /**
     * Check if a title can be acquired by the player.
     * Unknown titles are treated as acquirable.
     */
    public static boolean canAcquire(PlayerSpiderData data, String titleName) {
        // Unknown names reach orElse(true), so a misspelled title name always counts as
        // acquirable. For a known title the answer comes from the definition's getCondition().
        // With the predicates registered above, a player with 600 monster kills satisfies Monster
        // Slayer (100) and Monster Slaughterer (500) but not Monster Calamity (2000). Champion and
        // Progenitor predicates return false for everyone, while Hero and Demon Lord return true
        // for everyone.
        return get(titleName)
                .map(def -> def.getCondition().canAcquire(data))
                .orElse(true);
    }
}
