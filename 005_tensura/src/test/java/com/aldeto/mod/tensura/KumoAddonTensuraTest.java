package com.aldeto.mod.tensura;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The addon loaded as Forge loads it: the main mod and its @Mod class constructed, its mod-bus subscribers registered,
// then the register and attribute events posted on the mod bus.
class KumoAddonTensuraTest {
    private static IEventBus modBus;

    @BeforeAll
    static void loadAddon() {
        new com.aldeto.mod.AldeToMod();
        new KumoAddonTensura();
        modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.register(ModEventHandler.class);
        modBus.register(KumoAddonTensuraEventHandler.ModBusEvents.class);
        modBus.post(new RegisterEvent());
    }

    @Test
    void registersAreAttachedToTheModBus() {
        assertTrue(KumoAddonTensura.STOMACH_STORAGE_MENU.isPresent());
        assertTrue(KumoAddonTensura.SLIME.isPresent());
        assertTrue(KumoAddonTensura.DIREWOLF.isPresent());
        assertTrue(KumoAddonTensura.WATER_BLADE.isPresent());
        assertTrue(KumoAddonTensura.COERCION_WAVE.isPresent());
        assertTrue(KumoAddonTensura.SLIME_SPAWN_EGG.isPresent());
        assertTrue(KumoAddonTensura.DIREWOLF_SPAWN_EGG.isPresent());
        assertTrue(KumoAddonTensura.KUMO_TENSURA_TAB.isPresent());
        assertSame(KumoAddonTensura.SLIME.get(),
                ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(KumoAddonTensura.MOD_ID, "slime")));
        assertSame(KumoAddonTensura.SLIME_SPAWN_EGG.get(),
                ForgeRegistries.ITEMS.getValue(new ResourceLocation(KumoAddonTensura.MOD_ID, "slime_spawn_egg")));
    }

    @Test
    void mobsGetTheirAttributes() {
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new HashMap<>();
        modBus.post(new EntityAttributeCreationEvent(attributes));
        assertNotNull(attributes.get(KumoAddonTensura.SLIME.get()));
        assertNotNull(attributes.get(KumoAddonTensura.DIREWOLF.get()));
    }
}
