package com.aldeto.mod.core.entity.others;

import com.aldeto.mod.core.logic.FortressShellHandler;
import com.aldeto.mod.data.MobRegistry;

import java.util.Collections;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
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
 * The Fortress Shell Entity — an immovable earth shell with high HP
 * that follows its caster and absorbs incoming attacks.
 */
public class FortressShellEntity extends LivingEntity {

    private UUID ownerUuid;
    // ── Constructor ────────────────────────────────────────────────────

    public FortressShellEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // No block collision
        this.f_19794_ = true;
    }

    /**
     * Convenience constructor for a player caster.
     * @param level  the world
     * @param owner  the player who cast the skill
     * @param maxHp  total HP of the shell
     */
    public FortressShellEntity(Level level, Player owner, float maxHp) {
        super(MobRegistry.FORTRESS_SHELL.get(), level);
        this.ownerUuid = owner.m_20148_();
        this.f_19794_ = true;
        this.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        // The maximum is raised before health is set, so health is not capped at the 200 default
        // from createAttributes.
        this.m_21051_(Attributes.f_22276_).m_22100_(maxHp);
        this.m_21153_(maxHp);
    }

    /**
     * Secondary convenience constructor for any living caster.
     */
    public FortressShellEntity(Level level, LivingEntity owner, float maxHp) {
        // Same body as the Player constructor; keep the two in step.
        super(MobRegistry.FORTRESS_SHELL.get(), level);
        this.ownerUuid = owner.m_20148_();
        this.f_19794_ = true;
        this.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        this.m_21051_(Attributes.f_22276_).m_22100_(maxHp);
        this.m_21153_(maxHp);
    }

    // ── Attributes ─────────────────────────────────────────────────────

    /**
     * Define the entity attributes.
     */
    public static AttributeSupplier.Builder createAttributes() {
        // 200 is only the default maximum health; the caster constructors replace it with maxHp.
        return LivingEntity.m_21183_()
                .m_22268_(Attributes.f_22276_,      200D)
                .m_22268_(Attributes.f_22279_,   0D)   // immovable
                .m_22268_(Attributes.f_22284_, 0D)
                .m_22268_(Attributes.f_22285_, 0D);
    }

    // ── Behavior ───────────────────────────────────────────────────────

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Everything below runs only on the server; the client copy does no owner lookup and never
        // removes itself here.
        if (this.m_9236_().f_46443_) {
            return; // No client-side logic
        }

        // Remove if owner is gone
        if (ownerUuid == null) {
            this.m_146870_();
            return;
        }

        LivingEntity owner = this.m_9236_().m_46003_(ownerUuid);
        if (owner == null) {
            // Fallback for owners the first lookup misses: scan living entities within 50 blocks
            // of the shell's box for the matching UUID. An owner farther away than that counts as
            // gone and the shell is removed.
            owner = this.m_9236_().m_6443_(LivingEntity.class,
                    this.m_20191_().m_82400_(50),
                    e -> e.m_6084_() && e.m_20148_().equals(ownerUuid)).stream().findFirst().orElse(null);
        }
        if (owner == null || !owner.m_6084_()) {
            this.m_146870_();
            return;
        }

        // Stay at owner's position
        this.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
    }

    // ── Damage Take Behavior ───────────────────────────────────────────

    /**
     * Damage lowers the shell's health; when it reaches zero HP, it shatters.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Respect invulnerability
        if (this.m_6673_(source)) return false;
        // Ignore these two damage sources
        if (source == m_269291_().m_268989_() || 
    source == m_269291_().m_269063_()) return false;

        // Health is checked after the base call, so a hit that brings health to zero or below also
        // removes the shell in the same call.
        boolean result = super.m_6469_(source, amount);
        // When the shell breaks, trigger the break logic
        if (this.m_21223_() <= 0) {
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_11983_, SoundSource.PLAYERS, 1.0F, 0.5F);
            FortressShellHandler.getShellForCaster(ownerUuid);
            this.m_146870_();
        }
        return result;
    }

    @Override
    public boolean m_6087_() {
        return true; // Can be hit and targeted
    }

    @Override
    public boolean m_6094_() {
	return false;
    }

    @Override
    public boolean m_20068_() {
	return true;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    @Override
    public Iterable<ItemStack> m_6168_() {
        // The shell carries no equipment.
        return Collections.emptyList();
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return ItemStack.f_41583_;
    }

    /**
     * Stacks given to the shell are dropped.
     */
    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {}

    @Override
    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("OwnerUuid")) {
            this.ownerUuid = tag.m_128342_("OwnerUuid");
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The owner id is written only when set. A shell saved without it loads with no owner and
        // is removed on its next server tick.
        if (ownerUuid != null) {
            tag.m_128362_("OwnerUuid", ownerUuid);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
