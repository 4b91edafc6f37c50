package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.IFoodData;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.logic.effect.MadnessStatCalculator;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.impl.other.AngerSkill;
import com.aldeto.mod.core.skill.impl.other.DivinityExpansionSkill;
import com.aldeto.mod.core.skill.impl.other.PerseveranceSkill;
import com.aldeto.mod.core.skill.impl.other.RageSkill;
import com.aldeto.mod.core.title.UniqueTitleOwnershipData;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.data.EffectRegistry;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PlayerSpiderData implements SpiderEvolver {

    private int fixateBoxSize = 3;

    private String raceId = "human";
    private final Set<UUID> consideredTeammates = new LinkedHashSet<>();
    private int demonLordCheckCounter = 0;
    private int heroCheckCounter = 0;
    private int skillPointsHeldTicks = 0;
    private int survivalTicks = 0;
    private int skillPoints = 0;
    private boolean renderRaceModel = false;
    private boolean trueUniqueMode = false;
    private int activePerceptionSkillCount = 0;
    private final Player player;

    private int currentSPYellow;
    private int currentSPRed;
    private int currentMP;

    private int lastSyncFoodLevel = -1;
    private int lastSyncSPYellow = -1;
    private int lastSyncMP = -1;

    private int ticksSinceLastAction = 0;
    private float lastExhaustion = 0.0f;
    private float mpRegenAccumulator = 0.0f;

    private boolean isEvolving = false;
    private float rottedHP = 0.0f;

    private Vec3 grappleAnchor = null;
    private int grappleTicks = 0;

    private final AtomicBoolean dirty = new AtomicBoolean(false);

    private String pendingNaturalSkill = null;

    private String className = "";
    private boolean ogreMagicCapable = false;

    private int divinityField = 0;

    private int currentDivinityField = 0;

    /**
     * Bounds are half-open and measured from the centre's floor. With size 3 and centre (10, 64,
     * 10), x and z run from 9 inclusive to 11 exclusive, and y from 64 to 67 exclusive. With no
     * centre set, nothing is inside.
     */
    private boolean isEntityInFixateBoxImpl(double ex, double ey, double ez) {
        BlockPos center = getFixateBoxCenter();
        if (center == null) return false;
        int half = fixateBoxSize / 2;
        int minX = center.m_123341_() - half;
        int maxX = center.m_123341_() + half;
        int minY = center.m_123342_();
        int maxY = center.m_123342_() + fixateBoxSize;
        int minZ = center.m_123343_() - half;
        int maxZ = center.m_123343_() + half;
        return ex >= minX && ex < maxX && ey >= minY && ey < maxY && ez >= minZ && ez < maxZ;
    }

    public String getClassName() { return className; }

    public void setClassName(String className) {
        this.className = className != null ? className : "";
    }

    public boolean isOgreMagicCapable() { return ogreMagicCapable; }

    public void setOgreMagicCapable(boolean capable) { this.ogreMagicCapable = capable; }

    /**
     * Each multiplier is applied and truncated in turn, so order matters. For example, base 7 with
     * wrath gives (int)10.5 = 10 before any further multiplier.
     */
    public int getDivinityField() {
        int base = divinityField;
        
        if (this.hasSkill("wrath")) {
            base = (int)(base * 1.5f);
        }
        
        SkillInstance divinityExpansion = this.getSkillInstance("divinity_expansion");
        if (divinityExpansion != null && divinityExpansion.isEnabled()) {
            float multiplier = DivinityExpansionSkill.getMultiplier(divinityExpansion.getLevel());
            base = (int)(base * multiplier);
        }
        
        SkillInstance perseverance = this.getSkillInstance("perseverance");
        if (perseverance != null && perseverance.isEnabled()) {
            base = (int)(base * PerseveranceSkill.getDivinityFieldMultiplier());
        }
        
        return base;
    }

    public void setDivinityField(int amount) {
        this.divinityField = Math.max(0, amount);
    }

    public int getCurrentDivinityField() { return currentDivinityField; }

    public void setCurrentDivinityField(int amount) {
        // The clamp uses the raw divinityField, not the boosted getDivinityField() value, so skill
        // multipliers never raise the current amount above the base cap. Because clamping comes
        // before the check below, a negative request also lands on zero and collapses the field.
        this.currentDivinityField = Math.max(0, Math.min(amount, divinityField));
        
        // An emptied divinity field kills the player on the server side
        if (currentDivinityField <= 0 && player != null && !player.m_9236_().f_46443_) {
            DamageSource source = DamageTypeRegistry.heresy(player, null);
            if (source == null) {
                source = player.m_269291_().m_269425_();
            }
            // Float.MAX_VALUE is used so the hit is lethal whatever the health or armour. The
            // generic source is a fallback when the heresy source cannot be built.
            player.m_6469_(source, Float.MAX_VALUE);
            
            if (player instanceof ServerPlayer sp) {
                sp.m_240418_(Component.m_237113_("Your Divinity Field collapsed")
                        .m_130940_(net.minecraft.ChatFormatting.DARK_PURPLE), false);
            }
        }
    }

    public void addDivinityField(int amount) {
        this.divinityField = Math.max(0, this.divinityField + amount);
    }

    /**
     * This writes the field directly and bypasses setCurrentDivinityField, so draining it to
     * exactly zero here does not trigger the collapse kill.
     */
    public boolean consumeDivinityField(int amount) {
        if (currentDivinityField >= amount) {
            currentDivinityField -= amount;
            return true;
        }
        return false;
    }

    private double lastSwimX = Double.NaN, lastSwimZ = Double.NaN;
    private boolean healingFromSkill = false;
    private double lastMoveX = Double.NaN, lastMoveZ = Double.NaN;
    private ResourceKey<Level> lastDimension = null;

    private MobEffectInstance cachedBlindness;
    private MobEffectInstance cachedSlowness;
    private MobEffectInstance cachedWeakness;

    public PlayerSpiderData(Player player) {
        this.player = player;
    }

    public void markDirty() { dirty.set(true); }

    /**
     * The atomic get-and-clear means a markDirty racing with this call is either returned now or
     * kept for the next call, never lost.
     */
    public boolean consumeDirty() { return dirty.getAndSet(false); }

    /**
     * The -1 values make the next server tick see every tracked value as changed, so the full
     * state is resent.
     */
    public void resetSyncTracking() {
        lastSyncFoodLevel = -1;
        lastSyncSPYellow = -1;
        lastSyncMP = -1;
        dirty.set(true);
    }

    public void tick() {
        boolean needsTickSync = false;

        // Grant a natural skill queued earlier and announce it to the player
        if (pendingNaturalSkill != null && !pendingNaturalSkill.isEmpty()) {
            String skillToGrant = pendingNaturalSkill;
            // The queue is cleared before granting, so a skill is attempted once and is not
            // retried if granting fails.
            pendingNaturalSkill = null;
            
            if (!hasSkill(skillToGrant)) {
                addSkill(skillToGrant, 1);
                SkillInstance inst = getSkillInstance(skillToGrant);
                if (inst != null) {
                    inst.setEnabled(true);
                }

                if (player instanceof ServerPlayer sp && !player.m_9236_().f_46443_) {
                    String skillName = SkillManager.getDisplayName(skillToGrant);
                    
                    Component separator = Component.m_237113_("----------------------------------------")
                            .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.STRIKETHROUGH);
                    
                    Component msg = Component.m_237113_("<Condition satisfied. Skill [")
                            .m_7220_(Component.m_237113_(skillName).m_130940_(net.minecraft.ChatFormatting.YELLOW))
                            .m_7220_(Component.m_237113_("] has been acquired.>").m_130940_(net.minecraft.ChatFormatting.WHITE));
                    
                    sp.m_213846_(separator);
                    sp.m_213846_(msg);
                    sp.m_213846_(separator);
                    
                    sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                            SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    
                    needsTickSync = true;
                }
            }
        }

        if (player != null && !player.m_9236_().f_46443_ && !hasSkill("cooperation")) {
            // The cooperation condition is met at 10 considered teammates.
            tryGrantNaturalSkill("cooperation", 10, consideredTeammates.size());
        }

        if (player != null && !player.m_9236_().f_46443_) {
            if (isEvolving) {
                setEvolutionTimer(getEvolutionTimer() - 1);

                // While evolving the player is kept blinded, slowed and weakened unless immune
                boolean hasNullification = hasSkill("exhaustion_nullification")
                                        || hasSkill("status_condition_nullification");
                if (!hasNullification) {
                    boolean needsReapply = false;
                    int blindnessRemaining = player.m_21124_(MobEffects.f_19610_) != null
                                             ? player.m_21124_(MobEffects.f_19610_).m_19557_() : -1;
                    int slownessRemaining = player.m_21124_(MobEffects.f_19597_) != null
                                             ? player.m_21124_(MobEffects.f_19597_).m_19557_() : -1;
                    int weaknessRemaining = player.m_21124_(MobEffects.f_19613_) != null
                                             ? player.m_21124_(MobEffects.f_19613_).m_19557_() : -1;

                    // A missing effect reads as -1, so a cleared or never-applied effect also
                    // triggers a reapply. All three are refreshed together once any one has 5
                    // ticks or fewer left.
                    if (blindnessRemaining <= 5 || slownessRemaining <= 5 || weaknessRemaining <= 5) {
                        needsReapply = true;
                    }

                    if (needsReapply) {
                        // These instances are built once per evolution and reused on each reapply.
                        // They are dropped after finalizeEvolution so the next evolution starts
                        // from fresh instances.
                        if (cachedBlindness == null) {
                            cachedBlindness = new MobEffectInstance(MobEffects.f_19610_, 40, 0, false, false);
                            // The empty curative list means items such as milk cannot strip these
                            // effects during evolution.
                            cachedBlindness.setCurativeItems(java.util.Collections.emptyList());
                            cachedSlowness = new MobEffectInstance(MobEffects.f_19597_, 40, 255, false, false);
                            cachedSlowness.setCurativeItems(java.util.Collections.emptyList());
                            cachedWeakness = new MobEffectInstance(MobEffects.f_19613_, 40, 255, false, false);
                            cachedWeakness.setCurativeItems(java.util.Collections.emptyList());
                        }
                        player.m_7292_(cachedBlindness);
                        player.m_7292_(cachedSlowness);
                        player.m_7292_(cachedWeakness);
                    }

                    player.m_20124_(Pose.SLEEPING);
                }

                // The evolution finishes on the tick the timer reaches zero.
                if (getEvolutionTimer() <= 0) {
                    this.finalizeEvolution();

                    cachedBlindness = null;
                    cachedSlowness = null;
                    cachedWeakness = null;
                }
            }

            // Rotted HP only lives while the timer runs. It is zeroed on the tick the timer
            // expires, and also whenever no timer is running.
            int rotTimer = getPDataInt("KumoRotTimer", 0);
            if (rotTimer > 0) {
                rotTimer--;
                setPDataInt("KumoRotTimer", rotTimer);
                if (rotTimer <= 0) {
                    rottedHP = 0.0f;
                }
            } else if (rotTimer <= 0 && rottedHP > 0) {
                rottedHP = 0.0f;
            }

            if (grappleTicks > 0) {
                grappleTicks--;
                if (grappleTicks == 0) {
                    grappleAnchor = null;
                    needsTickSync = true;
                }
            }

            IFoodData internalFood = (IFoodData) player.m_36324_();
            float currentExhaustion = internalFood.aldeto$getExhaustionLevel();

            // Any rise in vanilla exhaustion is treated as player activity.
            if (currentExhaustion > lastExhaustion) {
                onAction();
            }
            lastExhaustion = currentExhaustion;

            // Fractional regen is carried over between ticks. At 3 MP/s, 0.15 is added per tick,
            // so 1 MP is granted on the 7th tick and 0.05 carries forward.
            float mpRegenPerTick = getMPRegenPerSecond() / 20.0f;
            mpRegenAccumulator += mpRegenPerTick;
            if (mpRegenAccumulator >= 1.0f) {
                int toRegen = (int) mpRegenAccumulator;
                mpRegenAccumulator -= toRegen;
                regenerateMP(toRegen);
            }

            tickHolyLightCooldown();

            int superAttackCooldown = getPDataInt("KumoSuperCD", 0);
            if (superAttackCooldown > 0) setPDataInt("KumoSuperCD", superAttackCooldown - 1);
            if (isSuperAttackActive() && getSuperAttackStacks() > 0) {
                int superAttackStackDecayTicks = getPDataInt("KumoSuperDecay", 0) + 1;
                setPDataInt("KumoSuperDecay", superAttackStackDecayTicks);
                SkillInstance superSkill = getSkillInstance("magic_power_super_attack");
                // The interval is 40 ticks at level 1 and grows by 2 per level, so level 5 loses
                // one stack every 48 ticks.
                int decayInterval = 40;
                if (superSkill != null) {
                    decayInterval = 40 + 2 * (superSkill.getLevel() - 1);
                }
                if (superAttackStackDecayTicks >= decayInterval) {
                    setPDataInt("KumoSuperDecay", 0);
                    setSuperAttackStacks(getSuperAttackStacks() - 1);
                }
            }

            checkStatsGrowth();
            trackMovement();

            // Too many active perception skills cause headaches, and far too many cause heresy damage
            int maxWithoutHeadache = getMaxPerceptionSkillWithoutHeadache();
            int excess = activePerceptionSkillCount - maxWithoutHeadache;
            
            if (excess > 0) {
                // The amplifier grows with the excess and caps at 2: one skill over gives
                // amplifier 0, and four or more over gives 2.
                int amplifier = Math.min(excess - 1, 2);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 99999, amplifier, false, false));
            }
            
            // The threshold is truncated. With a limit of 4 it is 6, so 6 active skills deal no
            // damage and 8 deal 4.
            int overloadThreshold = (int)(maxWithoutHeadache * 1.5f);
            if (activePerceptionSkillCount >= overloadThreshold) {
                int heresyDamage = (activePerceptionSkillCount - overloadThreshold) * 2;
                if (heresyDamage > 0) {
                    DamageSource heresySource = DamageTypeRegistry.fromElement(DamageElement.HERESY, player, null);
                    if (heresySource != null) {
                        player.m_6469_(heresySource, (float) heresyDamage);
                    }
                }
            }
            
            // Anger-line skills keep the madness effect applied
            SkillInstance angerTickInst = getSkillInstance("anger");
            if (angerTickInst != null && angerTickInst.isEnabled() && !MadnessStatCalculator.isMadnessImmune(player)) {
                int angerBoost = AngerSkill.getStatBoostPercent(angerTickInst.getLevel());
                // A boost of 30% gives amplifier 2. The value caps at 9, and a negative effective
                // amplifier skips the effect.
                int baseAmplifier = Math.min((angerBoost - 10) / 10, 9);
                int effectiveAmplifier = MadnessStatCalculator.getEffectiveMadnessAmplifier(player, baseAmplifier);
                if (effectiveAmplifier >= 0) {
                player.m_7292_(new MobEffectInstance(EffectRegistry.MADNESS.get(), 100, effectiveAmplifier, false, false));
                }
            }
            
            SkillInstance rageTickInst = getSkillInstance("rage");
            if (rageTickInst != null && rageTickInst.isEnabled() && !MadnessStatCalculator.isMadnessImmune(player)) {
                int rageBoost = RageSkill.getStatBoostPercent(rageTickInst.getLevel());
                // A boost of 50% maps to amplifier 4 and each further 10% adds one, for example
                // 80% gives 7, capped at 9.
                int baseAmplifier = Math.min(4 + (rageBoost - 50) / 10, 9);
                int effectiveAmplifier = MadnessStatCalculator.getEffectiveMadnessAmplifier(player, baseAmplifier);
                if (effectiveAmplifier >= 0) {
                player.m_7292_(new MobEffectInstance(EffectRegistry.MADNESS.get(), 100, effectiveAmplifier, false, false));
                }
            }
            
            SkillInstance wrathTickInst = getSkillInstance("wrath");
            if (wrathTickInst != null && wrathTickInst.isEnabled() && !MadnessStatCalculator.isMadnessImmune(player)) {
                int effectiveAmplifier = MadnessStatCalculator.getEffectiveMadnessAmplifier(player, 9);
                if (effectiveAmplifier >= 0) {
                player.m_7292_(new MobEffectInstance(EffectRegistry.MADNESS.get(), 100, effectiveAmplifier, false, false));
                }
            }

            // Once per second
            if (player.f_19797_ % 20 == 0) {
                recalculateThreat();

                MobEffectInstance madnessEffect = player.m_21124_(EffectRegistry.MADNESS.get());
                if (madnessEffect != null) {
                    int madnessLevel = madnessEffect.m_19564_() + 1;
                }

                // Game rules are polled once per second, and the setters are only called on
                // change.
                boolean currentRule = player.m_9236_().m_46469_().m_46207_(
                    com.aldeto.mod.core.ModGameRules.RENDER_RACE_MODEL);
                if (this.renderRaceModel != currentRule) {
                    setRenderRaceModel(currentRule);
                }

                boolean currentTrueUnique = player.m_9236_().m_46469_().m_46207_(
                    com.aldeto.mod.core.ModGameRules.TRUE_UNIQUE);
                if (this.trueUniqueMode != currentTrueUnique) {
                    setTrueUniqueMode(currentTrueUnique);
                }

                // In true unique mode, periodically make sure an unowned Demon Lord title gets a candidate
                if (currentTrueUnique && player.m_9236_().m_7654_() != null) {
                    demonLordCheckCounter++;
                    // This counter only advances once per second, so the ownership check runs
                    // every 30 seconds per online player. With several players it runs more often.
                    if (demonLordCheckCounter >= 30) {
                        demonLordCheckCounter = 0;
                        UniqueTitleOwnershipData ownershipData = UniqueTitleOwnershipData.get(player.m_9236_().m_7654_());
                        if (!ownershipData.hasOwner("Demon Lord")) {
                            ownershipData.cleanupDemonLordCandidates((ServerLevel) player.m_9236_());
                            if (ownershipData.getPendingDemonLordSelection() == null) {
                                ownershipData.selectNextDemonLordCandidate((ServerLevel) player.m_9236_());
                            }
                        }
                    }
                }

                // Same for the Hero title
                if (currentTrueUnique && player.m_9236_().m_7654_() != null) {
                    heroCheckCounter++;
                    if (heroCheckCounter >= 30) {
                        heroCheckCounter = 0;
                        UniqueTitleOwnershipData ownershipData = UniqueTitleOwnershipData.get(player.m_9236_().m_7654_());
                        if (!ownershipData.hasOwner("Hero")) {
                            ownershipData.cleanupHeroCandidates((ServerLevel) player.m_9236_());
                            if (ownershipData.getPendingHeroSelection() == null) {
                                ownershipData.selectNextHeroCandidate((ServerLevel) player.m_9236_());
                            }
                        }
                    }
                }
            }
        }

        tickHeroCombatBoost();

        // After a rest period, yellow SP slowly refills while red SP remains
        ticksSinceLastAction++;
        // After 600 idle ticks (30 s), yellow SP gains 1 every 2 ticks while below max, but only
        // if red SP is above zero. This block also runs on the client.
        if (ticksSinceLastAction >= 600) {
            int maxYellow = getMaxSPYellow();
            if (currentSPYellow >= maxYellow) {
            } else if (ticksSinceLastAction % 2 == 0 && currentSPRed > 0) {
                currentSPYellow = Math.min(maxYellow, currentSPYellow + 1);
                
                if (player != null && !player.m_9236_().f_46443_) {
                    // Every 40 ticks of refilling counts one rest cycle, and 30 cycles qualify for
                    // sp_recovery_speed.
                    if (ticksSinceLastAction % 40 == 0) {
                        int spRestCycleCount = getPDataInt("KumoSpRestCycles", 0) + 1;
                        setPDataInt("KumoSpRestCycles", spRestCycleCount);

                        if (!hasSkill("sp_rapid_recovery")) {
                            tryGrantNaturalSkill("sp_recovery_speed", 30, spRestCycleCount);
                        }
                    }
                }
            }
        }

        if (player != null && !player.m_9236_().f_46443_ && skillPoints >= 5000) {
            // This counter only grows while 5000 or more points are held. It keeps its value when
            // points drop below, so 72000 ticks (one hour at 20 TPS) may accumulate across
            // separate periods.
            skillPointsHeldTicks++;
            tryGrantNaturalSkill("self_restraint", 72000, skillPointsHeldTicks);
        }

        if (player != null && !player.m_9236_().f_46443_) {
            survivalTicks++;
            tryGrantNaturalSkill("grit", 24000, survivalTicks);
        }

        if (player != null && !player.m_9236_().f_46443_ && !hasSkill("merchant") && hasGreedLineSkill()) {
            // The merchant condition compares the total skill count against 30 and needs a
            // greed-line skill.
            tryGrantNaturalSkill("merchant", 30, getSkills().size());
        }

        if (player != null && !player.m_9236_().f_46443_) {
            // Red SP mirrors the vanilla food level. A drop since the last tick is counted as red
            // SP consumed before the mirror is updated.
            int newFoodLevel = player.m_36324_().m_38702_();
            if (newFoodLevel < currentSPRed) {
                int spRedConsumed = currentSPRed - newFoodLevel;
                awardSpRedCapacityConsumeExp(spRedConsumed);
            }
            currentSPRed = newFoodLevel;

            // Vampires refill red SP from stockpiled blood, human blood first
            SkillInstance vampireInst = getSkillInstance("vampire");
            // Human blood is drawn first, then monster blood. For example, with max 20, food 14, 4
            // human and 10 monster, 4 human and 2 monster are used.
            if (vampireInst != null && newFoodLevel < getMaxSPRed()) {
                int foodNeeded = getMaxSPRed() - newFoodLevel;
                int foodToAdd = 0;
                if (getHumanBloodStockpile() > 0) {
                    int fromHuman = Math.min(getHumanBloodStockpile(), foodNeeded);
                    setHumanBloodStockpile(getHumanBloodStockpile() - fromHuman);
                    foodToAdd += fromHuman;
                }
                if (foodToAdd < foodNeeded && getMonsterBloodStockpile() > 0) {
                    int fromMonster = Math.min(getMonsterBloodStockpile(), foodNeeded - foodToAdd);
                    setMonsterBloodStockpile(getMonsterBloodStockpile() - fromMonster);
                    foodToAdd += fromMonster;
                }
                if (foodToAdd > 0) {
                    player.m_36324_().m_38707_(foodToAdd, 0.0f);
                    // Red SP is re-read from the food data so it matches what was actually stored.
                    currentSPRed = player.m_36324_().m_38702_();
                }
            }

            if (this.currentSPRed  != lastSyncFoodLevel ||
                this.currentSPYellow != lastSyncSPYellow ||
                this.currentMP     != lastSyncMP) {
                needsTickSync = true;
                lastSyncFoodLevel  = this.currentSPRed;
                lastSyncSPYellow = this.currentSPYellow;
                lastSyncMP     = this.currentMP;
            }

            // Humans age one day per 24000 ticks and may gain skill points from it
            if ("human".equals(raceId)) {
                int totalTicks = getPDataInt("KumoTotalTicks", 0) + 1;
                setPDataInt("KumoTotalTicks", totalTicks);
                // Every 24000 ticks as a human counts as one day of age. The tick counter
                // restarts, and the day count may earn an aging bonus.
                if (totalTicks >= 24000) {
                    setPDataInt("KumoTotalTicks", 0);
                    int ageInDays = getPDataInt("KumoAgeDays", 0) + 1;
                    setPDataInt("KumoAgeDays", ageInDays);
                    int bonus = calculateAgingBonus(ageInDays);
                    if (bonus > 0) {
                        skillPoints += bonus;
                    }
                }
            }

            // Only server players carry the capability sync, so the flag is ignored otherwise.
            if (needsTickSync && player instanceof ServerPlayer sp) {
                SpiderCapability.markDirty(sp);
            }
        }
    }

}
