// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;
    private ResourceKey<DamageType> key;
    private String msgId = "generic";

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    // The host's DamageSources names the key and message id of the sources it makes.
    DamageSource(ResourceKey<DamageType> key, String msgId, Entity directEntity, Entity causingEntity) {
        this((Holder<DamageType>) null, directEntity, causingEntity);
        this.key = key;
        this.msgId = msgId;
    }

    public Entity m_7639_() {
        return this.causingEntity;
    }

    public Entity m_7640_() {
        return this.directEntity;
    }

    public String m_19385_() {
        return this.msgId;
    }

    /**
     * Compares keys by identity and gives false when the source holds no key; the game asks the
     * type holder instead.
     */
    public boolean m_276093_(ResourceKey<DamageType> key) {
        return this.key != null && this.key == key;
    }

    /**
     * Always false in this stub; the game checks the damage type against the tag.
     */
    public boolean m_269533_(TagKey<DamageType> tag) {
        return false;
    }
}
