package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Threadsmanship - Passive skill
 *
 * Passive:
 * - +2% thread skill damage per level
 * - Increases damage of all thread-based skills:
 *   - Spider: Thread Shoot, Spider Web Trap, etc.
 *
 * Natural Learning:
 * - Unlocks on its own after dealing 100 thread skill damage
 *
 * Evolution:
 * - Evolves into Thread Genius at Lv10 with full EXP
 *
 * EXP gain: about 1 per 10 thread skill damage dealt, reduced at higher levels
 * Cooldown: None (passive)
 */
public class ThreadsmanshipSkill extends Skill {

    /**
     * Level 10 gives 1.20x damage.
     */
    public static final float THREAD_DAMAGE_BONUS_PER_LEVEL = 0.02f; // +2% per level
    public static final int NATURAL_LEARNING_THRESHOLD = 100;

    public ThreadsmanshipSkill() {
        super("threadsmanship", "Threadsmanship",
              new ResourceLocation("aldeto", "textures/gui/skills/threadsmanship.png"),
              SkillType.PASSIVE, true, "Passive");
    }

    @Override
    public int getCooldown(int level) {
        return 0; // Passive skill
    }

    @Override
    public float getBaseGain() { return 1.0f; }

    @Override
    public int getBaseCost() {
        return 150;
    }

    @Override
    public void onTick(Player player, int level, int mode) {
        if (player.m_9236_().f_46443_) return;

        // Check for evolution: Lv10 + full EXP -> evolve to Thread Genius
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("threadsmanship");
            // A disabled Threadsmanship never evolves, so the enabled state copied in evolve is
            // always true on this path.
            if (instance == null || !instance.isEnabled()) return;

            // All of max level, EXP at or above the requirement, and canSkillEvolve must hold. If
            // any one fails, nothing changes and the check repeats on the next tick.
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                if (instance.canSkillEvolve()) {
                    evolve(player, data, instance);
                }
            }
        });
    }

    /**
     * Evolves Threadsmanship into Thread Genius.
     */
    private void evolve(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        // Read before removeSkill so the toggle state can be copied onto the new Thread Genius
        // instance.
        boolean wasEnabled = oldInstance.isEnabled();

        // Remove Threadsmanship and add Thread Genius
        data.removeSkill("threadsmanship");
        // The new skill starts at level 1, and the old instance is gone. From here
        // applyThreadDamageBonus in this class finds nothing and returns baseDamage.
        data.addSkill("thread_genius", 1);

        SkillInstance newInstance = data.getSkillInstance("thread_genius");
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // Send evolution message to player
        if (player instanceof ServerPlayer serverPlayer) {
            // Built once and sent as both the top and bottom line of the message.
            Component border = Component.m_237113_("----------------------------------------")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

            serverPlayer.m_213846_(border);
            serverPlayer.m_213846_(Component.m_237113_("SKILL PROFICIENCY REACHED.")
                .m_130940_(ChatFormatting.GREEN));
            serverPlayer.m_213846_(
                Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Threadsmanship: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Thread Genius: LV. 1]").m_130940_(ChatFormatting.GREEN))
            );
            serverPlayer.m_213846_(border);

            // Reached only in the ServerPlayer branch, after the skill swap and the messages.
            SpiderCapability.markDirty(serverPlayer);
        }
    }

    @Override
    public String getDescription() {
        return "The art of mastering thread combat — through practice, your thread attacks " +
               "grow more devastating. Each strike with your threads becomes more precise and powerful, " +
               "increasing the damage dealt by all thread-based skills.";
    }

    @Override
    public float getBaseExp() {
        return 30.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.5f;
    }

    @Override
    public float getDifficultyModifier() {
        return 0.7f;
    }

    @Override
    public float getTypeModifier() {
        return 1.0f;
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Naturally learned through combat:",
            "Deal " + NATURAL_LEARNING_THRESHOLD + " thread skill damage"
        );
    }

    /**
     * Gets the thread damage multiplier based on Threadsmanship level.
     * This should be called by skills that deal thread-based damage.
     * @param level The Threadsmanship level
     * @return The damage multiplier (1.0 = 100%)
     */
    public static float getThreadDamageMultiplier(int level) {
        // Level 0 gives 1.0 and level 10 gives 1.20, with no clamp.
        return 1.0f + (THREAD_DAMAGE_BONUS_PER_LEVEL * level);
    }

    /**
     * Checks if the player has Threadsmanship and applies the damage bonus.
     * @param player The player dealing damage
     * @param baseDamage The base damage before bonus
     * @return The damage after applying Threadsmanship bonus
     */
    public static float applyThreadDamageBonus(Player player, float baseDamage) {
        if (player == null) return baseDamage;

        return SpiderCapability.getSpiderData(player)
            .map(data -> {
                // Only Threadsmanship is read here. Thread Genius is ignored, unlike in
                // ThreadGeniusSkill.applyThreadDamageBonus.
                SkillInstance instance = data.getSkillInstance("threadsmanship");
                if (instance == null || !instance.isEnabled() || instance.getLevel() <= 0) {
                    return baseDamage;
                }
                return baseDamage * getThreadDamageMultiplier(instance.getLevel());
            })
            .orElse(baseDamage);
    }

    /**
     * Awards EXP based on thread skill damage dealt, to Thread Genius if it is
     * active and otherwise to Threadsmanship. When neither skill is owned, the
     * damage accumulates toward natural learning of Threadsmanship.
     * @param player The player who dealt damage
     * @param data The player's spider data
     * @param damageDealt The amount of thread damage dealt
     */
    public static void awardThreadDamageExp(Player player, PlayerSpiderData data, float damageDealt) {
        if (player == null || player.m_9236_().f_46443_) return;

        int totalBefore = data.getThreadsmanshipDamageDealt();
        // The cast truncates each hit, so 9.7 damage adds 9 and a hit under 1 adds nothing. The
        // total grows on every call, even after a skill is owned.
        int newTotal = totalBefore + (int) damageDealt;
        data.setThreadsmanshipDamageDealt(newTotal);

        // Counting happens first, so the hit that reaches 100 unlocks the skill but gives no EXP
        // in the same call.
        if (!data.hasSkill("threadsmanship") && !data.hasSkill("thread_genius")) {
            // Not unlocked yet — accumulate for natural learning.
            data.tryGrantNaturalSkill("threadsmanship", NATURAL_LEARNING_THRESHOLD, newTotal);
            return;
        }

        // Thread Genius is preferred. If it is missing, disabled or level 0, EXP goes to
        // Threadsmanship, and if that also fails, no EXP is given.
        SkillInstance instance = data.getSkillInstance("thread_genius");
        if (instance == null || !instance.isEnabled() || instance.getLevel() <= 0) {
            instance = data.getSkillInstance("threadsmanship");
        }
        if (instance == null || !instance.isEnabled() || instance.getLevel() <= 0) {
            return;
        }

        // Each level above 1 adds 0.12, so Lv1 gives 1.0 and Lv10 gives 2.08.
        float levelFactor = 1.0f + (instance.getLevel() - 1) * 0.12f;
        // Clamped to 1..50 per call. For example, 100 damage gives 10 EXP at Lv1 and round(4.81) =
        // 5 at Lv10. 3 damage still gives 1, and 600 damage at Lv1 is capped at 50.
        int expGain = Math.min(50, Math.max(1, Math.round(damageDealt / 10.0f / levelFactor)));
        instance.addExperience(expGain, player);
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: +2% thread skill damage per level",
            "  Lv1 = 1.02x damage, Lv10 = 1.20x damage",
            "",
            "Affects all thread-based skill damage",
            "  (Spider Thread Shoot, Spider Web Trap, etc.)",
            "",
            "Natural Learning:",
            "  - Learn automatically after dealing 100 thread damage",
            "",
            "Evolution:",
            "  - Evolves into Thread Genius at Lv10 with full EXP",
            "",
            "EXP Sources:",
            "  • Deal thread skill damage: 1 EXP"
        );
    }

    @Override
    public List<String> getEvolutionChain() {
        // Matches the id that evolve adds in place of this skill.
        return List.of("thread_genius");
    }
}
