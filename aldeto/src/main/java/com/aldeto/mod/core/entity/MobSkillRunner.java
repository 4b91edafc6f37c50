package com.aldeto.mod.core.entity;

import com.aldeto.mod.core.logic.MagicTraceManager;

import java.util.Map;

/**
 * Centralized gate for skill activation based on capability level.
 */
public final class MobSkillRunner {

    private MobSkillRunner() {}

    public static boolean hasSkill(AldetoMob mob, String skillId) {
        return getSkillLevel(mob, skillId) > 0;
    }

    /**
     * Returns the effective level of a skill. Looks up these keys in order:
     * - skillId as given
     * - variant with underscores replaced by spaces (e.g., "spider thread")
     * - variant with spaces replaced by underscores (e.g., "spider_thread")
     */
    public static int getSkillLevel(AldetoMob mob, String skillId) {
        if (skillId == null || skillId.isEmpty()) return 0;
        Map<String, Integer> map = mob.getMobSkills();
        Integer lvl;
        // 1) exact key
        lvl = map.get(skillId);
        // Entries of zero or less count as absent, so lookup moves on to the next variant.
        if (lvl != null && lvl > 0) return lvl;
        // 2) space variant
        lvl = map.get(skillId.replace('_', ' '));
        if (lvl != null && lvl > 0) return lvl;
        // 3) underscore variant
        lvl = map.get(skillId.replace(' ', '_'));
        // Each variant swaps one separator direction only. An id mixing spaces and underscores is
        // never fully normalised.
        if (lvl != null && lvl > 0) return lvl;
        return 0;
    }

    /**
     * Try consume resources for a skill. If insufficient, returns false without consuming.
     * Also applies MP/SP reduction effects (mp_lessened_consumption, mp_minimized_consumption, etc).
     */
    public static boolean tryConsumeResources(AldetoMob mob, int mpCost, int spCost) {
        // Apply MP reduction effects
        if (mpCost > 0) {
            // Minimized consumption takes precedence over lessened consumption
            int mpMinimized = mob.getMobSkills().getOrDefault("mp_minimized_consumption", 0);
            if (mpMinimized > 0) {
                float reductionPercent = getMpMinimizedReductionPercent(mpMinimized);
                // Minimized wins and lessened is not checked. Example: cost 20 with lessened level
                // 2 (0.08) gives ceil(18.4) = 19. The max keeps any positive cost at 1 or more.
                mpCost = Math.max(1, (int) Math.ceil(mpCost * (1.0f - reductionPercent)));
            } else {
                int mpLessened = mob.getMobSkills().getOrDefault("mp_lessened_consumption", 0);
                if (mpLessened > 0) {
                    float reductionPercent = getMpLessenedReductionPercent(mpLessened);
                    mpCost = Math.max(1, (int) Math.ceil(mpCost * (1.0f - reductionPercent)));
                }
            }
        }

        // Apply SP reduction effects
        if (spCost > 0) {
            // Minimized consumption takes precedence over lessened consumption
            int spMinimized = mob.getMobSkills().getOrDefault("sp_minimized_consumption", 0);
            if (spMinimized > 0) {
                float reductionPercent = getSpMinimizedReductionPercent(spMinimized);
                spCost = Math.max(1, (int) Math.ceil(spCost * (1.0f - reductionPercent)));
            } else {
                int spLessened = mob.getMobSkills().getOrDefault("sp_lessened_consumption", 0);
                if (spLessened > 0) {
                    float reductionPercent = getSpLessenedReductionPercent(spLessened);
                    spCost = Math.max(1, (int) Math.ceil(spCost * (1.0f - reductionPercent)));
                }
            }
        }

        // Both pools are checked before either is spent, so a shortfall consumes nothing.
        if (mpCost > 0 && mob.getCurrentMP() < mpCost) return false;
        if (spCost > 0 && mob.getCurrentSPYellow() < spCost) return false;
        if (mpCost > 0) mob.consumeMobMP(mpCost);
        if (spCost > 0) mob.consumeMobSP(spCost);
        mob.resetTicksSinceLastAction();
        // register or reinforce magic trace at mob position
        if (mob.asEntity().m_9236_() != null && !mob.asEntity().m_9236_().f_46443_ && mpCost > 0) {
            // Only MP spending leaves a trace. SP-only skills never register one.
            MagicTraceManager.registerOrReinforceTrace(mob.asEntity().m_9236_(), mob.asEntity().m_20183_(), 20);
        }
        return true;
    }

    /** MP minimized consumption: reduction fraction by level */
    private static float getMpMinimizedReductionPercent(int level) {
        // Callers pass only levels above 0. Level 10 and up, or any unlisted level, uses the
        // default. MP and SP share the same values.
        return switch (level) {
            case 1 -> 0.40f;
            case 2 -> 0.44f;
            case 3 -> 0.48f;
            case 4 -> 0.52f;
            case 5 -> 0.56f;
            case 6 -> 0.60f;
            case 7 -> 0.64f;
            case 8 -> 0.68f;
            case 9 -> 0.72f;
            default -> 0.75f;
        };
    }

    /** MP lessened consumption: reduction fraction by level */
    private static float getMpLessenedReductionPercent(int level) {
        return switch (level) {
            case 1 -> 0.05f;
            case 2 -> 0.08f;
            case 3 -> 0.11f;
            case 4 -> 0.14f;
            case 5 -> 0.17f;
            case 6 -> 0.20f;
            case 7 -> 0.23f;
            case 8 -> 0.26f;
            case 9 -> 0.30f;
            default -> 0.35f;
        };
    }

    /** SP minimized consumption: reduction fraction by level */
    private static float getSpMinimizedReductionPercent(int level) {
        return switch (level) {
            case 1 -> 0.40f;
            case 2 -> 0.44f;
            case 3 -> 0.48f;
            case 4 -> 0.52f;
            case 5 -> 0.56f;
            case 6 -> 0.60f;
            case 7 -> 0.64f;
            case 8 -> 0.68f;
            case 9 -> 0.72f;
            default -> 0.75f;
        };
    }

    /** SP lessened consumption: reduction fraction by level */
    private static float getSpLessenedReductionPercent(int level) {
        return switch (level) {
            case 1 -> 0.05f;
            case 2 -> 0.08f;
            case 3 -> 0.11f;
            case 4 -> 0.14f;
            case 5 -> 0.17f;
            case 6 -> 0.20f;
            case 7 -> 0.23f;
            case 8 -> 0.26f;
            case 9 -> 0.30f;
            default -> 0.35f;
        };
    }

    /**
     * Base/level-scaled MP costs for known skills. Defaults to 0 if not configured.
     */
    public static int getMpCostForSkill(String skillId, int level) {
        // skillId must not be null, because a switch on null throws NullPointerException.
        return switch (skillId) {
            // Integer division lowers the cost by 1 every 3 levels. Levels 0–2 cost 5, levels 3–5
            // cost 4, and level 12 and up are clamped to 1.
            case "spider_thread" -> Math.max(1, 5 - (level / 3));
            case "poison_fang" -> 0;
            default -> 0;
        };
    }

    /**
     * Base SP costs for known skills. Defaults to 0 if not configured.
     */
    public static int getSpCostForSkill(String skillId, int level) {
        return switch (skillId) {
            case "poison_fang" -> 2;
            case "spider_thread" -> 0;
            default -> 0;
        };
    }
}
