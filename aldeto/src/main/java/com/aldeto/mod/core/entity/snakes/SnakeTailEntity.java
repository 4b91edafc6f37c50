/*
 * Defines a snake tail piece as an animated monster entity built on MultipartMonsterBody. GeckoLib
 * drives a single controller that loops the "idle" animation. Its size comes from its entity type,
 * passed through m_20388_(4.0f) for every pose. Save, load and data setup all pass straight to the
 * parent. It spawns through Forge's entity spawn packet, can be picked, and reports false from
 * m_6094_.
 */
package com.aldeto.mod.core.entity.snakes;

import com.aldeto.mod.core.entity.multipart.MultipartMonsterBody;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class SnakeTailEntity extends MultipartMonsterBody implements GeoEntity {

    /**
     * Each tail instance has its own animation cache, which is created with this entity and
     * returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * A single static animation definition is shared by every tail, because it holds no per-entity
     * state.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");

    public SnakeTailEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        // Adds no synced data of its own beyond what the parent registers.
        super.m_8097_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Dimensões do tipo escaladas 4x
        EntityDimensions base = this.m_6095_().m_20680_();
        // The pose argument is ignored, so every pose yields the same box.
        return base.m_20388_(4.0f);
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        // No tail-specific fields are loaded. Anything persisted comes from the parent class.
        super.m_7378_(compound);
    }

    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 3 is GeckoLib's transition length in ticks when the animation changes.
        controllers.add(new AnimationController<>(this, "controller", 3, this::predicate));
    }

    private PlayState predicate(AnimationState<SnakeTailEntity> state) {
        // Returns the continue state on every call, so the idle loop never stops.
        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's spawn packet so the client receives this modded entity's spawn data.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    // Segmentos podem ser selecionados
    @Override
    public boolean m_6087_() {
        return true;
    }

    // Segmentos não são empurrados
    @Override
    public boolean m_6094_() {
        return false;
    }
}
