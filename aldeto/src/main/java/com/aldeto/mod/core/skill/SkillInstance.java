/*
 * Holds the per-player state of one learned skill: its level and experience, per-mode cooldowns,
 * and the casting, channeling and charge flags used while it is being used. Server cooldowns are
 * kept as absolute world-tick end points, so setCurrentWorldTick must be fed the world tick before
 * they can start, expire or count down. Until then they wait in a pending queue. The client keeps
 * its own countdown maps, filled by syncClientCooldown and decremented by tickClient, and the
 * cooldown queries check those first. tick() or tickClient() counts a timed cast down and raises a
 * one-shot completion flag that pollCastCompleted consumes. The player-aware addExperience wraps
 * the plain one with experience multipliers, a cancellable pre-level-up event, chat messages, the
 * definition's level-up hook, random skill points and a post-level-up event.
 */
package com.aldeto.mod.core.skill;

import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.events.KumoPreSkillLevelUpEvent;
import com.aldeto.mod.core.events.KumoSkillLevelUpEvent;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.impl.other.DesireSkill;
import com.aldeto.mod.core.skill.impl.other.DignitySkill;
import com.aldeto.mod.core.skill.impl.other.PrideSkill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

public class SkillInstance {
    private final String name;
    private final SkillType type;

    /**
     * Definition looked up once in the constructor and may be null; when it is null the level cap
     * falls back to 10 and required experience to level * 100.
     */
    private final Skill cachedSkillDef;

    private int level;
    private int experience;
    private int subModeIndex = 0;

    private boolean enabled = true;
    
    /**
     * Full length of the running cooldown per mode. It is the denominator for getCooldownPercent
     * and is removed together with the mode's end tick.
     */
    private final Map<Integer, Integer> maxCooldownTicksByMode = new HashMap<>();

    /**
     * Ticks left in a timed cast. It counts down to 0, while maxCastingTicks keeps the starting
     * value for the progress and elapsed-time math.
     */
    private int castingTicks = 0;
    private int maxCastingTicks = 0;
    private int pendingModeIndex = 0;
    private boolean castCompleted = false;
    private boolean awaitingRelease = false;
    private boolean holdToCast = false;
    private boolean channelingActive = false;
    
    private boolean temporarySkill = false;
    
    private boolean chargeActive = false;
    private int chargeMpAdded = 0;
    private float chargedTotalDamage = 0.0f;
    
    /**
     * -1 means the world tick is not known yet; cooldown starts are then queued in
     * pendingCooldowns instead of being turned into end ticks.
     */
    private long currentWorldTick = -1;
    
    /**
     * Absolute world tick at which each mode's cooldown ends. An entry counts as active until
     * currentWorldTick reaches it.
     */
    private final Map<Integer, Long> cooldownEndTickByMode = new HashMap<>();
    
    private final List<PendingCooldown> pendingCooldowns = new ArrayList<>();
    
    /**
     * Client-side remaining ticks per mode, decremented by tickClient. Any positive entry wins
     * over the server-side maps in the cooldown queries.
     */
    private final Map<Integer, Integer> clientRemainingCooldownByMode = new HashMap<>();
    private final Map<Integer, Integer> clientMaxCooldownByMode = new HashMap<>();
    
    // Cooldown queued until the world tick is known
    private static class PendingCooldown {
        final int modeIndex;
        final int remaining;
        final int max;
        
        PendingCooldown(int modeIndex, int remaining, int max) {
            this.modeIndex = modeIndex;
            this.remaining = remaining;
            this.max = max;
        }
    }

    public SkillInstance(String name, int level, SkillType type) {
        this.name = name;
        this.cachedSkillDef = SkillManager.getSkill(name).orElse(null);
        // The definition must already be cached here because getMaxLevelForSkill reads it. The
        // level is clamped to 1..max, so 0 becomes 1 and 15 becomes 10 when no definition was
        // found.
        this.level = Math.max(1, Math.min(level, getMaxLevelForSkill()));
        this.experience = 0;
        this.type = type;
    }

    public SkillInstance(String name, int level) {
        this(name, level, SkillType.ACTIVE);
    }

    public SkillInstance(String name) {
        this(name, 1, SkillType.ACTIVE);
    }

    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public SkillType getType() {
        return type;
    }

    public boolean isActive() {
        return type == SkillType.ACTIVE;
    }

    public boolean isPassive() {
        return type == SkillType.PASSIVE;
    }

    public Skill getCachedSkillDef() {
        return cachedSkillDef;
    }

    public int getLevel() {
        return level;
    }

    public int getMaxLevel() {
        return getMaxLevelForSkill();
    }

    public int getExperience() {
        return experience;
    }

    public int getCooldownTicks() {
        return getCooldownTicks(1);
    }

    /**
     * Sources are checked in priority order: a positive client countdown, then the first queued
     * pending entry for the mode, then the server end tick. For example, an end tick of 1200 at
     * world tick 1150 gives 50, and any result is floored at 0.
     */
    public int getCooldownTicks(int modeIndex) {
        
        if (!clientRemainingCooldownByMode.isEmpty()) {
            Integer clientRemaining = clientRemainingCooldownByMode.get(modeIndex);
            if (clientRemaining != null && clientRemaining > 0) {
                return clientRemaining;
            }
        }
        
        if (!pendingCooldowns.isEmpty()) {
            for (PendingCooldown pending : pendingCooldowns) {
                if (pending.modeIndex == modeIndex) {
                    return pending.remaining;
                }
            }
        }
        
        long endTick = cooldownEndTickByMode.getOrDefault(modeIndex, 0L);
        if (endTick <= 0) return 0;
        if (currentWorldTick < 0) return 0;
        long remaining = endTick - currentWorldTick;
        return (int) Math.max(0, remaining);
    }

    public int getMaxCooldownTicks() {
        return getMaxCooldownTicks(1);
    }

    public int getMaxCooldownTicks(int modeIndex) {
        return maxCooldownTicksByMode.getOrDefault(modeIndex, 0);
    }

    public int getCastingTicks() {
        return castingTicks;
    }

    public int getMaxCastingTicks() {
        return maxCastingTicks;
    }

    public int getPendingModeIndex() {
        return pendingModeIndex;
    }

    public boolean isAwaitingRelease() {
        return awaitingRelease;
    }

    public boolean isHoldToCast() {
        return holdToCast;
    }

    public boolean isChannelingActive() {
        return channelingActive;
    }

    public boolean isTemporarySkill() {
        return temporarySkill;
    }
    
    public void setTemporarySkill(boolean temporary) {
        this.temporarySkill = temporary;
    }
    
    public boolean isChargeActive() {
        return chargeActive;
    }
    
    public void startCharge() {
        this.chargeActive = true;
        this.chargeMpAdded = 0;
        this.chargedTotalDamage = 0.0f;
    }
    
    public void clearCharge() {
        this.chargeActive = false;
    }
    
    public int getChargeMpAdded() {
        return chargeMpAdded;
    }
    
    public void addChargeMp(int mp) {
        this.chargeMpAdded += mp;
    }
    
    public float getChargedTotalDamage() {
        return chargedTotalDamage;
    }
    
    public void setChargedTotalDamage(float damage) {
        this.chargedTotalDamage = damage;
    }
    
    public int getCastingElapsedTicks() {
        return Math.max(0, maxCastingTicks - castingTicks);
    }

    public int getCastingElapsedSeconds() {
        return getCastingElapsedTicks() / 20;
    }

    public int getCastingRequiredSeconds() {
        return Math.max(0, maxCastingTicks) / 20;
    }

    /**
     * True if any mode is cooling down in any of the three stores. A server entry counts as active
     * while the world tick is still unknown, and so does any pending entry.
     */
    public boolean isOnCooldown() {
        if (!clientRemainingCooldownByMode.isEmpty()) {
            for (int remaining : clientRemainingCooldownByMode.values()) {
                if (remaining > 0) return true;
            }
        }
        
        if (!cooldownEndTickByMode.isEmpty()) {
            for (long endTick : cooldownEndTickByMode.values()) {
                if (currentWorldTick >= 0 && currentWorldTick >= endTick) continue;
                return true;
            }
        }
        
        if (!pendingCooldowns.isEmpty()) {
            return true;
        }
        return false;
    }

    public boolean isOnCooldown(int modeIndex) {
        if (!clientRemainingCooldownByMode.isEmpty()) {
            Integer clientRemaining = clientRemainingCooldownByMode.get(modeIndex);
            if (clientRemaining != null && clientRemaining > 0) return true;
        }
        
        if (!pendingCooldowns.isEmpty()) {
            for (PendingCooldown pending : pendingCooldowns) {
                if (pending.modeIndex == modeIndex) {
                    return true;
                }
            }
        }
        
        long endTick = cooldownEndTickByMode.getOrDefault(modeIndex, 0L);
        if (endTick <= 0) return false;
        // An unknown world tick (-1) is treated as still cooling down, so a loaded cooldown is not
        // reported as finished before it has been anchored.
        return currentWorldTick < 0 || currentWorldTick < endTick;
    }

    public boolean isCasting() {
        return castingTicks > 0;
    }

    public float getCooldownPercent() {
        return getCooldownPercent(1);
    }

    /**
     * Prefers the client-synced maximum and falls back to the server one. For example, 30
     * remaining of 120 gives 0.25, and with no known maximum it returns 0 instead of dividing by
     * zero.
     */
    public float getCooldownPercent(int modeIndex) {
        int maxTicks = getClientMaxCooldownTicks(modeIndex);
        if (maxTicks <= 0) maxTicks = getMaxCooldownTicks(modeIndex);
        if (maxTicks <= 0) return 0.0f;
        int remaining = getCooldownTicks(modeIndex);
        return (float) remaining / maxTicks;
    }

    public float getCastingPercent() {
        if (maxCastingTicks <= 0) return 0.0f;
        return (float) castingTicks / maxCastingTicks;
    }

    public void startCooldown(int ticks) {
        startCooldown(ticks, 1);
    }

    /**
     * A non-positive length clears the mode's server entry but leaves pending and client entries
     * untouched. With a known tick, 100 ticks started at world tick 5000 ends at 5100.
     */
    public void startCooldown(int ticks, int modeIndex) {
        if (ticks <= 0) {
            cooldownEndTickByMode.remove(modeIndex);
            maxCooldownTicksByMode.remove(modeIndex);
            return;
        }
        if (currentWorldTick < 0) {
            // Queued with remaining equal to max. Several starts for the same mode can queue up;
            // they are applied in order later, so the last one wins.
            pendingCooldowns.add(new PendingCooldown(modeIndex, ticks, ticks));
        } else {
            long endTick = currentWorldTick + ticks;
            cooldownEndTickByMode.put(modeIndex, endTick);
            maxCooldownTicksByMode.put(modeIndex, ticks);
        }
    }

    public void setCooldown(int current, int max) {
        setCooldown(current, max, 1);
    }

    /**
     * Like startCooldown, but the stored maximum can differ from the remaining time, which lets a
     * partly elapsed cooldown be restored with the correct progress fraction.
     */
    public void setCooldown(int current, int max, int modeIndex) {
        if (current <= 0 || max <= 0) {
            cooldownEndTickByMode.remove(modeIndex);
            maxCooldownTicksByMode.remove(modeIndex);
            return;
        }
        if (currentWorldTick < 0) {
            pendingCooldowns.add(new PendingCooldown(modeIndex, current, max));
        } else {
            long endTick = currentWorldTick + current;
            cooldownEndTickByMode.put(modeIndex, endTick);
            maxCooldownTicksByMode.put(modeIndex, max);
        }
    }

    /**
     * Must be called before tick() can expire cooldowns and before new starts become end ticks.
     * Pending entries are anchored to this tick; for example, 100 remaining at tick 5000 becomes
     * an end tick of 5100. The queue is then emptied.
     */
    public void setCurrentWorldTick(long tick) {
        this.currentWorldTick = tick;
        
        if (!pendingCooldowns.isEmpty()) {
            for (PendingCooldown pending : pendingCooldowns) {
                long endTick = currentWorldTick + pending.remaining;
                cooldownEndTickByMode.put(pending.modeIndex, endTick);
                maxCooldownTicksByMode.put(pending.modeIndex, pending.max);
            }
            pendingCooldowns.clear();
        }
    }

    /**
     * Client-side mirror. A non-positive remaining or max removes the mode instead of storing a
     * finished cooldown.
     */
    public void syncClientCooldown(int modeIndex, int remaining, int max) {
        if (remaining <= 0 || max <= 0) {
            clientRemainingCooldownByMode.remove(modeIndex);
            clientMaxCooldownByMode.remove(modeIndex);
            return;
        }
        clientRemainingCooldownByMode.put(modeIndex, remaining);
        clientMaxCooldownByMode.put(modeIndex, max);
    }

    /**
     * Moves every queued cooldown into the client countdown maps instead of anchoring them to a
     * world tick, then empties the queue so they are not applied twice.
     */
    public void applyPendingCooldownsToClient() {
        for (PendingCooldown pending : pendingCooldowns) {
            syncClientCooldown(pending.modeIndex, pending.remaining, pending.max);
        }
        pendingCooldowns.clear();
    }
    
    public int getClientCooldownRemaining(int modeIndex) {
        return clientRemainingCooldownByMode.getOrDefault(modeIndex, 0);
    }

    public int getClientMaxCooldownTicks(int modeIndex) {
        return clientMaxCooldownByMode.getOrDefault(modeIndex, 0);
    }
    
    public long getCurrentWorldTick() {
        return currentWorldTick;
    }

    /**
     * Negative durations are clamped to 0. A zero-length cast leaves castingTicks at 0, so neither
     * tick method ever raises castCompleted for it.
     */
    public void startCasting(int ticks, int modeIndex, boolean holdToCast) {
        int clamped = Math.max(0, ticks);
        this.castingTicks = clamped;
        this.maxCastingTicks = clamped;
        this.pendingModeIndex = modeIndex;
        this.holdToCast = holdToCast;
        this.awaitingRelease = false;
        this.castCompleted = false;
        this.channelingActive = false;
    }

    /**
     * Channeling has no countdown. It stays active until clearChanneling or clearCasting, and the
     * tick methods never complete it.
     */
    public void startChanneling(int modeIndex) {
        this.pendingModeIndex = modeIndex;
        this.castingTicks = 0;
        this.maxCastingTicks = 0;
        this.castCompleted = false;
        this.awaitingRelease = false;
        this.channelingActive = true;
    }

    /**
     * Also ends any charge and resets its added MP, but keeps chargedTotalDamage and
     * temporarySkill as they were.
     */
    public void clearCasting() {
        this.castingTicks = 0;
        this.maxCastingTicks = 0;
        this.pendingModeIndex = 0;
        this.castCompleted = false;
        this.awaitingRelease = false;
        this.holdToCast = false;
        this.channelingActive = false;
        this.chargeActive = false;
        this.chargeMpAdded = 0;
    }

    public void clearChanneling() {
        this.channelingActive = false;
    }

    /**
     * Zeroes the countdown but keeps maxCastingTicks, so the elapsed time reads as the full cast
     * length and no completion is raised by the tick methods.
     */
    public void markAwaitingRelease() {
        this.castingTicks = 0;
        this.awaitingRelease = true;
        this.castCompleted = false;
    }

    /**
     * One-shot read: it returns true once per finished cast and clears the flag, so a second poll
     * in the same tick returns false. hasPendingCastCompletion peeks without clearing.
     */
    public boolean pollCastCompleted() {
        if (!castCompleted) {
            return false;
        }
        castCompleted = false;
        return true;
    }

    public boolean hasPendingCastCompletion() {
        return castCompleted;
    }

    /**
     * Server tick. Expired modes are dropped from both the end-tick and the max maps. Nothing
     * expires while the world tick is unknown. The iterator's remove avoids a concurrent
     * modification error during the loop.
     */
    public void tick() {
        if (currentWorldTick >= 0) {
            Iterator<Map.Entry<Integer, Long>> iterator = cooldownEndTickByMode.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Long> entry = iterator.next();
                if (currentWorldTick >= entry.getValue()) {
                    iterator.remove();
                    maxCooldownTicksByMode.remove(entry.getKey());
                }
            }
        }
        if (castingTicks > 0) {
            castingTicks--;
            // The maxCastingTicks check keeps a cast ended by markAwaitingRelease or clearCasting
            // from reporting completion.
            if (castingTicks == 0 && maxCastingTicks > 0) {
                castCompleted = true;
            }
        }
    }

    /**
     * Client tick. Each synced countdown loses one tick, and an entry at 1 is removed rather than
     * kept at 0, together with its max.
     */
    public void tickClient() {
        Iterator<Map.Entry<Integer, Integer>> it = clientRemainingCooldownByMode.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();
            int remaining = entry.getValue() - 1;
            if (remaining <= 0) {
                it.remove();
                clientMaxCooldownByMode.remove(entry.getKey());
            } else {
                entry.setValue(remaining);
            }
        }
        if (castingTicks > 0) {
            castingTicks--;
            if (castingTicks == 0 && maxCastingTicks > 0) {
                castCompleted = true;
            }
        }
    }

    /**
     * Writes only the casting and charge flags. Cooldowns need a separate saveCooldownState, and
     * loadCastingState clears the cooldowns when the tag holds no cooldown keys.
     */
    public void saveCastingState(CompoundTag tag) {
        tag.m_128405_("CastingTicks", castingTicks);
        tag.m_128405_("MaxCastingTicks", maxCastingTicks);
        tag.m_128405_("PendingModeIndex", pendingModeIndex);
        tag.m_128379_("CastCompleted", castCompleted);
        tag.m_128379_("AwaitingRelease", awaitingRelease);
        tag.m_128379_("HoldToCast", holdToCast);
        tag.m_128379_("ChannelingActive", channelingActive);
        tag.m_128379_("TemporarySkill", temporarySkill);
        tag.m_128379_("ChargeActive", chargeActive);
        tag.m_128405_("ChargeMpAdded", chargeMpAdded);
    }

    public void loadCastingState(CompoundTag tag) {
        // Each key falls back to 0 or false when absent, so a tag from before a field existed
        // still loads.
        castingTicks = tag.m_128441_("CastingTicks") ? tag.m_128451_("CastingTicks") : 0;
        maxCastingTicks = tag.m_128441_("MaxCastingTicks") ? tag.m_128451_("MaxCastingTicks") : 0;
        pendingModeIndex = tag.m_128441_("PendingModeIndex") ? tag.m_128451_("PendingModeIndex") : 0;
        castCompleted = tag.m_128441_("CastCompleted") && tag.m_128471_("CastCompleted");
        awaitingRelease = tag.m_128441_("AwaitingRelease") && tag.m_128471_("AwaitingRelease");
        holdToCast = tag.m_128441_("HoldToCast") && tag.m_128471_("HoldToCast");
        channelingActive = tag.m_128441_("ChannelingActive") && tag.m_128471_("ChannelingActive");
        temporarySkill = tag.m_128441_("TemporarySkill") && tag.m_128471_("TemporarySkill");
        chargeActive = tag.m_128441_("ChargeActive") && tag.m_128471_("ChargeActive");
        chargeMpAdded = tag.m_128441_("ChargeMpAdded") ? tag.m_128451_("ChargeMpAdded") : 0;
        // Cooldowns are read from the same tag, so callers should write both states into one tag
        // before loading it.
        loadCooldownState(tag);
    }

    public void saveCooldownState(CompoundTag tag) {
        CompoundTag cooldownsTag = new CompoundTag();
        for (Map.Entry<Integer, Long> entry : cooldownEndTickByMode.entrySet()) {
            int modeIndex = entry.getKey();
            long endTick = entry.getValue();
            // Stored as time remaining instead of the absolute end tick, so a reload can re-anchor
            // it to a different world tick. For example, an end tick of 1300 at tick 1000 is saved
            // as Current 300.
            int remaining = (int) Math.max(0, endTick - currentWorldTick);
            int max = maxCooldownTicksByMode.getOrDefault(modeIndex, remaining);
            CompoundTag modeTag = new CompoundTag();
            modeTag.m_128405_("Current", remaining);
            modeTag.m_128405_("Max", max);
            cooldownsTag.m_128365_("Mode" + modeIndex, modeTag);
        }
        // Pending entries are written after the server ones, so for the same mode key the pending
        // value replaces the anchored one.
        for (PendingCooldown pending : pendingCooldowns) {
            CompoundTag modeTag = new CompoundTag();
            modeTag.m_128405_("Current", pending.remaining);
            modeTag.m_128405_("Max", pending.max);
            cooldownsTag.m_128365_("Mode" + pending.modeIndex, modeTag);
        }
        tag.m_128365_("Cooldowns", cooldownsTag);
    }

    public void loadCooldownState(CompoundTag tag) {
        // Every loaded cooldown goes into the pending queue and only becomes an end tick at the
        // next setCurrentWorldTick. Previous state in all three server-side stores is dropped
        // first.
        pendingCooldowns.clear();
        cooldownEndTickByMode.clear();
        maxCooldownTicksByMode.clear();
        if (tag.m_128441_("Cooldowns")) {
            CompoundTag cooldownsTag = tag.m_128469_("Cooldowns");
            for (String key : cooldownsTag.m_128431_()) {
                if (!key.startsWith("Mode")) {
                    continue;
                }
                int modeIndex;
                try {
                    // Keys look like "Mode3", and the text after the four-letter prefix is the
                    // mode index; keys that do not parse are skipped.
                    modeIndex = Integer.parseInt(key.substring(4));
                } catch (NumberFormatException e) {
                    continue;
                }
                CompoundTag modeTag = cooldownsTag.m_128469_(key);
                int current = modeTag.m_128451_("Current");
                int max = modeTag.m_128451_("Max");
                if (current > 0 && max > 0) {
                    pendingCooldowns.add(new PendingCooldown(modeIndex, current, max));
                }
            }
        } else if (tag.m_128441_("Cooldown") || tag.m_128441_("MaxCooldown")) {
            int current = tag.m_128451_("Cooldown");
            int max = tag.m_128451_("MaxCooldown");
            if (current > 0 && max > 0) {
                pendingCooldowns.add(new PendingCooldown(1, current, max));
            }
        }
    }

    /**
     * Returns the new level if it went up, otherwise 0. Negative gains count as 0, and an int
     * overflow restores the previous experience. With no definition, level 1 plus 250 exp reaches
     * level 2 with 150 left over, short of the 200 needed for level 3, so it returns 2.
     */
    public int addExperience(int exp) {
        int oldLevel = level;
        int maxLevel = getMaxLevelForSkill();

        if(exp < 0) exp = 0;

        int oldExp = experience;
        this.experience = experience + exp;
        if(this.experience < 0) this.experience = oldExp;

        if(this.getLevel() < maxLevel || (level==maxLevel && canSkillEvolve())) {
            checkLevelUp();
        }
        // Experience is capped at the current level's requirement, so a maxed skill keeps at most
        // one level's worth and excess gains are discarded.
        if(getRequiredExperience() < experience) experience = getRequiredExperience();

        return level > oldLevel ? this.level : 0;
    }

    /**
     * Only the first multiplier above 1 is applied, checked in the order Pride, Dignity, Desire;
     * for example, 10 exp with a Pride multiplier of 1.5 gives 15 and the others are ignored. The
     * cast truncates fractions.
     */
    public int addExperience(int exp, Player player) {
        if (player != null) {
            float prideMultiplier = PrideSkill.getSkillExpMultiplier(player);
            if (prideMultiplier > 1.0f) {
                exp = (int) (exp * prideMultiplier);
            } else {
                float dignityMultiplier = DignitySkill.getSkillExpMultiplier(player);
                if (dignityMultiplier > 1.0f) {
                    exp = (int) (exp * dignityMultiplier);
                } else {

                    float desireMultiplier = DesireSkill.getDesireMultiplier(player);
                    if (desireMultiplier > 1.0f) {
                        exp = (int) (exp * desireMultiplier);
                    }
                }
            }
        }
        
        int oldLevel = this.level;
        // Snapshot taken after the multiplier but before the gain, so a cancelled pre-event can
        // roll back both the level and the experience.
        int oldExperience = this.experience;

        int newLevel = addExperience(exp);
        
        if (player != null && newLevel > 0) {

            Event preEvent =
                new KumoPreSkillLevelUpEvent(player, name, oldLevel, newLevel);
            // A cancelled pre-event undoes the whole gain, including experience that did not lead
            // to a level-up, and the method returns 0.
            if (MinecraftForge.EVENT_BUS.post(preEvent)) {

                this.level = oldLevel;
                this.experience = oldExperience;
                return 0;
            }
            
            sendLevelUpNotification(player, oldLevel, newLevel);

            Skill skillDef = this.cachedSkillDef;
            if (skillDef != null) {
                skillDef.onLevelUp(player, oldLevel, newLevel);
            }

            // Skill points are granted only when the GRANT_SKILL_POINTS_ON_SKILL_LEVEL_UP rule is
            // on, and a roll of zero adds nothing.
            if (player.m_9236_().m_46469_()
                    .m_46207_(ModGameRules.GRANT_SKILL_POINTS_ON_SKILL_LEVEL_UP)) {
                int spReward = player.m_217043_().m_188503_(51);
                if (spReward > 0) {
                    SpiderCapability.getSpiderData(player)
                        .ifPresent(spiderData -> spiderData.addSkillPoints(spReward));
                }
            }
            
            Event event =
                    new KumoSkillLevelUpEvent(player, name, oldLevel, newLevel);
            MinecraftForge.EVENT_BUS.post(event);
        }
        
        // The player data is marked dirty on every call with a player, whether or not a level was
        // gained or the event was cancelled.
        if (player != null) {
            SpiderCapability.markDirty(player);
        }
        
        return newLevel;
    }

    public int getRequiredExperience() {
        if (cachedSkillDef != null) {
            return cachedSkillDef.getExpToLevelUp(this.level);
        }

        return this.level * 100;
    }

    /**
     * Loops so that one large gain can pass several levels, subtracting each level's requirement
     * in turn and stopping at the cap.
     */
    private void checkLevelUp() {
        int expNeeded = getRequiredExperience();
        int maxLevel = getMaxLevelForSkill();

        // The requirement is read again after each level because it depends on the current level.
        while (experience >= expNeeded && level < maxLevel) {
            experience -= expNeeded;
            level++;
            expNeeded = getRequiredExperience();
        }
    }

    public boolean canSkillEvolve() {
        if(cachedSkillDef!=null) return cachedSkillDef.canEvolve();
        return false;
    }

    public void setLevel(int level) {
        this.level = Math.max(1, Math.min(level, getMaxLevelForSkill()));
    }

    public void setExperience(int experience) {
        this.experience = Math.max(0, experience);
    }

    public boolean isMaxLevel() {
        return level >= getMaxLevelForSkill();
    }

    public String getDisplayName() {
        return name + " LV" + level;
    }

    private void sendLevelUpNotification(Player player, int oldLevel, int newLevel) {

        String skillName = SkillManager.getDisplayName(name);

        Component separator = Component.m_237113_("----------------------------------------")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
        
        Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN);

        Component change = Component.m_237113_("SKILL [")
                .m_7220_(Component.m_237113_(skillName + ": LV. " + oldLevel).m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("] HAS BECOME "))
                .m_7220_(Component.m_237113_("[" + skillName + ": LV. " + newLevel + "]").m_130940_(ChatFormatting.GREEN));

        player.m_213846_(separator);
        player.m_213846_(title);
        player.m_213846_(change);
        player.m_213846_(separator);

        // Mode indexes are 1-based here, so index i is reported with the name modes.get(i - 1);
        // one message is sent for each mode that was locked at the old level and is unlocked at
        // the new one.
        if (cachedSkillDef != null && !cachedSkillDef.getModes().isEmpty()) {
            List<String> modes = cachedSkillDef.getModes();
            for (int i = 1; i <= modes.size(); i++) {

                if (!cachedSkillDef.isModeUnlocked(i, oldLevel) && 
                    cachedSkillDef.isModeUnlocked(i, newLevel)) {

                    String modeName = modes.get(i - 1);

                    Component msg = Component.m_237113_("Skill [")
                            .m_7220_(Component.m_237113_(skillName).m_130940_(ChatFormatting.YELLOW))
                            .m_7220_(Component.m_237113_("] has unlocked a new mode: "))
                                 .m_7220_(Component.m_237113_("[" + modeName + "]").m_130940_(ChatFormatting.AQUA));

                    player.m_5661_(msg, true);
                }
            }
        }
        
    }

    /**
     * Identity is the skill name alone, so two instances with different levels or cooldowns are
     * equal and hash the same in sets and maps.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        SkillInstance skill = (SkillInstance) obj;
        return name.equals(skill.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    private int getMaxLevelForSkill() {
        if (cachedSkillDef != null) {
            return cachedSkillDef.getMaxLevel();
        }

        return 10;
    }
    
    public int getSubModeIndex() {
        return subModeIndex;
    }
    
    public void setSubModeIndex(int subModeIndex) {
        this.subModeIndex = subModeIndex;
    }
}
