/*
 * A living entity that stands for a spider-thread bind on a target. On each update it copies the
 * target's position and rotation, and it removes itself once the target is gone, dead or without
 * SPIDER_THREAD_BIND. Attacks can hurt it; when its health reaches zero it takes that effect off
 * the target, plays a sound and removes itself, so breaking the web frees the target. Only the
 * target UUID is stored, and the target is looked up again each time, first among players and then
 * by UUID in the server level.
 */
package com.aldeto.mod.core.entity.others;

import com.aldeto.mod.data.EffectRegistry;
import com.aldeto.mod.data.MobRegistry;

import java.util.Collections;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/**
 * 蜘蛛丝束缚实体：绑定到目标实体使用束缚技能时生成
 * - 血量可配置（默认10）
 * - 可通过攻击受伤，血量归零时解除目标的束缚效果
 * - 跟随绑定的实体移动
 */
public class SpiderWebBindEntity extends LivingEntity {
    
    // 绑定的目标实体UUID
    private UUID targetUuid;
    
    /**
     * This constructor leaves targetUuid null, so unless load supplies TargetUuid the entity
     * removes itself on its first update with f_46443_ false.
     */
    public SpiderWebBindEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true; // 无物理碰撞
    }
    
    public SpiderWebBindEntity(Level level, LivingEntity target, float maxHealth) {
        super(MobRegistry.SPIDER_WEB_BIND.get(), level);
        this.targetUuid = target.m_20148_();
        this.f_19794_ = true; // 无物理碰撞
        
        // 跟随目标位置
        this.m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        
        // 设置血量属性
        this.m_21051_(Attributes.f_22276_).m_22100_(Math.max(1.0f, maxHealth));
        // Both the maximum-health attribute and current health are clamped to at least 1, so a
        // maxHealth of 0 or less gives a one-health web.
        this.m_21153_(Math.max(1.0f, maxHealth));
    }
    
    /**
     * The 10 health here is only a base value; binds created from a target replace it with the
     * constructor's maxHealth.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.m_21183_()
                .m_22268_(Attributes.f_22276_, 10.0) // 默认10血
                .m_22268_(Attributes.f_22279_, 0.0) // 移动速度0，跟随目标移动
                .m_22268_(Attributes.f_22284_, 0.0) // 无护甲
                .m_22268_(Attributes.f_22285_, 0.0); // 无护甲韧性
    }
    
    @Override
    public void m_8119_() {
        super.m_8119_();
        
        if (this.m_9236_().f_46443_) return;
        
        // 检查目标实体是否存在
        if (targetUuid == null) {
            // Without a target UUID there is nothing to follow or free, so the entity removes
            // itself at once.
            this.m_146870_();
            return;
        }
        
        // 查找目标实体
        LivingEntity target = null;
        // Players are looked up first; for any other UUID the server-level result is cast, so the
        // UUID must belong to a living entity.
        Player player = this.m_9236_().m_46003_(targetUuid);
        if (player != null) {
            target = player;
        } else {
            // 尝试查找非玩家实体
            target = (LivingEntity) ((ServerLevel) this.m_9236_()).m_8791_(targetUuid);
        }
        
        // 如果目标不存在、死亡或没有束缚效果，清除实体
        if (target == null || !target.m_6084_() || !target.m_21023_(EffectRegistry.SPIDER_THREAD_BIND.get())) {
            this.m_146870_();
            return;
        }
        
        // 跟随目标位置
        this.m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        // Rotation is copied along with the position so the web turns with the target.
        this.m_146922_(target.m_146908_());
        this.m_146926_(target.m_146909_());
    }
    
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // 免疫的伤害及两种特定环境伤害直接忽略
        if (this.m_6673_(source) || source == this.m_269291_().m_268989_() || source == this.m_269291_().m_269063_()) {
            return false;
        }
        
        // 实体可以通过攻击受伤
        boolean result = super.m_6469_(source, amount);
        
        // 如果血量归零，清除实体
        if (this.m_21223_() <= 0.0F) {
            // 移除目标实体的束缚效果
            if (targetUuid != null) {
                // The target is found in the same player-first order as in the update; the effect
                // is removed only if the target still has it.
                Player p = this.m_9236_().m_46003_(targetUuid);
                LivingEntity target = p != null ? p : (LivingEntity) ((ServerLevel) this.m_9236_()).m_8791_(targetUuid);
                if (target != null && target.m_21023_(EffectRegistry.SPIDER_THREAD_BIND.get())) {
                    target.m_21195_(EffectRegistry.SPIDER_THREAD_BIND.get());
                }
            }
            
            // 播放破坏音效
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12639_, SoundSource.PLAYERS,
                    1.0F, 1.2F);
            // Removal happens after the effect is cleared and the sound is played, while the
            // entity's position is still valid for the sound.
            this.m_146870_();
        }
        
        // The superclass result is returned even when the web has just been removed.
        return result;
    }
    
    @Override
    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }
    
    /**
     * The entity holds no equipment: armour is empty, every slot reads as the empty stack and the
     * setter ignores its input.
     */
    @Override
    public Iterable<ItemStack> m_6168_() {
        return Collections.emptyList();
    }
    
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return ItemStack.f_41583_;
    }
    
    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        // 不允许装备
    }
    
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing TargetUuid leaves targetUuid null, and that removes the entity on its next
        // update.
        if (tag.m_128403_("TargetUuid")) {
            this.targetUuid = tag.m_128342_("TargetUuid");
        }
    }
    
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.targetUuid != null) {
            tag.m_128362_("TargetUuid", this.targetUuid);
        }
    }
    
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
