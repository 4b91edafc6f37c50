/*
 * Drives an AldetoMob's whole skill set as one AI goal. m_8036_ builds a table of SkillEntry
 * records the first time it can, filters it by owned skill, level, mode unlock, shared per-skill
 * cooldown, distance and MP, and stores a random pick in selectedSkill. m_8056_ pays the MP and
 * then fires the skill at once, starts a timed cast or starts a hold-to-cast channel; m_8037_
 * advances the cast or channel each tick and sets the per-skill and global cooldowns when it ends.
 * m_8041_ refunds MP and stops any active channel when the goal ends mid-skill. The executors turn
 * the current skill level into damage, counts and durations, and either act on entities at once or
 * hand work to handlers and to runAfterTicks chains that repeat a step over later ticks.
 */
package com.aldeto.mod.core.entity.earthdragon.goals;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.MobSkillRunner;
import com.aldeto.mod.core.entity.StatManagerBypass;
import com.aldeto.mod.core.entity.earthdragon.EarthDragonAraba;
import com.aldeto.mod.core.entity.others.DarkBulletEntity;
import com.aldeto.mod.core.entity.others.DarkSlashEntity;
import com.aldeto.mod.core.entity.others.EnergyBallEntity;
import com.aldeto.mod.core.entity.others.FortressShellEntity;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.logic.DarkWorldSkillData;
import com.aldeto.mod.core.logic.EarthSpikeHandler;
import com.aldeto.mod.core.logic.FaultLineHandler;
import com.aldeto.mod.core.logic.FortressShellHandler;
import com.aldeto.mod.core.logic.MagicTraceManager;
import com.aldeto.mod.core.logic.MeteoriteHandler;
import com.aldeto.mod.core.logic.MudSwampHandler;
import com.aldeto.mod.core.logic.SeismicSpearHandler;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.data.BlockRegistry;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.data.EffectRegistry;
import com.aldeto.mod.network.MobCastingStatePacket;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Earth dragon skill controller.
 * All skills are handled here.
 */
public class MasterSkillGoal extends Goal implements DebugForceable {

    // Global cooldown between ANY skill usage
    private static final int GLOBAL_COOLDOWN = 20; // 1 second
    // How often to broadcast casting state to clients during casting
    private static final int SYNC_INTERVAL = 1; // Send every tick for perfect sync
    // Fraction per tick by which the beam direction bends toward the target (very gentle — beam still mostly flies straight)
    private static final float DARK_CANNON_TRACK_SPEED = 0.1F;
    // How far in front of the mob the beam spawns (prevents it firing from inside the mob's body)
    private static final float DARK_CANNON_OFFSET = 4.0F;

    /**
     * The caster; every executor reads level, position and stats through it and casts its entity
     * to Mob for targeting and navigation.
     */
    private final AldetoMob mob;
    /**
     * Filled once by initializeSkills. Its order is the index the debug menu methods use, so
     * reordering entries changes which skill a given index forces.
     */
    private final List<SkillEntry> allSkills = new ArrayList<>();

    // Per-skill cooldown tracking
    private Map<String, Integer> skillCooldowns;

    /**
     * Set by m_8036_, read by m_8056_ and held through casting or channeling; it is cleared when a
     * skill finishes or the goal stops, so null means no skill is in progress.
     */
    private SkillEntry selectedSkill = null;
    /**
     * Target captured by m_8056_ and refreshed when a cast completes, so the executor still has a
     * live entity even if the mob's current target changed meanwhile.
     */
    private LivingEntity cachedTarget = null;
    /**
     * At most one of isCasting and isChanneling is true at a time: m_8037_ clears isCasting before
     * it sets isChanneling. Together they are what m_8045_ reports and what stops m_8036_ from
     * picking again.
     */
    private boolean isCasting = false;
    /**
     * Counts down from the entry's castingTime; the skill fires when it reaches zero.
     */
    private int castingTicksRemaining = 0;
    /**
     * Keeps the full cast length so broadcastCastingState can send elapsed = max - remaining; for
     * Dark Bullet (50 ticks) with 20 left, that is 30.
     */
    private int maxCastingTicks = 0;
    /**
     * Reset at each broadcast; with SYNC_INTERVAL at 1, a broadcast goes out on every casting
     * tick.
     */
    private int ticksSinceSync = 0;

    // Hold-to-cast channel state (e.g. Dark Cannon)
    private boolean isChanneling = false;
    /**
     * Counts up from 0 each channel tick and is passed to onHoldTick; the channel ends when it
     * reaches maxChannelTicks.
     */
    private int channelTicks = 0;
    /**
     * Drawn at random when a channel starts: 120 to 239 ticks when m_8056_ starts it directly, 60
     * to 119 when it follows a finished cast.
     */
    private int maxChannelTicks = 0; // Auto-stop limit so long-range projectiles don't live forever

    /**
     * Holds a skillId group rather than an entry, so after Dark Bullet every dark_magic entry is
     * passed over next time whenever another group is available.
     */
    private String lastUsedSkillId = null; // Avoid same skill twice in a row

    // Debug: Force skill execution from menu
    private boolean debugForced = false;
    /**
     * Index into allSkills; -1 or any out-of-range value makes m_8036_ ignore forcing even when
     * debugForced is set.
     */
    private int debugForcedSkillIndex = -1;

    /** Global cooldown between skills, stored on the dragon */
    private int getGlobalCooldown() {
        // The global cooldown exists only on EarthDragonAraba; for any other mob it reads as 0 and
        // never blocks a skill.
        if (mob instanceof EarthDragonAraba araba) {
            return araba.getGlobalCooldown();
        }
        return 0;
    }

    /** Set global cooldown on the dragon */
    private void setGlobalCooldown(int ticks) {
        // Writes are dropped for other mob types, which is why the global cooldown has no effect
        // on them.
        if (mob instanceof EarthDragonAraba araba) {
            araba.setGlobalCooldown(ticks);
        }
    }

    /** Decrement global cooldown */
    private void decrementGlobalCooldown() {
        // Only decrements while above zero, so the value stops at 0 and never goes negative.
        if (mob instanceof EarthDragonAraba araba && araba.getGlobalCooldown() > 0) {
            araba.setGlobalCooldown(araba.getGlobalCooldown() - 1);
        }
    }

    /**
     * Data for a single skill entry.
     */
    private static class SkillEntry {
        /**
         * Grouping key: ownership, level, cooldown and repeat-avoidance checks all use this id, so
         * entries sharing an id (the four dark_magic entries, for example) share one cooldown.
         */
        final String skillId;
        final String displayName;
        /**
         * Passed to isSkillModeUnlocked and sent in the casting broadcast; 1 or lower always
         * counts as unlocked.
         */
        final int modeIndex;
        final int requiredLevel;
        /**
         * Evaluated at every check rather than once, so the cost follows the current skill level;
         * Dark Bullet at dark_magic level 3 costs 300 + 3 * 40 = 420 before reduction.
         */
        final ToIntFunction<AldetoMob> mpCostFunc;
        /**
         * Written into the shared map under skillId when the skill finishes, fixed at
         * construction.
         */
        final int cooldownTicks;
        /**
         * minRange and maxRange form an inclusive distance window; a maxRange of 0 on an
         * earth_dragon entry is replaced by a hitbox-based reach in m_8036_.
         */
        final double minRange;
        final double maxRange;
        /**
         * Selects the channel path; when castingTime is also positive, the entry casts first and
         * channels after.
         */
        final boolean holdToCast;
        /**
         * Zero means no cast phase; any positive value, even 1, routes the entry through the timed
         * casting path.
         */
        final int castingTime;
        /**
         * Runs once with the target: at the end of the cast, at the start of the channel, or
         * immediately for instant skills.
         */
        final Consumer<LivingEntity> executor;
        /**
         * onHoldTick and onHoldEnd are null for entries built with the short constructor; every
         * call site checks for null.
         */
        final BiConsumer<AldetoMob, Integer> onHoldTick;
        final Consumer<AldetoMob> onHoldEnd;

        /**
         * Shorthand for entries that are not hold-to-cast: it forwards with holdToCast false and
         * both hold callbacks null.
         */
        SkillEntry(String skillId, String displayName, int modeIndex, int requiredLevel,
                   ToIntFunction<AldetoMob> mpCostFunc, int cooldownTicks,
                   double minRange, double maxRange, int castingTime,
                   Consumer<LivingEntity> executor) {
            this(skillId, displayName, modeIndex, requiredLevel, mpCostFunc, cooldownTicks,
                    minRange, maxRange, false, castingTime, executor, null, null);
        }

        SkillEntry(String skillId, String displayName, int modeIndex, int requiredLevel,
                   ToIntFunction<AldetoMob> mpCostFunc, int cooldownTicks,
                   double minRange, double maxRange, boolean holdToCast, int castingTime,
                   Consumer<LivingEntity> executor,
                   BiConsumer<AldetoMob, Integer> onHoldTick,
                   Consumer<AldetoMob> onHoldEnd) {
            this.skillId = skillId;
            this.displayName = displayName;
            this.modeIndex = modeIndex;
            this.requiredLevel = requiredLevel;
            this.mpCostFunc = mpCostFunc;
            this.cooldownTicks = cooldownTicks;
            this.minRange = minRange;
            this.maxRange = maxRange;
            this.holdToCast = holdToCast;
            this.castingTime = castingTime;
            this.executor = executor;
            this.onHoldTick = onHoldTick;
            this.onHoldEnd = onHoldEnd;
        }
    }

    /**
     * The cooldown map is kept as the same object, so any other holder of it sees the same
     * cooldowns; it may be null, in which case m_8036_ fetches the dragon's map.
     */
    public MasterSkillGoal(AldetoMob mob, Map<String, Integer> sharedCooldowns) {
        this.mob = mob;
        this.skillCooldowns = sharedCooldowns;
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
    }

    // ==================== DebugForceable ====================

    @Override
    public void setDebugForced(boolean forced) {
        this.debugForced = forced;
    }

    @Override
    public boolean isDebugForced() {
        return debugForced;
    }

    @Override
    public void resetCooldown() {
        // Clears the dragon's global cooldown, every per-skill cooldown in the shared map, and the
        // repeat memory, so the next selection has the whole table to choose from.
        setGlobalCooldown(0);
        skillCooldowns.clear();
        lastUsedSkillId = null;
    }

    /** Set which skill to force when debugForced is true */
    public void setDebugForcedSkillIndex(int index) {
        this.debugForcedSkillIndex = index;
    }

    /** Get which skill would be forced */
    public int getDebugForcedSkillIndex() {
        return debugForcedSkillIndex;
    }

    /** Get total number of registered skills */
    public int getSkillCount() {
        return allSkills.size();
    }

    /** Get skill name at index */
    public String getSkillName(int index) {
        // Out-of-range indexes, including the -1 default, give "Unknown" instead of throwing.
        if (index >= 0 && index < allSkills.size()) {
            return allSkills.get(index).displayName;
        }
        return "Unknown";
    }

    /** Get all skill names as list */
    public List<String> getAllSkillNames() {
        // Returns a fresh list in table order, which matches the indexes used by
        // setDebugForcedSkillIndex.
        List<String> names = new ArrayList<>();
        for (SkillEntry entry : allSkills) {
            names.add(entry.displayName);
        }
        return names;
    }

    private void initializeSkills() {
        // With no skill data the table stays empty, and m_8036_ retries on each call until the
        // data is present.
        if (mob.getMobSkills() == null) return;

        int lvl;

        // Dragon Roar
        lvl = MobSkillRunner.getSkillLevel(mob, "earth_dragon");
        // MP cost grows by 2 per level: level 3 costs max(5, 10 + 6) = 16; the max(5, ...) floor
        // only matters if the level could be negative.
        allSkills.add(new SkillEntry("earth_dragon", "Dragon Roar", 2, 1,
                m -> Math.max(5, 10 + MobSkillRunner.getSkillLevel(m, "earth_dragon") * 2),
                Math.max(50, 100 - lvl * 5),
                0.0, 30.0, 0, t -> executeDragonRoar(t)));

        // Melee Attack (basic)
        allSkills.add(new SkillEntry("earth_dragon", "Melee Attack", 1, 1,
                m -> 0, 20, 0.0, 0.0, 0, t -> executeMeleeAttack(t)));

        // ===== Dark Magic =====
        lvl = MobSkillRunner.getSkillLevel(mob, "dark_magic");

        // Casts for 50 ticks and needs the target 5 to 30 blocks away; at level 3 the base cost is
        // 420 MP.
        allSkills.add(new SkillEntry("dark_magic", "Dark Bullet", 1, 1,
                m -> Math.max(5, 300 + MobSkillRunner.getSkillLevel(m, "dark_magic") * 40),
                40, 5.0, 30.0, 50, t -> executeDarkBullet(t)));
        // Needs dark_magic level 3 and a close target (3 to 10 blocks); it casts for 40 ticks
        // before the slash is released.
        allSkills.add(new SkillEntry("dark_magic", "Dark Blade", 2, 3,
                m -> Math.max(5, 350 + MobSkillRunner.getSkillLevel(m, "dark_magic") * 35),
                50, 3.0, 10.0, 40, t -> executeDarkBlade(t)));
        // Charges nothing up front and drains MP each channel tick in tickDarkCannon instead. Its
        // castingTime of 100 sends it through the casting path, so the beam starts only after a
        // 100-tick cast.
        allSkills.add(new SkillEntry("dark_magic", "Dark Cannon", 3, 5,
                m -> 0,
                80, 5.0, 30.0, true, 100, t -> executeDarkCannonStart(t),
                (m, ticks) -> tickDarkCannon(m),
                m -> endDarkCannon(m)));
        // Needs dark_magic level 8, casts for 150 ticks, and works at any distance up to 30
        // blocks.
        allSkills.add(new SkillEntry("dark_magic", "Dark World", 4, 8,
                m -> Math.max(5, 600 + MobSkillRunner.getSkillLevel(m, "dark_magic") * 40),
                100, 0.0, 30.0, 150, t -> executeDarkWorld(t)));

        // ===== Seismic Magic =====
        lvl = MobSkillRunner.getSkillLevel(mob, "seismic_magic");

        // Fault Line keeps a 5-block minimum distance so the crack, which starts just in front of
        // the mob, has room to travel toward the target.
        allSkills.add(new SkillEntry("seismic_magic", "Fault Line", 1, 1,
                m -> Math.max(5, 300 + MobSkillRunner.getSkillLevel(m, "seismic_magic") * 30),
                40, 5.0, 20.0, 50, t -> executeFaultLine(t)));
        // Earthquake has no minimum range because its damage is centred on the mob itself; the
        // 15-block maximum keeps the target near the 8-block pulse area.
        allSkills.add(new SkillEntry("seismic_magic", "Earthquake", 2, 2,
                m -> Math.max(5, 400 + MobSkillRunner.getSkillLevel(m, "seismic_magic") * 40),
                80, 0.0, 15.0, 60, t -> executeEarthquake(t)));
        // Rock Avalanche drops its boulders where the mob is looking, up to 20 blocks ahead, so
        // its 25-block range slightly exceeds the drop distance.
        allSkills.add(new SkillEntry("seismic_magic", "Rock Avalanche", 3, 3,
                m -> Math.max(5, 500 + MobSkillRunner.getSkillLevel(m, "seismic_magic") * 50),
                100, 0.0, 25.0, 80, t -> executeRockAvalanche(t)));
        // Rain of Spears has the longest seismic cooldown (120 ticks) and scales its cost by 60
        // per level: level 5 costs 900 before reduction.
        allSkills.add(new SkillEntry("seismic_magic", "Rain of Spears", 4, 5,
                m -> Math.max(5, 600 + MobSkillRunner.getSkillLevel(m, "seismic_magic") * 60),
                120, 0.0, 30.0, 50, t -> executeRainOfSpears(t)));
        // Mud Swamp is centred on the mob with a 12-block radius, which is why its maximum range
        // is a short 15 blocks.
        allSkills.add(new SkillEntry("seismic_magic", "Mud Swamp", 5, 7,
                m -> Math.max(5, 250 + MobSkillRunner.getSkillLevel(m, "seismic_magic") * 25),
                50, 0.0, 15.0, 50, t -> executeMudSwamp(t)));
        // Flat 300 MP up front plus a per-tick drain in tickMeteorite; it needs seismic_magic
        // level 10 and a target 10 to 50 blocks away, and casts for 100 ticks before channeling.
        allSkills.add(new SkillEntry("seismic_magic", "Meteorite", 6, 10,
                m -> 300, 200, 10.0, 50.0, true, 100,
                t -> executeMeteoriteStart(t),
                (m, ticks) -> tickMeteorite(m),
                m -> endMeteorite(m)));

        // ===== Terrain Magic =====
        lvl = MobSkillRunner.getSkillLevel(mob, "terrain_magic");

        // Its modeIndex starts at 2, so unlike mode-1 entries it also has to pass the Skill mode
        // unlock check.
        allSkills.add(new SkillEntry("terrain_magic", "Terrain Spear", 2, 3,
                m -> Math.max(5, 250 + MobSkillRunner.getSkillLevel(m, "terrain_magic") * 25),
                50, 0.0, 20.0, 40, t -> executeTerrainSpear(t)));
        // Fortress Shell casts for only 20 ticks and protects the mob itself; the 10-block range
        // limits it to close fights.
        allSkills.add(new SkillEntry("terrain_magic", "Fortress Shell", 3, 5,
                m -> Math.max(5, 300 + MobSkillRunner.getSkillLevel(m, "terrain_magic") * 30),
                100, 0.0, 10.0, 20, t -> executeFortressShell(t)));
        // Tremor Step needs terrain_magic level 8; its wave travels 12 blocks forward, within the
        // 15-block range.
        allSkills.add(new SkillEntry("terrain_magic", "Tremor Step", 4, 8,
                m -> Math.max(5, 350 + MobSkillRunner.getSkillLevel(m, "terrain_magic") * 40),
                60, 0.0, 15.0, 50, t -> executeTerrainTremorStep(t)));

        // ===== Shadow Magic =====
        lvl = MobSkillRunner.getSkillLevel(mob, "shadow_magic");

        // Shadow Manipulation casts for 10 ticks and needs the target 10 to 25 blocks away, where
        // a push or pull changes the fight most.
        allSkills.add(new SkillEntry("shadow_magic", "Shadow Manipulation", 5, 8,
                m -> Math.max(5, 70 + MobSkillRunner.getSkillLevel(m, "shadow_magic") * 15),
                50, 10.0, 25.0, 10, t -> executeShadowManipulation(t)));
        // Shadow Sink keeps a 5-block minimum, so it is not chosen against a target standing
        // against the mob.
        allSkills.add(new SkillEntry("shadow_magic", "Shadow Sink", 6, 10,
                m -> Math.max(5, 100 + MobSkillRunner.getSkillLevel(m, "shadow_magic") * 20),
                60, 5.0, 20.0, 15, t -> executeShadowSink(t)));

        // ===== Independent attack skills =====
        allSkills.add(new SkillEntry("terrain_attack", "Terrain Attack", 10, 10,
                m -> 200, 60, 8.0, 25.0, 0, t -> executeTerrainAttack(t)));
        // Cooldown is read from the level at build time: level 5 gives max(20, 60 - 20) = 40
        // ticks. A castingTime of 1 routes it through casting, so the ball is released one tick
        // after the start.
        allSkills.add(new SkillEntry("energy_super_attack", "Energy Super Attack", 3, 3,
                m -> Math.max(5, 200 + MobSkillRunner.getSkillLevel(m, "energy_super_attack") * 30),
                Math.max(20, 60 - MobSkillRunner.getSkillLevel(mob, "energy_super_attack") * 4),
                10.0, 30.0, 1, t -> executeEnergySuperAttackStart(t)));
        // The cost mirrors the executor's damage formula at a quarter rate: an attack stat of 100
        // gives 150 damage and ceil(37.5) = 38 MP.
        allSkills.add(new SkillEntry("magic_power_super_attack", "Magic Power Super Attack", 1, 1,
                m -> {
                    float attackStat = m.getStatAttack();
                    float damage = attackStat * 0.15F * 10.0F;
                    return (int) Math.ceil(damage * 0.25);
                },
                40, 5.0, 15.0, 0, t -> executeMagicPowerSuperAttack(t)));
        // The shortest cooldown in the table (10 ticks); the 2-block minimum keeps it from firing
        // when the mob is already next to the target.
        allSkills.add(new SkillEntry("dimensional_maneuvering", "Dimensional Maneuvering", 1, 1,
                m -> 30, 10, 2.0, 50.0, 0, t -> executeDimensionalManeuvering(t)));
        // Costs no MP and only buffs the mob, so the target matters only for selection and range.
        allSkills.add(new SkillEntry("magic_warfare", "Magic Warfare", 1, 1,
                m -> 0, 200, 0.0, 50.0, 0, t -> executeMagicWarfare()));
    }

    private int getSkillCooldown(String skillId) {
        // A skill with no map entry reads as 0, meaning ready.
        return skillCooldowns.getOrDefault(skillId, 0);
    }

    private void setSkillCooldown(String skillId, int ticks) {
        skillCooldowns.put(skillId, ticks);
    }

    private boolean isSkillModeUnlocked(String skillId, int modeIndex) {
        // Mode 1 and below are always unlocked, and a skillId unknown to SkillManager is treated
        // as unlocked rather than blocked.
        if (modeIndex <= 1) return true;
        Skill skill = SkillManager.getSkill(skillId).orElse(null);
        if (skill == null) return true;
        int skillLevel = MobSkillRunner.getSkillLevel(mob, skillId);
        return skill.isModeUnlocked(modeIndex, skillLevel);
    }

    private int getEffectiveMpCost(SkillEntry entry) {
        // Both selection and payment go through this method, so the MP checked in m_8036_ equals
        // the MP charged in m_8056_ and refunded in m_8041_ as long as level and stats stay the
        // same.
        int baseCost = entry.mpCostFunc.applyAsInt(mob);
        return applyMpReduction(baseCost);
    }

    private int applyMpReduction(int baseCost) {
        // Reduction rises 4 points per level from 40% and stops at 75% from level 10 on; at level
        // 3 (48%) a 400 MP cost becomes ceil(400 * 0.52) = 208.
        int mpLevel = mob.getMobSkills().getOrDefault("mp_minimized_consumption", 0);
        if (mpLevel <= 0) return baseCost;
        float reduction = switch (mpLevel) {
            case 1 -> 0.40f; case 2 -> 0.44f; case 3 -> 0.48f;
            case 4 -> 0.52f; case 5 -> 0.56f; case 6 -> 0.60f;
            case 7 -> 0.64f; case 8 -> 0.68f; case 9 -> 0.72f;
            default -> 0.75f;
        };
        // The max(1, ...) floor also applies to a base of 0, so with any reduction level free
        // entries such as Melee Attack cost 1 MP.
        return Math.max(1, (int) Math.ceil(baseCost * (1.0f - reduction)));
    }

    // ==================== Goal Implementation ====================

    @Override
    public boolean m_8036_() {
        // Lazy-init skills on first call (after entity is fully loaded with mobSkills data)
        if (allSkills.isEmpty() && mob.getMobSkills() != null) {
            // Used when the constructor got no map; only EarthDragonAraba can supply one here.
            if (skillCooldowns == null && mob instanceof EarthDragonAraba araba) {
                skillCooldowns = araba.getSharedSkillCooldowns();
            }
            initializeSkills();
        }

        // Already casting or channeling — prevent starting a new skill
        if (isCasting || isChanneling) return false;

        // A living target is required even for forced skills, because every executor reads the
        // target.
        LivingEntity target = getMobEntity().m_5448_();
        if (target == null || !target.m_6084_()) return false;

        // ===== DEBUG FORCE: Bypass all conditions except target =====
        if (debugForced && debugForcedSkillIndex >= 0 && debugForcedSkillIndex < allSkills.size()) {
            selectedSkill = allSkills.get(debugForcedSkillIndex);
            return true;
        }

        // Global cooldown
        if (getGlobalCooldown() > 0) return false;

        List<SkillEntry> available = new ArrayList<>();

        for (SkillEntry entry : allSkills) {
            // Checks run from cheapest to most specific; an entry must pass all of them to be
            // available.
            if (!MobSkillRunner.hasSkill(mob, entry.skillId)) continue;
            if (MobSkillRunner.getSkillLevel(mob, entry.skillId) < entry.requiredLevel) continue;
            if (!isSkillModeUnlocked(entry.skillId, entry.modeIndex)) continue;
            if (getSkillCooldown(entry.skillId) > 0) continue;

            // Distance is measured from the mob to the target entity, not to its eyes.
            double dist = mob.asEntity().m_20270_(target);
            double maxRange = entry.maxRange;

            // Earth dragon entries without a range limit use a hitbox-based range
            if (entry.skillId.equals("earth_dragon") && entry.maxRange == 0) {
                // For a mob 4 blocks wide, Melee Attack can be chosen up to 6 blocks away.
                maxRange = mob.asEntity().m_20205_() * 1.5; // Hitbox width * 1.5
            }

            // Both bounds are inclusive: a target exactly at minRange or maxRange still qualifies.
            if (dist < entry.minRange || dist > maxRange) continue;

            int mpCost = getEffectiveMpCost(entry);
            // Zero-cost entries skip the MP check, so they stay available with an empty pool.
            if (mpCost > 0 && mob.getCurrentMP() < mpCost) continue;

            available.add(entry);
        }

        // earth_dragon entries count as melee and everything else as magic; when both groups have
        // candidates, a coin flip keeps only one group.
        if (!available.isEmpty()) {
            // Split into earth dragon (melee) skills and magic skills
            List<SkillEntry> melee = new ArrayList<>();
            List<SkillEntry> magic = new ArrayList<>();

            for (SkillEntry e : available) {
                if (e.skillId.equals("earth_dragon")) {
                    melee.add(e);
                } else {
                    magic.add(e);
                }
            }

            if (!melee.isEmpty()) {
                // 50% chance to prefer melee when both groups are available
                if (magic.isEmpty() || mob.asEntity().m_217043_().m_188503_(2) == 0) {
                    available = melee;
                } else {
                    available = magic;
                }
            }
        }

        if (available.isEmpty()) return false;

        // Avoid same skill twice in a row
        if (lastUsedSkillId != null) {
            List<SkillEntry> different = new ArrayList<>();
            for (SkillEntry e : available) {
                if (!e.skillId.equals(lastUsedSkillId)) {
                    different.add(e);
                }
            }
            if (!different.isEmpty()) {
                available = different;
            }
        }

        // Pick random skill from available
        selectedSkill = available.get(mob.asEntity().m_217043_().m_188503_(available.size()));
        return true;
    }

    @Override
    public boolean m_8045_() {
        // The goal stays active only while a cast or channel is in progress; instant skills finish
        // inside m_8056_ and leave both flags false.
        return isCasting || isChanneling;
    }

    @Override
    public void m_8056_() {
        // Relies on m_8036_ having set selectedSkill; without it there is nothing to start.
        if (selectedSkill == null) return;

        // The target is read again here; if it is gone, the selection is dropped before any MP is
        // charged.
        cachedTarget = getMobEntity().m_5448_();
        if (cachedTarget == null || !cachedTarget.m_6084_()) {
            selectedSkill = null;
            return;
        }

        // Deduct MP
        int mpCost = getEffectiveMpCost(selectedSkill);
        if (mpCost > 0) {
            mob.consumeMobMP(mpCost);
        }

        // This branch is tested first, so hold-to-cast entries with a castingTime (Dark Cannon,
        // Meteorite) always cast before they channel.
        if (selectedSkill.castingTime > 0) {
            // Instant-release casting (e.g. Dark Bullet)
            isCasting = true;
            castingTicksRemaining = selectedSkill.castingTime;
            maxCastingTicks = selectedSkill.castingTime;
            ticksSinceSync = 0;
            broadcastCastingState(true);
        } else if (selectedSkill.holdToCast) {
            // Hold-to-channel - starts immediately with random duration
            isChanneling = true;
            channelTicks = 0;
            // Random channel duration: 120-239 ticks so long-range beams still have a ceiling
            maxChannelTicks = 120 + mob.asEntity().m_217043_().m_188503_(120);
            // The executor starts the effect now; cooldowns are set only when m_8037_ ends the
            // channel.
            selectedSkill.executor.accept(cachedTarget);
        } else {
            // Instant skill - execute immediately
            selectedSkill.executor.accept(cachedTarget);

            // Start cooldown
            setSkillCooldown(selectedSkill.skillId, selectedSkill.cooldownTicks);
            setGlobalCooldown(GLOBAL_COOLDOWN);
            lastUsedSkillId = selectedSkill.skillId;
            selectedSkill = null;
        }
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = getMobEntity().m_5448_();

        if (isCasting) {
            // Decrements before the completion check, so an entry with castingTime 1 completes on
            // its first casting tick.
            castingTicksRemaining--;
            ticksSinceSync++;

            // Sync casting state with nearby players
            if (ticksSinceSync >= SYNC_INTERVAL) {
                ticksSinceSync = 0;
                broadcastCastingState(true);
            }

            // Slow the mob during casting and keep it within cast range
            if (selectedSkill != null) {
                // Reapplied every tick with a 5-tick length, so the slowdown ends shortly after
                // casting stops.
                mob.asEntity().m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 1, false, false, false)); // Slowness II

                if (target != null && target.m_6084_()) {
                    double dist = mob.asEntity().m_20270_(target);
                    // The mob follows the target once it passes 80% of the skill's maximum range:
                    // beyond 24 blocks for Dark Bullet, beyond 8 for Dark Blade.
                    if (dist > selectedSkill.maxRange * 0.8) {
                        // Move closer if getting far from cast range
                        getMobEntity().m_21573_().m_5624_(target, 0.5);
                    }
                }
            }

            // Casting complete - execute the skill
            if (castingTicksRemaining <= 0) {
                // isCasting is cleared before the stop broadcast and before any channel starts,
                // and the broadcast runs while selectedSkill is still set, because
                // broadcastCastingState sends nothing without it.
                isCasting = false;
                broadcastCastingState(false);

                // Get fresh target in case it swapped
                LivingEntity execTarget = getMobEntity().m_5448_();
                if (execTarget != null && execTarget.m_6084_()) {
                    cachedTarget = execTarget;
                }

                // Fails when the cached target has died; the else branch then clears the skill
                // without setting the per-skill cooldown or refunding the MP already paid.
                if (selectedSkill != null && cachedTarget != null && cachedTarget.m_6084_()) {
                    if (selectedSkill.holdToCast) {
                        // Hold-to-channel - same behavior as casting-less channel start
                        isChanneling = true;
                        channelTicks = 0;
                        // A channel that follows a cast is drawn from 60 to 119 ticks, shorter
                        // than the 120 to 239 of a direct channel start.
                        maxChannelTicks = 60 + mob.asEntity().m_217043_().m_188503_(60);
                        selectedSkill.executor.accept(cachedTarget);
                    } else {
                        selectedSkill.executor.accept(cachedTarget);

                        // Trigger magic animation/sound on server for nearby players
                        if (mob.asEntity() instanceof EarthDragonAraba araba) {
                            // Only the cast-and-release path plays this here; the channel path
                            // plays it when the channel ends.
                            araba.triggerMagicAnimation();
                        }

                        // Start cooldowns
                        setSkillCooldown(selectedSkill.skillId, selectedSkill.cooldownTicks);
                        setGlobalCooldown(GLOBAL_COOLDOWN);
                        lastUsedSkillId = selectedSkill.skillId;
                        selectedSkill = null;
                    }
                } else {
                    // Target died during cast - consume cooldown anyway to prevent spam
                    selectedSkill = null;
                    // Only the global cooldown is set, so the same skill can be picked again once
                    // it expires.
                    setGlobalCooldown(GLOBAL_COOLDOWN);
                }
            }
        } else if (isChanneling) {
            // Without a selected skill there are no hold callbacks or cooldown data, so the
            // channel is just dropped.
            if (selectedSkill == null) {
                // Defensive: reset state if skill got cleared somehow
                isChanneling = false;
                return;
            }
            channelTicks++;

            // Slow the mob while channeling (same as casting)
            mob.asEntity().m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 1, false, false, false));

            // Execute the hold-tick logic (e.g. steer the Dark Cannon beam)
            if (selectedSkill.onHoldTick != null) {
                // Callbacks get the running tick count. The Dark Cannon and Meteorite callbacks
                // may stop their effect early (target lost, MP out), but the channel itself keeps
                // running until maxChannelTicks.
                selectedSkill.onHoldTick.accept(mob, channelTicks);
            }

            // Auto-end if we've held too long (prevents projectiles from living forever on long-range targets)
            if (channelTicks >= maxChannelTicks) {
                isChanneling = false;

                // Call end handler to clean up
                if (selectedSkill.onHoldEnd != null) {
                    selectedSkill.onHoldEnd.accept(mob);
                }

                // Trigger magic animation
                if (mob.asEntity() instanceof EarthDragonAraba araba) {
                    araba.triggerMagicAnimation();
                }

                // Start cooldowns
                setSkillCooldown(selectedSkill.skillId, selectedSkill.cooldownTicks);
                setGlobalCooldown(GLOBAL_COOLDOWN);
                lastUsedSkillId = selectedSkill.skillId;
                selectedSkill = null;
            }
        }
    }

    @Override
    public void m_8041_() {
        // If we stop during casting or channeling, broadcast stop and refund MP
        if (isCasting || isChanneling) {
            broadcastCastingState(false);
            // Refund MP if cast/channel was interrupted
            if (selectedSkill != null) {
                // The refund is recomputed at the current level and reduction, not taken from what
                // was paid, and is capped at the MP maximum from getStatMP.
                int mpCost = getEffectiveMpCost(selectedSkill);
                if (mpCost > 0) {
                    mob.setMobMP(Math.min(mob.getCurrentMP() + mpCost, mob.getStatMP()));
                }
                // Stop any active hold-to-cast effects (e.g. Dark Cannon beam)
                if (isChanneling && selectedSkill.onHoldEnd != null) {
                    selectedSkill.onHoldEnd.accept(mob);
                }
            }
        }
        // Resets everything unconditionally so the next m_8036_ call starts from a clean state
        // whatever was interrupted; no cooldown is set on this path.
        isCasting = false;
        isChanneling = false;
        castingTicksRemaining = 0;
        channelTicks = 0;
        selectedSkill = null;
        cachedTarget = null;
    }

    /**
     * Broadcast casting/channel state to all nearby players.
     */
    private void broadcastCastingState(boolean active) {
        // Sends only on the server level and only with a selected skill; a stop broadcast
        // therefore has to happen before selectedSkill is cleared.
        if (mob.asEntity().m_9236_().f_46443_) return;
        if (!(mob.asEntity().m_9236_() instanceof ServerLevel serverLevel)) return;
        if (selectedSkill == null) return;

        // Outside a cast this reflects the last cast's counters: when a cast completes, remaining
        // is at or below 0, so elapsed is at least maxCastingTicks.
        int elapsed = maxCastingTicks - castingTicksRemaining;
        MobCastingStatePacket.broadcastToNearby(
                serverLevel,
                mob.asEntity(),
                mob.asEntity().m_19879_(),
                selectedSkill.skillId,
                elapsed,
                maxCastingTicks,
                active,
                selectedSkill.holdToCast,
                selectedSkill.modeIndex
        );
    }

    private Mob getMobEntity() {
        // Assumes the entity behind asEntity is a Mob; targeting, looking and navigation all go
        // through this cast.
        return (Mob) mob.asEntity();
    }

    // ==================== Skill Executors ====================

    private void executeMeleeAttack(LivingEntity target) {
        // Turns toward the target, paths to it at speed 1.2 and attacks it directly in the same
        // call.
        if (mob.asEntity().m_9236_().f_46443_) return;

        getMobEntity().m_21563_().m_24960_(target, 30.0F, 30.0F);
        getMobEntity().m_21573_().m_5624_(target, 1.2);
        getMobEntity().m_7327_(target);
    }

    private void executeDragonRoar(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        // Trigger roar animation for nearby players
        if (mob.asEntity() instanceof EarthDragonAraba araba) {
            araba.triggerRoarAnimation();
        }

        int skillLevel = MobSkillRunner.getSkillLevel(mob, "earth_dragon");
        Vec3 pos = mob.asEntity().m_20182_();

        // Roar applies Fear effect to nearby entities AoE, radius based on hitbox size
        double radius = Math.max(5.0, Math.max(mob.asEntity().m_20191_().m_82362_(), mob.asEntity().m_20191_().m_82385_()) * 3.0);
        AABB boundingBox = new AABB(
                pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius,
                pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius
        );

        List<LivingEntity> entities = mob.asEntity().m_9236_().m_6443_(LivingEntity.class, boundingBox,
                e -> e.m_6084_() && e != mob.asEntity());

        for (LivingEntity entity : entities) {
            // Fear Lv10 for 20+level*10 seconds
            int durationTicks = (20 + skillLevel * 10) * 20;
            entity.m_7292_(new MobEffectInstance(EffectRegistry.FEAR.get(), durationTicks, 9, false, true, true));

            // Apply damage too
            float damage = 20.0F + skillLevel * 8.0F;
            StatManagerBypass.dealDamage(entity, mob.asEntity(), damage, mob.asEntity().m_9236_().m_269111_().m_269104_(mob.asEntity(), mob.asEntity()), DamageElement.EARTH);
        }

        mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                SoundEvents.f_12554_, SoundSource.HOSTILE, 1.0F, 0.5F);
        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            // Thirty particles spread across the full roar width horizontally and within 1 block
            // vertically of the mob.
            for (int i = 0; i < 30; i++) {
                double ox = (mob.asEntity().m_217043_().m_188500_() - 0.5) * radius * 2;
                double oy = (mob.asEntity().m_217043_().m_188500_() - 0.5) * 2;
                double oz = (mob.asEntity().m_217043_().m_188500_() - 0.5) * radius * 2;
                serverLevel.m_8767_(ParticleTypes.f_235902_,
                        mob.asEntity().m_20185_() + ox, mob.asEntity().m_20186_() + oy, mob.asEntity().m_20189_() + oz,
                        1, 0, 0, 0, 0);
            }
        }

        // Register or reinforce a magic trace at the mob's position
        MagicTraceManager.registerOrReinforceTrace(mob.asEntity().m_9236_(), mob.asEntity().m_20183_(), 20);
    }

    private void executeDarkBullet(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;
        int skillLevel = MobSkillRunner.getSkillLevel(mob, "dark_magic");
        // Per-level damage growth
        float damage = 500 + skillLevel * 50;

        Vec3 eyePos = mob.asEntity().m_20299_(1.0F);
        // The direction runs from the mob's eye to the target's eye, so the bullet is aimed at
        // head height.
        Vec3 toTarget = target.m_146892_().m_82546_(eyePos).m_82541_();

        DarkBulletEntity bullet = new DarkBulletEntity(mob.asEntity().m_9236_(),
                mob.asEntity(), damage, 1.5f);
        bullet.m_146884_(eyePos);
        // The bullet is launched at speed 1.5 along that direction with no spread.
        bullet.m_6686_(toTarget.f_82479_, toTarget.f_82480_, toTarget.f_82481_, 1.5f, 0.0F);
        mob.asEntity().m_9236_().m_7967_(bullet);
    }

    private void executeDarkBlade(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;
        int skillLevel = MobSkillRunner.getSkillLevel(mob, "dark_magic");
        // Per-level damage growth
        float damage = 600 + skillLevel * 40;

        Vec3 eyePos = mob.asEntity().m_20299_(1.0F);
        Vec3 toTarget = target.m_146892_().m_82546_(eyePos).m_82541_();

        // The slash receives the aim direction directly instead of being launched like the bullet.
        DarkSlashEntity slash = new DarkSlashEntity(
                mob.asEntity().m_9236_(), mob.asEntity(), damage, toTarget);
        mob.asEntity().m_9236_().m_7967_(slash);
    }

    private void executeDarkCannonStart(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = MobSkillRunner.getSkillLevel(mob, "dark_magic");
        // Per-level damage growth
        float damage = 800 + skillLevel * 20;

        Vec3 eyePos = mob.asEntity().m_146892_();
        Vec3 toTarget = target.m_146892_().m_82546_(eyePos).m_82541_();

        // This is the beam's own lifetime in DarkWorldSkillData, separate from the channel length
        // chosen by the goal.
        int durationTicks = 120; // 6 seconds

        // Register the cannon state for the beam
        DarkWorldSkillData.startCannon(
                mob.asEntity().m_20148_(), eyePos, toTarget, durationTicks, damage);
    }

    /**
     * Called every tick while Dark Cannon is being held.
     * Tracks the target and drains MP.
     */
    private void tickDarkCannon(AldetoMob m) {
        if (m.asEntity().m_9236_().f_46443_) return;

        // The beam is stopped when the target is lost, but the goal's channel keeps ticking until
        // its limit.
        LivingEntity targetEntity = getMobEntity().m_5448_();
        if (targetEntity == null || !targetEntity.m_6084_()) {
            // Target lost — stop the channel
            endDarkCannon(m);
            return;
        }

        int skillLevel = MobSkillRunner.getSkillLevel(m, "dark_magic");
        float damage = 800 + skillLevel * 20;

        // Drain MP continuously while held
        int mpCostPerTick = Math.max(1, (500 + skillLevel * 30) / 60);
        if (!m.consumeMobMP(mpCostPerTick)) {
            // Out of MP - stop casting
            endDarkCannon(m);
            return;
        }

        Vec3 currentEyePos = m.asEntity().m_146892_();
        Vec3 targetEyePos = targetEntity.m_146892_();
        Vec3 toTarget = targetEyePos.m_82546_(currentEyePos).m_82541_();

        // Smooth homing: gradually bend the beam's direction toward the target each tick
        DarkWorldSkillData.CannonState state =
                DarkWorldSkillData.getCannonState(m.asEntity().m_20148_());
        // Before the cannon state exists, the current direction is the target direction itself, so
        // the first update aims straight at the target.
        Vec3 currentDirection = (state != null) ? state.direction : toTarget;
        // DARK_CANNON_TRACK_SPEED controls how far the stored direction moves toward the target
        // each tick, and the result is renormalized to unit length.
        Vec3 newDirection = currentDirection.m_165921_(toTarget, DARK_CANNON_TRACK_SPEED).m_82541_();

        // Spawn the beam in FRONT of the mob so it doesn't hit the mob's own body
        Vec3 beamOrigin = currentEyePos.m_82549_(newDirection.m_82490_(DARK_CANNON_OFFSET));

        // Update the beam's origin and tracked direction
        DarkWorldSkillData.updateCannon(
                m.asEntity().m_20148_(), beamOrigin, newDirection, damage);
    }

    /**
     * Stop the Dark Cannon beam.
     */
    private void endDarkCannon(AldetoMob m) {
        if (m.asEntity().m_9236_().f_46443_) return;
        // This is called both when the channel ends and from tickDarkCannon on target loss or
        // empty MP, so it can run more than once for one channel.
        DarkWorldSkillData.stopCannon(m.asEntity().m_20148_());
    }

    private void executeDarkWorld(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = MobSkillRunner.getSkillLevel(mob, "dark_magic");
        // Tick damage and duration grow with level
        float damage = 50 + skillLevel * 5;
        int radius = 30;
        int duration = 200 + skillLevel * 20;

        // Store the DarkWorld field in static data
        DarkWorldSkillData.addField(
                mob.asEntity().m_20148_(),
                mob.asEntity().m_20185_(),
                mob.asEntity().m_20186_(),
                mob.asEntity().m_20189_(),
                radius,
                duration,
                damage,
                mob.asEntity().m_9236_().m_46472_()
        );
    }

    private void executeFaultLine(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = MobSkillRunner.getSkillLevel(mob, "seismic_magic");

        // Facing direction (horizontal)
        Vec3 lookVec = mob.asEntity().m_20252_(1.0F);
        // Only the horizontal part of the look vector is kept, so the crack follows the ground
        // whatever the mob's pitch.
        Vec3 direction = new Vec3(lookVec.f_82479_, 0, lookVec.f_82481_).m_82541_();

        // Schedule multiple crack segments over time
        float damage = 1800 + skillLevel * 120;
        int crackLength = 15 + skillLevel; // One segment per block
        // The shared hit set lets each entity be damaged once per cast however many segments reach
        // it.
        scheduleFaultLineTick(skillLevel, direction, 0, damage, crackLength, new HashSet<>());

        mob.asEntity().m_9236_().m_6263_(null,
                mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                SoundEvents.f_11913_, SoundSource.HOSTILE, 1.0F, 0.6F);
    }

    private void scheduleFaultLineTick(int skillLevel, Vec3 direction, int tick, float damage, int crackLength, Set<UUID> hitEntities) {
        // Stops when every segment has run or the mob has died; the task checks the mob again
        // because it may die before the scheduled task runs.
        if (tick >= crackLength || !mob.asEntity().m_6084_()) return;

        // Each segment schedules the next from inside its own task, so segments run one after
        // another instead of all at once.
        runAfterTicks(mob.asEntity().m_20194_(), 0, () -> {
            if (!mob.asEntity().m_6084_()) return;

            Level level = mob.asEntity().m_9236_();

            // Forward direction
            Vec3 crackPos = mob.asEntity().m_20182_().m_82549_(direction.m_82490_(tick + 1));

            // Perpendicular vector for 3-block wide area (sideways from facing direction)
            Vec3 perp = new Vec3(-direction.f_82481_, 0, direction.f_82479_);

            // Create massive crack line
            if (level instanceof ServerLevel serverLevel) {
                // Track blocks that are about to be destroyed
                List<FaultLineHandler.CrackedBlock> crackBlocks = new ArrayList<>();

                // 3-block wide crack (center + 1 on each side)
                for (int w = -1; w <= 1; w++) {
                    Vec3 widePos = crackPos.m_82549_(perp.m_82490_(w));
                    // The block taken is one below the crack point, which is the ground under the
                    // mob's feet level.
                    BlockPos groundPos = BlockPos.m_274561_(widePos.f_82479_, widePos.f_82480_ - 1, widePos.f_82481_);

                    // Store block and remove it temporarily (as falling block)
                    if (!serverLevel.m_8055_(groundPos).m_60713_(Blocks.f_50752_) &&
                        serverLevel.m_8055_(groundPos).m_60838_(serverLevel, groundPos)) {
                        // The original state is recorded before removal so the restore handler can
                        // put back exactly what was there.
                        BlockState state = serverLevel.m_8055_(groundPos);
                        crackBlocks.add(new FaultLineHandler.CrackedBlock(groundPos, state));

                        // Remove block
                        serverLevel.m_46961_(groundPos, false);

                        // Also break one block down
                        BlockPos below = groundPos.m_7495_();
                        if (!serverLevel.m_8055_(below).m_60713_(Blocks.f_50752_) &&
                            serverLevel.m_8055_(below).m_60838_(serverLevel, below)) {
                            crackBlocks.add(new FaultLineHandler.CrackedBlock(below, serverLevel.m_8055_(below)));
                            serverLevel.m_46961_(below, false);
                        }

                        // Create falling block entity using reflection
                        try {
                            Constructor<FallingBlockEntity> ctor = FallingBlockEntity.class.getDeclaredConstructor(
                                Level.class, double.class, double.class, double.class, BlockState.class);
                            ctor.setAccessible(true);
                            FallingBlockEntity fb = ctor.newInstance(serverLevel,
                                groundPos.m_123341_() + 0.5, groundPos.m_123342_() + 0.5, groundPos.m_123343_() + 0.5, state);
                            fb.f_31943_ = false; // no drop
                            fb.f_31942_ = 1;
                            fb.m_149650_(); // no block placed on landing either; the crack restores it
                            // The block is thrown slightly forward (0.2 along the crack) and
                            // upward by 0.5 to 0.8.
                            fb.m_20334_(direction.f_82479_ * 0.2, 0.5 + level.f_46441_.m_188500_() * 0.3, direction.f_82481_ * 0.2);
                            serverLevel.m_7967_(fb);
                        } catch (Exception e) {
                            AldeToMod.LOGGER.warn("FallingBlockEntity reflection failed", e);
                        }
                    }
                }

                // Heal blocks after a while (100+ ticks = 5+ seconds)
                if (!crackBlocks.isEmpty()) {
                    // At level 5 the crack is restored after 100 + 50 = 150 ticks; segments that
                    // took no blocks register nothing.
                    FaultLineHandler.addCrack(crackBlocks, 100 + skillLevel * 10, mob.asEntity().m_20148_(), serverLevel.m_46472_());
                }

                // Damage entities at this crack position
                AABB crackAABB = new AABB(crackPos, crackPos).m_82377_(2, 2, 2);
                List<LivingEntity> entities = serverLevel.m_6443_(LivingEntity.class, crackAABB, e ->
                    e.m_6084_() && e != mob.asEntity());

                for (LivingEntity entity : entities) {
                    // The UUID set is shared across segments, so an entity standing in several
                    // segments is hit only once per cast.
                    if (!hitEntities.contains(entity.m_20148_())) {
                        hitEntities.add(entity.m_20148_());
                        StatManagerBypass.dealDamage(entity, mob.asEntity(), damage, DamageTypeRegistry.earth(mob.asEntity(), null), DamageElement.EARTH);
                        entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40 + skillLevel * 5, 2, false, false)); // Slowness III
                    }
                }
            }

            // Sound effects (less frequent)
            if (tick % 3 == 0) {
                level.m_6263_(null, crackPos.f_82479_, crackPos.f_82480_, crackPos.f_82481_,
                        SoundEvents.f_12442_, SoundSource.HOSTILE, 1.0F, 0.5F);
            }

            // Continue to next crack segment
            scheduleFaultLineTick(skillLevel, direction, tick + 1, damage, crackLength, hitEntities);
        });
    }

    private void executeEarthquake(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = MobSkillRunner.getSkillLevel(mob, "seismic_magic");
        // Damage per pulse at level 4 is 150 + 60 = 210.
        float damagePerTick = 150 + skillLevel * 15;
        double radius = 8.0; // 8-block AoE radius

        // Schedule earthquake ticks over 5 seconds (100 ticks)
        scheduleEarthquakeTick(skillLevel, damagePerTick, radius, 0, new HashSet<>());

        mob.asEntity().m_9236_().m_6263_(null,
                mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                SoundEvents.f_11913_, SoundSource.HOSTILE, 2.0F, 0.3F);
    }

    private void scheduleEarthquakeTick(int skillLevel, float damagePerTick, double radius, int tick, Set<UUID> hitEntities) {
        // The chain has 100 steps; it also stops when the mob dies.
        if (tick >= 100 || !mob.asEntity().m_6084_()) return;

        // Schedule next tick (every tick so particles stay smooth)
        runAfterTicks(mob.asEntity().m_20194_(), 0, () -> {
            if (!mob.asEntity().m_6084_()) return;

            Level level = mob.asEntity().m_9236_();

            // Damage entities every 10 ticks
            if (tick % 10 == 0 && tick > 0) {
                // AoE damage in radius around mob's current position
                AABB earthquakeAABB = mob.asEntity().m_20191_().m_82377_(radius, 4, radius);
                List<LivingEntity> entities = level.m_6443_(
                    LivingEntity.class, earthquakeAABB,
                    e -> e.m_6084_() && e != mob.asEntity()
                );

                for (LivingEntity entity : entities) {
                    if (!hitEntities.contains(entity.m_20148_())) {
                        hitEntities.add(entity.m_20148_());
                        StatManagerBypass.dealDamage(entity, mob.asEntity(), damagePerTick, DamageTypeRegistry.earth(mob.asEntity(), null), DamageElement.EARTH);
                        entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 2, false, false)); // Slowness III
                    }
                }

                // Sound effects
                level.m_6263_(null,
                        mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                        SoundEvents.f_11913_, SoundSource.HOSTILE, 0.5F, 0.4F + tick * 0.003F);
            }

            // Spawn particles every 2 ticks (smooth visuals without excessive spawn rate)
            if (tick % 2 == 0 && level instanceof ServerLevel serverLevel) {
                Vec3 mobPos = mob.asEntity().m_20182_();
                // Small random particle offsets
                for (int i = 0; i < 8; i++) {
                    double ox = (level.f_46441_.m_188500_() - 0.5) * radius * 2;
                    double oz = (level.f_46441_.m_188500_() - 0.5) * radius * 2;
                    BlockPos surface = BlockPos.m_274561_(mobPos.f_82479_ + ox, mobPos.f_82480_ - 1, mobPos.f_82481_ + oz);
                    if (level.m_8055_(surface).m_60838_(level, surface)) {
                        serverLevel.m_8767_(ParticleTypes.f_123755_,
                                mobPos.f_82479_ + ox, mobPos.f_82480_ + 0.5, mobPos.f_82481_ + oz,
                                1, 0.2, 0.2, 0.2, 0.02);
                    }
                }
            }

            // Clear hit tracking every 10 ticks
            if (tick % 10 == 0) {
                hitEntities.clear();
            }

            // Continue earthquake
            scheduleEarthquakeTick(skillLevel, damagePerTick, radius, tick + 1, hitEntities);
        });
    }

    private void executeRockAvalanche(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = MobSkillRunner.getSkillLevel(mob, "seismic_magic");

        // Forward range for AoE centering
        Vec3 eyePos = mob.asEntity().m_20299_(1.0F);
        Vec3 lookVec = mob.asEntity().m_20252_(1.0F);
        double range = 20.0; // Forward range
        // The drop point lies along the mob's look direction, not toward the target.
        Vec3 targetVec = eyePos.m_82549_(lookVec.m_82490_(range));

        // Ray trace to find target location (or max range)
        HitResult hitResult = mob.asEntity().m_9236_().m_45547_(
                new ClipContext(eyePos, targetVec, ClipContext.Block.OUTLINE,
                        ClipContext.Fluid.NONE, mob.asEntity())
        );

        // A block hit uses the impact point; otherwise the point 20 blocks ahead is used even if
        // it is in the air.
        Vec3 targetPos = hitResult.m_6662_() == HitResult.Type.BLOCK
                ? hitResult.m_82450_()
                : targetVec;

        // At level 3 this is 5 + 1 = 6 boulders; the cap of 10 is reached at level 10.
        int boulderCount = Math.min(10, 5 + skillLevel / 2);
        float damagePerBoulder = 300 + skillLevel * 30;
        Level level = mob.asEntity().m_9236_();

        // Spawn boulders over time using FallingBlockEntity
        for (int i = 0; i < boulderCount; i++) {
            final int index = i;
            // Boulder i lands in the world i * 6 ticks after the cast, so six boulders take 30
            // ticks to appear.
            runAfterTicks(mob.asEntity().m_20194_(), i * 6, () -> {
                if (!mob.asEntity().m_6084_()) return;

                // Each boulder is scattered up to 2 blocks either way around the drop point and
                // starts 20 blocks above it.
                double bx = targetPos.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 4;
                double bz = targetPos.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 4;
                double by = targetPos.f_82480_ + 20;

                // Create FallingBlockEntity using reflection
                try {
                    Constructor<FallingBlockEntity> ctor = FallingBlockEntity.class.getDeclaredConstructor(
                        Level.class, double.class, double.class, double.class, BlockState.class);
                    ctor.setAccessible(true);
                    FallingBlockEntity boulder = ctor.newInstance(level, bx, by, bz,
                        Blocks.f_152550_.m_49966_());
                    boulder.f_31943_ = false;
                    boulder.f_31942_ = 1;
                    boulder.m_20334_(0, 0, 0);
                    level.m_7967_(boulder);

                    // Track this special boulder for damage on impact
                    MeteoriteHandler.trackBoulder(boulder, damagePerBoulder, mob.asEntity().m_20148_());
                } catch (Exception e) {
                    AldeToMod.LOGGER.warn("FallingBlockEntity reflection failed", e);
                }
            });
        }

        level.m_6263_(null, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_,
                SoundEvents.f_12447_, SoundSource.HOSTILE, 2.0F, 0.5F);
    }

    private void executeRainOfSpears(LivingEntity target) {
        // Spears need a ServerLevel, so the check happens before any position is worked out.
        if (mob.asEntity().m_9236_().f_46443_ || !(mob.asEntity().m_9236_() instanceof ServerLevel serverLevel)) return;

        int skillLevel = MobSkillRunner.getSkillLevel(mob, "seismic_magic");

        // Position spears at random locations behind the mob
        Vec3 mobPos = mob.asEntity().m_20182_();
        Vec3 mobEye = mob.asEntity().m_146892_();
        // This direction is used only to decide where 'behind' is; each spear aims again when it
        // spawns.
        Vec3 toTarget = target.m_146892_().m_82546_(mobEye).m_82541_();

        // Get horizontal forward direction (for behind positioning)
        Vec3 horizontalLook = new Vec3(toTarget.f_82479_, 0, toTarget.f_82481_).m_82541_();
        // When the target is directly above or below, the flattened direction has no length, and a
        // fixed axis stands in for it.
        if (horizontalLook.m_82556_() < 0.001) {
            horizontalLook = new Vec3(1, 0, 0);
        }

        // Behind direction and perpendicular vector for circle
        Vec3 behindDir = new Vec3(-horizontalLook.f_82479_, 0, -horizontalLook.f_82481_).m_82541_();
        // The cross product with up gives a horizontal sideways axis for spreading the spears.
        Vec3 right = horizontalLook.m_82537_(new Vec3(0, 1, 0)).m_82541_();

        // At level 4 this is 3 + 2 = 5 spears; the cap of 8 is reached at level 10.
        int maxSpears = Math.min(8, 3 + skillLevel / 2);
        float damagePerSpear = 250 + skillLevel * 25;

        // Generate random spawn positions behind the mob
        Random rng = new Random(mob.asEntity().m_20148_().getLeastSignificantBits());
        List<Vec3> origins = new ArrayList<>();

        for (int i = 0; i < maxSpears; i++) {
            // Random angle (±72 degrees)
            double randomAngle = (rng.nextDouble() - 0.5) * Math.PI * 0.8;
            // Random distance from 1.5 to 3.0 blocks behind
            double randomDist = 1.5 + rng.nextDouble() * 1.5;
            // Random height offset (1 to 3 blocks above)
            double randomHeight = 1.0 + rng.nextDouble() * 2.0;

            // Calculate position behind the mob, spread sideways
            Vec3 circlePos = mobPos
                .m_82549_(behindDir.m_82490_(randomDist)) // Behind
                .m_82549_(right.m_82490_(Math.sin(randomAngle) * 1.5)) // Sideways
                .m_82520_(0, randomHeight, 0); // Vertical
            origins.add(circlePos);
        }

        // Schedule each spear spawn with tick delay
        for (int i = 0; i < origins.size(); i++) {
            Vec3 startPos = origins.get(i);
            // Spears appear 3 ticks apart, so five spears span 12 ticks.
            final int tickDelay = i * 3;

            runAfterTicks(mob.asEntity().m_20194_(), tickDelay, () -> {
                if (!mob.asEntity().m_6084_()) return;

                // Direction toward target eyes
                Vec3 dirToTarget = target.m_146892_().m_82546_(startPos).m_82541_();
                SeismicSpearHandler.spawnSpear(serverLevel, startPos, dirToTarget, damagePerSpear, mob.asEntity(), 3.0f);
            });
        }

        mob.asEntity().m_9236_().m_6263_(null,
                mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                SoundEvents.f_12447_, SoundSource.HOSTILE, 1.5F, 0.8F);
    }

    private void executeMudSwamp(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = MobSkillRunner.getSkillLevel(mob, "seismic_magic");
        BlockPos centerPos = mob.asEntity().m_20183_();
        // The swamp covers a 25 by 25 square of columns centred on the mob; at level 5 it lasts 80
        // + 40 = 120 ticks.
        int swampRadius = 12;
        int duration = 80 + skillLevel * 8;

        // Place mud blocks + store state for healing + apply slowness to entities
        List<MudSwampHandler.MudBlock> mudBlocks = new ArrayList<>();

        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            // Create mud blocks in radius around center and store original state
            for (int x = -swampRadius; x <= swampRadius; x++) {
                for (int z = -swampRadius; z <= swampRadius; z++) {
                    BlockPos pos = centerPos.m_7918_(x, 0, z);
                    // Columns with no surface within 5 blocks above or below are skipped.
                    BlockPos surfacePos = findSurface(serverLevel, pos);
                    if (surfacePos != null) {
                        BlockState currentState = serverLevel.m_8055_(surfacePos);
                        // Don't replace bedrock, mud or water
                        if (!currentState.m_60713_(Blocks.f_50752_) && !currentState.m_60713_(Blocks.f_220864_) && !currentState.m_60713_(Blocks.f_49990_)) {
                            if (currentState.m_60838_(serverLevel, surfacePos)) {
                                // The original state is recorded before replacement so the handler
                                // can restore it when the swamp expires.
                                mudBlocks.add(new MudSwampHandler.MudBlock(surfacePos, currentState));
                                serverLevel.m_7731_(surfacePos, Blocks.f_220864_.m_49966_(), 3);
                            }
                        }
                    }
                }
            }

            // Store mud state for healing after duration expires
            if (!mudBlocks.isEmpty()) {
                // Nothing is registered when no block was replaced, but the slowness below is
                // still applied.
                MudSwampHandler.addSwamp(mudBlocks, duration, mob.asEntity().m_20148_(), serverLevel.m_46472_());
            }

            // Apply thick slowness to all entities in AoE
            AABB swampAABB = new AABB(centerPos).m_82377_(swampRadius, 2, swampRadius);
            List<LivingEntity> entities = serverLevel.m_6443_(LivingEntity.class, swampAABB, e ->
                    e.m_6084_() && e != mob.asEntity());

            for (LivingEntity entity : entities) {
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, 2, false, false));
            }
        }

        mob.asEntity().m_9236_().m_6263_(null,
                centerPos.m_123341_(), centerPos.m_123342_(), centerPos.m_123343_(),
                SoundEvents.f_12390_, SoundSource.HOSTILE, 1.0F, 0.6F);
    }

    private void executeMeteoriteStart(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        // Launch a meteorite using MeteoriteHandler state machine
        MeteoriteHandler.startMeteorite(mob.asEntity());
    }

    private void tickMeteorite(AldetoMob m) {
        if (m.asEntity().m_9236_().f_46443_) return;

        // Drain some MP while channeling Meteorite
        int skillLevel = MobSkillRunner.getSkillLevel(m, "seismic_magic");
        // At level 10 the drain is 14 MP per tick; once a payment fails the meteorite is crashed,
        // and later ticks try to pay again.
        int mpCostPerTick = Math.max(1, 4 + skillLevel);
        if (!m.consumeMobMP(mpCostPerTick)) {
            // Out of MP - crash the meteorite early
            endMeteorite(m);
            return;
        }

        // Delegate to MeteoriteHandler which manages the meteorite's flight/crash
        MeteoriteHandler.tickMeteorite(m.asEntity());
    }

    private void endMeteorite(AldetoMob m) {
        if (m.asEntity().m_9236_().f_46443_) return;
        // Force a crash on the active meteorite (if any)
        MeteoriteHandler.crashMeteorite(m.asEntity());
    }

    private void executeTerrainSpear(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        // Prefers the mob's current target over the one passed in, when it is alive.
        if (getMobEntity().m_5448_() != null && getMobEntity().m_5448_().m_6084_()) {
            target = getMobEntity().m_5448_();
        }

        int skillLevel = MobSkillRunner.getSkillLevel(mob, "terrain_magic");
        // At level 5 the spike deals 700 + 150 = 850 damage.
        float damage = 700 + skillLevel * 30;

        // Decide curving direction based on target's horizontal position relative to mob's facing
        Vec3 targetPos = target.m_20318_(1.0F);
        Vec3 lookVec = mob.asEntity().m_20252_(1.0F);
        Vec3 toTarget = target.m_20182_().m_82546_(mob.asEntity().m_20182_()).m_82541_();
        // Dot with the mob's right vector tells us the side
        Vec3 right = lookVec.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        // The right vector is look × up, so a positive dot means the target is to the mob's right.
        double dot = toTarget.m_82526_(right);
        // Anything within ±0.2 counts as straight ahead: a target dead ahead gives 0 (no curve),
        // one well to the right gives 1, one well to the left gives -1.
        int curvingDir = dot < -0.2 ? -1 : (dot > 0.2 ? 1 : 0);

        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            // The spike is spawned at the target's position rather than at the mob.
            EarthSpikeHandler.spawnSpike(serverLevel,
                    targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_,
                    damage, curvingDir, mob.asEntity(), 2.0f);
        }

        mob.asEntity().m_9236_().m_6263_(null,
                mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                SoundEvents.f_12447_, SoundSource.HOSTILE, 1.0F, 0.6F);
    }

    private void executeFortressShell(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = MobSkillRunner.getSkillLevel(mob, "terrain_magic");
        // At level 5 the shell has 200 + 250 = 450 health and lasts 120 + 100 = 220 ticks.
        float maxHp = 200 + skillLevel * 50;
        int duration = 120 + skillLevel * 20;

        FortressShellEntity shell = new FortressShellEntity(
                mob.asEntity().m_9236_(), mob.asEntity(), maxHp);
        mob.asEntity().m_9236_().m_7967_(shell);

        // The handler ties the shell to the mob's UUID for the same duration.
        FortressShellHandler.addShell(mob.asEntity().m_20148_(), shell, duration);

        // The mob also gets an effect at amplifier 2 for the shell's full duration.
        mob.asEntity().m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, 2, false, false, false));

        mob.asEntity().m_9236_().m_6263_(null,
                mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                SoundEvents.f_11913_, SoundSource.HOSTILE, 1.0F, 0.5F);
    }

    private void executeTerrainTremorStep(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = MobSkillRunner.getSkillLevel(mob, "terrain_magic");
        Vec3 lookVec = mob.asEntity().m_20252_(1.0F);
        // Like Fault Line, only the horizontal facing is used, fixed at cast time.
        Vec3 direction = new Vec3(lookVec.f_82479_, 0, lookVec.f_82481_).m_82541_();

        Vec3 perp = new Vec3(-direction.f_82481_, 0, direction.f_82479_);

        // The shared hit set makes each entity take the wave's damage once per cast.
        scheduleTremorStepTick(skillLevel, direction, perp, 0, new HashSet<>());

        mob.asEntity().m_9236_().m_6263_(null,
                mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                SoundEvents.f_11924_, SoundSource.HOSTILE, 1.5F, 0.3F);
    }

    private void scheduleTremorStepTick(int skillLevel, Vec3 direction, Vec3 perp, int tick, Set<UUID> hitEntities) {
        // The wave has 12 steps, one block further each step.
        if (tick >= 12 || !mob.asEntity().m_6084_()) return;

        runAfterTicks(mob.asEntity().m_20194_(), 0, () -> {
            if (!mob.asEntity().m_6084_()) return;

            Level level = mob.asEntity().m_9236_();
            // Each step is placed from the mob's current position, so the wave moves with the mob.
            Vec3 waveCenter = mob.asEntity().m_20182_().m_82549_(direction.m_82490_(tick + 1));

            // Half width of the wave
            double halfWidth = 2.5;
            // The box is axis-aligned: 2.5 blocks on x and 1 on z whatever the facing, and 1.5
            // vertically.
            AABB waveAABB = new AABB(waveCenter, waveCenter).m_82377_(halfWidth, 1.5, 1);
            List<LivingEntity> entities = level.m_6443_(LivingEntity.class, waveAABB, e ->
                    e.m_6084_() && e != mob.asEntity());

            for (LivingEntity entity : entities) {
                if (!hitEntities.contains(entity.m_20148_())) {
                    hitEntities.add(entity.m_20148_());
                    // At level 5 each entity takes 600 + 200 = 800 damage.
                    float damage = 600 + skillLevel * 40;
                    StatManagerBypass.dealDamage(entity, mob.asEntity(), damage, DamageTypeRegistry.earth(mob.asEntity(), null), DamageElement.EARTH);
                    // Knockback adds half a block per tick along the wave plus 2 upward to the
                    // entity's current motion.
                    entity.m_20256_(entity.m_20184_().m_82549_(direction.m_82490_(0.5).m_82520_(0, 2, 0)));
                    entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30 + skillLevel * 5, 1, false, false));
                }
            }

            // Spawn falling blocks across the wave width (0.15 chance per block to reduce lag)
            Vec3 rowStart = waveCenter.m_82549_(perp.m_82490_(-halfWidth));
            List<FaultLineHandler.CrackedBlock> crackBlocks = new ArrayList<>();
            try {
                Constructor<FallingBlockEntity> fallingCtor = FallingBlockEntity.class.getDeclaredConstructor(
                    Level.class, double.class, double.class, double.class, BlockState.class);
                fallingCtor.setAccessible(true);
                for (int i = 0; i < 5; i++) {
                    BlockPos groundPos = BlockPos.m_274561_(
                        rowStart.f_82479_ + perp.f_82479_ * i,
                        waveCenter.f_82480_ - 1,
                        rowStart.f_82481_ + perp.f_82481_ * i
                    );
                    // Five ground positions across the wave are each taken with a 15% chance,
                    // about 0.75 blocks per step. As in Fault Line, bedrock is skipped and removed
                    // blocks are passed to the restore handler.
                    if (!level.m_8055_(groundPos).m_60713_(Blocks.f_50752_) &&
                        level.m_8055_(groundPos).m_60838_(level, groundPos) && level.f_46441_.m_188501_() < 0.15f) {
                        BlockState state = level.m_8055_(groundPos);
                        crackBlocks.add(new FaultLineHandler.CrackedBlock(groundPos, state));
                        ((ServerLevel)level).m_46961_(groundPos, false);
                        FallingBlockEntity fallingBlock = fallingCtor.newInstance(level,
                            groundPos.m_123341_() + 0.5, groundPos.m_123342_() + 0.5, groundPos.m_123343_() + 0.5, state);
                        fallingBlock.f_31943_ = false;
                        fallingBlock.f_31942_ = 1;
                        fallingBlock.m_149650_(); // the restore handler puts the block back, so none is placed on landing
                        double upwardVelocity = 0.3 + level.f_46441_.m_188500_() * 0.3; // 0.3 to 0.6 upward
                        fallingBlock.m_20334_(direction.f_82479_ * 0.3, upwardVelocity, direction.f_82481_ * 0.3);
                        ((ServerLevel)level).m_7967_(fallingBlock);
                    }
                }
            } catch (Exception e) {
                AldeToMod.LOGGER.warn("FallingBlockEntity reflection failed", e);
            }
            if (!crackBlocks.isEmpty()) {
                // Removed blocks come back after 100 + 10 × level ticks through the same handler
                // as Fault Line.
                FaultLineHandler.addCrack(crackBlocks, 100 + skillLevel * 10, mob.asEntity().m_20148_(), level.m_46472_());
            }

            // Sound plays on even steps only, six times over the wave.
            if (tick % 2 == 0) {
                level.m_6263_(null, waveCenter.f_82479_, waveCenter.f_82480_, waveCenter.f_82481_,
                        SoundEvents.f_12447_, SoundSource.HOSTILE, 1.0F, 0.5F);
            }

            scheduleTremorStepTick(skillLevel, direction, perp, tick + 1, hitEntities);
        });
    }

    private void executeSolidShadow(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = MobSkillRunner.getSkillLevel(mob, "shadow_magic");

        // Look direction only
        Vec3 lookVec = mob.asEntity().m_20154_();

        // Create shadow wall up to 6 blocks in front
        Vec3 eyePos = mob.asEntity().m_146892_();
        double range = 6.0;
        Vec3 targetVec = eyePos.m_82549_(lookVec.m_82490_(range));
        BlockHitResult hitResult = mob.asEntity().m_9236_().m_45547_(new ClipContext(
                eyePos, targetVec, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mob.asEntity()
        ));

        BlockPos centerPos;
        // On a hit, the wall starts in the block next to the hit face, so it stands in front of
        // the obstacle and does not replace it.
        if (hitResult.m_6662_() != HitResult.Type.MISS) {
            centerPos = hitResult.m_82425_().m_121945_(hitResult.m_82434_());
        } else {
            centerPos = BlockPos.m_274446_(targetVec);
        }

        // Create a wall of shadow blocks perpendicular to look direction
        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            int duration = 80 + skillLevel * 30;
            float scale = 3.0f;
            // With scale 3, halfWidth is 2 and height 3, giving a wall 5 wide and 3 high.
            int halfWidth = (int) Math.ceil(scale / 2.0);
            int wallHeight = (int) Math.ceil(scale);

            // Perpendicular vector (horizontal, perpendicular to look direction)
            double perpX = -lookVec.f_82481_;
            double perpZ = lookVec.f_82479_;
            double perpLen = Math.sqrt(perpX * perpX + perpZ * perpZ);
            // If the mob looks straight up or down the horizontal part vanishes, and the wall
            // falls back to the x axis.
            if (perpLen > 0.001) { perpX /= perpLen; perpZ /= perpLen; }
            else { perpX = 1; perpZ = 0; }

            for (int w = -halfWidth; w <= halfWidth; w++) {
                for (int y = 0; y < wallHeight; y++) {
                    int bx = centerPos.m_123341_() + (int) Math.round(w * perpX);
                    int bz = centerPos.m_123343_() + (int) Math.round(w * perpZ);
                    BlockPos placePos = new BlockPos(bx, centerPos.m_123342_() + y, bz);
                    // Only cells that pass m_60795_ or m_247087_ are filled; other blocks in the
                    // wall area are left alone.
                    if (serverLevel.m_8055_(placePos).m_60795_() || serverLevel.m_8055_(placePos).m_247087_()) {
                        serverLevel.m_7731_(placePos, BlockRegistry.SHADOW_BLOCK.get().m_49966_(), 3);
                        // A block tick is scheduled after the duration on each placed block.
                        serverLevel.m_186460_(placePos, BlockRegistry.SHADOW_BLOCK.get(), duration);
                    }
                }
            }
        }

        mob.asEntity().m_9236_().m_6263_(null,
                mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                SoundEvents.f_11986_, SoundSource.HOSTILE, 1.5F, 0.5F);
    }

    private void executeShadowManipulation(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = MobSkillRunner.getSkillLevel(mob, "shadow_magic");
        // At level 5 the hit deals 10 + 10 = 20 damage and moves the target with strength 1.0.
        float damage = 10 + skillLevel * 2;

        // Randomly pull or push
        boolean isPush = mob.asEntity().m_217043_().m_188499_();
        double strength = 0.5 + skillLevel * 0.1;

        StatManagerBypass.dealDamage(target, mob.asEntity(), damage, DamageTypeRegistry.dark(mob.asEntity(), null), DamageElement.DARK);

        Vec3 mobPos = mob.asEntity().m_20182_();
        Vec3 targetPos = target.m_20182_();
        Vec3 direction;
        if (isPush) {
            direction = targetPos.m_82546_(mobPos).m_82541_(); // Push away
        } else {
            direction = mobPos.m_82546_(targetPos).m_82541_(); // Pull toward
        }

        // The push or pull is added to the target's existing motion, not set in place of it.
        target.m_20256_(target.m_20184_().m_82549_(direction.m_82490_(strength)));
        target.f_19864_ = true; // Update velocity on next tick

        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            Vec3 effectPos = targetPos.m_82520_(0, 1, 0);
            serverLevel.m_8767_(ParticleTypes.f_123785_,
                    effectPos.f_82479_, effectPos.f_82480_, effectPos.f_82481_,
                    20, 0.5, 0.5, 0.5, 0.05);
        }

        mob.asEntity().m_9236_().m_6263_(null,
                target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11852_, SoundSource.HOSTILE, 0.5F, 1.0F);
    }

    private void executeShadowSink(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = MobSkillRunner.getSkillLevel(mob, "shadow_magic");
        // At level 10 blindness lasts 200 ticks and each damage pulse deals 2 + 5 = 7.
        int duration = 100 + skillLevel * 10;
        float tickDamage = 2.0f + skillLevel * 0.5f;

        // Immobilize the target, then sink it below ground and blind it
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 255, false, false)); // Slowness
        target.m_20242_(true); // No gravity

        // Ten ticks later a living target is moved 2 blocks down, gravity is turned back on, and
        // blindness is applied.
        runAfterTicks(target.m_20194_(), 10, () -> {
            if (target.m_6084_()) {
                Vec3 sinkPos = target.m_20182_().m_82492_(0, 2, 0);
                target.m_6021_(sinkPos.f_82479_, sinkPos.f_82480_, sinkPos.f_82481_);
                target.m_20242_(false);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, duration, 0, false, false)); // Blindness

                // Counts the remaining duration after the 10-tick wait: at level 10, 190 ticks.
                scheduleShadowSinkTick(target, mob.asEntity(), tickDamage, duration - 10);
            }
        });

        mob.asEntity().m_9236_().m_6263_(null,
                target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_215762_, SoundSource.HOSTILE, 1.0F, 0.3F);
    }

    private void scheduleShadowSinkTick(LivingEntity target, LivingEntity owner, float tickDamage, int remaining) {
        // The chain stops when time runs out or either the target or the caster is dead.
        if (remaining <= 0 || !target.m_6084_() || !owner.m_6084_()) return;

        // One pulse per 20 ticks, subtracting 20 each time: from 190 it pulses at 190, 170 … 10,
        // which is 10 pulses.
        runAfterTicks(target.m_20194_(), 20, () -> {
            if (target.m_6084_()) {
                StatManagerBypass.dealDamage(target, owner, tickDamage, DamageTypeRegistry.dark(owner, null), DamageElement.DARK);
                scheduleShadowSinkTick(target, owner, tickDamage, remaining - 20);
            }
        });
    }

    /**
     * Runs the task on the server thread once the given number of server ticks have passed.
     */
    private static void runAfterTicks(net.minecraft.server.MinecraftServer server, int ticks, Runnable task) {
        // Scheduling goes through ShockwaveScheduler with a level taken from the server; every
        // delayed step in this class uses this method.
        com.aldeto.mod.util.ShockwaveScheduler.schedule(server.m_129783_(), ticks, task);
    }

    private void executeTerrainAttack(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = MobSkillRunner.getSkillLevel(mob, "terrain_attack");

        // Hits up to N entities around the target
        float damage = 800 + skillLevel * 80;
        // At level 6 this is 3 + 2 = 5 targets, each taking 800 + 480 = 1280 damage.
        int numTargets = 3 + skillLevel / 3; // Number of targets that can be hit

        Vec3 targetPos = target.m_20318_(1.0F);

        // Find AoE around target - 8 block radius
        AABB area = new AABB(targetPos, targetPos).m_82400_(8.0);
        int hit = 0;
        for (LivingEntity entity : mob.asEntity().m_9236_().m_6443_(
                LivingEntity.class, area, e -> e.m_6084_() && e != mob.asEntity())) {
            // The entities hit are the first numTargets in query order, not the closest ones.
            if (hit >= numTargets) break;
            StatManagerBypass.dealDamage(entity, mob.asEntity(), damage, DamageTypeRegistry.earth(mob.asEntity(), null), DamageElement.EARTH);
            hit++;
        }

        // Boulder spawn VFX
        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            // Particles are scattered up to 5 blocks either side and 3 blocks up from the target's
            // position.
            for (int i = 0; i < 40; i++) {
                double ox = (serverLevel.f_46441_.m_188500_() - 0.5) * 10;
                double oy = serverLevel.f_46441_.m_188500_() * 3;
                double oz = (serverLevel.f_46441_.m_188500_() - 0.5) * 10;
                serverLevel.m_8767_(ParticleTypes.f_123762_,
                        targetPos.f_82479_ + ox, targetPos.f_82480_ + oy, targetPos.f_82481_ + oz,
                        1, 0.3, 0.3, 0.3, 0.02);
            }
        }

        mob.asEntity().m_9236_().m_6263_(null, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_,
                SoundEvents.f_11913_, SoundSource.HOSTILE, 1.2F, 0.8F);
    }

    private void executeEnergySuperAttackStart(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        int skillLevel = MobSkillRunner.getSkillLevel(mob, "energy_super_attack");
        float magic = mob.getStatMagic();

        // Damage scales with the magic stat
        float baseDamage = 42.5f;
        // A magic stat of 160 gives 42.5 × (1 + 2) = 127.5 damage.
        float damage = baseDamage * (1 + magic / 80.0f);

        int lifetime = 200;
        // Speed rises by 0.5/9 per level: level 4 gives 0.5 + 3 × 0.0556 ≈ 0.67.
        double speed = 0.5 + (skillLevel - 1) * (0.5/9.0); // From 0.5 at level 1 to 1.0 at level 10

        Vec3 eyePos = mob.asEntity().m_20299_(1.0F);
        Vec3 toTarget = target.m_146892_().m_82546_(eyePos).m_82541_();

        EnergyBallEntity ball = new EnergyBallEntity(mob.asEntity().m_9236_(), mob.asEntity(), damage, lifetime, true);
        ball.m_146884_(eyePos);
        ball.m_6686_(toTarget.f_82479_, toTarget.f_82480_, toTarget.f_82481_, (float) speed, 0.0F);
        // Explosion parameters are set after launch and before the ball is added to the level.
        ball.setExplosion(3.0f, 0.5f);
        mob.asEntity().m_9236_().m_7967_(ball);

        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123797_, eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_, 30, 0.5, 0.5, 0.5, 0.1);
        }

        mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                SoundEvents.f_11913_, SoundSource.HOSTILE, 1.5F, 0.5F);
    }

    private void executeMagicPowerSuperAttack(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        float attackStat = mob.getStatAttack();
        // Damage = Attack * 0.15 * 10
        float damage = attackStat * 0.15f * 10.0f;
        float radius = 2.5f; // Range

        // The area is the mob's bounding box grown by 2.5 blocks on each side, so it grows with
        // the mob's size.
        AABB aoeBox = mob.asEntity().m_20191_().m_82400_(radius);
        List<LivingEntity> targets = mob.asEntity().m_9236_().m_6443_(LivingEntity.class, aoeBox,
                e -> e.m_6084_() && e != mob.asEntity());

        for (LivingEntity e : targets) {
            StatManagerBypass.dealDamage(e, mob.asEntity(), damage, DamageTypeRegistry.earth(mob.asEntity(), null), DamageElement.EARTH);
        }

        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            // Slam effect VFX
            serverLevel.m_8767_(ParticleTypes.f_123813_, mob.asEntity().m_20185_(), mob.asEntity().m_20186_() + 1.0, mob.asEntity().m_20189_(),
                    10, 1.0, 1.0, 1.0, 0.1);
        }

        mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                SoundEvents.f_11913_, SoundSource.HOSTILE, 2.0F, 0.3F);
    }

    private void executeDimensionalManeuvering(LivingEntity target) {
        if (mob.asEntity().m_9236_().f_46443_) return;

        Vec3 mobPos = mob.asEntity().m_20182_();
        Vec3 targetPos = target.m_20182_();
        Vec3 direction = targetPos.m_82546_(mobPos).m_82541_();

        // Teleport close to the target (within range)
        double distance = mobPos.m_82554_(targetPos);
        // The mob moves halfway to the target, capped at 15 blocks: from 40 blocks away it jumps
        // 15, from 10 away it jumps 5.
        double teleportDist = Math.min(distance * 0.5, 15.0); // Teleport 50% closer or max 15 blocks

        Vec3 newPos = mobPos.m_82549_(direction.m_82490_(teleportDist));
        mob.asEntity().m_6021_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);

        // Position is read after the teleport, so the particles and sound appear at the
        // destination.
        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            // Teleport VFX
            serverLevel.m_8767_(ParticleTypes.f_123760_, mob.asEntity().m_20185_(), mob.asEntity().m_20186_() + 1.0, mob.asEntity().m_20189_(),
                    20, 0.5, 0.5, 0.5, 0.1);
        }

        mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                SoundEvents.f_11757_, SoundSource.HOSTILE, 0.3F, 1.2F);
    }

    private void executeMagicWarfare() {
        if (mob.asEntity().m_9236_().f_46443_) return;

        // Magic Warfare: Strength, Resistance, Speed and Regeneration buffs for 10 seconds

        int skillLevel = MobSkillRunner.getSkillLevel(mob, "magic_warfare");
        // Levels 1–3 give amplifier 0, 4–6 give 1, 7–9 give 2, and 10 and up give 3; level 0 also
        // gives 0 because integer division truncates toward zero.
        int amplifier = Math.min(3, (skillLevel - 1) / 3);
        int duration = 200; // 10 seconds

        // Apply base status buffs as effects
        mob.asEntity().m_7292_(new MobEffectInstance(MobEffects.f_19600_, duration, amplifier, false, false)); // Strength
        // All four effects share the same duration and amplifier, so they begin and end together.
        mob.asEntity().m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, amplifier, false, false)); // Resistance
        mob.asEntity().m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, amplifier, false, false)); // Speed
        mob.asEntity().m_7292_(new MobEffectInstance(MobEffects.f_19605_, duration, amplifier, false, false)); // Regeneration

        if (mob.asEntity().m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123809_, mob.asEntity().m_20185_(), mob.asEntity().m_20186_() + 1.0, mob.asEntity().m_20189_(),
                    30, 0.5, 0.5, 0.5, 0.05);
        }

        mob.asEntity().m_9236_().m_6263_(null, mob.asEntity().m_20185_(), mob.asEntity().m_20186_(), mob.asEntity().m_20189_(),
                SoundEvents.f_11887_, SoundSource.HOSTILE, 0.5F, 1.5F);
    }

    /**
     * Find the surface block at a given position.
     */
    private BlockPos findSurface(ServerLevel level, BlockPos pos) {
        // Scans 11 blocks from 5 above to 5 below and returns the highest one passing m_60838_, or
        // null when none does.
        for (int y = pos.m_123342_() + 5; y >= pos.m_123342_() - 5; y--) {
            BlockPos checkPos = new BlockPos(pos.m_123341_(), y, pos.m_123343_());
            if (level.m_8055_(checkPos).m_60838_(level, checkPos)) {
                return checkPos;
            }
        }
        return null;
    }
}
