// Stand-in for Minecraft's net.minecraft.tags.BlockTags: not the real code; only what this project uses, with plain bodies.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Each key is named after its own field, which no block tag in the game's data uses, so these keys
 * match no real tag.
 */
public class BlockTags {
    public static final TagKey<Block> f_13035_ = create(new ResourceLocation("minecraft", "f_13035_"));
    public static final TagKey<Block> f_13106_ = create(new ResourceLocation("minecraft", "f_13106_"));
    public static final TagKey<Block> f_144280_ = create(new ResourceLocation("minecraft", "f_144280_"));
    public static final TagKey<Block> f_144281_ = create(new ResourceLocation("minecraft", "f_144281_"));
    public static final TagKey<Block> f_144282_ = create(new ResourceLocation("minecraft", "f_144282_"));
    public static final TagKey<Block> f_144283_ = create(new ResourceLocation("minecraft", "f_144283_"));
    public static final TagKey<Block> f_144284_ = create(new ResourceLocation("minecraft", "f_144284_"));
    public static final TagKey<Block> f_144285_ = create(new ResourceLocation("minecraft", "f_144285_"));
    public static final TagKey<Block> f_144286_ = create(new ResourceLocation("minecraft", "f_144286_"));
    public static final TagKey<Block> f_184228_ = create(new ResourceLocation("minecraft", "f_184228_"));
    public static final TagKey<Block> f_278398_ = create(new ResourceLocation("minecraft", "f_278398_"));

    public static TagKey<Block> create(ResourceLocation location) {
        return TagKey.m_203882_(Registries.f_256747_, location);
    }
}
