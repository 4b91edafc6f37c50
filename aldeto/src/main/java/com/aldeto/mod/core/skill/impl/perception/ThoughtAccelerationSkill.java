/*
 * Implements an active skill that opens a short dodge window, temporarily raises thinking speed,
 * and grants experience for either a dodge or a window timeout. Once fully levelled, it replaces
 * itself with the next-tier skill. completeExecution records the activation in two static maps
 * keyed by player UUID and adds the bonus. Later, either onTick ends the window on expiry with a
 * reduced award, or onDodgeSuccess, invoked from outside this class, has already cleared it. Both
 * paths finish in cleanupPlayerState, and the public window queries read the same maps, which
 * every instance of the class shares.
 */
package com.aldeto.mod.core.skill.impl.perception;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class ThoughtAccelerationSkill extends Skill {
    // ========== STATIC TRACKING MAPS ==========
    private static final Map<UUID, Long> SKILL_ACTIVATION_TIME = new HashMap<>();
    /**
     * Paired with SKILL_ACTIVATION_TIME: both are filled in completeExecution and emptied together
     * in cleanupPlayerState. At expiry, a missing or false flag here means the window ended in a
     * timeout.
     */
    private static final Map<UUID, Boolean> DODGE_SUCCESSFUL = new HashMap<>();

    // ========== CONFIGURATION ==========
    // Window: 6-20 ticks (0.3-1.0 seconds)
    private static final double DODGE_WINDOW_BASE = 6.0;
    /**
     * Nine steps of 1.56 add 14.04 ticks, so level 10 gives 20.04, which getDodgeWindowTicks
     * truncates to 20.
     */
    private static final double DODGE_WINDOW_PER_LEVEL = 1.56;
    /**
     * The same amount is added on activation and passed to clearThinkingSpeedBonus on cleanup.
     */
    private static final int THINKING_SPEED_BONUS = 4;
    /**
     * Id of the skill that onTick evolves this one into; getEvolutionChain also returns it.
     */
    private static final String NEXT_TIER_ID = "thought_super_acceleration";

    public ThoughtAccelerationSkill() {
        super("thought_acceleration", "Thought Acceleration",
                new ResourceLocation("aldeto", "textures/gui/skills/thought_acceleration.png"),
                SkillType.ACTIVE,
                true,
                "Perception"
        );
    }

    // ========== DODGE WINDOW CALCULATION ==========
    /**
     * Get dodge window duration in ticks based on skill level
     * Level 1: 6 ticks (0.3s)
     * Level 10: 20 ticks (1.0s)
     */
    public static int getDodgeWindowTicks(int level) {
        // The cast truncates, so level 5 gives 6 + 4 × 1.56 = 12.24, or 12 ticks. Levels below 1
        // clamp to 6 ticks, and levels above 10 keep growing.
        return (int)(DODGE_WINDOW_BASE + (Math.max(1, level) - 1) * DODGE_WINDOW_PER_LEVEL);
    }

    // ========== EXECUTION LOGIC ==========
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // When f_46443_ is set, this returns success without starting a window, so activation
        // state is recorded only on the other side.
        if (player.m_9236_().f_46443_) return true;
        if (instance == null) return false;

        int level = instance.getLevel();

        // Start tracking
        UUID playerId = player.m_20148_();
        // Stores f_19797_ as the window start, which onTick and the window queries measure elapsed
        // ticks against. A second activation overwrites the start and resets the dodge flag.
        SKILL_ACTIVATION_TIME.put(playerId, (long) player.f_19797_);
        DODGE_SUCCESSFUL.put(playerId, false);

        // Apply +4 Thinking Speed bonus for duration
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // The bonus stays in place until cleanupPlayerState clears it, on a dodge or at the
            // end of the window.
            data.addThinkingSpeedBonus(THINKING_SPEED_BONUS);
        });

        int dodgeWindow = getDodgeWindowTicks(level);
        if (player instanceof ServerPlayer sp) {
            // Converts the window to seconds, so a 12-tick window prints 0.6s.
            sp.m_5661_(Component.m_237113_("§d[Thought Acceleration] §fDodge window: §e" + (dodgeWindow / 20.0) + "s"), true);
        }

        return true;
    }

    /**
     * Called every tick to check for window expiration
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Both the evolution check and the window tracking are skipped when f_46443_ is set,
        // matching the early return in completeExecution.
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance(getId());

            // This return only leaves the lambda, so a missing or disabled instance skips
            // evolution while the window tracking below still runs.
            if (instance == null || !instance.isEnabled()) return;

            // Check if level cap is reached and skill is maxed
            if (level >= this.getMaxLevel() && instance.getExperience() >= instance.getRequiredExperience() && instance.canSkillEvolve() && !data.hasSkill(NEXT_TIER_ID)) {
                // Evolution needs the passed level to be at least getMaxLevel (10), experience at
                // the requirement, canSkillEvolve to be true and the next tier not yet owned. The
                // last check keeps the next tier from being added twice.
                boolean wasEnabled = instance.isEnabled();
                data.removeSkill(this.getId());
                // The old entry is removed before the next tier is added at level 1.
                data.addSkill(NEXT_TIER_ID, 1);

                // Transfer the enabled state
                SkillInstance nextInst = data.getSkillInstance(NEXT_TIER_ID);
                if (nextInst != null) {
                    // Carries the enabled flag over, so the evolved skill is on if this one was.
                    nextInst.setEnabled(wasEnabled);
                }

                if (player instanceof ServerPlayer sp) {
                    // Server-only follow-up: removes the old id through PlayerEventHandler, prints
                    // the four-line evolution notice and then flags the capability data.
                    PlayerEventHandler.removeSkillFromCapability(sp, this.getId());
                    String oldName = SkillManager.getDisplayName(this.getId()).toUpperCase();
                    String newName = SkillManager.getDisplayName(NEXT_TIER_ID).toUpperCase();

                    Component separator = Component.m_237113_("----------------------------------------")
                            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

                    Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                            .m_130940_(ChatFormatting.GREEN);

                    Component change = Component.m_237113_("SKILL [")
                            .m_7220_(Component.m_237113_(oldName + ": LV. " + level).m_130940_(ChatFormatting.YELLOW))
                            .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                            .m_7220_(Component.m_237113_("[" + newName + ": LV. 1]").m_130940_(ChatFormatting.GREEN));

                    sp.m_213846_(separator);
                    sp.m_213846_(title);
                    sp.m_213846_(change);
                    sp.m_213846_(separator);

                    SpiderCapability.markDirty(sp);
                }
            }
        });

        // Active window tracker
        UUID playerId = player.m_20148_();
        Long activationTick = SKILL_ACTIVATION_TIME.get(playerId);

        // A missing start means no window is open: the skill was never activated, or
        // onDodgeSuccess or an earlier expiry already cleaned up.
        if (activationTick == null) return;  // Not in a window

        int currentTick = player.f_19797_;
        int dodgeWindow = getDodgeWindowTicks(level);
        // Uses onTick's level argument, whereas the window queries use the stored instance level.
        // If f_19797_ has dropped below the stored start, elapsed is negative and the window
        // counts as expired too.
        int elapsed = currentTick - activationTick.intValue();

        // Check if window has expired
        if (elapsed < 0 || elapsed >= dodgeWindow) {
            // Window expired - check if dodge was successful
            Boolean dodgeSuccess = DODGE_SUCCESSFUL.get(playerId);

            // Only a missing or false flag earns timeout EXP; a true flag just leads to cleanup.
            if (dodgeSuccess == null || !dodgeSuccess) {
                // Timeout - award reduced EXP
                awardTimeoutExp(player, level);
            }

            // Clean up tracking
            cleanupPlayerState(player, playerId);
        }
    }

    /**
     * Called when player successfully dodges
     */
    public static void onDodgeSuccess(Player player, int skillLevel) {
        UUID playerId = player.m_20148_();
        // The flag is set to true, but the cleanup at the end of this method removes it again, so
        // the next onTick finds no window and gives no timeout EXP.
        DODGE_SUCCESSFUL.put(playerId, true);

        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        // Without spider data this returns before cleanup, leaving the window to expire in onTick,
        // where the true flag suppresses the timeout award.
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance("thought_acceleration");
        if (instance != null) {
            float baseGain = 5.0f;  // Higher reward for successful dodge
            if (data.hasTitle("Ruler of Pride")) {
                baseGain *= 1.1f;
            }
            float levelFactor = 1.0f / (1.0f + (skillLevel * 0.1f));
            // Truncated to int: level 1 gives 5 / 1.1 ≈ 4.55, so 4 EXP; level 10 gives 2.5, so 2.
            int exp = (int)(baseGain * levelFactor);
            instance.addExperience(exp, player);

            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(
                        Component.m_237113_("§a[Thought Acceleration] §fDodge successful! §e+" + exp + " EXP"),
                        true
                );
            }
        }

        cleanupPlayerState(player, playerId);
    }

    // ========== PRIVATE HELPERS ==========

    /**
     * Award EXP for window timeout (without successful dodge)
     */
    private void awardTimeoutExp(Player player, int level) {
        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance("thought_acceleration");
        if (instance != null) {
            float baseGain = 2.0f;  // Lower reward for timeout
            if (data.hasTitle("Ruler of Pride")) {
                baseGain *= 1.1f;
            }
            float levelFactor = 1.0f / (1.0f + (level * 0.1f));
            // The 0.3 factor applies after the title bonus and the level factor, and the whole
            // product is rounded up.
            int exp = (int) Math.ceil(baseGain * levelFactor * 0.3f);  // 30% of normal
            // Because of the ceiling, any positive product gives at least 1. Level 1 gives 2 × (1
            // / 1.1) × 0.3 ≈ 0.55, rounded up to 1, and level 10 gives exactly 0.3, also 1.
            instance.addExperience(exp, player);

            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(
                        Component.m_237113_("§7[Thought Acceleration] §fWindow expired. §e+" + exp + " EXP"),
                        true
                );
            }
        }
    }

    /**
     * Clean up tracking state and remove buff
     */
    private static void cleanupPlayerState(Player player, UUID playerId) {
        // Static, so both the static onDodgeSuccess and the timeout path in onTick can call it.
        SKILL_ACTIVATION_TIME.remove(playerId);
        DODGE_SUCCESSFUL.remove(playerId);

        // Remove Thinking Speed bonus after duration
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // Passes the same constant that completeExecution added, so the two calls stay
            // symmetric.
            data.clearThinkingSpeedBonus(THINKING_SPEED_BONUS);
        });
    }

    /**
     * Check if player currently has an active dodge window
     */
    public static boolean hasActiveDodgeWindow(Player player) {
        UUID playerId = player.m_20148_();
        Long activationTick = SKILL_ACTIVATION_TIME.get(playerId);

        if (activationTick == null) return false;

        // Get level to calculate window
        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null) return false;

        SkillInstance instance = data.getSkillInstance("thought_acceleration");
        if (instance == null) return false;

        int dodgeWindow = getDodgeWindowTicks(instance.getLevel());
        int elapsed = player.f_19797_ - activationTick.intValue();

        // True only while 0 ≤ elapsed < window. With a 12-tick window, elapsed 11 is inside and 12
        // is outside, matching onTick's expiry test.
        return elapsed >= 0 && elapsed < dodgeWindow;
    }

    /**
     * Get remaining dodge window in ticks
     */
    public static int getRemainingDodgeWindow(Player player) {
        UUID playerId = player.m_20148_();
        Long activationTick = SKILL_ACTIVATION_TIME.get(playerId);

        if (activationTick == null) return 0;

        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null) return 0;

        SkillInstance instance = data.getSkillInstance("thought_acceleration");
        if (instance == null) return 0;

        int dodgeWindow = getDodgeWindowTicks(instance.getLevel());
        int elapsed = player.f_19797_ - activationTick.intValue();

        // Clamped to 0 once the window has run out; for example, a 12-tick window with 5 ticks
        // elapsed leaves 7.
        return Math.max(0, dodgeWindow - elapsed);
    }

    // ========== ABSTRACT METHOD OVERRIDES ==========

    @Override
    public int getCooldown(int level) {
        return 200;  // 10 seconds
    }

    @Override
    public int getMpCost() {
        return 5;
    }

    @Override
    public int getBaseCost() {
        return 150;
    }

    @Override
    public float getBaseGain() {
        return 5.0f;
    }

    @Override
    public float getBaseExp() {
        return 50.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.4f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.1f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }

    @Override
    public int getMaxLevel() {
        // onTick's evolution check compares the tick level against this value.
        return 10;
    }

    @Override
    public String getDescription() {
        return "Your thoughts accelerate beyond normal limits. When activated, this skill creates a window where your enhanced reflexes allow you to dodge incoming attacks. Additionally, the heightened mental state reduces the time required to cast magic spells.";
    }

    @Override
    public List<String> getEvolutionChain() {
        // Lists the same id that onTick evolves into.
        return List.of(NEXT_TIER_ID);
    }

    @Override
    public List<String> getBehavior() {
        // The tooltip restates the formulas in getDodgeWindowTicks, onDodgeSuccess and
        // awardTimeoutExp, so it has to be updated by hand whenever they change.
        return List.of(
                "Active Effect: Creates a dodge window against incoming damage",
                "  • Dodge window: 0.3s at Lv1, scales to 1s at Lv10",
                "  • Formula: 6 + (level - 1) × 1.56 ticks (20 ticks max)",
                "",
                "Passive Bonus (while active):",
                "  • Thinking Speed Bonus: +4 (12% casting time reduction)",
                "  • Formula: castingTime × (1 - (thinkingSpeed - 1) × 0.03)",
                "",
                "EXP Sources:",
                "  • Successful dodge: baseGain = 5, levelFactor = 1 / (1 + level × 0.1)",
                "  • Window timeout: baseGain = 2, same factor, × 0.3 penalty",
                "  • Title Bonus: +10% EXP (Ruler of Pride)",
                "",
                "Evolution: At Lv10 with full EXP, auto-evolves to Thought Super-Acceleration",
                "",
                "Cooldown: 10 seconds (200 ticks)",
                "MP Cost: 5 per activation"
        );
    }
}
