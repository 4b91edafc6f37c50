/*
 * Chooses and runs skills for an AldetoMob against its current target. m_8036_ lazily loads the
 * mob's cooldown map and skill config, ticks the global cooldown, builds every usable skill mode
 * and picks one by weighted random roll. m_8056_ then pays MP/SP and either starts a timed cast or
 * executes at once. m_8037_ counts the cast down and then runs the skill, or drives a hold-to-cast
 * channel that fires per-tick hold effects. Per-mode cooldowns are stored in the mob's map under
 * "skillId:mode" keys, next to one global cooldown that is reset after each use or lost target,
 * while m_8041_ refunds an interrupted cast or channel and clears selection state.
 */
package com.aldeto.mod.core.entity.skillai;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.earthdragon.goals.DebugForceable;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.network.MobCastingStatePacket;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Generic master skill goal for AldetoMob entities.
 * Selects from ALL eligible mob-usable skills.
 * Handles casting time (sync), hold-to-cast channeling, MP/SP consumption, and per-skill cooldowns.
 */
public class GenericMasterSkillGoal extends Goal implements DebugForceable {

    /**
     * A value of 1 means casting progress is broadcast to nearby players on every casting tick.
     */
    private static final int SYNC_INTERVAL = 1;
    /**
     * Weight used when a skill has no config entry or its configured weights are left at 1.0.
     */
    private static final float DEFAULT_FREQUENCY = 1.0f;

    private final AldetoMob mob;
    /**
     * Obtained from the mob on the first m_8036_ call; values are remaining ticks and an absent
     * key reads as 0, meaning ready.
     */
    private Map<String, Integer> skillCooldowns;
    /**
     * Loaded once by evolution id in m_8036_; the cost, cooldown and casting-time helpers read it,
     * so they depend on m_8036_ having loaded it first.
     */
    private MobSkillConfig config;

    // Selection state
    private SkillEntry selectedSkill = null;
    /**
     * Captured when a skill starts and refreshed when a cast finishes; this is the target handed
     * to the executor.
     */
    private LivingEntity cachedTarget = null;

    // Casting state
    private boolean isCasting = false;
    /**
     * Counts down once per m_8037_ call while casting; maxCastingTicks minus this value gives the
     * elapsed ticks sent to clients.
     */
    private int castingTicksRemaining = 0;
    private int maxCastingTicks = 0;
    private int ticksSinceSync = 0;

    // Hold-to-cast state
    private boolean isChanneling = false;
    private int channelTicks = 0;
    /**
     * Rolled anew in executeSkill for each hold-to-cast use: 60 plus the random bonus from
     * m_188503_(60).
     */
    private int maxChannelTicks = 0;

    // Track last used skill for re-selection logic
    private String lastUsedSkillId = null;
    /**
     * Decremented once per m_8036_ call, including calls made while a cast is running, and reset
     * to the config value after each use.
     */
    private int globalCooldown = 0;

    // Debug force state
    private boolean debugForced = false;
    /**
     * Index into the list built on the same m_8036_ call; -1 or any out-of-range value leaves
     * normal random selection in place.
     */
    private int debugForcedSkillIndex = -1;
    /**
     * Last list built by m_8036_, kept only for getSkillCount and getSkillName, so it can be stale
     * between calls.
     */
    private List<SkillEntry> cachedAvailableSkills = null;

    /**
     * Snapshot of one usable skill mode taken when the list is built: costs already include
     * reductions, and cooldown and casting time are already computed.
     */
    private static class SkillEntry {
        final String skillId;
        final int modeIndex;
        final int skillLevel;
        final float frequency;
        final int mpCost;
        final int spCost;
        final int cooldown;
        final int castingTime;
        final boolean holdToCast;
        final SkillExecutor executor;
        final Skill skill;

        SkillEntry(String skillId, int modeIndex, int skillLevel, float frequency,
                   int mpCost, int spCost, int cooldown, int castingTime, boolean holdToCast,
                   SkillExecutor executor, Skill skill) {
            this.skillId = skillId;
            this.modeIndex = modeIndex;
            this.skillLevel = skillLevel;
            this.frequency = frequency;
            this.mpCost = mpCost;
            this.spCost = spCost;
            this.cooldown = cooldown;
            this.castingTime = castingTime;
            this.holdToCast = holdToCast;
            this.executor = executor;
            this.skill = skill;
        }
    }

    public GenericMasterSkillGoal(AldetoMob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
    }

    @Override
    public void setDebugForced(boolean forced) { this.debugForced = forced; }
    @Override
    public boolean isDebugForced() { return debugForced; }
    @Override
    public void resetCooldown() { globalCooldown = 0; if (skillCooldowns != null) skillCooldowns.clear(); lastUsedSkillId = null; }

    public void setDebugForcedSkillIndex(int index) { this.debugForcedSkillIndex = index; }
    public int getDebugForcedSkillIndex() { return debugForcedSkillIndex; }
    public int getSkillCount() { return cachedAvailableSkills != null ? cachedAvailableSkills.size() : 0; }

    /**
     * Get the display name for a cached skill entry at the given index.
     */
    public String getSkillName(int index) {
        // Mode indexes are 1-based, so mode 2 reads modes.get(1). An unknown skill or a mode past
        // the list falls back to "id mode n"; for example, a skill with no modes is offered as
        // mode 1 and shows as "id mode 1".
        if (cachedAvailableSkills == null || index < 0 || index >= cachedAvailableSkills.size()) return "Unknown";
        SkillEntry entry = cachedAvailableSkills.get(index);
        Skill skill = SkillManager.getSkill(entry.skillId).orElse(null);
        if (skill != null) {
            List<String> modes = skill.getModes();
            if (entry.modeIndex - 1 < modes.size()) {
                return modes.get(entry.modeIndex - 1);
            }
        }
        return entry.skillId + " mode " + entry.modeIndex;
    }

    @Override
    public boolean m_8036_() {
        // If either the cooldown map or the config is unavailable, no skill can start. The first
        // config load also seeds globalCooldown, so the mob waits one full global cooldown before
        // its first skill.
        if (skillCooldowns == null) skillCooldowns = mob.getSkillCooldowns();
        if (skillCooldowns == null) return false;
        if (config == null) {
            config = MobSkillLoader.getConfig(mob.getMobEvolutionId());
            if (config == null) return false;
            globalCooldown = config.getGlobalCooldown();
        }

        // Tick down global cooldown
        if (globalCooldown > 0) globalCooldown--;

        // Don't start a new skill if already casting or channeling
        if (isCasting || isChanneling) return false;

        LivingEntity target;
        // Any exception while reading the target counts as having no target.
        try { target = getMobEntity().m_5448_(); } catch (Exception e) { return false; }
        if (target == null || !target.m_6084_()) return false;

        // Global cooldown check
        if (globalCooldown > 0) return false;

        // Build list of available skills
        List<SkillEntry> available = buildAvailableSkills(target);
        // Replaced on every call that reaches this point, even when the new list is empty.
        cachedAvailableSkills = available; // Cache for getSkillCount / getSkillName

        // Debug forced mode
        if (debugForced && debugForcedSkillIndex >= 0 && debugForcedSkillIndex < available.size()) {
            // A forced index skips the weighted roll and the last-used filter. The entry still had
            // to pass the cooldown, canUse and cost checks in buildAvailableSkills to be in the
            // list.
            selectedSkill = available.get(debugForcedSkillIndex);
            return true;
        }

        if (available.isEmpty()) return false;

        // Weighted random selection
        selectedSkill = weightedRandomSelect(available, mob.asEntity().m_217043_());
        return selectedSkill != null;
    }

    @Override
    public boolean m_8045_() {
        // Instant non-hold skills finish inside m_8056_, so in that case this returns false right
        // after start.
        return isCasting || isChanneling;
    }

    @Override
    public void m_8056_() {
        // Depends on m_8036_ having set selectedSkill; the target is checked again because it may
        // have changed since selection.
        if (selectedSkill == null) return;

        cachedTarget = getMobEntity().m_5448_();
        if (cachedTarget == null || !cachedTarget.m_6084_()) {
            selectedSkill = null;
            return;
        }

        // Consume resources BEFORE starting
        if (selectedSkill.mpCost > 0) {
            // Costs are paid up front; m_8041_ gives them back if the cast or channel is
            // interrupted.
            mob.consumeMobMP(selectedSkill.mpCost);
        }
        if (selectedSkill.spCost > 0) {
            mob.consumeMobSP(selectedSkill.spCost);
        }

        // A positive casting time defers execution to m_8037_. Otherwise executeSkill runs now,
        // and for a hold-to-cast skill it starts channeling, which keeps the goal running.
        if (selectedSkill.castingTime > 0) {
            // Non-instant skill: start casting sync
            isCasting = true;
            castingTicksRemaining = selectedSkill.castingTime;
            maxCastingTicks = selectedSkill.castingTime;
            ticksSinceSync = 0;
            broadcastCastingState(true);
        } else {
            // Instant cast
            executeSkill();
        }
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        // Read fresh each tick; it is used only for the approach step here, and cachedTarget is
        // re-verified separately when the cast ends.
        LivingEntity target = getMobEntity().m_5448_();

        // Handle casting time sync
        if (isCasting) {
            castingTicksRemaining--;
            ticksSinceSync++;

            if (ticksSinceSync >= SYNC_INTERVAL) {
                ticksSinceSync = 0;
                broadcastCastingState(true);
            }

            // Casting mobs are slowed (Slowness II)
            mob.asEntity().m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 1, false, false, false));

            // The approach threshold scales with casting time: with castingTime 40 the mob moves
            // toward the target at speed 0.5 only while the distance exceeds 32.
            if (target != null && target.m_6084_()) {
                double dist = mob.asEntity().m_20270_(target);
                if (dist > selectedSkill.castingTime * 0.8) { // Close gap during long casts
                    getMobEntity().m_21573_().m_5624_(target, 0.5); // Slow approach
                }
            }

            // At the end of the cast the current target is preferred; the target cached at start
            // is used only if the current one is missing or not alive.
            if (castingTicksRemaining <= 0) {
                isCasting = false;
                broadcastCastingState(false);

                // Re-verify target
                LivingEntity execTarget = getMobEntity().m_5448_();
                if (execTarget != null && execTarget.m_6084_()) {
                    cachedTarget = execTarget;
                }

                if (cachedTarget != null && cachedTarget.m_6084_()) {
                    executeSkill();
                } else {
                    // Target lost — no per-skill cooldown, only the global one
                    selectedSkill = null;
                    // On this path the MP/SP spent in m_8056_ is not returned, unlike an
                    // interruption handled by m_8041_.
                    globalCooldown = config.getGlobalCooldown();
                }
            }
            // Returning here means a channel started by executeSkill this tick gets its first hold
            // tick on the next call.
            return;
        }

        // Handle hold-to-cast channeling
        if (isChanneling) {
            // Ends the channel if selection was cleared, which stops the goal through m_8045_.
            if (selectedSkill == null) { isChanneling = false; return; }

            // Incremented before onHoldTick, so the executor sees 1 on the first hold tick.
            channelTicks++;

            // Same slowdown as casting
            mob.asEntity().m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 1, false, false, false));

            // Per-tick hold effect
            if (selectedSkill.executor != null) {
                selectedSkill.executor.onHoldTick(mob, channelTicks);
            }

            // With maxChannelTicks 97, onHoldTick runs for ticks 1 through 97 and then onHoldEnd
            // runs. Hold-to-cast skills get their per-mode cooldown only here, not in
            // executeSkill.
            if (channelTicks >= maxChannelTicks) {
                isChanneling = false;
                if (selectedSkill.executor != null) {
                    selectedSkill.executor.onHoldEnd(mob);
                }
                // Set cooldown based on the skill being used
                setSkillCooldown(selectedSkill.skillId, selectedSkill.modeIndex, selectedSkill.cooldown);
                globalCooldown = config.getGlobalCooldown();
                lastUsedSkillId = selectedSkill.skillId;
                selectedSkill = null;
            }
        }
    }

    @Override
    public void m_8041_() {
        // Refunds are capped at the stat maximum: with 30 of 50 MP and a cost of 40, MP becomes
        // 50. An interrupted channel also gets onHoldEnd, so the executor can end its hold effect.
        if (isCasting || isChanneling) {
            broadcastCastingState(false);

            // Refund MP/SP on interruption
            if (selectedSkill != null) {
                if (selectedSkill.mpCost > 0) {
                    mob.setMobMP(Math.min(mob.getCurrentMP() + selectedSkill.mpCost, mob.getStatMP()));
                }
                if (selectedSkill.spCost > 0) {
                    mob.setMobSPYellow(Math.min(mob.getCurrentSPYellow() + selectedSkill.spCost, mob.getStatSPYellow()));
                }
                if (isChanneling && selectedSkill.executor != null) {
                    selectedSkill.executor.onHoldEnd(mob);
                }
            }
        }
        // Resets every field unconditionally, so a skill that already finished leaves nothing
        // selected for the next start.
        isCasting = false;
        isChanneling = false;
        castingTicksRemaining = 0;
        channelTicks = 0;
        selectedSkill = null;
        cachedTarget = null;
    }

    // ========== Skill Collection ==========

    private List<SkillEntry> buildAvailableSkills(LivingEntity target) {
        // Produces one entry per usable mode of each learned skill. Skills with level 0 or below,
        // an unknown id, or no registered executor are skipped entirely.
        List<SkillEntry> available = new ArrayList<>();

        for (Map.Entry<String, Integer> entry : mob.getMobSkills().entrySet()) {
            String skillId = entry.getKey();
            int skillLevel = entry.getValue();
            if (skillLevel <= 0) continue;

            Skill skill = SkillManager.getSkill(skillId).orElse(null);
            if (skill == null) continue;

            SkillExecutor executor = MobSkillExecutors.get(skillId);
            if (executor == null) continue;

            // May be null, in which case getFrequency falls back to DEFAULT_FREQUENCY.
            SkillConfig skillConfig = config.getSkillConfig(skillId);

            // Get all unlocked modes up to maxMode
            List<Integer> unlockedModes = getUnlockedModes(skill, skillLevel, executor);

            for (int modeIndex : unlockedModes) {
                // Mob-specific restrictions
                if (!isMobMode(skillId, modeIndex)) continue;

                // Compute what the cooldown would be for this mode
                int cooldown = getEffectiveCooldown(skillId, modeIndex, skillLevel, skill);

                // Cooldown check — skip if on cooldown
                if (getSkillCooldown(skillId, modeIndex) > 0) continue;

                // canUse check — executor must approve
                if (!executor.canUse(mob, target, skillLevel, modeIndex)) continue;

                // MP/SP sufficiency check
                int mpCost = getEffectiveMpCost(skillId, modeIndex, skill);
                // Affordability is checked against the reduced costs, the same values m_8056_
                // later consumes.
                if (mpCost > 0 && mob.getCurrentMP() < mpCost) continue;
                int spCost = getEffectiveSpCost(skillId, modeIndex, skill);
                if (spCost > 0 && mob.getCurrentSPYellow() < spCost) continue;

                float frequency = getFrequency(skillConfig, modeIndex);
                int castingTime = getEffectiveCastingTime(skillId, modeIndex, skillLevel, skill);
                boolean holdToCast = skill.isHoldToCast(modeIndex);

                available.add(new SkillEntry(skillId, modeIndex, skillLevel, frequency,
                        mpCost, spCost, cooldown, castingTime, holdToCast, executor, skill));
            }
        }

        return available;
    }

    /**
     * Get a list of unlocked modes for a skill up to the executor's maxMode.
     * If the skill has no modes, or none are unlocked, returns [1].
     */
    private List<Integer> getUnlockedModes(Skill skill, int level, SkillExecutor executor) {
        // A maxMode of 0 or less means no cap. Example: five modes, maxMode 3, and a level that
        // unlocks modes 1, 2 and 4 gives [1, 2]. If nothing passes, [1] is returned, so mode 1 is
        // offered even when it is not unlocked.
        List<String> modes = skill.getModes();
        int maxMode = executor.getMaxMode();

        if (modes.isEmpty()) {
            return List.of(1);
        }

        List<Integer> unlocked = new ArrayList<>();
        for (int i = 0; i < modes.size(); i++) {
            int modeIndex = i + 1; // 1-based
            if (maxMode > 0 && modeIndex > maxMode) continue;
            if (skill.isModeUnlocked(modeIndex, level)) {
                unlocked.add(modeIndex);
            }
        }

        return unlocked.isEmpty() ? List.of(1) : unlocked;
    }

    /**
     * Mob-specific mode restrictions. Some modes are unusable by mobs
     * even if the skill level unlocks them.
     */
    private boolean isMobMode(String skillId, int modeIndex) {
        // Spider Thread mode 4 is unusable for mobs
        if ("spider_thread".equals(skillId) && modeIndex == 4) return false;

        // Every mode not listed above is allowed.
        return true;
    }

    // ========== Weighted Selection ==========

    private SkillEntry weightedRandomSelect(List<SkillEntry> entries, RandomSource random) {
        // A single entry is returned without the last-used filter, so a mob with one usable mode
        // repeats it.
        if (entries.isEmpty()) return null;
        if (entries.size() == 1) return entries.get(0);

        // Filter out the last used skill if there are alternatives
        if (lastUsedSkillId != null) {
            // Filters by skill id, so every mode of the last used skill is excluded while another
            // skill is available.
            List<SkillEntry> different = new ArrayList<>();
            for (SkillEntry e : entries) {
                if (!e.skillId.equals(lastUsedSkillId)) different.add(e);
            }
            if (!different.isEmpty()) entries = different;
        }

        float totalWeight = 0;
        for (SkillEntry entry : entries) totalWeight += entry.frequency;

        // Example with weights 1 and 3: total 4, and a roll of 2.5 passes cumulative 1 and stops
        // at 4, giving the second entry.
        float roll = random.m_188501_() * totalWeight;
        float cumulative = 0;

        for (SkillEntry entry : entries) {
            cumulative += entry.frequency;
            if (roll < cumulative) return entry;
        }

        // Covers a roll that never falls below the running sum, for example when all weights are 0
        // and the roll is 0.
        return entries.get(entries.size() - 1);
    }

    // ========== Cost Helpers (with Processing reductions for mobs) ==========

    private int getEffectiveMpCost(String skillId, int modeIndex, Skill skill) {
        // The base cost comes from config; only the Minimized/Lessened reductions below are then
        // applied.
        int baseCost = config.getMpCost(skillId, modeIndex, skill);
        // Mobs benefit from MP Minimized/Lessened (but NOT CT/Skill Cooldown reductions)
        return applyMpReduction(baseCost);
    }

    private int getEffectiveSpCost(String skillId, int modeIndex, Skill skill) {
        int baseCost = config.getSpCost(skillId, modeIndex, skill);
        return applySpReduction(baseCost);
    }

    // ========== Processing → Mob Benefit Mapping ==========
    // CT/Cooldown reductions do not apply to mobs. Mobs only receive:
    // MP Minimized / SP Minimized → tiered MP/SP cost reduction
    // MP Lessened / SP Lessened → smaller tiered MP/SP cost reduction (used only without Minimized)

    private int getEffectiveCooldown(String skillId, int modeIndex, int level, Skill skill) {
        // Processing (CT/Cooldown) skills do NOT apply to mobs
        return config.getCooldown(skillId, modeIndex, level, skill);
    }

    private int getEffectiveCastingTime(String skillId, int modeIndex, int level, Skill skill) {
        // Use config value, reduce for magic skills, clamp to skill minimum
        int castingTime = config.getCastingTime(skillId, modeIndex, level, skill);
        // Zero or negative values return unchanged, so instant skills are never raised to the
        // 2-tick or minimum floors.
        if (castingTime <= 0) return castingTime;

        // Arithmetic / High Speed processing bonus — flat reduction (in ticks) for magic skills
        if (skill.getCategory().toLowerCase().contains("magic")) {
            int flatReduction = 0;
            Integer arithmeticLevel = mob.getMobSkills().get("arithmetic_processing");
            if (arithmeticLevel != null && arithmeticLevel > 0) {
                flatReduction += 2 + (arithmeticLevel - 1) * 4;
            }
            Integer highSpeedLevel = mob.getMobSkills().get("high_speed_processing");
            if (highSpeedLevel != null && highSpeedLevel > 0) {
                flatReduction += 40 + (highSpeedLevel - 1) * 40;
            }
            if (flatReduction > 0) {
                castingTime = Math.max(2, castingTime - flatReduction); // 2 tick floor
            }
        }

        // Enforce skill's minimum casting time floor
        castingTime = Math.max(skill.minCastingTime(null, modeIndex, 0, mob.asEntity()), castingTime);
        return castingTime;
    }

    /**
     * A weight of exactly 1.0 counts as unset. A mode weight other than 1.0 wins; otherwise the
     * value stored under -1 is used. For example, mode weight 1.0 with a -1 weight of 2.5 yields
     * 2.5.
     */
    private float getFrequency(SkillConfig skillConfig, int modeIndex) {
        if (skillConfig == null) return DEFAULT_FREQUENCY;
        float modeWeight = skillConfig.getWeight(modeIndex);
        if (modeWeight != 1.0f) return modeWeight;
        float allWeight = skillConfig.getWeight(-1);
        return allWeight != 1.0f ? allWeight : DEFAULT_FREQUENCY;
    }

    /**
     * Minimized takes precedence, so Lessened applies only when Minimized is absent. Example: base
     * 10 at Minimized level 3 has a 0.48 reduction and gives ceil(5.2) = 6. Any level of 10 or
     * more uses the last tier, and the result is never below 1.
     */
    private int applyMpReduction(int baseCost) {
        // MP Minimized (tiered: up to 75%)
        int mpLevel = mob.getMobSkills().getOrDefault("mp_minimized_consumption", 0);
        if (mpLevel > 0) {
            float reduction = switch (mpLevel) {
                case 1 -> 0.40f; case 2 -> 0.44f; case 3 -> 0.48f; case 4 -> 0.52f; case 5 -> 0.56f;
                case 6 -> 0.60f;  case 7 -> 0.64f;  case 8 -> 0.68f;  case 9 -> 0.72f; default -> 0.75f;
            };
            return Math.max(1, (int) Math.ceil(baseCost * (1.0f - reduction)));
        }
        // MP Lessened (tiered: up to 35%)
        int mpLessened = mob.getMobSkills().getOrDefault("mp_lessened_consumption", 0);
        if (mpLessened > 0) {
            float reduction = switch (mpLessened) {
                case 1 -> 0.05f; case 2 -> 0.08f; case 3 -> 0.11f; case 4 -> 0.14f; case 5 -> 0.17f;
                case 6 -> 0.20f;  case 7 -> 0.23f;  case 8 -> 0.26f;  case 9 -> 0.30f; default -> 0.35f;
            };
            return Math.max(1, (int) Math.ceil(baseCost * (1.0f - reduction)));
        }
        return baseCost;
    }

    /**
     * Same tiers and precedence as applyMpReduction, read from the SP skill levels and applied to
     * SP costs.
     */
    private int applySpReduction(int baseCost) {
        // SP Minimized (tiered: up to 75%)
        int spLevel = mob.getMobSkills().getOrDefault("sp_minimized_consumption", 0);
        if (spLevel > 0) {
            float reduction = switch (spLevel) {
                case 1 -> 0.40f; case 2 -> 0.44f; case 3 -> 0.48f; case 4 -> 0.52f; case 5 -> 0.56f;
                case 6 -> 0.60f;  case 7 -> 0.64f;  case 8 -> 0.68f;  case 9 -> 0.72f; default -> 0.75f;
            };
            return Math.max(1, (int) Math.ceil(baseCost * (1.0f - reduction)));
        }
        // SP Lessened (tiered: up to 35%)
        int spLessened = mob.getMobSkills().getOrDefault("sp_lessened_consumption", 0);
        if (spLessened > 0) {
            float reduction = switch (spLessened) {
                case 1 -> 0.05f; case 2 -> 0.08f; case 3 -> 0.11f; case 4 -> 0.14f; case 5 -> 0.17f;
                case 6 -> 0.20f;  case 7 -> 0.23f;  case 8 -> 0.26f;  case 9 -> 0.30f; default -> 0.35f;
            };
            return Math.max(1, (int) Math.ceil(baseCost * (1.0f - reduction)));
        }
        return baseCost;
    }

    // ========== Cooldown Management (per skill:mode) ==========

    private int getSkillCooldown(String skillId, int modeIndex) {
        // Keys join skill id and mode, so each mode of a skill has its own cooldown.
        return skillCooldowns.getOrDefault(skillId + ":" + modeIndex, 0);
    }

    private void setSkillCooldown(String skillId, int modeIndex, int ticks) {
        skillCooldowns.put(skillId + ":" + modeIndex, ticks);
    }

    // ========== Execution ==========

    private void executeSkill() {
        // A hold-to-cast skill defers its cooldown, last-used marking and clearing of
        // selectedSkill until the channel ends in m_8037_.
        if (selectedSkill == null) return;

        if (selectedSkill.holdToCast) {
            // Hold-to-cast: start channeling
            isChanneling = true;
            channelTicks = 0;
            maxChannelTicks = 60 + mob.asEntity().m_217043_().m_188503_(60);
            // Initial cast from executor
            if (selectedSkill.executor != null) {
                // The executor's normal execute fires once at channel start; the per-tick effects
                // follow through onHoldTick.
                selectedSkill.executor.execute(mob, cachedTarget, selectedSkill.skillLevel, selectedSkill.modeIndex);
            }
        } else {
            // Normal execute
            if (selectedSkill.executor != null) {
                selectedSkill.executor.execute(mob, cachedTarget, selectedSkill.skillLevel, selectedSkill.modeIndex);
            }

            // Set cooldown after use
            setSkillCooldown(selectedSkill.skillId, selectedSkill.modeIndex, selectedSkill.cooldown);
            globalCooldown = config.getGlobalCooldown();
            lastUsedSkillId = selectedSkill.skillId;
            selectedSkill = null;
        }
    }

    // ========== Helpers ==========

    private Mob getMobEntity() {
        return (Mob) mob.asEntity();
    }

    /**
     * Broadcast casting state to nearby players for cast bar HUD sync.
     */
    private void broadcastCastingState(boolean active) {
        // Sends only from a server level and only while a skill is selected.
        if (mob.asEntity().m_9236_().f_46443_) return;
        if (!(mob.asEntity().m_9236_() instanceof ServerLevel serverLevel)) return;
        if (selectedSkill == null) return;

        // Example: maxCastingTicks 40 with 15 remaining sends elapsed 25.
        int elapsed = maxCastingTicks - castingTicksRemaining;
        MobCastingStatePacket.broadcastToNearby(
                serverLevel, mob.asEntity(), mob.asEntity().m_19879_(),
                selectedSkill.skillId, elapsed, maxCastingTicks, active,
                selectedSkill.holdToCast, selectedSkill.modeIndex);
    }
}
