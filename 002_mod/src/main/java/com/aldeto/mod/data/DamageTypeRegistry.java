/*
 * Turns elemental damage kinds into DamageSource objects. Each of the twelve constants is a key
 * naming aldeto:<element>. fromElement lowercases a DamageElement's name and resolves it through
 * getKey, while each per-element helper resolves one fixed key. Every non-null result comes from
 * looking that key up in the damage type registry of the attacking entity's world and wrapping the
 * holder with the direct and causing entities. No state is kept beyond the constant keys, so the
 * methods need no call order.
 */
package com.aldeto.mod.data;

import com.aldeto.mod.core.logic.DamageElement;

import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * These are keys only. Each names a damage type aldeto:<name> that must exist in the world's
 * damage type registry for the lookups below to find it.
 */
public class DamageTypeRegistry {
    /**
     * The path of each location is the element's lowercase name, and getKey relies on that match
     * when it switches on the name.
     */
    public static final ResourceKey<DamageType> FIRE = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("aldeto", "fire"));
    public static final ResourceKey<DamageType> WATER = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("aldeto", "water"));
    public static final ResourceKey<DamageType> EARTH = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("aldeto", "earth"));
    public static final ResourceKey<DamageType> LIGHTNING = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("aldeto", "lightning"));
    public static final ResourceKey<DamageType> SPACE = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("aldeto", "space"));
    public static final ResourceKey<DamageType> ROT = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("aldeto", "rot"));
    public static final ResourceKey<DamageType> POISON = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("aldeto", "poison"));
    public static final ResourceKey<DamageType> IMPACT = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("aldeto", "impact"));
    public static final ResourceKey<DamageType> PARALYSIS = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("aldeto", "paralysis"));
    public static final ResourceKey<DamageType> ACID = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("aldeto", "acid"));
    public static final ResourceKey<DamageType> DARK = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("aldeto", "dark"));
    public static final ResourceKey<DamageType> CUTTING = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("aldeto", "cutting"));

    /**
     * Maps a lowercase element name to its key. A name without a case still gets a key built from
     * the raw name, so "foo" becomes aldeto:foo. Adding a DamageElement therefore needs only a
     * matching damage type entry.
     */
    private static ResourceKey<DamageType> getKey(String element) {
        // A known name returns the shared constant, so no new key is built on each call.
        return switch (element) {
            case "fire" -> FIRE;
            case "water" -> WATER;
            case "earth" -> EARTH;
            case "lightning" -> LIGHTNING;
            case "poison" -> POISON;
            case "impact" -> IMPACT;
            case "paralysis" -> PARALYSIS;
            case "rot" -> ROT;
            case "acid" -> ACID;
            case "dark" -> DARK;
            case "cutting" -> CUTTING;
            case "space" -> SPACE;
            default -> ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("aldeto", element));
        };
    }

    // 核心工具方法：将 DamageElement 转为 DamageSource
    public static DamageSource fromElement(DamageElement kind, LivingEntity source, Entity directEntity) {
        // Returns null instead of throwing when the attacker, its level or the kind is missing, so
        // callers must check the result before using it to deal damage.
        if (source == null || source.m_9236_() == null || kind == null) return null;
        // Locale.ROOT keeps the lowercasing independent of the default locale. Under a Turkish
        // locale, for example, LIGHTNING would get a dotless i and miss its case. A kind named
        // FIRE gives "fire", which getKey maps to FIRE.
        String elementName = kind.name().toLowerCase(Locale.ROOT);
        // The holder comes from the registry access of the source's own world, so the damage type
        // must be present in that world's data. directEntity is the entity that made contact,
        // while source is passed as the causing entity, and directEntity is passed through
        // unchecked.
        return new DamageSource(source.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(getKey(elementName)),
                directEntity, source);
    }

    // 火元素
    public static DamageSource fire(LivingEntity source, Entity directEntity) {
        // This gives the same result as fromElement for a kind whose name lowercases to "fire",
        // but without the kind check; getKey with this literal returns the FIRE constant.
        if (source == null || source.m_9236_() == null) return null;
        return new DamageSource(source.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(getKey("fire")),
                directEntity, source);
    }

    // 水元素
    public static DamageSource water(LivingEntity source, Entity directEntity) {
        // This goes through getKey with a literal just like fire(), and resolves to the WATER
        // constant.
        if (source == null || source.m_9236_() == null) return null;
        return new DamageSource(source.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(getKey("water")),
                directEntity, source);
    }

    // 土元素
    public static DamageSource earth(LivingEntity source, Entity directEntity) {
        if (source == null || source.m_9236_() == null) return null;
        return new DamageSource(source.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(getKey("earth")),
                directEntity, source);
    }

    // 雷元素
    public static DamageSource lightning(LivingEntity source, Entity directEntity) {
        if (source == null || source.m_9236_() == null) return null;
        return new DamageSource(source.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(getKey("lightning")),
                directEntity, source);
    }

    // 毒元素
    public static DamageSource poison(LivingEntity source, Entity directEntity) {
        if (source == null || source.m_9236_() == null) return null;
        // From this helper on, the constant is passed directly instead of going through getKey,
        // and the key is the same either way.
        return new DamageSource(source.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(POISON),
                directEntity, source);
    }

    // 麻痹元素
    public static DamageSource paralysis(LivingEntity source, Entity directEntity) {
        if (source == null || source.m_9236_() == null) return null;
        return new DamageSource(source.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(PARALYSIS),
                directEntity, source);
    }

    // 酸元素
    public static DamageSource acid(LivingEntity source, Entity directEntity) {
        if (source == null || source.m_9236_() == null) return null;
        return new DamageSource(source.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(ACID),
                directEntity, source);
    }

    // 空间元素
    public static DamageSource space(LivingEntity source, Entity directEntity) {
        if (source == null || source.m_9236_() == null) return null;
        return new DamageSource(source.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(SPACE),
                directEntity, source);
    }

    // 腐元素
    public static DamageSource rot(LivingEntity source, Entity directEntity) {
        if (source == null || source.m_9236_() == null) return null;
        return new DamageSource(source.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(ROT),
                directEntity, source);
    }

    // 暗元素
    public static DamageSource dark(LivingEntity source, Entity directEntity) {
        if (source == null || source.m_9236_() == null) return null;
        return new DamageSource(source.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(DARK),
                directEntity, source);
    }

    // 切元素
    public static DamageSource cutting(LivingEntity source, Entity directEntity) {
        if (source == null || source.m_9236_() == null) return null;
        // IMPACT is the only key without a helper of its own, so it is reached only through
        // fromElement.
        return new DamageSource(source.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(CUTTING),
                directEntity, source);
    }
}
