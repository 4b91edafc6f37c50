package com.aldeto.mod.core.skill.impl.perception;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Thought Super-Acceleration - Active Skill (Perception Chain)
 *
 * Acts as a shield against incoming attacks (within the level-based dodge window).
 * If the player dodges during the window, the skill gains EXP based on level.
 * If the window expires without a dodge, they gain less EXP.
 *
 * During the effective time, the player also gains thinking speed bonus,
 * reducing magic casting times.
 */
public class ThoughtSuperAccelerationSkill extends Skill {

    // Track activation time for each player (for dodge window)
    private static final Map<UUID, Long> SKILL_ACTIVATION_TIME = new HashMap<>();

    // Track if they've dodged during the window
    private static final Map<UUID, Boolean> DODGE_SUCCESSFUL = new HashMap<>();

    // Dodge window: 1s at level 1 up to 2s at level 10
    // Formula: 20 + (level - 1) * 2.22 ticks (rounds to ~40 at level 10)
    private static final double DODGE_WINDOW_BASE = 20.0;
    /**
     * Window per level, truncated to whole ticks: level 1 = 20, level 5 = 20 + 4 × 2.22 = 28.88 →
     * 28, level 10 = 20 + 9 × 2.22 = 39.98 → 39.
     */
    private static final double DODGE_WINDOW_PER_LEVEL = 2.22;

    // Thinking speed bonus while active
    // Formula: castingTime * (1 - (thinkingSpeed - 1) * 0.03)
    // At +8 thinkingSpeed: 24% reduction in casting time
    private static final int THINKING_SPEED_BONUS = 8;

    public ThoughtSuperAccelerationSkill() {
        super("thought_super_acceleration", "Thought Super-Acceleration",
                new ResourceLocation("aldeto", "textures/gui/skills/thought_super_acceleration.png"),
                SkillType.ACTIVE, false, "Perception");
    }

    /**
     * Get the dodge window duration in ticks based on skill level.
     * Level 1: ~20 ticks (1 second), Level 10: ~40 ticks (2 seconds)
     */
    public static int getDodgeWindowTicks(int level) {
        // Levels of 0 or below are treated as level 1, so the window is never shorter than 20
        // ticks.
        int clampedLevel = Math.max(1, level);
        // The int cast drops the fraction rather than rounding it.
        return (int)(DODGE_WINDOW_BASE + (clampedLevel - 1) * DODGE_WINDOW_PER_LEVEL);
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        if (player.m_9236_().f_46443_) return true;
        // When player.m_9236_().f_46443_ is set, this returns true before any state or bonus is
        // recorded; a null instance fails without touching state.
        if (instance == null) return false;

        int level = instance.getLevel();
        UUID playerId = player.m_20148_();

        // Record activation time for dodge window
        SKILL_ACTIVATION_TIME.put(playerId, (long) player.f_19797_);
        // Resets any dodge flag left from an earlier activation, so onTick judges only this
        // activation.
        DODGE_SUCCESSFUL.put(playerId, false);

        // Add thinking speed bonus while active
        SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
            spiderData.addThinkingSpeedBonus(THINKING_SPEED_BONUS);
        });

        // This window is only for the message; onTick recomputes it from the level it is given.
        int dodgeWindow = getDodgeWindowTicks(level);

        if (player instanceof ServerPlayer sp) {
            // Shown in seconds at 20 ticks each: 20 ticks → "1.0s", 39 ticks → "1.95s".
            sp.m_5661_(Component.m_237113_("§d[Thought Super-Acceleration] §fDodge window: §e" +
                    (dodgeWindow / 20.0) + "s"), true);
        }

        return true; // Always successful
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        UUID playerId = player.m_20148_();
        // The two maps are static and keyed by player UUID, so one entry per player is shared by
        // every instance of this skill.
        Long activationTick = SKILL_ACTIVATION_TIME.get(playerId);

        // A missing entry means the player never activated, or cleanup already ran for this
        // activation.
        if (activationTick == null) return; // Not currently active

        int currentTick = player.f_19797_;
        // Expiry uses >= while hasActiveDodgeWindow uses <, so both agree that the tick where
        // elapsed equals the window is already outside it.
        int dodgeWindow = getDodgeWindowTicks(level);

        // Check if dodge window has expired
        if (currentTick - (long)activationTick < 0 || currentTick - (long)activationTick >= dodgeWindow) {
            // No dodge during window - award less EXP and remove thinking speed
            Boolean dodgeSuccess = DODGE_SUCCESSFUL.get(playerId);

            // A missing flag counts as no dodge.
            if (dodgeSuccess == null || !dodgeSuccess) {
                // Failed to dodge - award EXP based on level
                awardTimeoutExp(player, level);
            }

            // Clear the state and thinking speed
            cleanupPlayerState(player, playerId);
        }
    }

    /**
     * Called when player successfully dodges an attack during the window.
     */
    public static void onDodgeSuccess(Player player, int skillLevel) {
        UUID playerId = player.m_20148_();
        // This method does not check the window itself; hasActiveDodgeWindow answers that.
        DODGE_SUCCESSFUL.put(playerId, true);

        // Award EXP for successful dodge
        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance("thought_super_acceleration");
        if (instance != null) {
            float baseGain = 5.0f; // Base EXP for successful dodge

            // Ruler of Pride Title Bonus: +10% EXP gain
            if (data.hasTitle("Ruler of Pride")) {
                baseGain *= 1.10f;
            }

            // The factor uses the full level, not level - 1, so level 1 already scales by 1/1.1 ≈
            // 0.909. Level 1: 5 × 0.909 ≈ 4.5 → 4 EXP. Level 10: 5 × 0.5 = 2.5 → 2 EXP.
            float levelFactor = 1.0f / (1.0f + skillLevel * 0.10f);
            int exp = (int)(baseGain * levelFactor);
            instance.addExperience(exp, player);

            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237113_("§a[Thought Super-Acceleration] §fDodge successful! §e+" +
                        exp + " EXP"), true);
            }
        }

        // Clear the active state and thinking speed
        cleanupPlayerState(player, playerId);
    }

    /**
     * Runs only from onTick after expiry, and only when no dodge was recorded.
     */
    private void awardTimeoutExp(Player player, int level) {
        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance("thought_super_acceleration");
        if (instance != null) {
            float baseGain = 2.0f; // Base EXP for timeout (less than dodge)

            // Ruler of Pride Title Bonus: +10% EXP gain
            if (data.hasTitle("Ruler of Pride")) {
                baseGain *= 1.10f;
            }

            float levelFactor = 1.0f / (1.0f + level * 0.10f);
            // Level 1: 2 × 0.909 × 0.3 ≈ 0.55, rounded up to 1.
            int exp = (int) Math.ceil(baseGain * levelFactor * 0.3f); // Further penalty for not reacting
            instance.addExperience(exp, player);

            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237113_("§7[Thought Super-Acceleration] §fWindow expired. §e+" +
                        exp + " EXP"), true);
            }
        }
    }

    /**
     * Both maps are cleared together, so later ticks find no activation and award nothing twice.
     * The bonus removed is the same constant that completeExecution added.
     */
    private static void cleanupPlayerState(Player player, UUID playerId) {
        SKILL_ACTIVATION_TIME.remove(playerId);
        DODGE_SUCCESSFUL.remove(playerId);

        // Remove thinking speed bonus
        SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
            spiderData.clearThinkingSpeedBonus(THINKING_SPEED_BONUS);
        });
    }

    /**
     * Check if player is currently in a dodge window.
     */
    public static boolean hasActiveDodgeWindow(Player player) {
        UUID playerId = player.m_20148_();
        Long activationTick = SKILL_ACTIVATION_TIME.get(playerId);

        if (activationTick == null) return false;

        // Check if skill is still present and window hasn't expired
        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null) return false;

        SkillInstance instance = data.getSkillInstance("thought_super_acceleration");
        // Returns false if the skill instance is gone, even when an activation entry remains.
        if (instance == null) return false;

        int dodgeWindow = getDodgeWindowTicks(instance.getLevel());
        int currentTick = player.f_19797_;

        return (currentTick - (long)activationTick) >= 0 && (currentTick - (long)activationTick) < dodgeWindow;
    }

    /**
     * Get remaining dodge window time in ticks.
     */
    public static int getRemainingDodgeWindow(Player player) {
        UUID playerId = player.m_20148_();
        Long activationTick = SKILL_ACTIVATION_TIME.get(playerId);

        if (activationTick == null) return 0;

        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null) return 0;

        SkillInstance instance = data.getSkillInstance("thought_super_acceleration");
        if (instance == null) return 0;

        int dodgeWindow = getDodgeWindowTicks(instance.getLevel());
        // The activation tick was stored from an int, so narrowing it back loses nothing.
        int elapsed = player.f_19797_ - (int)(long)activationTick;

        // Clamped at 0 for the ticks between expiry and the onTick that clears the entry.
        return Math.max(0, dodgeWindow - elapsed);
    }

    @Override
    public int getCooldown(int level) {
        return 200; // 10 second cooldown
    }

    @Override
    public int getMpCost() {
        return 8;
    }

    @Override
    public int getBaseCost() { return -1; }

    @Override
    public float getBaseGain() {
        return 5.0f;
    }

    @Override
    public float getBaseExp() {
        return 60.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.45f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.20f;
    }

    @Override
    public float getTypeModifier() {
        return 1.10f;
    }

    @Override
    public int getMaxLevel() { return 10; }

    @Override
    public String getDescription() {
        return "The pinnacle of mental acceleration. Your thoughts move at extraordinary speeds, " +
                "creating an expansive window where you can predict and dodge incoming attacks " +
                "with superhuman reflexes. The extreme mental state grants even greater reduction " +
                "in magic casting time.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Active Effect: Creates a larger dodge window against incoming damage",
                "  • Dodge window: 1s at Lv1, scales to 2s at Lv10",
                "  • Formula: 20 + (level - 1) × 2.22 ticks (40 ticks max)",
                "",
                "Passive Bonus (while active):",
                "  • Thinking Speed Bonus: +8 (24% casting time reduction)",
                "  • Formula: castingTime × (1 - (thinkingSpeed - 1) × 0.03)",
                "",
                "EXP Sources:",
                "  • Successful dodge: baseGain = 5, levelFactor = 1 / (1 + level × 0.1)",
                "  • Window timeout: baseGain = 2, same factor, × 0.3 penalty",
                "  • Title Bonus: +10% EXP (Ruler of Pride)",
                "",
                "Cooldown: 10 seconds (200 ticks)",
                "MP Cost: 8 per activation",
                "Note: Final tier - cannot evolve further"
        );
    }
}
