/*
 * Holds every title definition in a static map keyed by title name, which a static initializer
 * fills when the class is first used. Each definition pairs a name and description with the skills
 * it grants and a predicate over PlayerSpiderData, and some are flagged unique. Callers look
 * titles up by exact name through get or canAcquire; canAcquire runs the stored predicate against
 * the player's data. register can also be called later to add or replace entries, and getAll
 * reflects those changes.
 */
package com.aldeto.mod.core.title;

import com.aldeto.mod.core.evolution.PlayerSpiderData;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * 称号の登録・取得・判定を担うグローバルレジストリ。
 */
public final class TitleRegistry {
    /**
     * LinkedHashMap keeps registration order, so getAll returns titles in the order registered
     * below. Registering an existing name again replaces its definition but keeps its original
     * position.
     */
    private static final Map<String, TitleDefinition> TITLES = new LinkedHashMap<>();

    static {
        // 毒使い: 総毒ダメージ1500以上
        register(new TitleDefinition(
                "Poison Technique User",
                "A title awarded to those who use poison.",
                java.util.List.of(
                        new SkillGrant("poison_synthesis", 1),
                        new SkillGrant("poison_magic", 1)
                ),
                data -> data.getTotalPoisonDamageDealt() >= 1500.0f
        ));

        // 暗殺者: 暗殺20回
        register(new TitleDefinition(
                "Assassin",
                "A title awarded to those who accomplish repeated assassinations.",
                java.util.List.of(
                        new SkillGrant("stealth", 1),
                        new SkillGrant("shadow_magic", 1)
                ),
                data -> data.getAssassinationKills() >= 20
        ));

        // 血親食らい: 血縁者の肉を1個でも食べる
        register(new TitleDefinition(
                "Kin Eater",
                "A title granted to those who accept the blood-relative hunger.",
                java.util.List.of(
                        new SkillGrant("taboo", 1),
                        new SkillGrant("heretic_magic", 1)
                ),
                PlayerSpiderData::hasConsumedBloodRelativeMeat
        ));

        // 支配者: 対応するスキルを持つ（固有称号）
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

        // The trailing true selects the five-argument constructor and marks the title unique;
        // titles registered without it default to non-unique.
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

        // ワーム: スキルIDに "wyrm" を含むスキルを持つ
        register(new TitleDefinition(
                "Wyrm",
                "Become a Wyrm.",
                java.util.List.of(),
                data -> hasAnySkillContaining(data, "wyrm")
        ));

        // ドラゴン: スキルIDに "dragon" を含むスキルを持つ
        register(new TitleDefinition(
                "Dragon",
                "Become a Dragon.",
                java.util.List.of(),
                data -> hasAnySkillContaining(data, "dragon")
        ));

        // モンスター討伐系の段階設定
        register(new TitleDefinition(
                "Monster Slayer",
                "A title awarded to those who bring down a large number of monsters.",
                java.util.List.of(
                        new SkillGrant("strength", 1),
                        new SkillGrant("solidity", 1)
                ),
                data -> data.getMonsterKillCount() >= 100
        ));

        // The kill tiers at 100, 500 and 2000 are independent predicates rather than a chain, so a
        // higher count satisfies every lower tier too: 600 kills meets Slayer and Slaughterer but
        // not Calamity.
        register(new TitleDefinition(
                "Monster Slaughterer",
                "A title awarded to those who bring down an extremely large number of monsters.",
                java.util.List.of(
                        new SkillGrant("herculean_strength", 1),
                        new SkillGrant("sturdy", 1)
                ),
                data -> data.getMonsterKillCount() >= 500
        ));

        // This is the top monster tier; its 2000-kill check also passes the two lower tiers'
        // checks.
        register(new TitleDefinition(
                "Monster Calamity",
                "A title awarded to those who bring down an enormously large number of monsters.",
                java.util.List.of(
                        new SkillGrant("fortitude", 1),
                        new SkillGrant("stronghold", 1)
                ),
                data -> data.getMonsterKillCount() >= 2000
        ));

        // 劇毒喰らい: 劇毒食物を10個食べる
        register(new TitleDefinition(
                "Foul Feeder",
                "A title awarded to those who will eat even poison. Digestive system becomes stronger.",
                java.util.List.of(
                        new SkillGrant("poison_resistance", 1),
                        new SkillGrant("rot_resistance", 1)
                ),
                data -> data.getToxicFoodConsumedCount() >= 10
        ));

        // The human tiers use the same thresholds as the monster tiers (100, 500, 2000), and each
        // grants the identical single taboo LV1 skill.
        register(new TitleDefinition(
                "Human Slayer",
                "A title awarded to those who defeated a lot of humans.",
                java.util.List.of(new SkillGrant("taboo", 1)),
                data -> data.getHumanKillCount() >= 100
        ));

        // At 500 kills both this tier and Human Slayer are satisfied, since each checks only its
        // own threshold.
        register(new TitleDefinition(
                "Human Slaughterer",
                "A title awarded to those who defeated a great amount of humans.",
                java.util.List.of(new SkillGrant("taboo", 1)),
                data -> data.getHumanKillCount() >= 500
        ));

        register(new TitleDefinition(
                "Human Calamity",
                "A title awarded to those who defeated a large amount of humans.",
                java.util.List.of(new SkillGrant("taboo", 1)),
                data -> data.getHumanKillCount() >= 2000
        ));

        // チャンピオン: 条件判定では獲得不可（常にfalse）
        register(new TitleDefinition(
                "Champion",
                "A title awarded to those worthy of being champions.",
                java.util.List.of(
                        new SkillGrant("destruction_super_enhancement", 1),
                        new SkillGrant("status_condition_super_resistance", 1)
                ),
                data -> false
        ));

        // 勇者による討伐: 勇者から1まで削られる
        register(new TitleDefinition(
                "Subjugated by the Hero",
                "A title awarded to those who have been subjugated by the Hero.",
                java.util.List.of(
                        new SkillGrant("demon_lord", 1),
                        new SkillGrant("taboo", 1)
                ),
                data -> data.isReducedTo1HPByHero()
        ));
        // 勇者（固有称号・条件は常にtrue）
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

        // 魔王（固有称号・条件は常にtrue）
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

    }

    /**
     * Scans the player's skill IDs and stops at the first match. Only the skill ID is lowercased
     * with Locale.ROOT, so an ID such as "Fire_Dragon" matches "dragon" but a mixed-case substring
     * would never match. A player with no skills gets false.
     */
    private static boolean hasAnySkillContaining(PlayerSpiderData data, String substring) {
        for (String skillId : data.getSkills()) {
            if (skillId.toLowerCase(java.util.Locale.ROOT).contains(substring)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The private constructor means the class is never instantiated, and all access goes through
     * the static methods.
     */
    private TitleRegistry() {}

    /**
     * The definition's name, which its constructor has already checked for null, becomes the key.
     * Registering a name that is already present silently overwrites the old definition.
     */
    public static void register(TitleDefinition definition) {
        TITLES.put(definition.getName(), definition);
    }

    /**
     * Lookup is exact and case-sensitive, so "assassin" does not find "Assassin". A missing name
     * returns an empty Optional instead of null.
     */
    public static Optional<TitleDefinition> get(String titleName) {
        return Optional.ofNullable(TITLES.get(titleName));
    }

    /**
     * The values view is live rather than a snapshot, so titles registered after this call also
     * appear in it.
     */
    public static Collection<TitleDefinition> getAll() {
        return TITLES.values();
    }

    // 未登録の称号名は獲得可能として扱う
    public static boolean canAcquire(PlayerSpiderData data, String titleName) {
        // For a registered title, the result is whatever its predicate returns, for example always
        // false for "Champion" and always true for "Hero". The unique flag is not consulted here.
        return get(titleName).map(def -> def.getCondition().canAcquire(data)).orElse(true);
    }
}
