// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Keeps the tame flag, sit order and owner in plain fields; taming here sets only the flag and
 * owner, without the advancement trigger Minecraft fires for a server player.
 */
public abstract class TamableAnimal extends Animal {
    private boolean tame;
    private boolean orderedToSit;
    private UUID ownerUUID;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean m_21824_() {
        return this.tame;
    }

    public void m_7105_(boolean tame) {
        this.tame = tame;
    }

    public UUID m_21805_() {
        return this.ownerUUID;
    }

    public void m_21816_(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public void m_21828_(Player player) {
        this.m_7105_(true);
        this.m_21816_(player.m_20148_());
    }

    public LivingEntity m_269323_() {
        if (this.ownerUUID == null || this.m_9236_() == null) {
            return null;
        }
        return this.m_9236_().m_46003_(this.ownerUUID);
    }

    public boolean m_21830_(LivingEntity entity) {
        return entity != null && entity.m_20148_().equals(this.ownerUUID);
    }

    public boolean m_21827_() {
        return this.orderedToSit;
    }

    public void m_21839_(boolean orderedToSit) {
        this.orderedToSit = orderedToSit;
    }

    // The sitting pose follows the sit order here.
    public boolean m_21825_() {
        return this.orderedToSit;
    }
}
