/*
 * Registers six sound events in the "aldeto" namespace through one DeferredRegister, each supplier
 * building a SoundEvent from a ResourceLocation whose path repeats the register name. The
 * suppliers run only when Forge fires registration for this register. register() has an empty
 * body, so its only effect is that calling it initializes the class and thereby runs every
 * SOUNDS.register call.
 */
package com.aldeto.mod.data;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Sound event registration.
 */
public class SoundRegistry {

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "aldeto");

    /**
     * The ResourceLocation path must equal the register name, "spider_bite" here, so the built
     * event carries the same key it is stored under; the five entries below keep this rule.
     */
    public static final RegistryObject<SoundEvent> SPIDER_BITE =
            SOUNDS.register("spider_bite", () -> SoundEvent.m_262824_(
                    new ResourceLocation("aldeto", "spider_bite")));
    public static final RegistryObject<SoundEvent> SAND_BREATH =
        SOUNDS.register("sand_breath", () -> SoundEvent.m_262824_(
            new ResourceLocation("aldeto", "sand_breath")));
    public static final RegistryObject<SoundEvent> DRAGON_BREATH =
        SOUNDS.register("dragon_breath", () -> SoundEvent.m_262824_(
            new ResourceLocation("aldeto", "dragon_breath")));
    public static final RegistryObject<SoundEvent> MONKEY_AMBIENT =
            SOUNDS.register("monkey_ambient", () -> SoundEvent.m_262824_(
                    new ResourceLocation("aldeto", "monkey_ambient")));
    public static final RegistryObject<SoundEvent> MONKEY_HURT =
            SOUNDS.register("monkey_hurt", () -> SoundEvent.m_262824_(
                    new ResourceLocation("aldeto", "monkey_hurt")));
    public static final RegistryObject<SoundEvent> MONKEY_DEATH =
            SOUNDS.register("monkey_death", () -> SoundEvent.m_262824_(
                    new ResourceLocation("aldeto", "monkey_death")));

    /**
     * Placeholder method to trigger class loading.
     */
    public static void register() {
    }
}
