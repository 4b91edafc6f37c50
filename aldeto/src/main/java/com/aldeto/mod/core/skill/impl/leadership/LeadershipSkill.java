package com.aldeto.mod.core.skill.impl.leadership;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Leadership Skill - Command tamed subordinates to switch between behavior states.
 *
 * Modes:
 * - Mode 1 (TARGETED): Look at a tamed mob within range, use to cycle its state.
 *   States cycle in order: FOLLOW → STAY → WANDER → AGGRESSIVE → FOLLOW...
 * - Mode 2 (AREA): Use without a target to command all subordinates in range to switch to the same state.
 * - Mode 3 (ATTACK TARGET): Look at a living entity. All subordinates in range
 *   will temporarily attack that target.
 *
 * Each command costs MP and grants 5 skill EXP.
 */
public class LeadershipSkill extends Skill {

    private static final int MODE_TARGETED = 1;
    private static final int MODE_AREA = 2;
    private static final int MODE_ATTACK_TARGET = 3;

    private static final double BASE_RANGE = 10.0;
    private static final double RANGE_PER_LEVEL = 2.0;
    private static final int BASE_MAX_SUBORDINATES = 1;
    private static final int MAX_SUBORDINATES_PER_LEVEL = 1;

    /** MP cost per command. */
    private static final int MP_COST = 5;

    /** Range for raycasting attack target (in blocks). */
    private static final double ATTACK_TARGET_RANGE = 20.0;

    public LeadershipSkill() {
        super("leadership", "Leadership",
                new ResourceLocation("aldeto", "textures/gui/skills/leadership.png"),
                SkillType.ACTIVE,
                false,
                "Leadership");

        addMode("Targeted");
        addMode("Area");
        addMode("Attack Target");
    }

    /**
     * Calculate the command range for a given level.
     * Increases by 2 blocks per level above 1.
     */
    public static double getRange(int level) {
        // Levels below 1 are clamped to 1. Examples: level 1 gives 10.0 blocks, level 5 gives
        // 18.0, level 10 gives 28.0.
        return BASE_RANGE + (Math.max(1, level) - 1) * RANGE_PER_LEVEL;
    }

    /**
     * Calculate the maximum number of subordinates that can be commanded at once.
     * Increases by 1 per level above 1.
     */
    public static int getMaxSubordinates(int level) {
        // Same clamp as getRange. Level 1 allows 1 subordinate and level 10 allows 10, so the cap
        // always equals the clamped level.
        return BASE_MAX_SUBORDINATES + (Math.max(1, level) - 1) * MAX_SUBORDINATES_PER_LEVEL;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // When this flag is set the method returns true at once, so no MP is spent and no EXP is
        // granted. All effects below happen only when it is clear.
        if (player.m_9236_().f_46443_) {
            return true;
        }
        if (instance == null) {
            return false;
        }

        PlayerSpiderData data = SpiderCapability.getSpiderData(player)
                .orElse(null);
        if (data == null) {
            return false;
        }

        // Check MP cost
        if (!data.consumeMP(MP_COST)) {
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237113_("§cNot enough MP! Requires " + MP_COST + " MP."), true);
            }
            return false;
        }

        int level = instance.getLevel();
        double range = getRange(level);

        // Mode numbers start at 1, matching the order of the addMode calls in the constructor.
        if (modeIndex == MODE_TARGETED) {
            commandTargeted(player, range);
        } else if (modeIndex == MODE_AREA) {
            commandArea(player, level, range);
        } else if (modeIndex == MODE_ATTACK_TARGET) {
            commandAttackTarget(player, level);
        }

        // Add 5 EXP per use
        int expReward = 5;
        instance.addExperience(expReward, player);

        return true;
    }

    /** MODE_TARGETED: cycle state of the subordinate the player is looking at. */
    private void commandTargeted(Player player, double range) {
        LivingEntity target = findLookedAtSubordinate(player, range);
        if (target == null) {
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237113_("§cNo tamed mob found in sight within " + (int) range + " blocks."), true);
            }
            return;
        }

        // If on temporary attack state, restore to original state first
        if (LeadershipManager.hasTempAttackTarget(target)) {
            LeadershipManager.restoreFromTempAttack(target);
        }

        LeadershipManager.SubordinateState newState = LeadershipManager.cycleState(target);
        String color = LeadershipManager.getStateColor(newState);
        String stateName = LeadershipManager.getStateDisplayName(newState);
        String mobName = getMobName(target);

        if (player instanceof ServerPlayer sp) {
            sp.m_5661_(
                    Component.m_237113_(color + "[" + stateName + "] §f" + mobName + " is now " + stateName.toLowerCase() + "."),
                    true
            );
        }
    }

    /** MODE_AREA: set state for all subordinates in range. */
    private void commandArea(Player player, int level, double range) {
        int maxCount = getMaxSubordinates(level);

        // maxCount is passed through, so at most getMaxSubordinates(level) mobs are commanded,
        // even if more are within range.
        List<LivingEntity> subordinates = LeadershipManager.findSubordinates(player, range, maxCount);

        if (subordinates.isEmpty()) {
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237113_("§cNo tamed mobs found within " + (int) range + " blocks."), true);
            }
            return;
        }

        // Restore any subordinates on temporary attack state before changing state
        for (LivingEntity sub : subordinates) {
            if (LeadershipManager.hasTempAttackTarget(sub)) {
                LeadershipManager.restoreFromTempAttack(sub);
            }
        }

        // Use the first subordinate's current state as the cycle reference
        LeadershipManager.SubordinateState newState = LeadershipManager.cycleState(subordinates.get(0));

        // Apply the same state to all other subordinates
        for (int i = 1; i < subordinates.size(); i++) {
            LeadershipManager.setState(subordinates.get(i), newState);
        }

        String color = LeadershipManager.getStateColor(newState);
        String stateName = LeadershipManager.getStateDisplayName(newState);
        // The count includes the reference mob. With one subordinate, no setState call runs and
        // the count is 1.
        int commanded = subordinates.size();

        if (player instanceof ServerPlayer sp) {
            sp.m_5661_(
                    Component.m_237113_(color + "[" + stateName + "] §7Commanded " + commanded + " subordinates to " + stateName.toLowerCase() + "."),
                    true
            );
        }
    }

    /** MODE_ATTACK_TARGET: raycast to find a target entity and command all subordinates in range to attack it. */
    private void commandAttackTarget(Player player, int level) {
        // Find the entity the player is looking at via raycast
        EntityHitResult entityHit = ProjectileUtil.m_37287_(
                player,
                player.m_146892_(),
                player.m_146892_().m_82549_(player.m_20252_(1.0F).m_82490_(ATTACK_TARGET_RANGE)),
                player.m_20191_().m_82369_(player.m_20252_(1.0F).m_82490_(ATTACK_TARGET_RANGE)).m_82400_(1.0),
                e -> !e.m_5833_() && e.m_6087_(),
                ATTACK_TARGET_RANGE * ATTACK_TARGET_RANGE
        );

        // Must be a living entity that is still alive
        LivingEntity target = null;
        if (entityHit != null && entityHit.m_82443_() instanceof LivingEntity living && living.m_6084_()) {
            target = living;
        }

        if (target == null) {
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237113_("§cNo target found within " + (int) ATTACK_TARGET_RANGE + " blocks."), true);
            }
            return;
        }

        // Subordinates are gathered within the level-based command range, not the fixed 20-block
        // target range. At level 1 the target may be 20 blocks away while only mobs within 10
        // blocks obey. From level 6 the command range reaches 20 blocks or more.
        double range = getRange(level);
        int maxCount = getMaxSubordinates(level);

        List<LivingEntity> subordinates = LeadershipManager.findSubordinates(player, range, maxCount);

        if (subordinates.isEmpty()) {
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237113_("§cNo tamed mobs found within range."), true);
            }
            return;
        }

        String targetName = getMobName(target);
        int commanded = 0;

        for (LivingEntity mob : subordinates) {
            // Each mob gets the same target. An earlier temporary target on the mob is not
            // restored first here, unlike in the other two modes.
            LeadershipManager.setTemporaryAttackTarget(mob, target);

            String mobName = getMobName(mob);
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(
                        Component.m_237113_("§c[ATTACK] §f" + mobName + " → " + targetName),
                        true
                );
            }
            commanded++;
        }

        // commanded always ends equal to subordinates.size(). The summary line appears only when
        // more than one mob was commanded; a single mob gets just its own line.
        if (commanded > 1) {
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(
                        Component.m_237113_("§7Commanded " + commanded + " subordinates to attack " + targetName + "."),
                        true
                );
            }
        }
    }

    /**
     * Get a proper display name for a mob based on its evolution stage.
     * If the mob has a custom name, uses that. Otherwise, returns the name of the
     * mob's evolution (e.g. "Jumping Spider"). Falls back to entity type name.
     */
    private String getMobName(LivingEntity mob) {
        // Order of precedence: custom name, then evolution name, then entity type name. A null or
        // empty evolution id, or one that Evolution.fromId does not resolve, falls through to the
        // type name.
        if (mob.m_8077_()) {
            return mob.m_7770_().getString();
        }
        if (mob instanceof AldetoMob aldetoMob) {
            String evoId = aldetoMob.getMobEvolutionId();
            if (evoId != null && !evoId.isEmpty()) {
                Evolution evo = Evolution.fromId(evoId);
                if (evo != null) {
                    return evo.getName();
                }
            }
        }
        return mob.m_6095_().m_20676_().getString();
    }

    /**
     * Find the LivingEntity the player is currently looking at (subordinate only).
     * Returns null if no subordinate is found in sight.
     */
    private LivingEntity findLookedAtSubordinate(Player player, double range) {
        EntityHitResult entityHit = ProjectileUtil.m_37287_(
                player,
                player.m_146892_(),
                player.m_146892_().m_82549_(player.m_20252_(1.0F).m_82490_(range)),
                player.m_20191_().m_82369_(player.m_20252_(1.0F).m_82490_(range)).m_82400_(1.0),
                e -> !e.m_5833_() && e.m_6087_() && e.m_6084_() && e instanceof LivingEntity s && LeadershipManager.isSubordinate(s, player),
                range * range
        );

        if (entityHit == null) {
            return null;
        }

        if (entityHit.m_82443_() instanceof LivingEntity le) {
            return le;
        }
        return null;
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public int getMpCost() {
        return 0; // MP cost is per-use, handled in completeExecution
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public String getDescription() {
        return "Command your tamed subordinates to switch between behavior states. " +
                "Use while looking at a tamed mob to command it individually, " +
                "use without a target to command all in range, " +
                "or use Attack Target mode to command all subordinates to attack a specific entity.";
    }

    @Override
    public float getBaseExp() {
        return 50.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.3f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.2f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Active Skill: Command tamed mobs to switch behavior states",
                "",
                "Mode 1 - Targeted:",
                "  • Look at a tamed mob and use to cycle its state",
                "  • Range: 10 + (level - 1) × 2 blocks (10-28 blocks)",
                "",
                "Mode 2 - Area:",
                "  • Use without target to command all subordinates in range",
                "  • Range: 10 + (level - 1) × 2 blocks (10-28 blocks)",
                "  • Max subordinates: 1 + (level - 1) = 1-10",
                "",
                "Mode 3 - Attack Target:",
                "  • Raycast 20 blocks to find a living entity",
                "  • All subordinates in range will attack that target",
                "  • Sets subordinates to AGGRESSIVE state",
                "",
                "States (cycle in order):",
                "  • FOLLOW - Mob follows you (default)",
                "  • STAY - Mob stays in place",
                "  • WANDER - Mob wanders freely",
                "  • AGGRESSIVE - Mob attacks non-owner entities within 10 blocks",
                "",
                "MP Cost: 5 per use",
                "Cooldown: 1 second"
        );
    }
}
