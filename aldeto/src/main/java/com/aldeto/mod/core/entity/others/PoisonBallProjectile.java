/*
 * A thrown item projectile that deals impact damage when it hits a living entity and then applies
 * optional damage over time and paralysis; on a block hit it applies those effects, without impact
 * damage, to every living entity within 2 blocks other than its owner. Gravity is zero until
 * f_19797_ passes straightLineTicks, which gives a straight opening flight. All damage and effects
 * are applied only when f_46443_ is false, and the projectile is then removed. The
 * paralyzedEntities set keeps paralysis to once per entity per projectile and is saved along with
 * the other settings.
 */
package com.aldeto.mod.core.entity.others;

import com.aldeto.mod.data.MobRegistry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.network.NetworkHooks;

public class PoisonBallProjectile extends ThrowableItemProjectile {
    /**
     * These defaults only apply to projectiles built through the type-only constructor; the
     * shooter constructor and loading replace every one of them.
     */
    private float impactDamage = 2.0f;
    private boolean dotEnabled = false;
    private int dotDurationTicks = 60;
    private float dotDps = 1.0f;
    private boolean paralysisEnabled = false;
    /**
     * Paralysis duration is drawn from paralysisMinTicks to paralysisMaxTicks, both ends included.
     */
    private int paralysisMinTicks = 20;
    private int paralysisMaxTicks = 60;
    
    /**
     * It is compared with f_19797_ using <=, so the tick equal to straightLineTicks is still
     * gravity-free.
     */
    private int straightLineTicks = 0; // 直线飞行持续时间（tick）
    
    /**
     * Holds the UUIDs this projectile has already paralysed, so a target reached through both the
     * entity hit and the area pass is paralysed only once.
     */
    private final Set<UUID> paralyzedEntities = new HashSet<>();

    public PoisonBallProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public PoisonBallProjectile(Level level, LivingEntity shooter, float impactDamage, boolean dotEnabled, int dotDurationTicks, float dotDps, boolean paralysisEnabled, int paralysisMinTicks, int paralysisMaxTicks) {
        super(MobRegistry.POISON_BALL.get(), shooter, level);
        this.impactDamage = impactDamage;
        this.dotEnabled = dotEnabled;
        this.dotDurationTicks = dotDurationTicks;
        this.dotDps = dotDps;
        this.paralysisEnabled = paralysisEnabled;
        this.paralysisMinTicks = paralysisMinTicks;
        this.paralysisMaxTicks = paralysisMaxTicks;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42518_;
    }
    
    /**
     * 设置直线飞行持续时间
     * @param ticks 直线飞行持续时间（tick），默认0tick
     */
    public void setStraightLineTicks(int ticks) {
        // Has an effect only if it is set before f_19797_ passes the new value; changing it later
        // leaves the projectile with gravity.
        this.straightLineTicks = ticks;
    }
    
    @Override
    protected float m_7139_() {
        // 前几tick直线飞行，不受重力
        if (this.f_19797_ <= straightLineTicks) {
            return 0.0f;
        }
        // 之后应用默认重力
        return 0.06f;
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (this.m_9236_().f_46443_) return;
        // Both the target and the owner must be living entities; if not, there is no damage and no
        // effect at all.
        if (result.m_82443_() instanceof LivingEntity target && this.m_19749_() instanceof LivingEntity shooter) {
            if (paralysisEnabled) {
                // 命中伤害拆分为 70% 毒, 30% 麻痹
                float poisonDamage = impactDamage * 0.7f;
                // With impactDamage 2.0 the split is 1.4 poison and then 0.6 paralysis damage.
                float paralysisDamage = impactDamage * 0.3f;
                // DamageTypeRegistry.poison can return null, and in that case the hit falls back
                // to the source built by m_269104_, with the shooter as both entities.
                var poisonSource = com.aldeto.mod.data.DamageTypeRegistry.poison(shooter, null);
                if (poisonSource != null) target.m_6469_(poisonSource, poisonDamage);
                else target.m_6469_(target.m_269291_().m_269104_(shooter, shooter), poisonDamage);

                // f_19802_ is cleared between the two damage calls so the paralysis part is
                // applied as its own hit right after the poison part.
                target.f_19802_ = 0;
                var paralysisSource = com.aldeto.mod.data.DamageTypeRegistry.paralysis(shooter, null);
                if (paralysisSource != null) target.m_6469_(paralysisSource, paralysisDamage);
                else target.m_6469_(target.m_269291_().m_269104_(shooter, shooter), paralysisDamage);
            } else {
                // 未启用麻痹，全部按毒造成伤害
                var poisonSource = com.aldeto.mod.data.DamageTypeRegistry.poison(shooter, null);
                if (poisonSource != null) target.m_6469_(poisonSource, impactDamage);
                else target.m_6469_(target.m_269291_().m_269104_(shooter, shooter), impactDamage);
            }

            // Effects follow the damage, so a target killed by the impact still goes through
            // applyEffects.
            applyEffects(target, shooter);
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (this.m_9236_().f_46443_) return;

        // 处理方块命中效果：对周围实体施加效果
        if (result.m_6662_() == HitResult.Type.BLOCK) {
            // The 2-block radius search leaves out only the owner; the owner must still be a
            // LivingEntity for any effect to be applied.
            List<LivingEntity> targets = this.m_9236_().m_6443_(LivingEntity.class, this.m_20191_().m_82400_(2.0), e -> e != this.m_19749_());
            for (LivingEntity target : targets) {
                if (this.m_19749_() instanceof LivingEntity shooter) {
                    applyEffects(target, shooter);
                }
            }
        }
        // Removal happens for every hit type, after any area effects.
        this.m_146870_();
    }

    private void applyEffects(LivingEntity target, LivingEntity shooter) {
        // Damage over time needs both the flag and a positive dotDps; a zero or negative rate
        // skips the effect, and no source is registered for it either.
        if (dotEnabled && dotDps > 0) {
            // 使用效果源管理器为效果设置源实体
            com.aldeto.mod.core.logic.effect.EffectSourceManager.setSource(
                target, com.aldeto.mod.data.EffectRegistry.SPIDER_POISON.get(), shooter);
            // 效果等级字段存放每tick伤害（DPS / 20）的浮点位
            int encodedDps = java.lang.Float.floatToIntBits(dotDps / 20.0f);
            // With dotDps 1.0 the per-tick value is 0.05, and its float bits become the amplifier,
            // so whatever reads SPIDER_POISON gets the raw bits and not a level.
            target.m_7292_(new MobEffectInstance(com.aldeto.mod.data.EffectRegistry.SPIDER_POISON.get(), dotDurationTicks, encodedDps, false, false, true));
        }

        // 每个实体只会被这一发毒球麻痹一次
        if (paralysisEnabled && !paralyzedEntities.contains(target.m_20148_())) {
            // 使用效果源管理器为效果设置源实体
            com.aldeto.mod.core.logic.effect.EffectSourceManager.setSource(
                target, com.aldeto.mod.data.EffectRegistry.PARALYSIS.get(), shooter);
            // nextInt(max - min + 1) plus min gives an inclusive range: min 20 and max 60 give 20
            // to 60 ticks.
            int duration = paralysisMinTicks + f_19796_.m_188503_(paralysisMaxTicks - paralysisMinTicks + 1);
            com.aldeto.mod.core.logic.effect.EffectHelper.applyEffect(shooter, target, com.aldeto.mod.data.EffectRegistry.PARALYSIS.get(), duration, 0, false, true);
            // The UUID is recorded after the effect is applied, so later calls for the same entity
            // skip paralysis but can still refresh damage over time.
            paralyzedEntities.add(target.m_20148_());
        }
    }

    @Override
    public void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("ImpactDamage", impactDamage);
        tag.m_128379_("DotEnabled", dotEnabled);
        tag.m_128405_("DotDurationTicks", dotDurationTicks);
        tag.m_128350_("DotDps", dotDps);
        tag.m_128379_("ParalysisEnabled", paralysisEnabled);
        tag.m_128405_("ParalysisMinTicks", paralysisMinTicks);
        tag.m_128405_("ParalysisMaxTicks", paralysisMaxTicks);
        
        // Each UUID is stored as a compound under the key UUID, which is the layout the loader
        // expects.
        net.minecraft.nbt.ListTag paralyzedList = new net.minecraft.nbt.ListTag();
        for (UUID uuid : paralyzedEntities) {
            net.minecraft.nbt.CompoundTag uuidTag = new net.minecraft.nbt.CompoundTag();
            uuidTag.m_128362_("UUID", uuid);
            paralyzedList.add(uuidTag);
        }
        tag.m_128365_("ParalyzedEntities", paralyzedList);
    }

    @Override
    public void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        impactDamage = tag.m_128457_("ImpactDamage");
        dotEnabled = tag.m_128471_("DotEnabled");
        dotDurationTicks = tag.m_128451_("DotDurationTicks");
        dotDps = tag.m_128457_("DotDps");
        paralysisEnabled = tag.m_128471_("ParalysisEnabled");
        paralysisMinTicks = tag.m_128451_("ParalysisMinTicks");
        paralysisMaxTicks = tag.m_128451_("ParalysisMaxTicks");
        
        // Clearing first means loading replaces the set rather than merging with it.
        paralyzedEntities.clear();
        // Type 10 selects compound elements, which matches the layout written in the save method.
        net.minecraft.nbt.ListTag paralyzedList = tag.m_128437_("ParalyzedEntities", 10);
        for (int i = 0; i < paralyzedList.size(); i++) {
            net.minecraft.nbt.CompoundTag uuidTag = paralyzedList.m_128728_(i);
            paralyzedEntities.add(uuidTag.m_128342_("UUID"));
        }
    }

    /**
     * Uses Forge's NetworkHooks spawn packet so that clients create this modded entity.
     */
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
