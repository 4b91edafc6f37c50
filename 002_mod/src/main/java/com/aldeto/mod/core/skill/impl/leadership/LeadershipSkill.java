/*
 * Implements an active skill that spends 5 MP and then, by mode, cycles the behavior state of one
 * tamed mob in the player's sight, cycles each subordinate found around the player, or sends those
 * subordinates after a living entity hit by a 20-block ray. completeExecution does the shared
 * checks and MP spending first, then dispatches on the mode index, and adds experience afterwards.
 * The three command helpers share only the level-derived range and subordinate cap. Subordinate
 * lookup, state cycling, and state colors and names all come from LeadershipManager, so this class
 * keeps no state of its own.
 */
package com.aldeto.mod.core.skill.impl.leadership;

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
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 统御技能 - 指挥被驯服生物的状态切换
 *
 * 三种模式：
 *   1. Targeted（定向）— 看向一个被驯服生物使用，单独切换它的状态
 *   2. Area（群体切换）— 不看实体使用，指挥范围内所有附近 owner 的生物逐一切换状态
 *   3. Attack Target（攻击目标）— 射线指向目标使用，所有附近 owner 的生物进入攻击模式并攻击该目标
 *
 * 消耗：5 MP
 *
 * 效果随等级提升：
 *   - 范围 = 10 + (等级 - 1) × 2（等级 1 = 10 格，满级 = 28 格）
 *   - 最大指挥数 = 1 + (等级 - 1) × 1（等级 1 = 1 只，满级 = 10 只）
 */
public class LeadershipSkill extends Skill {

    private static final double BASE_RANGE = 10.0;
    private static final double RANGE_PER_LEVEL = 2.0;

    private static final int BASE_MAX_SUBORDINATES = 1;
    private static final int MAX_SUBORDINATES_PER_LEVEL = 1;

    private static final int MP_COST = 5;
    /**
     * Ray length for Attack Target mode; it is fixed and does not grow with level, unlike the
     * radius used to search for subordinates.
     */
    private static final double ATTACK_TARGET_RANGE = 20.0;

    /**
     * Mode names are registered in the order Targeted, Area, Attack Target, and completeExecution
     * maps index 0 and 1 to the first two, so this order must stay in step with that dispatch.
     */
    public LeadershipSkill() {
        super(
                "leadership",
                "Leadership",
                new ResourceLocation("aldeto", "textures/gui/skills/leadership.png"),
                SkillType.ACTIVE,
                false,
                "Leadership"
        );
        addMode("Targeted");
        addMode("Area");
        addMode("Attack Target");
    }

    /** 获取指定等级的指挥范围（格） */
    public static double getRange(int level) {
        // Levels below 1 are clamped to 1, so level 0 or a negative level yields 10.0; level 5
        // gives 10 + 4 × 2 = 18.0 blocks.
        return BASE_RANGE + (Math.max(1, level) - 1) * RANGE_PER_LEVEL;
    }

    /** 获取指定等级的最大指挥数 */
    public static int getMaxSubordinates(int level) {
        // Uses the same clamp; level 5 gives 1 + 4 × 1 = 5 subordinates, and level 0 gives 1.
        return BASE_MAX_SUBORDINATES + (Math.max(1, level) - 1) * MAX_SUBORDINATES_PER_LEVEL;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // On the client side this returns true without spending MP or applying any effect, so
        // commands and messages come only from the server-side call.
        if (player.m_9236_().f_46443_) return true;
        // A null instance or missing spider data fails before any MP is consumed.
        if (instance == null) return false;

        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null) return false;

        // MP is taken before any mode runs; when consumeMP reports false, the player gets a
        // message and the skill reports failure.
        if (!data.consumeMP(MP_COST)) {
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237113_("§cNot enough MP! Requires " + MP_COST + " MP."), true);
            }
            return false;
        }

        // Range is computed once here for the first two modes, while Attack Target derives it
        // again from the level itself.
        int level = instance.getLevel();
        double range = getRange(level);

        // Any index other than 0 or 1, including negative or out-of-range values, falls through to
        // Attack Target.
        if (modeIndex == 0) {
            commandTargeted(player, range);
        } else if (modeIndex == 1) {
            commandArea(player, level, range);
        } else {
            commandAttackTarget(player, level);
        }

        // Experience is added after whichever mode ran, including when that mode found nothing and
        // returned early, because MP was already spent by this point.
        int expReward = 5;
        instance.addExperience(expReward, player);
        return true;
    }

    /** Mode 1 - Targeted: 单独指挥看向的一只被驯服生物 */
    private void commandTargeted(Player player, double range) {
        LivingEntity target = findLookedAtSubordinate(player, range);
        if (target == null) {
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(
                        Component.m_237113_("§cNo tamed mob found in sight within " + (int) range + " blocks."),
                        true
                );
            }
            return;
        }

        // cycleState advances the mob to its next state and returns it; the color and display name
        // for the message are taken from that new state.
        LeadershipManager.SubordinateState newState = LeadershipManager.cycleState(target);
        String color = LeadershipManager.getStateColor(newState);
        String stateName = LeadershipManager.getStateDisplayName(newState);
        // The name comes from the entity type's description, so a renamed mob is reported by its
        // type.
        String mobName = target.m_6095_().m_20676_().getString();

        if (player instanceof ServerPlayer sp) {
            sp.m_5661_(
                    Component.m_237113_(color + "[" + stateName + "] §f" + mobName + " is now " + stateName.toLowerCase() + "."),
                    true
            );
        }
    }

    /** Mode 2 - Area: 指挥范围内所有附近 owner 的被驯服生物，逐一循环切换状态 */
    private void commandArea(Player player, int level, double range) {
        // The cap limits how many mobs findSubordinates returns; at level 3, at most 3 mobs are
        // cycled.
        int maxCount = getMaxSubordinates(level);

        // 搜索附近所有 owner 为该玩家的可被驯服生物
        List<LivingEntity> subordinates = LeadershipManager.findSubordinates(player, range, maxCount);

        // An empty list ends the mode with a message; MP spending and experience are already
        // handled by completeExecution.
        if (subordinates.isEmpty()) {
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(
                        Component.m_237113_("§cNo tamed mobs found within " + (int) range + " blocks."),
                        true
                );
            }
            return;
        }

        // Each mob cycles from its own current state, so mobs that started in different states can
        // end in different states.
        int commanded = 0;
        for (LivingEntity mob : subordinates) {
            LeadershipManager.SubordinateState newState = LeadershipManager.cycleState(mob);
            String color = LeadershipManager.getStateColor(newState);
            String stateName = LeadershipManager.getStateDisplayName(newState);
            String mobName = mob.m_6095_().m_20676_().getString();

            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(
                        Component.m_237113_(color + "[" + stateName + "] §f" + mobName + " is now " + stateName.toLowerCase() + "."),
                        true
                );
            }
            commanded++;
        }

        // 额外提示一条汇总信息
        if (commanded > 1 && player instanceof ServerPlayer sp) {
            sp.m_5661_(
                    Component.m_237113_("§7Commanded " + commanded + " subordinates."),
                    true
            );
        }
    }

    /** Mode 3 - Attack Target: 所有附近 owner 的生物进入攻击模式，攻击射线命中的实体 */
    private void commandAttackTarget(Player player, int level) {
        // 先用射线找到攻击目标
        HitResult hitResult = player.m_19907_(ATTACK_TARGET_RANGE, 1.0f, false);
        // The block ray supplies only the end point; an entity pick from the eye to that point
        // then runs over the player's box stretched along the ray and grown by 1 block, limited to
        // the squared eye-to-end distance, and it accepts only living entities that are alive.
        Vec3 eye = player.m_146892_();
        Vec3 end = hitResult.m_82450_();
        EntityHitResult entityRay = ProjectileUtil.m_37287_(player, eye, end,
                player.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1.0),
                e -> e instanceof LivingEntity && e.m_6084_(), eye.m_82557_(end));
        // A picked entity replaces the block or miss result; otherwise the ENTITY check below
        // fails and target stays null.
        if (entityRay != null) hitResult = entityRay;
        LivingEntity target = null;
        if (hitResult.m_6662_() == HitResult.Type.ENTITY && hitResult instanceof EntityHitResult entityHit) {
            if (entityHit.m_82443_() instanceof LivingEntity living && living.m_6084_()) {
                target = living;
            }
        }

        if (target == null) {
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(
                        Component.m_237113_("§cNo target found within " + (int) ATTACK_TARGET_RANGE + " blocks."),
                        true
                );
            }
            return;
        }

        // 搜索范围内所有 owner 的可驯服生物
        double range = getRange(level);
        int maxCount = getMaxSubordinates(level);
        List<LivingEntity> subordinates = LeadershipManager.findSubordinates(player, range, maxCount);

        if (subordinates.isEmpty()) {
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(
                        Component.m_237113_("§cNo tamed mobs found within range."),
                        true
                );
            }
            return;
        }

        // 命令所有下属攻击目标，并切换到 AGGRESSIVE 状态
        String targetName = target.m_6095_().m_20676_().getString();
        int commanded = 0;
        // Only TamableAnimal subordinates receive the target, the m_21839_(false) call and the
        // AGGRESSIVE state; any other LivingEntity in the list still gets an ATTACK message and is
        // counted.
        for (LivingEntity mob : subordinates) {
            // 让生物攻击目标
            if (mob instanceof TamableAnimal tameable) {
                tameable.m_6710_(target);
                tameable.m_21839_(false);
                LeadershipManager.setState(mob, LeadershipManager.SubordinateState.AGGRESSIVE);
            }

            String mobName = mob.m_6095_().m_20676_().getString();
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(
                        Component.m_237113_("§c[ATTACK] §f" + mobName + " → " + targetName),
                        true
                );
            }
            commanded++;
        }

        if (commanded > 1 && player instanceof ServerPlayer sp) {
            sp.m_5661_(
                    Component.m_237113_("§7Commanded " + commanded + " subordinates to attack " + targetName + "."),
                    true
            );
        }
    }

    /** 查找玩家视线方向上最近的一只被驯服生物 */
    private LivingEntity findLookedAtSubordinate(Player player, double range) {
        // Tracks the closest qualifying mob; Double.MAX_VALUE lets the first candidate within
        // range and angle always win.
        LivingEntity nearest = null;
        double nearestDist = Double.MAX_VALUE;

        // The search box is the player's box grown by range on all sides and then stretched along
        // the look vector by range, so it reaches up to twice range ahead; the distance check
        // below trims it back to range.
        List<LivingEntity> nearby = player.m_9236_().m_6443_(
                LivingEntity.class,
                player.m_20191_().m_82400_(range)
                        .m_82369_(player.m_20252_(1.0F).m_82490_(range)),
                e -> e.m_6084_() && LeadershipManager.isSubordinate(e, player)
        );

        for (LivingEntity entity : nearby) {
            double dist = entity.m_20270_(player);
            // Entities farther than range from the player are skipped even if they lie inside the
            // box.
            if (dist > range) continue;

            // toEntity runs from the eye to the entity's position; once normalized, a dot product
            // above 0.8 with the look vector means the entity lies within about 37 degrees of
            // where the player is looking.
            Vec3 toEntity = entity.m_20182_().m_82546_(player.m_146892_());
            Vec3 lookVec = player.m_20252_(1.0F);
            double dot = toEntity.m_82541_().m_82526_(lookVec);
            // The strict less-than keeps the first entity found when two qualify at the same
            // distance.
            if (dot > 0.8 && dist < nearestDist) {
                nearestDist = dist;
                nearest = entity;
            }
        }

        return nearest;
    }

    @Override
    public int getCooldown(int level) {
        // The cooldown is 20 ticks at every level; the argument is ignored.
        return 20;  // 1 秒冷却
    }

    @Override
    public int getMpCost() {
        return 0;  // 固定 MP 消耗在 completeExecution 中直接处理，这里返回 0
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public String getDescription() {
        return "Command your tamed subordinates to switch between behavior states. "
                + "Use while looking at a tamed mob to command it individually, "
                + "use without a target to command all in range, "
                + "or use Attack Target mode to command all subordinates to attack a specific entity.";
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
        // This text is fixed: apart from MP_COST, its numbers are written out by hand, so changing
        // BASE_RANGE, RANGE_PER_LEVEL, the subordinate constants, ATTACK_TARGET_RANGE or the
        // cooldown means editing these lines as well.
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
                "MP Cost: " + MP_COST + " per use",
                "Cooldown: 1 second"
        );
    }
}
