// Stand-in for Minecraft's net.minecraft.world.entity.AreaEffectCloud: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

/**
 * Stores the cloud's radius, timings, color, owner and effects through setters only; nothing here
 * ticks, grows, shrinks or removes the cloud or applies its effects, as the game's cloud does.
 */
public class AreaEffectCloud extends Entity {
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private float radius = 3.0F;
    private float radiusOnUse;
    private float radiusPerTick;
    private int duration = 600;
    private int waitTime = 20;
    private int fixedColor = -1;
    private LivingEntity owner;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(null, level);
        this.m_6034_(x, y, z);
    }

    public void m_19712_(float radius) {
        this.radius = radius;
    }

    public void m_19732_(float radiusOnUse) {
        this.radiusOnUse = radiusOnUse;
    }

    public void m_19738_(float radiusPerTick) {
        this.radiusPerTick = radiusPerTick;
    }

    public void m_19734_(int duration) {
        this.duration = duration;
    }

    public void m_19740_(int waitTime) {
        this.waitTime = waitTime;
    }

    public void m_19714_(int color) {
        this.fixedColor = color;
    }

    public void m_19718_(LivingEntity owner) {
        this.owner = owner;
    }

    public void m_19716_(MobEffectInstance effect) {
        this.effects.add(effect);
    }
}
