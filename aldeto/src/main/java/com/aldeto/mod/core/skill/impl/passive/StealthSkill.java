package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.impl.perception.PresencePerceptionSkill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;

/**
 * Stealth Skill – Makes mobs drop the player as a target.
 * <p>
 * The Stealth level shrinks the Presence Perception detection range of mobs.
 * Formula: effective_range = presence_range * (1 - stealth_level / 10); level 10 gives 0.
 * <p>
 * Mobs the player attacked recently keep targeting the player unless they are more than 40 blocks away.
 */
public class StealthSkill extends Skill {

    // ── Mob attack memory ──────────────────────────────────────────────────────
    /** Player UUID → (Mob UUID → player tick when the player attacked that mob) */
    private static final Map<UUID, Map<UUID, Long>> PLAYER_ATTACKED_MOBS = new HashMap<>();

    /** How many ticks (5 minutes) a player-attacked mob is remembered. */
    private static final long ATTACK_MEMORY_TICKS = 6000L;

    public StealthSkill() {
        super("stealth", "Stealth",
                new ResourceLocation("aldeto", "textures/gui/skills/stealth.png"),
                SkillType.PASSIVE, false, "Passive");
    }

    // ── Static query helpers ──────────────────────────────────────────────────

    /**
     * Returns the active Stealth skill level for the given player,
     * or 0 if the skill is not present or is disabled.
     */
    public static int getStealthLevel(Player player) {
        // Every guard returns 0, so callers can treat 0 as no stealth in all cases: a null player,
        // no data, no skill, or a disabled skill.
        if (player == null) return 0;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return 0;
        SkillInstance instance = data.getSkillInstance("stealth");
        if (instance == null || !instance.isEnabled()) return 0;
        return instance.getLevel();
    }

    /**
     * Returns true if the player currently has Stealth active (level > 0 and enabled).
     */
    public static boolean isStealthed(Player player) {
        return getStealthLevel(player) > 0;
    }

    /**
     * Computes the effective Presence Perception detection range for a mob that has
     * Presence Perception at {@code perceptionLevel}, against a player with Stealth at
     * {@code stealthLevel}.
     *
     * Formula: effective_range = presence_range * (1 - stealth_level / 10)
     *
     * @param perceptionLevel the mob's Presence Perception level
     * @param stealthLevel    the player's Stealth level; 0 = no stealth
     * @param targetPlayer      the player being evaluated
     * @return effective detection range in blocks
     */
    public static double getEffectivePresenceRange(int perceptionLevel, int stealthLevel, Player targetPlayer) {
        // Without stealth the mob keeps its full Presence Perception range.
        if (stealthLevel <= 0) {
            return PresencePerceptionSkill.getRange(perceptionLevel, targetPlayer);
        }
        // Full stealth (level 10): mobs cannot detect the player at all.
        // Partial stealth (levels 1-9): inversely proportional to stealth level.
        // stealth 1 → 90% of normal range, stealth 5 → 50%, stealth 9 → 10%
        if (stealthLevel >= 10) return 0.0;
        // The base range depends on the target player as well as on the perception level.
        double baseRange = PresencePerceptionSkill.getRange(perceptionLevel, targetPlayer);
        // Dividing by 10.0 keeps the fraction; integer division would give 0 for levels 1 to 9.
        // Example: a base of 20 blocks at stealth 3 gives 20 × 0.7 = 14.
        double reduction = stealthLevel / 10.0;
        return baseRange * (1.0 - reduction);
    }

    // ── Mob attack memory API ─────────────────────────────────────────────────

    /**
     * Records that {@code player} attacked {@code target} at the player's current tick count.
     */
    public static void recordPlayerAttack(Player player, LivingEntity target) {
        // Records are keyed by player UUID, then by mob UUID. A repeat attack overwrites the
        // earlier tick, so the memory window restarts from the latest hit.
        UUID playerUUID = player.m_20148_();
        Map<UUID, Long> attacked = PLAYER_ATTACKED_MOBS.computeIfAbsent(playerUUID, k -> new HashMap<>());
        // The stamp comes from the player's own f_19797_ counter, not world time, so every
        // comparison against it must use the same counter.
        attacked.put(target.m_20148_(), (long) player.f_19797_);
    }

    /**
     * Returns true if {@code mob} is still remembered as having been attacked by {@code player}
     * within the last {@link #ATTACK_MEMORY_TICKS} ticks.
     */
    public static boolean wasAttackedByPlayer(Player player, LivingEntity mob) {
        Map<UUID, Long> attacked = PLAYER_ATTACKED_MOBS.get(player.m_20148_());
        if (attacked == null) return false;
        Long lastAttackTick = attacked.get(mob.m_20148_());
        if (lastAttackTick == null) return false;
        // The window is inclusive: a hit exactly 6000 ticks ago still counts. cleanupAttackMemory
        // removes only entries older than that, so both agree on the boundary.
        long elapsed = player.f_19797_ - lastAttackTick;
        // A negative value means the player's tick counter was reset, so the record is treated as expired.
        return elapsed >= 0 && elapsed <= ATTACK_MEMORY_TICKS;
    }

    /**
     * Removes the attack record for {@code mob} against {@code player}, allowing the
     * mob to be handled by normal perception again.
     */
    private static void removeAttackRecord(Player player, LivingEntity mob) {
        Map<UUID, Long> attacked = PLAYER_ATTACKED_MOBS.get(player.m_20148_());
        if (attacked == null) return;
        attacked.remove(mob.m_20148_());
        // Dropping the empty inner map stops the outer map from keeping an entry for a player with
        // no records.
        if (attacked.isEmpty()) {
            PLAYER_ATTACKED_MOBS.remove(player.m_20148_());
        }
    }

    /**
     * Purges stale attack records older than {@link #ATTACK_MEMORY_TICKS} for {@code player}.
     * Called from {@link #onTick} to keep the map from growing unboundedly.
     */
    public static void cleanupAttackMemory(Player player) {
        Map<UUID, Long> attacked = PLAYER_ATTACKED_MOBS.get(player.m_20148_());
        if (attacked == null) return;
        // This uses the same boundary as wasAttackedByPlayer: an entry exactly ATTACK_MEMORY_TICKS
        // old survives.
        attacked.entrySet().removeIf(e -> (player.f_19797_ - e.getValue()) > ATTACK_MEMORY_TICKS
                || player.f_19797_ < e.getValue());
        if (attacked.isEmpty()) {
            PLAYER_ATTACKED_MOBS.remove(player.m_20148_());
        }
    }

    /**
     * Returns true if the given mob should completely ignore (stop targeting) the player.
     * <p>
     * A mob the player attacked recently only stops targeting once it is more than 40 blocks away.
     * Otherwise it stops if it has no Presence Perception, if the Stealth level is 10, or if
     * the player is outside its reduced Presence Perception range.
     *
     * @param mob         The mob considering the player as a target.
     * @param player        The player being considered.
     * @param stealthLevel  The player's current Stealth level (>0).
     * @return true if the mob should drop / ignore the player as a target.
     */
    public static boolean shouldMobIgnorePlayer(Mob mob, Player player, int stealthLevel) {
        // Without stealth no mob is ever told to drop the player.
        if (stealthLevel <= 0) return false;
        // This check runs before the perception checks. A recently attacked mob within 40 blocks
        // keeps its target even against level 10 stealth or with no Presence Perception.
        if (wasAttackedByPlayer(player, mob)) {
            // A mob the player attacked keeps its target while the player is close.
            double distance = mob.m_20270_(player);
            // The 40-block release does not depend on the stealth level. Removing the record makes
            // later checks fall through to normal perception.
            if (distance > 40.0) {
                removeAttackRecord(player, mob);
                // Return true to clear the target
                return true;
            } else {
                // Return false so target isn't forcefully cleared if they're close
                return false;
            }
        }

        int mobPres = getMobPresenceLevel(mob);
        // A mob with no Presence Perception always drops a stealthed player it was not recently
        // attacked by. That includes every mob that is not a AldetoMob.
        if (mobPres <= 0) return true;
        // Level 10 stealth = complete invisibility: mob never detects the player.
        if (stealthLevel >= 10) return true;
        // Example: a perception range of 16 at stealth 5 gives 8, so the mob drops the player once
        // it is more than 8 blocks away.
        double effectiveRange = getEffectivePresenceRange(mobPres, stealthLevel, player);
        double distance = mob.m_20270_(player);
        return distance > effectiveRange;
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    private static int getMobPresenceLevel(Mob mob) {
        // Mobs that are not AldetoMob, and AldetoMobs without the presence_perception key,
        // count as level 0.
        if (mob instanceof AldetoMob kumoMob) {
            return kumoMob.getMobSkills().getOrDefault("presence_perception", 0);
        }
        return 0;
    }

    /**
     * Cleans up attack-memory records for a player when they log out,
     * preventing stale data from accumulating.
     */
    public static void onPlayerLeave(UUID uuid) {
        // This drops every attack record for that player at once, unlike removeAttackRecord.
        PLAYER_ATTACKED_MOBS.remove(uuid);
    }

    // ── Skill interface ───────────────────────────────────────────────────────

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("stealth");
            // The f_46443_ check sits inside the lambda, so the data lookup runs either way but
            // nothing changes unless the check passes.
            if (instance != null && instance.isEnabled() && !player.m_9236_().f_46443_) {
                // Consume MP: each level consumes 1 point per second
                if (player.m_9236_().m_46467_() % 20 == 0) {
                    // The cost scales with level: stealth 5 takes 5 MP per 20-tick firing. On
                    // failure the skill is disabled without calling onToggle. The return skips
                    // EXP, memory cleanup and target scanning for that tick.
                    int mpCost = level;
                    if (!data.consumeMP(mpCost)) {
                        instance.setEnabled(false);
                        return;
                    }

                    // Award EXP when toggled on (diminishing returns)
                    float baseGain = getBaseGain();
                    // This is the same diminishing EXP as Silence: level 5 gives 3 / 1.5 = 2 per
                    // second.
                    float levelFactor = 1f / (1f + level * 0.1f);
                    instance.addExperience((int)(baseGain * levelFactor), player);

                    // Periodically purge expired attack-memory entries
                    cleanupAttackMemory(player);
                }

                // Dynamic target scanning
                if (player.f_19797_ % 10 == 0) {
                    // This runs on the player's tick counter, while the MP gate uses world time,
                    // so the two schedules are not aligned.
                    handleMobTargeting(player, level);
                }
            }
        });
    }

    /**
     * The target is always cleared through m_6710_. f_26372_ and f_26326_ are erased only when the
     * brain currently holds f_26372_.
     */
    public static void clearMobTargetSafely(Mob mob) {
        mob.m_6710_(null);
        // Reset combat flag
        mob.m_21561_(false);

        // Clear brain memories only when an attack target is present
        if (mob.m_6274_() != null) {
            Brain<?> brain = mob.m_6274_();
            if (brain.m_21874_(MemoryModuleType.f_26372_)) {
                brain.m_21936_(MemoryModuleType.f_26372_);
                brain.m_21936_(MemoryModuleType.f_26326_);
            }
        }
    }

    /**
     * Only mobs inside a box reaching 32 blocks along each axis, whose current target is this
     * player, are examined. Mobs targeting others are left alone.
     */
    private void handleMobTargeting(Player player, int stealthLevel) {
        double scanRange = 32.0;
        player.m_9236_().m_6443_(
                Mob.class,
                player.m_20191_().m_82400_(scanRange),
                mob -> mob.m_5448_() == player
        ).forEach(mob -> {
            // stealthLevel is the level passed into onTick, not a fresh getStealthLevel lookup.
            if (shouldMobIgnorePlayer(mob, player, stealthLevel)) {
                clearMobTargetSafely(mob);
            }
        });
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public float getBaseGain() {
        return 3.0f;
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public int getMpCost() {
        // MP drain handled per-level in onTick (1 MP per level per second).
        return 0;
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public String getDescription() {
        return "Step into the spaces between shadows — become the void where others expect form. " +
               "Your presence fades from the perception of creatures around you, slipping through their " +
               "awareness like water through fingers. At its highest mastery, you become truly unseen " +
               "by those who rely on sensing life itself.";
    }

    @Override
    public float getBaseExp() {
        return 40.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.3f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.5f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of("Naturally learned by evolving:", "Evolve to Zoa Ele or Ede Saine", "(Grants Stealth Lv. 1)");
    }
}
