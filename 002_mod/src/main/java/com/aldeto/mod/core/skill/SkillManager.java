/*
 * Keeps a static, id-keyed table of skill definitions, filled once by the static initializer from
 * impl classes, factory lists and data-only SimpleSkill entries, with resistance skills generated
 * per DamageElement tier at the end. Lookups normalize the name before reading the table. The
 * display, cost, category and icon helpers fall back to fixed defaults for unknown names.
 * canLearnSkill decides whether a skill may be learned given what the player already holds.
 * removeLowerTierResistanceSkills and checkFamilyConsolidation take away superseded tiers and turn
 * their levels into bonus EXP for the higher skill, while grantReincarnationBonus hands out a
 * starting skill, skill points and one pooled skill.
 */
package com.aldeto.mod.core.skill;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.skill.impl.enhancement.EnhancementSkills;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * SkillManager class - central skill registry:
 * - Skill registry (ID, cost, description, display name)
 * - Skill implementations are in individual classes within the impl packages
 */
public class SkillManager {

    /**
     * Registry of all skills
     */
    private static final Map<String, Skill> REGISTRY = new HashMap<>();
    
    /**
     * Set of skill IDs (lowercase) for unique skills.
     * This includes:
     * - Ruler skills
     * - Glitched Ruler
     */
    private static final Set<String> UNIQUE_SKILLS = new LinkedHashSet<>();
    
    /**
     * Set of ruler skill IDs (lowercase)
     */
    private static final Set<String> RULER_SKILLS = new HashSet<>(Arrays.asList(
        "pride", "envy", "wrath", "sloth", "greed", "gluttony", "lust",
        "mercy", "charity", "temperance", "chastity", "humility", "diligence", "perseverance",
        "wisdom"
    ));

    /**
     * Checks if a skill ID is a ruler skill.
     */
    public static boolean isRulerSkill(String name) {
        // Exact, case-sensitive membership test against the fifteen lowercase ids in RULER_SKILLS
        // with no normalization, so "pride" returns true while "Pride" returns false.
        return RULER_SKILLS.contains(name);
    }

    /**
     * Tier 1 cost for every resistance element except STATUS_CONDITION and PHYSICAL, which take
     * SHARED_STATUS_TIER1_COST instead; registerResistanceSkills passes it as the base cost that
     * getCost later reports.
     */
    private static final int RESISTANCE_TIER1_COST = 100;
    /**
     * These two and the shared tier 2 and tier 3 constants all hold -1, so the family check in
     * registerResistanceSkills yields the same value on either branch for tiers 2 and 3.
     */
    private static final int RESISTANCE_TIER2_COST = -1;
    private static final int RESISTANCE_TIER3_COST = -1;
    
    // Shared skill costs for STATUS_CONDITION and PHYSICAL families
    private static final int SHARED_STATUS_TIER1_COST = 500;
    /**
     * Read only by registerResistanceSkills, for the STATUS_CONDITION and PHYSICAL elements at
     * tiers 2 and 3.
     */
    private static final int SHARED_STATUS_TIER2_COST = -1;
    private static final int SHARED_STATUS_TIER3_COST = -1;

    /**
     * Static initialization block - registers all skills
     */
    static {

// ─── Passive (Perception / Detection) ──────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.perception.AppraisalSkill());
        // Entries are keyed by each skill's getId. A later register call with an id already
        // present replaces the earlier entry, whereas registerResistanceSkills, run near the end
        // of this block, skips ids already present, so a class registered here under a resistance
        // id keeps its own definition.
        register(new com.aldeto.mod.core.skill.impl.passive.NightVisionSkill());

// ─── Enchantment ───────────────────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.active.PoisonClawSkill());
        register(new com.aldeto.mod.core.skill.impl.active.PoisonFangSkill());
        register(new com.aldeto.mod.core.skill.impl.active.PoisonStingSkill());

// ─── Active (Web) ───────────────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.active.SpiderThreadSkill());

// ─── Attack → Magic ───────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.attack.MagicPowerAttackSkill());
        register(new com.aldeto.mod.core.skill.impl.attack.MagicPowerSuperAttackSkill());
        // Each instance returned by ElementalAttackSkills.createAll is registered under its own
        // getId; if two report the same id only the later one stays in the table.
        for (com.aldeto.mod.core.skill.impl.attack.ElementalAttackSkill skill :
                com.aldeto.mod.core.skill.impl.attack.ElementalAttackSkills.createAll()) {
            register(skill);
        }
        // The collection from Tier2ElementalAttackSkills.getAll is iterated once, during class
        // initialization, so instances added to it afterwards do not reach the registry.
        for (com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkill skill :
                com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkills.getAll()) {
            register(skill);
        }

// ─── Stat → Movement ───────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.stat.RunningSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.AccelerationSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.SkandaSkill());

// ─── Stat → Recovery ───────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.stat.HpAutoRecoverySkill());
        register(new com.aldeto.mod.core.skill.impl.stat.HpRapidRecoverySkill());
        register(new com.aldeto.mod.core.skill.impl.stat.HpUltraFastRecoverySkill());
        register(new com.aldeto.mod.core.skill.impl.stat.MpRecoverySpeedSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.MpRapidRecoverySkill());
        register(new com.aldeto.mod.core.skill.impl.stat.SpRecoverySpeedSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.SpRapidRecoverySkill());

// ─── Stat → MP ────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.stat.MpLessenedConsumptionSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.MpMinimizedConsumptionSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.MagicMassSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.MagicHoardSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.UltimateMagicSkill());

// ─── Perception → Magic ──────────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.perception.MagicPowerPerceptionSkill());
        register(new com.aldeto.mod.core.skill.impl.magic.MagicPowerOperationSkill());
        register(new com.aldeto.mod.core.skill.impl.magic.PreciseMagicPowerOperationSkill());
        register(new com.aldeto.mod.core.skill.impl.magic.SpatialMagicSkill());
        register(new com.aldeto.mod.core.skill.impl.magic.EarthMagicSkill());
        register(new com.aldeto.mod.core.skill.impl.magic.ShadowMagicSkill());
        register(new com.aldeto.mod.core.skill.impl.magic.DarkMagicSkill());
        register(new com.aldeto.mod.core.skill.impl.magic.BlackMagicSkill());
        register(new com.aldeto.mod.core.skill.impl.magic.TerrainMagicSkill());
        register(new com.aldeto.mod.core.skill.impl.magic.SeismicMagicSkill());
        register(new com.aldeto.mod.core.skill.impl.magic.HealingMagicSkill());

// ─── Stat → Durability ────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.passive.StealthSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.CamouflageSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.ConcealmentSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.HeatlessSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.SwimSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.HoldBackSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.HighSpeedSwimmingSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.TasteEnhancementSkill());
        // One class backs three registry entries; each instance carries its own id and display
        // name, so the three tiers are looked up separately.
        register(new com.aldeto.mod.core.skill.impl.passive.OreBodySkill(1, "ore_body", "Ore Body", 10, 10, 10, true));
        register(new com.aldeto.mod.core.skill.impl.passive.OreBodySkill(2, "steel_body", "Steel Body", 25, 25, 10, true));
        register(new com.aldeto.mod.core.skill.impl.passive.OreBodySkill(3, "ultra_steel_body", "Ultra Steel Body", 100, 100, 10, false));
        // Same pattern as Ore Body: one class, three entries told apart by the id and display name
        // passed in.
        register(new com.aldeto.mod.core.skill.impl.passive.DragonScalesSkill(1, "dragon_scales", "Dragon Scales", 10, 10, 10, true));
        register(new com.aldeto.mod.core.skill.impl.passive.DragonScalesSkill(2, "imperial_scales", "Imperial Scales", 25, 25, 10, true));
        register(new com.aldeto.mod.core.skill.impl.passive.DragonScalesSkill(3, "divine_scales", "Divine Scales", 100, 100, 10, false));
        register(new com.aldeto.mod.core.skill.impl.passive.ShellSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.HardArmorSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.HeavyArmorSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.LifeSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.LongevitySkill());
        register(new com.aldeto.mod.core.skill.impl.stat.UltimateLifeSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.InstantaneousSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.InstantBodySkill());
        register(new com.aldeto.mod.core.skill.impl.stat.UltimateMovementSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.PersistentSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.EnduranceSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.FortuneSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.StrengthSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.HerculeanStrengthSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.FortitudeSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.SoliditySkill());
        register(new com.aldeto.mod.core.skill.impl.stat.SturdySkill());
        register(new com.aldeto.mod.core.skill.impl.stat.StrongholdSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.TechniqueUserSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.MonkSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.DevaSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.ProtectionSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.TalismanSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.SanctumSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.CelestialPowerSkill());
        register(new com.aldeto.mod.core.skill.impl.attack.EnergyAttackSkill());
        register(new com.aldeto.mod.core.skill.impl.attack.EnergySuperAttackSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.SpLessenedConsumptionSkill());
        register(new com.aldeto.mod.core.skill.impl.stat.SpMinimizedConsumptionSkill());

// ─── SkillEnhancement (Enhancement modifiers) ──────────────────────────────────────────────

        for (com.aldeto.mod.core.skill.Skill skill : com.aldeto.mod.core.skill.impl.enhancement.EnhancementSkills.createAll()) {
            // Enhancement skills are built by EnhancementSkills.createAll and registered in bulk
            // under each one's getId.
            register(skill);
        }

// ─── Stat → Longevity ──────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.passive.ImmortalitySkill());

        register(new com.aldeto.mod.core.skill.impl.passive.VisionExpansionSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.VisionEnhancementSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.EvasionSkill());
        register(new com.aldeto.mod.core.skill.impl.perception.MemorySkill());
        register(new com.aldeto.mod.core.skill.impl.perception.RecordSkill());
        register(new com.aldeto.mod.core.skill.impl.perception.HeatPerceptionSkill());
        register(new com.aldeto.mod.core.skill.impl.perception.PresencePerceptionSkill());
        register(new com.aldeto.mod.core.skill.impl.perception.SpacePerceptionSkill());
        register(new com.aldeto.mod.core.skill.impl.perception.MotionPerceptionSkill());
        register(new com.aldeto.mod.core.skill.impl.perception.TechniquePerceptionSkill());
        register(new com.aldeto.mod.core.skill.impl.perception.MaterialPerceptionSkill());
        register(new com.aldeto.mod.core.skill.impl.perception.ReactionPerceptionSkill());
        register(new com.aldeto.mod.core.skill.impl.perception.DangerPerceptionSkill());
        register(new com.aldeto.mod.core.skill.impl.perception.DetectionSkill());
        register(new com.aldeto.mod.core.skill.impl.perception.ConcentrationSkill());
        register(new com.aldeto.mod.core.skill.impl.perception.ThoughtAccelerationSkill());
        register(new com.aldeto.mod.core.skill.impl.perception.ThoughtSuperAccelerationSkill());
        register(new com.aldeto.mod.core.skill.impl.perception.ArithmeticProcessingSkill());
        register(new com.aldeto.mod.core.skill.impl.perception.HighSpeedProcessingSkill());
        register(new com.aldeto.mod.core.skill.impl.other.SkillEliminationSkill());

        register(new com.aldeto.mod.core.skill.impl.other.EarthWyrmSkill());
        register(new com.aldeto.mod.core.skill.impl.other.FireWyrmSkill());
        register(new com.aldeto.mod.core.skill.impl.other.EarthDragonSkill());
        register(new com.aldeto.mod.core.skill.impl.other.LightWyrmSkill());
        register(new com.aldeto.mod.core.skill.impl.other.HumanificationSkill());
        register(new com.aldeto.mod.core.skill.impl.other.EnmaSkill());
        register(new com.aldeto.mod.core.skill.impl.other.HeightOfOccultismSkill());
        register(new com.aldeto.mod.core.skill.impl.other.HadesSkill());
        register(new com.aldeto.mod.core.skill.impl.other.RevengeSkill());
        register(new com.aldeto.mod.core.skill.impl.other.AngerSkill());
        register(new com.aldeto.mod.core.skill.impl.other.RageSkill());
        register(new com.aldeto.mod.core.skill.impl.other.WrathSkill());
        register(new com.aldeto.mod.core.skill.impl.other.DesireSkill());
        register(new com.aldeto.mod.core.skill.impl.other.DignitySkill());
        register(new com.aldeto.mod.core.skill.impl.other.PrideSkill());
        register(new com.aldeto.mod.core.skill.impl.other.WisdomSkill());
        register(new com.aldeto.mod.core.skill.impl.other.WeaponCreationSkill());
        register(new com.aldeto.mod.core.skill.impl.other.WondrousWeaponCreationSkill());
        register(new com.aldeto.mod.core.skill.impl.other.DemonLordSkill());
        register(new com.aldeto.mod.core.skill.impl.other.HeroSkill());
        register(new com.aldeto.mod.core.skill.impl.other.GreatDemonLordSkill());
        register(new com.aldeto.mod.core.skill.impl.other.GreatHeroSkill());

// ─── Magic → Passive ────────────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.passive.FlightSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.HighSpeedFlightSkill());

// ─── Stat → Passive ──────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.passive.AuditoryEnhancementSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.AuditoryExpansionSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.SilenceSkill());

// ─── Other ───────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.passive.OdorlessSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.OlfactoryEnhancementSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.IntimidationSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.TyrantSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.EmperorSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.TactileEnhancementSkill());

// ─── Social ──────────────────────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.leadership.CooperationSkill());
        register(new com.aldeto.mod.core.skill.impl.leadership.LeadershipSkill());
        register(new com.aldeto.mod.core.skill.impl.leadership.CreatureTrainingSkill());

// ─── Synthesis ──────────────────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.active.PoisonSynthesisSkill());
        register(new com.aldeto.mod.core.skill.impl.active.MedicineSynthesisSkill());
        register(new com.aldeto.mod.core.skill.impl.active.ExpelSkill());

// ─── Maneuvering ─────────────────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.active.TelescopicSightSkill());
        register(new com.aldeto.mod.core.skill.impl.active.SpatialManeuveringSkill());
        register(new com.aldeto.mod.core.skill.impl.active.DimensionalManeuveringSkill());

// ─── Warfare ──────────────────────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.active.MagicWarfareSkill());
        register(new com.aldeto.mod.core.skill.impl.active.MagicDivinitySkill());
        register(new com.aldeto.mod.core.skill.impl.active.MentalWarfareSkill());
        register(new com.aldeto.mod.core.skill.impl.active.BattleDivinitySkill());

// ─── Passive ─────────────────────────────────────────────────────────────────────

        register(new SimpleSkill("n_i_w", "n%I=W", SkillType.PASSIVE, -1,
                "A mysterious skill that the reincarnation from Earth holds", 0, false, 1, false));
        // Registered with category "Other", max level 10 and no evolution; its -1 base cost is
        // reported as is by getCost.
        register(new SimpleSkill("taboo", "Taboo", SkillType.PASSIVE, -1,
                "A skill given to those who commit a taboo. Must never be raised.", 0, false, 10, false, "Other"));
        // Condition lines are display text stored on the SimpleSkill and returned by
        // getNaturalLearningConditions; nothing in this class evaluates them.
        java.util.List<String> painMitigationConditions = java.util.List.of(
            "Naturally learned through combat:",
            "Take 100 damage to learn"
        );
        // Listing both higher tiers in the evolution chain lets canLearnSkill refuse Pain
        // Mitigation once either is held, alongside the explicit pain-chain checks there.
        register(new SimpleSkill("pain_mitigation", "Pain Mitigation", SkillType.PASSIVE, 100,
                "Reduces the screen shake when taking damage by a small amount.", 0, false, 10, true, "Resistance", painMitigationConditions,
                java.util.List.of("pain_super_mitigation", "suffering_nullification")));
        java.util.List<String> painSuperMitigationConditions = java.util.List.of(
            "Skill evolution from Pain Mitigation:",
            "Reach LV. 10 with 100% EXP on Pain Mitigation"
        );
        // The middle tier names only Suffering Nullification as its evolution, so canLearnSkill
        // blocks it once that final tier is held; learning it makes
        // removeLowerTierResistanceSkills drop Pain Mitigation.
        register(new SimpleSkill("pain_super_mitigation", "Pain Super-Mitigation", SkillType.PASSIVE, -1,
                "Reduces the screen shake when taking damage by a large amount.", 0, false, 10, true, "Resistance", painSuperMitigationConditions,
                java.util.List.of("suffering_nullification")));
        java.util.List<String> sufferingNullificationConditions = java.util.List.of(
            "Skill evolution from Pain Super-Mitigation:",
            "Reach LV. 10 with 100% EXP on Pain Super-Mitigation"
        );
        // The final tier has max level 1, cannot evolve and has an empty chain; learning it makes
        // removeLowerTierResistanceSkills remove both lower pain tiers.
        register(new SimpleSkill("suffering_nullification", "Suffering Nullification", SkillType.PASSIVE, -1,
                "Completely removes the screen shake when taking damage.", 0, false, 1, false, "Resistance", sufferingNullificationConditions,
                java.util.List.of()));

        register(new com.aldeto.mod.core.skill.impl.passive.HitSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.ProbabilityCorrectionSkill());
        register(new com.aldeto.mod.core.skill.impl.passive.ProbabilitySuperCorrectionSkill());

// ─── Throwing Skills ─────────────────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.passive.ThrowSkill());

        // UNIQUE_SKILLS below receives the literal "glitched_ruler", not this instance's getId, so
        // isUniqueSkill matches only that exact string.
        register(new com.aldeto.mod.core.skill.impl.other.GlitchedRulerSkill());

// ─── Sloth Skill (Special) ─────────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.other.SnatchSkill());
        register(new com.aldeto.mod.core.skill.impl.other.UsurpSkill());

// ─── Greed Skill (Special) ─────────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.other.GreedSkill());

// ─── Gluttony Skills ─────────────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.other.OvereatingSkill());
        register(new com.aldeto.mod.core.skill.impl.other.SatiationSkill());
        register(new com.aldeto.mod.core.skill.impl.other.GluttonySkill());

// ─── Diligence Skills ────────────────────────────────────────────────────────────────

        register(new com.aldeto.mod.core.skill.impl.other.SelfRestraintSkill());
        register(new com.aldeto.mod.core.skill.impl.other.AsceticismSkill());
        register(new com.aldeto.mod.core.skill.impl.other.TemperanceSkill());

        // Register resistance skills from DamageElement enum
        registerResistanceSkills();

        // Ruler skills are unique skills
        UNIQUE_SKILLS.addAll(RULER_SKILLS);

        // Glitched Ruler is also a unique skill
        UNIQUE_SKILLS.add("glitched_ruler");

        // Reincarnation bonus skill pool (one of these is randomly granted)
        REINCARNATION_SKILLS = java.util.Arrays.asList("skanda", "weapon_creation", "emperor");
    }

    /**
     * All skills available as reincarnation bonus pick.
     */
    public static final java.util.List<String> REINCARNATION_SKILLS;

    /**
     * Grants the reincarnation bonus to a player (if gamerule is enabled).
     * Grants: n%I=W skill + 100-10000 random SP + 1 random special skill from the pool.
     */
    public static void grantReincarnationBonus(net.minecraft.server.level.ServerPlayer player, PlayerSpiderData data) {
        // Check gamerule
        if (!player.m_9236_().m_46469_().m_46207_(com.aldeto.mod.core.ModGameRules.GRANT_REINCARNATION_BONUS)) {
            // With the game rule off the method returns before any skill or skill point is
            // granted, so the call changes nothing.
            return;
        }

        // Grant n%I=W
        java.lang.String niwId = "n_i_w";
        // A player who already holds n_i_w gets neither another copy at level 1 nor the
        // acquisition message, since both sit inside this guard.
        if (!data.hasSkill(niwId)) {
            data.addSkill(niwId, 1);
            player.m_213846_(net.minecraft.network.chat.Component.m_237113_("Acquired [")
                    .m_7220_(net.minecraft.network.chat.Component.m_237113_("n%I=W").m_130940_(net.minecraft.ChatFormatting.YELLOW))
                    .m_7220_(net.minecraft.network.chat.Component.m_237113_("]!")));
        }

        // Grant 100-10000 SP
        int bonusSP = 100 + player.m_217043_().m_188503_(9901);
        // The bonus is added on top of existing points and, unlike the two skill grants, has no
        // guard, so every call that passes the game rule check adds another bonus.
        data.setSkillPoints(data.getSkillPoints() + bonusSP);
        player.m_213846_(net.minecraft.network.chat.Component.m_237113_("Acquired reincarnation bonus: §d" + bonusSP + " §fSkill Points!")
                .m_130940_(net.minecraft.ChatFormatting.WHITE));

        // Grant 1 random special skill from the pool
        java.util.List<java.lang.String> pool = REINCARNATION_SKILLS;
        // Guards the random pick against an empty pool; REINCARNATION_SKILLS is set to three ids
        // in the static block, so as the list stands the guard passes.
        if (!pool.isEmpty()) {
            java.lang.String randomSkill = pool.get(player.m_9236_().f_46441_.m_188503_(pool.size()));
            // If the picked id is already held nothing is granted and no other entry is tried, so
            // the call can end without a new pooled skill.
            if (!data.hasSkill(randomSkill)) {
                data.addSkill(randomSkill, 1);
                // The name shown comes from getDisplayName, which falls back to the raw id when
                // the pick is not registered.
                player.m_213846_(net.minecraft.network.chat.Component.m_237113_("Acquired reincarnation skill [")
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(getDisplayName(randomSkill)).m_130940_(net.minecraft.ChatFormatting.YELLOW))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("]!")));
            }
        }
    }

    /**
     * Keys by getId as reported; HashMap.put overwrites, so registering an id a second time
     * replaces the earlier skill without any warning.
     */
    private static void register(Skill skill) {
        REGISTRY.put(skill.getId(), skill);
    }

    /**
     * Registers resistance skills from DamageElement enum.
     * STATUS_CONDITION and PHYSICAL use the shared costs.
     */
    private static void registerResistanceSkills() {
        // UNKNOWN is skipped; canLearnSkill and removeLowerTierResistanceSkills likewise treat a
        // fromSkillId result of UNKNOWN as not a resistance skill. For POISON the tier 1 cost is
        // 100, for PHYSICAL it is 500.
        for (DamageElement element : DamageElement.values()) {
            if (element == DamageElement.UNKNOWN) continue;
            
            // Determine skill costs (use shared costs for STATUS_CONDITION and PHYSICAL)
            int tier1Cost = (element == DamageElement.STATUS_CONDITION || element == DamageElement.PHYSICAL) 
                ? SHARED_STATUS_TIER1_COST : RESISTANCE_TIER1_COST;
            
            // Build Tier 1 evolution chain (Tier 2 and Tier 3 if they exist)
            List<String> tier1Evolution = new ArrayList<>();
            // Tier 1's chain lists every higher tier that exists, so canLearnSkill's
            // evolution-chain check refuses tier 1 once tier 2 or tier 3 is held. With ids for all
            // three tiers the chain is [tier2, tier3]; null or empty ids are left out.
            if (element.getTier2SkillId() != null && !element.getTier2SkillId().isEmpty()) {
                tier1Evolution.add(element.getTier2SkillId());
            }
            if (element.getTier3SkillId() != null && !element.getTier3SkillId().isEmpty()) {
                tier1Evolution.add(element.getTier3SkillId());
            }
            
            // Register Tier 1 resistance skill with element name and tier (Tier 1 is multi-level, so it can evolve)
            registerResistanceSkill(element.getTier1SkillId(), 10, tier1Cost,
                    "Resistance to " + element.getDisplayName().toLowerCase() + " damage.", true, 1, element.getDisplayName(),
                    tier1Evolution);
            
            // Register Tier 2 if it exists
            if (element.getTier2SkillId() != null && !element.getTier2SkillId().isEmpty()) {
                // Tier 2 gets max level 10 and may evolve; its chain holds only tier 3, or is
                // empty when the element has no tier 3.
                int tier2Cost = (element == DamageElement.STATUS_CONDITION || element == DamageElement.PHYSICAL)
                    ? SHARED_STATUS_TIER2_COST : RESISTANCE_TIER2_COST;
                // Tier 2 (Super-Resistance) can evolve directly to Tier 3 (Nullification)
                List<String> tier2Evolution = element.getTier3SkillId() != null && !element.getTier3SkillId().isEmpty() 
                    ? java.util.List.of(element.getTier3SkillId()) : java.util.List.of();
                registerResistanceSkill(element.getTier2SkillId(), 10, tier2Cost,
                        "Stronger resistance to " + element.getDisplayName().toLowerCase() + " damage.", true, 2, element.getDisplayName(),
                        tier2Evolution);
            }
            
            // Register Tier 3 if it exists
            if (element.getTier3SkillId() != null && !element.getTier3SkillId().isEmpty()) {
                // Tier 3 is registered with max level 1, canEvolve false and an empty chain; with
                // the constants above its cost is -1 on either branch.
                int tier3Cost = (element == DamageElement.STATUS_CONDITION || element == DamageElement.PHYSICAL)
                    ? SHARED_STATUS_TIER3_COST : RESISTANCE_TIER3_COST;
                // Tier 3 (Nullification) is final, cannot evolve further
                registerResistanceSkill(element.getTier3SkillId(), 1, tier3Cost,
                        "Nullifies " + element.getDisplayName().toLowerCase() + " damage.", false, 3, element.getDisplayName(),
                        java.util.List.of());
            }
        }
    }

    /**
     * Helper method to register a tier 1 resistance skill without element name.
     */
    private static void registerResistanceSkill(String skillId, int maxLevel, int baseCost, String description,
                                                 boolean canEvolve) {
        // Fills the missing arguments with tier 1, no element name and an empty chain. Without an
        // element name the full overload builds no learning conditions, so the skill ends with an
        // empty condition list.
        registerResistanceSkill(skillId, maxLevel, baseCost, description, canEvolve, 1, null, java.util.List.of());
    }

    /**
     * Helper method to register a resistance skill with tier.
     */
    private static void registerResistanceSkill(String skillId, int maxLevel, int baseCost, String description,
                                                 boolean canEvolve, int tier) {
        // Lets the caller choose the tier but keeps the element name null, so a tier 2 skill made
        // this way still gets the custom EXP values while its getBehavior falls back to the
        // generic text.
        registerResistanceSkill(skillId, maxLevel, baseCost, description, canEvolve, tier, null, java.util.List.of());
    }

    /**
     * Helper method to register a resistance skill with custom max level, element name, and tier.
     */
    private static void registerResistanceSkill(String skillId, int maxLevel, int baseCost, String description,
                                                 boolean canEvolve, int tier, String elementName) {
        // Adds the element name, which enables the generated learning conditions and the
        // tier-specific getBehavior text, but leaves the evolution chain empty.
        registerResistanceSkill(skillId, maxLevel, baseCost, description, canEvolve, tier, elementName, java.util.List.of());
    }

    /**
     * Helper method to register a resistance skill with custom max level, element name, tier and evolution chain.
     */
    private static void registerResistanceSkill(String skillId, int maxLevel, int baseCost, String description,
                                                 boolean canEvolve, int tier, String elementName,
                                                 java.util.List<String> evolutionChain) {
        // Only register if not already registered
        if (skillId != null && !skillId.isEmpty() && !REGISTRY.containsKey(skillId)) {
            // The display name is derived from the id, and the registered id is derived back from
            // that name; an id such as "poison_resistance" becomes "Poison Resistance" and then
            // "poison_resistance" again, so the containsKey check and the stored key agree for ids
            // made of lowercase letters, digits and single underscores.
            String name = toDisplayName(skillId);
            // Stays null when no element name is given or the tier is outside 1 to 3; the
            // non-tier-2 registration below then substitutes an empty list.
            java.util.List<String> naturalConditions = null;
            
            // Build natural learning conditions based on element and tier
            if (elementName != null) {
                if (tier == 1) {
                    // Tier 1 conditions - Pain uses low health instead of damage taken
                    if (elementName.equals("Pain")) {
                        // Only the element whose display name is exactly "Pain" gets the
                        // low-health text; every other tier 1 element gets the damage-taken text
                        // with its lowercased name.
                        naturalConditions = java.util.List.of(
                            "Naturally learned by enduring low health:",
                            "Have HP reduced below 30% 15 times"
                        );
                    } else {
                        // Default damage-based conditions
                        naturalConditions = java.util.List.of(
                            "Naturally learned by taking " + elementName.toLowerCase() + " damage:",
                            "Take damage equal to 20% of your max health"
                        );
                    }
                } else if (tier == 2) {
                    // Tier 2 evolution
                    naturalConditions = java.util.List.of(
                        "Skill evolution from Tier 1:",
                        "Reach LV. 10 with 100% EXP on Tier 1 resistance"
                    );
                } else if (tier == 3) {
                    // Tier 3 evolution
                    naturalConditions = java.util.List.of(
                        "Skill evolution from Tier 2:",
                        "Reach LV. 10 with 100% EXP on Tier 2 resistance"
                    );
                }
            }
            
            // Tier 2 uses its own EXP curve values
            if (tier == 2) {
                // Tier 2 is matched before the null check, so it always gets the 80, 1.42, 1.1,
                // 1.0 values even when naturalConditions is null; SimpleSkill's
                // getNaturalLearningConditions then reports an empty list.
                register(new SimpleSkill(name.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(Locale.ROOT), name, SkillType.PASSIVE, 
                        baseCost, description, 0, false, maxLevel, canEvolve, "Resistance",
                        80.0f, 1.42f, 1.1f, 1.0f, naturalConditions, evolutionChain, elementName, tier));
            } else if (naturalConditions != null) {
                // The two remaining branches differ only in passing the built conditions or an
                // empty list.
                register(new SimpleSkill(name.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(Locale.ROOT), name, SkillType.PASSIVE, 
                        baseCost, description, 0, false, maxLevel, canEvolve, "Resistance", naturalConditions, evolutionChain, elementName, tier));
            } else {
                // No natural learning conditions
                register(new SimpleSkill(name.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(Locale.ROOT), name, SkillType.PASSIVE, 
                        baseCost, description, 0, false, maxLevel, canEvolve, "Resistance", java.util.List.of(), evolutionChain, elementName, tier));
            }
        }
    }

    /**
     * Converts skill ID to display name (e.g., "poison_resistance" -> "Poison Resistance")
     * 
     * @param skillId The skill ID in lowercase with underscores
     * @return The formatted display name
     */
    private static String toDisplayName(String skillId) {
        // Lowercases, turns underscores into spaces, trims and splits on whitespace runs, so
        // "poison__resistance_" yields the parts "poison" and "resistance" and returns "Poison
        // Resistance"; the id later derived from that name is "poison_resistance".
        String[] parts = skillId.toLowerCase().replace('_', ' ').trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            // Splitting an empty string returns one empty part, which this skip keeps from
            // reaching charAt(0).
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(p.charAt(0)));
            if (p.length() > 1) sb.append(p.substring(1));
        }
        return sb.toString();
    }

    /**
     * Null or empty names give an empty Optional without touching the map. Otherwise the name is
     * lowercased and spaces and hyphens become underscores, so "Poison Resistance" and
     * "poison-resistance" both look up "poison_resistance".
     */
    public static Optional<Skill> getSkill(String name) {
        if (name == null || name.isEmpty()) {
            return Optional.empty();
        }
        // Normalize name (convert spaces and hyphens to underscores, lowercase)
        String normalized = name.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        return Optional.ofNullable(REGISTRY.get(normalized));
    }

    /**
     * Unknown or null names report SkillType.ACTIVE, so this result alone cannot tell an
     * unregistered name from a registered active skill.
     */
    public static SkillType getType(String name) {
        return getSkill(name).map(Skill::getType).orElse(SkillType.ACTIVE);
    }

    /**
     * Returns the base cost for a skill.
     * @param name Skill identifier
     * @param raceId Race identifier (unused)
     * @return Base cost of the skill, or 1000 if the skill is unknown
     */
    public static int getCost(String name, String raceId) {
        // Resolves through getSkill, so "Poison Resistance" and "poison_resistance" give the same
        // cost.
        Skill skill = getSkill(name).orElse(null);
        int base = skill != null ? skill.getBaseCost() : 1000;
        return base;
    }

    /**
     * Checks run in a fixed order and the first match returns false: evolution chain, pain tiers,
     * Status Condition enhancement rules, then the resistance tiers of the element from
     * DamageElement.fromSkillId. A name that passes all of them, including one tied to no element,
     * returns true, and null or empty names or null data also return true.
     */
    public static boolean canLearnSkill(String skillName, PlayerSpiderData data) {
        if (skillName == null || skillName.isEmpty() || data == null) return true;

        // Normalize skill name for consistent comparison
        String normSkill = skillName.toLowerCase().replace(' ', '_');

        // Check evolution chain first (works for all skills)
        Skill skill = getSkill(skillName).orElse(null);
        // Uses the registered definition's chain: holding any listed higher skill blocks learning,
        // so a tier 1 resistance with chain [tier2, tier3] is refused once either is held.
        if (skill != null) {
            for (String evolvedSkillId : skill.getEvolutionChain()) {
                if (data.hasSkill(evolvedSkillId)) {
                    return false; // Cannot learn this skill - already evolved into higher tier
                }
            }
        }

        // Pain mitigation chain
        if ("pain_mitigation".equals(normSkill)) {
            // normSkill lowercases and turns spaces into underscores, so "Pain Mitigation" reaches
            // this branch too; both the underscored ids and the spaced forms of the higher tiers
            // are checked.
            if (data.hasSkill("pain_super_mitigation") || data.hasSkill("suffering_nullification")
                    || data.hasSkill("pain super-mitigation") || data.hasSkill("suffering nullification")) {
                return false;
            }
        }
        if ("pain_super_mitigation".equals(normSkill)) {
            if (data.hasSkill("suffering_nullification") || data.hasSkill("suffering nullification")) {
                return false;
            }
        }

        // Status Condition consolidation: block lower-tier self skills
        String scSuperId = EnhancementSkills.getTier2Id(com.aldeto.mod.core.logic.DamageElement.STATUS_CONDITION);
        // The Status Condition tier 2 enhancement is always refused here; like the other
        // enhancement checks it compares the name exactly as passed, not normSkill.
        if (scSuperId != null && skillName.equals(scSuperId)) {
            return false; // cannot be learned directly
        }
        String scEnhId = EnhancementSkills.getTier1Id(com.aldeto.mod.core.logic.DamageElement.STATUS_CONDITION);
        // The Status Condition tier 1 enhancement is refused once its tier 2 is held, or once the
        // tier 2 enhancement of any of POISON, PARALYSIS, PETRIFICATION or EXHAUSTION is held.
        if (scEnhId != null && skillName.equals(scEnhId)) {
            if (scSuperId != null && data.hasSkill(scSuperId)) return false;
            for (com.aldeto.mod.core.logic.DamageElement family : new com.aldeto.mod.core.logic.DamageElement[]{
                    com.aldeto.mod.core.logic.DamageElement.POISON,
                    com.aldeto.mod.core.logic.DamageElement.PARALYSIS,
                    com.aldeto.mod.core.logic.DamageElement.PETRIFICATION,
                    com.aldeto.mod.core.logic.DamageElement.EXHAUSTION}) {
                String familyT2 = EnhancementSkills.getTier2Id(family);
                if (familyT2 != null && data.hasSkill(familyT2)) return false;
            }
        }
        // For any other enhancement EnhancementSkills counts in the Status Condition family,
        // holding either Status Condition enhancement blocks learning it.
        if (EnhancementSkills.isStatusConditionFamilyEnhancement(skillName)) {
            if (skillName.equals(scEnhId) || skillName.equals(scSuperId)) {
                // the Status Condition enhancements themselves are handled above
            } else {
                if (scEnhId != null && data.hasSkill(scEnhId)) return false;
                if (scSuperId != null && data.hasSkill(scSuperId)) return false;
            }
        }

        // From here only resistance names matter; a name that fromSkillId maps to UNKNOWN is
        // allowed.
        DamageElement element = DamageElement.fromSkillId(skillName);
        if (element == DamageElement.UNKNOWN) return true;

        // tier2 and tier3 may be null or empty for elements without those tiers, hence the null
        // and isEmpty checks before their own-element hasSkill calls.
        String tier1 = element.getTier1SkillId();
        String tier2 = element.getTier2SkillId();
        String tier3 = element.getTier3SkillId();

        // Cannot raise Tier 1 resistance if higher tiers exist in same family
        if (skillName.equals(tier1)) {
            // Check if own tier2/tier3 exists
            if ((tier2 != null && !tier2.isEmpty() && data.hasSkill(tier2)) ||
                (tier3 != null && !tier3.isEmpty() && data.hasSkill(tier3))) {
                // Tier 1 is refused if this element's own tier 2 or tier 3 is held.
                return false;
            }
            // Check cross-element family: STA block
            if (isSharedStatusFamily(element) && (data.hasSkill(DamageElement.STATUS_CONDITION.getTier2SkillId())
                    || data.hasSkill(DamageElement.STATUS_CONDITION.getTier3SkillId()))) {
                // Family-wide block: for POISON, PARALYSIS, PETRIFICATION, EXHAUSTION and
                // STATUS_CONDITION itself, holding STATUS_CONDITION tier 2 or tier 3 refuses tier
                // 1, so a player with STATUS_CONDITION tier 2 cannot learn POISON tier 1.
                return false;
            }
            // Check cross-element family: PHY block
            if (isSharedPhysicalFamily(element) && (data.hasSkill(DamageElement.PHYSICAL.getTier2SkillId())
                    || data.hasSkill(DamageElement.PHYSICAL.getTier3SkillId()))) {
                // Same rule for DESTRUCTION, IMPACT, CUTTING, PIERCING, SHOCK and PHYSICAL against
                // PHYSICAL tier 2 or tier 3.
                return false;
            }
        }

        // Cannot raise Tier 2 resistance if Tier 3 exists in same family
        if (skillName.equals(tier2)) {
            // Tier 2 is refused only by a tier 3: the element's own, or the family parent's
            // STATUS_CONDITION or PHYSICAL tier 3.
            if (tier3 != null && !tier3.isEmpty() && data.hasSkill(tier3)) {
                return false;
            }
            // Check cross-element family: STA Tier 3 block
            if (isSharedStatusFamily(element) && data.hasSkill(DamageElement.STATUS_CONDITION.getTier3SkillId())) {
                return false;
            }
            // Check cross-element family: PHY Tier 3 block
            if (isSharedPhysicalFamily(element) && data.hasSkill(DamageElement.PHYSICAL.getTier3SkillId())) {
                return false;
            }
        }

        // When learning a higher-tier skill, removeLowerTierResistanceSkills
        // removes the lower tiers in the same family and gives bonus EXP

        return true;
    }

    /**
     * Removes the lower tier resistance skills superseded by the given skill
     * and returns the bonus EXP absorbed from them.
     */
    public static int removeLowerTierResistanceSkills(com.aldeto.mod.core.evolution.PlayerSpiderData data, String skillName) {
        // Always computes bonus EXP; checkAndApplyConsolidation uses this overload.
        return removeLowerTierResistanceSkills(data, skillName, true);
    }

    /**
     * Removes the lower tier resistance skills superseded by the given skill
     * and returns the bonus EXP absorbed from them (if calculateBonusExp is set).
     */
    public static int removeLowerTierResistanceSkills(com.aldeto.mod.core.evolution.PlayerSpiderData data, String skillName, boolean calculateBonusExp) {
        // Null or empty names and null data return 0 without removing anything.
        if (skillName == null || skillName.isEmpty() || data == null) return 0;

        // Normalize skill name for consistent comparison
        String normSkill = skillName.toLowerCase().replace(' ', '_');

        // Pain Super-Mitigation consolidation: removes basic Pain Mitigation
        if ("pain_super_mitigation".equals(normSkill) || "pain_super-mitigation".equals(normSkill)) {
            // Pain tiers are handled before the element lookup and return 0, so no EXP is absorbed
            // from them; both the id and spaced forms are removed, and the hyphenated variant is
            // matched because normSkill keeps hyphens.
            data.removeSkill("pain_mitigation");
            data.removeSkill("pain mitigation");
            return 0;
        }
        // Suffering Nullification consolidation: removes both Pain Mitigation and Pain Super-Mitigation
        if ("suffering_nullification".equals(normSkill)) {
            data.removeSkill("pain_mitigation");
            data.removeSkill("pain mitigation");
            data.removeSkill("pain_super_mitigation");
            data.removeSkill("pain super-mitigation");
            return 0;
        }

        // Non-resistance names stop here with 0 and nothing removed.
        DamageElement element = DamageElement.fromSkillId(skillName);
        if (element == DamageElement.UNKNOWN) return 0;

        // bonusExp accumulates across the blocks below. Each calculateAbsorptionExp call runs
        // before the matching removeSkill because it returns 0 for a skill the player no longer
        // holds.
        int bonusExp = 0;
        String tier1 = element.getTier1SkillId();
        String tier2 = element.getTier2SkillId();
        String tier3 = element.getTier3SkillId();

        // Ignore level progress if learning Tier 3 directly
        boolean calculateExp = calculateBonusExp && !skillName.equals(tier3);

        // When learning a parent's Tier 1, remove Tier 1 from all elements in its shared family
        if (skillName.equals(tier1)) {
            // Learning a child's tier 1 removes nothing; only the two family parents consume lower
            // skills at tier 1. For STATUS_CONDITION tier 1, each of the four child tier 1 skills
            // is absorbed at full rate and removed.
            if (element == DamageElement.STATUS_CONDITION) {
                for (DamageElement e : new DamageElement[]{DamageElement.POISON, DamageElement.PARALYSIS, DamageElement.PETRIFICATION, DamageElement.EXHAUSTION}) {
                    if (calculateExp) bonusExp += calculateAbsorptionExp(data, e.getTier1SkillId(), 1.0f);
                    data.removeSkill(e.getTier1SkillId());
                }
            } else if (element == DamageElement.PHYSICAL) {
                for (DamageElement e : new DamageElement[]{DamageElement.DESTRUCTION, DamageElement.IMPACT, DamageElement.CUTTING, DamageElement.PIERCING, DamageElement.SHOCK}) {
                    if (calculateExp) bonusExp += calculateAbsorptionExp(data, e.getTier1SkillId(), 1.0f);
                    data.removeSkill(e.getTier1SkillId());
                }
            }
        }

        // When learning Tier 2, remove Tier 1 from the same element AND Tier 1+2 from other elements in the shared family
        if (skillName.equals(tier2)) {
            // Tier 2 absorbs and removes the element's own tier 1 at full rate whenever that id
            // exists.
            if (tier1 != null && !tier1.isEmpty()) {
                if (calculateExp) bonusExp += calculateAbsorptionExp(data, tier1, 1.0f);
                data.removeSkill(tier1);
            }
            // A parent tier 2 also consumes each child: tier 1 at half rate, tier 2 at full rate.
            // A child tier 1 at level 3 whose level costs are 100 and 200 adds
            // (int)(25×0.5)+(int)(50×0.5)=12+25=37.
            if (element == DamageElement.STATUS_CONDITION) {
                for (DamageElement e : new DamageElement[]{DamageElement.POISON, DamageElement.PARALYSIS, DamageElement.PETRIFICATION, DamageElement.EXHAUSTION}) {
                    if (calculateExp) { bonusExp += calculateAbsorptionExp(data, e.getTier1SkillId(), 0.5f); bonusExp += calculateAbsorptionExp(data, e.getTier2SkillId(), 1.0f); }
                    data.removeSkill(e.getTier1SkillId());
                    data.removeSkill(e.getTier2SkillId());
                }
            } else if (element == DamageElement.PHYSICAL) {
                for (DamageElement e : new DamageElement[]{DamageElement.DESTRUCTION, DamageElement.IMPACT, DamageElement.CUTTING, DamageElement.PIERCING, DamageElement.SHOCK}) {
                    if (calculateExp) { bonusExp += calculateAbsorptionExp(data, e.getTier1SkillId(), 0.5f); bonusExp += calculateAbsorptionExp(data, e.getTier2SkillId(), 1.0f); }
                    data.removeSkill(e.getTier1SkillId());
                    data.removeSkill(e.getTier2SkillId());
                }
            }
        }

        // When learning Tier 3, remove Tier 1+2 from the same element AND lower tiers from other elements/parents
        if (skillName.equals(tier3)) {
            // calculateExp is false whenever skillName equals tier3, so the removals in this block
            // add no EXP and a tier 3 name returns 0.
            if (tier1 != null && !tier1.isEmpty()) {
                if (calculateExp) bonusExp += calculateAbsorptionExp(data, tier1, 1.0f);
                data.removeSkill(tier1);
            }
            if (tier2 != null && !tier2.isEmpty()) {
                if (calculateExp) bonusExp += calculateAbsorptionExp(data, tier2, 1.0f);
                data.removeSkill(tier2);
            }
            
            // Remove the parent's lower tiers (cross-element families)
            if (element.isStatusCondition() && element != DamageElement.STATUS_CONDITION) {
                // An element for which isStatusCondition() is true, other than STATUS_CONDITION
                // itself, also loses STATUS_CONDITION tier 1 and tier 2 when its tier 3 is
                // learned.
                if (calculateExp) { bonusExp += calculateAbsorptionExp(data, DamageElement.STATUS_CONDITION.getTier1SkillId(), 1.0f); bonusExp += calculateAbsorptionExp(data, DamageElement.STATUS_CONDITION.getTier2SkillId(), 1.0f); }
                data.removeSkill(DamageElement.STATUS_CONDITION.getTier1SkillId()); data.removeSkill(DamageElement.STATUS_CONDITION.getTier2SkillId());
            }
            // Same for an element reporting isPhysical(), which loses PHYSICAL tier 1 and tier 2.
            if (element.isPhysical() && element != DamageElement.PHYSICAL && element != DamageElement.UNKNOWN) {
                if (calculateExp) { bonusExp += calculateAbsorptionExp(data, DamageElement.PHYSICAL.getTier1SkillId(), 1.0f); bonusExp += calculateAbsorptionExp(data, DamageElement.PHYSICAL.getTier2SkillId(), 1.0f); }
                data.removeSkill(DamageElement.PHYSICAL.getTier1SkillId()); data.removeSkill(DamageElement.PHYSICAL.getTier2SkillId());
            }

            // A parent tier 3 removes all three tiers of each child; child tier 3 skills are
            // removed only when their id is non-null.
            if (element == DamageElement.STATUS_CONDITION) {
                for (DamageElement e : new DamageElement[]{DamageElement.POISON, DamageElement.PARALYSIS, DamageElement.PETRIFICATION, DamageElement.EXHAUSTION}) {
                    if (calculateExp) { bonusExp += calculateAbsorptionExp(data, e.getTier1SkillId(), 1.0f); bonusExp += calculateAbsorptionExp(data, e.getTier2SkillId(), 1.0f); }
                    data.removeSkill(e.getTier1SkillId());
                    data.removeSkill(e.getTier2SkillId());
                    if (e.getTier3SkillId() != null) data.removeSkill(e.getTier3SkillId());
                }
            } else if (element == DamageElement.PHYSICAL) {
                for (DamageElement e : new DamageElement[]{DamageElement.DESTRUCTION, DamageElement.IMPACT, DamageElement.CUTTING, DamageElement.PIERCING, DamageElement.SHOCK}) {
                    if (calculateExp) { bonusExp += calculateAbsorptionExp(data, e.getTier1SkillId(), 1.0f); bonusExp += calculateAbsorptionExp(data, e.getTier2SkillId(), 1.0f); }
                    data.removeSkill(e.getTier1SkillId());
                    data.removeSkill(e.getTier2SkillId());
                    if (e.getTier3SkillId() != null) data.removeSkill(e.getTier3SkillId());
                }
            }
        }

        // checkAndApplyConsolidation adds this value to the new skill's instance when it is
        // positive; the removals above happen whether or not EXP was computed.
        return bonusExp;
    }

    /**
     * Grants a family's parent resistance skill when the player holds the
     * same tier of it for every element of that family.
     */
    public static void checkFamilyConsolidation(net.minecraft.server.level.ServerPlayer player, com.aldeto.mod.core.evolution.PlayerSpiderData data) {
        // Status Condition family
        DamageElement[] staFamily = {DamageElement.POISON, DamageElement.PARALYSIS, DamageElement.PETRIFICATION, DamageElement.EXHAUSTION};
        // Families are handled in a fixed order, Status Condition, then Physical, then
        // EnhancementSkills' own check; each checkAndApplyConsolidation call grants at most one
        // skill.
        checkAndApplyConsolidation(player, data, staFamily, DamageElement.STATUS_CONDITION);

        // Physical family
        DamageElement[] phyFamily = {DamageElement.DESTRUCTION, DamageElement.IMPACT, DamageElement.CUTTING, DamageElement.PIERCING, DamageElement.SHOCK};
        checkAndApplyConsolidation(player, data, phyFamily, DamageElement.PHYSICAL);
        
        // Hierarchical Status Condition consolidation
        EnhancementSkills.checkStatusConditionConsolidation(player, data);
    }

    /**
     * Scans tiers 1 to 3 in order and grants the first parent tier the player lacks while holding
     * that tier for every family member. Holding tier 1 of all four status elements without
     * STATUS_CONDITION tier 1 grants it; if the parent tier 1 is already held the scan moves on to
     * tier 2.
     */
    private static void checkAndApplyConsolidation(net.minecraft.server.level.ServerPlayer player, 
            com.aldeto.mod.core.evolution.PlayerSpiderData data, 
            DamageElement[] family, 
            DamageElement parent) {
        // Try T1 consolidation, then T2, then T3
        for (int tier = 1; tier <= 3; tier++) {
            boolean hasAll = true;
            for (DamageElement el : family) {
                // A member with no id for this tier counts as missing, so a tier that some member
                // lacks never consolidates.
                String id = tier == 1 ? el.getTier1SkillId() : (tier == 2 ? el.getTier2SkillId() : el.getTier3SkillId());
                if (id == null || !data.hasSkill(id)) {
                    hasAll = false;
                    break;
                }
            }
            
            if (hasAll) {
                String targetSkill = tier == 1 ? parent.getTier1SkillId() : (tier == 2 ? parent.getTier2SkillId() : parent.getTier3SkillId());
                // Skipping when the parent tier is already held prevents a second grant and a
                // second round of removals on later calls.
                if (targetSkill != null && !data.hasSkill(targetSkill)) {
                    // Trigger the consolidation logic
                    int bonusExp = removeLowerTierResistanceSkills(data, targetSkill);
                    // The lower skills are absorbed and removed first, while still held, and the
                    // parent is added after; the EXP goes to the new instance, which exists only
                    // once addSkill has run. A tier 3 target absorbs 0, so no EXP is added.
                    data.addSkill(targetSkill);
                    if (bonusExp > 0) {
                        com.aldeto.mod.core.skill.SkillInstance inst = data.getSkillInstance(targetSkill);
                        if (inst != null) inst.addExperience(bonusExp, player);
                    }
                    player.m_213846_(net.minecraft.network.chat.Component.m_237113_("<Condition satisfied. [")
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(getDisplayName(targetSkill)).m_130940_(net.minecraft.ChatFormatting.YELLOW))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("] had been acquired.>").m_130940_(net.minecraft.ChatFormatting.WHITE)));
                    // Runs only on the path that changed the skill set; the return after it stops
                    // the tier loop, so at most one tier is granted per family per call.
                    com.aldeto.mod.core.evolution.SpiderCapability.markDirty(player);
                    return; // Only one consolidation per call
                }
            }
        }
    }

    /**
     * Helper to calculate EXP for removed skills.
     */
    private static int calculateAbsorptionExp(com.aldeto.mod.core.evolution.PlayerSpiderData data, String skillId, float multiplier) {
        // Returns 0 for a null id, an unheld skill, a missing instance or definition, and for
        // single-level skills, which have no levels to absorb.
        if (skillId == null || !data.hasSkill(skillId)) return 0;
        com.aldeto.mod.core.skill.SkillInstance inst = data.getSkillInstance(skillId);
        Skill def = getSkill(skillId).orElse(null);
        if (inst == null || def == null) return 0;
        if (def.getMaxLevel() <= 1) return 0; 
        
        int exp = 0;
        // Sums a quarter of getExpToLevelUp for each level below the current one, scaling and
        // truncating each term to int. At level 4 with costs 100, 150 and 200 and multiplier 1.0
        // the result is 25+37+50=112; a level 1 skill yields 0.
        for (int i = 1; i < inst.getLevel(); i++) {
            // 1/4 of each reached level's EXP cost, scaled by the multiplier
            exp += (int)((def.getExpToLevelUp(i) / 4.0f) * multiplier);
        }
        return exp;
    }

    /**
     * True for the four status children and the STATUS_CONDITION parent; canLearnSkill uses it to
     * let the parent's higher tiers block the whole family.
     */
    private static boolean isSharedStatusFamily(DamageElement element) {
        return element == DamageElement.POISON || element == DamageElement.PARALYSIS ||
               element == DamageElement.PETRIFICATION || element == DamageElement.EXHAUSTION ||
               element == DamageElement.STATUS_CONDITION;
    }

    /**
     * True for the five physical children and the PHYSICAL parent, with the same use as
     * isSharedStatusFamily.
     */
    private static boolean isSharedPhysicalFamily(DamageElement element) {
        return element == DamageElement.DESTRUCTION || element == DamageElement.IMPACT ||
               element == DamageElement.CUTTING || element == DamageElement.PIERCING ||
               element == DamageElement.SHOCK || element == DamageElement.PHYSICAL;
    }

    /**
     * Unregistered names get the fixed text "Not Implemented." rather than null.
     */
    public static String getDescription(String name) {
        Skill skill = getSkill(name).orElse(null);
        return skill != null ? skill.getDescription() : "Not Implemented.";
    }

    /**
     * Returns display name for a skill.
     * Falls back to the given name if the skill is not registered.
     */
    public static String getDisplayName(String name) {
        // Returns the argument unchanged when unknown, so a null name returns null.
        return getSkill(name).map(Skill::getName).orElse(name);
    }

    /**
     * Returns the icon resource location of a skill as a string.
     * Returns empty string if the skill is not registered.
     */
    public static String getIcon(String name) {
        // For data-only skills the icon is the ResourceLocation built in the SimpleSkill
        // constructor; other classes supply their own, and either is rendered with toString.
        return getSkill(name).map(Skill::getIcon).map(net.minecraft.resources.ResourceLocation::toString).orElse("");
    }

    /**
     * Returns all registered skill IDs.
     */
    public static java.util.Collection<String> getAllSkillNames() {
        // The key set is a live view of REGISTRY, not a copy; removing from it removes skills from
        // the table.
        return REGISTRY.keySet();
    }
    
    /**
     * Get the category for a skill.
     * @param skillId The skill ID
     * @return The category string, or "Other" if not found
     */
    public static String getCategory(String skillId) {
        // Null, empty and unknown names and skills with a null category all map to "Other", which
        // is also the last entry of getCategoryOrder.
        if (skillId == null || skillId.isEmpty()) return "Other";
        Skill skill = getSkill(skillId).orElse(null);
        return (skill != null && skill.getCategory() != null) ? skill.getCategory() : "Other";
    }
    
    /**
     * Get the ordered list of category names for display.
     * @return Array of category names in display order
     */
    public static String[] getCategoryOrder() {
        // A new array is built on each call, so callers may change it without affecting later
        // calls; "Resistance" is the category given to every generated resistance skill.
        return new String[] {
            "Stat & Ability",
            "Attack",
            "Enhancement",
            "Active",
            "Leadership",
            "Perception",
            "Magic",
            "Resistance",
            "Passive",
            "Other"
        };
    }

    /**
     * Checks if a skill is a unique skill.
     * @param name The skill name (case-sensitive, matches skill ID in registry)
     * @return true if the skill is unique, false otherwise
     */
    public static boolean isUniqueSkill(String name) {
        // UNIQUE_SKILLS holds the fifteen ruler ids plus "glitched_ruler", all added at the end of
        // the static block.
        return UNIQUE_SKILLS.contains(name);
    }

    /**
     * Returns an unmodifiable view of all unique skill names.
     * @return Set of skill names that are unique skills
     */
    public static java.util.Set<String> getUniqueSkills() {
        // The wrapper blocks changes by callers but reflects the backing set; iteration follows
        // the LinkedHashSet's insertion order, with the ruler ids first in their HashSet order and
        // "glitched_ruler" last.
        return Collections.unmodifiableSet(UNIQUE_SKILLS);
    }

    /**
     * Simple skill implementation for skills without custom logic.
     */
    private static class SimpleSkill extends Skill {
        /**
         * Values are fixed at construction and returned by the overrides below; SimpleSkill keeps
         * no per-player state.
         */
        final int baseCost;
        final String description;
        final int castingTime;
        final boolean holdToCast;
        /**
         * Clamped to at least 1 in the constructors, so 0 or negative input gives a single-level
         * skill.
         */
        final int maxLevel;
        /**
         * Any value of 0 or less, -1 by default, makes the matching getter use Skill's own value;
         * the tier 2 resistance skills pass 80, 1.42, 1.1 and 1.0.
         */
        final float customBaseExp;
        final float customGrowthRate;
        final float customDifficulty;
        final float customType;
        /**
         * May be null when a caller passes null; the getter turns that into an empty list.
         */
        final java.util.List<String> naturalLearningConditions;
        final java.util.List<String> evolutionChain;
        final String elementName; // Element name for resistance skills (e.g., "Poison", "Pain")
        /**
         * A non-null elementName with tier above 0 switches getBehavior to the resistance text;
         * ordinary skills carry null and 0.
         */
        final int tier; // Tier level for resistance skills (1, 2, or 3)

        /**
         * Name-only constructors derive the id from the display name by replacing each character
         * outside letters, digits, '/', '.', '_' and '-' with '_' and lowercasing, so "Pain
         * Mitigation" becomes "pain_mitigation".
         */
        SimpleSkill(String name, SkillType type, int baseCost, String description) {
            this(name.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, type, baseCost, description);
        }
        
        /**
         * Defaults: no casting time, not hold-to-cast, max level 10, cannot evolve, and no
         * category.
         */
        SimpleSkill(String id, String name, SkillType type, int baseCost, String description) {
            this(id, name, type, baseCost, description, 0, false, 10, false);
        }
        
        SimpleSkill(String name, SkillType type, int baseCost, String description, int castingTime) {
            this(name.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, type, baseCost, description, castingTime, false, 10, false);
        }

        SimpleSkill(String name, SkillType type, int baseCost, String description, int castingTime, boolean holdToCast) {
            this(name.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, type, baseCost, description, castingTime, holdToCast, 10, false);
        }

        SimpleSkill(String name, SkillType type, int baseCost, String description, int castingTime, boolean holdToCast, int maxLevel) {
            this(name.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, type, baseCost, description, castingTime, holdToCast, maxLevel, false);
        }

        SimpleSkill(String name, SkillType type, int baseCost, String description, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve) {
            this(name.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, type, baseCost, description, castingTime, holdToCast, maxLevel, canEvolve);
        }

        SimpleSkill(String name, SkillType type, int baseCost, String description, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve, String category) {
            this(name.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, type, baseCost, description, castingTime, holdToCast, maxLevel, canEvolve, category);
        }

        SimpleSkill(String name, SkillType type, int baseCost, String description, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve, String category, float customBaseExp, float customGrowthRate, float customDifficulty, float customType) {
            this(name.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, type, baseCost, description, castingTime, holdToCast, maxLevel, canEvolve, category, customBaseExp, customGrowthRate, customDifficulty, customType);
        }

        /**
         * The id is sanitized here and again in the final constructor; a second pass finds only
         * allowed lowercase characters, so both paths end with the same id.
         */
        SimpleSkill(String id, String name, SkillType type, int baseCost, String description, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve) {
            this(id.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, type, baseCost, description, castingTime, holdToCast, maxLevel, canEvolve, null);
        }

        /**
         * Passes -1 for all four EXP values, so Skill's defaults apply.
         */
        SimpleSkill(String id, String name, SkillType type, int baseCost, String description, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve, String category) {
            this(id.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, type, baseCost, description, castingTime, holdToCast, maxLevel, canEvolve, category, -1.0f, -1.0f, -1.0f, -1.0f);
        }

        SimpleSkill(String id, String name, SkillType type, int baseCost, String description, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve, String category, float customBaseExp, float customGrowthRate, float customDifficulty, float customType) {
            this(id, name, type, baseCost, description, castingTime, holdToCast, maxLevel, canEvolve, category, customBaseExp, customGrowthRate, customDifficulty, customType, null, java.util.List.of());
        }

        SimpleSkill(String id, String name, SkillType type, int baseCost, String description, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve, String category, float customBaseExp, float customGrowthRate, float customDifficulty, float customType, java.util.List<String> naturalLearningConditions, java.util.List<String> evolutionChain) {
            // Without an element name or tier, getBehavior uses the generic text.
            this(id, name, type, baseCost, description, castingTime, holdToCast, maxLevel, canEvolve, category, customBaseExp, customGrowthRate, customDifficulty, customType, naturalLearningConditions, evolutionChain, null, 0);
        }

        SimpleSkill(String id, String name, SkillType type, int baseCost, String description, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve, String category, java.util.List<String> naturalLearningConditions, java.util.List<String> evolutionChain) {
            this(id, name, type, baseCost, description, castingTime, holdToCast, maxLevel, canEvolve, category, naturalLearningConditions, evolutionChain, null, 0);
        }
        
        SimpleSkill(String id, String name, SkillType type, int baseCost, String description, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve, String category, float customBaseExp, float customGrowthRate, float customDifficulty, float customType, java.util.List<String> naturalLearningConditions, java.util.List<String> evolutionChain, String elementName, int tier) {
            // The icon path is built from the raw id with its own sanitizing, which lowercases
            // first and keeps only lowercase letters, digits, '/', '.', '_' and '-', the
            // characters ResourceLocation accepts in a path; for "n_i_w" it is
            // textures/gui/skills/n_i_w.png in the aldeto namespace.
            super(id.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, new net.minecraft.resources.ResourceLocation("aldeto", "textures/gui/skills/" + id.toLowerCase().replaceAll("[^a-z0-9/._-]", "_") + ".png"), type, canEvolve, category);
            this.baseCost = baseCost;
            this.description = description;
            this.castingTime = castingTime;
            this.holdToCast = holdToCast;
            this.maxLevel = Math.max(1, maxLevel);
            this.customBaseExp = customBaseExp;
            this.customGrowthRate = customGrowthRate;
            this.customDifficulty = customDifficulty;
            this.customType = customType;
            this.naturalLearningConditions = naturalLearningConditions;
            this.evolutionChain = evolutionChain;
            this.elementName = elementName;
            this.tier = tier;
        }
        
        /**
         * Mirrors the constructor above but fixes all four EXP values at -1; registrations that
         * pass conditions and an element without custom EXP values reach this one.
         */
        SimpleSkill(String id, String name, SkillType type, int baseCost, String description, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve, String category, java.util.List<String> naturalLearningConditions, java.util.List<String> evolutionChain, String elementName, int tier) {
            super(id.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, new net.minecraft.resources.ResourceLocation("aldeto", "textures/gui/skills/" + id.toLowerCase().replaceAll("[^a-z0-9/._-]", "_") + ".png"), type, canEvolve, category);
            this.baseCost = baseCost;
            this.description = description;
            this.castingTime = castingTime;
            this.holdToCast = holdToCast;
            this.maxLevel = Math.max(1, maxLevel);
            this.customBaseExp = -1.0f;
            this.customGrowthRate = -1.0f;
            this.customDifficulty = -1.0f;
            this.customType = -1.0f;
            this.naturalLearningConditions = naturalLearningConditions;
            this.evolutionChain = evolutionChain;
            this.elementName = elementName;
            this.tier = tier;
        }
        
        // Constructor for naturalLearningConditions without evolutionChain
        SimpleSkill(String id, String name, SkillType type, int baseCost, String description, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve, String category, java.util.List<String> naturalLearningConditions) {
            // Supplies an empty evolution chain, which outside the resistance text makes
            // getBehavior report the skill as a final tier.
            this(id, name, type, baseCost, description, castingTime, holdToCast, maxLevel, canEvolve, category, naturalLearningConditions, java.util.List.of());
        }
        
        /**
         * Null stored lists are reported as empty, so callers can iterate without a null check.
         */
        @Override
        public java.util.List<String> getNaturalLearningConditions() {
            return naturalLearningConditions != null ? naturalLearningConditions : java.util.List.of();
        }
        
        @Override
        public java.util.List<String> getEvolutionChain() {
            return evolutionChain != null ? evolutionChain : java.util.List.of();
        }
        
        /**
         * Each EXP getter uses its custom value only when it is positive, so 0 and -1 both fall
         * back to Skill's value.
         */
        @Override
        public float getBaseExp() {
            return (customBaseExp > 0) ? customBaseExp : super.getBaseExp();
        }
        
        @Override
        public float getGrowthRate() {
            return (customGrowthRate > 0) ? customGrowthRate : super.getGrowthRate();
        }
        
        @Override
        public float getDifficultyModifier() {
            return (customDifficulty > 0) ? customDifficulty : super.getDifficultyModifier();
        }
        
        @Override
        public float getTypeModifier() {
            return (customType > 0) ? customType : super.getTypeModifier();
        }

        /**
         * Returned unchanged, including -1 for the higher resistance tiers and several data-only
         * skills; getCost passes it through.
         */
        @Override
        public int getBaseCost() { return baseCost; }

        @Override
        public String getDescription() { return description; }

        @Override
        public int getCastingTime() { return castingTime; }

        @Override
        public boolean isHoldToCast() { return holdToCast; }

        /**
         * Already clamped to at least 1; calculateAbsorptionExp treats 1 as having no levels to
         * absorb.
         */
        @Override
        public int getMaxLevel() { return maxLevel; }

        /**
         * Data-only skills do nothing when activated, whatever mode index is given.
         */
        @Override
        public void onActivate(net.minecraft.world.entity.player.Player player, int modeIndex) {
            // Simple skills have no activation effect
        }
        
        /**
         * Resistance skills with an element name and a positive tier get tier-specific lines;
         * every other skill gets its description, max level and either its evolution targets or
         * the final-tier note.
         */
        @Override
        public java.util.List<String> getBehavior() {
            // Return detailed info for resistance skills
            if (elementName != null && tier > 0) {
                java.util.List<String> lines = new java.util.ArrayList<>();
                // Any tier other than 1 or 2 is titled Nullification; only tier 3 adds formula
                // lines below, so other values get just the title and effect lines.
                String tierName = tier == 1 ? "Resistance" : (tier == 2 ? "Super-Resistance" : "Nullification");
                lines.add("Passive Skill: " + tierName + " to " + elementName);
                lines.add("");
                lines.add("Effect: Reduces " + elementName.toLowerCase() + " damage taken");
                
                if (tier == 1) {
                    lines.add("");
                    // The formula and level figures are fixed text that this method does not
                    // compute; at tier 1, level/200 of max HP matches the listed 0.5% at level 1
                    // and 5% at level 10.
                    lines.add("Formula: maxHP × (skillLevel / 200)");
                    lines.add("  Lv1 reduces damage by 0.5% of max HP");
                    lines.add("  Lv10 reduces damage by 5% of max HP");
                } else if (tier == 2) {
                    lines.add("");
                    lines.add("Formula: (maxHP × flat%) + (incomingDmg × incoming%)");
                    lines.add("  Lv1: 5% of max HP + 2% of incoming damage");
                    lines.add("  Lv10: 10% of max HP + 20% of incoming damage");
                    lines.add("");
                    lines.add("Note: 1.5x harder to level than Tier 1");
                } else if (tier == 3) {
                    lines.add("");
                    lines.add("Formula: Reduces damage by 99999 (nullifies)");
                    lines.add("Single level only, cannot be leveled further");
                }
                return lines;
            }
            
            // Default behavior for other skills
            return java.util.List.of(
                "Passive Skill: " + description,
                "",
                "Max Level: " + maxLevel,
                evolutionChain.size() > 0 ? "Can evolve to: " + String.join(", ", evolutionChain) : "Final tier skill"
            );
        }
    }
}
