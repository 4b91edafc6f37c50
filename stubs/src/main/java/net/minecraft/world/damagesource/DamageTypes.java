// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DamageTypes {
    public static final ResourceKey<DamageType> f_268612_ = key("in_wall");
    /**
     * These two are keyed by their field names, which no real damage type uses.
     */
    public static final ResourceKey<DamageType> f_268671_ = key("f_268671_");
    public static final ResourceKey<DamageType> f_268722_ = key("f_268722_");
    static final ResourceKey<DamageType> GENERIC = key("generic");
    static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    static final ResourceKey<DamageType> THROWN = key("thrown");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", name));
    }
}
