// Stand-in for Forge's net.minecraftforge.event.entity.living.MobEffectEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

public class MobEffectEvent extends LivingEvent {
    private final MobEffectInstance effectInstance;

    public MobEffectEvent(LivingEntity living, MobEffectInstance effectInstance) {
        super(living);
        this.effectInstance = effectInstance;
    }

    public MobEffectInstance getEffectInstance() {
        return effectInstance;
    }

    // Posted when an effect is removed early (milk, commands); cancelling keeps it.
    @Cancelable
    public static class Remove extends MobEffectEvent {
        private final MobEffect effect;

        public Remove(LivingEntity living, MobEffect effect, MobEffectInstance effectInstance) {
            super(living, effectInstance);
            this.effect = effect;
        }

        public MobEffect getEffect() {
            return effect;
        }
    }

    // Posted when an effect is added to an entity.
    public static class Added extends MobEffectEvent {
        private final MobEffectInstance oldEffect;

        public Added(LivingEntity living, MobEffectInstance oldEffect, MobEffectInstance newEffect) {
            super(living, newEffect);
            this.oldEffect = oldEffect;
        }

        public MobEffectInstance getOldEffectInstance() {
            return oldEffect;
        }
    }

    // Posted when an effect runs out.
    public static class Expired extends MobEffectEvent {
        public Expired(LivingEntity living, MobEffectInstance effectInstance) {
            super(living, effectInstance);
        }
    }
}
