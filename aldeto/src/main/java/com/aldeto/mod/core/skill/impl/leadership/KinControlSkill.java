/*
 * Defines Kin Control: a toggled aura that costs MP every second, plus seven command modes that,
 * for 5 MP each use, install a KinControlGoal on every qualifying kin mob near the player. A mob
 * qualifies when its race id matches the player's and its resistance is below three quarters of
 * the player's magic. completeExecution charges MP, gathers mobs with findQualifyingMobs, maps the
 * mode to a command, resolves a look target for FOCUS, then swaps out each mob's older command
 * goal before adding the new one. The static helpers read player data through SpiderCapability and
 * fall back to empty or zero when there is none.
 */
package com.aldeto.mod.core.skill.impl.leadership;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public class KinControlSkill extends Skill {
    
    /**
     * The numbers are 1-based and follow the order of the addMode calls. getCommandFromMode maps
     * any other value to null.
     */
    private static final int MODE_RALLY   = 1;
    private static final int MODE_RETREAT = 2;
    private static final int MODE_FOCUS   = 3;
    private static final int MODE_SCATTER = 4;
    private static final int MODE_GUARD   = 5;
    private static final int MODE_HUNT = 6;
    private static final int MODE_PASSIVE = 7;
    
    /**
     * getMpCost returns 0, and both charges are taken directly from the player's data: once per
     * command, and in onTick once every 20 game ticks.
     */
    private static final int MP_COST_PER_USE = 5;
    private static final int MP_UPKEEP_PER_SECOND = 1; 

    /**
     * Level 1 gives 5 blocks and each later level adds 1.5, so level 5 gives 11.0.
     */
    private static final double BASE_RANGE      = 5.0;
    private static final double RANGE_PER_LEVEL = 1.5;

    private static final float RESISTANCE_THRESHOLD = 0.75f;

    public KinControlSkill() {
        super(
            "kin_control",
            "Kin Control",
            new ResourceLocation("aldeto", "textures/gui/skills/kin_control.png"),
            SkillType.ACTIVE,
            false,
            "Leadership"
        );
        this.addMode("Rally");
        this.addMode("Retreat");
        this.addMode("Focus");
        this.addMode("Scatter");
        this.addMode("Guard");
        this.addMode("Hunt");
        this.addMode("Passive");
    }

    /** Command range: {@code BASE_RANGE + (level - 1) * RANGE_PER_LEVEL} blocks. */
    public static double getRange(int level) {
        // Levels below 1 count as 1, so 0 or negative still yields 5.0. There is no upper cap.
        return BASE_RANGE + (Math.max(1, level) - 1) * RANGE_PER_LEVEL;
    }

    /**
     * Returns {@code true} if the given player currently has the Kin Control aura enabled.
     */
    public static boolean isKinControlActive(Player player) {
        // A player with no spider data reports false.
        return SpiderCapability.getSpiderData(player)
                .map(data -> {
                    var instance = data.getSkillInstance("kin_control");
                    return instance != null && instance.isEnabled();
                })
                .orElse(false);
    }

    public static String getPlayerRaceId(Player player) {
        // An empty id makes the player race-less for every race check in this skill and in
        // KinControlGoal.
        return SpiderCapability.getSpiderData(player)
                .map(PlayerSpiderData::getRaceId)
                .orElse("");
    }

    public static float getPlayerMagic(Player player) {
        // Missing data gives 0, which canBeAffectedByKinControl rejects.
        return SpiderCapability.getSpiderData(player)
                .map(PlayerSpiderData::getMagic)
                .orElse(0);
    }

    /**
     * Returns {@code true} if {@code mob} passes all requirements for a Kin Control command.
     * <ol>
     *   <li>Same race</li>
     *   <li>{@code mob.getStatResistance() < playerMagic * RESISTANCE_THRESHOLD}</li>
     * </ol>
     */
    public static boolean canBeAffectedByKinControl(Player player, AldetoMob mob) {
        String playerRace = getPlayerRaceId(player);
        // A race-less player commands nothing, even mobs whose race id is also empty.
        if (playerRace.isEmpty()) return false;

        String mobRace = mob.getMobRaceId();
        if (!playerRace.equals(mobRace)) return false;

        float playerMagic = getPlayerMagic(player);
        // Zero or negative magic fails here, so the limit below is always positive.
        if (playerMagic <= 0) return false;

        float mobResistance = mob.getStatResistance();
        // The compare is strict: with magic 20 the limit is 15.0, so resistance 14.9 qualifies and
        // 15.0 does not.
        return mobResistance < playerMagic * RESISTANCE_THRESHOLD;
    }

    /**
     * Returns all {@link AldetoMob}s within {@code range} blocks that can be commanded by {@code player}.
     */
    public static java.util.List<AldetoMob> findQualifyingMobs(Player player, double range) {
        java.util.List<AldetoMob> result = new java.util.ArrayList<>();
        // The search box is the player's box grown by range on each side, a cube that reaches
        // further at its corners than along the axes.
        for (Entity entity : player.m_9236_().m_6443_(
                Entity.class,
                player.m_20191_().m_82400_(range),
                e -> e.m_6084_() && e instanceof AldetoMob
        )) {
            AldetoMob mob = (AldetoMob) entity;
            if (canBeAffectedByKinControl(player, mob)) {
                result.add(mob);
            }
        }
        return result;
    }

    /**
     * Removes all {@link KinControlGoal} instances from {@code mob}'s {@code goalSelector} and stops them.
     * Safe to call even when no KinControlGoal is present — useful before adding a new one.
     */
    public static void removeKinControlGoal(Mob mob) {
        // A running goal is stopped before removal, so KinControlGoal.m_8041_ halts the mob's
        // navigation and clears its active flag. Goals that are not KinControlGoal stay untouched.
        mob.f_21345_.m_148105_().removeIf(wrappedGoal -> {
            net.minecraft.world.entity.ai.goal.Goal inner = wrappedGoal.m_26015_();
            if (inner instanceof KinControlGoal) {
                if (wrappedGoal.m_7620_()) {
                    wrappedGoal.m_8041_();
                }
                return true;
            }
            return false;
        });
    }

    // -------------------------------------------------------------------------
    // Skill overrides
    // -------------------------------------------------------------------------

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int selectedModeIndex) {
        // On the client this reports success without doing anything, and all effects happen on the
        // server side.
        if (player.m_9236_().f_46443_) return true;
        if (instance == null) return false;

        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null) return false;

        // Deduct MP for the command
        if (!data.consumeMP(MP_COST_PER_USE)) {
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237113_("§cNot enough MP! Requires " + MP_COST_PER_USE + " MP."), true);
            }
            return false;
        }

        int level = instance.getLevel();
        // The same range also sets each goal's leash in m_8045_, at three times this value.
        double range = getRange(level);

        // Find qualifying mobs
        java.util.List<AldetoMob> mobs = findQualifyingMobs(player, range);

        if (mobs.isEmpty()) {
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237113_(
                        "§cNo kin mobs found within " + (int) range + " blocks."), true);
            }
            return false;
        }

        // Map mode index to command
        KinControlCommand command = getCommandFromMode(selectedModeIndex);
        // Any mode index outside 1 to 7 ends here after the MP was already spent.
        if (command == null) return false;

        // For FOCUS, look up the target the player is aiming at (up to 20 blocks)
        LivingEntity focusTarget = null;
        if (command == KinControlCommand.FOCUS) {
            // The last argument is the squared maximum distance
            var hitResult = net.minecraft.world.entity.projectile.ProjectileUtil.m_37287_(
                    player,
                    player.m_146892_(),
                    player.m_146892_().m_82549_(player.m_20252_(1.0f).m_82490_(20.0)),
                    player.m_20191_().m_82369_(player.m_20252_(1.0f).m_82490_(20.0)).m_82400_(1.0),
                    e -> !e.m_5833_() && e.m_6087_() && e.m_6084_() && e != player,
                    20.0f * 20.0f);
            if (hitResult == null || !(hitResult.m_82443_() instanceof LivingEntity living)) {
                if (player instanceof ServerPlayer sp) {
                    sp.m_5661_(Component.m_237113_("§cNo target found within 20 blocks."), true);
                }
                return false;
            }
            focusTarget = living;
        }

        // Issue commands — remove any existing KinControlGoal before adding a new one
        int commanded = 0;
        // Mobs whose asEntity is not a Mob are skipped and not counted.
        for (AldetoMob mob : mobs) {
            LivingEntity entity = mob.asEntity();
            if (entity instanceof Mob kumorMob) {
                // Remove previous KinControlGoal (stops its current state)
                removeKinControlGoal(kumorMob);

                // Each mob gets its own goal, since the goal keeps per-mob cooldowns and state.
                KinControlGoal goal = new KinControlGoal(kumorMob, player, command, range);

                // For FOCUS: set target directly on the goal before starting it
                if (command == KinControlCommand.FOCUS && focusTarget != null) {
                    goal.setAttackTarget(focusTarget);
                }

                // Register as a priority 1 goal
                kumorMob.f_21345_.m_25352_(1, goal);
                // The count reported to the player covers only mobs that actually got a goal.
                commanded++;
            }
        }

        if (player instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237113_(command.getColor() + "[" + command.getDisplayName()
                    + "] §7Commanded " + commanded + " kin mobs."), true);
        }

        // Experience is granted only on success, 5 per command no matter how many mobs obeyed.
        instance.addExperience(5, player);
        return true;
    }

    private KinControlCommand getCommandFromMode(int mode) {
        return switch (mode) {
            case MODE_RALLY   -> KinControlCommand.RALLY;
            case MODE_RETREAT -> KinControlCommand.RETREAT;
            case MODE_FOCUS   -> KinControlCommand.FOCUS;
            case MODE_SCATTER -> KinControlCommand.SCATTER;
            case MODE_GUARD   -> KinControlCommand.GUARD;
            case MODE_HUNT -> KinControlCommand.HUNT;
            case MODE_PASSIVE -> KinControlCommand.PASSIVE;
            default           -> null;
        };
    }

    /**
     * Toggling from the skill list switches the passive aura on or off.
     */
    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        return true;
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean newState) {
        // The enabled state lives in two places, the skill instance and the data's kin-control
        // flag. Both are set together here and cleared together in onTick.
        if (player.m_9236_().f_46443_) return;
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            instance.setEnabled(newState);
            data.setKinControlActive(newState);

            if (!newState) {
                // Toggled OFF: passive aura deactivated
                if (player instanceof ServerPlayer sp) {
                    sp.m_5661_(Component.m_237113_("§7[Kin Control] Passive aura deactivated."), true);
                }
            } else {
                // Toggled ON: passive aura activated
                if (player instanceof ServerPlayer sp) {
                    sp.m_5661_(Component.m_237113_("§a[Kin Control] Passive aura activated."), true);
                }
            }
        });
    }

    @Override
    public void onTick(Player player, int level, int selectedMode) {
        if (player.m_9236_().f_46443_) return;
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            var instance = data.getSkillInstance("kin_control");
            // Once disabled, no upkeep is charged.
            if (instance == null || !instance.isEnabled()) return;

            // Passive aura upkeep: 1 MP per second
            if (player.m_9236_().m_46467_() % 20L == 0) {
                // A failed charge clears both enabled flags, as an off toggle does, so
                // isKinControlActive reports false afterwards.
                if (!data.consumeMP(MP_UPKEEP_PER_SECOND)) {
                    // Out of MP: automatically toggle off
                    instance.setEnabled(false);
                    data.setKinControlActive(false);
                    if (player instanceof ServerPlayer sp) {
                        sp.m_5661_(Component.m_237113_(
                                "§c[Kin Control] Not enough MP. Passive aura deactivated."), true);
                    }
                }
            }
        });
    }

    @Override
    public int getCooldown(int level) { return 0; }

    @Override
    public int getMpCost() { return 0; } 

    @Override
    public int getBaseCost() { return -1; }

    @Override
    public String getDescription() {
        return "Control kin mobs of the same race. Toggle the passive aura to prevent same-race mobs from initiating combat. "
                + "Use command modes to issue AoE orders to qualifying kin mobs.";
    }

    @Override
    public float getBaseExp() { return 5.0f; }

    @Override
    public float getGrowthRate() { return 1.3f; }

    @Override
    public float getDifficultyModifier() { return 1.2f; }

    @Override
    public float getTypeModifier() { return 1.1f; }

    @Override
    public List<String> getBehavior() {
        // This text is written by hand and not derived from the constants, so it must be edited
        // when they change. Its 15.5-block top matches level 8 in getRange: 5 + 7 × 1.5.
        return List.of(
                "Toggle Skill + Active Skill: Control kin mobs of the same race",
                "",
                "Toggle - Passive Aura:",
                "  • Same-race mobs with resistance < 75% of your magic won't target you",
                "  • MP cost: 1 MP per second while active",
                "",
                "Commands (AoE, MP cost: 5 per use):",
                "  Mode 1 - Rally: Kin mobs group up near you",
                "  Mode 2 - Retreat: Kin mobs move away from you",
                "  Mode 3 - Focus: Kin mobs all target the enemy you're looking at",
                "  Mode 4 - Scatter: Kin mobs spread out in the area",
                "  Mode 5 - Guard: Kin mobs patrol and protect the area",
                "  Mode 6 - Hunt: Kin mobs actively seek and attack enemies",
                "  Mode 7 - Passive: Kin mobs ignore all enemies",
                "",
                "Range: 5 + (level - 1) × 1.5 blocks (5-15.5 blocks)",
                "Qualification: Same race + Resistance < 75% of your Magic"
        );
    }
}
