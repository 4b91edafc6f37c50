// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Attribute, AttributeModifier> attributeModifiers = new LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public boolean m_19486_() {
        return this.category == MobEffectCategory.BENEFICIAL;
    }

    /**
     * A fixed id here; the game builds it from the effect's registry name, so each effect gets its
     * own.
     */
    public String m_19481_() {
        return "effect";
    }

    public void m_6742_(LivingEntity entity, int amplifier) {
    }

    public boolean m_6584_(int duration, int amplifier) {
        return false;
    }

    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) {
        this.attributeModifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), this.m_19481_(), amount, operation));
        return this;
    }

    public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
    }
}
