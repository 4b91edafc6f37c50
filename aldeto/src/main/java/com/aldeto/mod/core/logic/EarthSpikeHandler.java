package com.aldeto.mod.core.logic;

import com.aldeto.mod.core.entity.StatManagerBypass;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
 * Earth Spear / Terrain Spear: a stone spike that bursts out of the ground at a spot (under the
 * target), hits everything standing on it once, then sinks back. Shown with a block Display
 * entity like the Seismic Spear. The spike leans to the caster's left (curvingDir -1) or right (1),
 * or rises straight up (0).
 */
@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EarthSpikeHandler {

    private static final List<SpikeData> ACTIVE_SPIKES = new ArrayList<>();

    /** Spike height at scale 1. */
    private static final float MAX_HEIGHT = 2.0f;

    /** Ticks to burst out of the ground; the hit lands when the spike is fully out. */
    private static final int GROW_TICKS = 3;

    /** Ticks the spike stays up before sinking. */
    private static final int HOLD_TICKS = 20;

    /** Ticks to sink back; the display is discarded after this. */
    private static final int SHRINK_TICKS = 8;

    /** Sideways lean of a curving spike (tangent of the tilt, about 22°). */
    private static final double CURVE_LEAN = 0.4;

    public static class SpikeData {
        public final Display.BlockDisplay display;
        public final ServerLevel level;
        public final Vec3 pos;
        public final Vec3 direction;
        public final float damage;
        public final int ownerId;
        public final float scale;
        public int tickCount;

        public SpikeData(Display.BlockDisplay display, ServerLevel level, Vec3 pos, Vec3 direction,
                         float damage, int ownerId, float scale) {
            this.display = display;
            this.level = level;
            this.pos = pos;
            this.direction = direction;
            this.damage = damage;
            this.ownerId = ownerId;
            this.scale = scale;
            this.tickCount = 0;
        }
    }

    /** Spawns a spike at standard size (scale 1.0). */
    public static void spawnSpike(ServerLevel level, double x, double y, double z, float damage, int curvingDir, Entity owner) {
        spawnSpike(level, x, y, z, damage, curvingDir, owner, 1.0f);
    }

    /**
     * Spawns a spike at (x, y, z).
     * @param curvingDir -1 leans to the owner's left, 1 to the right, 0 straight up
     * @param scale size factor of the spike and its hit box (2.0 for Terrain Spear)
     */
    public static void spawnSpike(ServerLevel level, double x, double y, double z, float damage, int curvingDir,
                                  Entity owner, float scale) {
        Vec3 direction = new Vec3(0, 1, 0);
        if (curvingDir != 0 && owner != null) {
            Vec3 look = owner.m_20252_(1.0f);
            Vec3 right = look.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            direction = direction.m_82549_(right.m_82490_(CURVE_LEAN * curvingDir)).m_82541_();
        }

        Display.BlockDisplay display = EntityType.f_268573_.m_20615_(level);
        if (display == null) return;
        display.m_6034_(x, y, z);

        // Starts flat in the ground; growth is applied on the first tick.
        CompoundTag tag = new CompoundTag();
        display.m_20240_(tag);
        applySpikeNBT(tag, 0.01f, 0, direction, scale);
        display.m_20258_(tag);
        level.m_7967_(display);

        int ownerId = owner != null ? owner.m_19879_() : -1;
        ACTIVE_SPIKES.add(new SpikeData(display, level, new Vec3(x, y, z), direction, damage, ownerId, scale));
    }

    public static void tickAll(ServerLevel level) {
        Iterator<SpikeData> it = ACTIVE_SPIKES.iterator();
        while (it.hasNext()) {
            SpikeData spike = it.next();
            if (spike.level != level) continue;

            if (spike.display == null || spike.display.m_213877_()) {
                it.remove();
                continue;
            }

            spike.tickCount++;

            if (spike.tickCount == 1) {
                CompoundTag tag = new CompoundTag();
                spike.display.m_20240_(tag);
                applySpikeNBT(tag, MAX_HEIGHT, GROW_TICKS, spike.direction, spike.scale);
                spike.display.m_20258_(tag);
            }

            // One hit per spike, when it is fully out of the ground.
            if (spike.tickCount == GROW_TICKS) {
                dealDamageToEntitiesOnSpike(spike);
            }

            if (spike.tickCount == GROW_TICKS + HOLD_TICKS) {
                CompoundTag tag = new CompoundTag();
                spike.display.m_20240_(tag);
                applySpikeNBT(tag, 0.01f, SHRINK_TICKS, spike.direction, spike.scale);
                spike.display.m_20258_(tag);
            }

            if (spike.tickCount >= GROW_TICKS + HOLD_TICKS + SHRINK_TICKS) {
                spike.display.m_146870_();
                it.remove();
            }
        }
    }

    private static void dealDamageToEntitiesOnSpike(SpikeData spike) {
        float radius = 0.8f * spike.scale;
        float height = MAX_HEIGHT * spike.scale;
        AABB hitBox = new AABB(
                spike.pos.f_82479_ - radius, spike.pos.f_82480_ - 0.5, spike.pos.f_82481_ - radius,
                spike.pos.f_82479_ + radius, spike.pos.f_82480_ + height, spike.pos.f_82481_ + radius
        );

        Entity ownerEntity = spike.level.m_6815_(spike.ownerId);
        List<LivingEntity> entities = spike.level.m_6443_(LivingEntity.class, hitBox,
                e -> e.m_19879_() != spike.ownerId && e.m_6084_());

        for (LivingEntity target : entities) {
            DamageSource src = spike.level.m_269111_().m_269333_(
                    ownerEntity instanceof LivingEntity le ? le : null
            );
            StatManagerBypass.dealDamage(target, ownerEntity, spike.damage, src, DamageElement.EARTH);
        }
    }

    private static ListTag createFloatList(float... values) {
        ListTag list = new ListTag();
        for (float v : values) {
            list.add(FloatTag.m_128566_(v));
        }
        return list;
    }

    /** Quaternion [x, y, z, w] turning the Y axis onto the given direction. */
    private static float[] calculateRotation(Vec3 direction) {
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 dir = direction.m_82541_();
        double dot = up.m_82526_(dir);
        if (Math.abs(dot) > 0.999) {
            return dot > 0 ? new float[]{0, 0, 0, 1} : new float[]{0, 0, 1, 0};
        }
        Vec3 axis = up.m_82537_(dir).m_82541_();
        float angle = (float) Math.acos(Math.max(-1, Math.min(1, dot)));
        float sinHalf = (float) Math.sin(angle / 2.0f);
        return new float[]{
                (float) (axis.f_82479_ * sinHalf),
                (float) (axis.f_82480_ * sinHalf),
                (float) (axis.f_82481_ * sinHalf),
                (float) Math.cos(angle / 2.0f)
        };
    }

    private static void applySpikeNBT(CompoundTag tag, float height, int interpDuration, Vec3 direction, float scale) {
        BlockState state = Blocks.f_152588_.m_49966_()
                .m_61124_(BlockStateProperties.f_155997_, Direction.UP);
        tag.m_128365_("block_state", NbtUtils.m_129202_(state));

        float[] rot = calculateRotation(direction);
        CompoundTag transform = new CompoundTag();
        transform.m_128365_("translation", createFloatList(0, 0, 0));
        transform.m_128365_("scale", createFloatList(0.6f * scale, height * scale, 0.6f * scale));
        transform.m_128365_("left_rotation", createFloatList(rot[0], rot[1], rot[2], rot[3]));
        transform.m_128365_("right_rotation", createFloatList(0, 0, 0, 1));
        tag.m_128365_("transformation", transform);

        tag.m_128405_("interpolation_duration", interpDuration);
        tag.m_128405_("start_interpolation", 0);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (ACTIVE_SPIKES.isEmpty()) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        for (ServerLevel level : server.m_129785_()) {
            tickAll(level);
        }
    }

    public static void clear() {
        for (SpikeData spike : ACTIVE_SPIKES) {
            if (spike.display != null && !spike.display.m_213877_()) {
                spike.display.m_146870_();
            }
        }
        ACTIVE_SPIKES.clear();
    }
}
