/*
 * Maps resistance-skill strings and damage-source strings onto one enum of damage elements. Each
 * constant holds a display name and up to three skill-ID strings. A static block runs once after
 * all constants exist and indexes each non-null ID, lower-cased and trimmed, so fromSkillId can
 * find an element by any of its tiers. from(DamageSource) normalizes the source's m_19385_ string
 * the same way, then applies a fixed order of substring and exact checks before a string switch.
 * The is* predicates split constants into three non-overlapping groups; STATUS_CONDITION, FAINT,
 * FEAR, PAIN and UNKNOWN belong to none of them.
 */
package com.aldeto.mod.core.logic;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;

/**
 * 统一属性枚举，技能 ID 使用 String 表示。
 */
public enum DamageElement {
    // ── 物理 ──────────────────────────────────────────────────
    DESTRUCTION("Destruction","destruction_resistance","destruction_super_resistance","destruction_nullification",  false),
    IMPACT     ("Impact","impact_resistance",  "impact_super_resistance",  "impact_nullification",   false),
    CUTTING    ("Cutting","cutting_resistance",    "cutting_super_resistance",    "cutting_nullification",  false),
    PIERCING   ("Piercing","piercing_resistance",   "piercing_super_resistance",   "piercing_nullification",   false),
    SHOCK      ("Shock","shock_resistance",      "shock_super_resistance",      "shock_nullification",  false),
    PHYSICAL   ("Physical","physical_resistance",   "physical_super_resistance",   "physical_nullification",   false),

    // ── 魔法 / 异常 ──────────────────────────────────────────
    POISON       ("Poison","poison_resistance",       "deadly_poison_resistance",    "deadly_poison_nullification",   true),
    PARALYSIS    ("Paralysis","paralysis_resistance",    "paralysis_super_resistance",  "paralysis_nullification",    true),
    PETRIFICATION("Petrification","petrification_resistance","petrification_super_resistance","petrification_nullification", true),
    EXHAUSTION   ("Exhaustion","exhaustion_resistance",  "exhaustion_super_resistance", "exhaustion_nullification",  true),
    STATUS_CONDITION("Status Condition","status_condition_resistance", "status_condition_super_resistance", "status_condition_nullification", true),
    FAINT        ("Faint","faint_resistance",        "faint_super_resistance",      "faint_nullification",         true),
    FEAR         ("Fear","fear_resistance",         "fear_super_resistance",       "fear_nullification",        true),
    /**
     * Tier IDs here don't follow the name_super_resistance pattern, and lookups match only the
     * exact strings listed, so "fire_super_resistance" resolves to UNKNOWN while
     * "flame_resistance" resolves to FIRE.
     */
    FIRE         ("Fire","fire_resistance",          "flame_resistance",      "heat_nullification",   true),
    WIND         ("Wind","wind_resistance",         "gale_resistance",      "gale_nullification",          true),
    WATER        ("Water","water_resistance",        "flood_resistance",     "flood_nullification",         true),
    ICE          ("Ice","ice_resistance",          "freeze_resistance",      "freeze_nullification",          true),
    EARTH        ("Earth","earth_resistance",         "terrain_resistance",     "terrain_nullification",        true),
    LIGHTNING    ("Lightning","lightning_resistance",      "bolt_resistance",      "bolt_nullification",        true),
    LIGHT        ("Light","light_resistance",         "holy_light_resistance",   "holy_light_nullification",      true),
    DARK         ("Dark","dark_resistance",          "black_resistance",     "black_nullification",     true),
    HEAVY        ("Heavy","heavy_resistance",         "heavy_super_resistance",       "heavy_nullification",   false),
    ACID         ("Acid","acid_resistance",          "acid_super_resistance",              "acid_nullification",         true),
    ROT          ("Rot","rot_resistance",           "rot_super_resistance",       "rot_nullification",        true),
    HERESY       ("Heresy","heresy_resistance",        "heresy_super_resistance",         "heresy_nullification",       true),
    PAIN         ("Pain","pain_resistance",          "pain_super_resistance",          "pain_nullification",   false),
    /**
     * With all three tier IDs null, SPACE and CURSE are never registered in BY_SKILL_ID, so
     * fromSkillId cannot return them; only from() reaches them, through the exact IDs "space" and
     * "curse".
     */
    SPACE        ("Space",null, null,                     null,                            true),
    CURSE        ("Curse",null, null,                     null,                            true),

    // ── 未知兜底 ────────────────────────────────────────────────
    UNKNOWN      ("Unknown",null, null,                     null,                            false);

    private final String displayName;
    private final String tier1SkillId;
    private final String tier2SkillId;
    private final String tier3SkillId;

    /**
     * Stores only the name and the three tier strings; the index over those strings is built
     * later, in the static block.
     */
    DamageElement(String displayName, String tier1, String tier2, String tier3, boolean unused) {
        this.displayName  = displayName;
        this.tier1SkillId = tier1;
        this.tier2SkillId = tier2;
        this.tier3SkillId = tier3;
    }

    public String getDisplayName()  { return displayName; }
    /**
     * The three tier getters return null for SPACE, CURSE and UNKNOWN, so callers that build
     * strings or keys from them must handle null.
     */
    public String getTier1SkillId() { return tier1SkillId; }
    public String getTier2SkillId() { return tier2SkillId; }
    public String getTier3SkillId() { return tier3SkillId; }

    // ── 状态属性判定 ─────────────────────────────────────────────

    /** 是否为异常状态类属性 */
    public boolean isStatusCondition() {
        // Only these five constants return true; POISON and STATUS_CONDITION return false here.
        return switch (this) {
            case PARALYSIS, PETRIFICATION, ACID, ROT, EXHAUSTION -> true;
            default -> false;
        };
    }

    /** 是否为物理类属性 */
    public boolean isPhysical() {
        // True only for the six physical constants; HEAVY and PAIN are not in this group.
        return switch (this) {
            case DESTRUCTION, CUTTING, PIERCING, IMPACT, SHOCK, PHYSICAL -> true;
            default -> false;
        };
    }

    /** 是否为魔法类属性 */
    public boolean isMagical() {
        // POISON and HEAVY are counted here, so isMagical is true for them even though they sit
        // apart from the elemental constants in the declaration.
        return switch (this) {
            case FIRE, WATER, ICE, WIND, EARTH, LIGHTNING, LIGHT, DARK,POISON,HEAVY,SPACE,CURSE,HERESY -> true;
            default -> false;
        };
    }

    // ── 从 String 技能 ID 解析 ────────────────────

    private static final Map<String, DamageElement> BY_SKILL_ID = new HashMap<>();

    static {
        // Enum constants are built before this block and before BY_SKILL_ID is assigned, so
        // registration has to happen here and not in the constructor, where the map would still be
        // null.
        for (DamageElement e : values()) {
            e.registerSkillId(e.tier1SkillId);
            e.registerSkillId(e.tier2SkillId);
            e.registerSkillId(e.tier3SkillId);
        }
    }

    private void registerSkillId(String skillId) {
        // Null or empty tiers are skipped; if two constants shared a normalized ID, put would keep
        // the one declared later.
        if (skillId != null && !skillId.isEmpty()) BY_SKILL_ID.put(normalize(skillId), this);
    }

    /**
     * Locale.ROOT keeps lower-casing the same whatever the server's default locale, and trimming
     * lets " Fire_Resistance " and "fire_resistance" share one key.
     */
    private static String normalize(String v) { return v.toLowerCase(Locale.ROOT).trim(); }

    /**
     * 通过技能 ID（String）解析属性。
     */
    public static DamageElement fromSkillId(String skillId) {
        // A string of only spaces passes this check but normalizes to "" and then misses the map,
        // so it also ends as UNKNOWN.
        if (skillId == null || skillId.isEmpty()) return UNKNOWN;
        String norm = normalize(skillId);
        // pain_mitigation 映射到 PAIN
        if ("pain_mitigation".equals(norm) || "pain_super_mitigation".equals(norm)
                || "suffering_nullification".equals(norm)) return PAIN;
        // Example: "ICE_Resistance" normalizes to "ice_resistance" and returns ICE;
        // "pain_resistance" returns PAIN from the map; anything unregistered returns UNKNOWN,
        // never null.
        return BY_SKILL_ID.getOrDefault(norm, UNKNOWN);
    }

    // ── 从 DamageSource 识别伤害属性 ──────────────────────────────────

    public static DamageElement from(DamageSource source) {
        // Either a null source or an empty m_19385_ string gives UNKNOWN before any matching.
        if (source == null) return UNKNOWN;
        String msgId = source.m_19385_();
        if (msgId == null || msgId.isEmpty()) return UNKNOWN;
        // The checks below run in order and the first match wins. Because contains is used,
        // namespaced IDs such as "aldeto.poison_cloud" also match. An ID holding two keywords
        // resolves to the earlier check.
        String normalized = normalize(msgId);

        // 模组伤害类型与同名类型优先
        if (normalized.contains("aldeto.poison") || normalized.equals("poison"))         return POISON;
        // Example: "aldeto.acid_splash" contains "aldeto.acid" and returns ACID; plain "acid"
        // matches by equality; "acidic" matches neither, has no switch label, and ends as UNKNOWN.
        if (normalized.contains("aldeto.acid")   || normalized.equals("acid"))           return ACID;
        if (normalized.contains("aldeto.rot")    || normalized.equals("rot"))            return ROT;
        if (normalized.contains("aldeto.heresy") || normalized.equals("heresy"))         return HERESY;
        if (normalized.contains("aldeto.water")  || normalized.equals("water"))          return WATER;
        if (normalized.contains("aldeto.earth")  || normalized.equals("earth"))          return EARTH;
        if (normalized.contains("aldeto.lightning") || normalized.equals("lightning"))   return LIGHTNING;
        // Any ID containing "fire", such as "onfire" or "fireball", returns FIRE here, so the
        // switch below sees only "fireworks" and IDs without it.
        if (normalized.contains("aldeto.fire")   || normalized.equals("fire") || (normalized.contains("fire") && !normalized.equals("fireworks"))) return FIRE;

        // normalized 已转为小写，分支标签均为小写
        return switch (normalized) {
            // Labels equal to a constant's lower-cased name return that constant; other labels map
            // platform-style IDs onto elements, e.g. "explosion" and "fireworks" to DESTRUCTION,
            // since "fireworks" was let through the fire check above.
            case "destruction"                                                  -> DESTRUCTION;
            case "impact"                                                       -> IMPACT;
            case "cutting"                                                      -> CUTTING;
            case "piercing"                                                     -> PIERCING;
            case "shock"                                                        -> SHOCK;
            case "physical"                                                     -> PHYSICAL;
            // 火焰类
            case "fire","onfire","lava","hotfloor","fireball","campfire","magma","unattributed_fireball", "infire" -> FIRE;
            // 爆炸 / 坠落 / 投射物
            case "explosion","fireworks"                                        -> DESTRUCTION;
            // "lava", "hotfloor" and "magma" in the fire group contain no "fire", so they reach
            // this switch and are mapped to FIRE by label.
            case "fall"                                                         -> IMPACT;
            case "arrow","trident"                                              -> CUTTING;
            case "dripstone"                                                    -> PIERCING;
            case "heavy"                                                            ->            HEAVY;
            // 异常
            case "poison"                                                       -> POISON;
            case "paralysis"                                                    -> PARALYSIS;
            case "petrification"                                                -> PETRIFICATION;
            case "exhaustion"                                                   -> EXHAUSTION;
            case "status_condition"                                             -> STATUS_CONDITION;
            case "faint"                                                        -> FAINT;
            case "fear"                                                         -> FEAR;
            case "acid"                                                         -> ACID;
            case "rot"                                                          -> ROT;
            case "heresy"                                                       -> HERESY;
            // 元素
            case "freeze", "ice"                                                -> ICE;
            case "wind"                                                         -> WIND;
            case "earth"                                                        -> EARTH;
            // "lightningbolt" neither holds "aldeto.lightning" nor equals "lightning", so it
            // reaches the switch and is matched here.
            case "lightningbolt", "lightning"                                   -> LIGHTNING;
            case "light"                                                        -> LIGHT;
            case "dark"                                                         -> DARK;
            // Sleep damage is grouped with EXHAUSTION rather than given its own constant.
            case "sleep"                                                        -> EXHAUSTION;
            case "pain"                                                         -> PAIN;
            case "outofworld","suffocate"                                                     -> PHYSICAL;
            case "drown", "water"                                   -> WATER;
            // Attacker-type and generic IDs collapse to PHYSICAL, so isPhysical is true for them.
            case "mob", "player", "generic"                                   -> PHYSICAL;
            case "space"                                                        -> SPACE;
            case "curse"                                                        -> CURSE;

            // Any other ID, e.g. "cactus", ends here as UNKNOWN.
            default -> UNKNOWN;
        };
    }


}
