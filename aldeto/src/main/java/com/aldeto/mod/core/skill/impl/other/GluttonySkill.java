/*
 * Implements a hold-to-cast devour skill in which each call to onHoldTick runs only on the server
 * and spends yellow SP scaled by the attack stat. It damages every living entity inside a
 * 60-degree cone from the player's eyes and feeds the player by the health removed. When modeIndex
 * is 1 it also clears blocks in the cone every third tick, feeding by block hardness.
 * getScaledRange sets the cone length from the player's size, and isInCone is the one
 * angle-and-distance test used for both entities and blocks. Running out of SP ends the hold,
 * clears the casting state and sends an empty casting packet to the client.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.SkillCastingStatePacket;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Gluttony Skill
 * 
 * 主动效果（长按蓄力）：
 * 吞噬 - 创建锥形AOE，对生物造成伤害，破坏方块
 *       消耗技力值（SP黄），补充饱食度
 */
public class GluttonySkill extends Skill {

    // ===== 吞噬参数 =====
    /** 吞噬范围 */
    private static final double CONE_RANGE = 12.0;
    /** 锥形基础宽度 */
    private static final double CONE_BASE_WIDTH = 2.0;
    /** 锥形末端最大宽度 */
    private static final double CONE_MAX_WIDTH = 10.0;
    /** 锥形角度（弧度） */
    private static final double CONE_ANGLE = Math.toRadians(60);

    
    /** 破坏方块间隔（每3个tick破坏一次） */
    private static final int BLOCK_BREAK_INTERVAL = 3;

    public GluttonySkill() {
        super("gluttony", "Gluttony", 
              new ResourceLocation("aldeto", "textures/gui/skills/gluttony.png"),
              SkillType.ACTIVE, false, "Other");
        // Modes are added in this order, so their indexes are fixed by it; onHoldTick compares
        // modeIndex against 1 to decide whether blocks are broken.
        addMode("Default");
        addMode("Entity Only");
    }

    /**
     * 静态方法：获取玩家的Gluttony实例等级
     */
    public static int getGluttonyLevel(Player player) {
        // A null player, missing capability data or an unlearned skill all give level 0, so
        // hasGluttony is false in each of those cases.
        if (player == null) return 0;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return 0;
        SkillInstance instance = data.getSkillInstance("gluttony");
        return instance != null ? instance.getLevel() : 0;
    }
    
    /**
     * 静态方法：检查玩家是否拥有Gluttony
     */
    public static boolean hasGluttony(Player player) {
        return getGluttonyLevel(player) > 0;
    }

    @Override
    public int getMaxLevel() {
        return 1;
    }
    
    @Override
    public boolean canEvolve() {
        return false; // Ultimate skill
    }
    
    @Override
    public int getBaseCost() {
        // A cost of -1 marks the skill as not purchasable, matching the learning conditions listed
        // below.
        return -1; // Cannot be purchased
    }
    
    @Override
    public float getBaseGain() {
        return 0.0f;
    }
    
    @Override
    public float getBaseExp() {
        return 0.0f;
    }
    
    @Override
    public float getGrowthRate() {
        return 1.0f;
    }
    
    @Override
    public float getDifficultyModifier() {
        return 1.0f;
    }

    /**
     * Gluttony允许在技能列表中开关
     */
    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        // Any learned instance can be toggled, with no level or resource check.
        return instance != null;
    }
    
    @Override
    public void onTick(Player player, int level, int modeIndex) {}
    
    // ===== Hold-to-Cast support =====
    
    @Override
    public boolean isHoldToCast() {
        return true;
    }
    
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Always reports success; the actual work happens per tick in onHoldTick, not at the end
        // of the cast.
        return true;
    }
    
    /**
     * 计算基于玩家体积的射程
     * 公式：12 + min(max(0, max(宽度/0.6, 高度/1.8) - 1)/3, 1) * 12
     * 人类体型（宽度0.6，高度1.8）时返回12格
     */
    private double getScaledRange(Player player) {
        // Width and height come from the player's current bounding box, so a resized player gets a
        // longer cone.
        AABB bb = player.m_20191_();
        double width = bb.m_82362_();
        double height = bb.m_82376_();
        double humanWidth = 0.6;
        double humanHeight = 1.8;
        
        // 计算体积因子（使用宽度和高度的最大值）
        double sizeRatio = Math.max(width / humanWidth, height / humanHeight);
        // Example: a 1.2 by 1.8 box gives ratio max(2, 1) = 2, sizeDiff 1, range 12 + (1/3)*12 =
        // 16; a ratio of 4 or more hits the cap and gives 24, and anything at or below human size
        // stays at 12.
        double sizeDiff = Math.max(0, sizeRatio - 1.0);
        
        // 范围 = 12 + min(sizeDiff / 3, 1) * 12
        return CONE_RANGE + Math.min(sizeDiff / 3.0, 1.0) * CONE_RANGE;
    }
    
    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        // Returns on the client-side level, so damage, feeding and block changes happen only on
        // the server.
        if (player.m_9236_().f_46443_) return;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        // 消耗技力值（SP黄）
        int spCost = Math.max(1, data.getAttack() / 20);
        // Cost is attack/20 with a floor of 1, e.g. attack 50 costs 2 SP and attack 10 still costs
        // 1; the check happens before any effect, so a failed payment deals no damage.
        if (!data.consumeSPYellow(spCost)) {
            // 技力值耗尽，自动停止整个Gluttony
            SkillInstance instance = data.getSkillInstance(getId());
            if (instance != null) {
                // Stopping goes through onHoldEnd first and then clears both channeling and
                // casting on the instance; without the clears the skill would keep being held
                // after SP is gone.
                onHoldEnd(player, level, modeIndex);
                instance.clearChanneling();
                instance.clearCasting();
            }
            // 清除客户端ActionBar，发送空包停止显示
            if (player instanceof ServerPlayer sp) {
                // The zeroed packet resets the client's casting display, and markDirty flags the
                // changed capability data for syncing.
                NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> sp),
                    new SkillCastingStatePacket("", 0, 0, false, false, 0)
                );
                SpiderCapability.markDirty(sp);
            }
            return;
        }
        
        if (player instanceof ServerPlayer sp) {
            ServerLevel serverLevel = sp.m_284548_();
            Vec3 eyePos = sp.m_146892_();
            Vec3 look = sp.m_20154_();
            // Damage is attack/10 with a floor of 1, e.g. attack 50 deals 5 per tick.
            int damage = Math.max(1, data.getAttack() / 10);
            
            // 根据体积缩放射程
            double range = getScaledRange(sp);
            
            // 创建按锥形缩放后的碰撞箱来查找实体
            double maxRadiusAtEnd = range * Math.tan(CONE_ANGLE / 2);
            // The box is a cube of half-width range*tan(30°) around the eyes, widened toward look
            // scaled by range; for range 12 that half-width is about 6.93, so the far edge of the
            // cone is covered. The box only narrows the search, and the predicate does the exact
            // cone test.
            AABB coneBox = new AABB(
                eyePos.f_82479_ - maxRadiusAtEnd, eyePos.f_82480_ - maxRadiusAtEnd, eyePos.f_82481_ - maxRadiusAtEnd,
                eyePos.f_82479_ + maxRadiusAtEnd, eyePos.f_82480_ + maxRadiusAtEnd, eyePos.f_82481_ + maxRadiusAtEnd
            ).m_82369_(look.m_82490_(range));
        
            // 查找范围内的生物
            List<LivingEntity> targets = serverLevel.m_6443_(
                LivingEntity.class, 
                coneBox,
                e -> e != sp && e.m_6084_() && isInCone(eyePos, look, e.m_20182_(), range)
                    || e != sp && e.m_6084_() && isInCone(eyePos, look, e.m_146892_(), range)
                    || e != sp && e.m_6084_() && isInCone(eyePos, look, e.m_20191_().m_82399_(), range)
            );
        
            // An entity counts as a target if its position, eye position or box centre lies in the
            // cone, so a large mob whose feet fall outside can still be hit.
            for (LivingEntity target : targets) {
                float hpBefore = target.m_21223_();
                // 在造成伤害前设置标记，标识由吞噬造成的击杀
                target.getPersistentData().m_128379_("GluttonyKilled", true);
                target.m_6469_(DamageTypeRegistry.impact(sp, null), damage);
                
                // 如果目标未死亡，清除标记
                if (target.m_6084_()) {
                    target.getPersistentData().m_128473_("GluttonyKilled");
                }
                
                float hpAfter = target.m_21223_();
                // Nutrition follows health actually lost, capped at the damage dealt and floored
                // at 1. Example: damage 5 on a target at 3 HP gives 3; a target that takes no
                // damage still gives 1.
                float hpConsumed = Math.max(0, hpBefore - hpAfter);
                if (hpConsumed > damage) hpConsumed = damage;
                int nutrition = Math.max(1, (int)hpConsumed);
                // Food is added with a zero saturation modifier, so only the hunger value rises.
                sp.m_36324_().m_38707_(nutrition, 0.0f);
            }
        
            // 破坏方块（仅阶段1）
            if (modeIndex == 1 && sp.f_19797_ % BLOCK_BREAK_INTERVAL == 0) {
                // Block breaking runs only when modeIndex is 1, and then only when the player's
                // tick count is divisible by 3, which limits how often the costly block scan runs.
                breakBlocksInCone(serverLevel, sp, eyePos, look, range);
            }
        }
    }
    
    /**
     * 锥形蓄力停止
     */
    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {}
    
    /**
     * 判断位置是否在锥形范围内
     */
    private boolean isInCone(Vec3 origin, Vec3 direction, Vec3 target, double range) {
        Vec3 toTarget = target.m_82546_(origin);
        double dist = toTarget.m_82553_();
        
        // Points closer than 0.1 are rejected, which also avoids normalizing a near-zero vector,
        // including the caster's own eye position.
        if (dist > range || dist < 0.1) return false;
        
        double dot = toTarget.m_82541_().m_82526_(direction.m_82541_());
        // Clamping the dot product to 1 keeps floating-point rounding from making acos return NaN
        // for targets straight ahead.
        double angle = Math.acos(Math.min(1.0, dot));
        
        // The half-angle is 30 degrees, so the full cone spans 60.
        return angle <= CONE_ANGLE / 2;
    }
    
    /**
     * 获取锥形的边界框
     */
    @SuppressWarnings("unused")
    private AABB getConeBoundingBox(Vec3 origin, Vec3 direction, double range) {
        // The box pads both the eye position and the cone tip by half of CONE_MAX_WIDTH (5 blocks)
        // on every axis.
        Vec3 end = origin.m_82549_(direction.m_82490_(range));
        double halfWidth = CONE_MAX_WIDTH / 2;
        
        return new AABB(
            Math.min(origin.f_82479_, end.f_82479_) - halfWidth,
            Math.min(origin.f_82480_, end.f_82480_) - halfWidth,
            Math.min(origin.f_82481_, end.f_82481_) - halfWidth,
            Math.max(origin.f_82479_, end.f_82479_) + halfWidth,
            Math.max(origin.f_82480_, end.f_82480_) + halfWidth,
            Math.max(origin.f_82481_, end.f_82481_) + halfWidth
        );
    }
    
    /**
     * 破坏锥形范围内的方块，并按方块硬度补充饱食度
     */
    private void breakBlocksInCone(ServerLevel level, 
                                    ServerPlayer player, 
                                    Vec3 origin, Vec3 direction, double range) {
        
        // A set collects positions so that the overlapping spheres of consecutive steps add each
        // block only once.
        Set<BlockPos> blocksToBreak = new HashSet<>();
        double tanHalf = Math.tan(CONE_ANGLE / 2);
        
        // 使用球体检测的方式破坏方块：沿着方向逐步推进，每隔一段距离在该位置周围破坏方块
        // 这样可以确保在角落位置也会破坏方块，避免圆角效果
        double step = 0.8; // 步长（较小以确保角落也被覆盖）
        
        // Walks along the look direction in 0.8-block steps up to range, so with range 12 there
        // are 15 sample points.
        for (double distance = step; distance <= range; distance += step) {
            Vec3 point = origin.m_82549_(direction.m_82490_(distance));
            BlockPos centerPos = BlockPos.m_274446_(point);
            
            // 在这个位置周围破坏方块，半径是根据距离计算的扇形半径
            double currentRadius = distance * tanHalf;
            double currentRadiusSq = currentRadius * currentRadius;
            // Example: at distance 8 the cone radius is about 4.62, so offsets from -5 to 5 are
            // scanned and kept if x²+y²+z² ≤ 21.3 + 1.
            int blockRadius = (int) Math.ceil(currentRadius);
            
            // 扫描球体内的方块
            for (int x = -blockRadius; x <= blockRadius; x++) {
                for (int y = -blockRadius; y <= blockRadius; y++) {
                    for (int z = -blockRadius; z <= blockRadius; z++) {
                        double distSq = x * x + y * y + z * z;
                        
                        // 检查是否在当前距离的扇形半径内（允许1格的容差，以填补角落）
                        if (distSq <= currentRadiusSq + 1.0) {
                            BlockPos checkPos = centerPos.m_7918_(x, y, z);
                            
                            // Skips the cone test for positions already accepted at an earlier
                            // step.
                            if (blocksToBreak.contains(checkPos)) continue;
                            
                            Vec3 blockCenter = Vec3.m_82512_(checkPos);
                            // Each candidate is still checked by its block centre against the full
                            // cone, so the extra 1.0 tolerance only widens the candidate set and
                            // never reaches past the cone.
                            if (isInCone(origin, direction, blockCenter, range)) {
                                blocksToBreak.add(checkPos);
                            }
                        }
                    }
                }
            }
        }
        
        for (BlockPos blockPos : blocksToBreak) {
            BlockState state = level.m_8055_(blockPos);
            
            // 跳过空气方块和不可破坏的方块
            if (state.m_60795_()) continue;
            
            float hardness = state.m_60800_(level, blockPos);
            // A negative hardness marks an unbreakable block; these are left in place and give no
            // food.
            if (hardness < 0) continue; // 不可破坏
            
            // 屏蔽：基岩、屏障以及命令方块等
            ResourceLocation blockKey = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
            if (blockKey != null) {
                String name = blockKey.toString();
                // Blocks are also skipped by registry id: exact bedrock and barrier, and any id
                // containing "command_block" or "elroe".
                if (name.equals("minecraft:bedrock") || name.equals("minecraft:barrier") || name.contains("command_block") || name.contains("elroe")) {
                    continue; // 跳过不应被吞噬的方块
                }
            }
            
            // 获得营养值（根据方块硬度）
            if (hardness > 0) {
                // Food is twice the hardness, truncated, with a floor of 1; e.g. hardness 1.5
                // gives 3 and 0.3 gives 1, while zero-hardness blocks are removed for nothing. The
                // block is then set to air with flag 3, which notifies neighbours and sends the
                // change to clients.
                player.m_36324_().m_38707_(Math.max(1, (int)(hardness * 2.0f)), 0.0f);
            }
            
            // 破坏方块
            level.m_7731_(blockPos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of(); // Ultimate skill, no further evolution
    }

    @Override
    public String getDescription() {
        // This text and the behavior list are display strings only; the numbers they show are not
        // read by the logic above.
        return "n % of the power to reach godhood. " +
               "Allows the user to eat anything and stock it away as pure energy. " +
               "In addition, the user will gain the ability to surpass the W system and interfere with the MA field.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive: Can eat any item",
            "  - Food items: +500% nutrition (6x total)",
            "  - Tools/Armor: converts durability/10 to nutrition",
            "  - Other items: nutrition based on rarity",
            "    COMMON: 1, UNCOMMON: 3, RARE: 6, EPIC: 10",
            "  - Cannot eat indestructible items",
            "",
            "Active (Hold-to-Cast): Gluttony Devour",
            "  - Creates a cone-shaped AOE in front of player",
            "  - Deals attack/200 damage per tick to entities",
            "  - Breaks blocks in the cone path",
            "  - Costs attack/200 SP Yellow per tick",
            "  - Ends when SP Yellow + SP Red are depleted",
            "",
            "Surplus: Excess food stored as pure energy",
            "  - No weight gain",
            "  - Excess HP/MP/SP Red available as buffer"
        );
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        // These conditions are shown to the player; getBaseCost returning -1 is what blocks
        // purchase in code.
        return List.of(
            "Evolve from Satiation at max level",
            "Cannot be learned through combat or purchase"
        );
    }
}
