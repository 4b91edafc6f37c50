/*
 * Runs one meteorite per caster, keyed by UUID. startMeteorite spawns a scaled block display above
 * the caster and stores its MeteoriteData. Each tickMeteorite call breaks one nearby ground block,
 * launches a falling-block copy toward the meteorite's centre, grows the display and raises it.
 * crashMeteorite picks a ground target and marks the meteorite as crashing. The server tick
 * handler then moves it along a 30-tick path and explodes it, removes tagged flying blocks that
 * reach the centre height, and deals impact damage when a tracked boulder entity vanishes. Tick
 * and crash do nothing until startMeteorite has stored data for that caster.
 */
package com.aldeto.mod.core.logic;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 流星管理器（基于 BlockDisplay 实体 + 飞行方块引力吸收）
 *
 * 吸收的方块以飞行方块（FallingBlockEntity）的形式向流星质心飞去，
 * 到达质心高度附近时被移除。
 */
@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MeteoriteHandler {

    /**
     * One entry per caster UUID. Starting again for the same caster replaces the entry and
     * discards the old display entity.
     */
    private static final Map<UUID, MeteoriteData> ACTIVE = new HashMap<>();
    /**
     * Kept in step with the crashing flag: added when a crash begins, and removed on restart, on
     * explosion, when the display disappears, and in clear.
     */
    private static final Set<UUID> CRASHING = new HashSet<>();

    // 昆仑石飞行物追踪表 (UUID -> 信息)
    private static final Map<UUID, BoulderTracker> TRACKED_BOULDERS = new HashMap<>();
    /**
     * Holds a boulder's damage and owner. lastPos and level are refreshed every server tick while
     * the entity is alive, so the impact happens where the boulder was last seen.
     */
    public static class BoulderTracker {
        public final float damage;
        public final UUID ownerUUID;
        public Vec3 lastPos;
        public ServerLevel level;
        public BoulderTracker(float damage, UUID ownerUUID, Vec3 lastPos) {
            this.damage = damage;
            this.ownerUUID = ownerUUID;
            this.lastPos = lastPos;
        }
    }

    /**
     * Mutable per-caster state. crashed stops further absorbing, and crashing drives the crash
     * animation in onServerTick; crashMeteorite sets both together.
     */
    public static class MeteoriteData {
        public Display.BlockDisplay entity;
        public ServerLevel level;
        public Vec3 centerPos;
        public float currentScale;
        public int blockCount;
        public UUID ownerId;
        public boolean crashed;
        public boolean crashing;
        public int crashTick;
        public Vec3 crashStart;
        public Vec3 crashTarget;
        public float crashDamage;
        public Vec3 playerPos; // 追踪施法者实时位置

        public MeteoriteData(Display.BlockDisplay entity, ServerLevel level,
                             Vec3 centerPos, UUID ownerId) {
            this.entity = entity; this.level = level;
            this.centerPos = centerPos; this.ownerId = ownerId;
            // A starting scale of 0.5 matches the transform applied at spawn. Each absorbed block
            // later adds 0.2 to it.
            this.currentScale = 0.5f; this.blockCount = 0;
            this.crashed = false; this.crashing = false;
            this.crashTick = 0; this.playerPos = centerPos;
        }
    }

    /**
     * Builds the NBT float list that the display transformation fields expect, such as a
     * 3-component scale or a 4-component rotation.
     */
    private static ListTag createFloatList(float... values) {
        ListTag list = new ListTag();
        for (float v : values) list.add(FloatTag.m_128566_(v));
        return list;
    }

    /**
     * Patches a tag that was saved from the entity and is loaded back afterwards. The rotations
     * are identity quaternions (0,0,0,1) and the scale is uniform. A start_interpolation of 0
     * makes the client blend to the new scale over interpolationDuration ticks: 0 at spawn is
     * instant, 3 while absorbing and 2 while crashing.
     */
    private static void applyTransform(CompoundTag tag, float scale, int interpolationDuration) {
        BlockState state = Blocks.f_50069_.m_49966_();
        tag.m_128365_("block_state", NbtUtils.m_129202_(state));
        CompoundTag trans = new CompoundTag();
        trans.m_128365_("translation", createFloatList(0f,0f,0f));
        trans.m_128365_("scale", createFloatList(scale,scale,scale));
        trans.m_128365_("left_rotation", createFloatList(0f,0f,0f,1f));
        trans.m_128365_("right_rotation", createFloatList(0f,0f,0f,1f));
        tag.m_128365_("transformation", trans);
        tag.m_128405_("interpolation_duration", interpolationDuration);
        tag.m_128405_("start_interpolation", 0);
    }

    // ===== 开始流星 =====
    public static void startMeteorite(Player player) { startMeteorite((LivingEntity) player); }
    /** 开始流星吸收 */
    public static void startMeteorite(LivingEntity caster) {
        // Returns early on the client-side level, so the cast to ServerLevel below only runs on
        // the server.
        if (caster.m_9236_().f_46443_) return;
        ServerLevel level = (ServerLevel) caster.m_9236_();
        Display.BlockDisplay display = EntityType.f_268573_.m_20615_(level);
        if (display == null) return;

        // Spawns the display 4 blocks above the caster's position. That point also becomes the
        // initial centre that flying blocks aim at.
        Vec3 spawnPos = caster.m_20182_().m_82520_(0, 4.0, 0);
        display.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);

        // Display properties are changed by saving the entity to NBT, editing the tag, and loading
        // it back. The same round trip is repeated whenever the scale changes.
        CompoundTag tag = new CompoundTag();
        display.m_20240_(tag);
        applyTransform(tag, 0.5f, 0);
        display.m_20258_(tag);
        level.m_7967_(display);

        MeteoriteData data = new MeteoriteData(display, level, spawnPos, caster.m_20148_());
        data.playerPos = caster.m_20182_();
        // Replacing an entry would otherwise leave the old display in the world with nothing
        // tracking it, so a still-present previous display is removed.
        MeteoriteData previous = ACTIVE.put(caster.m_20148_(), data);
        if (previous != null && previous.entity != null && !previous.entity.m_213877_()) previous.entity.m_146870_();
        // A restarted meteorite must not inherit a crash marker left from a previous one.
        CRASHING.remove(caster.m_20148_());
    }

    // ===== 吸取方块 =====
    public static boolean tickMeteorite(Player player) { return tickMeteorite((LivingEntity) player); }
    /** 吸取一个方块 */
    public static boolean tickMeteorite(LivingEntity caster) {
        // Returns false when there is no live meteorite or it has already crashed, so the caller
        // can tell that absorbing has stopped.
        MeteoriteData data = ACTIVE.get(caster.m_20148_());
        if (data == null || data.entity == null || data.entity.m_213877_()) return false;
        if (data.crashed) return false;

        data.playerPos = caster.m_20182_();
        ServerLevel level = data.level;
        BlockPos nearestBlock = findGroundBlock(level, caster, data.playerPos);

        if (nearestBlock != null) {
            // The state is read before the block is destroyed, so the flying copy shows the
            // original block.
            BlockState state = level.m_8055_(nearestBlock);
            // 破坏方块（不掉落物品）
            level.m_46961_(nearestBlock, false);

            // 生成飞行方块向质心移动
            spawnFlyingBlock(level, nearestBlock, state, data.centerPos);

            // Scale grows linearly with the count: after 5 blocks it is 0.5 + 5 × 0.2 = 1.5.
            data.blockCount++;
            data.currentScale = 0.5f + data.blockCount * 0.2f;
            CompoundTag tag = new CompoundTag();
            data.entity.m_20240_(tag);
            applyTransform(tag, data.currentScale, 3);
            data.entity.m_20258_(tag);

            // The centre rises 0.15 per block. The flying block launched above was aimed at the
            // centre before this rise.
            data.centerPos = data.centerPos.m_82520_(0, 0.15, 0);
            data.entity.m_6034_(data.centerPos.f_82479_, data.centerPos.f_82480_, data.centerPos.f_82481_);

            // Plays a sound on every second block, with pitch rising 0.01 per block: the 10th
            // block plays at pitch 0.7.
            if (data.blockCount % 2 == 0)
                level.m_6263_(null, data.centerPos.f_82479_, data.centerPos.f_82480_, data.centerPos.f_82481_,
                        SoundEvents.f_12445_, SoundSource.PLAYERS, 0.5f, 0.6f + data.blockCount * 0.01f);
            return true;
        }
        return false;
    }

    // ===== 坠落 =====
    public static void crashMeteorite(Player player) { crashMeteorite((LivingEntity) player); }
    /** 流星坠落 */
    public static void crashMeteorite(LivingEntity caster) {
        // Does nothing without a live meteorite for this caster.
        MeteoriteData data = ACTIVE.get(caster.m_20148_());
        if (data == null || data.entity == null || data.entity.m_213877_()) return;
        // A second call during a crash would re-aim it mid-flight, so it is ignored.
        if (data.crashing) return;

        data.crashing = true;
        data.crashed = true;
        // Damage is 800 plus 20 per absorbed block, so 10 blocks give 1000. It is computed in int
        // and stored as float.
        data.crashDamage = 800 + data.blockCount * 20;
        // The crash path starts from wherever the display currently is.
        data.crashStart = data.entity.m_20182_();

        // 目标坠落点：施法者视线前方 40 格的地面
        Vec3 crashTarget;
        // A living caster aims the crash ahead of them. Otherwise the crash falls straight down
        // from the meteorite.
        if (caster.m_6084_() && data.level != null) {
            // 从施法者眼睛位置沿视线水平方向取前方点
            Vec3 eyePos = caster.m_20299_(1.0F);
            Vec3 viewVec = caster.m_20252_(1.0F); // 视线方向（含Y）
        // 取水平分量作为前方方向，忽略上下角度
        Vec3 horizontalDir = new Vec3(viewVec.f_82479_, 0, viewVec.f_82481_);
            // When the caster looks almost straight up or down, the horizontal part of the view is
            // near zero and cannot be normalized. The code then falls back to the other direction
            // vector, and finally to +X.
            if (horizontalDir.m_82556_() > 1.0E-5D) {
                horizontalDir = horizontalDir.m_82541_();
            } else {
                // 兜底：用原始朝向
                horizontalDir = new Vec3(caster.m_20154_().f_82479_, 0, caster.m_20154_().f_82481_);
                if (horizontalDir.m_82556_() > 1.0E-5D) horizontalDir = horizontalDir.m_82541_();
                else horizontalDir = new Vec3(1, 0, 0);
            }
            double frontDist = 40.0;
            // The target column is 40 blocks ahead of the eyes, horizontally only.
            Vec3 targetXZ = eyePos.m_82549_(horizontalDir.m_82490_(frontDist));
            // 从 targetXZ 高空向下追踪，找到第一个实体方块
            double targetY = data.crashStart.f_82480_;
            BlockPos groundBlock = null;
            // Scans down from the meteorite's start height for at most 81 levels, taking the first
            // block whose state passes the solidity check. A start at y=100 checks y=100 down to
            // y=20.
            for (int y = (int)targetY; y >= (int)targetY - 80; y--) {
                BlockPos check = BlockPos.m_274561_(targetXZ.f_82479_, y, targetXZ.f_82481_);
                if (data.level.m_8055_(check).m_60838_(data.level, check)) {
                    groundBlock = check;
                    break;
                }
            }
            if (groundBlock != null) {
                // Aims at the centre of the top face of the found block.
                crashTarget = new Vec3(groundBlock.m_123341_() + 0.5, groundBlock.m_123342_() + 1,
                    groundBlock.m_123343_() + 0.5);
            } else {
                // 回退：地下层
                crashTarget = new Vec3(targetXZ.f_82479_, data.crashStart.f_82480_ - 60, targetXZ.f_82481_);
            }
        } else {
            // 施法者已死亡或无世界：在流星正下方找地面
            Vec3 doomCenter = data.crashStart.m_82520_(0, -50, 0);
            // The default target is 50 blocks below the start. It is kept only if the 51-level
            // scan below finds no qualifying block.
            BlockPos groundBlock = BlockPos.m_274561_(doomCenter.f_82479_, doomCenter.f_82480_, doomCenter.f_82481_);
            if (data.level != null) {
                for (int y = (int)data.crashStart.f_82480_; y >= (int)data.crashStart.f_82480_ - 50; y--) {
                    BlockPos check = BlockPos.m_274561_(doomCenter.f_82479_, y, doomCenter.f_82481_);
                    if (data.level.m_8055_(check).m_60838_(data.level, check)) {
                        groundBlock = check;
                        break;
                    }
                }
            }
            // As above, the target is the top-face centre of the chosen block.
            crashTarget = new Vec3(groundBlock.m_123341_() + 0.5, groundBlock.m_123342_() + 1, groundBlock.m_123343_() + 0.5);
        }
        data.crashTarget = crashTarget;
        // From here onServerTick animates and detonates the meteorite; the entry stays in ACTIVE
        // until the explosion.
        CRASHING.add(caster.m_20148_());
    }

    /**
     * Stays true during the crash animation, until the explosion or the display's removal drops
     * the entry.
     */
    public static boolean isActive(LivingEntity entity) { return ACTIVE.containsKey(entity.m_20148_()); }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acting only in the END phase gives exactly one update per server tick.
        if (event.phase != TickEvent.Phase.END) return;

        Iterator<Map.Entry<UUID, MeteoriteData>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, MeteoriteData> entry = it.next();
            MeteoriteData data = entry.getValue();
            // A display removed by anything else drops the whole entry, so a vanished meteorite
            // never explodes.
            if (data.entity == null || data.entity.m_213877_()) { it.remove(); CRASHING.remove(entry.getKey()); continue; }

            if (data.crashing) {
                data.crashTick++;
                // At tick 30 the explosion fires at the target. The owner is looked up by UUID in
                // the meteorite's level and may be null, in which case no entity is spared.
                if (data.crashTick >= 30) {
                    dealRealExplosion(data.level, data.crashTarget, data.crashDamage,
                        data.level.m_8791_(data.ownerId) instanceof LivingEntity le ? le : null);
                    data.entity.m_146870_();
                    it.remove(); CRASHING.remove(entry.getKey());
                } else {
                    // Linear interpolation from start to target. At tick 15, p = 0.5: the display
                    // is halfway and shrinks to 0.75 of its absorbed scale, with a floor of 0.3.
                    float p = data.crashTick / 30.0f;
                    Vec3 pos = data.crashStart.m_165921_(data.crashTarget, p);
                    data.entity.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                    float scale = data.currentScale * (1 - p * 0.5f);
                    CompoundTag t = new CompoundTag();
                    data.entity.m_20240_(t);
                    applyTransform(t, Math.max(0.3f, scale), 2);
                    data.entity.m_20258_(t);
                    // Sound and particles play every 5 ticks, at ticks 5, 10, 15, 20 and 25.
                    if (data.crashTick % 5 == 0) {
                        data.level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                                SoundEvents.f_12445_, SoundSource.PLAYERS, 1.0f, 0.5f);
                        data.level.m_8767_(ParticleTypes.f_123755_,
                                pos.f_82479_, pos.f_82480_, pos.f_82481_, 3, 0.3, 0.3, 0.3, 0.02);
                    }
                }
                continue;
            }
        }

        // Handle boulder impact detection: when boulder disappears (landed), deal AOE damage
        Iterator<Map.Entry<UUID, BoulderTracker>> boulderIt = TRACKED_BOULDERS.entrySet().iterator();
        while (boulderIt.hasNext()) {
            Map.Entry<UUID, BoulderTracker> entry = boulderIt.next();
            UUID boulderUUID = entry.getKey();
            BoulderTracker tracker = entry.getValue();
            boolean found = false;
            // Searches every server level for the boulder UUID and records its position and level
            // in the first level where it is found alive.
            for (ServerLevel sl : net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_129785_()) {
                FallingBlockEntity fb = (FallingBlockEntity) sl.m_8791_(boulderUUID);
                if (fb != null && fb.m_6084_()) {
                    tracker.lastPos = fb.m_20182_();
                    tracker.level = sl;
                    found = true;
                    break;
                }
            }
            // Not alive in any level counts as landed or destroyed. The tracker is always dropped
            // afterwards, even without a known position.
            if (!found) {
                // Boulder disappeared → landed or destroyed; impact is handled in the level it was last seen in
                if (tracker.lastPos != null) {
                    // The loop body runs for that level only (the first level if none is known), because of the break.
                    for (ServerLevel sl : net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_129785_()) {
                        if (tracker.level != null && sl != tracker.level) continue;
                        // The owner is resolved in the impact level. When it is absent, owner
                        // stays null and nobody is excluded from the damage.
                        LivingEntity owner = tracker.ownerUUID != null ? sl.m_46003_(tracker.ownerUUID) : null;
                        dealBoulderImpact(sl, tracker.lastPos, tracker.damage, owner);
                        break;
                    }
                }
                boulderIt.remove();
            }
        }

        // 管理飞行方块：到达质心高度附近时销毁
        for (MeteoriteData data : ACTIVE.values()) {
            if (data.entity == null || data.entity.m_213877_()) continue;
            Vec3 target = data.centerPos;
            // 找带 meteorite_flying 标记的飞行方块实体（水平 10 格、垂直 5 格范围内）
            double checkRadius = 10.0;
            // Flying blocks are matched by their persistent tag inside a box 10 blocks out
            // horizontally and 5 blocks out vertically. Only those within 2 blocks of the centre's
            // height are removed; the rest keep flying as ordinary falling blocks.
            double tY = target.f_82480_;
            for (FallingBlockEntity fb : data.level.m_6443_(FallingBlockEntity.class,
                    new AABB(target.f_82479_ - checkRadius, tY - 5, target.f_82481_ - checkRadius,
                             target.f_82479_ + checkRadius, tY + 5, target.f_82481_ + checkRadius),
                    e -> e.getPersistentData().m_128471_("meteorite_flying"))) {
                if (Math.abs(fb.m_20186_() - tY) < 2.0) {
                    // 只移除飞行实体，不恢复方块
                    fb.m_146870_();
                }
            }
        }
    }

    /** 追踪一个新的昆仑石飞行物 */
    public static void trackBoulder(FallingBlockEntity boulder, float damage, UUID ownerUUID) {
        // The starting position lets an impact happen even if the boulder is never seen alive on a
        // later tick. level stays null when the entity is not in a ServerLevel.
        BoulderTracker bt = new BoulderTracker(damage, ownerUUID, boulder.m_20182_());
        if (boulder.m_9236_() instanceof ServerLevel bl) bt.level = bl;
        TRACKED_BOULDERS.put(boulder.m_20148_(), bt);
    }

    /** 昆仑石撞击伤害 */
    private static void dealBoulderImpact(ServerLevel level, Vec3 position, float damage, LivingEntity owner) {
        // The impact box spans 3 × 2 × 3 blocks around the last seen position.
        AABB damageBox = new AABB(position.f_82479_ - 1.5, position.f_82480_ - 1.0, position.f_82481_ - 1.5,
                                   position.f_82479_ + 1.5, position.f_82480_ + 1.0, position.f_82481_ + 1.5);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, damageBox,
                e -> e.m_6084_() && (owner == null || e != owner))) {
            com.aldeto.mod.core.entity.StatManagerBypass.dealDamage(target, owner, damage,
                com.aldeto.mod.data.DamageTypeRegistry.earth(owner, null), com.aldeto.mod.core.logic.DamageElement.EARTH);
            // 施加3秒缓慢（钝伤效果）
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2, false, false));
            // 击飞
            Vec3 dir = target.m_20182_().m_82546_(position);
            // Uses only the horizontal direction away from the impact. A target standing exactly
            // on the point normalizes to zero, so the up vector is substituted, which gives no
            // horizontal push.
            dir = new Vec3(dir.f_82479_, 0, dir.f_82481_).m_82541_();
            if (dir.m_82556_() < 0.001) dir = new Vec3(0, 1, 0);
            // The direction is negated because the knockback call takes the direction toward the
            // source. The target is therefore pushed away from the impact point with strength 0.6.
            target.m_147240_(0.6f, -dir.f_82479_, -dir.f_82481_);
        }
        level.m_8767_(ParticleTypes.f_123755_, position.f_82479_, position.f_82480_, position.f_82481_,
                5, 0.3, 0.2, 0.3, 0.02);
    }

    // ===== 真实爆炸: 使用 Minecraft 原版破坏系统 =====
    private static void dealRealExplosion(ServerLevel level, Vec3 pos, float damage, LivingEntity owner) {
        if (level == null || pos == null) return;
        // The radius is 2 plus damage/400, with the bonus capped at 3. Damage 1000 gives 4.5, and
        // any damage of 1200 or more gives 5.
        float explosionRadius = 2.0f + Math.min(damage / 400f, 3.0f);
        // 原版爆炸：破坏方块 + 掉落物品
        level.m_254849_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, explosionRadius,
                Level.ExplosionInteraction.TNT);
        // 额外伤害生物，随距离衰减
        double dmgRadius = explosionRadius + 1.0;
        // The box reaches 1 block past the blast radius horizontally and 2 blocks vertically
        // around the target.
        AABB dmgBox = new AABB(pos.f_82479_-dmgRadius, pos.f_82480_-2, pos.f_82481_-dmgRadius,
                               pos.f_82479_+dmgRadius, pos.f_82480_+2, pos.f_82481_+dmgRadius);
        // Guards against hitting the same entity twice within this explosion.
        java.util.Set<UUID> hitUUIDs = new java.util.HashSet<>();
        for (net.minecraft.world.entity.LivingEntity e : level.m_6443_(net.minecraft.world.entity.LivingEntity.class, dmgBox,
                ent -> ent.m_6084_() && (owner == null || ent != owner))) {
            if (hitUUIDs.contains(e.m_20148_())) continue;
            hitUUIDs.add(e.m_20148_());
            // The falloff is linear in squared distance: at half the radius, 1 − 0.25 leaves 75%
            // of the damage. Entities in the box corners beyond the radius take no damage but are
            // still knocked back.
            double distSq = e.m_20238_(pos);
            double maxDistSq = dmgRadius * dmgRadius;
            if (distSq < maxDistSq) {
                float dmgPct = (float)(1.0 - distSq / maxDistSq);
                com.aldeto.mod.core.entity.StatManagerBypass.dealDamage(
                    e, owner, damage * dmgPct,
                    com.aldeto.mod.data.DamageTypeRegistry.earth(owner, null),
                    com.aldeto.mod.core.logic.DamageElement.EARTH);
            }
            // 强力击飞：垂直 + 水平
            Vec3 dir = e.m_20182_().m_82546_(pos).m_82541_();
            if (dir.m_82556_() < 0.001) dir = new Vec3(0, 1, 0);
            // 水平击退只取 X/Z，再额外加上向上的速度
            e.m_147240_(1.5f, -dir.f_82479_, -dir.f_82481_);
            // Adds 2.5 upward velocity on top of the horizontal knockback of strength 1.5.
            e.m_20256_(e.m_20184_().m_82520_(0, 2.5, 0));
        }
        // A single sound plays at the target after all entities are processed.
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                SoundEvents.f_11913_, SoundSource.PLAYERS, 2f, 0.4f);
    }

    /**
     * Tries up to 15 random columns in the 9 × 9 square around the caster, offsets −4 to +4, and
     * skips columns within one block of the cast position. Each column is scanned from one block
     * above the feet down to five below. The first block that passes the solidity check and is not
     * an excluded kind is returned, or null if every attempt fails.
     */
    private static BlockPos findGroundBlock(ServerLevel level, LivingEntity caster, Vec3 casterPos) {
        RandomSource random = caster.m_217043_();
        for (int attempt = 0; attempt < 15; attempt++) {
            int dx = (int)caster.m_20185_() + random.m_188503_(9) - 4;
            int dz = (int)caster.m_20189_() + random.m_188503_(9) - 4;
            if (Math.abs(dx - (int)casterPos.f_82479_) <= 1 && Math.abs(dz - (int)casterPos.f_82481_) <= 1) continue;
            for (int dy = (int)caster.m_20186_() + 1; dy >= (int)caster.m_20186_() - 5; dy--) {
                BlockPos check = new BlockPos(dx, dy, dz);
                BlockState state = level.m_8055_(check);
                if (!state.m_60838_(level, check)) continue;
                if (state.m_60713_(Blocks.f_50752_)) continue;
                if (state.m_60713_(com.aldeto.mod.data.BlockRegistry.ELROE_LABYRINTH_ENTRANCE.get())
                        || state.m_60713_(com.aldeto.mod.data.BlockRegistry.ELROE_LABYRINTH_EXIT.get())) continue;
                if (state.m_60713_(Blocks.f_50016_)) continue;
                return check;
            }
        }
        return null;
    }

    /**
     * Builds the entity through its non-public constructor via reflection. Any exception is
     * swallowed, so the block is still counted and destroyed even if no flying copy appears.
     */
    private static void spawnFlyingBlock(ServerLevel level, BlockPos from, BlockState state, Vec3 to) {
        try {
            // 通过反射调用 FallingBlockEntity 的私有构造函数
            Constructor<FallingBlockEntity> ctor = FallingBlockEntity.class.getDeclaredConstructor(
                Level.class, double.class, double.class, double.class, BlockState.class);
            ctor.setAccessible(true);
            FallingBlockEntity flying = ctor.newInstance(level,
                from.m_123341_() + 0.5, from.m_123342_() + 0.5, from.m_123343_() + 0.5, state);
            flying.f_31943_ = false; // 不掉落物品
            flying.f_31942_ = 1;
            // 标记为特殊飞行方块，用于后续识别
            flying.getPersistentData().m_128379_("meteorite_flying", true);
            // 飞向质心
            Vec3 dir = to.m_82546_(flying.m_20182_()).m_82541_();
            // Horizontal velocity is 0.3 times the unit direction. Vertical speed is half the
            // distance, capped at 3: 4 blocks gives 2.0, and 10 blocks gives 3.0.
            double dist = to.m_82554_(flying.m_20182_());
            double speed = Math.min(dist * 0.5, 3.0); // 上升速度随距离增大，最大 3.0
            flying.m_20334_(dir.f_82479_ * 0.3, speed, dir.f_82481_ * 0.3);
            level.m_7967_(flying);
        } catch (Exception e) {
            // 静默失败
        }
    }

    /**
     * Same check as the LivingEntity overload.
     */
    public static boolean isActive(Player player) { return ACTIVE.containsKey(player.m_20148_()); }
    /**
     * Discards every live display and empties all three maps. Flying blocks and boulder entities
     * already in the world are left as they are.
     */
    public static void clear() {
        for (MeteoriteData data : ACTIVE.values())
            if (data.entity != null && !data.entity.m_213877_()) data.entity.m_146870_();
        ACTIVE.clear(); CRASHING.clear(); TRACKED_BOULDERS.clear();
    }
}
