// Stand-in for Minecraft's net.minecraft.stats.Stats: not the real code; only what this project uses, with plain bodies.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public class Stats {
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>();
    public static final ResourceLocation f_12930_ = new ResourceLocation("minecraft", "f_12930_");
    public static final ResourceLocation f_12934_ = new ResourceLocation("minecraft", "f_12934_");
}
