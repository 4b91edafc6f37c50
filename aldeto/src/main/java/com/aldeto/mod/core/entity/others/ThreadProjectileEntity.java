/*
 * Server-side thread shot: on an entity hit it deals damage scaled by skillLevel and, for a player
 * shooter, by ThreadGeniusSkill. That damage also feeds ThreadsmanshipSkill EXP, and the hit adds
 * slowness effects chosen by the cutting and shock flags. On a block hit it places a cobweb
 * against the struck face. The entity-hit handler sets hitEntity, which the general hit handler
 * reads to skip the cobweb. skillLevel, cutting and shock come from the shooter constructor and
 * survive saves under their own tag keys.
 */
package com.aldeto.mod.core.entity.others;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.impl.passive.ThreadGeniusSkill;
import com.aldeto.mod.core.skill.impl.passive.ThreadsmanshipSkill;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * A thread projectile that damages and slows the entity it hits,
 * or places a cobweb next to the block it hits.
 */
public class ThreadProjectileEntity extends ThrowableItemProjectile {
    /**
     * Drives damage, root chance and root length; entities built by the type-only constructor keep
     * 1 until a save is read.
     */
    private int skillLevel = 1;
    private boolean cutting = false;
    private boolean shock = false;
    /**
     * Set by the entity-hit handler so the general hit handler skips the cobweb for the same
     * projectile.
     */
    private boolean hitEntity = false;

    public ThreadProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    /**
     * Shooter-side constructor; the type comes from MobRegistry. When both flags are true, shock
     * takes priority over cutting in damage-source choice.
     */
    public ThreadProjectileEntity(Level level, LivingEntity shooter, int skillLevel, boolean cutting, boolean shock) {
        super(MobRegistry.THREAD_PROJECTILE.get(), shooter, level);
        this.skillLevel = skillLevel;
        this.cutting = cutting;
        this.shock = shock;
    }

    @Override protected Item m_7881_() { return Items.f_41863_; }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        hitEntity = true;

        // hitEntity is set before this client return, so both sides see the hit as an entity hit.
        if (m_9236_().f_46443_) return;

        // Non-living targets and shooters that are not a LivingEntity get nothing beyond the flag
        // above.
        if (result.m_82443_() instanceof LivingEntity target && m_19749_() instanceof LivingEntity shooter) {
            // Damage type depends on the thread variant: shock, cutting, or plain impact.
            // No damage is dealt if the damage type registry is unavailable.
            float damage = 0.5f + (skillLevel * 0.1f);
            // Base damage is 0.5 + 0.1 per level, so level 5 gives 1.0 before any player bonus.
            if (shooter instanceof Player threadPlayer)
                damage = ThreadGeniusSkill.applyThreadDamageBonus(threadPlayer, damage);
            // Copied to an effectively final local because the EXP lambda below captures it.
            float finalDamage = damage;
            Registry<DamageType> registry = target.m_9236_().m_9598_()
                    .m_6632_(Registries.f_268580_).orElse(null);
            if (registry != null) {
                DamageSource source;
                if (shock)
                    source = DamageTypeRegistry.shock(shooter, this);
                else if (cutting)
                    source = DamageTypeRegistry.cutting(shooter, this);
                else
                    source = DamageTypeRegistry.impact(shooter, this);
                // A null source only skips damage; EXP and the slowness below still apply, so EXP
                // is earned even when nothing was dealt.
                if (source != null)
                    target.m_6469_(source, finalDamage);
            }

            // Grant Threadsmanship EXP only if the shooter is a player (EXP is
            // computed from the thread's damage value).
            if (shooter instanceof Player expPlayer) {
                SpiderCapability.getSpiderData(expPlayer).ifPresent(expData ->
                        ThreadsmanshipSkill.awardThreadDamageExp(expPlayer, expData, finalDamage));
            }

            // Apply slowness briefly.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 0));

            // Skill-level-scaled root: a chance of a short, very strong slowness.
            float rootChance = 0.1f + (0.02f * skillLevel);
            // Example: level 5 gives a 0.2 chance and a root of round(0.65 × 20) = 13 ticks at
            // amplifier 10; level 1 gives 0.12 and 9 ticks.
            if (f_19796_.m_188501_() < rootChance) {
                int rootTicks = Math.round((0.4f + (0.05f * skillLevel)) * 20.0f);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, rootTicks, 10));
            }

            // Shock adds a 25% roll for 40 ticks at amplifier 1; cutting below always adds 60
            // ticks at amplifier 1.
            if (shock && f_19796_.m_188501_() < 0.25f)
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, Math.round(2.0f * 20.0f), 1));

            if (cutting)
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);

        if (!m_9236_().f_46443_) {
            if (!hitEntity && result.m_6662_() == HitResult.Type.BLOCK &&
                    result instanceof BlockHitResult blockHit) {
                Direction direction = blockHit.m_82434_();
                BlockPos hitPos = blockHit.m_82425_();
                // The cobweb goes in the block adjacent to the struck face, not into the struck
                // block.
                BlockPos placePos = hitPos.m_121945_(direction);

                // Place cobweb only if the spot is free.
                if (m_9236_().m_8055_(placePos).m_60795_())
                    m_9236_().m_7731_(placePos, Blocks.f_50033_.m_49966_(), 3);
            }

            // Reached on every server-side hit, entity or block, whether or not a cobweb was
            // placed.
            m_146870_();
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // hitEntity is not written; only the three variant fields are saved.
        tag.m_128405_("SkillLevel", skillLevel);
        tag.m_128379_("Cutting", cutting);
        tag.m_128379_("Shock", shock);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Reads back the three keys written above, overwriting whatever the constructor set.
        skillLevel = tag.m_128451_("SkillLevel");
        cutting = tag.m_128471_("Cutting");
        shock = tag.m_128471_("Shock");
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's NetworkHooks spawn packet so clients can create this mod-registered entity
        // type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
