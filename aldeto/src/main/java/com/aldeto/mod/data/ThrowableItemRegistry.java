/*
 * Maps items to projectile factories in two tables: one holds factories that take only the level
 * and the shooter, and the other holds factories that also receive the thrown ItemStack. The
 * static block fills both tables when the class loads. isThrowable checks both tables, while
 * hasStackFactory lets a caller choose between getStackFactory and getFactory. Registering an item
 * again replaces its earlier factory, because both tables use put.
 */
package com.aldeto.mod.data;

import com.aldeto.mod.core.entity.others.PoisonBallProjectile;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownExperienceBottle;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * 投掷物注册表。
 * 记录可投掷的物品及其对应的投射物实体工厂。
 */
public class ThrowableItemRegistry {
    private static final Map<Item, BiFunction<Level, LivingEntity, Entity>> THROWABLES = new HashMap<>();
    /**
     * An item may appear in both maps, and the two lookups never fall back to each other.
     */
    private static final Map<Item, ItemStackFactory> THROWABLE_WITH_STACK = new HashMap<>();

    static {
        register(Items.f_42452_, Snowball::new);
        register(Items.f_42521_, ThrownEgg::new);
        register(Items.f_42584_, ThrownEnderpearl::new);
        register(Items.f_42612_, ThrownExperienceBottle::new);
        // Two different items share the same ThrownPotion constructor reference.
        register(Items.f_42736_, ThrownPotion::new);
        register(Items.f_42739_, ThrownPotion::new);

        // 毒液
        registerWithStack(ItemRegistry.POISON_BALL.get(), (level, shooter, stack) -> {
            // With no tag on the stack, every value below falls back to its default. Such a stack
            // gives impact 2.0, DoT off for 60 ticks at 1.0 dps, and paralysis off with a 20–60
            // tick range.
            CompoundTag tag = stack.m_41783_();
            // Defaults apply when the stack has no tag or the tag lacks that key.
            float impactDamage = (tag != null && tag.m_128441_("ImpactDamage") ? tag.m_128457_("ImpactDamage") : 2.0f);
            // The boolean flags have no explicit default and are false whenever the tag is null.
            boolean dotEnabled = (tag != null && tag.m_128471_("DotEnabled"));
            int dotDurationTicks = (tag != null && tag.m_128441_("DotDurationTicks") ? tag.m_128451_("DotDurationTicks") : 60);
            float dotDps = (tag != null && tag.m_128441_("DotDps") ? tag.m_128457_("DotDps") : 1.0f);
            boolean paralysisEnabled = (tag != null && tag.m_128471_("ParalysisEnabled"));
            int paralysisMinTicks = (tag != null && tag.m_128441_("ParalysisMinTicks") ? tag.m_128451_("ParalysisMinTicks") : 20);
            // Nothing here checks that the minimum is at most the maximum; both values pass to the
            // projectile exactly as stored.
            int paralysisMaxTicks = (tag != null && tag.m_128441_("ParalysisMaxTicks") ? tag.m_128451_("ParalysisMaxTicks") : 60);

            var e = new PoisonBallProjectile(
                    level,
                    shooter,
                    impactDamage,
                    dotEnabled,
                    dotDurationTicks,
                    dotDps,
                    paralysisEnabled,
                    paralysisMinTicks,
                    paralysisMaxTicks
            );
            e.m_37446_(stack);
            return e;
        });
    }

    public static void register(Item item, BiFunction<Level, LivingEntity, Entity> factory) {
        THROWABLES.put(item, factory);
    }

    public static void registerWithStack(Item item, ItemStackFactory factory) {
        THROWABLE_WITH_STACK.put(item, factory);
    }

    public static boolean isThrowable(Item item) {
        return THROWABLES.containsKey(item) || THROWABLE_WITH_STACK.containsKey(item);
    }

    /**
     * Returns null for items that were registered only with a stack factory or not registered at
     * all.
     */
    public static BiFunction<Level, LivingEntity, Entity> getFactory(Item item) {
        return THROWABLES.get(item);
    }

    /**
     * Returns null when the item has no stack-aware factory.
     */
    public static ItemStackFactory getStackFactory(Item item) {
        return THROWABLE_WITH_STACK.get(item);
    }

    public static boolean hasStackFactory(Item item) {
        return THROWABLE_WITH_STACK.containsKey(item);
    }

    @FunctionalInterface
    public interface ItemStackFactory {
        Entity create(Level level, LivingEntity shooter, ItemStack stack);
    }
}
