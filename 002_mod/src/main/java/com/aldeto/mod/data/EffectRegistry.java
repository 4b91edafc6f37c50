/*
 * Queues five mob effects in a deferred register under "aldeto". Each effect is built by its
 * class's no-argument constructor when the register is processed, and the RegistryObject fields
 * are how other code reaches the registered effects.
 */
package com.aldeto.mod.data;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.logic.effect.FearEffect;
import com.aldeto.mod.core.logic.effect.MadnessEffect;
import com.aldeto.mod.core.logic.effect.ParalysisEffect;
import com.aldeto.mod.core.logic.effect.SpiderPoisonEffect;
import com.aldeto.mod.core.logic.effect.ThreadBindEffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class EffectRegistry {
    // 创建延迟注册表，传入效果注册表和模组ID
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "aldeto");
    public static final RegistryObject<MobEffect> SPIDER_POISON = EFFECTS.register("spider_poison", SpiderPoisonEffect::new);
    /**
     * The id here is spider_thread_bind while the class is ThreadBindEffect, and lookups by id
     * must use this string.
     */
    public static final RegistryObject<MobEffect> SPIDER_THREAD_BIND = EFFECTS.register("spider_thread_bind", ThreadBindEffect::new);
    public static final RegistryObject<MobEffect> PARALYSIS = EFFECTS.register("paralysis", ParalysisEffect::new);
    public static final RegistryObject<MobEffect> FEAR = EFFECTS.register("fear", FearEffect::new);
    public static final RegistryObject<MobEffect> MADNESS = EFFECTS.register("madness", MadnessEffect::new);

    /**
     * Only logs; calling it loads the class, which queues the five effects above.
     */
    public static void register() {
        AldeToMod.LOGGER.info("Registering mob effects...");
    }
}
