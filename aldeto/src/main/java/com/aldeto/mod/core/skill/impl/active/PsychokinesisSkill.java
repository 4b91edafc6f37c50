/*
 * Lets a player lift either a living entity or a block, hold it along their line of sight, throw
 * or drop it, and later put the block back into the world; an extra mode deals an instant hit at
 * extended reach. Lift state passes through static maps: liftBlock fills LIFTED_BLOCKS and the
 * parent's per-player maps, onHoldTick steers the carrying entity each tick, and throwTarget or
 * onHoldEnd moves the record into the THROWN_* maps keyed by entity UUID. The static server-tick
 * handler applies gravity to thrown display entities and calls placeBlockAt when they land or
 * vanish. Falling-block entities are only followed there until they disappear. Because every map
 * is static, any instance sees the same state, including the one throwFromPacket creates.
 */
package com.aldeto.mod.core.skill.impl.active;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * 超能力 / Psychokinesis (Evolved Telekinesis)
 *
 * 主动技能 — 扩展超能力技能
 *
 * 相比超能力, 具有以下升级:
 * - 继承超能力的抬起/投掷/悬停机制
 * - 可以抬起方块而不仅仅是实体（将方块转换为 FallingBlockEntity 或 BlockDisplay）
 * - 远程拳击模式 — 在扩展距离上近战攻击
 */
@Mod.EventBusSubscriber(modid = "aldeto")
public class PsychokinesisSkill extends TelekinesisSkill {

    /**
     * LIFTED_BLOCKS is keyed by player UUID, while the THROWN_* maps are keyed by the UUID
     * of the lifted entity. A player holds at most one lifted block, but any number of thrown
     * blocks can be in flight at once.
     */
    public static final String SKILL_ID = "psychokinesis";

    // 存储被抬起的方块数据的映射表
    private static final Map<UUID, LiftedBlockData> LIFTED_BLOCKS = new HashMap<>();

    // 追踪被投掷的Display实体的方块数据（重力由下方的服务端Tick处理器应用）
    private static final Map<UUID, LiftedBlockData> THROWN_BLOCKS = new HashMap<>();
    // 被投掷的Display实体的上一个有效位置
    private static final Map<UUID, BlockPos> THROWN_BLOCK_POSITIONS = new HashMap<>();
    // 被投掷的Display实体的当前速度（用于自定义重力）
    private static final Map<UUID, Vec3> THROWN_DISPLAY_VELOCITIES = new HashMap<>();
    // 被投掷实体最后所在的维度
    private static final Map<UUID, Level> THROWN_BLOCK_LEVELS = new HashMap<>();

    /**
     * 被抬起的方块存储其原始位置以便放回，
     * 并存储任何相关的 BlockEntity 数据。
     */
    private static class LiftedBlockData {
        final BlockPos originalPos;
        /**
         * The exact state that placeBlockAt sets back, and whose block name the hold HUD and the
         * throw message show.
         */
        final BlockState blockState;
        /**
         * Null when the cell had no block entity; otherwise captured after any container slots
         * were emptied, and loaded into the new block entity on placement.
         */
        final CompoundTag blockEntityTag;

        /**
         * Null unless the block entity is a Container; holds an "Items" list of compounds, each
         * tagged with a "Slot" byte, restored on placement or dropped as items if placement fails.
         */
        final CompoundTag itemsTag;

        LiftedBlockData(BlockPos pos, BlockState state, CompoundTag beTag, CompoundTag items) {
            this.originalPos = pos;
            this.blockState = state;
            this.blockEntityTag = beTag;
            this.itemsTag = items;
        }
    }

    public PsychokinesisSkill() {
        super(SKILL_ID, "Psychokinesis",
                new ResourceLocation("aldeto", "textures/gui/skills/psychokinesis.png"),
                SkillType.ACTIVE, false, "Active");

        // 模式索引 2: 远程拳击
        this.addMode("Ranged Punch");
    }

    // ==================== 执行 ====================

    @Override
    public boolean completeExecution(Player player, SkillInstance skillInstance, int modeIndex) {
        // Returns true with no work when the player's level has its f_46443_ flag set, so the lift
        // and punch logic runs only where that flag is false.
        if (player.m_9236_().f_46443_) return true;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // Resources are consumed before any target search, so a cast that then finds nothing still
        // returns false after consumeResources has run.
        if (!consumeResources(player, skillInstance, modeIndex)) {
            return false;
        }

        // A null instance is treated as level 1 for both the lift range and the punch path.
        int level = skillInstance != null ? skillInstance.getLevel() : 1;

        // Mode 2: Ranged Punch - 对准星目标进行近战攻击
        if (modeIndex == 2) {
            return executeRangedPunch(player, level);
        }

        // 抬起实体 / 方块 - 与超能力逻辑相同但带方块支持
        double range = 5.0 + level;

        // Entity search reaches 5 + level blocks from the eye, e.g. 8 blocks at level 3; the box
        // is the player's bounds swept along the look vector and grown by 1 so entities near the
        // ray become candidates.
        Vec3 eyePos = player.m_146892_();
        Vec3 lookVec = player.m_20252_(1.0f);
        Vec3 endPos = eyePos.m_82549_(lookVec.m_82490_(range));

        // 首先检查实体
        AABB searchBox = player.m_20191_()
                .m_82369_(lookVec.m_82490_(range))
                .m_82400_(1.0);

        // Only LivingEntity instances pass the filter, so a lifted display or falling block can't
        // be picked up again through this entity path.
        EntityHitResult entityHitResult = ProjectileUtil.m_37304_(
                player.m_9236_(),
                player,
                eyePos,
                endPos,
                searchBox,
                entity -> !entity.m_5833_() &&
                        entity.m_6087_() &&
                        entity instanceof LivingEntity
        );

        // An entity hit takes priority: the parent's liftTarget handles it and the block search
        // never runs.
        if (entityHitResult != null) {
            Entity hitEntity = entityHitResult.m_82443_();
            if (hitEntity instanceof LivingEntity target) {
                liftTarget(player, target, skillInstance);
                skillInstance.startChanneling(modeIndex);
                return true;
            }
        }

        // 如果未找到实体，检查方块
        double blockRange = player.m_21133_(ForgeMod.ENTITY_REACH.get()) * 1.5;
        // Block range ignores skill level: it is 1.5 times the player's entity reach attribute,
        // e.g. 4.5 blocks for a reach of 3.
        Vec3 blockEndPos = eyePos.m_82549_(lookVec.m_82490_(blockRange));

        // The ray stops at collision shapes and ignores fluids, so water in the way doesn't block
        // the search but a solid block does.
        BlockHitResult blockHitResult = player.m_9236_().m_45547_(new ClipContext(
                eyePos,
                blockEndPos,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));

        if (blockHitResult.m_6662_() == HitResult.Type.BLOCK) {
            BlockPos pos = blockHitResult.m_82425_();
            BlockState blockState = player.m_9236_().m_8055_(pos);

            // Lifting needs two player checks plus canLiftBlock; if any fails, the cast falls
            // through to the no-target message and returns false.
            if (player.m_36326_() && player.m_9236_().m_7966_(player, pos)
                    && canLiftBlock(player.m_9236_(), pos, blockState)) {
                liftBlock(player, pos, blockState, skillInstance);
                skillInstance.startChanneling(modeIndex);
                return true;
            }
        }

        player.m_5661_(
                Component.m_237113_("§c[Psychokinesis] §fNo target in range!"), true);
        return false;
    }

    /**
     * Range and damage come from player attributes, so the level argument changes neither; the
     * same 1.5 times reach as the block search applies.
     */
    private boolean executeRangedPunch(Player player, int level) {
        // 扩展距离攻击
        double range = player.m_21133_(ForgeMod.ENTITY_REACH.get()) * 1.5;

        Vec3 eyePos = player.m_146892_();
        Vec3 lookVec = player.m_20252_(1.0f);
        Vec3 endPos = eyePos.m_82549_(lookVec.m_82490_(range));

        AABB searchBox = player.m_20191_()
                .m_82369_(lookVec.m_82490_(range))
                .m_82400_(1.0);

        EntityHitResult entityHitResult = ProjectileUtil.m_37304_(
                player.m_9236_(),
                player,
                eyePos,
                endPos,
                searchBox,
                entity -> !entity.m_5833_() &&
                        entity.m_6087_() &&
                        entity instanceof LivingEntity
        );

        // Only a living entity counts; damage is the player's value of attribute f_22281_, with a
        // damage source built from the player.
        if (entityHitResult != null && entityHitResult.m_82443_() instanceof LivingEntity target) {
            // 造成伤害
            float damage = (float) player.m_21133_(Attributes.f_22281_);
            target.m_6469_(player.m_269291_().m_269075_(player), damage);

            String targetName = target.m_6095_().m_20676_().getString();
            player.m_5661_(
                    Component.m_237113_("§a[Psychokinesis] §fPunched §e" + targetName + "§f!"), true);
            return true;
        }

        player.m_5661_(
                Component.m_237113_("§c[Psychokinesis] §fNo target in range!"), true);
        return false;
    }

    // ==================== 方块抬起 ====================

    private boolean canLiftBlock(Level level, BlockPos pos, BlockState state) {
        // Rejects, in order, a state for which m_60795_ is true, a negative destroy time, a block
        // with no registry id, and an id containing either excluded substring.
        if (state.m_60795_()) return false;

        // 不能抬起基岩、屏障等（通过检查破坏时间）
        float destroyTime = state.m_60800_(level, pos);
        // A destroy time of zero passes, so instantly breakable blocks can be lifted; only
        // strictly negative values are refused.
        if (destroyTime < 0) return false;

        // 不能抬起命令方块和 elroe 方块
        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (blockId == null) return false;
        String blockName = blockId.toString();
        // Substring matching excludes every id containing command_block, e.g.
        // minecraft:chain_command_block and minecraft:repeating_command_block as well as
        // minecraft:command_block.
        if (blockName.contains("command_block") || blockName.contains("elroe")) {
            return false;
        }

        return true;
    }

    /**
     * Saves the block's data, removes it from the world, spawns an entity to carry its look, and
     * registers that entity in the parent's per-player lift maps so the hold and throw paths can
     * find it.
     */
    private void liftBlock(Player player, BlockPos pos, BlockState state, SkillInstance skillInstance) {
        // The dropLiftedBlock call below releases any block already held into the thrown tracking
        // first, so a player never has two LIFTED_BLOCKS entries.
        UUID playerId = player.m_20148_();

        // 如果已经有抬起的目标，先丢弃
        dropLiftedBlock(player);

        // 存储方块实体数据
        CompoundTag blockEntityTag = null;
        CompoundTag itemsTag = null;
        // Read before the block is removed; it decides later between a BlockDisplay (true) and a
        // FallingBlockEntity (false).
        boolean hasBE = player.m_9236_().m_7702_(pos) != null;

        // 容器的存储物品
        var be = player.m_9236_().m_7702_(pos);
        if (be != null) {
            // 保存容器物品，以便之后恢复而不丢失
            if (be instanceof Container container) {
                itemsTag = new CompoundTag();
                ListTag itemList = new ListTag();
                // Only non-empty slots are written, each with its index as a byte, e.g. a chest
                // with items in slots 0 and 5 saves two compounds.
                for (int i = 0; i < container.m_6643_(); i++) {
                    ItemStack stack = container.m_8020_(i);
                    if (!stack.m_41619_()) {
                        CompoundTag itemTag = new CompoundTag();
                        itemTag.m_128344_("Slot", (byte) i);
                        stack.m_41739_(itemTag);
                        itemList.add(itemTag);
                    }
                }
                itemsTag.m_128365_("Items", itemList);
                // 在抬起前清除容器
                for (int i = 0; i < container.m_6643_(); i++) {
                    // Each slot is emptied by its own full count before the block is removed; the
                    // saved list is what placeBlockAt restores later.
                    container.m_7407_(i, container.m_8020_(i).m_41613_());
                }
            }
            // Captured after the slots are emptied; placeBlockAt loads this tag first and then
            // writes the saved items over it.
            blockEntityTag = be.m_187480_();
        }

        LiftedBlockData blockData = new LiftedBlockData(pos, state, blockEntityTag, itemsTag);
        // onHoldTick, throwTarget and onHoldEnd test for this player's key to choose the block
        // path over the parent's entity path.
        LIFTED_BLOCKS.put(playerId, blockData);

        // 从世界中移除方块（不掉落物品 — 我们单独保存了）
        player.m_9236_().m_7471_(pos, false);

        // 生成代表抬起方块的实体
        // 有BlockEntity的方块 → BlockDisplay (渲染完整状态但保持静止)
        // 简单方块 (石头、泥土等) → FallingBlockEntity
        Entity liftEntity;
        if (hasBE) {
            // A display renders the full block state but gets no physics here, so this class moves
            // it by hand both while it is held and after it is thrown.
            Display.BlockDisplay display = EntityType.f_268573_.m_20615_((ServerLevel) player.m_9236_());
            if (display == null) return;

            // 配置显示以渲染方块的确切外观
            CompoundTag displayTag = new CompoundTag();
            // Round-trips the display through NBT: save its current data, overwrite block_state,
            // transformation and view_range, then load the tag back.
            display.m_20240_(displayTag);

            // 直接通过NBT设置方块状态
            displayTag.m_128365_("block_state", NbtUtils.m_129202_(state));

            // 使变换适合 1 格的方块
            CompoundTag transformTag = new CompoundTag();
            // Zero translation, unit scale and identity quaternions (0,0,0,1) draw the block at
            // its natural size from the entity's position.
            ListTag translationTag = createFloatList(0f, 0f, 0f);
            ListTag scaleTag = createFloatList(1f, 1f, 1f);
            ListTag leftRotTag = createFloatList(0f, 0f, 0f, 1f);
            ListTag rightRotTag = createFloatList(0f, 0f, 0f, 1f);
            transformTag.m_128365_("translation", translationTag);
            transformTag.m_128365_("scale", scaleTag);
            transformTag.m_128365_("left_rotation", leftRotTag);
            transformTag.m_128365_("right_rotation", rightRotTag);
            displayTag.m_128365_("transformation", transformTag);

            displayTag.m_128350_("view_range", 1.0f);

            display.m_20258_(displayTag);
            // Placed at the block's integer corner coordinates, the same origin the removed block
            // occupied.
            display.m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());

            player.m_9236_().m_7967_(display);
            liftEntity = display;
        } else {
            // 简单方块：使用 FallingBlockEntity 用于正确的渲染
            FallingBlockEntity fallingBlock = FallingBlockEntity.m_201971_(
                    (ServerLevel) player.m_9236_(), pos, state);
            // m_20242_(true) here is reversed with m_20242_(false) when the block is dropped or
            // thrown; meanwhile a 0.3 upward velocity moves it off its cell and onHoldTickBlock
            // steers it by velocity.
            fallingBlock.m_20242_(true);
            fallingBlock.m_20334_(0, 0.3, 0);
            fallingBlock.f_19864_ = true;
            fallingBlock.f_31943_ = true; // 无法放置时掉落为物品
            liftEntity = fallingBlock;
        }

        // 映射实体到玩家（重用超能力的抬起实体映射）
        LIFTED_ENTITIES.put(playerId, liftEntity.m_20148_());
        LIFT_DISTANCE.put(playerId, 4.0f);
        LIFTED_GRAVITY_STATE.put(playerId, true);

        player.m_5661_(Component.m_237113_(
                "§a[Psychokinesis] §fLifted block §e" + state.m_60734_().m_49954_().getString() + "§f!"), true);
    }

    /**
     * Ends a block hold without throwing; all four per-player entries are removed before any
     * check, so none of them survives even when the entity can't be found.
     */
    private void dropLiftedBlock(Player player) {
        UUID playerId = player.m_20148_();

        LiftedBlockData blockData = LIFTED_BLOCKS.remove(playerId);
        UUID entityUUID = LIFTED_ENTITIES.remove(playerId);
        LIFT_DISTANCE.remove(playerId);
        LIFTED_GRAVITY_STATE.remove(playerId);

        // If either entry was missing, or the entity is gone, the method stops here and nothing is
        // moved into the thrown maps.
        if (entityUUID == null || blockData == null) return;

        Entity entity = findEntityByUUID(player, entityUUID);
        if (entity == null) return;

        if (entity instanceof FallingBlockEntity fallingBlock) {
            // 解锁，让它使用普通物理自然下落
            // FallingBlockEntity有自己的重力处理，
            // 而BlockDisplay需要手动重力
            fallingBlock.m_20242_(false);
            fallingBlock.f_19789_ = 0.0F;
            fallingBlock.f_31943_ = true;

            // 跟踪此实体以进行着陆检测
            THROWN_BLOCKS.put(entityUUID, blockData);
            // The position is seeded now; tickThrownBlocks refreshes it, and the level, every tick
            // until the entity vanishes.
            THROWN_BLOCK_POSITIONS.put(entityUUID, fallingBlock.m_20183_());

        } else if (entity instanceof Display.BlockDisplay display) {
            // 只是停止悬停 — 重力将由服务端Tick处理器应用
            THROWN_BLOCKS.put(entityUUID, blockData);
            THROWN_BLOCK_POSITIONS.put(entityUUID, display.m_20183_());
            THROWN_BLOCK_LEVELS.put(entityUUID, display.m_9236_());
            // A zero starting velocity makes the tick handler drop it from rest: vertical speed
            // -0.04, -0.08, -0.12 over the first three ticks, 0.24 blocks fallen in total.
            THROWN_DISPLAY_VELOCITIES.put(entityUUID, Vec3.f_82478_);
        }
    }

    // ==================== 悬停 Tick（方块变体） ====================

    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        // 远程拳击是瞬时的，没有悬停逻辑
        if (modeIndex == 2) return;

        UUID playerId = player.m_20148_();

        // A lifted entity has no entry in LIFTED_BLOCKS, so the parent handles it unchanged.
        if (LIFTED_BLOCKS.containsKey(playerId)) {
            // 处理方块抬起悬停Tick
            onHoldTickBlock(player, level);
        } else {
            // 如果提升实体，则回退到基本超能力悬停 Tick
            super.onHoldTick(player, level, modeIndex);
        }
    }

    /**
     * Runs on each hold tick for a block: checks the entity still exists, drains MP every 20th
     * tick, then moves the entity toward the point that lies the hold distance along the look ray.
     */
    private void onHoldTickBlock(Player player, int level) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        UUID playerId = player.m_20148_();
        UUID entityUUID = LIFTED_ENTITIES.get(playerId);
        if (entityUUID == null) return;

        Entity entity = findEntityByUUID(player, entityUUID);
        // A missing or dead entity ends the hold through dropLiftedBlock, which clears the
        // player's entries before the message is sent.
        if (entity == null || !entity.m_6084_()) {
            dropLiftedBlock(player);
            player.m_5661_(
                    Component.m_237113_("§c[Psychokinesis] §fBlock lost!"), true);
            return;
        }

        // 每秒消耗 MP
        if (player.f_19797_ % 20 == 0) {
            // The drain grows with level, e.g. 8 MP every 20 ticks at level 3; a failed consume
            // drops the block instead of continuing the hold.
            int mpPerSecond = 5 + level;
            if (!data.consumeMP(mpPerSecond)) {
                dropLiftedBlock(player);
                player.m_5661_(
                        Component.m_237113_("§c[Psychokinesis] §fOut of MP!"), true);
                return;
            }
        }

        // 移动到玩家视线点
        float distance = LIFT_DISTANCE.getOrDefault(playerId, 4.0f);
        // liftBlock starts the distance at 4, and the 4.0 default covers a missing entry.
        Vec3 eyePos = player.m_146892_();
        Vec3 lookVec = player.m_20252_(1.0f);
        Vec3 targetPos = eyePos.m_82549_(lookVec.m_82490_(distance));

        // 物理方块：通过设置速度驱动 FallingBlockEntity 移向目标
        Vec3 currentPos = entity.m_20182_();
        Vec3 diff = targetPos.m_82546_(currentPos);
        double diffLength = diff.m_82553_();
        // Within 0.05 blocks of the target the block is stopped rather than left to overshoot and
        // oscillate around it.
        if (diffLength > 0.05) {
            double maxSpeed = 1.0;
            double accel = 0.3;
            // Speed is 30% of the remaining gap, capped at 1 block per tick, e.g. a 2-block gap
            // gives 0.6, while any gap over about 3.33 blocks gives the full 1.0.
            Vec3 desiredVel = diff.m_82541_().m_82490_(Math.min(maxSpeed, diffLength * accel));

            // 障碍物检查
            Vec3 nextPos = currentPos.m_82549_(desiredVel);
            // The ray runs from the entity's mid-height to the mid-height of the next position;
            // any block hit counts as blocked, so the entity isn't pushed into walls.
            Vec3 halfOffset = entity.m_20182_().m_82520_(0, entity.m_20206_() / 2, 0);
            Vec3 nextHalf = nextPos.m_82520_(0, entity.m_20206_() / 2, 0);
            boolean blocked = player.m_9236_().m_45547_(new ClipContext(
                    halfOffset, nextHalf,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity
            )).m_6662_() != HitResult.Type.MISS;

            if (!blocked) {
                // The display has no physics here, so it is teleported by one step of desiredVel;
                // the falling block is given the velocity instead and moves by its own physics.
                if (entity instanceof Display.BlockDisplay) {
                    entity.m_6034_(currentPos.f_82479_ + desiredVel.f_82479_, currentPos.f_82480_ + desiredVel.f_82480_, currentPos.f_82481_ + desiredVel.f_82481_);
                } else {
                    entity.m_20334_(desiredVel.f_82479_, desiredVel.f_82480_, desiredVel.f_82481_);
                    entity.f_19864_ = true;
                }
            } else if (!(entity instanceof Display.BlockDisplay)) {
                // When blocked, the falling block is halted; the display is simply not moved,
                // since no velocity is kept for it while held.
                entity.m_20334_(0, 0, 0);
                entity.f_19864_ = true;
            }
        } else {
            if (!(entity instanceof Display.BlockDisplay)) {
                entity.m_20334_(0, 0, 0);
                entity.f_19864_ = true;
            }
        }

        // 更新 HUD
        if (player.f_19797_ % 10 == 0) {
            // Refreshed every 10 ticks, showing the block name and the hold distance to one
            // decimal, e.g. Dist: 4.0.
            LiftedBlockData blockData = LIFTED_BLOCKS.get(playerId);
            String blockName = blockData != null ? blockData.blockState.m_60734_().m_49954_().getString() : "Block";
            player.m_5661_(Component.m_237113_(
                    "§b[Psychokinesis] §f" + blockName +
                            " §7| §bDist: §e" + String.format("%.1f", distance)), true);
        }
    }

    // ==================== 投掷（拦截以处理方块） ====================

    @Override
    protected void throwTarget(Player player, PlayerSpiderData data, int level) {
        // Picks the block or entity throw by LIFTED_BLOCKS membership, the same test the hold tick
        // uses.
        UUID playerId = player.m_20148_();

        if (LIFTED_BLOCKS.containsKey(playerId)) {
            throwLiftedBlock(player, data, level);
        } else {
            super.throwTarget(player, data, level);
        }
    }

    /**
     * Moves the record from the per-player lift maps to the per-entity thrown maps, then launches
     * the entity along the look direction.
     */
    private void throwLiftedBlock(Player player, PlayerSpiderData data, int level) {
        UUID playerId = player.m_20148_();

        LiftedBlockData blockData = LIFTED_BLOCKS.remove(playerId);
        UUID entityUUID = LIFTED_ENTITIES.remove(playerId);
        LIFT_DISTANCE.remove(playerId);
        LIFTED_GRAVITY_STATE.remove(playerId);

        if (entityUUID == null || blockData == null) return;

        Entity entity = findEntityByUUID(player, entityUUID);
        if (entity == null) return;

        // 存储块数据以便稍后放回
        THROWN_BLOCKS.put(entityUUID, blockData);
        THROWN_BLOCK_POSITIONS.put(entityUUID, entity.m_20183_());
        THROWN_BLOCK_LEVELS.put(entityUUID, entity.m_9236_());

        // 施加投掷速度
        Vec3 lookVec = player.m_20154_();
        // Force grows by 0.25 per level, with 0.3 added upward, e.g. at level 4 the force is 2.5,
        // so looking level sends the block at 2.5 horizontally and 0.3 up.
        double throwForce = 1.5 + level * 0.25;
        Vec3 throwVelocity = new Vec3(
                lookVec.f_82479_ * throwForce,
                lookVec.f_82480_ * throwForce + 0.3,
                lookVec.f_82481_ * throwForce
        );

        // The falling block gets gravity back and this velocity, then flies and lands under its
        // own physics.
        if (entity instanceof FallingBlockEntity fallingBlock) {
            fallingBlock.m_20242_(false);
            fallingBlock.f_19789_ = 0.0F;
            fallingBlock.m_20334_(throwVelocity.f_82479_, throwVelocity.f_82480_, throwVelocity.f_82481_);
            fallingBlock.f_19864_ = true;
        } else if (entity instanceof Display.BlockDisplay display) {
            display.m_20334_(throwVelocity.f_82479_, throwVelocity.f_82480_, throwVelocity.f_82481_);
            display.f_19864_ = true;
            // Recorded here as well because tickThrownBlocks reads a display's velocity from this
            // map, not from the entity.
            THROWN_DISPLAY_VELOCITIES.put(entityUUID, throwVelocity);
        }

        // 停止引导
        SkillInstance skillInstance = data.getSkillInstance(SKILL_ID);
        // Clears the channeling that completeExecution started, so a throw ends the hold.
        if (skillInstance != null) {
            skillInstance.clearChanneling();
        }

        String blockName = blockData.blockState.m_60734_().m_49954_().getString();
        player.m_5661_(Component.m_237113_(
                "§a[Psychokinesis] §fThrew §e" + blockName + "§f!"), true);
    }

    // ==================== 投掷的 Display 重力服务端 Tick ====================

    /**
     * 对飞行的Display实体应用重力并在着陆时放置方块。
     * FallingBlockEntity 处理自己的物理。
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so thrown blocks advance once per server tick, after the levels
        // have ticked.
        if (event.phase != TickEvent.Phase.END) return;
        tickThrownBlocks();
    }

    /**
     * For each thrown entry: find the entity across all server levels, place the block if a
     * display vanished, refresh its last position and level, and for displays apply gravity, move,
     * and place on landing.
     */
    public static void tickThrownBlocks() {
        if (THROWN_BLOCKS.isEmpty()) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        // Entries are removed through the iterator, since removing from THROWN_BLOCKS directly
        // while iterating would throw ConcurrentModificationException.
        var it = THROWN_BLOCKS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            UUID entityUUID = entry.getKey();
            LiftedBlockData blockData = entry.getValue();

            // 在任何维度中查找实体
            Entity entity = null;
            // Every server level is searched because the entity may have changed dimension; the
            // loop stops at the first match.
            for (ServerLevel level : server.m_129785_()) {
                entity = level.m_8791_(entityUUID);
                if (entity != null) break;
            }

            if (entity == null || !entity.m_6084_()) {
                // 实体消失 — 若为Display，则在最后已知的位置和维度放置方块
                BlockPos placePos = THROWN_BLOCK_POSITIONS.remove(entityUUID);
                Level placeLevel = THROWN_BLOCK_LEVELS.remove(entityUUID);
                it.remove();
                // Only display entries are ever given a THROWN_DISPLAY_VELOCITIES value, so its
                // presence marks a display; a vanished falling block leaves tracking with no
                // placement here.
                boolean wasDisplay = THROWN_DISPLAY_VELOCITIES.remove(entityUUID) != null;

                if (wasDisplay && placePos != null && placeLevel != null) {
                    placeBlockAt(blockData, placePos, placeLevel);
                }
                continue;
            }

            // 更新最后有效位置
            THROWN_BLOCK_POSITIONS.put(entityUUID, entity.m_20183_());
            // Refreshed every tick so that, if the entity vanishes on a later tick, the block goes
            // to its most recent cell and level.
            THROWN_BLOCK_LEVELS.put(entityUUID, entity.m_9236_());

            if (entity instanceof FallingBlockEntity) {
                // FallingBlockEntity 自己处理物理和放置
                // 只需跟踪位置直到其从世界消失
                continue;
            }

            if (!(entity instanceof Display.BlockDisplay display)) {
                continue;
            }

            // 对 Display 应用重力
            Vec3 velocity = THROWN_DISPLAY_VELOCITIES.getOrDefault(entityUUID, Vec3.f_82478_);
            // Each tick, vertical speed drops by 0.04 and horizontal speed keeps 99%, e.g. a throw
            // of (2.5, 0.3, 0) becomes (2.475, 0.26, 0) after one tick.
            double gravity = -0.04;
            velocity = new Vec3(
                    velocity.f_82479_ * 0.99,
                    velocity.f_82480_ + gravity,
                    velocity.f_82481_ * 0.99
            );

            Vec3 currentPos = display.m_20182_();
            Vec3 nextPos = currentPos.m_82549_(velocity);

            // 检查与方块的碰撞
            BlockHitResult hit = display.m_9236_().m_45547_(new ClipContext(
                    currentPos, nextPos,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, display
            ));

            // A block hit on the ray from the current to the next position snaps the move to the
            // hit point and counts as landing.
            boolean landed = false;
            if (hit.m_6662_() == HitResult.Type.BLOCK) {
                nextPos = hit.m_82450_();
                landed = true;
            } else {
                // 检查下方的方块是否能支撑
                BlockPos nextBlockPos = new BlockPos((int) Math.floor(nextPos.f_82479_),
                        (int) Math.floor(nextPos.f_82480_) - 1, (int) Math.floor(nextPos.f_82481_));
                // Without a hit, landing is also detected when the cell one below the next
                // position passes the m_60804_ check; Math.floor keeps negative coordinates right,
                // e.g. y = -0.3 gives cell -1 where a plain cast would give 0, so the cell checked
                // is -2.
                if (display.m_9236_().m_8055_(nextBlockPos).m_60804_(display.m_9236_(), nextBlockPos)) {
                    landed = true;
                }
            }

            // 应用移动
            display.m_6034_(nextPos.f_82479_, nextPos.f_82480_, nextPos.f_82481_);
            // Position and velocity are written even on the landing tick; the landed branch then
            // shifts the position before placing.
            THROWN_DISPLAY_VELOCITIES.put(entityUUID, velocity);

            if (landed) {
                // 停止追踪
                it.remove();
                // All four entries are removed together so no later tick sees a partial record for
                // this entity.
                THROWN_BLOCK_POSITIONS.remove(entityUUID);
                THROWN_BLOCK_LEVELS.remove(entityUUID);
                THROWN_DISPLAY_VELOCITIES.remove(entityUUID);

                // 在着陆位置放置方块
                display.m_6034_(nextPos.f_82479_ + 0.5, nextPos.f_82480_, nextPos.f_82481_ + 0.5);
                // x and z were shifted by 0.5 before the block position is taken, e.g. a landing
                // at x = 10.7 becomes 11.2, so the block goes into cell 11 rather than 10.
                placeBlockAt(blockData, display.m_20183_(), display.m_9236_());

                // The display is removed only after placement, because placement reads its
                // position and level.
                display.m_146870_();
            }
        }
    }

    /**
     * 为浮点元素列表创建ListTag。
     * 简化的创建Display实体的方法。
     */
    private static ListTag createFloatList(float... values) {
        // Each float becomes a FloatTag in argument order; callers rely on that order for xyz
        // vectors and xyzw quaternions.
        ListTag list = new ListTag();
        for (float v : values) {
            list.add(FloatTag.m_128566_(v));
        }
        return list;
    }

    /**
     * 在指定位置放置方块，或将其作为物品掉落。
     */
    private static void placeBlockAt(LiftedBlockData blockData, BlockPos placePos, Level level) {
        // Sets the saved state when the cell passes m_46859_ or its state passes m_247087_, then
        // restores block entity data and saved items; otherwise drops the block as an item plus
        // each saved stack at that cell.
        BlockState placeState = blockData.blockState;
        if (level.m_46859_(placePos) || level.m_8055_(placePos).m_247087_()) {
            level.m_7731_(placePos, placeState, 3);

            // 如果以前存在，则恢复块实体
            if (blockData.blockEntityTag != null) {
                // Looked up only after the state is set; if the position yields no block entity,
                // no tag or items are restored.
                BlockEntity newBE = level.m_7702_(placePos);
                if (newBE != null) {
                    newBE.m_142466_(blockData.blockEntityTag);

                    // 如果提供了，则恢复容器物品
                    if (blockData.itemsTag != null && newBE instanceof Container container) {
                        // Type id 10 is the NBT compound type, so only compound entries of the
                        // list are read.
                        ListTag itemList = blockData.itemsTag.m_128437_("Items", 10);
                        for (int i = 0; i < itemList.size(); i++) {
                            CompoundTag itemTag = itemList.m_128728_(i);
                            // The slot was written as a signed byte, so & 255 recovers 0 to 255,
                            // e.g. slot 200 is stored as -56 and read back as 200; slots beyond
                            // this container's size are skipped.
                            int slot = itemTag.m_128445_("Slot") & 255;
                            if (slot < container.m_6643_()) {
                                container.m_6836_(slot, ItemStack.m_41712_(itemTag));
                            }
                        }
                    }

                    newBE.m_6596_();
                }
            }
        } else {
            // 无法就地放置 - 作为物品掉落
            Block.m_49840_(level, placePos, new ItemStack(placeState.m_60734_()));

            // 如果适用，掉落内容物
            if (blockData.itemsTag != null) {
                // Besides the bare block item dropped above, which carries no saved block entity
                // tag, every saved stack is dropped at the same cell whatever its slot.
                ListTag itemList = blockData.itemsTag.m_128437_("Items", 10);
                for (int i = 0; i < itemList.size(); i++) {
                    CompoundTag itemTag = itemList.m_128728_(i);
                    Block.m_49840_(level, placePos, ItemStack.m_41712_(itemTag));
                }
            }
        }
    }

    // ==================== 悬停结束（拦截以处理方块） ====================

    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        // Releasing the hold on a block drops it rather than throwing it; entity holds are left to
        // the parent.
        if (player.m_9236_().f_46443_) return;

        // 远程拳
        if (modeIndex == 2) return;

        if (LIFTED_BLOCKS.containsKey(player.m_20148_())) {
            dropLiftedBlock(player);
        } else {
            super.onHoldEnd(player, level, modeIndex);
        }
    }

    // ==================== 外部投掷方法（从数据包调用） ====================

    /**
     * 从网络包处理程序中调用以将抬起的目标（方块或实体）投掷。
     */
    public static void throwFromPacket(ServerPlayer player) {
        // A fresh instance works because all lift and throw state lives in static maps; the level
        // comes from the player's own skill instance, and missing data or a missing instance makes
        // this a no-op.
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance skillInstance = data.getSkillInstance(SKILL_ID);
        if (skillInstance == null) return;

        int level = skillInstance.getLevel();
        new PsychokinesisSkill().throwTarget(player, data, level);
    }

    // ==================== 成本 ====================

    @Override
    public int getMpCost(SkillInstance skillInstance, int modeIndex) {
        // 模式 2 (拳): 5 + 等级 MP
        if (modeIndex == 2) {
            // Punch cost grows with level, e.g. 15 MP at level 10; every other mode returns 0 up
            // front because onHoldTickBlock drains 5 + level every 20 ticks while a block is held.
            int level = skillInstance != null ? skillInstance.getLevel() : 1;
            return 5 + level;
        }
        return 0; // 抬起的 MP 在悬停期间消耗
    }

    /**
     * Yellow SP is 1 for the punch and 2 for every other mode index.
     */
    @Override
    public int getYellowSpCost(SkillInstance skillInstance, int modeIndex) {
        // 远程拳
        if (modeIndex == 2) return 1;
        // 悬停模式
        return 2;
    }

    /**
     * The per-mode answer is true only for index 1, while the no-argument overload below always
     * returns true.
     */
    @Override
    public boolean isHoldToCast(int modeIndex) {
        // 仅模式 1 为持续施法
        return modeIndex == 1;
    }

    @Override
    public boolean isHoldToCast() {
        return true;
    }

    // ==================== 冷却时间 ====================

    @Override
    public int getCooldown(int modeIndex, int level) {
        // 近战快速冷却
        if (modeIndex == 2) {
            // One tick less per level with a floor of 5, e.g. 10 ticks at level 10; the floor only
            // takes effect from level 15.
            return Math.max(5, 20 - level);
        }
        // Every other mode: 50 minus 2 per level with a floor of 20, e.g. 30 ticks at level 10;
        // the floor only takes effect from level 15.
        return Math.max(20, 50 - level * 2);
    }

    // ==================== 进化 ====================

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public float getBaseGain() {
        return 12.0f;
    }

    @Override
    public float getBaseExp() {
        return 70.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.5f;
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
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public String getDescription() {
        return "The evolution of Telekinesis — reshape the battlefield by lifting both living creatures and the ground beneath them, then strike from afar with psychic force.";
    }

    @Override
    public List<String> getBehavior() {
        // Tooltip text only; its figures are written by hand and are not read from the cost or
        // cooldown methods.
        return List.of(
                "Active Skill: 2 modes — Lift, Ranged Punch",
                "",
                "Mode 1 — Lift (Hold-to-Cast):",
                "  Entity: same as Telekinesis",
                "  Block: lifts block as FallingBlockEntity",
                "    Preserves BlockEntity data (chests, etc.)",
                "    Cannot lift: bedrock, barrier, command blocks,",
                "      elroe blocks (destroySpeed < 0)",
                "  Scroll: adjust hold distance (1-10 blocks)",
                "  Right-click: throw entity/block",
                "  MP Drain: (5 + Lv) per second",
                "",
                "Mode 2 — Ranged Punch (Instant):",
                "  Melee attack at 1.5× entity pick range",
                "  Vanilla attack damage",
                "  MP: 5 + Lv, SP: 1",
                "  Cooldown: 20 - Lv ticks",
                "",
                "SP Cost: 3 per use"
        );
    }
}
