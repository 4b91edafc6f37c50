/*
 * A trap that counts down its lifetime on each update and, while the level's f_46443_ flag is
 * false, looks for living entities within 1.2 blocks of its box, skipping its owner. The first
 * entity found takes small impact damage scaled from attackerAtk and a bind effect whose length
 * grows with skillLevel, and then the trap removes itself. The owner UUID, skill level, attack
 * value and remaining ticks are all written to the tag and read back, so a reloaded trap resumes
 * its countdown where it stopped.
 */
package com.aldeto.mod.core.entity.others;

import com.aldeto.mod.data.MobRegistry;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/**
 * 蜘蛛网陷阱实体
 */
public class SpiderWebTrapEntity extends Entity {
    private UUID ownerUuid;
    /**
     * These defaults only hold for traps built through the type-only constructor; the positional
     * constructor and loading from a tag both overwrite them.
     */
    private int skillLevel = 7;
    private float attackerAtk = 10.0f;
    private int lifeTicks = 240; // 12秒存活时间

    public SpiderWebTrapEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * Lifetime is derived from skillLevel rather than the field default: skillLevel 3 gives (12 +
     * 3) * 20 = 300 ticks, that is 15 seconds.
     */
    public SpiderWebTrapEntity(Level level, double x, double y, double z, UUID ownerUuid, int skillLevel, float attackerAtk) {
        super(MobRegistry.SPIDER_WEB_TRAP.get(), level);
        this.m_6034_(x, y, z);
        this.ownerUuid = ownerUuid;
        this.skillLevel = skillLevel;
        this.attackerAtk = attackerAtk;
        // 陷阱持续时间：(12 + 技能等级) 秒
        this.lifeTicks = (12 + skillLevel) * 20;
    }
    
    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    @Override
    protected void m_8097_() {
        // 无需同步数据
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        
        // When f_46443_ is set, nothing below runs, so that side neither decrements lifeTicks nor
        // damages anything.
        if (this.m_9236_().f_46443_) {
            return;
        }

        lifeTicks--;
        // The decrement comes before the check, so a trap loaded with LifeTicks 0 is removed on
        // its first update without ever triggering.
        if (lifeTicks <= 0) {
            this.m_146870_();
            return;
        }

        // 检查并触发范围内的实体
        double radius = 1.2; // 触发范围
        // With a null ownerUuid no entity is excluded for being the owner, so every living entity
        // in range can trigger the trap.
        List<LivingEntity> entities = this.m_9236_().m_6443_(LivingEntity.class, 
            this.m_20191_().m_82400_(radius), 
            entity -> !entity.m_5833_() && entity.m_6084_() && 
                     (ownerUuid == null || !entity.m_20148_().equals(ownerUuid))); // 攻击非自己的实体

        if (!entities.isEmpty()) {
            // Only the first entity in the list is affected, even when several stand inside the
            // range, because the trap is removed right after.
            LivingEntity target = entities.get(0);
            // The owner is resolved only among players in this level; if no such player is
            // present, owner is null and the damage source carries no attacker.
            Player owner = ownerUuid != null ? this.m_9236_().m_46003_(ownerUuid) : null;
            
            // 伤害为攻击力的2%
            float impactDamage = attackerAtk / 10.0f * 0.2f;
            
            // 造成冲击伤害
            var impactKey = ResourceKey.m_135785_(
                Registries.f_268580_,
                new ResourceLocation("aldeto", "impact")
            );
            Registry<DamageType> registry = 
                target.m_9236_().m_9598_().m_6632_(Registries.f_268580_)
                .orElse(null);
            // attackerAtk 10 gives 10 / 10 * 0.2 = 0.2 damage, which is 2%. It is dealt only if
            // aldeto:impact is registered, while the slow applies regardless.
            if (registry != null && registry.m_203636_(impactKey).isPresent()) {
                DamageSource impactSource = new DamageSource(registry.m_203636_(impactKey).get(), owner, owner);
                target.m_6469_(impactSource, impactDamage);
            }
            
            // 束缚效果：(1.5 + 0.15 * 技能等级) 秒
            int bindTicks = Math.round((1.5f + 0.15f * skillLevel) * 20f);
            // Amplifier 10 with a skill-scaled duration: skillLevel 7 gives round((1.5 + 0.15 * 7)
            // * 20) = round(2.55 * 20) = 51 ticks.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, bindTicks, 10)); // 束缚效果
            
            // 触发后立即移除
            this.m_146870_();
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // OwnerUuid is written only when non-null, so its absence here leaves ownerUuid null and
        // the loaded trap treats no entity as its owner.
        if (tag.m_128403_("OwnerUuid")) {
            this.ownerUuid = tag.m_128342_("OwnerUuid");
        }
        this.skillLevel = tag.m_128451_("SkillLevel");
        this.attackerAtk = tag.m_128457_("AttackerAtk");
        this.lifeTicks = tag.m_128451_("LifeTicks");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (this.ownerUuid != null) {
            tag.m_128362_("OwnerUuid", this.ownerUuid);
        }
        tag.m_128405_("SkillLevel", this.skillLevel);
        tag.m_128350_("AttackerAtk", this.attackerAtk);
        tag.m_128405_("LifeTicks", this.lifeTicks);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
