// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistries: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidType;

public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>(Registries.f_256747_);
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(Registries.f_256913_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>(Registries.f_256939_);
    /**
     * Unlike Forge, where every registry has its own registry key, these seven have a null key, so
     * DeferredRegister.create with a registry key finds only blocks, items or entity types, and
     * entries for any other key go into no registry.
     */
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = new ForgeRegistry<>(null);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new ForgeRegistry<>(null);
    public static final IForgeRegistry<Fluid> FLUIDS = new ForgeRegistry<>(null);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = new ForgeRegistry<>(null);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = new ForgeRegistry<>(null);
    public static final IForgeRegistry<RecipeType<?>> RECIPE_TYPES = new ForgeRegistry<>(null);
    public static final IForgeRegistry<RecipeSerializer<?>> RECIPE_SERIALIZERS = new ForgeRegistry<>(null);

    /**
     * FLUID_TYPES is null here, whereas Forge gives it a real registry key.
     */
    public static class Keys {
        // Registry keys of Forge's own registries (no vanilla key exists for them here).
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES = null;
    }

    private static final List<IForgeRegistry<?>> ALL = List.of(BLOCKS, ITEMS, ENTITY_TYPES, MOB_EFFECTS, SOUND_EVENTS,
            FLUIDS, BLOCK_ENTITY_TYPES, MENU_TYPES, RECIPE_TYPES, RECIPE_SERIALIZERS);

    // The Forge registry that stands for a vanilla registry key, or null.
    @SuppressWarnings("unchecked")
    static <T> IForgeRegistry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        if (key == null) {
            return null;
        }
        for (IForgeRegistry<?> r : ALL) {
            if ((Object) r.getRegistryKey() == key) {
                return (IForgeRegistry<T>) r;
            }
        }
        return null;
    }
}
