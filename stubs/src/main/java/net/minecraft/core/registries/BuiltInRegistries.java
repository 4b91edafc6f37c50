// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: not the real code; only what this project uses, with plain bodies.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;

public class BuiltInRegistries {
    public static final Registry<Item> f_257033_ = new Registry<>(Registries.f_256913_);
}
