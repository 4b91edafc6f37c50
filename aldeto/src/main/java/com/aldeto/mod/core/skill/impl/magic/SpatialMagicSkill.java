/*
 * Implements a multi-mode spatial magic skill and routes each cast by its mode index. execute
 * gates every cast on owning an operation skill and a perception skill. Mode 1 is held, and its
 * marker is placed in onHoldEnd; the other modes finish in completeExecution once casting ends.
 * Modes 5 and 6 run their destination checks before paying, and mode 2 can release an active
 * fixation without paying, while every other mode pays through consumeResources first. The static
 * activeDesignations map keeps one marker position per player UUID, so the next designation or
 * clearDesignation can remove the old block. Experience rewards all pass through
 * calculateActionImpact and then applyTitleBonus.
 */
package com.aldeto.mod.core.skill.impl.magic;

import com.aldeto.mod.client.gui.SpatialStorageMenu;
import com.aldeto.mod.client.gui.magic.SpatialMagicRenderHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.SpatialMagicTickHandler;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.impl.perception.SpacePerceptionSkill;
import com.aldeto.mod.data.BlockRegistry;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OpenLongDistanceTeleportGuiPacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

public class SpatialMagicSkill extends Skill {

    /**
     * Holds one marker position per player UUID. It is static, so it is shared by every instance
     * and every world. Only onHoldEnd adds entries, and a new designation replaces the player's
     * previous one.
     */
    private static final Map<UUID, BlockPos> activeDesignations = new HashMap<>();

    /**
     * Removes the player's entry first. When a world is given, the block at that position is
     * replaced only if it is still the designation block, so anything placed there since then is
     * left untouched. With a null world or no entry, this only drops the map entry.
     */
    public static void clearDesignation(UUID playerUuid, Level world) {
        BlockPos oldPos = activeDesignations.remove(playerUuid);
        if (oldPos != null && world != null) {
            if (world.m_8055_(oldPos).m_60713_(BlockRegistry.COORDINATE_DESIGNATION.get())) {
                world.m_46597_(oldPos, Blocks.f_50016_.m_49966_());
            }
        }
    }

    /**
     * Forgets the stored position without touching any block, so a marker already in the world
     * stays there.
     */
    public static void clearDesignation(UUID playerUuid) {
        activeDesignations.remove(playerUuid);
    }

    /**
     * Refuses the cast, with an action-bar message, unless the player has an operation skill and a
     * perception skill. height_of_occultism alone satisfies both checks. Only after this gate does
     * the base class handle the cast.
     */
    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // 校验魔力运作与感知类技能
        boolean hasOperation = data.getSkillInstance("magic_power_operation") != null ||
                data.getSkillInstance("precise_magic_power_operation") != null ||
                data.hasSkill("height_of_occultism");
        boolean hasPerception = data.getSkillInstance("magic_power_perception") != null ||
                data.getSkillInstance("detection") != null ||
                data.hasSkill("height_of_occultism");

        if (!hasOperation || !hasPerception) {
            player.m_5661_(Component.m_237113_("§cSpatial Magic requires active Magic Power Operation and Magic Perception!"), true);
            return false;
        }
        return super.execute(player, instance, modeIndex);
    }

    /**
     * Registers seven modes in order and attaches the Short-Range and Long-Distance sub-modes to
     * index 6. The rest of the class treats index 6 as Large-Scale Teleport and its sub-mode 1 as
     * Long-Distance.
     */
    public SpatialMagicSkill() {
        super("spatial_magic", "Spatial Magic",
                new ResourceLocation("aldeto", "textures/gui/skills/spatial_magic.png"),
                SkillType.ACTIVE, false, "Magic");
        addMode("Coordinate Designate");
        addMode("Coordinate Fixation");
        addMode("Spatial Storage");
        addMode("Spatial Distortion");
        addMode("Short-Range Teleport");
        addMode("Large-Scale Teleport");
        addSubMode(6, "Short-Range");
        addSubMode(6, "Long-Distance");
        addMode("Long-Distance Teleport");
    }

    /** 模式 1：标记坐标（原地蓄力）。 */
    @Override
    public boolean isHoldToCast(int modeIndex) {
        return modeIndex == 1;
    }

    /**
     * 施法完成立即清除 ActionBar 时为 true。
     * Mode 4/6 不立即清除。
     */
    @Override
    public boolean shouldClearActionBarOnCastComplete(int modeIndex) {
        return modeIndex != 4 && modeIndex != 6;
    }

    /**
     * These are fixed tuning values for the base Skill. The base gain of 12.0 is the starting
     * point of every experience reward in this class.
     */
    @Override public int getBaseCost() { return 400; }
    @Override public float getBaseGain() { return 12.0f; }
    @Override public int getExpGain() { return 0; }
    @Override public float getBaseExp() { return 100.0f; }
    @Override public float getGrowthRate() { return 1.55f; }
    @Override public float getDifficultyModifier() { return 1.30f; }
    @Override public float getTypeModifier() { return 1.25f; }

    /**
     * Impact grows by 0.25 per mode index and is capped at 3.0. Mode 2 gives 1.5, mode 4 gives 2.0
     * and mode 6 gives 2.5; only index 8 or higher would reach the cap.
     */
    public float calculateActionImpact(int modeIndex) {
        float impact = 1.0f + modeIndex * 0.25f;
        return Math.min(impact, 3.0f);
    }

    /**
     * Adds 10% for the Ruler of Wisdom title, then rounds. For example, mode 2's reward of
     * round(12 × 1.5) = 18 becomes round(19.8) = 20. Without capability data the value passes
     * through unchanged.
     */
    protected int applyTitleBonus(int baseExp, Player player) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return baseExp;
        float bonus = 1.0f;
        if (data.hasTitle("Ruler of Wisdom")) {
            bonus += 0.10f;
        }
        return Math.round(baseExp * bonus);
    }

    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        // Mode 1 and any index outside 1–7 are always unlocked. Modes 2 to 7 need skill levels 2,
        // 3, 5, 6, 8 and 9.
        return switch (modeIndex) {
            case 1 -> true;   // Coordinate Designate
            case 2 -> level >= 2;
            case 3 -> level >= 3;
            case 4 -> level >= 5;
            case 5 -> level >= 6;
            case 6 -> level >= 8;  // Large-Scale Teleport
            case 7 -> level >= 9;  // Long-Distance Teleport
            default -> true;
        };
    }

    @Override
    public boolean isSubModeUnlocked(int modeIndex, int subModeIndex, Player player) {
        // Only mode 6's Long-Distance sub-mode is gated here. It reads the player's own
        // spatial_magic instance instead of a passed level and needs level 10. Missing data or a
        // missing instance keeps it locked.
        if (modeIndex == 6 && subModeIndex == 1) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null) return false;
            SkillInstance si = data.getSkillInstance("spatial_magic");
            return si != null && si.getLevel() >= 10;
        }
        return true;
    }

    @Override
    public int getCastingTime(int modeIndex, int subModeIndex, int level) {
        // The Long-Distance sub-mode of mode 6 takes 600 ticks. Every other mode and sub-mode pair
        // returns -1 here, and the two-argument overload further down gives the per-mode times.
        if (modeIndex == 6 && subModeIndex == 1) {
            return 600;
        }
        return -1;
    }

    // ====================== MP 消耗 ======================
    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A null instance counts as level 1. Half the level, rounded down, is subtracted from the
        // mode's base, and the result never drops below 5. For example, mode 4 at level 10 costs
        // 100 − 5 = 95, and mode 1 at level 30 costs max(5, 0) = 5. Mode 7 and unknown indices use
        // a base of 20.
        int skillLevel = (instance != null) ? instance.getLevel() : 1;
        int baseModeCost = switch (modeIndex) {
            case 1 -> 15;
            case 2 -> 30;
            case 3 -> 40;
            case 4 -> 100;
            case 5 -> 30;
            case 6 -> 180;  // Large-Scale Teleport — high MP cost
            default -> 20;
        };
        return Math.max(5, baseModeCost - skillLevel / 2);
    }

    // 运行时：基础 MP 按 Magic 缩放
    @Override
    public int getMpCost(SkillInstance instance, int modeIndex, Player player) {
        // Falls back to the unscaled cost when there is no player or no capability data.
        // Otherwise, the level-reduced cost and the player's Magic stat are passed to
        // getScaledMpCostT1.
        if (player == null) return getMpCost(instance, modeIndex);
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return getMpCost(instance, modeIndex);
        int magic = data.getMagic();
        int baseCost = getMpCost(instance, modeIndex);
        return getScaledMpCostT1(baseCost, magic);
    }

    @Override public int getCastingTime(int modeIndex, int level) {
        // Modes 4, 6 and 7 take 40, 100 and 600 ticks; every other mode returns 0.
        return switch (modeIndex) {
            case 4 -> 40;   // Spatial Distortion: 2 seconds cast
            case 6 -> 100;  // Large-Scale Teleport: 5 seconds
            case 7 -> 600;
            default -> 0;
        };
    }

    /**
     * Every cast has a floor of 2 ticks, whatever the mode, sub-mode or caster.
     */
    @Override public int minCastingTime(SkillInstance instance, int modeIndex, int subModeIndex, net.minecraft.world.entity.LivingEntity caster) { return 2; }

    // 施法完成时的最终执行
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Runs only on the server side. Modes 5, 6 and 7 return from their own helpers before the
        // shared consumeResources call. Modes 5 and 6 pay only after their destination checks
        // pass, so a failed check costs nothing.
        if (player == null || player.m_9236_().m_5776_()) return false;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        if (modeIndex == 5) return executeMode5Safe(player, data, instance);

        // Mode 6: Large-Scale Teleport — dispatch by sub-mode
        if (modeIndex == 6) {
            // Sub-mode 1 opens the Long-Distance GUI; any other sub-mode index uses the
            // short-range group teleport.
            int subMode = instance.getSubModeIndex();
            if (subMode == 1) {
                // Long-Distance (GUI)
                return executeMode6LongDistanceGui(player, data, instance);
            } else {
                // Short-Range (default)
                return executeMode6ShortRange(player, data, instance);
            }
        }

        if (modeIndex == 7) return executeMode7OpenGui(player, data, instance);

        // 模式 2：若当前已在锁定状态，释放优先于设置新盒子。
        if (modeIndex == 2 && data.isFixateActive()) {
            // Repeats the same ray-cast used when a box is placed, so the release test aims at the
            // same block a new placement would.
            int rangeBlocks = data.getSpatialMagicMode1MaxRangeBlocks();
            // Range is clamped to 0–10 blocks. At 0, the ray's end point is the eye position
            // itself.
            rangeBlocks = Math.max(0, Math.min(10, rangeBlocks));
            Vec3 eyePosition = player.m_20299_(1.0F);
            Vec3 lookVector = player.m_20252_(1.0F);
            Vec3 targetVector = eyePosition.m_82520_(
                    lookVector.f_82479_ * rangeBlocks,
                    lookVector.f_82480_ * rangeBlocks,
                    lookVector.f_82481_ * rangeBlocks
            );
            Level world = player.m_9236_();
            ClipContext clipContext = new ClipContext(
                    eyePosition,
                    targetVector,
                    ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE,
                    player
            );
            // The ray stops on block outlines and passes through fluids. On a hit, the target is
            // the block next to the struck face, so aiming at a wall picks the space in front of
            // it. On a miss, the ray's end point is rounded to a block.
            BlockHitResult hitResult = world.m_45547_(clipContext);
            BlockPos targetPos;
            if (hitResult.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) {
                BlockPos hitPos = hitResult.m_82425_();
                targetPos = hitPos.m_121945_(hitResult.m_82434_());
            } else {
                targetPos = BlockPos.m_274446_(targetVector);
            }
            BlockPos currentCenter = data.getFixateBoxCenter();
            int currentSize = data.getFixateBoxSize();
            if (currentCenter != null) {
                // The box rises currentSize blocks from the center's y and reaches half the size
                // to each horizontal side. For size 5 at (0, 64, 0), it covers x and z from −2 to
                // 3 and y from 64 to 69. Growing it by 1 before testing the target block's center
                // widens this to −3–4 and 63–70, so aiming just beside the box still releases it.
                int half = currentSize / 2;
                AABB currentBox = new AABB(
                        currentCenter.m_123341_() - half, currentCenter.m_123342_(), currentCenter.m_123343_() - half,
                        currentCenter.m_123341_() + half + 1, currentCenter.m_123342_() + currentSize,
                        currentCenter.m_123343_() + half + 1
                );
                // 若目标命中在当前盒子内，则本次按键视为“解除”并结束执行。
                if (currentBox.m_82400_(1.0).m_82393_(targetPos.m_123341_() + 0.5, targetPos.m_123342_() + 0.5, targetPos.m_123343_() + 0.5)) {
                    // The release skips consumeResources and gives no experience. It unregisters
                    // the player from the tick handler and clears the stored box, and the dirty
                    // mark lets the change sync.
                    SpatialMagicTickHandler.unregisterFixatePlayer(player.m_20148_());
                    data.clearFixateBox();
                    SpiderCapability.markDirty((ServerPlayer) player);
                    player.m_5661_(Component.m_237113_("§dCoordinates fixation released!"), true);
                    return true;
                }
            }
        }

        // Every mode that reaches this point pays here, and a false result stops it before any
        // effect. Mode 1 also pays here and gets its effect later in onHoldEnd.
        if (!super.consumeResources(player, instance, modeIndex)) return false;

        net.minecraft.world.level.Level level = player.m_9236_();
        UUID playerUuid = player.m_20148_();

        // Modes 5, 6 and 7 have already returned above. Any index that matches no case ends with
        // false after the resources were spent.
        switch (modeIndex) {
            case 1 -> {
                // 模式 1 为蓄力技能，实际生效逻辑在 onHoldEnd（蓄力完成/松键回调）。
                return true;
            }
            case 2 -> {
                // 模式 2：锁定坐标并创建锁定盒子（不放置方块）。
                int rangeBlocks = data.getSpatialMagicMode1MaxRangeBlocks();
                rangeBlocks = Math.max(0, Math.min(10, rangeBlocks));
                Vec3 eyePosition = player.m_20299_(1.0F);
                Vec3 lookVector = player.m_20252_(1.0F);
                Vec3 targetVector = eyePosition.m_82520_(
                        lookVector.f_82479_ * rangeBlocks,
                        lookVector.f_82480_ * rangeBlocks,
                        lookVector.f_82481_ * rangeBlocks
                );
                Level world = player.m_9236_();
                ClipContext clipContext = new ClipContext(
                        eyePosition,
                        targetVector,
                        ClipContext.Block.OUTLINE,
                        ClipContext.Fluid.NONE,
                        player
                );
                BlockHitResult hitResult = world.m_45547_(clipContext);
                BlockPos targetPos;
                if (hitResult.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) {
                    BlockPos hitPos = hitResult.m_82425_();
                    targetPos = hitPos.m_121945_(hitResult.m_82434_());
                } else {
                    targetPos = BlockPos.m_274446_(targetVector);
                }
                int skillLevel = (instance != null) ? instance.getLevel() : 1;
                // Box size is 3 plus half the level, capped at 10. Level 5 gives 5, and level 14
                // or higher gives 10.
                int boxSize = Math.min(10, 3 + skillLevel / 2);
                data.setFixateBox(targetPos, boxSize);
                // Aiming outside an active box overwrites it through setFixateBox. Aiming inside
                // it goes through the release path above instead.
                SpatialMagicTickHandler.registerFixatePlayer(player.m_20148_());
                SpiderCapability.markDirty((ServerPlayer) player);
                float baseGain = this.getBaseGain();
                float impact = calculateActionImpact(2);
                // This gives round(12 × 1.5) = 18 experience before the title bonus.
                int expReward = Math.round(baseGain * impact);
                expReward = applyTitleBonus(expReward, player);
                if (instance != null) instance.addExperience(expReward, player);
                player.m_5661_(Component.m_237113_(
                        "§aCoordinates fixed at targeted area! [Box size: " + boxSize + "] (+ " + expReward + " EXP)"
                ), true);
                return true;
            }
            case 3 -> {
                // 空间存储：满格数 = 9 × 技能等级
                int skillLevel = (instance != null) ? instance.getLevel() : 1;
                // Rows equal the skill level, and each row holds 9 slots, so level 3 gives 27
                // slots. The same row count goes to the menu and into the open-screen buffer, so
                // the server and client build a menu of the same size.
                int rows = skillLevel;
                int slots = rows * 9;
                player.m_5661_(Component.m_237113_("§b[Spatial Storage] §fAccessing your pocket dimension... (" + slots + " slots, " + rows + " rows)"), true);
                if (player instanceof ServerPlayer sp) {
                    SpiderCapability.markDirty(sp);
                    NetworkHooks.openScreen(sp, new SimpleMenuProvider(
                            (windowId, playerInv, p) -> new SpatialStorageMenu(windowId, playerInv, rows),
                            Component.m_237113_("Spatial Storage")
                    ), buf -> buf.writeInt(rows));
                }
                return true;
            }
            case 4 -> {
                // Spatial Distortion
                int skillLevel = (instance != null) ? instance.getLevel() : 1;
                // At level 6, the range is 12 + 2 × 2 = 16 blocks. The division is floating-point,
                // so level 4 gives about 14.67. Base damage at level 6 is 80 + 42 = 122 before
                // Magic scaling, and scaling is skipped when Magic is 0 or below.
                double attackRange = 12.0 + (skillLevel / 3.0) * 2.0;
                float baseSpaceDamage = 80.0f + skillLevel * 7.0f;
                int magic = (data != null) ? data.getMagic() : 0;
                float spaceDamage = (magic > 0) ? getScaledDamageT1(baseSpaceDamage, magic) : baseSpaceDamage;
                Vec3 eyePos = player.m_20299_(1.0F);
                Vec3 lookVec = player.m_20252_(1.0F);
                // rightVec is the horizontal vector perpendicular to the look direction. upVec is
                // the cross product of look and right. Together they give the frame in which each
                // target's sideways and vertical offset from the ray is measured.
                Vec3 rightVec = new Vec3(-lookVec.f_82481_, 0, lookVec.f_82479_).m_82541_();
                Vec3 upVec = lookVec.m_82537_(rightVec).m_82541_();
                // A broad search: the player's bounding box stretched along the look vector by the
                // range and grown 3 blocks in every direction. The per-target test below narrows
                // this down to a thin cut.
                AABB searchArea = player.m_20191_().m_82369_(lookVec.m_82490_(attackRange)).m_82400_(3.0);
                List<LivingEntity> targets = level.m_6443_(LivingEntity.class, searchArea,
                        entity -> entity != player && entity.m_6087_());
                if (!level.m_5776_()) {
                    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                            SoundEvents.f_12520_, SoundSource.PLAYERS, 1.0F, 1.4F);
                    DamageSource spaceSource = DamageTypeRegistry.space(player, null);
                    int hitCount = 0;
                    for (LivingEntity target : targets) {
                        Vec3 targetCenter = target.m_20182_().m_82520_(0, target.m_20206_() / 2.0, 0);
                        Vec3 toTarget = targetCenter.m_82546_(eyePos);
                        // Projects the target's mid-body onto the ray. Targets behind the eye or
                        // beyond the range are skipped.
                        double distanceAlongRay = toTarget.m_82526_(lookVec);
                        if (distanceAlongRay < 0 || distanceAlongRay > attackRange) continue;
                        Vec3 closestPointOnRay = eyePos.m_82549_(lookVec.m_82490_(distanceAlongRay));
                        Vec3 delta = targetCenter.m_82546_(closestPointOnRay);
                        double lateralOffset = Math.abs(delta.m_82526_(rightVec));
                        double verticalOffset = Math.abs(delta.m_82526_(upVec));
                        // Tolerances grow with the target's size. A body 0.6 wide and 1.8 tall
                        // gets 1.10 sideways and 0.75 vertically. A body 1.4 wide gets 1.10 + 0.8
                        // × 0.8 = 1.74 sideways.
                        double lateralThreshold = 1.10 + (target.m_20205_() - 0.6) * 0.80;
                        double verticalThreshold = 0.75 + (target.m_20206_() - 1.8) * 0.40;
                        if (lateralOffset > lateralThreshold || verticalOffset > verticalThreshold) continue;
                        if (spaceSource != null) {
                            target.m_6469_(spaceSource, spaceDamage);
                        }
                        if (level instanceof ServerLevel serverLevel) {
                            // Short burst at the entity's mid-body.
                            serverLevel.m_8767_(ParticleTypes.f_123760_,
                                    target.m_20185_(), target.m_20227_(0.5), target.m_20189_(),
                                    20, 0.2, 0.4, 0.2, 0.1);
                        }
                        // Counts every target inside the cut, even when DamageTypeRegistry gave no
                        // source and no damage was dealt.
                        hitCount++;
                    }
                    // The client path draws the cut locally. On the server, the packet's offset
                    // fields carry the look vector and its speed field carries the range, so
                    // receivers can rebuild the line rather than a point burst.
                    if (level.m_5776_()) {
                        SpatialMagicRenderHandler.addCutEffect(eyePos, lookVec, attackRange);
                    } else if (level instanceof ServerLevel serverLevel) {
                        // Long-distance particle packet for players within 64 blocks.
                        for (ServerPlayer trackingPlayer : serverLevel.m_8795_(p -> p.m_20280_(player) < 4096.0)) {
                            trackingPlayer.f_8906_.m_9829_(new ClientboundLevelParticlesPacket(
                                    ParticleTypes.f_123747_, true,
                                    eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_,
                                    (float) lookVec.f_82479_, (float) lookVec.f_82480_, (float) lookVec.f_82481_,
                                    (float) attackRange, 1));
                        }
                    }
                    // Experience is given only when at least one target was hit: round(12 × 2.0) =
                    // 24 before the title bonus.
                    if (hitCount > 0) {
                        player.m_5661_(Component.m_237113_("§5[Spatial Distortion] §fSpace severed! Hit §e" + hitCount + " §ftargets."), true);
                        float baseGain = this.getBaseGain();
                        float impact = calculateActionImpact(4);
                        int expReward = Math.round(baseGain * impact);
                        expReward = applyTitleBonus(expReward, player);
                        if (instance != null) instance.addExperience(expReward, player);
                    } else {
                        player.m_5661_(Component.m_237113_("§5[Spatial Distortion] §fThe spatial cut missed its target..."), true);
                    }
                }
                return true;
            }
            case 6 -> {
                // Large-Scale Teleport handled earlier (before the generic MP consume) — unreachable.
                return true;
            }
            case 7 -> {
                // 模式 7 已在前面打开 GUI，此分支不会到达。
                player.m_5661_(Component.m_237113_("§dLong-Distance Dimension Jump complete!"), true);
                return true;
            }
        }
        return false;
    }

    // ====================== 核心：onHoldEnd（长按释放直接执行）======================
    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        // Does nothing on the client or for any mode other than 1.
        if (player == null || player.m_9236_().m_5776_()) return;
        // 模式 1 蓄力结束后再放置坐标点。
        if (modeIndex != 1) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        Level world = player.m_9236_();
        UUID playerUuid = player.m_20148_();

        // 计算最大施法距离
        int rangeBlocks = data.getSpatialMagicMode1MaxRangeBlocks();
        // The same 0–10 clamp as mode 2. The ray-cast below picks the block next to the struck
        // face, or rounds the ray's end point on a miss.
        rangeBlocks = Math.max(0, Math.min(10, rangeBlocks));

        // 按视线做一次 Raycast 命中，确定目标方块与放置位置
        Vec3 eyePosition = player.m_20299_(1.0F);
        Vec3 lookVector = player.m_20252_(1.0F);
        Vec3 targetVector = eyePosition.m_82520_(
                lookVector.f_82479_ * rangeBlocks,
                lookVector.f_82480_ * rangeBlocks,
                lookVector.f_82481_ * rangeBlocks
        );
        ClipContext clipContext = new ClipContext(
                eyePosition,
                targetVector,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player
        );
        BlockHitResult hitResult = world.m_45547_(clipContext);

        BlockPos targetPos;
        if (hitResult.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) {
            BlockPos hitPos = hitResult.m_82425_();
            targetPos = hitPos.m_121945_(hitResult.m_82434_());
        } else {
            targetPos = BlockPos.m_274446_(targetVector);
        }

        // Placement is refused when the target block is not replaceable. The previous marker then
        // stays, and no experience is given.
        BlockState targetState = world.m_8055_(targetPos);
        if (!targetState.m_247087_()) {
            player.m_5661_(Component.m_237113_("§cCannot place coordinate marker here - block is not replaceable!"), true);
            return;
        }

        // 清除该玩家上一次标记（注意：必须用旧坐标来清除，否则会把新放置方块清掉）
        if (activeDesignations.containsKey(playerUuid)) {
            BlockPos oldPos = activeDesignations.get(playerUuid);
            if (world.m_8055_(oldPos).m_60713_(BlockRegistry.COORDINATE_DESIGNATION.get())) {
                world.m_46597_(oldPos, Blocks.f_50016_.m_49966_());
            }
        }

        // 放置方块并记录，后续可在下一次标记时安全清除旧标记
        world.m_46597_(targetPos, BlockRegistry.COORDINATE_DESIGNATION.get().m_49966_());
        // Recording the position after placement makes it the one that the next designation or
        // clearDesignation(uuid, world) removes.
        activeDesignations.put(playerUuid, targetPos);

        float baseGain = this.getBaseGain();
        // This gives round(12 × 1.25) = 15 experience before the title bonus. The instance is
        // looked up from capability data because this callback receives no SkillInstance.
        float impact = calculateActionImpact(1);
        int expReward = Math.round(baseGain * impact);
        expReward = applyTitleBonus(expReward, player);

        SkillInstance instance = data.getSkillInstance("spatial_magic");
        if (instance != null) instance.addExperience(expReward, player);

        player.m_5661_(Component.m_237113_("§aCoordinates designated successfully! (+ " + expReward + " EXP)"), true);
    }

    // ====================== 缓慢效果（仅在需要时刷新）======================
    private void applySlowEffectOptimized(Player player, int amplifier) {
        // Applies the slow effect for 10 ticks with no ambient flag, particles or icon. It
        // reapplies only when the effect is missing, has 2 or fewer ticks left, or is weaker than
        // requested. A steady cast therefore refreshes it every few ticks instead of every tick.
        MobEffectInstance current = player.m_21124_(MobEffects.f_19597_);
        if (current == null || current.m_19557_() <= 2 || current.m_19564_() < amplifier) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, amplifier, false, false, false));
        }
    }

    // ====================== onCastingTick ======================
    @Override
    public void onCastingTick(Player player, int level, int modeIndex) {
        // 按模式计算缓慢效果等级
        int amplifier = Math.max(0, (modeIndex - 1) / 2);
        // The amplifier is (mode − 1) / 2 with integer division. Modes 1–2 give 0, modes 3–4 give
        // 1, modes 5–6 give 2, mode 7 gives 3, and index 0 also gives 0.
        applySlowEffectOptimized(player, amplifier);
    }

    @Override
    public String getDescription() {
        return "Advanced magic manipulating spatial matrices to manipulate coordinates, build voids, store belongings, and teleport short or long ranges.";
    }

    /**
     * Mode 5: Short-Range Teleport with a headroom safety check.
     */
    private boolean executeMode5Safe(Player player, PlayerSpiderData data, SkillInstance instance) {
        int skillLevel = (instance != null) ? instance.getLevel() : 1;
        // Range is 20 plus half the level, capped at 30. Level 10 gives 25, and level 20 or higher
        // gives 30.
        int maxRange = Math.min(30, 20 + skillLevel / 2);

        Level world = player.m_9236_();
        Vec3 eyePosition = player.m_20299_(1.0F);
        Vec3 lookVector = player.m_20252_(1.0F);
        Vec3 targetVector = eyePosition.m_82520_(lookVector.f_82479_ * maxRange, lookVector.f_82480_ * maxRange, lookVector.f_82481_ * maxRange);

        ClipContext clipContext = new ClipContext(eyePosition, targetVector, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player);
        BlockHitResult hitResult = world.m_45547_(clipContext);

        Vec3 teleportPosition;
        BlockPos feetPos;

        if (hitResult.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) {
            Direction hitFace = hitResult.m_82434_();
            BlockPos clickedBlock = hitResult.m_82425_();
            // The feet block depends on the struck face. The top face puts the player on the
            // block. The bottom face sets the feet round(height + 1) blocks lower, which is 3 for
            // a 1.8-tall player, so the body fits beneath. A side face uses the adjacent block.
            // teleportPosition is an eye point: the feet block's center plus eye height plus 0.01.
            if (hitFace == Direction.UP) {
                feetPos = clickedBlock.m_7494_();
            } else if (hitFace == Direction.DOWN) {
                feetPos = clickedBlock.m_6625_(Math.round(player.m_20206_() + 1.0F));
            } else {
                feetPos = clickedBlock.m_121945_(hitFace);
            }
            teleportPosition = new Vec3(feetPos.m_123341_() + 0.5, feetPos.m_123342_() + player.m_20192_() + 0.01, feetPos.m_123343_() + 0.5);
        } else {
            // On a miss, the ray's end is taken as the eye point, and the feet block is found by
            // subtracting eye height.
            teleportPosition = targetVector;
            feetPos = BlockPos.m_274561_(teleportPosition.f_82479_, targetVector.f_82480_ - player.m_20192_() + 0.01, teleportPosition.f_82481_);
        }

        // ====================== 安全检查（防卡墙，净空区检查）======================
        boolean safe = true;
        // Checks ceil(height) blocks up from the feet, which is 2 for a 1.8-tall player. Positions
        // outside the world's height limits are skipped, so they count as clear. The first
        // blocking state fails the teleport.
        int heightNeeded = (int) Math.ceil(player.m_20206_());
        for (int dy = 0; dy < heightNeeded; dy++) {
            BlockPos checkPos = feetPos.m_6630_(dy);
            if (checkPos.m_123342_() >= world.m_141937_() && checkPos.m_123342_() < world.m_151558_()) {
                BlockState state = world.m_8055_(checkPos);
                if (state.m_280555_()) {
                    safe = false;
                    break;
                }
            }
        }
        if (!safe) {
            player.m_5661_(Component.m_237113_("§cShort-Range Teleport failed: Not enough headroom at destination!"), true);
            return false;
        }

        // Resources are spent only after the headroom check passes, so a blocked destination costs
        // nothing.
        if (!super.consumeResources(player, instance, 5)) return false;

        if (player instanceof ServerPlayer serverPlayer) {
            // Turns the stored eye point back into a feet height. After the two 0.01 offsets, the
            // player lands 0.02 above the feet block's base.
            serverPlayer.m_6021_(teleportPosition.f_82479_, teleportPosition.f_82480_ - player.m_20192_() + 0.01, teleportPosition.f_82481_);
        }
        // Resets position tracking and reports the arrival feet block to SpacePerceptionSkill.
        data.resetPositionTracking();
        // Register the teleport with space perception
        SpacePerceptionSkill.registerTeleport(player.m_9236_(), feetPos);

        // Distance runs from the starting eye position to the destination eye point and is
        // truncated in the message. Experience is round(12 × 2.25) = 27 before the title bonus.
        double distance = eyePosition.m_82554_(teleportPosition);
        String resultMessage;
        if (hitResult.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) {
            resultMessage = String.format("§dShort-Range Teleport: Teleported %d blocks to §e%s§d!", (int) distance, hitResult.m_82434_().m_122433_());
        } else {
            resultMessage = String.format("§dShort-Range Teleport: Teleported %d blocks!", (int) distance);
        }

        float baseGain = this.getBaseGain();
        float impact = calculateActionImpact(5);
        int expReward = Math.round(baseGain * impact);
        expReward = applyTitleBonus(expReward, player);
        if (instance != null) instance.addExperience(expReward, player);

        player.m_5661_(Component.m_237113_(resultMessage + " (+ " + expReward + " EXP)"), true);

        if (world instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123760_, player.m_20185_(), player.m_20227_(0.5), player.m_20189_(),
                    20, 0.3, 0.5, 0.3, 0.1);
        }
        return true;
    }

    /**
     * Mode 6: Large-Scale Teleport — teleports player + all entities in 5×5×5 area to target.
     * EXP: baseGain × 2.50 (+10% per entity, multiplier max 2.0)
     */
    private boolean executeMode6ShortRange(Player player, PlayerSpiderData data, SkillInstance instance) {
        int skillLevel = (instance != null) ? instance.getLevel() : 1;
        // Range is 30 plus the level, capped at 40.
        int maxRange = Math.min(40, 30 + skillLevel);

        Level world = player.m_9236_();
        Vec3 eyePosition = player.m_20299_(1.0F);
        Vec3 lookVector = player.m_20252_(1.0F);
        Vec3 targetVector = eyePosition.m_82520_(lookVector.f_82479_ * maxRange, lookVector.f_82480_ * maxRange, lookVector.f_82481_ * maxRange);

        ClipContext clipContext = new ClipContext(eyePosition, targetVector, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player);
        BlockHitResult hitResult = world.m_45547_(clipContext);

        Vec3 teleportPosition;
        BlockPos feetPos;

        if (hitResult.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) {
            Direction hitFace = hitResult.m_82434_();
            BlockPos clickedBlock = hitResult.m_82425_();
            if (hitFace == Direction.UP) {
                feetPos = clickedBlock.m_7494_();
            } else if (hitFace == Direction.DOWN) {
                feetPos = clickedBlock.m_6625_(Math.round(player.m_20206_() + 1.0F));
            } else {
                feetPos = clickedBlock.m_121945_(hitFace);
            }
            teleportPosition = new Vec3(feetPos.m_123341_() + 0.5, feetPos.m_123342_() + player.m_20192_() + 0.01, feetPos.m_123343_() + 0.5);
        } else {
            teleportPosition = targetVector;
            feetPos = BlockPos.m_274561_(teleportPosition.f_82479_, targetVector.f_82480_ - player.m_20192_() + 0.01, teleportPosition.f_82481_);
        }

        // Safety check — player's destination must be clear
        boolean destinationSafe = isLargeAreaSafe(world, feetPos, player.m_20205_(), player.m_20206_());
        if (!destinationSafe) {
            player.m_5661_(Component.m_237113_("§cLarge-Scale Teleport failed: Destination area not clear!"), true);
            return false;
        }

        if (!super.consumeResources(player, instance, 6)) return false;

        // 5×5×5 scan area around the player's position at cast time
        BlockPos playerFeetPos = BlockPos.m_274561_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        AABB searchBox = new AABB(
                playerFeetPos.m_123341_() - 2, playerFeetPos.m_123342_(), playerFeetPos.m_123343_() - 2,
                playerFeetPos.m_123341_() + 3, playerFeetPos.m_123342_() + 5, playerFeetPos.m_123343_() + 3
        );

        // Only players, mobs and animals are gathered. The caster is passed as the first argument
        // and is moved separately below.
        List<Entity> entitiesInRange = world.m_6249_(player, searchBox,
                entity -> entity instanceof Player || entity instanceof Mob || entity instanceof Animal);

        int teleportedCount = 0;
        // Captured before the caster moves, so each companion's offset is measured from the
        // original spot.
        Vec3 playerPosition = player.m_20182_();

        // Teleport player
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.m_6021_(teleportPosition.f_82479_, teleportPosition.f_82480_ - player.m_20192_() + 0.01, teleportPosition.f_82481_);
            teleportedCount++;
        }

        // Teleport other entities with relative offset from player
        for (Entity entity : entitiesInRange) {
            // Each entity keeps its offset from the caster. One standing 2 blocks east of the
            // caster ends up 2 blocks east of the caster's arrival point, and its height offset is
            // added to the caster's landing feet height.
            Vec3 relativePos = entity.m_20182_().m_82546_(playerPosition);
            Vec3 newPos = new Vec3(
                    teleportPosition.f_82479_ + relativePos.f_82479_,
                    teleportPosition.f_82480_ - player.m_20192_() + 0.01 + relativePos.f_82480_,
                    teleportPosition.f_82481_ + relativePos.f_82481_
            );

            // Server players are moved with the same player teleport call as the caster. Every
            // other entity has its position set directly.
            if (entity instanceof ServerPlayer serverPlayer) {
                serverPlayer.m_6021_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
            } else {
                entity.m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
            }
            teleportedCount++;
        }

        // Reset position tracking + register the teleport
        data.resetPositionTracking();
        SpacePerceptionSkill.registerTeleport(player.m_9236_(), feetPos);

        // EXP (scales with entity count, +10% per entity, multiplier max 2.0×)
        float baseGain = this.getBaseGain();
        float impact = calculateActionImpact(6);
        // teleportedCount includes the caster when the caster is a ServerPlayer. The multiplier is
        // 1 + 0.1 per moved entity, capped at 2.0. The caster plus three companions gives 1.4, so
        // round(12 × 2.5 × 1.4) = 42 before the title bonus. Ten or more moved entities reach the
        // cap.
        float entityMultiplier = Math.min(2.0f, 1.0f + teleportedCount * 0.10f);
        int expReward = Math.round(baseGain * impact * entityMultiplier);
        expReward = applyTitleBonus(expReward, player);
        if (instance != null) instance.addExperience(expReward, player);

        double distance = eyePosition.m_82554_(teleportPosition);
        player.m_5661_(Component.m_237113_(
                "§dLarge-Scale Teleport: §e" + teleportedCount + " §dentities §dteleported " +
                        (int) distance + " blocks! (+ " + expReward + " EXP)"
        ), true);

        // Particles at both source and destination
        if (world instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123760_, player.m_20185_(), player.m_20227_(0.5), player.m_20189_(),
                    40, 0.5, 0.5, 0.5, 0.2);
            serverLevel.m_8767_(ParticleTypes.f_123760_, teleportPosition.f_82479_, teleportPosition.f_82480_, teleportPosition.f_82481_,
                    40, 0.5, 0.5, 0.5, 0.2);
        }
        return true;
    }

    /**
     * Safety check for large-scale teleport area — checks a 5×5 column above the feet position
     */
    private boolean isLargeAreaSafe(Level world, BlockPos feetPos, float entityWidth, float entityHeight) {
        // Height is ceil(height) + 1. A 1.8-tall player therefore checks 3 layers over a 5 by 5
        // footprint centered on feetPos, 75 blocks in all. Layers outside the world's height
        // limits are skipped, and the first blocking state returns false.
        int heightNeeded = (int) Math.ceil(entityHeight) + 1;

        for (int dx = 0; dx < 5; dx++) {
            for (int dy = 0; dy < heightNeeded; dy++) {
                for (int dz = 0; dz < 5; dz++) {
                    BlockPos checkPos = feetPos.m_7918_(dx - 2, dy, dz - 2);
                    if (checkPos.m_123342_() >= world.m_141937_() && checkPos.m_123342_() < world.m_151558_()) {
                        BlockState state = world.m_8055_(checkPos);
                        if (state.m_280555_()) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Mode 7: Long-Distance Teleport. Sends a packet that opens the teleport GUI on the client.
     */
    private boolean executeMode7OpenGui(Player player, PlayerSpiderData data, SkillInstance instance) {
        // Only a ServerPlayer gets the packet, yet the method returns true either way. No
        // resources are spent here, and no experience is given.
        if (player instanceof ServerPlayer serverPlayer) {
            // 通过网络包打开普通长程传送 GUI
            NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> serverPlayer),
                    new OpenLongDistanceTeleportGuiPacket()
            );
        }
        return true;
    }

    /**
     * Mode 6 Sub-Mode 1: Long-Distance — opens the teleport GUI via packet.
     */
    private boolean executeMode6LongDistanceGui(Player player, PlayerSpiderData data, SkillInstance instance) {
        // Works like mode 7, but the packet is built with true, which sets it apart from the one
        // mode 7 sends.
        if (player instanceof ServerPlayer serverPlayer) {
            // 通过网络包打开长程传送 GUI
            NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> serverPlayer),
                    new OpenLongDistanceTeleportGuiPacket(true)
            );
        }
        return true;
    }

    @Override
    public List<String> getBehavior() {
        // Descriptive text for players. The numbers here are not used by any calculation in this
        // class.
        return List.of(
                "Advanced spatial manipulation skill with 7 modes",
                "  • Requires: Magic Power Operation + Magic Perception (or Detection)",
                "",
                "Mode 1 - Coordinate Designate: Hold-to-cast marker placement",
                "  • MP Cost: 15 * Magic/300 (reduced by skill level)",
                "  • Range: Based on player's spatial magic stat",
                "  • Places a visible marker at targeted location",
                "",
                "Mode 2 - Coordinate Fixation: Create persistent fixation box",
                "  • MP Cost: 30 * Magic/300 (reduced by skill level)",
                "  • Range: Based on player's spatial magic stat",
                "  • Box size scales with level: 3 + level/2 (max 10)",
                "  • Deactivate by looking at existing box",
                "  • Level required: 2",
                "",
                "Mode 3 - Spatial Storage: Access pocket dimension inventory",
                "  • MP Cost: 40 * Magic/300 (reduced by skill level)",
                "  • Slots: 9 × level (Lv1=9, Lv10=90)",
                "  • Level required: 3",
                "",
                "Mode 4 - Spatial Distortion: Attack in a spatial cut line",
                "  • MP Cost: 100 * Magic/300 (reduced by skill level)",
                "  • Casting time: 40 ticks (2 seconds)",
                "  • Range: 12 + (level/3) × 2 blocks",
                "  • Damage: (80 + level × 7) * Magic/300",
                "  • Level required: 5",
                "",
                "Mode 5 - Short-Range Teleport: Instant teleport to target",
                "  • MP Cost: 30 * Magic/300 (reduced by skill level)",
                "  • Range: 20 + level/2 blocks (max 30)",
                "  • Checks safety before teleport",
                "  • Level required: 6",
                "",
                "Mode 6 - Large-Scale Teleport: Teleport group to target",
                "  • MP Cost: 180 * Magic/300 (reduced by skill level)",
                "  • Casting time: 100 ticks (5 seconds)",
                "  • Range: 30 + level blocks (max 40)",
                "  • Teleports all entities in 5×5×5 area",
                "  • Sub-mode 1: Long-Distance (GUI, 600 ticks)",
                "  • Level required: 8 (Sub-mode 1 requires Lv10)",
                "",
                "Mode 7 - Long-Distance Teleport: Teleport via coordinates",
                "  • Casting time: 600 ticks (30 seconds)",
                "  • Opens GUI for coordinate input",
                "  • Level required: 9",
                "",
                "EXP Sources:",
                "  • Mode 1: baseGain × 1.25",
                "  • Mode 2: baseGain × 1.50",
                "  • Mode 3: baseGain × 1.75",
                "  • Mode 4: baseGain × 2.00",
                "  • Mode 5: baseGain × 2.25",
                "  • Mode 6: baseGain × 2.50 (+10% per entity, max 3.0)",
                "  • Title Bonus: +10% EXP (Ruler of Wisdom)"
        );
    }
}
