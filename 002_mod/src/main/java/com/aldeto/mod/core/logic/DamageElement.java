/*
 * Maps skill ids and damage-source ids onto a fixed set of damage elements. Each constant carries
 * a display name and up to three tier skill ids. The static initializer indexes each non-null,
 * non-empty tier id into BY_SKILL_ID, so fromSkillId can look an element up by id.
 * from(DamageSource) classifies a source by its id string: it runs ordered substring checks first,
 * then an exact switch, and falls back to UNKNOWN. The three isX predicates are plain switches
 * over the constants and never consult the ids.
 */
package com.aldeto.mod.core.logic;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;

/**
 * Elemental damage families used by the resistance system.
 */
public enum DamageElement {

    // --- Physical ---
    DESTRUCTION("Destruction", "destruction_resistance", "destruction_super_resistance", "destruction_nullification", false),
    IMPACT("Impact", "impact_resistance", "impact_super_resistance", "impact_nullification", false),
    CUTTING("Cutting", "cutting_resistance", "cutting_super_resistance", "cutting_nullification", false),
    PIERCING("Piercing", "piercing_resistance", "piercing_super_resistance", "piercing_nullification", false),
    SHOCK("Shock", "shock_resistance", "shock_super_resistance", "shock_nullification", false),
    PHYSICAL("Physical", "physical_resistance", "physical_super_resistance", "physical_nullification", false),

    // --- Status Abnormality ---
    POISON("Poison", "poison_resistance", "deadly_poison_resistance", "deadly_poison_nullification", true),
    PARALYSIS("Paralysis", "paralysis_resistance", "paralysis_super_resistance", "paralysis_nullification", true),
    PETRIFICATION("Petrification", "petrification_resistance", "petrification_super_resistance", "petrification_nullification", true),
    EXHAUSTION("Exhaustion", "exhaustion_resistance", "exhaustion_super_resistance", "exhaustion_nullification", true),
    STATUS_CONDITION("Status Condition", "status_condition_resistance", "status_condition_super_resistance", "status_condition_nullification", true),
    FAINT("Faint", "faint_resistance", "faint_super_resistance", "faint_nullification", true),
    FEAR("Fear", "fear_resistance", "fear_super_resistance", "fear_nullification", true),

    // --- Elemental ---
    FIRE("Fire", "fire_resistance", "flame_resistance", "heat_nullification", true),
    /**
     * In the elemental group the tier 2 and tier 3 ids use other words, such as "gale_resistance",
     * and each of them is registered in the same way as tier 1.
     */
    WIND("Wind", "wind_resistance", "gale_resistance", "gale_nullification", true),
    WATER("Water", "water_resistance", "flood_resistance", "flood_nullification", true),
    ICE("Ice", "ice_resistance", "freeze_resistance", "freeze_nullification", true),
    EARTH("Earth", "earth_resistance", "terrain_resistance", "terrain_nullification", true),
    LIGHTNING("Lightning", "lightning_resistance", "bolt_resistance", "bolt_nullification", true),

    // --- Opposing Attribute ---
    LIGHT("Light", "light_resistance", "holy_light_resistance", "holy_light_nullification", true),
    DARK("Dark", "dark_resistance", "black_resistance", "black_nullification", true),

    // --- Special ---
    HEAVY("Heavy", "heavy_resistance", "heavy_super_resistance", "heavy_nullification", false),
    ACID("Acid", "acid_resistance", "acid_super_resistance", "acid_nullification", true),
    ROT("Rot", "rot_resistance", "rot_super_resistance", "rot_nullification", true),
    HERESY("Heresy", "heresy_resistance", "heresy_super_resistance", "heresy_nullification", true),
    PAIN("Pain", "pain_resistance", "pain_super_resistance", "pain_nullification", false),
    /**
     * SPACE, CURSE and UNKNOWN have null tier ids, so registerSkillId skips them and fromSkillId
     * can reach them only through its UNKNOWN default. from(DamageSource) still returns SPACE and
     * CURSE for the exact ids "space" and "curse".
     */
    SPACE("Space", null, null, null, true),
    CURSE("Curse", null, null, null, true),
    UNKNOWN("Unknown", null, null, null, false);

    /**
     * Keys are normalized skill ids. The map is filled once by the static block and read by
     * fromSkillId. If two constants shared an id, the later-declared constant would win, because
     * put overwrites.
     */
    private static final Map<String, DamageElement> BY_SKILL_ID = new HashMap<>();

    static {
        // Registration happens here rather than in the constructor because an enum constructor may
        // not touch a non-constant static field like BY_SKILL_ID. By the time this block runs,
        // every constant has been built in declaration order.
        for (DamageElement element : values()) {
            element.registerSkillId(element.tier1SkillId);
            element.registerSkillId(element.tier2SkillId);
            element.registerSkillId(element.tier3SkillId);
        }
    }

    private final String displayName;
    private final String tier1SkillId;
    private final String tier2SkillId;
    private final String tier3SkillId;

    DamageElement(String displayName,
                  String tier1SkillId,
                  String tier2SkillId,
                  String tier3SkillId,
                  boolean unused) {
        this.displayName = displayName;
        this.tier1SkillId = tier1SkillId;
        this.tier2SkillId = tier2SkillId;
        this.tier3SkillId = tier3SkillId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTier1SkillId() {
        return tier1SkillId;
    }

    public String getTier2SkillId() {
        return tier2SkillId;
    }

    public String getTier3SkillId() {
        return tier3SkillId;
    }

    /**
     * True only for PARALYSIS, PETRIFICATION, ACID, ROT and EXHAUSTION, so it does not follow the
     * declaration groups: POISON, FEAR and STATUS_CONDITION return false here.
     */
    public boolean isStatusCondition() {
        return switch (this) {
            case PARALYSIS, PETRIFICATION, ACID, ROT, EXHAUSTION -> true;
            default -> false;
        };
    }

    /**
     * True only for the six constants in the physical group; HEAVY and PAIN return false.
     */
    public boolean isPhysical() {
        return switch (this) {
            case DESTRUCTION, CUTTING, PIERCING, IMPACT, SHOCK, PHYSICAL -> true;
            default -> false;
        };
    }

    /**
     * Covers 13 constants. The three predicates are disjoint, and STATUS_CONDITION, FAINT, FEAR,
     * PAIN and UNKNOWN fall in none of them.
     */
    public boolean isMagical() {
        return switch (this) {
            case FIRE, WIND, WATER, ICE, EARTH, LIGHTNING,
                 POISON, HEAVY, HERESY, LIGHT, DARK, SPACE, CURSE -> true;
            default -> false;
        };
    }

    public static DamageElement fromSkillId(String skillId) {
        // The null check must come before normalize, which would fail on null. A blank id such as
        // "  " passes this check, normalizes to "", finds no key and yields UNKNOWN.
        if (skillId == null || skillId.isEmpty()) {
            return UNKNOWN;
        }
        // Lookups are case and whitespace insensitive. For example, " Flame_Resistance "
        // normalizes to "flame_resistance" and returns FIRE.
        return BY_SKILL_ID.getOrDefault(normalize(skillId), UNKNOWN);
    }

    public static DamageElement from(DamageSource source) {
        // A null source or an empty id gives UNKNOWN rather than an exception.
        if (source == null) {
            return UNKNOWN;
        }

        String msgId = source.m_19385_();
        if (msgId == null || msgId.isEmpty()) {
            return UNKNOWN;
        }

        // The substring checks run before the exact switch below, and the first match wins. For
        // example, "aldeto.poison_cloud" gives POISON.
        String normalized = normalize(msgId);
        if (normalized.contains("aldeto.poison") || normalized.equals("poison")) {
            return POISON;
        }
        if (normalized.contains("aldeto.acid") || normalized.equals("acid")) {
            return ACID;
        }
        if (normalized.contains("aldeto.rot") || normalized.equals("rot")) {
            return ROT;
        }
        if (normalized.contains("aldeto.heresy") || normalized.equals("heresy")) {
            return HERESY;
        }
        if (normalized.contains("aldeto.water") || normalized.equals("water")) {
            return WATER;
        }
        if (normalized.contains("aldeto.earth") || normalized.equals("earth")) {
            return EARTH;
        }
        // Because of the check order, "aldeto.lightning_fire" returns LIGHTNING here before the
        // fire check can see it.
        if (normalized.contains("aldeto.lightning") || normalized.equals("lightning")) {
            return LIGHTNING;
        }
        // Any id containing "fire" anywhere, except "fireworks", returns FIRE at this step, so the
        // switch below is reached only by "fireworks" and ids without that substring.
        if (normalized.contains("aldeto.fire") || normalized.equals("fire") || (normalized.contains("fire") && !normalized.equals("fireworks"))) {
            return FIRE;
        }

        // Only ids that survived every check above land here. Examples: "lava", "hotfloor" and
        // "magma" give FIRE, "drown" gives WATER, "fall" gives IMPACT, "explosion" and "fireworks"
        // give DESTRUCTION, "sleep" gives EXHAUSTION, and "lightningbolt" gives LIGHTNING because
        // it is not exactly "lightning" and lacks the "aldeto." prefix.
        return switch (normalized) {
            case "onfire", "infire", "lava", "hotfloor", "campfire", "fireball", "magma", "unattributed_fireball" -> FIRE;
            case "drown", "water" -> WATER;
            case "freeze", "ice" -> ICE;
            case "wind" -> WIND;
            case "earth" -> EARTH;
            case "lightningbolt", "lightning" -> LIGHTNING;
            case "light" -> LIGHT;
            case "dark" -> DARK;
            case "heavy" -> HEAVY;
            case "heresy" -> HERESY;
            case "acid" -> ACID;
            case "rot" -> ROT;
            case "curse" -> CURSE;
            case "space" -> SPACE;
            case "destruction", "explosion", "fireworks" -> DESTRUCTION;
            case "impact", "fall" -> IMPACT;
            case "cutting" -> CUTTING;
            case "piercing" -> PIERCING;
            case "shock" -> SHOCK;
            case "physical" -> PHYSICAL;
            case "poison" -> POISON;
            case "paralysis" -> PARALYSIS;
            case "petrification" -> PETRIFICATION;
            case "exhaustion", "sleep" -> EXHAUSTION;
            case "status_condition" -> STATUS_CONDITION;
            case "faint" -> FAINT;
            case "fear" -> FEAR;
            case "pain" -> PAIN;
            case "fire" -> FIRE;
            default -> UNKNOWN;
        };
    }

    private void registerSkillId(String skillId) {
        // Null and empty tier ids are skipped. Keys go through the same normalize as lookups, so
        // stored and queried forms match.
        if (skillId != null && !skillId.isEmpty()) {
            BY_SKILL_ID.put(normalize(skillId), this);
        }
    }

    private static String normalize(String value) {
        // Locale.ROOT keeps lower-casing independent of the default locale, for example a Turkish
        // locale changing how 'I' lowers. The trim removes only leading and trailing whitespace.
        return value.toLowerCase(Locale.ROOT).trim();
    }
}
