// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: not the real code; only what this project uses, with plain bodies.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public class BuiltInRegistries {
    /** The item registry: looks items up in Forge's item registry. */
    public static final Registry<Item> f_257033_ = new Registry<>(Registries.f_256913_) {
        @Override
        public Item m_7745_(ResourceLocation location) {
            Item item = ForgeRegistries.ITEMS.getValue(location);
            return item != null ? item : super.m_7745_(location);
        }
    };
}
