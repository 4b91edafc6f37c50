/*
 * A trap placed for an owner UUID that counts down a lifetime on the server and springs once on a
 * nearby living entity. When a living, non-spectator entity other than the owner is within its
 * bounding box grown by 1.2 blocks, it hits the first one with small damage and a strong slowness,
 * then removes itself. Damage starts from the stored attacker attack value. When the owner player
 * can be found in the level, ThreadGeniusSkill can raise it and ThreadsmanshipSkill gets
 * experience for it. Skill level, attack, remaining life and damage kind are saved under fixed tag
 * keys, so a reloaded trap keeps its settings.
 */
package com.aldeto.mod.core.entity.others;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.impl.passive.ThreadGeniusSkill;
import com.aldeto.mod.core.skill.impl.passive.ThreadsmanshipSkill;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.data.MobRegistry;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public class SpiderWebTrapEntity extends Entity
{
    private UUID             ownerUuid;
    /**
     * These defaults only last until a constructor or the tag load overwrites them.
     */
    private int              skillLevel = 7;
    private float            attackerAtk = 10f;
    private int              lifeTicks = 240;
    private boolean          cutting = false;

    public SpiderWebTrapEntity(EntityType<?> type, Level level) { super(type, level); }

    public SpiderWebTrapEntity(Level level, double x, double y, double z, UUID ownerUuid, int skillLevel, float attackerAtk) {
        this(level, x, y, z, ownerUuid, skillLevel, attackerAtk, false);
    }

    public SpiderWebTrapEntity(Level level, double x, double y, double z, UUID ownerUuid, int skillLevel, float attackerAtk, boolean cutting) {
        super(MobRegistry.SPIDER_WEB_TRAP.get(), level);
        this.m_6034_(x, y, z);
        this.ownerUuid   = ownerUuid;
        this.skillLevel  = skillLevel;
        this.attackerAtk = attackerAtk;
        this.cutting   = cutting;
        // Skill level 7 gives (12 + 7) * 20 = 380 ticks; the field default of 240 matches skill
        // level 0.
        this.lifeTicks   = (12 + skillLevel) * 20; // 12s + 1s per skill level
    }

    public UUID getOwnerUuid() { return ownerUuid; }

    @Override protected void m_8097_() {}

    @Override
    public void m_8119_() {
        super.m_8119_();
        // All countdown, damage and removal run only when the level is not client-side.
        if (this.m_9236_().f_46443_) return;

        lifeTicks--;
        // Decrementing before the check means a loaded LifeTicks of 0 removes the trap on its
        // first tick.
        if (lifeTicks <= 0) { this.m_146870_(); return; }

        // Check for nearby victims
        List<LivingEntity> nearby = m_9236_().m_6443_(LivingEntity.class,
                this.m_20191_().m_82400_(1.2),
                e -> !e.m_5833_() && e.m_6084_() &&
                        !(ownerUuid != null && e.m_20148_().equals(ownerUuid)));

        if (!nearby.isEmpty()) {
            // Only the first entity the query returns is hit, even when several are in range.
            LivingEntity victim = nearby.get(0);
            // Owner is null when the UUID is unset or that player is not in this level; damage
            // then skips the skill bonus and the experience award.
            Player owner = ownerUuid != null ? m_9236_().m_46003_(ownerUuid) : null;

            // Deal small damage + root effect
            float baseTrapDmg = (attackerAtk / 10.0f) * 0.20f;
            if (owner != null)
                baseTrapDmg = ThreadGeniusSkill.applyThreadDamageBonus(owner, baseTrapDmg);
            // Copied into a final local so the experience lambda below can capture it.
            float finalDmg = baseTrapDmg;
            // The owner is passed as both sources of the damage; the hit is skipped if the
            // registry returns no source.
            var source = cutting ? DamageTypeRegistry.cutting(owner, owner)
                    : DamageTypeRegistry.impact(owner, owner);
            if (source != null) victim.m_6469_(source, finalDmg);

            // Award thread damage exp if owner is known
            if (owner != null) {
                SpiderCapability.getSpiderData(owner).ifPresent(sc ->
                        ThreadsmanshipSkill.awardThreadDamageExp(owner, sc, finalDmg));
            }

            // Apply slowness to simulate root — duration scales with skill level (1.5s + 0.15s/level)
            int rootTicks = Math.round((1.5f + 0.15f * skillLevel) * 20f);
            // Amplifier 10 makes the slowness strong enough to act as the root.
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, rootTicks, 10));

            // Consume the trap
            this.m_146870_();
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("OwnerUuid")) ownerUuid = tag.m_128342_("OwnerUuid");
        // Missing keys read as 0 or false here, not as the field defaults.
        skillLevel  = tag.m_128451_("SkillLevel");
        attackerAtk = tag.m_128457_("AttackerAtk");
        lifeTicks   = tag.m_128451_("LifeTicks");
        cutting   = tag.m_128471_("Cutting");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (ownerUuid != null) tag.m_128362_("OwnerUuid", ownerUuid);
        tag.m_128405_("SkillLevel",       skillLevel);
        tag.m_128350_("AttackerAtk",    attackerAtk);
        tag.m_128405_("LifeTicks",        lifeTicks);
        tag.m_128379_("Cutting",    cutting);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
