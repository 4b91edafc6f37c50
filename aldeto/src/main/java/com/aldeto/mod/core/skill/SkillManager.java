/*
 * Keeps one static registry of skill definitions, keyed by id, and fills it once in the static
 * initializer in a fixed order. Hand-written skill classes come first, then factory-made attack
 * and enhancement skills and a few inline SimpleSkill entries, then up to three generated
 * resistance skills per damage element, and last the reverse evolution map built from everything
 * registered. Query methods turn a name into an id and return type, cost, description, icon and
 * category, with a fallback for unknown names. canLearnSkill, removeLowerTierResistanceSkills and
 * checkFamilyConsolidation share the resistance tier rules: lower tiers are refused once a higher
 * one is held, and gaining a higher or consolidated tier removes the lower ones and turns part of
 * their EXP into a bonus.
 */
package com.aldeto.mod.core.skill;

import com.aldeto.mod.core.AldetoServerConfig;
import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.vampire.VampireEvolution;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.skill.impl.active.BattleDivinitySkill;
import com.aldeto.mod.core.skill.impl.active.ClairvoyanceSkill;
import com.aldeto.mod.core.skill.impl.active.DimensionalManeuveringSkill;
import com.aldeto.mod.core.skill.impl.active.DragonPowerSkill;
import com.aldeto.mod.core.skill.impl.active.ExpelSkill;
import com.aldeto.mod.core.skill.impl.active.MagicDivinitySkill;
import com.aldeto.mod.core.skill.impl.active.MagicWarfareSkill;
import com.aldeto.mod.core.skill.impl.active.MedicineSynthesisSkill;
import com.aldeto.mod.core.skill.impl.active.MentalWarfareSkill;
import com.aldeto.mod.core.skill.impl.active.PanopticVisionSkill;
import com.aldeto.mod.core.skill.impl.active.PoisonClawSkill;
import com.aldeto.mod.core.skill.impl.active.PoisonFangSkill;
import com.aldeto.mod.core.skill.impl.active.PoisonStingSkill;
import com.aldeto.mod.core.skill.impl.active.PoisonSynthesisSkill;
import com.aldeto.mod.core.skill.impl.active.PsychokinesisSkill;
import com.aldeto.mod.core.skill.impl.active.SpatialManeuveringSkill;
import com.aldeto.mod.core.skill.impl.active.SpiderThreadSkill;
import com.aldeto.mod.core.skill.impl.active.TelekinesisSkill;
import com.aldeto.mod.core.skill.impl.active.TelescopicSightSkill;
import com.aldeto.mod.core.skill.impl.active.UndyingBodySkill;
import com.aldeto.mod.core.skill.impl.active.UtilityThreadSkill;
import com.aldeto.mod.core.skill.impl.active.WyrmBarrierSkill;
import com.aldeto.mod.core.skill.impl.active.WyrmPowerSkill;
import com.aldeto.mod.core.skill.impl.attack.ElementalAttackSkill;
import com.aldeto.mod.core.skill.impl.attack.ElementalAttackSkills;
import com.aldeto.mod.core.skill.impl.attack.EnergyAttackSkill;
import com.aldeto.mod.core.skill.impl.attack.EnergySuperAttackSkill;
import com.aldeto.mod.core.skill.impl.attack.MagicPowerAttackSkill;
import com.aldeto.mod.core.skill.impl.attack.MagicPowerSuperAttackSkill;
import com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkill;
import com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkills;
import com.aldeto.mod.core.skill.impl.enhancement.EnhancementSkills;
import com.aldeto.mod.core.skill.impl.leadership.CooperationSkill;
import com.aldeto.mod.core.skill.impl.leadership.CreatureTrainingSkill;
import com.aldeto.mod.core.skill.impl.leadership.EggLayingSkill;
import com.aldeto.mod.core.skill.impl.leadership.FartalkSkill;
import com.aldeto.mod.core.skill.impl.leadership.KinControlSkill;
import com.aldeto.mod.core.skill.impl.leadership.LeadershipSkill;
import com.aldeto.mod.core.skill.impl.leadership.TelepathySkill;
import com.aldeto.mod.core.skill.impl.magic.BlackMagicSkill;
import com.aldeto.mod.core.skill.impl.magic.DarkMagicSkill;
import com.aldeto.mod.core.skill.impl.magic.EarthMagicSkill;
import com.aldeto.mod.core.skill.impl.magic.HealingMagicSkill;
import com.aldeto.mod.core.skill.impl.magic.MagicPowerOperationSkill;
import com.aldeto.mod.core.skill.impl.magic.PetrifyingDemonEyeSkill;
import com.aldeto.mod.core.skill.impl.magic.PetrifyingEvilEyeSkill;
import com.aldeto.mod.core.skill.impl.magic.PoisonMagicSkill;
import com.aldeto.mod.core.skill.impl.magic.PreciseMagicPowerOperationSkill;
import com.aldeto.mod.core.skill.impl.magic.RecoveryMagicSkill;
import com.aldeto.mod.core.skill.impl.magic.SeismicMagicSkill;
import com.aldeto.mod.core.skill.impl.magic.ShadowMagicSkill;
import com.aldeto.mod.core.skill.impl.magic.SpatialMagicSkill;
import com.aldeto.mod.core.skill.impl.magic.TerrainMagicSkill;
import com.aldeto.mod.core.skill.impl.other.AngerSkill;
import com.aldeto.mod.core.skill.impl.other.AsceticismSkill;
import com.aldeto.mod.core.skill.impl.other.AssiduitySkill;
import com.aldeto.mod.core.skill.impl.other.DemonLordSkill;
import com.aldeto.mod.core.skill.impl.other.DesireSkill;
import com.aldeto.mod.core.skill.impl.other.DignitySkill;
import com.aldeto.mod.core.skill.impl.other.DiligenceSkill;
import com.aldeto.mod.core.skill.impl.other.DivinityExpansionSkill;
import com.aldeto.mod.core.skill.impl.other.EarthDragonSkill;
import com.aldeto.mod.core.skill.impl.other.EarthWyrmSkill;
import com.aldeto.mod.core.skill.impl.other.EnmaSkill;
import com.aldeto.mod.core.skill.impl.other.FireDragonSkill;
import com.aldeto.mod.core.skill.impl.other.FireWyrmSkill;
import com.aldeto.mod.core.skill.impl.other.GlitchedRulerSkill;
import com.aldeto.mod.core.skill.impl.other.GluttonySkill;
import com.aldeto.mod.core.skill.impl.other.GreatDemonLordSkill;
import com.aldeto.mod.core.skill.impl.other.GreatHeroSkill;
import com.aldeto.mod.core.skill.impl.other.GreedSkill;
import com.aldeto.mod.core.skill.impl.other.GritSkill;
import com.aldeto.mod.core.skill.impl.other.HadesSkill;
import com.aldeto.mod.core.skill.impl.other.HeightOfOccultismSkill;
import com.aldeto.mod.core.skill.impl.other.HeroSkill;
import com.aldeto.mod.core.skill.impl.other.HumanificationSkill;
import com.aldeto.mod.core.skill.impl.other.IndustriousnessSkill;
import com.aldeto.mod.core.skill.impl.other.LightDragonSkill;
import com.aldeto.mod.core.skill.impl.other.LightWyrmSkill;
import com.aldeto.mod.core.skill.impl.other.MerchantSkill;
import com.aldeto.mod.core.skill.impl.other.OvereatingSkill;
import com.aldeto.mod.core.skill.impl.other.PerseveranceSkill;
import com.aldeto.mod.core.skill.impl.other.PrideSkill;
import com.aldeto.mod.core.skill.impl.other.RageSkill;
import com.aldeto.mod.core.skill.impl.other.RevengeSkill;
import com.aldeto.mod.core.skill.impl.other.SatiationSkill;
import com.aldeto.mod.core.skill.impl.other.SelfRestraintSkill;
import com.aldeto.mod.core.skill.impl.other.SkillEliminationSkill;
import com.aldeto.mod.core.skill.impl.other.SnatchSkill;
import com.aldeto.mod.core.skill.impl.other.StudentRosterSkill;
import com.aldeto.mod.core.skill.impl.other.TemperanceSkill;
import com.aldeto.mod.core.skill.impl.other.TenacitySkill;
import com.aldeto.mod.core.skill.impl.other.UsurpSkill;
import com.aldeto.mod.core.skill.impl.other.VampireSkill;
import com.aldeto.mod.core.skill.impl.other.WeaponCreationSkill;
import com.aldeto.mod.core.skill.impl.other.WisdomSkill;
import com.aldeto.mod.core.skill.impl.other.WondrousWeaponCreationSkill;
import com.aldeto.mod.core.skill.impl.other.WrathSkill;
import com.aldeto.mod.core.skill.impl.passive.AuditoryEnhancementSkill;
import com.aldeto.mod.core.skill.impl.passive.AuditoryExpansionSkill;
import com.aldeto.mod.core.skill.impl.passive.CamouflageSkill;
import com.aldeto.mod.core.skill.impl.passive.ConcealmentSkill;
import com.aldeto.mod.core.skill.impl.passive.CuttingThreadSkill;
import com.aldeto.mod.core.skill.impl.passive.DragonScalesSkill;
import com.aldeto.mod.core.skill.impl.passive.EmperorSkill;
import com.aldeto.mod.core.skill.impl.passive.EvasionSkill;
import com.aldeto.mod.core.skill.impl.passive.FiveSensesEnhancementSkill;
import com.aldeto.mod.core.skill.impl.passive.FiveSensesSuperEnhancementSkill;
import com.aldeto.mod.core.skill.impl.passive.FlightSkill;
import com.aldeto.mod.core.skill.impl.passive.ForgemanshipSkill;
import com.aldeto.mod.core.skill.impl.passive.HardArmorSkill;
import com.aldeto.mod.core.skill.impl.passive.HeatlessSkill;
import com.aldeto.mod.core.skill.impl.passive.HeavyArmorSkill;
import com.aldeto.mod.core.skill.impl.passive.HighSpeedFlightSkill;
import com.aldeto.mod.core.skill.impl.passive.HighSpeedSwimmingSkill;
import com.aldeto.mod.core.skill.impl.passive.HitSkill;
import com.aldeto.mod.core.skill.impl.passive.HoldBackSkill;
import com.aldeto.mod.core.skill.impl.passive.ImmortalitySkill;
import com.aldeto.mod.core.skill.impl.passive.IntimidationSkill;
import com.aldeto.mod.core.skill.impl.passive.NightVisionSkill;
import com.aldeto.mod.core.skill.impl.passive.OdorlessSkill;
import com.aldeto.mod.core.skill.impl.passive.OlfactoryEnhancementSkill;
import com.aldeto.mod.core.skill.impl.passive.OreBodySkill;
import com.aldeto.mod.core.skill.impl.passive.ProbabilityCorrectionSkill;
import com.aldeto.mod.core.skill.impl.passive.ProbabilitySuperCorrectionSkill;
import com.aldeto.mod.core.skill.impl.passive.SharpClawSkill;
import com.aldeto.mod.core.skill.impl.passive.ShellSkill;
import com.aldeto.mod.core.skill.impl.passive.SilenceSkill;
import com.aldeto.mod.core.skill.impl.passive.StealthSkill;
import com.aldeto.mod.core.skill.impl.passive.SwimSkill;
import com.aldeto.mod.core.skill.impl.passive.SwordsmanshipSkill;
import com.aldeto.mod.core.skill.impl.passive.TactileEnhancementSkill;
import com.aldeto.mod.core.skill.impl.passive.TasteEnhancementSkill;
import com.aldeto.mod.core.skill.impl.passive.ThreadGeniusSkill;
import com.aldeto.mod.core.skill.impl.passive.ThreadsmanshipSkill;
import com.aldeto.mod.core.skill.impl.passive.ThrowSkill;
import com.aldeto.mod.core.skill.impl.passive.TyrantSkill;
import com.aldeto.mod.core.skill.impl.passive.VisionEnhancementSkill;
import com.aldeto.mod.core.skill.impl.passive.VisionExpansionSkill;
import com.aldeto.mod.core.skill.impl.perception.AppraisalSkill;
import com.aldeto.mod.core.skill.impl.perception.ArithmeticProcessingSkill;
import com.aldeto.mod.core.skill.impl.perception.ConcentrationSkill;
import com.aldeto.mod.core.skill.impl.perception.DangerPerceptionSkill;
import com.aldeto.mod.core.skill.impl.perception.DetectionSkill;
import com.aldeto.mod.core.skill.impl.perception.HeatPerceptionSkill;
import com.aldeto.mod.core.skill.impl.perception.HighSpeedProcessingSkill;
import com.aldeto.mod.core.skill.impl.perception.MagicPowerPerceptionSkill;
import com.aldeto.mod.core.skill.impl.perception.MaterialPerceptionSkill;
import com.aldeto.mod.core.skill.impl.perception.MemorySkill;
import com.aldeto.mod.core.skill.impl.perception.MotionPerceptionSkill;
import com.aldeto.mod.core.skill.impl.perception.PresencePerceptionSkill;
import com.aldeto.mod.core.skill.impl.perception.ReactionPerceptionSkill;
import com.aldeto.mod.core.skill.impl.perception.RecordSkill;
import com.aldeto.mod.core.skill.impl.perception.SpacePerceptionSkill;
import com.aldeto.mod.core.skill.impl.perception.TechniquePerceptionSkill;
import com.aldeto.mod.core.skill.impl.perception.ThoughtAccelerationSkill;
import com.aldeto.mod.core.skill.impl.perception.ThoughtSuperAccelerationSkill;
import com.aldeto.mod.core.skill.impl.stat.AccelerationSkill;
import com.aldeto.mod.core.skill.impl.stat.CelestialPowerSkill;
import com.aldeto.mod.core.skill.impl.stat.DevaSkill;
import com.aldeto.mod.core.skill.impl.stat.EnduranceSkill;
import com.aldeto.mod.core.skill.impl.stat.FortitudeSkill;
import com.aldeto.mod.core.skill.impl.stat.FortuneSkill;
import com.aldeto.mod.core.skill.impl.stat.HerculeanStrengthSkill;
import com.aldeto.mod.core.skill.impl.stat.HpAutoRecoverySkill;
import com.aldeto.mod.core.skill.impl.stat.HpRapidRecoverySkill;
import com.aldeto.mod.core.skill.impl.stat.HpUltraFastRecoverySkill;
import com.aldeto.mod.core.skill.impl.stat.InstantBodySkill;
import com.aldeto.mod.core.skill.impl.stat.InstantaneousSkill;
import com.aldeto.mod.core.skill.impl.stat.LifeSkill;
import com.aldeto.mod.core.skill.impl.stat.LongevitySkill;
import com.aldeto.mod.core.skill.impl.stat.MagicHoardSkill;
import com.aldeto.mod.core.skill.impl.stat.MagicMassSkill;
import com.aldeto.mod.core.skill.impl.stat.MonkSkill;
import com.aldeto.mod.core.skill.impl.stat.MpLessenedConsumptionSkill;
import com.aldeto.mod.core.skill.impl.stat.MpMinimizedConsumptionSkill;
import com.aldeto.mod.core.skill.impl.stat.MpRapidRecoverySkill;
import com.aldeto.mod.core.skill.impl.stat.MpRecoverySpeedSkill;
import com.aldeto.mod.core.skill.impl.stat.PersistentSkill;
import com.aldeto.mod.core.skill.impl.stat.ProtectionSkill;
import com.aldeto.mod.core.skill.impl.stat.RunningSkill;
import com.aldeto.mod.core.skill.impl.stat.SanctumSkill;
import com.aldeto.mod.core.skill.impl.stat.SkandaSkill;
import com.aldeto.mod.core.skill.impl.stat.SoliditySkill;
import com.aldeto.mod.core.skill.impl.stat.SpLessenedConsumptionSkill;
import com.aldeto.mod.core.skill.impl.stat.SpMinimizedConsumptionSkill;
import com.aldeto.mod.core.skill.impl.stat.SpRapidRecoverySkill;
import com.aldeto.mod.core.skill.impl.stat.SpRecoverySpeedSkill;
import com.aldeto.mod.core.skill.impl.stat.StrengthSkill;
import com.aldeto.mod.core.skill.impl.stat.StrongholdSkill;
import com.aldeto.mod.core.skill.impl.stat.SturdySkill;
import com.aldeto.mod.core.skill.impl.stat.TalismanSkill;
import com.aldeto.mod.core.skill.impl.stat.TechniqueUserSkill;
import com.aldeto.mod.core.skill.impl.stat.UltimateLifeSkill;
import com.aldeto.mod.core.skill.impl.stat.UltimateMagicSkill;
import com.aldeto.mod.core.skill.impl.stat.UltimateMovementSkill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

/**
 * Central skill management system.
 * Handles skill registration, learning rules, costs and queries.
 */
public class SkillManager {

    /**
     * Maps each skill id to its single definition. register uses put, so registering an id a
     * second time replaces the first definition. The registry is filled only inside the static
     * block, and every lookup in this class goes through it via getSkill.
     */
    private static final Map<String, Skill> REGISTRY = new HashMap<>();
    
    // Skills flagged as unique
    private static final Set<String> UNIQUE_SKILLS = new LinkedHashSet<>();
    
    // Ruler skill ids
    private static final Set<String> RULER_SKILLS = new HashSet<>(Arrays.asList(
        "pride", "envy", "wrath", "sloth", "greed", "gluttony", "lust", "mercy", "charity", "temperance", "chastity", "humility", "diligence", "perseverance", "wisdom"
    ));

    /**
     * Exact, case-sensitive membership test against the fifteen ids in RULER_SKILLS. No
     * normalisation is applied, so a display name such as "Pride" returns false while "pride"
     * returns true.
     */
    public static boolean isRulerSkill(String name) {
        return RULER_SKILLS.contains(name);
    }

    // ---- Resistance skill cost constants ----
    private static final int RESISTANCE_TIER1_COST = 100;
    /**
     * Tier 2 and tier 3 resistance skills get -1 as their base cost, the same value the Pain
     * Super-Mitigation and Suffering Nullification entries pass. getCost returns this value
     * unchanged for those skills.
     */
    private static final int RESISTANCE_TIER2_COST = -1;
    private static final int RESISTANCE_TIER3_COST = -1;
    /**
     * Tier 1 cost for the two shared families, STATUS_CONDITION and PHYSICAL, chosen in
     * registerResistanceSkills. Every other element's tier 1 uses RESISTANCE_TIER1_COST, so the
     * shared tier 1 is five times as expensive (500 against 100).
     */
    private static final int SHARED_STATUS_TIER1_COST = 500;
    private static final int SHARED_STATUS_TIER2_COST = -1;
    private static final int SHARED_STATUS_TIER3_COST = -1;

    // ---- Higher-tier skill id -> skills that evolve directly into it ----
    private static final Map<String, List<String>> REVERSE_EVOLUTION_MAP;

    // ---- Registration ----
    static {
        // The order of registration matters in two places. registerResistanceSkills, called near
        // the end, skips any id that is already present, so a skill registered by hand here keeps
        // its definition. REVERSE_EVOLUTION_MAP is built after every register call and only sees
        // skills that are in REGISTRY at that point.
        register(new AppraisalSkill());
        register(new NightVisionSkill());
        register(new PoisonClawSkill());
        register(new PoisonFangSkill());
        register(new PoisonStingSkill());
        register(new SpiderThreadSkill());
        register(new UtilityThreadSkill());
        register(new EggLayingSkill());

        // Attack Techniques
        register(new MagicPowerAttackSkill());
        // Both elemental loops register whatever the factories return. If a factory skill shares
        // an id with a class registered earlier, it replaces that class in REGISTRY.
        register(new MagicPowerSuperAttackSkill());
        // Tier 1 Elemental Attack Skills
        for (ElementalAttackSkill s : ElementalAttackSkills.createAll()) {
            register(s);
        }
        // Tier 2 Elemental Attack Skills (Super-*)
        for (Tier2ElementalAttackSkill s : Tier2ElementalAttackSkills.getAll()) {
            register(s);
        }

        register(new RunningSkill());
        register(new AccelerationSkill());
        register(new SkandaSkill());
        register(new HpAutoRecoverySkill());
        register(new HpRapidRecoverySkill());
        register(new HpUltraFastRecoverySkill());
        register(new MpRecoverySpeedSkill());
        register(new MpRapidRecoverySkill());
        register(new SpRecoverySpeedSkill());
        register(new SpRapidRecoverySkill());
        register(new MpLessenedConsumptionSkill());
        register(new MpMinimizedConsumptionSkill());
        register(new MagicMassSkill());
        register(new MagicHoardSkill());
        register(new UltimateMagicSkill());
        register(new MagicPowerPerceptionSkill());
        register(new MagicPowerOperationSkill());
        register(new PreciseMagicPowerOperationSkill());
        register(new SpatialMagicSkill());
        register(new EarthMagicSkill());
        register(new ShadowMagicSkill());
        register(new DarkMagicSkill());
        register(new BlackMagicSkill());
        register(new TerrainMagicSkill());
        register(new SeismicMagicSkill());
        register(new RecoveryMagicSkill());
        register(new HealingMagicSkill());
        register(new PoisonMagicSkill());
        register(new PetrifyingDemonEyeSkill());
        register(new PetrifyingEvilEyeSkill());
        register(new StealthSkill());
        register(new CamouflageSkill());
        register(new ConcealmentSkill());
        register(new HeatlessSkill());
        register(new SwimSkill());
        register(new HoldBackSkill());
        register(new HighSpeedSwimmingSkill());
        register(new TasteEnhancementSkill());
        // Ore Body and Dragon Scales are each registered as three instances of one class, told
        // apart by the leading number and the id. In both families only the third instance passes
        // false as its last argument.
        register(new OreBodySkill(1, "ore_body", "Ore Body", 10.0, 10.0, 10, true));
        register(new OreBodySkill(2, "steel_body", "Steel Body", 25.0, 25.0, 10, true));
        register(new OreBodySkill(3, "ultra_steel_body", "Ultra Steel Body", 100.0, 100.0, 10, false));
        register(new DragonScalesSkill(1, "dragon_scales", "Dragon Scales", 10.0, 10.0, 10, true));
        register(new DragonScalesSkill(2, "imperial_scales", "Imperial Scales", 25.0, 25.0, 10, true));
        register(new DragonScalesSkill(3, "divine_scales", "Divine Scales", 100.0, 100.0, 10, false));
        register(new WyrmBarrierSkill());
        register(new UndyingBodySkill());
        register(new ShellSkill());
        register(new HardArmorSkill());
        register(new HeavyArmorSkill());
        register(new LifeSkill());
        register(new LongevitySkill());
        register(new UltimateLifeSkill());
        register(new InstantaneousSkill());
        register(new InstantBodySkill());
        register(new UltimateMovementSkill());
        register(new PersistentSkill());
        register(new EnduranceSkill());
        register(new FortuneSkill());
        register(new StrengthSkill());
        register(new HerculeanStrengthSkill());
        register(new FortitudeSkill());
        register(new SoliditySkill());
        register(new SturdySkill());
        register(new StrongholdSkill());
        register(new TechniqueUserSkill());
        register(new MonkSkill());
        register(new DevaSkill());
        register(new ProtectionSkill());
        register(new TalismanSkill());
        register(new SanctumSkill());
        register(new CelestialPowerSkill());
        register(new EnergyAttackSkill());
        register(new EnergySuperAttackSkill());
        register(new SpLessenedConsumptionSkill());
        register(new SpMinimizedConsumptionSkill());

        // Enhancement/Super-Enhancement skills come from the EnhancementSkills factory
        for (Skill s : EnhancementSkills.createAll()) {
            // Enhancement skills come from a factory, and canLearnSkill later asks the same
            // EnhancementSkills class for the status-condition tier ids. The two sides must agree
            // on those ids for the blocking rules to take effect.
            register(s);
        }

        register(new ImmortalitySkill());
        register(new VisionExpansionSkill());
        register(new VisionEnhancementSkill());
        register(new EvasionSkill());
        register(new MemorySkill());
        register(new RecordSkill());
        register(new HeatPerceptionSkill());
        register(new PresencePerceptionSkill());
        register(new SpacePerceptionSkill());
        register(new MotionPerceptionSkill());
        register(new TechniquePerceptionSkill());
        register(new MaterialPerceptionSkill());
        register(new ReactionPerceptionSkill());
        register(new DangerPerceptionSkill());
        register(new DetectionSkill());
        register(new ConcentrationSkill());
        register(new ThoughtAccelerationSkill());
        register(new ThoughtSuperAccelerationSkill());
        register(new ArithmeticProcessingSkill());
        register(new HighSpeedProcessingSkill());
        register(new SkillEliminationSkill());

        register(new EarthWyrmSkill());
        register(new FireWyrmSkill());
        register(new EarthDragonSkill());
        register(new FireDragonSkill());
        register(new LightWyrmSkill());
        register(new LightDragonSkill());

        register(new WyrmPowerSkill());
        register(new DragonPowerSkill());

        register(new HumanificationSkill());

        register(new EnmaSkill());
        register(new HeightOfOccultismSkill());
        register(new HadesSkill());
        register(new RevengeSkill());
        register(new AngerSkill());
        register(new RageSkill());
        register(new WrathSkill());
        register(new DivinityExpansionSkill());

        register(new DesireSkill());
        register(new DignitySkill());
        register(new PrideSkill());
        register(new WisdomSkill());
        register(new StudentRosterSkill());
        register(new WeaponCreationSkill());
        register(new WondrousWeaponCreationSkill());
        register(new DemonLordSkill());
        register(new HeroSkill());
        register(new GreatDemonLordSkill());
        register(new GreatHeroSkill());

        register(new FlightSkill());
        register(new HighSpeedFlightSkill());

        register(new AuditoryEnhancementSkill());
        register(new AuditoryExpansionSkill());
        register(new SilenceSkill());
        register(new OdorlessSkill());
        register(new OlfactoryEnhancementSkill());

        register(new IntimidationSkill());
        register(new TyrantSkill());
        register(new EmperorSkill());

        register(new TactileEnhancementSkill());
        register(new FiveSensesEnhancementSkill());
        register(new FiveSensesSuperEnhancementSkill());

        register(new CooperationSkill());
        register(new LeadershipSkill());
        register(new TelepathySkill());
        register(new FartalkSkill());
        register(new CreatureTrainingSkill());
        register(new KinControlSkill());

        register(new PoisonSynthesisSkill());
        register(new MedicineSynthesisSkill());
        register(new ExpelSkill());

        register(new TelescopicSightSkill());
        register(new ClairvoyanceSkill());
        register(new PanopticVisionSkill());
        register(new SpatialManeuveringSkill());
        register(new DimensionalManeuveringSkill());

        register(new MagicWarfareSkill());
        register(new MagicDivinitySkill());
        register(new MentalWarfareSkill());
        register(new BattleDivinitySkill());

        register(new TelekinesisSkill());
        register(new PsychokinesisSkill());

        // Simple passive skills without their own class
        register(new SimpleSkill("n_i_w", "n%I=W", SkillType.PASSIVE, -1, "A mysterious skill that the reincarnation from Earth holds", 0, false, 1, false));
        // Uses the ten-argument SimpleSkill constructor, so the category is set to "Other". The
        // n_i_w entry above uses the nine-argument form, which leaves the category null;
        // getCategory then reports "Other" for it as well.
        register(new SimpleSkill("taboo", "Taboo", SkillType.PASSIVE, -1, "A skill given to those who commit a taboo. Must never be raised.", 0, false, 10, false, "Other"));

        register(new VampireSkill());

        // Pain Mitigation family (special resistance-type skills)

        List<String> painMitigationConditions = java.util.List.of(
            "Naturally learned through combat:",
            "Take 100 damage to learn"
        );
        // The Pain family is registered by hand rather than through registerResistanceSkills. Its
        // evolution lists feed REVERSE_EVOLUTION_MAP: pain_mitigation lists both higher skills and
        // pain_super_mitigation lists suffering_nullification, so
        // getLowerTierSkills("suffering_nullification") returns both lower ids. These entries have
        // no element name, so getBehavior takes its generic branch for them.
        register(new SimpleSkill("pain_mitigation", "Pain Mitigation", SkillType.PASSIVE, 100, "Reduces the screen shake when taking damage by a small amount.", 0, false, 10, true, "Resistance", painMitigationConditions, java.util.List.of("pain_super_mitigation", "suffering_nullification")));
        List<String> painSuperMitigationConditions = java.util.List.of(
            "Skill evolution from Pain Mitigation:",
            "Reach LV. 10 with 100% EXP on Pain Mitigation"
        );
        // This skill costs -1 and can evolve only into suffering_nullification.
        // removeLowerTierResistanceSkills special-cases its id and removes pain_mitigation when it
        // is gained.
        register(new SimpleSkill("pain_super_mitigation", "Pain Super-Mitigation", SkillType.PASSIVE, -1, "Reduces the screen shake when taking damage by a large amount.", 0, false, 10, true, "Resistance", painSuperMitigationConditions, java.util.List.of("suffering_nullification")));
        List<String> sufferingNullificationConditions = java.util.List.of(
            "Skill evolution from Pain Super-Mitigation:",
            "Reach LV. 10 with 100% EXP on Pain Super-Mitigation"
        );
        // A single-level end tier with canEvolve false and an empty evolution list, so getBehavior
        // reports "Final tier skill". calculateAbsorptionExp would give 0 for it because its max
        // level is 1.
        register(new SimpleSkill("suffering_nullification", "Suffering Nullification", SkillType.PASSIVE, -1, "Completely removes the screen shake when taking damage.", 0, false, 1, false, "Resistance", sufferingNullificationConditions, java.util.List.of()));

        register(new HitSkill());
        register(new ProbabilityCorrectionSkill());
        register(new ProbabilitySuperCorrectionSkill());

        register(new ThrowSkill());
        register(new ThreadsmanshipSkill());
        register(new ThreadGeniusSkill());
        register(new CuttingThreadSkill());
        register(new SwordsmanshipSkill());
        register(new SharpClawSkill());
        register(new ForgemanshipSkill());

        register(new GlitchedRulerSkill());
        
        register(new SnatchSkill());
        register(new UsurpSkill());
        register(new GreedSkill());
        register(new MerchantSkill());
        register(new OvereatingSkill());
        register(new SatiationSkill());
        register(new GluttonySkill());
        register(new SelfRestraintSkill());
        register(new AsceticismSkill());
        register(new TemperanceSkill());
        register(new AssiduitySkill());
        register(new IndustriousnessSkill());
        register(new DiligenceSkill());
        register(new GritSkill());
        register(new TenacitySkill());
        register(new PerseveranceSkill());

        // Register the resistance skills of every damage element
        registerResistanceSkills();

        // Add all unique ruler skills and the glitched ruler to the set
        UNIQUE_SKILLS.addAll(RULER_SKILLS);
        // UNIQUE_SKILLS is a LinkedHashSet, so getUniqueSkills lists the ruler ids in the order
        // Arrays.asList gave them to the HashSet copy, followed by glitched_ruler. The fixed part
        // of that order is only that glitched_ruler comes last.
        UNIQUE_SKILLS.add("glitched_ruler");

        // Build reverse-evolution map: for each skill, which skills evolve INTO it?
        REVERSE_EVOLUTION_MAP = new HashMap<>();
        // Inverts every registered evolution chain. If skill A lists B and C, then B maps to [A]
        // and C maps to [A]. Because REGISTRY is a HashMap, the order of lower skills within a
        // list follows hash iteration order, not registration order.
        for (Map.Entry<String, Skill> entry : REGISTRY.entrySet()) {
            String skillId = entry.getKey();
            for (String higher : entry.getValue().getEvolutionChain()) {
                // computeIfAbsent creates the list the first time a higher id is seen, so a higher
                // id that several skills evolve into collects all of them in one list. A higher id
                // that is not itself registered still gets an entry.
                REVERSE_EVOLUTION_MAP.computeIfAbsent(higher, k -> new ArrayList<>()).add(skillId);
            }
        }
    }

    /**
     * Grants the reincarnation bonus: n%I=W, random skill points and one random skill from the reincarnation pool.
     */
    public static void grantReincarnationBonus(ServerPlayer player, PlayerSpiderData data) {
        // Checks the GRANT_REINCARNATION_BONUS game rule through the player's world. When the
        // check is false the method returns before any skill, point or title is granted.
        if (!player.m_9236_().m_46469_().m_46207_(ModGameRules.GRANT_REINCARNATION_BONUS)) return;

        String niwId = "n_i_w";
        // n%I=W is granted at level 1 only when the player lacks it and it is not banned. Calling
        // the method again therefore does not duplicate the skill, but the skill-point and
        // random-skill steps below still run again.
        if (!data.hasSkill(niwId) && !SkillBanConfig.isSkillBanned(niwId)) {
            data.addSkill(niwId, 1);
            player.m_213846_(Component.m_237113_("Acquired [").m_7220_(Component.m_237113_("n%I=W").m_130940_(ChatFormatting.YELLOW)).m_7220_(Component.m_237113_("]!")));
        }

        // Random skill points within the configured range
        int min = AldetoServerConfig.getReincarnationBonusMin();
        int max = AldetoServerConfig.getReincarnationBonusMax();
        // The random call receives the span max - min + 1, so with min 5 and max 10 it is given 6
        // and the result is offset from min. The config must keep max at or above min for this
        // span to stay positive.
        int bonusSP = min + player.m_217043_().m_188503_(max - min + 1);
        data.setSkillPoints(data.getSkillPoints() + bonusSP);
        player.m_213846_(Component.m_237113_("Acquired reincarnation bonus: \u00a7d" + bonusSP + " \u00a7fSkill Points!").m_130940_(ChatFormatting.WHITE));

        // Humans and vampires can also roll the vampire progenitor
        List<String> pool = new ArrayList<>(SkillBanConfig.getReincarnationSkills());
        // The configured reincarnation list is copied into a new ArrayList, so appending "vampire"
        // for human or vampire starters changes only this call's pool and not the list
        // SkillBanConfig returns.
        boolean isHumanOrVampireStarter = data.getCurrentEvolution() instanceof HumanEvolution || data.getCurrentEvolution() instanceof VampireEvolution;
        if (isHumanOrVampireStarter) {
            pool.add("vampire");
        }
        if (!pool.isEmpty()) {
            // One entry is picked with the pool size as the bound, so a pool of four entries
            // passes 4. An empty pool skips the random skill entirely.
            String randomSkill = pool.get(player.m_9236_().f_46441_.m_188503_(pool.size()));
            // There is no reroll. If the picked id is already held or banned, this call grants no
            // random skill or title at all.
            if (!data.hasSkill(randomSkill) && !SkillBanConfig.isSkillBanned(randomSkill)) {
                if ("vampire".equals(randomSkill)) {
                    // Only a human starter is switched to the VAMPIRE evolution through init. A
                    // starter who is already a vampire keeps its current evolution data and only
                    // receives the title.
                    if (data.getCurrentEvolution() instanceof HumanEvolution) {
                        data.init(VampireEvolution.VAMPIRE);
                    }
                    // Rolling "vampire" grants the Progenitor title instead of adding a skill, so
                    // data.hasSkill("vampire") stays false. A later call can therefore roll
                    // vampire again.
                    data.addTitle("Progenitor");
                    player.m_213846_(Component.m_237113_("Acquired reincarnation title [").m_7220_(Component.m_237113_("Progenitor").m_130940_(ChatFormatting.YELLOW)).m_7220_(Component.m_237113_("]!")));
                } else {
                    // Any other picked id is added at level 1. The announcement uses
                    // getDisplayName, which falls back to the raw id when the skill is not
                    // registered.
                    data.addSkill(randomSkill, 1);
                    player.m_213846_(Component.m_237113_("Acquired reincarnation skill [").m_7220_(Component.m_237113_(getDisplayName(randomSkill)).m_130940_(ChatFormatting.YELLOW)).m_7220_(Component.m_237113_("]!")));
                }
            }
        }
    }

    public static void register(Skill skill) {
        // Keys by skill.getId(), which for SimpleSkill is the sanitised lowercase id. An existing
        // entry with the same id is replaced.
        REGISTRY.put(skill.getId(), skill);
    }

    /**
     * Dynamically generates and registers the resistance skills and their evolutions.
     */
    private static void registerResistanceSkills() {
        // Goes through every DamageElement except UNKNOWN. Each element yields a tier 1 skill,
        // plus a tier 2 and a tier 3 skill only when the element returns a non-empty id for them.
        for (DamageElement el : DamageElement.values()) {
            if (el == DamageElement.UNKNOWN) continue;
            
            // Tier 1 SP cost: shared families cost more
            int t1Cost = (el == DamageElement.STATUS_CONDITION || el == DamageElement.PHYSICAL) ? SHARED_STATUS_TIER1_COST : RESISTANCE_TIER1_COST;
            
            // Evolution chain - includes both Tier 2 and Tier 3 (Nullify) for skill tree display
            java.util.List<String> t1Evolution = new java.util.ArrayList<>();
            // The tier 1 evolution list holds the tier 2 id and then the tier 3 id, so
            // REVERSE_EVOLUTION_MAP maps both higher tiers back to tier 1. canLearnSkill also
            // refuses tier 1 while either one is held.
            if (el.getTier2SkillId() != null && !el.getTier2SkillId().isEmpty()) {
                t1Evolution.add(el.getTier2SkillId());
            }
            if (el.getTier3SkillId() != null && !el.getTier3SkillId().isEmpty()) {
                t1Evolution.add(el.getTier3SkillId());
            }
            
            // Tier 1 has ten levels and canEvolve true, and passes the element's display name.
            // That name is what selects the "Pain" or damage-taken learning text in the
            // eight-argument overload.
            registerResistanceSkill(el.getTier1SkillId(), 10, t1Cost, "Resistance to " + el.getDisplayName().toLowerCase() + " damage.", true, 1, el.getDisplayName(), t1Evolution);
            
            // Tier 2 - check for empty string
            if (el.getTier2SkillId() != null && !el.getTier2SkillId().isEmpty()) {
                // Tier 2 cost is picked with the same shared-family test as tier 1. Both constants
                // are -1 in this class, so the choice has no effect on the value today.
                int t2Cost = (el == DamageElement.STATUS_CONDITION || el == DamageElement.PHYSICAL) ? SHARED_STATUS_TIER2_COST : RESISTANCE_TIER2_COST;
                // Tier 2 evolution includes Tier 3 (nullify) if it exists
                java.util.List<String> t2Evolution = el.getTier3SkillId() != null && !el.getTier3SkillId().isEmpty() ? java.util.List.of(el.getTier3SkillId()) : java.util.List.of();
                // Tier 2 evolves only into tier 3 when a tier 3 id exists, and otherwise has an
                // empty list. Because tier is 2 here, the registering overload gives it the custom
                // EXP curve.
                registerResistanceSkill(el.getTier2SkillId(), 10, t2Cost, "Stronger resistance to " + el.getDisplayName().toLowerCase() + " damage.", true, 2, el.getDisplayName(), t2Evolution);
            }
            
            // Tier 3 (Nullify) - single level, cannot evolve further
            if (el.getTier3SkillId() != null && !el.getTier3SkillId().isEmpty()) {
                // Tier 3 gets maxLevel 1, canEvolve false and an empty evolution list. Together
                // with calculateAbsorptionExp returning 0 for single-level skills, a held tier 3
                // never contributes absorbed EXP.
                int t3Cost = (el == DamageElement.STATUS_CONDITION || el == DamageElement.PHYSICAL) ? SHARED_STATUS_TIER3_COST : RESISTANCE_TIER3_COST;
                // Nullify is max tier, no evolution chain
                registerResistanceSkill(el.getTier3SkillId(), 1, t3Cost, "Nullifies " + el.getDisplayName().toLowerCase() + " damage.", false, 3, el.getDisplayName(), java.util.List.of());
            }
        }
    }

    private static void registerResistanceSkill(String id, int maxLevel, int baseCost, String desc, boolean canEvolve) {
        // The shorter overloads fill in tier 1, a null element name and an empty evolution list.
        // With a null element name no learning conditions are built, so the skill is registered
        // with an empty condition list (or with the custom curve when tier is 2).
        registerResistanceSkill(id, maxLevel, baseCost, desc, canEvolve, 1, null, java.util.List.of());
    }

    private static void registerResistanceSkill(String id, int maxLevel, int baseCost, String desc, boolean canEvolve, int tier) {
        registerResistanceSkill(id, maxLevel, baseCost, desc, canEvolve, tier, null, java.util.List.of());
    }

    private static void registerResistanceSkill(String id, int maxLevel, int baseCost, String desc, boolean canEvolve, int tier, String elementName) {
        registerResistanceSkill(id, maxLevel, baseCost, desc, canEvolve, tier, elementName, java.util.List.of());
    }

    private static void registerResistanceSkill(String id, int maxLevel, int baseCost, String desc, boolean canEvolve, int tier, String elementName, java.util.List<String> evolutionChain) {
        // Null or empty ids are ignored, so elements without a tier id cannot register a blank
        // skill.
        if (id == null || id.isEmpty()) return; // Skip empty IDs
        // This check uses the id as passed in, but the id actually registered is rebuilt from the
        // display name below. Example: "fire_resistance" becomes "Fire Resistance", and replacing
        // the space and lowercasing gives "fire_resistance" again. The two agree as long as the id
        // is lowercase snake_case.
        if (REGISTRY.containsKey(id)) return; // Skip if already registered
        
        // Create a clean display name from the ID (e.g. "fire_resistance" -> "Fire Resistance")
        String name = toDisplayName(id);
        
        // Build natural learning conditions based on element type and tier
        java.util.List<String> conditions = null;
        // Learning-condition text is built only when an element name is given. Tier 1 uses the
        // low-health wording for the element named "Pain" and the damage-taken wording for any
        // other element; tiers 2 and 3 use fixed evolution wording.
        if (elementName != null) {
            if (tier == 1) {
                // Tier 1 resistance: learned by taking damage
                if (elementName.equals("Pain")) {
                    // Pain: learned by enduring low health
                    conditions = java.util.List.of(
                        "Naturally learned by enduring low health:",
                        "Have HP reduced below 30% 15 times"
                    );
                } else if (!elementName.equals("Pain")) {
                    // Regular damage type: need to take 20% max health total
                    conditions = java.util.List.of(
                        "Naturally learned by taking " + elementName.toLowerCase() + " damage:",
                        "Take damage equal to 20% of your max health"
                    );
                }
            } else if (tier == 2) {
                // Tier 2 super-resistance: evolution from Tier 1
                conditions = java.util.List.of(
                    "Skill evolution from Tier 1:",
                    "Reach LV. 10 with 100% EXP on Tier 1 resistance"
                );
            } else if (tier == 3) {
                // Tier 3 nullification: evolution from Tier 2
                conditions = java.util.List.of(
                    "Skill evolution from Tier 2:",
                    "Reach LV. 10 with 100% EXP on Tier 2 resistance"
                );
            }
        }
        // Tier 2 always takes the constructor with explicit EXP parameters (80.0, 1.42, 1.1, 1.0).
        // SimpleSkill's getters return these because they are above zero, in place of the
        // inherited Skill values.
        if (tier == 2) {
            // Tier 2 (Super-Resistance) custom EXP curve: BaseEXP=80.0, GR=142%, Diff=1.1, Type=1.0
            register(new SimpleSkill(name.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(Locale.ROOT), name, com.aldeto.mod.core.skill.SkillType.PASSIVE, baseCost, desc, 0, false, maxLevel, canEvolve, "Resistance", 80.0f, 1.42f, 1.1f, 1.0f, conditions, evolutionChain, elementName, tier));
        } else if (conditions != null) {
            // For tiers 1 and 3, the conditions decide between the two remaining branches. Both
            // use the constructor that stores -1 for every EXP parameter, so the inherited Skill
            // curve applies.
            register(new SimpleSkill(name.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(Locale.ROOT), name, com.aldeto.mod.core.skill.SkillType.PASSIVE, baseCost, desc, 0, false, maxLevel, canEvolve, "Resistance", conditions, evolutionChain, elementName, tier));
        } else {
            register(new SimpleSkill(name.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(Locale.ROOT), name, com.aldeto.mod.core.skill.SkillType.PASSIVE, baseCost, desc, 0, false, maxLevel, canEvolve, "Resistance", java.util.List.of(), evolutionChain, elementName, tier));
        }
    }

    private static String toDisplayName(String id) {
        // Lowercases the id, turns underscores into spaces, splits on runs of whitespace and
        // capitalises the first character of each word. "fire_resistance" gives "Fire Resistance".
        // Characters other than underscores, such as hyphens, are kept, so "super-fire" gives
        // "Super-fire".
        String s = id.toLowerCase().replace('_', ' ').trim();
        String[] parts = s.split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(p.charAt(0)));
            if (p.length() > 1) sb.append(p.substring(1));
        }
        return sb.toString();
    }

    // ================================================================
    // Query Methods
    // ================================================================

    public static Optional<Skill> getSkill(String name) {
        // Null or empty input always yields an empty Optional, so every query built on getSkill
        // falls back to its default for such input.
        if (name == null || name.isEmpty()) return Optional.empty();
        // If already in snake_case (lowercase with underscores), use directly
        // This avoids re-normalization issues with names containing special chars
        if (name.equals(name.toLowerCase(Locale.ROOT)) && !name.contains(" ") && !name.contains("-")) {
            // A name that is already lowercase and has no space or hyphen is used as the key as it
            // is. This keeps ids containing other characters, such as "n_i_w", from being
            // rewritten before lookup.
            return Optional.ofNullable(REGISTRY.get(name));
        }
        // Otherwise normalize (handle display names, mixed case, etc.)
        String id = name.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        // Anything else is lowercased, and spaces and hyphens become underscores. "Pain
        // Super-Mitigation" becomes "pain_super_mitigation", which matches the registered id.
        return Optional.ofNullable(REGISTRY.get(id));
    }

    public static SkillType getType(String name) {
        // Unknown names are reported as ACTIVE, so a caller cannot tell an unregistered name from
        // a real active skill by type alone.
        return getSkill(name).map(Skill::getType).orElse(SkillType.ACTIVE);
    }

    public static int getCost(String name, String raceId) {
        Skill skill = getSkill(name).orElse(null);
        // Returns the registered base cost, including -1 for the higher resistance tiers, and 1000
        // when the name does not resolve. raceId does not affect the result.
        return skill != null ? skill.getBaseCost() : 1000;
    }

    /**
     * Checks whether the player can acquire the given skill.
     */
    public static boolean canLearnSkill(String skillName, PlayerSpiderData data) {
        // Null or empty input returns true before any rule is checked, so callers must pass a real
        // name and data to get a refusal.
        if (skillName == null || skillName.isEmpty() || data == null) return true; // fallback
        
        // Normalise to snake_case for consistent comparisons with REGISTRY keys
        String normSkill = skillName.toLowerCase().replace(' ', '_');

        // 0. Check for admin ban
        if (SkillBanConfig.isSkillBanned(skillName)) {
            // The ban lookup receives skillName exactly as given, not the normalised form.
            return false;
        }

        // 0.0. Check if player already has a higher-tier skill in this skill's evolution chain
        Skill skill = getSkill(skillName).orElse(null);
        if (skill != null) {
            // A skill whose evolution list contains any skill the player already holds is refused.
            // Example: holding pain_super_mitigation blocks pain_mitigation, because
            // pain_mitigation lists it.
            for (String evolvedSkillId : skill.getEvolutionChain()) {
                if (data.hasSkill(evolvedSkillId)) {
                    return false; // Cannot take base skill if already has evolved version
                }
            }
        }
        // 0b. Evil Eye skills require the "Ruler of Perseverance" title
        if (normSkill.contains("evil_eye")) {
            // Any name containing "evil_eye" after lowercasing and turning spaces into underscores
            // needs the exact title "Ruler of Perseverance". So "Petrifying Evil Eye" and
            // "petrifying_evil_eye" are both checked.
            if (data == null || !data.hasTitle("Ruler of Perseverance")) {
                return false;
            }
        }
        // 0c. Status Condition Super-Enhancement cannot be learned directly
        String scSuperId = EnhancementSkills.getTier2Id(DamageElement.STATUS_CONDITION);
        // The shared status-condition super-enhancement is always refused here; the only path to
        // it in this class is EnhancementSkills.checkStatusConditionConsolidation. The comparison
        // is exact, so only the factory's id string matches.
        if (scSuperId != null && skillName.equals(scSuperId)) {
            return false;
        }
        String scEnhId = EnhancementSkills.getTier1Id(DamageElement.STATUS_CONDITION);
        // The shared status-condition enhancement is refused once its own super tier or any of the
        // four family super tiers (poison, paralysis, petrification, exhaustion) is held.
        if (scEnhId != null && skillName.equals(scEnhId)) {
            // Block if player has the shared status condition super-enhancement
            if (scSuperId != null && data.hasSkill(scSuperId)) {
                return false;
            }
            // Also block if player has ANY of the 4 status condition family super-enhancements
            for (DamageElement el : new DamageElement[]{DamageElement.POISON, DamageElement.PARALYSIS, DamageElement.PETRIFICATION, DamageElement.EXHAUSTION}) {
                // A null tier 2 id from the factory for any of the four members is skipped rather
                // than treated as a match.
                String familyT2 = EnhancementSkills.getTier2Id(el);
                if (familyT2 != null && data.hasSkill(familyT2)) {
                    return false;
                }
            }
        }
        
        // Block family enhancement skills if player has the status condition enhancement or super-enhancement
        if (EnhancementSkills.isStatusConditionFamilyEnhancement(skillName)) {
            // Not the status condition tier 1/tier 2 themselves
            if (!skillName.equals(scEnhId) && !skillName.equals(scSuperId)) {
                // Block if player has status condition tier 1 (enhancement)
                if (scEnhId != null && data.hasSkill(scEnhId)) {
                    // A family member's enhancement is refused while the shared status-condition
                    // enhancement or super-enhancement is held, so the shared skill and individual
                    // members are never learned alongside each other through this method.
                    return false;
                }
                // Also block if player has status condition tier 2 (super-enhancement)
                if (scSuperId != null && data.hasSkill(scSuperId)) {
                    return false;
                }
            }
        }

        // 2. Wyrm Barrier requires at least 1 Wyrm kill
        if ("wyrm_barrier".equals(normSkill)) {
            // Wyrm Barrier is matched on the normalised name, so "Wyrm Barrier" is also caught,
            // and needs at least one recorded wyrm kill.
            if (data.getWyrmKillCount() < 1) return false;
        }

        // 3. Hierarchical Resistance Skill Tree Logic
        DamageElement element = DamageElement.fromSkillId(skillName);
        // Names that DamageElement.fromSkillId does not map to an element skip the resistance
        // rules and are allowed. Every non-resistance skill that passed the checks above ends here
        // with true.
        if (element == DamageElement.UNKNOWN) return true;

        String t1Id = element.getTier1SkillId();
        String t2Id = element.getTier2SkillId();
        String t3Id = element.getTier3SkillId();

        // Rule: Lower tiers cannot be acquired once a higher tier (own or shared family) exists
        if (skillName.equals(t1Id)) {
            // Normal resistance cannot be learned if ANY higher skill exists.
            if ((t2Id != null && !t2Id.isEmpty() && data.hasSkill(t2Id)) || (t3Id != null && !t3Id.isEmpty() && data.hasSkill(t3Id))) return false;
            
            // Tier 1 rules for a shared-family element. Example: learning a poison tier 1 while
            // holding the status-condition tier 2 or tier 3 is refused. STATUS_CONDITION itself
            // belongs to the family, so its own tier 1 is also refused once its higher tiers are
            // held.
            if (isSharedStatusFamily(element) && (data.hasSkill(DamageElement.STATUS_CONDITION.getTier2SkillId()) || data.hasSkill(DamageElement.STATUS_CONDITION.getTier3SkillId()))) return false;
            // The same rule for the physical family: a tier 1 of destruction, impact, cutting,
            // piercing, shock or physical is refused while PHYSICAL tier 2 or tier 3 is held.
            if (isSharedPhysicalFamily(element) && (data.hasSkill(DamageElement.PHYSICAL.getTier2SkillId()) || data.hasSkill(DamageElement.PHYSICAL.getTier3SkillId()))) return false;
        }
        if (skillName.equals(t2Id)) {
            // Super Resistance (T2) cannot be learned if Nullification (T3) exists.
            if (t3Id != null && !t3Id.isEmpty() && data.hasSkill(t3Id)) return false;
            
            // A family member's tier 2 is refused once the shared family's tier 3 is held, but
            // holding the shared tier 2 does not block it.
            if (isSharedStatusFamily(element) && data.hasSkill(DamageElement.STATUS_CONDITION.getTier3SkillId())) return false;
            if (isSharedPhysicalFamily(element) && data.hasSkill(DamageElement.PHYSICAL.getTier3SkillId())) return false;
        }

        // Reached when no rule refused the skill. Neither skill points nor any other cost is
        // checked here.
        return true;
    }

    /**
     * Removes lower-tier resistance skills when acquiring a higher-tier version.
     * Returns the EXP absorbed.
     */
    public static int removeLowerTierResistanceSkills(PlayerSpiderData data, String skillName) {
        // Uses bonus calculation, which is what checkFamilyConsolidation relies on to convert
        // lower tiers into EXP.
        return removeLowerTierResistanceSkills(data, skillName, true); // Default: calculate bonus EXP
    }

    public static int removeLowerTierResistanceSkills(PlayerSpiderData data, String skillName, boolean calculateBonusExp) {
        // Returns 0 without removing anything when the name or data is missing.
        if (skillName == null || skillName.isEmpty() || data == null) return 0;
        
        // Normalise to snake_case for consistent comparisons with REGISTRY keys
        String normSkill = skillName.toLowerCase().replace(' ', '_');
        
        // Special case for Pain skills (both id formats)
        if ("pain_super_mitigation".equals(normSkill) || "pain_super-mitigation".equals(normSkill)) {
            // Remove pain_mitigation when acquiring pain_super_mitigation
            data.removeSkill("pain_mitigation");
            // Both the underscore id and the spaced form are removed, so data keyed either way is
            // cleaned. Pain skills never yield bonus EXP.
            data.removeSkill("pain mitigation");
            return 0;
        }
        if ("suffering_nullification".equals(normSkill)) {
            // Remove all pain skills when acquiring suffering_nullification
            data.removeSkill("pain_mitigation");
            // Suffering Nullification clears both lower Pain tiers in both forms and also returns
            // 0.
            data.removeSkill("pain mitigation");
            data.removeSkill("pain_super_mitigation");
            data.removeSkill("pain super-mitigation");
            return 0;
        }

        DamageElement el = DamageElement.fromSkillId(skillName);
        // Names that do not resolve to an element remove nothing, so calling this for a
        // non-resistance skill has no effect.
        if (el == DamageElement.UNKNOWN) return 0;

        int bonusExp = 0;
        String t1Id = el.getTier1SkillId();
        String t2Id = el.getTier2SkillId();
        String t3Id = el.getTier3SkillId();
        
        // Calculate bonus EXP before removing skills
        // If learning Tier 3 as the final tier, don't calculate bonus
        boolean shouldCalculateBonus = calculateBonusExp && !skillName.equals(t3Id);
        
        // If learning a shared Tier 1, remove the family members' Tier 1
        if (skillName.equals(t1Id)) {
            // Gaining the shared tier 1 of a family removes every member's tier 1 at full
            // absorption weight. Gaining an ordinary element's tier 1 removes nothing, because no
            // lower tier exists.
            if (el == DamageElement.STATUS_CONDITION) {
                // Absorption is computed before each removal, since calculateAbsorptionExp returns
                // 0 once the skill is gone. Reordering these calls would zero the bonus.
                for (DamageElement sc : new DamageElement[]{DamageElement.POISON, DamageElement.PARALYSIS, DamageElement.PETRIFICATION, DamageElement.EXHAUSTION}) {
                    if (shouldCalculateBonus) {
                        bonusExp += calculateAbsorptionExp(data, sc.getTier1SkillId(), 1.0f);
                    }
                    data.removeSkill(sc.getTier1SkillId());
                }
            } else if (el == DamageElement.PHYSICAL) {
                for (DamageElement p : new DamageElement[]{DamageElement.DESTRUCTION, DamageElement.IMPACT, DamageElement.CUTTING, DamageElement.PIERCING, DamageElement.SHOCK}) {
                    if (shouldCalculateBonus) {
                        bonusExp += calculateAbsorptionExp(data, p.getTier1SkillId(), 1.0f);
                    }
                    data.removeSkill(p.getTier1SkillId());
                }
            }
        }
        
        // If learning Tier 2, remove Tier 1 and all lower tiers
        if (skillName.equals(t2Id)) {
            // Gaining tier 2 absorbs the element's own tier 1 at full weight before removing it.
            if (t1Id != null && !t1Id.isEmpty()) {
                if (shouldCalculateBonus) {
                    bonusExp += calculateAbsorptionExp(data, t1Id, 1.0f);
                }
                data.removeSkill(t1Id);
            }
            if (el == DamageElement.STATUS_CONDITION) {
                for (DamageElement sc : new DamageElement[]{DamageElement.POISON, DamageElement.PARALYSIS, DamageElement.PETRIFICATION, DamageElement.EXHAUSTION}) {
                    if (shouldCalculateBonus) {
                        // For a shared tier 2, member tier 1 skills count at half weight and
                        // member tier 2 skills at full weight. Example: a member tier 1 whose
                        // per-level sum is 60 contributes 30 here but 60 when absorbed by the
                        // shared tier 1.
                        bonusExp += calculateAbsorptionExp(data, sc.getTier1SkillId(), 0.5f);
                        bonusExp += calculateAbsorptionExp(data, sc.getTier2SkillId(), 1.0f);
                    }
                    data.removeSkill(sc.getTier1SkillId());
                    data.removeSkill(sc.getTier2SkillId());
                }
            } else if (el == DamageElement.PHYSICAL) {
                for (DamageElement p : new DamageElement[]{DamageElement.DESTRUCTION, DamageElement.IMPACT, DamageElement.CUTTING, DamageElement.PIERCING, DamageElement.SHOCK}) {
                    if (shouldCalculateBonus) {
                        bonusExp += calculateAbsorptionExp(data, p.getTier1SkillId(), 0.5f);
                        bonusExp += calculateAbsorptionExp(data, p.getTier2SkillId(), 1.0f);
                    }
                    data.removeSkill(p.getTier1SkillId());
                    data.removeSkill(p.getTier2SkillId());
                }
            }
        }

        // If learning Tier 3 (Nullification), remove all lower skills AND the consolidated lower skills
        if (skillName.equals(t3Id)) {
            // Gaining tier 3 removes the element's own tier 1 and tier 2. When tier 3 is the named
            // skill the bonus flag is false, so these removals add no EXP.
            if (t1Id != null && !t1Id.isEmpty()) {
                if (shouldCalculateBonus) {
                    bonusExp += calculateAbsorptionExp(data, t1Id, 1.0f);
                }
                data.removeSkill(t1Id);
            }
            if (t2Id != null && !t2Id.isEmpty()) {
                if (shouldCalculateBonus) {
                    bonusExp += calculateAbsorptionExp(data, t2Id, 1.0f);
                }
                data.removeSkill(t2Id);
            }
            
            // Status Condition Family member: remove shared Status Condition Tier 1 and Tier 2
            if (el.isStatusCondition() && el != DamageElement.STATUS_CONDITION) {
                // A status family member's tier 3 also removes the shared status-condition tier 1
                // and tier 2. Since shouldCalculateBonus is false for every tier 3 name, these
                // absorption calls never run on this path.
                if (shouldCalculateBonus) {
                    bonusExp += calculateAbsorptionExp(data, DamageElement.STATUS_CONDITION.getTier1SkillId(), 1.0f);
                    bonusExp += calculateAbsorptionExp(data, DamageElement.STATUS_CONDITION.getTier2SkillId(), 1.0f);
                }
                data.removeSkill(DamageElement.STATUS_CONDITION.getTier1SkillId());
                data.removeSkill(DamageElement.STATUS_CONDITION.getTier2SkillId());
            }

            // Physical Family member: remove shared Physical Tier 1 and Tier 2
            if (el.isPhysical() && el != DamageElement.PHYSICAL && el != DamageElement.UNKNOWN) {
                // The same clean-up for a physical family member reaching tier 3. The UNKNOWN test
                // cannot fail here, because UNKNOWN returned earlier.
                if (shouldCalculateBonus) {
                    bonusExp += calculateAbsorptionExp(data, DamageElement.PHYSICAL.getTier1SkillId(), 1.0f);
                    bonusExp += calculateAbsorptionExp(data, DamageElement.PHYSICAL.getTier2SkillId(), 1.0f);
                }
                data.removeSkill(DamageElement.PHYSICAL.getTier1SkillId());
                data.removeSkill(DamageElement.PHYSICAL.getTier2SkillId());
            }
            
            // If learning the shared Status Condition Tier 3 itself, remove ALL family members' tiers
            if (el == DamageElement.STATUS_CONDITION) {
                // Remove all 4 status sub-elements completely
                for (DamageElement sc : new DamageElement[]{DamageElement.POISON, DamageElement.PARALYSIS, DamageElement.PETRIFICATION, DamageElement.EXHAUSTION}) {
                    // The shared status-condition tier 3 wipes every tier of all four members,
                    // including their own tier 3 skills when those ids are non-null.
                    if (shouldCalculateBonus) {
                        bonusExp += calculateAbsorptionExp(data, sc.getTier1SkillId(), 1.0f);
                        bonusExp += calculateAbsorptionExp(data, sc.getTier2SkillId(), 1.0f);
                    }
                    data.removeSkill(sc.getTier1SkillId());
                    data.removeSkill(sc.getTier2SkillId());
                    // Only member tier 3 ids are null-checked here; member tier 1 and tier 2 ids
                    // go to removeSkill as they are.
                    if (sc.getTier3SkillId() != null) data.removeSkill(sc.getTier3SkillId());
                }
            }
            
            // If learning the shared Physical Tier 3 itself, remove ALL family members' tiers
            if (el == DamageElement.PHYSICAL) {
                // Remove all 5 physical sub-elements completely
                for (DamageElement p : new DamageElement[]{DamageElement.DESTRUCTION, DamageElement.IMPACT, DamageElement.CUTTING, DamageElement.PIERCING, DamageElement.SHOCK}) {
                    // The shared physical tier 3 likewise removes all tiers of its five members.
                    if (shouldCalculateBonus) {
                        bonusExp += calculateAbsorptionExp(data, p.getTier1SkillId(), 1.0f);
                        bonusExp += calculateAbsorptionExp(data, p.getTier2SkillId(), 1.0f);
                    }
                    data.removeSkill(p.getTier1SkillId());
                    data.removeSkill(p.getTier2SkillId());
                    if (p.getTier3SkillId() != null) data.removeSkill(p.getTier3SkillId());
                }
            }
        }
        // The total is an int built from truncated per-level shares, and is 0 whenever the flag is
        // off or the named skill is a tier 3.
        return bonusExp;
    }

    /**
     * Checks if any families meet their consolidation criteria.
     */
    public static void checkFamilyConsolidation(ServerPlayer player, PlayerSpiderData data) {
        // Status Condition Consolidation
        DamageElement[] statusFamily = { DamageElement.POISON, DamageElement.PARALYSIS, DamageElement.PETRIFICATION, DamageElement.EXHAUSTION };
        // Status consolidation runs before physical consolidation. Each call can grant at most one
        // shared tier, so in one call at most one status and one physical tier are added, plus
        // whatever EnhancementSkills grants.
        checkAndApplyConsolidation(player, data, statusFamily, DamageElement.STATUS_CONDITION);

        // Physical Consolidation
        DamageElement[] physicalFamily = { DamageElement.DESTRUCTION, DamageElement.IMPACT, DamageElement.CUTTING, DamageElement.PIERCING, DamageElement.SHOCK };
        // The physical family has five members, and all five must hold the same tier before the
        // shared tier is granted.
        checkAndApplyConsolidation(player, data, physicalFamily, DamageElement.PHYSICAL);
        
        // Status Condition Super-Enhancement Consolidation
        EnhancementSkills.checkStatusConditionConsolidation(player, data);
    }

    /**
     * Tiers are tried from 1 to 3. For each tier every family member must hold that tier's skill;
     * a null id for any member fails that tier. If the shared tier is already held, the loop moves
     * on to the next tier, so a player holding shared tier 1 and all member tier 2 skills gets
     * shared tier 2 in the same call.
     */
    private static void checkAndApplyConsolidation(ServerPlayer player, PlayerSpiderData data, DamageElement[] family, DamageElement consolidated) {
        for (int tier = 1; tier <= 3; tier++) {
            boolean allSubcollected = true;
            for (DamageElement el : family) {
                // Selects the tier 1, 2 or 3 id of each member, matching the current loop tier.
                String id = (tier == 1) ? el.getTier1SkillId() : (tier == 2 ? el.getTier2SkillId() : el.getTier3SkillId());
                if (id == null || !data.hasSkill(id)) {
                    allSubcollected = false;
                    break;
                }
            }

            if (allSubcollected) {
                String targetSkill = (tier == 1) ? consolidated.getTier1SkillId() : (tier == 2 ? consolidated.getTier2SkillId() : consolidated.getTier3SkillId());
                // A null shared id, or one the player already holds, sends the loop on to the next
                // tier.
                if (targetSkill != null && !data.hasSkill(targetSkill)) {
                    // Absorb EXP and clean up
                    int absorbedExp = removeLowerTierResistanceSkills(data, targetSkill);
                    // The lower skills are removed and their EXP is totalled first, and only then
                    // is the shared skill added, so the new instance exists when the bonus is
                    // applied. For a tier 3 target the total is 0 because bonus calculation is off
                    // for tier 3 names.
                    data.addSkill(targetSkill);
                    if (absorbedExp > 0) {
                        SkillInstance consolidatedInstance = data.getSkillInstance(targetSkill);
                        if (consolidatedInstance != null) {
                            // The absorbed EXP goes through SkillInstance.addExperience with the
                            // player, so any level-ups follow that method's own rules.
                            consolidatedInstance.addExperience(absorbedExp, player);
                        }
                    }
                    player.m_213846_(Component.m_237113_("<Condition satisfied. [").m_7220_(Component.m_237113_(getDisplayName(targetSkill)).m_130940_(ChatFormatting.YELLOW)).m_7220_(Component.m_237113_("] had been acquired.>").m_130940_(ChatFormatting.WHITE)));
                    SpiderCapability.markDirty(player);
                    // Returns after the first grant, so one call never grants two tiers of the
                    // same family.
                    return;
                }
            }
        }
    }

    /**
     * Returns 0 for a null id, a skill the player lacks, a missing instance or an unregistered
     * definition.
     */
    private static int calculateAbsorptionExp(PlayerSpiderData data, String id, float multiplier) {
        if (id == null || !data.hasSkill(id)) return 0;
        SkillInstance instance = data.getSkillInstance(id);
        Skill def = getSkill(id).orElse(null);
        if (instance == null || def == null) return 0;

        // Single-level skills contribute no EXP
        if (def.getMaxLevel() <= 1) return 0;

        // Sums a quarter of the EXP needed for each level already completed, each share scaled and
        // truncated on its own. Example: at level 3, with getExpToLevelUp giving 100 for level 1
        // and 142 for level 2, the result is 25 + 35 = 60 at weight 1.0, and 12 + 17 = 29 at
        // weight 0.5.
        int totalExp = 0;
        // A quarter of the cumulative EXP required for levels 1..currentLevel-1, scaled by the multiplier
        for (int l = 1; l < instance.getLevel(); l++) {
            // Level 1 contributes nothing, because the loop stops before the current level.
            // Truncation happens per level, so small skills can add 0 even with a nonzero
            // multiplier.
            totalExp += (int)((def.getExpToLevelUp(l) / 4.0f) * multiplier);
        }
        return totalExp;
    }

    private static boolean isSharedStatusFamily(DamageElement el) {
        // Includes STATUS_CONDITION itself as well as its four members, so canLearnSkill applies
        // the shared higher-tier block to the shared tier 1 and tier 2 too.
        return el == DamageElement.POISON || el == DamageElement.PARALYSIS || 
               el == DamageElement.PETRIFICATION || el == DamageElement.EXHAUSTION ||
               el == DamageElement.STATUS_CONDITION;
    }

    private static boolean isSharedPhysicalFamily(DamageElement el) {
        // Includes PHYSICAL itself along with its five members, for the same reason.
        return el == DamageElement.DESTRUCTION || el == DamageElement.IMPACT || 
               el == DamageElement.CUTTING || el == DamageElement.PIERCING || 
               el == DamageElement.SHOCK || el == DamageElement.PHYSICAL;
    }

    public static String getDescription(String name) {
        Skill skill = getSkill(name).orElse(null);
        // Unregistered names get the fixed text "Not Implemented." instead of null.
        return skill != null ? skill.getDescription() : "Not Implemented.";
    }

    public static String getDisplayName(String name) {
        // Falls back to the input string, so an unregistered id is shown as it is.
        return getSkill(name).map(Skill::getName).orElse(name);
    }

    /**
     * Derives a new skill from an existing one.
     * Adds the derived skill at level 1 with the source's enabled state; the source skill is kept.
     */
    public static void deriveSkill(Player player, PlayerSpiderData data, SkillInstance source, String derivedSkillId) {
        // Returns without a change when the source is null or the derived id is null or empty.
        if (source == null || derivedSkillId == null || derivedSkillId.isEmpty()) return;
        
        // Skip if player already has a higher evolution of the derived skill
        Skill derivedSkill = getSkill(derivedSkillId).orElse(null);
        if (derivedSkill != null) {
            // Derivation is skipped when the player already holds any skill in the derived skill's
            // evolution list. An unregistered derived id has no list and is always added.
            for (String evolvedId : derivedSkill.getEvolutionChain()) {
                if (data.hasSkill(evolvedId)) {
                    return;
                }
            }
        }
        
        // 1. Add the new skill at Level 1
        data.addSkill(derivedSkillId, 1);
        // The derived skill starts at level 1 and copies the source's enabled flag, but only if an
        // instance comes back after adding. The source instance itself is left unchanged.
        SkillInstance derivedInstance = data.getSkillInstance(derivedSkillId);
        if (derivedInstance != null) {
            derivedInstance.setEnabled(source.isEnabled());
        }
        
        // 2. Message
        String sourceName = getDisplayName(source.getName());
        String derivedName = getDisplayName(derivedSkillId);
        int sourceLevel = source.getLevel();
        
        // The separator-framed text, the sound and the dirty mark happen only for a ServerPlayer.
        // For any other Player the skill is still added to data, but nothing is announced or
        // marked.
        if (player instanceof ServerPlayer sp) {
            Component sep = Component.m_237113_("----------------------------------------")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            
            Component msg = Component.m_237113_("<Condition satisfied. Skill [").m_130940_(ChatFormatting.WHITE)
                .m_7220_(Component.m_237113_(sourceName + " Lv." + sourceLevel).m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("] has derived into [").m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(derivedName + " Lv.1").m_130940_(ChatFormatting.GREEN))
                .m_7220_(Component.m_237113_("].>").m_130940_(ChatFormatting.WHITE));
            
            sp.m_213846_(sep);
            sp.m_213846_(msg);
            sp.m_213846_(sep);
            sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0f, 1.5f);
            // The dirty mark comes after the data change and the text, and only on the
            // server-player path.
            SpiderCapability.markDirty(sp);
        }
    }

    public static String getIcon(String name) {
        // Returns the icon ResourceLocation as a string; for SimpleSkill this is
        // aldeto:textures/gui/skills/<id>.png. Unknown names give an empty string.
        return getSkill(name).map(Skill::getIcon).map(ResourceLocation::toString).orElse("");
    }

    /**
     * Get all registered skill names.
     */
    public static Collection<String> getAllSkillNames() {
        // Returns the registry's live key set rather than a copy, so removing from it would also
        // remove skills from REGISTRY.
        return REGISTRY.keySet();
    }

    /**
     * Get the category of a skill.
     */
    public static String getCategory(String skillName) {
        // Null, empty, unregistered and null-category skills all report "Other", which is also the
        // last entry in getCategoryOrder.
        if (skillName == null || skillName.isEmpty()) return "Other";
        Skill skill = getSkill(skillName).orElse(null);
        if (skill != null && skill.getCategory() != null) {
            return skill.getCategory();
        }
        // Default to Other for uncategorized skills
        return "Other";
    }

    /**
     * Get list of all categories in display order.
     */
    public static String[] getCategoryOrder() {
        // Builds a new array on each call, so a caller may reorder its copy without affecting
        // others. Categories returned by getCategory that are not listed here have no position in
        // this order.
        return new String[] {
            "Stat & Ability",      // 1. Stat and Ability Passives
            "Attack",        // 2. Attacks 
            "Enhancement",   // 3. Enhancements & super-enhancements
            "Active",        // 4. Non-attack actives
            "Leadership",    // 5. Leadership skills
            "Perception",    // 6. Perceptions/Awarenesses
            "Magic",         // 7. Magics
            "Resistance",    // 8. Resistances
            "Passive",       // 9. Other non-resistance passives
            "Other"          // 10. Others
        };
    }

    /**
     * Check if a skill is a unique skill (the ruler skills and the glitched ruler).
     */
    public static boolean isUniqueSkill(String skillName) {
        // Exact membership test, with no name normalisation, against the ruler ids and
        // glitched_ruler.
        return UNIQUE_SKILLS.contains(skillName);
    }

    /**
     * Get all unique skills.
     */
    public static Set<String> getUniqueSkills() {
        // Read-only view of the live set, so callers see its contents but cannot add or remove
        // entries.
        return Collections.unmodifiableSet(UNIQUE_SKILLS);
    }

    /**
     * Gets the evolution chain (higher-tier skill IDs) for a skill.
     */
    public static List<String> getEvolutionChainSkills(String skillId) {
        Optional<Skill> skillOpt = getSkill(skillId);
        if (skillOpt.isEmpty()) {
            return Collections.emptyList();
        }
        // Returns a read-only view of the skill's own evolution list, in the order the skill
        // declares it. Unknown ids give an empty list.
        return Collections.unmodifiableList(skillOpt.get().getEvolutionChain());
    }

    /**
     * Gets ALL skills that are *lower-tier* than the given skill (i.e. skills
     * that eventually evolve INTO it, directly or transitively).
     */
    public static List<String> getLowerTierSkills(String skillId) {
        // Collects every skill that evolves into skillId, directly or through intermediate tiers.
        // The LinkedHashSet drops duplicates that are reached along more than one path. It relies
        // on evolution lists containing no cycle, since each level recurses without a visited
        // check.
        java.util.LinkedHashSet<String> result = new java.util.LinkedHashSet<>();
        java.util.Collection<String> direct = REVERSE_EVOLUTION_MAP.getOrDefault(skillId, java.util.Collections.emptyList());
        for (String lower : direct) {
            // Each direct lower skill is added before its own lower skills. For a generated tier 3
            // this yields both the tier 1 and tier 2 ids, with tier 1 appearing once even though
            // it is reached directly and through tier 2.
            result.add(lower);
            // Recurse for deeper chains
            result.addAll(getLowerTierSkills(lower));
        }
        // A fresh ArrayList copy is returned, so callers may change it freely.
        return new java.util.ArrayList<>(result);
    }

    // ================================================================
    // Inner simple delegate
    // ================================================================
    private static class SimpleSkill extends Skill {
        /**
         * SimpleSkill stores every property it reports as a final field set in one of its two main
         * constructors; all other constructors only fill in defaults and delegate.
         */
        final int baseCost;
        final String description;
        final int castingTime;
        final boolean holdToCast;
        final int maxLevel;
        /**
         * The four EXP fields hold -1 unless given explicitly. Their getters use a value only when
         * it is above zero, so -1 or 0 falls back to the inherited Skill values.
         */
        final float customBaseExp;
        final float customGrowthRate;
        final float customDifficulty;
        final float customType;
        /**
         * Display text for the learning conditions and the ids this skill evolves into. The
         * evolution list also feeds REVERSE_EVOLUTION_MAP and the higher-tier checks in
         * canLearnSkill and deriveSkill.
         */
        final List<String> naturalLearningConditions;
        final List<String> evolutionChain;
        final String elementName;
        /**
         * elementName and tier together select the resistance text in getBehavior. Skills built
         * without them have a null name and tier 0.
         */
        final int tier; // 1 = Resistance, 2 = Super-Resistance, 3 = Nullification

        /**
         * Name-only form: the display name is turned into an id by replacing characters outside
         * letters, digits and / . _ - with underscores and lowercasing. "Fire Aura" becomes
         * "fire_aura". The call then passes through the id-based constructors, taking ten levels,
         * no casting time, no category and no custom EXP.
         */
        SimpleSkill(String name, SkillType type, int baseCost, String descr) {
            this(name.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, type, baseCost, descr);
        }

        SimpleSkill(String id, String name, SkillType type, int baseCost, String descr) {
            this(id.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, type, baseCost, descr, 0, false, 10, false);
        }

        SimpleSkill(String name, SkillType type, int baseCost, String descr, int castingTime) {
            this(name.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, type, baseCost, descr, castingTime, false, 10, false);
        }

        SimpleSkill(String name, SkillType type, int baseCost, String descr, int castingTime, boolean holdToCast) {
            this(name.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, type, baseCost, descr, castingTime, holdToCast, 10, false);
        }

        SimpleSkill(String name, SkillType type, int baseCost, String descr, int castingTime, boolean holdToCast, int maxLevel) {
            this(name.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, type, baseCost, descr, castingTime, holdToCast, maxLevel, false);
        }

        SimpleSkill(String name, SkillType type, int baseCost, String descr, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve) {
            this(name.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, type, baseCost, descr, castingTime, holdToCast, maxLevel, canEvolve);
        }

        SimpleSkill(String name, SkillType type, int baseCost, String descr, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve, String category) {
            this(name.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, type, baseCost, descr, castingTime, holdToCast, maxLevel, canEvolve, category);
        }

        SimpleSkill(String name, SkillType type, int baseCost, String descr, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve, String category, float customBaseExp, float customGrowthRate, float customDifficulty, float customType) {
            this(name.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, type, baseCost, descr, castingTime, holdToCast, maxLevel, canEvolve, category, customBaseExp, customGrowthRate, customDifficulty, customType);
        }
        
        /**
         * Sets the category to null, and from there the chain adds -1 EXP values, no conditions,
         * an empty evolution list, a null element name and tier 0.
         */
        SimpleSkill(String id, String name, SkillType type, int baseCost, String descr, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve) {
            this(id.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, type, baseCost, descr, castingTime, holdToCast, maxLevel, canEvolve, null);
        }
        
        SimpleSkill(String id, String name, SkillType type, int baseCost, String descr, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve, String category) {
            this(id.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, type, baseCost, descr, castingTime, holdToCast, maxLevel, canEvolve, category, -1.0f, -1.0f, -1.0f, -1.0f);
        }
        
        /**
         * Adds a null condition list and an empty evolution list; getNaturalLearningConditions
         * later turns the null into an empty list.
         */
        SimpleSkill(String id, String name, SkillType type, int baseCost, String descr, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve, String category, float customBaseExp, float customGrowthRate, float customDifficulty, float customType) {
            this(id, name, type, baseCost, descr, castingTime, holdToCast, maxLevel, canEvolve, category, customBaseExp, customGrowthRate, customDifficulty, customType, null, java.util.List.of());
        }

        SimpleSkill(String id, String name, SkillType type, int baseCost, String descr, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve, String category, float customBaseExp, float customGrowthRate, float customDifficulty, float customType, List<String> naturalLearningConditions, List<String> evolutionChain) {
            this(id, name, type, baseCost, descr, castingTime, holdToCast, maxLevel, canEvolve, category, customBaseExp, customGrowthRate, customDifficulty, customType, naturalLearningConditions, evolutionChain, null, 0);
        }

        SimpleSkill(String id, String name, SkillType type, int baseCost, String descr, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve, String category, List<String> naturalLearningConditions, List<String> evolutionChain) {
            this(id, name, type, baseCost, descr, castingTime, holdToCast, maxLevel, canEvolve, category, naturalLearningConditions, evolutionChain, null, 0);
        }

        /**
         * Main constructor with custom EXP values. The id is sanitised once more, so every
         * constructor path ends in the same lowercase id. The icon path lowercases first and then
         * replaces characters outside [a-z0-9/._-], giving aldeto:textures/gui/skills/<id>.png.
         */
        SimpleSkill(String id, String name, SkillType type, int baseCost, String descr, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve, String category, float customBaseExp, float customGrowthRate, float customDifficulty, float customType, List<String> naturalLearningConditions, List<String> evolutionChain, String elementName, int tier) {
            // The id is sanitised once more here, so every constructor path ends in the same
            // lowercase id. The icon path lowercases first and then replaces characters outside
            // [a-z0-9/._-], giving aldeto:textures/gui/skills/<id>.png.
            super(id.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, new ResourceLocation("aldeto", "textures/gui/skills/" + id.toLowerCase().replaceAll("[^a-z0-9/._-]", "_") + ".png"), type, canEvolve, category);
            this.baseCost = baseCost;
            this.description = descr;
            this.castingTime = castingTime;
            this.holdToCast = holdToCast;
            // maxLevel is raised to at least 1, so a 0 or negative value becomes a single-level
            // skill. calculateAbsorptionExp then treats it as contributing no EXP.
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
         * Main constructor without custom EXP: it sets all four EXP fields to -1 so that every
         * getter defers to Skill. Pain and most generated resistance skills reach this
         * constructor.
         */
        SimpleSkill(String id, String name, SkillType type, int baseCost, String descr, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve, String category, List<String> naturalLearningConditions, List<String> evolutionChain, String elementName, int tier) {
            super(id.replaceAll("[^a-zA-Z0-9/._-]", "_").toLowerCase(), name, new ResourceLocation("aldeto", "textures/gui/skills/" + id.toLowerCase().replaceAll("[^a-z0-9/._-]", "_") + ".png"), type, canEvolve, category);
            this.baseCost = baseCost;
            this.description = descr;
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
        
        /**
         * Takes learning conditions but no evolution list, passing an empty list.
         */
        SimpleSkill(String id, String name, SkillType type, int baseCost, String descr, int castingTime, boolean holdToCast, int maxLevel, boolean canEvolve, String category, List<String> naturalLearningConditions) {
            this(id, name, type, baseCost, descr, castingTime, holdToCast, maxLevel, canEvolve, category, naturalLearningConditions, java.util.List.of());
        }
        
        @Override
        public List<String> getNaturalLearningConditions() {
            // A null stored list is reported as an empty list, so callers can iterate the result
            // without a null check.
            return naturalLearningConditions != null ? naturalLearningConditions : List.of();
        }

        @Override
        public List<String> getEvolutionChain() {
            return evolutionChain != null ? evolutionChain : List.of();
        }

        /**
         * Each EXP getter uses the stored value only when it is positive. Tier 2 resistance skills
         * therefore report 80.0, 1.42, 1.1 and 1.0, and every other SimpleSkill reports the Skill
         * defaults.
         */
        @Override public float getBaseExp() { return customBaseExp > 0 ? customBaseExp : super.getBaseExp(); }
        @Override public float getGrowthRate() { return customGrowthRate > 0 ? customGrowthRate : super.getGrowthRate(); }
        @Override public float getDifficultyModifier() { return customDifficulty > 0 ? customDifficulty : super.getDifficultyModifier(); }
        @Override public float getTypeModifier() { return customType > 0 ? customType : super.getTypeModifier(); }

        @Override public int getBaseCost() { return baseCost; }
        @Override public String getDescription() { return description; }
        @Override public int getCastingTime() { return castingTime; }
        @Override public boolean isHoldToCast() { return holdToCast; }
        @Override public int getMaxLevel() { return maxLevel; }
        @Override public void onActivate(Player player, int modeIndex) {}
        
        @Override
        public List<String> getBehavior() {
            // The resistance text is used only when both an element name and a positive tier are
            // set. Pain skills and other hand-made SimpleSkills fall through to the generic
            // four-line text.
            if (elementName != null && tier > 0) {
                java.util.List<String> list = new java.util.ArrayList<>();
                // Any tier other than 1 or 2 is labelled "Nullification", but the formula lines
                // below are added only for tiers 1, 2 and 3.
                String tierName = switch(tier) {
                    case 1 -> "Resistance";
                    case 2 -> "Super-Resistance";
                    default -> "Nullification";
                };
                list.add("Passive Skill: " + tierName + " to " + elementName);
                list.add("");
                list.add("Effect: Reduces " + elementName.toLowerCase() + " damage taken");
                if (tier == 1) {
                    list.add("");
                    // For tier 1, level divided by 200 of max HP works out as Lv1 giving 1/200 =
                    // 0.5% and Lv10 giving 10/200 = 5%, matching the two example lines.
                    list.add("Formula: maxHP × (skillLevel / 200)");
                    list.add("  Lv1 reduces damage by 0.5% of max HP");
                    list.add("  Lv10 reduces damage by 5% of max HP");
                } else if (tier == 2) {
                    list.add("");
                    list.add("Formula: (maxHP × flat%) + (incomingDmg × incoming%)");
                    list.add("  Lv1: 5% of max HP + 2% of incoming damage");
                    list.add("  Lv10: 10% of max HP + 20% of incoming damage");
                    list.add("");
                    list.add("Note: 1.5x harder to level than Tier 1");
                } else if (tier == 3) {
                    list.add("");
                    list.add("Formula: Reduces damage by 99999 (nullifies)");
                    list.add("Single level only, cannot be leveled further");
                }
                return list;
            }
            // Generic text: the description, the max level, and either the evolution ids joined
            // with commas or "Final tier skill" when the list is empty.
            return java.util.List.of(
                "Passive Skill: " + description,
                "",
                "Max Level: " + maxLevel,
                evolutionChain.size() > 0 ? "Can evolve to: " + String.join(", ", evolutionChain) : "Final tier skill"
            );
        }
    }
}
