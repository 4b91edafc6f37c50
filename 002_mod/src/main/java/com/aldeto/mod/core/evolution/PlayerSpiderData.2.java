/*
 * Keeps one player's resource and growth state and advances it once per game tick. tick() is the
 * driver: on the server it grants a queued natural skill and runs the evolution countdown, the rot
 * and grapple timers, MP regeneration, super-attack decay, stat growth, and the perception and
 * madness effects. It also runs the gamerule and title checks once per second, while yellow SP
 * regeneration and the hero combat boost run on either side. Red SP is not stored on its own but
 * copied from the vanilla food level on each server tick, and drops in that level feed capacity
 * experience. Changes to synced values, a granted skill or a released grapple set a flag that ends
 * in SpiderCapability.markDirty for server players.
 */
package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.IFoodData;
import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.logic.effect.MadnessStatCalculator;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.other.AngerSkill;
import com.aldeto.mod.core.skill.impl.other.RageSkill;
import com.aldeto.mod.core.title.UniqueTitleOwnershipData;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.data.EffectRegistry;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Holds one player's counters, timers and latches across ticks; tick() must be called once per
 * game tick for the time-based fields (evolution, rot, grapple, inactivity, aging) to count in
 * ticks.
 */
public class PlayerSpiderData implements SpiderEvolver {

    // --- ID de Raza ---
    private String raceId = "human"; // Por defecto humano al nacer/inicializar

    // --- Cooperation Skill ---
    private final java.util.Set<java.util.UUID> consideredTeammates = new java.util.LinkedHashSet<>();

    // --- Gamerule Mirrors ---
    private boolean renderRaceModel = false;
    /**
     * These mirror the render, true-unique and lose-on-death gamerules; tick() compares them with
     * the world rules once per second and calls the matching setter only when they differ, so a
     * changed rule takes effect within 20 ticks.
     */
    private boolean trueUniqueMode = false;
    private boolean loseUniqueOnDeathMode = false;

    // --- Perception Stacking ---
    private int activePerceptionSkillCount = 0;

    /**
     * The player whose food level, effects, pose and world this data reads and changes.
     */
    private final Player player; // Referencia al jugador

    /**
     * Current MP and yellow SP live here and are changed by regen, growth checks and setters.
     */
    private int currentSPYellow;
    /**
     * On every server tick this is overwritten with the food level, so any other write to it lasts
     * at most until the next tick.
     */
    private int currentSPRed;
    private int currentMP;

    // Variables para detectar cambios y enviar paquetes (Sync)
    private int lastSyncFoodLevel = -1;
    /**
     * Starting at -1, no value of 0 or more equals these, so the first server tick always finds a
     * change and marks the data dirty.
     */
    private int lastSyncSPYellow = -1;
    private int lastSyncMP = -1;

    // Control de MP
    private int ticksSinceLastAction = 0;
    /**
     * Exhaustion seen on the previous tick; any rise counts as an action and resets the inactivity
     * timer, so yellow SP regen waits another 600 ticks.
     */
    private float lastExhaustion = 0.0f;
    // This accumulator collects partial MP between ticks and grants whole MP when reaching 1.0.
    private float mpRegenAccumulator = 0.0f;

    /**
     * Age advances only while the race is human: 24000 ticks of totalTicks make one day, and each
     * new day may add an aging skill-point bonus.
     */
    private int ageInDays = 0;
    private int totalTicks = 0;

    // Evolución Compleja (Timer)
    private boolean isEvolving = false;
    /**
     * Remaining ticks of an evolution in progress; while isEvolving, tick() lowers it by one and
     * finalizes the evolution when it reaches 0.
     */
    private int evolutionTimer = 0;

    // Contadores de crecimiento
    private int hpGrowthCounter = 0;
    /**
     * Each growth counter counts dips below 10% of its real max; the tenth dip raises the raw max
     * and resets the counter to 0.
     */
    private int mpGrowthCounter = 0;
    private int spYellowGrowthCounter = 0;
    private int spRedGrowthCounter = 0;

    // Control para no acumular varios al tiempo (si ya está abajo del umbral, espera a curarse)
    private boolean hpThresholdReached = false;
    /**
     * Each latch is set on the first tick of a dip and cleared only once the stat is back at or
     * above its real max, so staying low or wobbling around 10% counts as one dip.
     */
    private boolean mpThresholdReached = false;
    private boolean spYellowThresholdReached = false;
    private boolean spRedThresholdReached = false;

    // Food Rot Tracking
    private float rottedHP = 0.0f;
    /**
     * While rotTimer is above 0, rottedHP stays; when the timer runs out, rottedHP is cleared.
     */
    private int rotTimer = 0;
    // --- Control de Súper Ataques ---
    private boolean superAttackActive = false;
    /**
     * While the super attack is active, stacks drop by one per decay period, and the decay tick
     * count restarts at 0 after each lost stack.
     */
    private int superAttackStacks = 0;
    private int superAttackStackDecayTicks = 0;
    /**
     * Counts down by one per server tick and stops at 0.
     */
    private int superAttackCooldown = 0;

    // --- Control de Grapple Spider ---
    private net.minecraft.world.phys.Vec3 grappleAnchor = null;
    /**
     * While grappleTicks counts down the anchor stays; on the tick it reaches exactly 0 the anchor
     * is dropped and a sync is requested.
     */
    private int grappleTicks = 0;

    // --- Natural Skill Counters & State ---
    private int mpRegenTotal = 0;
    /**
     * Running totals for natural skill grants: total MP regenerated, idle yellow-SP recovery
     * cycles, and dips of MP and yellow SP below 10%.
     */
    private int spRestCycleCount = 0;
    private int mpExhaustionCount = 0;
    private int spExhaustionCount = 0;
    /**
     * Holds the skill id queued for a grant; tick() takes it and clears it at its start, so it is
     * processed once.
     */
    private String pendingNaturalSkill = null;
    private int skillPoints = 0;
    /**
     * Ticks spent with at least 5000 skill points; this code only increments it, one per server
     * tick, while that holds.
     */
    private int skillPointsHeldTicks = 0;

    // --- Demon Lord Unique State ---
    private int currentDivinityField = 0;

    /**
     * These count once-per-second checks; at 30 the title candidate revalidation runs, giving one
     * revalidation every 30 seconds while true unique mode is on.
     */
    private int demonLordCheckCounter = 0;
    private int heroCheckCounter = 0;

    // Cached player-only effects for evolution (allocated only when isEvolving)
    private MobEffectInstance cachedBlindness;
    /**
     * The template effects are built on the first reapply of an evolution and cleared when it
     * finalizes; each reapply adds a copy, so the templates keep their 40-tick duration.
     */
    private MobEffectInstance cachedSlowness;
    private MobEffectInstance cachedWeakness;

    /**
     * The sections run in a fixed order: the exhaustion check resets inactivity before yellow SP
     * regen tests it, and currentSPRed is refreshed from food before the sync comparison.
     * needsTickSync collects every reason for a sync through the method and is acted on only at
     * the end, for server players.
     */
    public void tick() {
        boolean needsTickSync = false;

        // 1. Process pending natural skill
        if (pendingNaturalSkill != null && !pendingNaturalSkill.isEmpty()) {
            // The id is cleared before the ownership check, so an id the player already owns is
            // dropped, not retried.
            String skillToGrant = pendingNaturalSkill;
            this.pendingNaturalSkill = null;
            if (!hasSkill(skillToGrant)) {
                // A newly granted skill starts at level 1 and is switched on; the chat banner,
                // sound and sync follow only on the server for a ServerPlayer.
                addSkill(skillToGrant, 1);
                SkillInstance inst = getSkillInstance(skillToGrant);
                if (inst != null) inst.setEnabled(true);

                if (player instanceof net.minecraft.server.level.ServerPlayer sp && !player.m_9236_().f_46443_) {
                    String skillName = com.aldeto.mod.core.skill.SkillManager.getDisplayName(skillToGrant);
                    net.minecraft.network.chat.Component sep = net.minecraft.network.chat.Component.m_237113_("----------------------------------------")
                            .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.STRIKETHROUGH);
                    net.minecraft.network.chat.Component msg = net.minecraft.network.chat.Component.m_237113_("<Condition satisfied. Skill [")
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(skillName).m_130940_(net.minecraft.ChatFormatting.YELLOW))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("] has been acquired.>").m_130940_(net.minecraft.ChatFormatting.WHITE));
                    sp.m_213846_(sep);
                    sp.m_213846_(msg);
                    sp.m_213846_(sep);
                    sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), net.minecraft.sounds.SoundEvents.f_11871_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                    needsTickSync = true;
                }
            }
        }

        // 2. Process Cooperation Skill
        if (player != null && !player.m_9236_().f_46443_ && !hasSkill("cooperation")) {
            // The grant is asked for with a required count of 10 against the number of distinct
            // teammate UUIDs in the set; a repeated UUID cannot raise the count.
            tryGrantNaturalSkill("cooperation", 10, consideredTeammates.size());
        }

        // Solo procesamos evolución y lógica de regen si estamos en el Servidor
        if (player != null && !player.m_9236_().f_46443_) {

            // Lógica de Evolución (Cuenta regresiva)
            if (this.isEvolving) {
                // The timer is lowered before the checks below, so an evolution started with a
                // timer of N finalizes on the Nth server tick.
                this.evolutionTimer--;
                // Either nullification skill skips both the debuff reapply and the sleeping pose
                // lock, but the timer still runs.
                boolean hasNullification = hasSkill("exhaustion_nullification") || hasSkill("status_condition_nullification");
                
                if (!hasNullification) {
                    boolean needsReapply = false;
                    
                    // Each value is the remaining duration of an effect, or -1 when the effect is
                    // absent, so a missing effect also triggers the reapply below.
                    int blindRem = player.m_21124_(net.minecraft.world.effect.MobEffects.f_19610_) != null ? player.m_21124_(net.minecraft.world.effect.MobEffects.f_19610_).m_19557_() : -1;
                    int slowRem = player.m_21124_(net.minecraft.world.effect.MobEffects.f_19597_) != null ? player.m_21124_(net.minecraft.world.effect.MobEffects.f_19597_).m_19557_() : -1;
                    int weakRem = player.m_21124_(net.minecraft.world.effect.MobEffects.f_19613_) != null ? player.m_21124_(net.minecraft.world.effect.MobEffects.f_19613_).m_19557_() : -1;
                    
                    // Reapplying when any effect has 5 ticks or fewer left keeps all three
                    // continuous; with 40-tick effects applied together they are refreshed about
                    // every 35 ticks rather than every tick.
                    if (blindRem <= 5 || slowRem <= 5 || weakRem <= 5) {
                        needsReapply = true;
                    }
                    
                    if (needsReapply) {
                        if (cachedBlindness == null) {
                            // Slowness and weakness use amplifier 255, and the empty curative item
                            // lists mean no curative item removes these effects.
                            cachedBlindness = new MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19610_, 40, 0, false, false);
                            cachedBlindness.setCurativeItems(java.util.Collections.emptyList());
                            cachedSlowness = new MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19597_, 40, 255, false, false);
                            cachedSlowness.setCurativeItems(java.util.Collections.emptyList());
                            cachedWeakness = new MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19613_, 40, 255, false, false);
                            cachedWeakness.setCurativeItems(java.util.Collections.emptyList());
                        }
                        // A fresh copy is added each time, so the player's instance can tick down
                        // while the template stays at 40 ticks.
                        player.m_7292_(new MobEffectInstance(cachedBlindness));
                        player.m_7292_(new MobEffectInstance(cachedSlowness));
                        player.m_7292_(new MobEffectInstance(cachedWeakness));
                    }
                    
                    // Lock Pose to SLEEPING only if not nullified
                    player.m_20124_(Pose.SLEEPING);
                }

                // The templates are dropped after finalizing, so the next evolution builds new
                // ones.
                if (this.evolutionTimer <= 0) {
                    finalizeEvolution();
                    cachedBlindness = null;
                    cachedSlowness = null;
                    cachedWeakness = null;
                }
            }

            // Lógica de Food Rot (Cuenta regresiva)
            if (rotTimer > 0) {
                rotTimer--;
                // rottedHP is reset on the tick the timer reaches 0; the else branch also clears
                // any rottedHP left over with no running timer.
                if (rotTimer <= 0) rottedHP = 0;
            } else if (rotTimer <= 0 && rottedHP > 0) {
                // Sync logic (reset rot if timer expired but data previously existed)
                rottedHP = 0;
            }

            // Lógica de Grapple (Timer para soltarse solo)
            if (this.grappleTicks > 0) {
                this.grappleTicks--;
                if (this.grappleTicks == 0) {
                    this.grappleAnchor = null;
                    needsTickSync = true;
                }
            }

            // Control de Exhaustion (Hambre/Energía)
            IFoodData internalFood = (IFoodData) player.m_36324_();
            float currentExhaustion = internalFood.aldeto$getExhaustionLevel();

            // Only a rise counts as an action; a drop, such as exhaustion being spent, leaves the
            // inactivity timer running.
            if (currentExhaustion > lastExhaustion) {
                onAction(); // Si subió el hambre, reiniciamos la inactividad
            }
            lastExhaustion = currentExhaustion;

            // MP passive regen, spread over 20 ticks per second.
            float mpRegenPerTick = getMPRegenPerSecond() / 20f;
            mpRegenAccumulator += mpRegenPerTick;
            if (mpRegenAccumulator >= 1.0f) {
                // Only whole points leave the accumulator and the fraction stays; 1.3 gives 1 MP
                // and keeps 0.3 for later ticks.
                int toRegen = (int) mpRegenAccumulator;
                mpRegenAccumulator -= toRegen;
                regenerateMP(toRegen);
            }

            // Holy Light Cooldown
            tickHolyLightCooldown();

            // --- SUPER ATTACK COOLDOWNS ---
            if (superAttackCooldown > 0) superAttackCooldown--;
            
            // Decay y Control de Semi-Activación
            if (superAttackActive && superAttackStacks > 0) {
                // Decay runs only while active with at least one stack, so it stops on its own at
                // 0 stacks.
                superAttackStackDecayTicks++;
                
                // Si el jugador deja de atacar quitamos un stack cada X segundos.
                // Si mide menos segundos (nivel bajo), stack se pierde MÁS rapido.
                com.aldeto.mod.core.skill.SkillInstance inst = getSkillInstance("magic_power_super_attack");
                int decayTicks = 40; // Base: 2 segundos
                if (inst != null) {
                    int lvl = inst.getLevel();
                    // Level 1 keeps 40 ticks and level 6 gives 40 + 5 * 2 = 50, so higher levels
                    // hold stacks longer; with no skill instance the base 40 applies.
                    decayTicks += (lvl - 1) * 2; // 2 ticks extra por nivel
                }
                
                if (superAttackStackDecayTicks >= decayTicks) {
                    superAttackStackDecayTicks = 0;
                    superAttackStacks--;
                }
            }

            // Stats Growth Checks
            checkStatsGrowth();
            trackMovement();

            // --- Perception Stacking Headache & Heresy Overload ---
            int limit = getMaxPerceptionSkillWithoutHeadache();
            // Example: a limit of 2 with 4 active perception skills gives exceeded 2, nausea
            // amplifier 1, a heresy threshold of (int)(2 * 1.5) = 3 and (4 - 3) * 2 = 2 damage
            // this tick.
            int exceeded = activePerceptionSkillCount - limit;
            if (exceeded > 0) {
                // Headache effect (Nausea) - long duration
                int amplifier = Math.min(exceeded - 1, 2);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 99999, amplifier, false, false));
            }

            int heresyThreshold = (int)(limit * 1.5f);
            if (activePerceptionSkillCount >= heresyThreshold) {
                int heresyDamage = (activePerceptionSkillCount - heresyThreshold) * 2;
                // At exactly the threshold the damage is 0, so only counts above it deal damage;
                // no damage is dealt when no heresy source is available.
                if (heresyDamage > 0) {
                    DamageSource heresySource = DamageTypeRegistry.fromElement(DamageElement.HERESY, player, null);
                    if (heresySource != null) {
                        player.m_6469_(heresySource, heresyDamage);
                    }
                }
            }

            com.aldeto.mod.core.skill.SkillInstance angerInst = getSkillInstance("anger");
            if (angerInst != null && angerInst.isEnabled() && !MadnessStatCalculator.isMadnessImmune(player)) {
                int lvl = angerInst.getLevel();
                // Example: a 30% boost gives (30 - 10) / 10 = 2, and 100% or more is capped at 9.
                int stat = AngerSkill.getStatBoostPercent(lvl);
                int rawAmplifier = Math.min((stat - 10) / 10, 9);
                int effectiveAmplifier = MadnessStatCalculator.getEffectiveMadnessAmplifier(player, rawAmplifier);
                // The raw amplifier is passed through MadnessStatCalculator, and only a result of
                // 0 or more is applied, for 100 ticks, renewed on each tick while the skill stays
                // enabled.
                if (effectiveAmplifier >= 0) player.m_7292_(new MobEffectInstance(EffectRegistry.MADNESS.get(), 100, effectiveAmplifier, false, false));
            }
            com.aldeto.mod.core.skill.SkillInstance rageInst = getSkillInstance("rage");
            if (rageInst != null && rageInst.isEnabled() && !MadnessStatCalculator.isMadnessImmune(player)) {
                int lvl = rageInst.getLevel();
                int stat = RageSkill.getStatBoostPercent(lvl);
                // Amplifier 4 at 50%, +1 per additional 10%, capped at 9.
                int rawAmplifier = Math.min(4 + (stat - 50) / 10, 9);
                int effectiveAmplifier = MadnessStatCalculator.getEffectiveMadnessAmplifier(player, rawAmplifier);
                if (effectiveAmplifier >= 0) player.m_7292_(new MobEffectInstance(EffectRegistry.MADNESS.get(), 100, effectiveAmplifier, false, false));
            }

            com.aldeto.mod.core.skill.SkillInstance wrathInst = getSkillInstance("wrath");
            if (wrathInst != null && wrathInst.isEnabled() && !MadnessStatCalculator.isMadnessImmune(player)) {
                // Wrath always requests the top raw amplifier 9; the three madness blocks are
                // checked one after another on the same tick.
                int effectiveAmplifier = MadnessStatCalculator.getEffectiveMadnessAmplifier(player, 9);
                if (effectiveAmplifier >= 0) player.m_7292_(new MobEffectInstance(EffectRegistry.MADNESS.get(), 100, effectiveAmplifier, false, false));
            }

            // Check every 20 ticks (1 sec)
            if (player.f_19797_ % 20 == 0) {
                // Threat is recalculated once per second, on ticks where the player's tick count
                // is a multiple of 20.
                recalculateThreat();
                
                // --- Madness Drain Divinity Field (Nivel IX+) ---
                net.minecraft.world.effect.MobEffectInstance madnessEffect = player.m_21124_(EffectRegistry.MADNESS.get());
                // Adding 1 to the amplifier gives the effect level, so amplifier 8 or higher
                // drains one divinity field point per second through the setter.
                if (madnessEffect != null && (madnessEffect.m_19564_() + 1) >= 9) {
                    setCurrentDivinityField(currentDivinityField - 1);
                }
                
                // Check render race model gamerule
                boolean currentRule = player.m_9236_().m_46469_().m_46207_(ModGameRules.RENDER_RACE_MODEL);
                if (this.renderRaceModel != currentRule) {
                    setRenderRaceModel(currentRule);
                }

                // Check true unique gamerule
                boolean currentTrueUnique = player.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE);
                if (this.trueUniqueMode != currentTrueUnique) {
                    setTrueUniqueMode(currentTrueUnique);
                }

                // Check lose unique on death gamerule
                boolean currentLoseUnique = player.m_9236_().m_46469_().m_46207_(ModGameRules.LOSE_UNIQUE_ON_DEATH);
                if (this.loseUniqueOnDeathMode != currentLoseUnique) {
                    setLoseUniqueOnDeathMode(currentLoseUnique);
                }

                // --- DEMON LORD & HERO TITLES PERIODIC REVALIDATION ---
                if (currentTrueUnique && player.m_9236_().m_7654_() != null) {
                    demonLordCheckCounter++;
                if (demonLordCheckCounter >= 30) { // 30 segundos
                    demonLordCheckCounter = 0;
                    UniqueTitleOwnershipData data = UniqueTitleOwnershipData.get(player.m_9236_().m_7654_());
                        if (!data.hasOwner("Demon Lord")) {
                            data.cleanupDemonLordCandidates((net.minecraft.server.level.ServerLevel)player.m_9236_());
                            if (data.getPendingDemonLordSelection() == null) {
                                data.selectNextDemonLordCandidate((net.minecraft.server.level.ServerLevel)player.m_9236_());
                            }
                        }
                    }
                }

                if (currentTrueUnique && player.m_9236_().m_7654_() != null) {
                    heroCheckCounter++;
                    if (heroCheckCounter >= 30) {
                        heroCheckCounter = 0;
                        UniqueTitleOwnershipData data = UniqueTitleOwnershipData.get(player.m_9236_().m_7654_());
                        if (!data.hasOwner("Hero")) {
                            data.cleanupHeroCandidates((net.minecraft.server.level.ServerLevel)player.m_9236_());
                            if (data.getPendingHeroSelection() == null) {
                                data.selectNextHeroCandidate((net.minecraft.server.level.ServerLevel)player.m_9236_());
                            }
                        }
                    }
                }
            }
        }

        // This runs on both sides, outside the server-only block.
        tickHeroCombatBoost();

        // 4. Control SP Amarillo (Regen + Inactividad vs Hambre)
        ticksSinceLastAction++;
        
        // After 600 ticks (30 s) without an action, yellow SP gains 1 on each even tick, 10 per
        // second, up to its max and only while red SP is above 0; from 40 of 100 it refills in 6
        // seconds.
        if (ticksSinceLastAction >= 600) {
            int maxYellow = getMaxSPYellow();
            // SP Yellow only recovers while SP Red remains
            if (currentSPYellow < maxYellow && ticksSinceLastAction % 2 == 0) {
                if (currentSPRed > 0) {
                    currentSPYellow = Math.min(maxYellow, currentSPYellow + 1);

                    // Track cycles for SP Recovery Speed skill only if actively recovering
                    if (player != null && !player.m_9236_().f_46443_ && ticksSinceLastAction % 40 == 0) {
                        spRestCycleCount++;
                        if (!hasSkill("sp_rapid_recovery")) {
                            tryGrantNaturalSkill("sp_recovery_speed", 30, spRestCycleCount);
                        }
                    }
                }
            }
        }

        // Skill Point Natural Acquisition
        if (player != null && !player.m_9236_().f_46443_) {
            if (skillPoints >= 5000) {
                skillPointsHeldTicks++;
                // 60 * 20 * 60 is 72000 ticks, one hour at 20 ticks per second, of holding 5000 or
                // more points.
                tryGrantNaturalSkill("self_restraint", 60 * 20 * 60, skillPointsHeldTicks);
            }
        }

        // --- NUEVA LÓGICA SP ROJO (Consumo) ---
        if (player != null && !player.m_9236_().f_46443_) { // Solo en servidor
            int newFoodLevel = player.m_36324_().m_38702_();

            // Si el nivel bajó, significa que gastamos SP Rojo (por regen o ataques futuros)
            if (newFoodLevel < currentSPRed) {
                int consumed = currentSPRed - newFoodLevel;
                awardSpRedCapacityConsumeExp(consumed);
            }

            // It is overwritten after the check, so the next tick compares against this tick's
            // food level.
            currentSPRed = newFoodLevel; // Sincronizamos wrapper con realidad

            // Detectar si algun valor cambió para enviar actualización
            boolean needsSync = (currentSPRed != lastSyncFoodLevel)
                    || (currentSPYellow != lastSyncSPYellow)
                    || (currentMP != lastSyncMP);

            // The reported values are stored so the same values do not mark the data dirty again
            // on later ticks.
            if (needsSync) {
                needsTickSync = true;
                lastSyncFoodLevel = currentSPRed;
                lastSyncSPYellow = currentSPYellow;
                lastSyncMP = currentMP;
            }

            // Aging runs only on the server and only for the human race; other races keep their
            // day count.
            if ("human".equals(this.raceId)) {
                this.totalTicks++;
                if (this.totalTicks >= 24000) {
                    this.totalTicks = 0;
                    this.ageInDays++;
                    
                    // A bonus of 0 or less adds no skill points.
                    int bonus = calculateAgingBonus(this.ageInDays);
                    if (bonus > 0) {
                        this.skillPoints += bonus;
                    }
                }
            }

            // Every sync reason gathered above ends here, and only a ServerPlayer is marked dirty.
            if (needsTickSync && player instanceof ServerPlayer sp) {
                SpiderCapability.markDirty(sp);
            }
        }
    }

    /**
     * HP, MP, yellow SP and red SP go through the same check: a dip to 10% of the real max counts
     * once per latch and awards cycle experience. Every tenth dip raises the raw max by 1% of it,
     * plus 1 when the raw max is below 100. Red SP uses currentSPRed as last refreshed by tick(),
     * since tick() calls this before refreshing it.
     */
    private void checkStatsGrowth() {
        if (player == null) return;

        boolean needsSync = false;

        float currentHP = player.m_21223_();
        int maxHP = getRawMaxHP();
        int realMaxHP = getMaxHP();

        // Lógica HP
        if (currentHP <= (realMaxHP * 0.10f)) {
            if (!hpThresholdReached) {
                hpGrowthCounter++;
                hpThresholdReached = true;
                awardLifeCapacityGrowthCycleExp();
                if (hpGrowthCounter >= 10) {
                    hpGrowthCounter = 0;
                    int oldMax = realMaxHP;
                    // Example: a raw max of 20 grows by (int) 0.2 + 1 = 1, 150 grows by 1 + 0 = 1,
                    // and 250 grows by 2.
                    int growth = (int)(maxHP * 0.01f) + (maxHP < 100 ? 1 : 0);
                    // setMaxHP and addHpGrowthBonus receive the same growth; the chat message
                    // shows the real max read before and after.
                    setMaxHP(maxHP + growth);
                    addHpGrowthBonus(growth);
                    int newMax = getMaxHP();
                    if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                        sp.m_240418_(net.minecraft.network.chat.Component.m_237113_(
                                "§d[W System] §fTraining complete! Max HP increased: §a" + oldMax + " -> " + newMax
                        ), false);
                    }
                    needsSync = true;
                }
            }
        } else if (currentHP >= realMaxHP) {
            hpThresholdReached = false;
        }

        // Lógica MP
        int maxMP = getRawMaxMP();
        int realMaxMP = getMaxMP();
        if (currentMP <= (realMaxMP * 0.10f)) {
            if (!mpThresholdReached) {
                mpGrowthCounter++;
                mpThresholdReached = true;

                // Track MP exhaustion
                this.mpExhaustionCount++;
                if (!hasSkill("mp_minimized_consumption")) {
                    tryGrantNaturalSkill("mp_lessened_consumption", 15, this.mpExhaustionCount);
                }

                awardMagicCapacityGrowthCycleExp();
                if (mpGrowthCounter >= 10) {
                    mpGrowthCounter = 0;
                    int oldMax = realMaxMP;
                    int growth = (int)(maxMP * 0.01f) + (maxMP < 100 ? 1 : 0);
                    setMaxMP(maxMP + growth);
                    addMpGrowthBonus(growth);
                    int newMax = getMaxMP();
                    // MP is the only stat that awards extra experience on the growth step itself.
                    awardMagicCapacityGrowthBonusExp();
                    if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                        sp.m_240418_(net.minecraft.network.chat.Component.m_237113_(
                                "§d[W System] §fTraining complete! Max MP increased: §a" + oldMax + " -> " + newMax
                        ), false);
                    }
                    needsSync = true;
                }
            }
        } else if (currentMP >= realMaxMP) {
            mpThresholdReached = false;
        }

        // Lógica SP Amarillo
        int maxSPY = getRawMaxSPYellow();
        int realMaxSPY = getMaxSPYellow();
        if (currentSPYellow <= (realMaxSPY * 0.10f)) {
            if (!spYellowThresholdReached) {
                spYellowGrowthCounter++;
                spYellowThresholdReached = true;

                // --- Track SP exhaustion and grant sp_lessened_consumption ---
                this.spExhaustionCount++;
                if (!hasSkill("sp_minimized_consumption")) {
                    tryGrantNaturalSkill("sp_lessened_consumption", 15, this.spExhaustionCount);
                }

                awardSpCapacityGrowthCycleExp();
                if (spYellowGrowthCounter >= 10) {
                    spYellowGrowthCounter = 0;
                    int oldMax = realMaxSPY;
                    int growth = (int)(maxSPY * 0.01f) + (maxSPY < 100 ? 1 : 0);
                    setMaxSPYellow(maxSPY + growth);
                    addSpYellowGrowthBonus(growth);
                    int newMax = getMaxSPYellow();
                    if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                        sp.m_240418_(net.minecraft.network.chat.Component.m_237113_(
                                "§d[W System] §fTraining complete! Max SP (Yellow) increased: §a" + oldMax + " -> " + newMax
                        ), false);
                    }
                    needsSync = true;
                }
            }
        } else if (currentSPYellow >= realMaxSPY) {
            spYellowThresholdReached = false;
        }

        // Lógica SP Rojo
        int maxSPR = getRawMaxSPRed();
        int realMaxSPR = getMaxSPRed();
        if (currentSPRed <= (realMaxSPR * 0.10f)) {
            if (!spRedThresholdReached) {
                spRedGrowthCounter++;
                spRedThresholdReached = true;
                // Red SP follows the food level, so running the food level down to 10% of the real
                // red max counts as a dip.
                awardSpRedCapacityGrowthCycleExp();
                if (spRedGrowthCounter >= 10) {
                    spRedGrowthCounter = 0;
                    int oldMax = realMaxSPR;
                    int growth = (int)(maxSPR * 0.01f) + (maxSPR < 100 ? 1 : 0);
                    setMaxSPRed(maxSPR + growth);
                    addSpRedGrowthBonus(growth);
                    int newMax = getMaxSPRed();
                    if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                        sp.m_240418_(net.minecraft.network.chat.Component.m_237113_(
                                "§d[W System] §fTraining complete! Max SP (Red) increased: §a" + oldMax + " -> " + newMax
                        ), false);
                    }
                    needsSync = true;
                }
            }
        } else if (currentSPRed >= realMaxSPR) {
            spRedThresholdReached = false;
        }

        if (needsSync && player instanceof ServerPlayer sp) {
            SpiderCapability.markDirty(sp);
        }
    }

    // Llamar esto cada vez que hagas algo que gaste energía (atacar, saltar, etc)
    public void onAction() {
        this.ticksSinceLastAction = 0;
    }

    public int getTicksSinceLastAction() {
        return ticksSinceLastAction;
    }

    // MP regeneration helper methods
    // regenerateMP() delegates to regenerateMP(int amount) using the per-second regen rate.
    public void regenerateMP() {
        regenerateMP(getMPRegenPerSecond());
    }

    // Method to regenerate MP by a specific amount (for periodic regeneration)
    public void regenerateMP(int amount) {
        // Amounts of zero or less, and an MP pool already at its real max, change nothing and
        // count nothing.
        if (amount <= 0) return;
        if (currentMP < getMaxMP()) {
            int before = currentMP;
            setMP(currentMP + amount);
            int after = currentMP;
            // The gain is measured from currentMP after setMP, so only MP actually stored counts
            // toward the total; at 95 of 100 plus 10, it counts 5 if setMP stops at the max.
            int actual = Math.max(0, after - before);
            if (actual > 0 && player != null && !player.m_9236_().f_46443_) {
                mpRegenTotal += actual;
                if (!hasSkill("mp_rapid_recovery")) {
                    // The grant asks for 4000 MP regenerated in total, counted only on the server,
                    // and is skipped once mp_rapid_recovery is owned.
                    tryGrantNaturalSkill("mp_recovery_speed", 400 * 10, mpRegenTotal);
                }
            }
        }
    }
}
