/*
 * A thrown web projectile. On an entity hit it deals small impact damage and a short slow, with a
 * skill-scaled chance of a strong slow; on a block hit it places a web block on the struck face if
 * that space is air. The hitEntity flag, set by the entity-hit handler, tells the general hit
 * handler not to place a web, and that handler removes the projectile whenever f_46443_ is false.
 * Only skillLevel is saved with the entity.
 */
package com.aldeto.mod.core.entity.others;

import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.data.MobRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.network.NetworkHooks;

public class SpiderWebProjectile extends ThrowableItemProjectile {
    private int skillLevel = 1;
    /**
     * It must already be true when m_6532_ reaches its block check, which is why it is set before
     * the f_46443_ early return and on both sides.
     */
    private boolean hitEntity = false; // 标记是否已命中实体

    public SpiderWebProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public SpiderWebProjectile(Level level, LivingEntity shooter, int skillLevel) {
        super(MobRegistry.SPIDER_WEB_PROJECTILE.get(), shooter, level);
        this.skillLevel = skillLevel;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_41863_;
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        this.hitEntity = true; // 标记已命中实体
        if (this.m_9236_().f_46443_) return;
        if (result.m_82443_() instanceof LivingEntity target && this.m_19749_() instanceof LivingEntity shooter) {
            // With skillLevel 5 the impact is 0.5 + 0.1 * 5 = 1.0 damage, dealt only if
            // DamageTypeRegistry.IMPACT is present in the registry.
            float impact = 0.5f + 0.1f * skillLevel;
            var implicitKey = DamageTypeRegistry.IMPACT;
            Registry<DamageType> registry = 
                target.m_9236_().m_9598_().m_6632_(Registries.f_268580_)
                        .orElse(null);
            if (registry != null && registry.m_203636_(implicitKey).isPresent()) {
                // The projectile is the direct entity and the shooter is the attacker.
                DamageSource implicit = new DamageSource(registry.m_203636_(implicitKey).get(), this, shooter);
                target.m_6469_(implicit, impact);
            }
            // This 30-tick, amplifier-0 slow is applied on every living hit, whether or not the
            // impact damage was dealt.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 0));
            // With skillLevel 5 the chance is 0.1 + 0.02 * 5 = 0.2; on success the strong slow
            // lasts round((0.4 + 0.05 * 5) * 20) = 13 ticks at amplifier 10.
            float chance = 0.1f + 0.02f * skillLevel;
            if (f_19796_.m_188501_() < chance) {
                int slow = Math.round((0.4f + 0.05f * skillLevel) * 20f); // 20tick=1sec
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, slow, 10));
            }
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!this.m_9236_().f_46443_) {
            // 如果命中的是方块（未命中实体），则放置蜘蛛网方块
            // 如果命中了实体，直接失效，不放置蜘蛛网
            if (!hitEntity && result.m_6662_() == HitResult.Type.BLOCK && result instanceof BlockHitResult blockHitResult) {
                // 获取命中方块的面
                Direction hitFace = blockHitResult.m_82434_();
                // 获取命中方块的位置
                BlockPos hitPos = blockHitResult.m_82425_();
                // 蜘蛛网应该放置在命中方块的面对应的相邻位置
                // 例如：命中方块的UP面，则在UP方向放置蜘蛛网
                BlockPos webPos = hitPos.m_121945_(hitFace);
                Level level = this.m_9236_();
                
                // 检查目标位置是否是空气
                BlockState targetState = level.m_8055_(webPos);
                // Only air is replaced, so an existing block next to the struck face is never
                // overwritten and no web is placed there.
                if (targetState.m_60795_()) {
                    // 放置蜘蛛网方块
                    level.m_7731_(webPos, Blocks.f_50033_.m_49966_(), 3);
                }
            }
            // 无论命中什么，都销毁投射物
            this.m_146870_();
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // hitEntity is not saved; only the skill level carries over a reload.
        tag.m_128405_("SkillLevel", skillLevel);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        skillLevel = tag.m_128451_("SkillLevel");
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
