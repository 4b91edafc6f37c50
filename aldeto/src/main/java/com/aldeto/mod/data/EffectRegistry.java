/*
 * Declares a Forge DeferredRegister for mob effects and queues seven effects on it, each created
 * by its effect class constructor when registration runs. Until then the RegistryObject fields are
 * only handles.
 */
package com.aldeto.mod.data;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.logic.effect.BrainwashedEffect;
import com.aldeto.mod.core.logic.effect.FearEffect;
import com.aldeto.mod.core.logic.effect.MadnessEffect;
import com.aldeto.mod.core.logic.effect.ParalysisEffect;
import com.aldeto.mod.core.logic.effect.PoisonResistEffect;
import com.aldeto.mod.core.logic.effect.SpiderPoisonEffect;
import com.aldeto.mod.core.logic.effect.ThreadBindEffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds the mod's status effects under the "aldeto" namespace. Each RegistryObject resolves only
 * after Forge fires registration for EFFECTS.
 */
public class EffectRegistry {

    /**
     * EFFECTS must be attached to the mod event bus for these entries to register; register()
     * below does not do that.
     */
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "aldeto");

    /**
     * The name becomes the registry path, such as aldeto:spider_poison, and must be unique within
     * EFFECTS.
     */
    public static final RegistryObject<MobEffect> SPIDER_POISON =
            EFFECTS.register("spider_poison", SpiderPoisonEffect::new);

    public static final RegistryObject<MobEffect> SPIDER_THREAD_BIND =
            EFFECTS.register("spider_thread_bind", ThreadBindEffect::new);

    public static final RegistryObject<MobEffect> PARALYSIS =
            EFFECTS.register("paralysis", ParalysisEffect::new);

    public static final RegistryObject<MobEffect> FEAR =
            EFFECTS.register("fear", FearEffect::new);

    public static final RegistryObject<MobEffect> MADNESS =
            EFFECTS.register("madness", MadnessEffect::new);

    public static final RegistryObject<MobEffect> POISON_RESIST =
            EFFECTS.register("poison_resist", PoisonResistEffect::new);

    public static final RegistryObject<MobEffect> BRAINWASHED =
            EFFECTS.register("brainwashed", BrainwashedEffect::new);

    /**
     * Only logs, but calling it initializes this class, which runs the static initializers above
     * and queues each entry.
     */
    public static void register() {
        AldeToMod.LOGGER.info("Registering mob effects...");
    }
}
