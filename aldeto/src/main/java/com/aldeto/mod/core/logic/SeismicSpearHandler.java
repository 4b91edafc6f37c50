/*
 * Spawns block-display spears that rise out of the ground, slide along a direction while damaging
 * living entities, then shrink and despawn. spawnSpear creates the display entity almost flat and
 * records a SpearData in the shared ACTIVE_SPEARS list. At the end of each server tick,
 * onServerTick calls tickAll for every level. tickAll advances each spear's tick count, sends the
 * grow interpolation on tick 1, moves and damages through the middle window, sends the shrink
 * interpolation, and discards the entity once MAX_LIFETIME is passed. Cast direction and spear
 * origins are separate static state that callers read and write through the accessors, and clear
 * resets all of it.
 */
package com.aldeto.mod.core.logic;

import com.aldeto.mod.core.entity.StatManagerBypass;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * 地震矛处理器：使用 Display 实体实现原生地震矛效果
 */
@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SeismicSpearHandler {
    
    /** 当前激活的地震矛列表 */
    private static final List<SpearData> ACTIVE_SPEARS = new ArrayList<>();
    
    /** 当前施法中的地震矛起点列表 */
    private static final List<Vec3> SPEAR_ORIGINS = new CopyOnWriteArrayList<>();
    
    /** 当前施放方向 */
    private static Vec3 CAST_DIRECTION = Vec3.f_82478_;
    
    /** 地震矛最大高度 */
    private static final float MAX_HEIGHT = 2.0f;
    
    /** 地震矛生成速度（格/tick） */
    private static final float SPEAR_SPEED = 0.8f;
    
    /** 地震矛最大寿命（tick，从生成到消失） */
    private static final int MAX_LIFETIME = 60;
    
    /** 生长阶段（tick） */
    private static final int GROW_TICKS = 5;
    
    /** 收缩阶段（tick） */
    private static final int SHRINK_TICKS = 8;
    
    /**
     * 单个地震矛数据
     */
    public static class SpearData {
        /**
         * tickAll drops the entry when this is null or the entity has been removed elsewhere.
         */
        public Display.BlockDisplay display;
        public final ServerLevel level;
        /**
         * Starts equal to startPos and is advanced by direction times SPEAR_SPEED times scale on
         * each moving tick, while startPos keeps the spawn point.
         */
        public Vec3 currentPos;  // 可变，每tick移动
        public final Vec3 startPos;
        /**
         * Normalized in the constructor, so one movement step is exactly SPEAR_SPEED * scale
         * blocks long.
         */
        public final Vec3 direction;
        public final float damage;
        /**
         * Is -1 when the spear was spawned without an owner; it keeps the owner out of the hit
         * list and is used to look up the attributed entity.
         */
        public final int ownerId;
        /**
         * Multiplies the display's width and height, the step length and the hit box alike.
         */
        public final float scale;  // 缩放系数（默认1.0）
        /**
         * Incremented before any other check in tickAll, so the first processed tick sees 1.
         */
        public int tickCount;
        
        public SpearData(Display.BlockDisplay display, ServerLevel level, Vec3 startPos, Vec3 direction, 
                        float damage, int ownerId) {
            // Delegates with scale 1.0.
            this(display, level, startPos, direction, damage, ownerId, 1.0f);
        }
        
        public SpearData(Display.BlockDisplay display, ServerLevel level, Vec3 startPos, Vec3 direction, 
                        float damage, int ownerId, float scale) {
            this.display = display;
            this.level = level;
            this.currentPos = startPos;
            this.startPos = startPos;
            this.direction = direction.m_82541_();
            this.damage = damage;
            this.ownerId = ownerId;
            this.scale = scale;
            this.tickCount = 0;
        }
    }
    
    /**
     * 创建 Float NBT 列表
     */
    private static ListTag createFloatList(float... values) {
        ListTag list = new ListTag();
        for (float v : values) {
            // Values are appended in argument order, which is the component order the display
            // transformation reads (x, y, z and, for rotations, w).
            list.add(FloatTag.m_128566_(v));
        }
        return list;
    }
    
    /**
     * 计算将 Y 轴对齐到指定方向的旋转四元数
     * @return 旋转四元数的四个分量 [x, y, z, w]
     */
    private static float[] calculateRotation(Vec3 direction) {
        // 从 Y 轴 {0, 1, 0} 旋转到目标方向
        Vec3 up = new Vec3(0, 1, 0);
        // Normalizing here makes the dot product below the cosine of the angle between up and the
        // direction.
        Vec3 dir = direction.m_82541_();
        
        double dot = up.m_82526_(dir);
        // Near-parallel vectors give a degenerate cross product, so they return the identity for
        // up or a 180-degree turn about Z, (0, 0, 1, 0), for down.
        if (Math.abs(dot) > 0.999) {
            // 方向接近 Y 轴，无需旋转或需要180度旋转
            return dot > 0 ? new float[]{0, 0, 0, 1} : new float[]{0, 0, 1, 0};
        }
        
        // 计算旋转轴（叉积）
        Vec3 axis = up.m_82537_(dir).m_82541_();
        // Example: direction (1, 0, 0) gives dot 0, angle π/2, and axis up × dir = (0, 0, -1).
        float angle = (float) Math.acos(Math.max(-1, Math.min(1, dot)));  // 夹紧范围防止浮点误差
        
        // 四元数计算
        float halfAngle = angle / 2.0f;
        float sinHalf = (float)Math.sin(halfAngle);
        
        // Quaternion (axis·sin(θ/2), cos(θ/2)). For the (1, 0, 0) case, half-angle π/4 gives about
        // (0, 0, -0.7071, 0.7071).
        return new float[]{
            (float)(axis.f_82479_ * sinHalf),
            (float)(axis.f_82480_ * sinHalf),
            (float)(axis.f_82481_ * sinHalf),
            (float)Math.cos(halfAngle)
        };
    }
    
    /**
     * 创建地震矛方块的 NBT 数据
     */
    private static void applySpearNBT(CompoundTag tag, float height, int interpDuration, Vec3 direction, float scale) {
        // 方块状态：朝上的方块
        BlockState state = Blocks.f_152588_.m_49966_()
                .m_61124_(BlockStateProperties.f_155997_, Direction.UP);
        // The block's default state with its facing property set to UP is serialized under
        // block_state.
        tag.m_128365_("block_state", NbtUtils.m_129202_(state));
        
        // 计算旋转四元数（将 Y 轴对齐到施放方向）
        float[] rot = calculateRotation(direction);
        
        // Transformation（只缩放和旋转，不平移）
        CompoundTag transform = new CompoundTag();
        // Zero translation keeps the model anchored at the entity position, so it grows out of
        // that point.
        transform.m_128365_("translation", createFloatList(0, 0, 0));
        // Example: height 2 and scale 0.5 give a scale of (0.15, 1.0, 0.15).
        transform.m_128365_("scale", createFloatList(0.3f * scale, height * scale, 0.3f * scale));  // X/Z宽度 = 0.3*scale, Y高度 = height*scale
        // Display transforms scale before applying left_rotation, so the stretched Y axis ends up
        // pointing along the direction.
        transform.m_128365_("left_rotation", createFloatList(rot[0], rot[1], rot[2], rot[3]));  // 旋转使地震矛沿施放方向
        transform.m_128365_("right_rotation", createFloatList(0, 0, 0, 1));  // 单位四元数（无旋转）
        tag.m_128365_("transformation", transform);
        
        // 插值参数
        tag.m_128405_("interpolation_duration", interpDuration);
        // A start offset of 0 begins the interpolation as soon as the tag is loaded.
        tag.m_128405_("start_interpolation", 0);
    }
    
    /**
     * 设置当前施放方向
     */
    public static void setCastDirection(Vec3 dir) {
        // Stored exactly as passed, without normalizing.
        CAST_DIRECTION = dir;
    }
    
    /**
     * 获取当前施放方向
     */
    public static Vec3 getCastDirection() {
        return CAST_DIRECTION;
    }
    
    /**
     * 添加地震矛起点
     */
    public static void addSpearOrigin(Vec3 pos) {
        SPEAR_ORIGINS.add(pos);
    }
    
    /**
     * 获取地震矛起点列表
     */
    public static List<Vec3> getSpearOrigins() {
        // Returns the live list, so callers see later additions and the reset done by clear.
        return SPEAR_ORIGINS;
    }
    
    /**
     * 生成一支地震矛（默认缩放1.0）
     */
    public static void spawnSpear(ServerLevel level, Vec3 startPos, Vec3 direction, float damage, Entity owner) {
        spawnSpear(level, startPos, direction, damage, owner, 1.0f);
    }
    
    /**
     * 生成一支地震矛（带缩放）
     * @param scale 缩放系数（1.0=标准大小，<1=缩小）
     */
    public static void spawnSpear(ServerLevel level, Vec3 startPos, Vec3 direction, float damage, Entity owner, float scale) {
        // 创建 Display 实体（方块显示）
        Display.BlockDisplay display = EntityType.f_268573_.m_20615_(level);
        // If the entity cannot be created, nothing is spawned or recorded.
        if (display == null) return;
        
        // 设置位置（地面位置）
        display.m_6034_(startPos.f_82479_, startPos.f_82480_, startPos.f_82481_);
        
        // 设置初始 NBT（从地面开始，高度接近0）
        CompoundTag tag = new CompoundTag();
        // The entity's current data is saved, patched and loaded back, so fields the patch doesn't
        // touch keep their values.
        display.m_20240_(tag);
        // Height 0.01 with zero interpolation shows the spear flat at once; tick 1 in tickAll then
        // starts the growth.
        applySpearNBT(tag, 0.01f, 0, direction, scale);  // 直接生成在地面
        display.m_20258_(tag);
        
        // 添加到世界
        level.m_7967_(display);
        
        // 记录数据
        int ownerId = owner != null ? owner.m_19879_() : -1;
        // Damage and scale are fixed here for the spear's whole life.
        ACTIVE_SPEARS.add(new SpearData(display, level, startPos, direction, damage, ownerId, scale));
    }
    
    /**
     * 每tick更新所有地震矛
     */
    public static void tickAll(ServerLevel level) {
        // An explicit iterator lets finished spears be removed during the loop.
        Iterator<SpearData> it = ACTIVE_SPEARS.iterator();
        while (it.hasNext()) {
            SpearData spear = it.next();
            // onServerTick calls this once per level, so skipping other levels makes each spear
            // advance exactly once per server tick.
            if (spear.level != level) continue;
            
            // A display removed by anything else just drops its record.
            if (spear.display == null || spear.display.m_213877_()) {
                it.remove();
                continue;
            }
            
            spear.tickCount++;
            
            // With MAX_LIFETIME 60, the entity is discarded when the count reaches 61.
            if (spear.tickCount > MAX_LIFETIME) {
                // 超过最大寿命，移除
                spear.display.m_146870_();
                it.remove();
                continue;
            }
            
            // 更新插值参数
            if (spear.tickCount == 1) {
                // 生成时：从0生长到MAX_HEIGHT（插值5tick）
                CompoundTag tag = new CompoundTag();
                // Tick 1 interpolates from the 0.01 spawn height to MAX_HEIGHT over GROW_TICKS
                // ticks.
                spear.display.m_20240_(tag);
                applySpearNBT(tag, MAX_HEIGHT, GROW_TICKS, spear.direction, spear.scale);
                spear.display.m_20258_(tag);
            }
            
            // 移动地震矛（在生成到消失期间移动）
            if (spear.tickCount > GROW_TICKS && spear.tickCount <= MAX_LIFETIME - SHRINK_TICKS) {
                // 匀速移动
                Vec3 motion = spear.direction.m_82490_(SPEAR_SPEED * spear.scale);
                // Movement covers ticks 6 through 52, which is 47 steps of 0.8 × scale blocks, or
                // 37.6 blocks at scale 1.
                spear.currentPos = spear.currentPos.m_82549_(motion);
                // Moves the entity to match currentPos. The damage check that follows runs on
                // every moving tick, so a target that stays in the box is hit again each tick.
                spear.display.m_6034_(spear.currentPos.f_82479_, spear.currentPos.f_82480_, spear.currentPos.f_82481_);
                
                // 检测碰撞并造成伤害
                dealDamageToEntitiesInRange(spear);
            }
            
            // 消失前开始缩短
            if (spear.tickCount == MAX_LIFETIME - SHRINK_TICKS + 1) {
                // The shrink starts on tick 53 and interpolates down to 0.01 over 8 ticks. It
                // finishes as the entity is discarded on tick 61.
                CompoundTag tag = new CompoundTag();
                spear.display.m_20240_(tag);
                applySpearNBT(tag, 0.01f, SHRINK_TICKS, spear.direction, spear.scale);
                spear.display.m_20258_(tag);
            }
        }
    }
    
    /**
     * 检测地震矛范围内的实体并造成伤害
     */
    private static void dealDamageToEntitiesInRange(SpearData spear) {
        // 地震矛的碰撞范围（根据缩放系数调整）
        float hitRadius = 1.0f * spear.scale;  // 水平碰撞半径
        // Example at scale 1 with currentPos y = 64: the box spans x and z ±1 and y from 63 to
        // 66.5.
        float spearHeight = MAX_HEIGHT * spear.scale;  // 地震矛高度
        
        // 创建碰撞箱
        AABB hitBox = new AABB(
            spear.currentPos.f_82479_ - hitRadius, spear.currentPos.f_82480_ - spearHeight / 2.0f, spear.currentPos.f_82481_ - hitRadius,
            spear.currentPos.f_82479_ + hitRadius, spear.currentPos.f_82480_ + spearHeight + 0.5, spear.currentPos.f_82481_ + hitRadius
        );
        
        // 获取施法者
        Entity ownerEntity = spear.level.m_6815_(spear.ownerId);
        
        // 检测碰撞
        List<LivingEntity> entities = spear.level.m_6443_(LivingEntity.class, hitBox, 
            e -> e.m_19879_() != spear.ownerId && e.m_6084_());
        
        // The owner lookup above may return null, and the damage below then carries no living
        // attacker.
        for (LivingEntity target : entities) {
            // 计算击退方向（从地震矛中心指向目标）
            Vec3 spearCenter = spear.currentPos.m_82520_(0, spearHeight / 2.0f, 0);
            Vec3 diff = target.m_20182_().m_82546_(spearCenter);
            Vec3 knockDir = new Vec3(diff.f_82479_, 0, diff.f_82481_).m_82541_();  // 水平方向
            if (knockDir.m_82556_() < 0.001) {  // 处理重叠情况
                knockDir = new Vec3(0, 1, 0);
            }
            
            // 造成伤害
            DamageSource src = spear.level.m_269111_().m_269333_(
                ownerEntity instanceof LivingEntity le ? le : null
            );
            // Damage goes through StatManagerBypass with the EARTH element. The source comes from
            // the level's damage sources and is attributed to the owner only when the owner is a
            // LivingEntity.
            StatManagerBypass.dealDamage(target, ownerEntity, spear.damage, src, DamageElement.EARTH);
        }
    }
    
    /**
     * 全局 tick 更新
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so spears advance once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Skips the level loop entirely when no spears exist.
        if (ACTIVE_SPEARS.isEmpty()) return;
        
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        
        // Every level is passed in, and tickAll keeps only the spears belonging to that level.
        for (ServerLevel level : server.m_129785_()) {
            tickAll(level);
        }
    }
    
    /**
     * 清理所有地震矛
     */
    public static void clear() {
        // Discards displays still in the world, then empties both the spear list and the origin
        // list.
        for (SpearData spear : ACTIVE_SPEARS) {
            if (spear.display != null && !spear.display.m_213877_()) {
                spear.display.m_146870_();
            }
        }
        ACTIVE_SPEARS.clear();
        SPEAR_ORIGINS.clear();
    }
}
