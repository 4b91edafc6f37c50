/*
 * Throws a carried item stack as a projectile. It flies without gravity for straightLineTicks,
 * then falls. On its first impact it damages a living target, gives experience to the thrower's
 * expel skill and drops the item back into the world. The throwable base class moves the entity
 * and reports impacts through m_6532_, which routes them to the entity handler or the block
 * handler here. Both handlers and the 200-tick timeout end with dropItem followed by m_146870_,
 * and hitAnything lets only the first impact be processed. The stack is kept both in carriedItem
 * and in synced entity data, so clients can read it.
 */
package com.aldeto.mod.core.entity.others;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.passive.ThrowSkill;
import com.aldeto.mod.data.MobRegistry;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * 喷射投射物实体——可视化飞行投射物。
 *
 * <p>碰撞后造成伤害并掉落自身携带的物品。
 * 直线飞行指定刻数后受重力坠落。</p>
 */
public class ExpelProjectileEntity extends ThrowableItemProjectile {

    /**
     * The synced stack lets the client read the carried item, while the server drops from
     * carriedItem.
     */
    private static final EntityDataAccessor<ItemStack> DATA_ITEM =
            SynchedEntityData.m_135353_(ExpelProjectileEntity.class, EntityDataSerializers.f_135033_);

    /**
     * Starts as the empty stack, so an entity made by the type-only constructor drops nothing
     * unless loading supplies an item.
     */
    private ItemStack carriedItem = ItemStack.f_41583_;
    private float damage = 3.0f;
    /**
     * Number of ticks of straight flight before gravity applies; zero means gravity from the first
     * tick.
     */
    private int straightLineTicks = 0;
    /**
     * Set on the first handled impact, so later hits in the same tick or later ticks are ignored.
     */
    private boolean hitAnything = false;

    /**
     * At most one entity is ever damaged, so each counter ends up as 0 or 1.
     */
    private int hitCount = 0;
    private int killCount = 0;

    public ExpelProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public ExpelProjectileEntity(Level level, LivingEntity shooter, ItemStack item,
                                 float damage, int straightLineTicks) {
        // The base constructor receives the shooter; the stack is then stored and also written to
        // the synced data.
        super(MobRegistry.EXPEL_PROJECTILE.get(), shooter, level);
        this.carriedItem = item.m_41777_();
        this.damage = damage;
        this.straightLineTicks = straightLineTicks;
        this.f_19804_.m_135381_(DATA_ITEM, this.carriedItem);
    }

    @Override
    protected Item m_7881_() {
        // Fallback item for the base class; m_7846_ is overridden to report the carried stack
        // instead.
        return Items.f_42516_;
    }

    public ItemStack getCarriedItem() {
        ItemStack data = this.f_19804_.m_135370_(DATA_ITEM);
        // Prefers the synced stack and falls back to the field when the synced value is empty.
        return data.m_41619_() ? this.carriedItem : data;
    }

    @Override
    public ItemStack m_7846_() {
        return getCarriedItem();
    }

    /** 直线飞行阶段无重力，随后受重力坠落。 */
    @Override
    protected float m_7139_() {
        // Example: with straightLineTicks 10, ticks up to 10 return 0 and every later tick returns
        // 0.04.
        if (this.f_19797_ <= straightLineTicks) {
            return 0.0f;
        }
        return 0.04f;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        if (this.m_9236_().f_46443_) {
            // Two client particles per tick land within ±0.1 of the centre and trail against the
            // motion.
            for (int i = 0; i < 2; i++) {
                double ox = (this.f_19796_.m_188500_() - 0.5) * 0.2;
                double oy = (this.f_19796_.m_188500_() - 0.5) * 0.2;
                double oz = (this.f_19796_.m_188500_() - 0.5) * 0.2;
                this.m_9236_().m_7106_(ParticleTypes.f_123797_,
                        this.m_20185_() + ox, this.m_20186_() + oy, this.m_20189_() + oz,
                        -this.m_20184_().f_82479_ * 0.1,
                        -this.m_20184_().f_82480_ * 0.1,
                        -this.m_20184_().f_82481_ * 0.1);
            }
        }

        // The 200-tick cap is independent of straightLineTicks; the item is dropped, but no
        // experience is awarded on this path.
        if (this.f_19797_ > 200 && !this.m_9236_().f_46443_) {
            dropItem();
            this.m_146870_();
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);

        // hitAnything is set before anything else, so another impact reaching this handler cannot
        // deal damage or drop the item a second time.
        if (!this.m_9236_().f_46443_ && !hitAnything) {
            hitAnything = true;

            // Damage is dealt only when the target is living and the owner is a LivingEntity;
            // otherwise the projectile still drops its item and grants the flat experience.
            if (result.m_82443_() instanceof LivingEntity target &&
                this.m_19749_() instanceof LivingEntity shooter) {
                float finalDamage = damage;
                if (shooter instanceof Player player) {
                    // Only player throwers get the ThrowSkill bonus applied to the base damage.
                    finalDamage = ThrowSkill.applyThrowDamageBonus(player, finalDamage);
                }
                DamageSource source = this.m_9236_().m_269111_().m_269333_(shooter);
                // Damage goes straight through the target's m_6469_, with a source built from the
                // shooter.
                target.m_6469_(source, finalDamage);

                hitCount++;
                if (!target.m_6084_() || target.m_21223_() <= 0) {
                    killCount++;
                }
            }

            // Experience is awarded first, while the counters hold this hit, and only then does
            // the item drop and the projectile get removed.
            awardSkillExp();
            dropItem();
            this.m_146870_();
        }
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);

        if (!this.m_9236_().f_46443_ && !hitAnything) {
            hitAnything = true;
            awardSkillExp();
            dropItem();
            this.m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        // Only entity and block results are dispatched, and the base class's own m_6532_ handling
        // is not run.
        if (result.m_6662_() == HitResult.Type.ENTITY) {
            this.m_5790_((EntityHitResult) result);
        } else if (result.m_6662_() == HitResult.Type.BLOCK) {
            this.m_8060_((BlockHitResult) result);
        }
    }

    private void awardSkillExp() {
        if (this.m_9236_().f_46443_) return;

        if (this.m_19749_() instanceof ServerPlayer player) {
            SpiderCapability.getSpiderData(player).ifPresent((PlayerSpiderData data) -> {
                SkillInstance skill = data.getSkillInstance("expel");
                // A thrower without the expel skill gets no experience.
                if (skill == null) return;

                int baseExp;
                if (hitCount > 0) {
                    // Example: a killing hit gives 5 + 15 = 20, a hit without a kill gives 5, and
                    // a miss gives 2.
                    baseExp = hitCount * 5 + killCount * 15;
                } else {
                    baseExp = 2;
                }
                skill.addExperience(baseExp, player);
            });
        }
    }

    private void dropItem() {
        if (this.m_9236_().f_46443_) return;
        if (carriedItem.m_41619_()) return;

        // The stack is dropped at the projectile's position at the moment of impact or timeout.
        ItemEntity itemEntity =
                new ItemEntity(
                        this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        carriedItem.m_41777_());
        itemEntity.m_32060_();
        this.m_9236_().m_7967_(itemEntity);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_ITEM, ItemStack.f_41583_);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("ExpelDamage", damage);
        tag.m_128405_("StraightLineTicks", straightLineTicks);
        // hitAnything and the counters are saved, so a reloaded projectile keeps its impact state.
        tag.m_128379_("HitAnything", hitAnything);
        tag.m_128405_("HitCount", hitCount);
        tag.m_128405_("KillCount", killCount);
        // An empty stack is not written, so m_7378_ then leaves carriedItem and the synced value
        // at their defaults.
        if (!carriedItem.m_41619_()) {
            tag.m_128365_("CarriedItem", carriedItem.m_41739_(new CompoundTag()));
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        damage = tag.m_128457_("ExpelDamage");
        straightLineTicks = tag.m_128451_("StraightLineTicks");
        hitAnything = tag.m_128471_("HitAnything");
        hitCount = tag.m_128451_("HitCount");
        killCount = tag.m_128451_("KillCount");
        if (tag.m_128441_("CarriedItem")) {
            carriedItem = ItemStack.m_41712_(tag.m_128469_("CarriedItem"));
            this.f_19804_.m_135381_(DATA_ITEM, carriedItem);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
