/*
 * Turns an owner entity plus an element choice into a DamageSource for one of sixteen keys in the
 * aldeto namespace. Each factory resolves its key and passes it to m_246971_, reached through
 * owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_). It then builds the source with
 * directEntity in the direct-entity slot and owner as the causing entity. fromElement picks the
 * key at runtime from a DamageElement name, while each named factory fixes one key.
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
 * Builds damage sources for the mod's elemental damage types, all in the "aldeto" namespace.
 * Every factory returns null rather than throwing when the owner or owner.m_9236_() is null, so
 * callers must check the result before dealing damage.
 */
public class DamageTypeRegistry {
    /**
     * The constants and getKey's default branch both produce a key for aldeto:<path>, so the
     * switch in getKey only reuses these instances rather than changing which key results.
     */
    public static final ResourceKey<DamageType> FIRE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("aldeto","fire"));
    public static final ResourceKey<DamageType> WATER = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("aldeto","water"));
    public static final ResourceKey<DamageType> EARTH = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("aldeto","earth"));
    public static final ResourceKey<DamageType> LIGHTNING = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("aldeto","lightning"));
    public static final ResourceKey<DamageType> SPACE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("aldeto","space"));
    public static final ResourceKey<DamageType> ROT = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("aldeto","rot"));
    public static final ResourceKey<DamageType> POISON = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("aldeto","poison"));
    public static final ResourceKey<DamageType> IMPACT = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("aldeto","impact"));
    public static final ResourceKey<DamageType> PARALYSIS = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("aldeto","paralysis"));
    public static final ResourceKey<DamageType> ACID = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("aldeto","acid"));
    public static final ResourceKey<DamageType> DARK = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("aldeto","dark"));
    public static final ResourceKey<DamageType> CUTTING = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("aldeto","cutting"));
    public static final ResourceKey<DamageType> PIERCING = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("aldeto","piercing"));
    public static final ResourceKey<DamageType> SHOCK = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("aldeto","shock"));
    public static final ResourceKey<DamageType> HERESY = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("aldeto","heresy"));
    public static final ResourceKey<DamageType> UNKNOWN = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("aldeto","unknown"));

    /**
     * Maps a lowercase path to its constant, so "fire" returns FIRE. A name with no case, such as
     * "frost", is not rejected here: a new key for aldeto:frost is built, and whether it resolves
     * is left to the lookup in the caller.
     */
    private static ResourceKey<DamageType> getKey(String name) {
        return switch (name) {
            case "fire"      -> FIRE;
            case "water"     -> WATER;
            case "earth"     -> EARTH;
            case "lightning" -> LIGHTNING;
            case "poison"    -> POISON;
            case "impact"    -> IMPACT;
            case "paralysis" -> PARALYSIS;
            case "rot"       -> ROT;
            case "acid"      -> ACID;
            case "dark"      -> DARK;
            case "cutting"   -> CUTTING;
            case "piercing"  -> PIERCING;
            case "shock"     -> SHOCK;
            case "space"     -> SPACE;
            case "heresy"    -> HERESY;
            case "unknown"   -> UNKNOWN;
            // This branch lets a DamageElement added without a matching case still get a key in
            // the aldeto namespace instead of failing in the switch.
            default          -> ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("aldeto", name));
        };
    }
    // 从 DamageElement 枚举构建 DamageSource
    public static DamageSource fromElement(DamageElement element, LivingEntity owner, Entity directEntity) {
        // owner is tested first so the short-circuit stops before owner.m_9236_() is called on
        // null. A null element also yields null here, which the named factories never check
        // because they take no element.
        if (owner == null || owner.m_9236_() == null || element == null)
            return null;
        // Locale.ROOT keeps the lowercasing independent of the JVM's default locale, so a constant
        // named LIGHTNING becomes "lightning" and hits its switch case.
        String name = element.name().toLowerCase(Locale.ROOT); // 自动获取名字
        // directEntity is not null-checked and is passed as given, while owner fills the
        // causing-entity slot, so the attacker is always the owner even when a projectile or other
        // entity dealt the hit.
        return new DamageSource(
                owner.m_9236_()
                        .m_9598_()
                        .m_175515_(Registries.f_268580_)
                        .m_246971_(getKey(name)),
                directEntity,
                owner
        );
    }
    // ---------------- 火属性 ----------------
    public static DamageSource fire(LivingEntity owner, Entity directEntity) {
        // The string goes through getKey, which returns the FIRE constant, so this gives the same
        // key as fromElement for an element named FIRE.
        if (owner == null || owner.m_9236_() == null) return null;
        return new DamageSource(owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(getKey("fire")), directEntity, owner);
    }

    // ----------------水属性 ----------------
    public static DamageSource water(LivingEntity owner, Entity directEntity) {
        // Same null guard as fire; getKey("water") resolves to the WATER constant.
        if (owner == null || owner.m_9236_() == null) return null;
        return new DamageSource(owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(getKey("water")), directEntity, owner);
    }

    // ---------------- 地属性 ----------------
    public static DamageSource earth(LivingEntity owner, Entity directEntity) {
        // getKey("earth") returns EARTH, matching the constant the switch holds for that path.
        if (owner == null || owner.m_9236_() == null) return null;
        return new DamageSource(owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(getKey("earth")), directEntity, owner);
    }

    // ---------------- 雷属性 ----------------
    public static DamageSource lightning(LivingEntity owner, Entity directEntity) {
        // getKey("lightning") returns LIGHTNING, the same key fromElement would pick for that
        // element.
        if (owner == null || owner.m_9236_() == null) return null;
        return new DamageSource(owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(getKey("lightning")), directEntity, owner);
    }

    // ---------------- 毒/麻痹 ----------------
    public static DamageSource poison(LivingEntity owner, Entity directEntity) {
        // From here on the constant is passed straight to m_246971_ without getKey. The key is the
        // same one getKey("poison") would return, so both routes stay interchangeable.
        if (owner == null || owner.m_9236_() == null) return null;
        return new DamageSource(owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(POISON), directEntity, owner);
    }

    public static DamageSource paralysis(LivingEntity owner, Entity directEntity) {
        if (owner == null || owner.m_9236_() == null) return null;
        return new DamageSource(owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(PARALYSIS), directEntity, owner);
    }

    // ---------------- 酸/空间/腐蚀 ----------------
    public static DamageSource acid(LivingEntity owner, Entity directEntity) {
        if (owner == null || owner.m_9236_() == null) return null;
        return new DamageSource(owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(ACID), directEntity, owner);
    }

    public static DamageSource space(LivingEntity owner, Entity directEntity) {
        if (owner == null || owner.m_9236_() == null) return null;
        return new DamageSource(owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(SPACE), directEntity, owner);
    }

    public static DamageSource rot(LivingEntity owner, Entity directEntity) {
        if (owner == null || owner.m_9236_() == null) return null;
        return new DamageSource(owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(ROT), directEntity, owner);
    }

    // ---------------- 暗属性 ----------------
    public static DamageSource dark(LivingEntity owner, Entity directEntity) {
        if (owner == null || owner.m_9236_() == null) return null;
        return new DamageSource(owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(DARK), directEntity, owner);
    }

    public static DamageSource heresy(LivingEntity owner, Entity directEntity) {
        if (owner == null || owner.m_9236_() == null) return null;
        return new DamageSource(owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(HERESY), directEntity, owner);
    }

    // ---------------- 锋利 / 穿透 / 冲击 ----------------
    public static DamageSource cutting(LivingEntity owner, Entity directEntity) {
        if (owner == null || owner.m_9236_() == null) return null;
        return new DamageSource(owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(CUTTING), directEntity, owner);
    }

    public static DamageSource piercing(LivingEntity owner, Entity directEntity) {
        if (owner == null || owner.m_9236_() == null) return null;
        return new DamageSource(owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(PIERCING), directEntity, owner);
    }

    /**
     * SHOCK and LIGHTNING are separate keys, so the two sources stay distinct even though their
     * names are close.
     */
    public static DamageSource shock(LivingEntity owner, Entity directEntity) {
        if (owner == null || owner.m_9236_() == null) return null;
        return new DamageSource(owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(SHOCK), directEntity, owner);
    }

    public static DamageSource impact(LivingEntity owner, Entity directEntity) {
        if (owner == null || owner.m_9236_() == null) return null;
        return new DamageSource(owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(IMPACT), directEntity, owner);
    }

    /*
     * 未知 / 默认
     */
    public static DamageSource unknown(LivingEntity owner, Entity directEntity) {
        // UNKNOWN is an ordinary key like the others, not a fallback for failed lookups.
        // fromElement reaches it only for an element whose name lowercases to "unknown".
        if (owner == null || owner.m_9236_() == null) return null;
        return new DamageSource(owner.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(UNKNOWN), directEntity, owner);
    }
}
