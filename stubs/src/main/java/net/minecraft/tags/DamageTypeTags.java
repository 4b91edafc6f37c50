// Stand-in for Minecraft's net.minecraft.tags.DamageTypeTags: not the real code; only what this project uses, with plain bodies.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Keys named after their own fields; this stub's DamageSource matches no tag anyway.
 */
public class DamageTypeTags {
    public static final TagKey<DamageType> f_268490_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268490_"));
    public static final TagKey<DamageType> f_268413_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268413_"));
    public static final TagKey<DamageType> f_268437_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268437_"));
    public static final TagKey<DamageType> f_268630_ = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "f_268630_"));
}
