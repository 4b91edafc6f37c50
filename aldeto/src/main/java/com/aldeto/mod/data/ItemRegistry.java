/*
 * Declares the mod's items as lazily built registry entries: each static field gives ITEMS a name
 * and a supplier, and the supplier's Item is built only when Forge's item registry event runs.
 * Initializing the class runs these register calls in source order. The suppliers read entries
 * owned by BlockRegistry, MobRegistry, FluidRegistry and MagicalTierRegistry. Block items call
 * get() on block entries, so block registration must already have run, while spawn eggs take the
 * MobRegistry entries themselves rather than their values. The entries form groups: raw and cooked
 * food pairs, spawn eggs, tiered magical tools and armor, unique weapons, utility items, crafting
 * materials and block items, one of which installs a client-side custom renderer.
 */
package com.aldeto.mod.data;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.client.renderer.item.StatueItemRenderer;
import com.aldeto.mod.core.item.ArachneScytheItem;
import com.aldeto.mod.core.item.DebugCommanderStickItem;
import com.aldeto.mod.core.item.FenrirBroadswordItem;
import com.aldeto.mod.core.item.ForgingRecipeItem;
import com.aldeto.mod.core.item.GastruchItem;
import com.aldeto.mod.core.item.HammerItem;
import com.aldeto.mod.core.item.HeroSwordItem;
import com.aldeto.mod.core.item.KumoStatueItem;
import com.aldeto.mod.core.item.MagicBookItem;
import com.aldeto.mod.core.item.MedicineItem;
import com.aldeto.mod.core.item.MerchantStoreCatalogueItem;
import com.aldeto.mod.core.item.PoisonBallItem;
import com.aldeto.mod.core.item.PoisonFluidBucketItem;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds every item of the "aldeto" namespace as a static RegistryObject. Nothing is built when
 * the class loads. Each supplier runs later, when Forge fires the item registry event for ITEMS,
 * so get() on any field here works only after that event.
 */
public class ItemRegistry
{
    /**
     * Entries are keyed by their string name inside the "aldeto" namespace. Names must be
     * unique, because DeferredRegister rejects a second registration under the same name. They
     * must also stay lowercase path characters. Renaming an entry changes its id, so stacks saved
     * under the old id no longer load as this item.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.f_256913_, "aldeto");

    /**
     * Each food is built the same way: a FoodProperties.Builder chain takes one int and one float,
     * then m_38757_, and ends in m_38767_, whose result is what m_41489_ receives. Raw and cooked
     * foods come in pairs, and cooking raises both numbers in every pair: here the int goes from 4
     * to 8 and the float from 0.1F to 0.8F on the next entry. Every food entry passes 64 to
     * m_41487_.
     */
    public static final RegistryObject<Item> HUMAN_FLESH = ITEMS.register("human_flesh",
            () -> new Item(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder()
                            .m_38760_(4)
                            .m_38758_(0.1F)
                            .m_38757_()
                            .m_38767_())
                    .m_41487_(64)));
    /**
     * This entry carries the same pair, 8 and 0.8F, as COOKED_SPIDER_MEAT, so the two cooked foods
     * are built with identical numbers.
     */
    public static final RegistryObject<Item> COOKED_HUMAN_FLESH = ITEMS.register("cooked_human_flesh",
            () -> new Item(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder()
                            .m_38760_(8)
                            .m_38758_(0.8F)
                            .m_38757_()
                            .m_38767_())
                    .m_41487_(64)));
    /**
     * This and RAT_MEAT are the only foods with an effect. The effect goes in as a supplier, so a
     * fresh MobEffectInstance can be built whenever one is asked for. Its duration is 60 ticks,
     * which is 3 seconds at the standard 20 ticks per second, and its amplifier is 0, the first
     * level. A probability of 1.0F means the effect is applied every time the food is eaten,
     * because a random float in [0, 1) is always below 1.0.
     */
    public static final RegistryObject<Item> SPIDER_MEAT = ITEMS.register("spider_meat",
            () -> new Item(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder()
                            .m_38760_(3)
                            .m_38758_(0.3F)
                            .m_38757_()
                            .effect(() -> new MobEffectInstance(MobEffects.f_19614_, 60, 0), 1.0F)
                            .m_38767_())
                    .m_41487_(64)));
    /**
     * The cooked chain has no effect call, so cooking the meat drops the raw item's effect while
     * raising the numbers from 3 and 0.3F to 8 and 0.8F.
     */
    public static final RegistryObject<Item> COOKED_SPIDER_MEAT = ITEMS.register("cooked_spider_meat",
            () -> new Item(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder()
                            .m_38760_(8)
                            .m_38758_(0.8F)
                            .m_38757_()
                            .m_38767_())
                    .m_41487_(64)));
    /**
     * This entry uses the same effect, duration and probability as SPIDER_MEAT, with lower
     * numbers, 2 and 0.2F, which make it the weakest raw food in the class.
     */
    public static final RegistryObject<Item> RAT_MEAT = ITEMS.register("rat_meat",
            () -> new Item(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder()
                            .m_38760_(2)
                            .m_38758_(0.2F)
                            .m_38757_()
                            .effect(() -> new MobEffectInstance(MobEffects.f_19614_, 60, 0), 1.0F)
                            .m_38767_())
                    .m_41487_(64)));
    /**
     * Cooking rat meat adds 3 to the int and 0.4 to the float: 2 and 0.2F raw become 5 and 0.6F
     * here.
     */
    public static final RegistryObject<Item> COOKED_RAT_MEAT = ITEMS.register("cooked_rat_meat",
            () -> new Item(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder()
                            .m_38760_(5)
                            .m_38758_(0.6F)
                            .m_38757_()
                            .m_38767_())
                    .m_41487_(64)));
    /**
     * From this entry on the numbers rise steeply. Raw snake already passes 12 and 1.2F, above
     * every cooked food declared before it.
     */
    public static final RegistryObject<Item> SNAKE_MEAT = ITEMS.register("snake_meat",
            () -> new Item(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder()
                            .m_38760_(12)
                            .m_38758_(1.2F)
                            .m_38757_()
                            .m_38767_())
                    .m_41487_(64)));
    /**
     * Cooked snake has 20 and 2.0F. Its int matches raw CATFISH_MEAT, but its float is more than
     * three times higher.
     */
    public static final RegistryObject<Item> COOKED_SNAKE_MEAT = ITEMS.register("cooked_snake_meat",
            () -> new Item(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder()
                            .m_38760_(20)
                            .m_38758_(2.0F)
                            .m_38757_()
                            .m_38767_())
                    .m_41487_(64)));
    /**
     * Fire wyrm goes from 50 and 3.0F raw to 80 and 4.0F cooked, and neither entry attaches an
     * effect.
     */
    public static final RegistryObject<Item> FIRE_WYRM_MEAT = ITEMS.register("fire_wyrm_meat",
            () -> new Item(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder()
                            .m_38760_(50)
                            .m_38758_(3.0F)
                            .m_38757_()
                            .m_38767_())
                    .m_41487_(64)));
    /**
     * At 4.0F, this entry has the largest float of any food in the class.
     */
    public static final RegistryObject<Item> COOKED_FIRE_WYRM_MEAT = ITEMS.register("cooked_fire_wyrm_meat",
            () -> new Item(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder()
                            .m_38760_(80)
                            .m_38758_(4.0F)
                            .m_38757_()
                            .m_38767_())
                    .m_41487_(64)));
    /**
     * GastruchItem gets no Properties here, so its settings come from its own no-argument
     * constructor.
     */
    public static final RegistryObject<Item> GASTRUCH = ITEMS.register("gastruch",
            () -> new GastruchItem());
    /**
     * Araba meat has the largest ints in the class, 100 raw and 150 cooked. Its floats, 2.0F raw
     * and 3.0F cooked, are still each one below fire wyrm's.
     */
    public static final RegistryObject<Item> ARABA_MEAT = ITEMS.register("araba_meat",
            () -> new Item(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder()
                            .m_38760_(100)
                            .m_38758_(2.0F)
                            .m_38757_()
                            .m_38767_())
                    .m_41487_(64)));
    /**
     * Cooking adds 50 to the int and 1.0 to the float: 100 and 2.0F become 150 and 3.0F.
     */
    public static final RegistryObject<Item> COOKED_ARABA_MEAT = ITEMS.register("cooked_araba_meat",
            () -> new Item(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder()
                            .m_38760_(150)
                            .m_38758_(3.0F)
                            .m_38757_()
                            .m_38767_())
                    .m_41487_(64)));
    /**
     * Raw catfish is 20 and 0.6F. Cooking takes it to 35 and 1.5F, below cooked snake's float
     * despite the larger int.
     */
    public static final RegistryObject<Item> CATFISH_MEAT = ITEMS.register("catfish_meat",
            () -> new Item(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder()
                            .m_38760_(20)
                            .m_38758_(0.6F)
                            .m_38757_()
                            .m_38767_())
                    .m_41487_(64)));
    public static final RegistryObject<Item> COOKED_CATFISH_MEAT = ITEMS.register("cooked_catfish_meat",
            () -> new Item(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder()
                            .m_38760_(35)
                            .m_38758_(1.5F)
                            .m_38757_()
                            .m_38767_())
                    .m_41487_(64)));

    /**
     * Spawn eggs pass the MobRegistry entry itself, not its get() result. ForgeSpawnEggItem takes
     * a supplier of the entity type, so the egg can be built before that type is looked up. The
     * two ints are the egg's base and spot colors as 0xRRGGBB values. Every egg passes 64 to
     * m_41487_ and sets nothing else on its Properties.
     */
    public static final RegistryObject<Item> SMALL_LESSER_TARATECT_SPAWN_EGG = ITEMS.register(
            "small_lesser_taratect_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.SMALL_LESSER_TARATECT,
                    0x342CB5,
                    0xA80E0E,
                    new Item.Properties().m_41487_(64)));
    /**
     * This egg and SMALL_TARATECT_SPAWN_EGG use the same two colors, so their tinted eggs look
     * alike.
     */
    public static final RegistryObject<Item> LESSER_TARATECT_SPAWN_EGG = ITEMS.register("lesser_taratect_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.LESSER_TARATECT,
                    0x1A1A2E,
                    0x6A0DAD,
                    new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> SMALL_TARATECT_SPAWN_EGG = ITEMS.register("small_taratect_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.SMALL_TARATECT,
                    0x1A1A2E,
                    0x6A0DAD,
                    new Item.Properties().m_41487_(64)));
    /**
     * The name is split onto its own line here only because of length; the registered id is the
     * string as written.
     */
    public static final RegistryObject<Item> SMALL_POISON_TARATECT_SPAWN_EGG = ITEMS.register(
            "small_poison_taratect_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.SMALL_POISON_TARATECT,
                    0x6A0DAD,
                    0x2E8B57,
                    new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> ZOA_ELE_SPAWN_EGG = ITEMS.register("zoa_ele_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.ZOA_ELE,
                    0x1A1A2E,
                    0x330033,
                    new Item.Properties().m_41487_(64)));
    /**
     * TARATECT_SPAWN_EGG and ELROE_GUNERUSH_SPAWN_EGG also share one color pair, 0x8B0000 and
     * 0xFF4500.
     */
    public static final RegistryObject<Item> TARATECT_SPAWN_EGG = ITEMS.register("taratect_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.TARATECT,
                    0x8B0000,
                    0xFF4500,
                    new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> ELROE_PECKATOT_SPAWN_EGG = ITEMS.register("elroe_peckatot_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.ELROE_PECKATOT,
                    0x1A1A1A,
                    0xFFAA00,
                    new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> ELROE_GREYM_SPAWN_EGG = ITEMS.register("elroe_greym_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.ELROE_GREYM,
                    0x808080,
                    0xFFC0CB,
                    new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> ELROE_FROG_SPAWN_EGG = ITEMS.register("elroe_frog_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.ELROE_FROG,
                    0x55FF55,
                    0xFF5555,
                    new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> ELROE_GEAFROG_SPAWN_EGG = ITEMS.register("elroe_geafrog_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.ELROE_GEAFROG,
                    0xFF8800,
                    0xCC4400,
                    new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> ELROE_BALADORADO_SPAWN_EGG = ITEMS.register("elroe_baladorado_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.ELROE_BALADORADO,
                    0xCC6600,
                    0x442200,
                    new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> ELROE_RANDANEL_SPAWN_EGG = ITEMS.register("elroe_randanel_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.ELROE_RANDANEL,
                    0x884422,
                    0xFFAA55,
                    new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> GOBLIN_SPAWN_EGG = ITEMS.register("goblin_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.GOBLIN,
                    0x557755,
                    0xFFCC44,
                    new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> ELROE_GASTRUCH_SPAWN_EGG = ITEMS.register("elroe_gastruch_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.ELROE_GASTRUCH,
                    0x8B4513,
                    0x2E8B57,
                    new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> ELROE_FERECT_SPAWN_EGG = ITEMS.register("elroe_ferect_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.ELROE_FERECT,
                    0x8B0000,
                    0x2F2F2F,
                    new Item.Properties().m_41487_(64)));
    /**
     * EARTH_DRAGON_ARABA_SPAWN_EGG has the same base color, 0x8B4513, as ELROE_GASTRUCH_SPAWN_EGG,
     * but a different spot color.
     */
    public static final RegistryObject<Item> EARTH_DRAGON_ARABA_SPAWN_EGG = ITEMS.register(
            "earth_dragon_araba_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.EARTH_DRAGON_ARABA,
                    0x8B4513,
                    0xDAA520,
                    new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> SMALL_LESSER_SNAIL_SPAWN_EGG = ITEMS.register(
            "small_lesser_snail_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.SMALL_LESSER_SNAIL,
                    0x90EE90,
                    0x228B22,
                    new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> ANOGRATCH_SPAWN_EGG = ITEMS.register("anogratch_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.ANOGRATCH,
                    0x996633,
                    0xFFCC88,
                    new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> FINJICOTE_SPAWN_EGG = ITEMS.register("finjicote_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.FINJICOTE,
                    0xCCAA00,
                    0x332200,
                    new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> HIGH_FINJICOTE_SPAWN_EGG = ITEMS.register("high_finjicote_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.HIGH_FINJICOTE,
                    0xFFDD44,
                    0x664400,
                    new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> ELROE_GUNERUSH_SPAWN_EGG = ITEMS.register("elroe_gunerush_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.ELROE_GUNERUSH,
                    0x8B0000,
                    0xFF4500,
                    new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> ELROE_GUNESEVEN_SPAWN_EGG = ITEMS.register("elroe_guneseven_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.ELROE_GUNESEVEN,
                    0xCC5500,
                    0xFF0000,
                    new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> ELROE_KOLIFT_SPAWN_EGG = ITEMS.register("elroe_kolift_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.ELROE_KOLIFT,
                    0x2F2F2F,
                    0x654321,
                    new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> ELROE_BASILISK_SPAWN_EGG = ITEMS.register("elroe_basilisk_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.ELROE_BASILISK,
                    0x00008B,
                    0x0000CD,
                    new Item.Properties().m_41487_(64)));

    public static final RegistryObject<Item> ELROE_DAZNATCH_SPAWN_EGG = ITEMS.register("elroe_daznatch_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.ELROE_DAZNATCH,
                    0x2E8B57,
                    0x4682B4,
                    new Item.Properties().m_41487_(64)));

    /**
     * HUMAN_SPAWN_EGG's spot color, 0x8B4513, is the base color of two other eggs.
     */
    public static final RegistryObject<Item> HUMAN_SPAWN_EGG = ITEMS.register("human_spawn_egg",
            () -> new ForgeSpawnEggItem(
                    MobRegistry.HUMAN,
                    0xD2B48C,
                    0x8B4513,
                    new Item.Properties().m_41487_(64)));

    // ═══════════════════════════════════════════════════════════
    // 魔法升级武器 / Magically Upgraded Weapons
    // ═══════════════════════════════════════════════════════════

    public static final RegistryObject<Item> MAGIC_INFUSED_SWORD = ITEMS.register("magic_infused_sword",
            () -> new MagicalSwordItem(MagicalTierRegistry.MAGIC_INFUSED, 15, -2.3f,
                    new Item.Properties().m_41487_(1)));
    /**
     * Each magical tier registers a sword, just before this entry, then a pickaxe, axe, shovel and
     * hoe, all passing 1 to m_41487_. The int and float go to the tool constructor as given.
     * Within a tier the axe gets the largest int, and the hoe gets both the smallest int and the
     * least negative float. For MAGIC_INFUSED the ints are sword 15, pickaxe 7, axe 16, shovel 7
     * and hoe 3.
     */
    public static final RegistryObject<Item> MAGIC_INFUSED_PICKAXE = ITEMS.register("magic_infused_pickaxe",
            () -> new MagicalToolItem.MagicalPickaxeItem(MagicalTierRegistry.MAGIC_INFUSED, 7, -2.7f,
                    new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> MAGIC_INFUSED_AXE = ITEMS.register("magic_infused_axe",
            () -> new MagicalToolItem.MagicalAxeItem(MagicalTierRegistry.MAGIC_INFUSED, 16, -2.9f,
                    new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> MAGIC_INFUSED_SHOVEL = ITEMS.register("magic_infused_shovel",
            () -> new MagicalToolItem.MagicalShovelItem(MagicalTierRegistry.MAGIC_INFUSED, 7, -2.9f,
                    new Item.Properties().m_41487_(1)));
    /**
     * The hoe's float, -1.9f, is the only one in this tier above -2.0f.
     */
    public static final RegistryObject<Item> MAGIC_INFUSED_HOE = ITEMS.register("magic_infused_hoe",
            () -> new MagicalToolItem.MagicalHoeItem(MagicalTierRegistry.MAGIC_INFUSED, 3, -1.9f,
                    new Item.Properties().m_41487_(1)));
    /**
     * LOW_MAGICAL roughly triples the infused ints, with the sword going from 15 to 45 and the axe
     * from 16 to 48. Every float moves 0.1 toward zero: for example, the sword's -2.3f becomes
     * -2.2f.
     */
    public static final RegistryObject<Item> LOW_MAGICAL_SWORD = ITEMS.register("low_magical_sword",
            () -> new MagicalSwordItem(MagicalTierRegistry.LOW_MAGICAL, 45, -2.2f,
                    new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> LOW_MAGICAL_PICKAXE = ITEMS.register("low_magical_pickaxe",
            () -> new MagicalToolItem.MagicalPickaxeItem(MagicalTierRegistry.LOW_MAGICAL, 22, -2.6f,
                    new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> LOW_MAGICAL_AXE = ITEMS.register("low_magical_axe",
            () -> new MagicalToolItem.MagicalAxeItem(MagicalTierRegistry.LOW_MAGICAL, 48, -2.8f,
                    new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> LOW_MAGICAL_SHOVEL = ITEMS.register("low_magical_shovel",
            () -> new MagicalToolItem.MagicalShovelItem(MagicalTierRegistry.LOW_MAGICAL, 22, -2.8f,
                    new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> LOW_MAGICAL_HOE = ITEMS.register("low_magical_hoe",
            () -> new MagicalToolItem.MagicalHoeItem(MagicalTierRegistry.LOW_MAGICAL, 10, -1.8f,
                    new Item.Properties().m_41487_(1)));
    /**
     * HIGH_MAGICAL jumps much further: the sword goes from 45 to 250, the axe from 48 to 265, the
     * pickaxe and shovel from 22 to 120, and the hoe from 10 to 55. The floats again move 0.1
     * closer to zero.
     */
    public static final RegistryObject<Item> HIGH_MAGICAL_SWORD = ITEMS.register("high_magical_sword",
            () -> new MagicalSwordItem(MagicalTierRegistry.HIGH_MAGICAL, 250, -2.1f,
                    new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> HIGH_MAGICAL_PICKAXE = ITEMS.register("high_magical_pickaxe",
            () -> new MagicalToolItem.MagicalPickaxeItem(MagicalTierRegistry.HIGH_MAGICAL, 120, -2.5f,
                    new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> HIGH_MAGICAL_AXE = ITEMS.register("high_magical_axe",
            () -> new MagicalToolItem.MagicalAxeItem(MagicalTierRegistry.HIGH_MAGICAL, 265, -2.7f,
                    new Item.Properties().m_41487_(1)));
    /**
     * The shovel and pickaxe share the int 120 in this tier, as they share 22 and 7 in the two
     * lower tiers. Only their floats differ, here -2.7f against -2.5f.
     */
    public static final RegistryObject<Item> HIGH_MAGICAL_SHOVEL = ITEMS.register("high_magical_shovel",
            () -> new MagicalToolItem.MagicalShovelItem(MagicalTierRegistry.HIGH_MAGICAL, 120, -2.7f,
                    new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> HIGH_MAGICAL_HOE = ITEMS.register("high_magical_hoe",
            () -> new MagicalToolItem.MagicalHoeItem(MagicalTierRegistry.HIGH_MAGICAL, 55, -1.7f,
                    new Item.Properties().m_41487_(1)));
    
    /**
     * The three unique weapons all use Rarity.EPIC and pass 1 to m_41487_. HERO_SWORD passes no
     * value to m_41499_, while the next two pass 10000 and 99999.
     */
    public static final RegistryObject<Item> HERO_SWORD = ITEMS.register("hero_sword",
            () -> new HeroSwordItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> FENRIR_BROADSWORD = ITEMS.register("fenrir_broadsword",
            () -> new FenrirBroadswordItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41499_(10000)));
    /**
     * ARACHNE_SCYTHE passes 99999 to m_41499_, just under ten times FENRIR_BROADSWORD's 10000.
     */
    public static final RegistryObject<Item> ARACHNE_SCYTHE = ITEMS.register("arachne_scythe",
            () -> new ArachneScytheItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41499_(99999)));

    // 商店目录 / Merchant Store Catalogue
    public static final RegistryObject<Item> MERCHANT_STORE_CATALOGUE = ITEMS.register("merchant_store_catalogue",
            () -> new MerchantStoreCatalogueItem(new Item.Properties().m_41487_(16)));
    
    // 铁锤 / Iron Hammer
    public static final RegistryObject<Item> IRON_HAMMER = ITEMS.register("iron_hammer",
            () -> new HammerItem(
                    Tiers.IRON,
                    11,
                    -3.0f,
                    new Item.Properties().m_41487_(1)));

    // 毒球 / Poison Ball
    public static final RegistryObject<Item> POISON_BALL = ITEMS.register("poison_ball",
            () -> new PoisonBallItem());

    // 药 / Medicine
    public static final RegistryObject<Item> MEDICINE = ITEMS.register("medicine",
            () -> new MedicineItem());

    // 毒液桶 / Poison Fluid Bucket
    public static final RegistryObject<Item> POISON_FLUID_BUCKET = ITEMS.register("poison_fluid_bucket",
            () -> new PoisonFluidBucketItem(FluidRegistry.POISON_FLUID_SOURCE, new Item.Properties().m_41487_(1).m_41495_(Items.f_42446_)));

    // 魔法书 / Magic Book
    public static final RegistryObject<Item> MAGIC_BOOK = ITEMS.register("magic_book",
            () -> new MagicBookItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));

    // 魔法强化盔甲 / Magical-Enchanced Armor
    public static final RegistryObject<Item> MAGIC_INFUSED_HELMET = ITEMS.register("magic_infused_helmet",
            () -> new MagicalArmorItem(MagicalTierRegistry.MAGIC_INFUSED_ARMOR, ArmorItem.Type.HELMET,
                    new Item.Properties().m_41487_(1), 16, 3.0f, 0.1f));
    /**
     * In every magical armor tier the ints follow the same split: helmet and leggings share a
     * value, the chestplate gets the most and the boots the least. Here they are 16, 26, 16 and 7.
     * Both floats stay fixed within a tier, here 3.0f and 0.1f. Each piece passes 1 to m_41487_.
     */
    public static final RegistryObject<Item> MAGIC_INFUSED_CHESTPLATE = ITEMS.register("magic_infused_chestplate",
            () -> new MagicalArmorItem(MagicalTierRegistry.MAGIC_INFUSED_ARMOR, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().m_41487_(1), 26, 3.0f, 0.1f));
    public static final RegistryObject<Item> MAGIC_INFUSED_LEGGINGS = ITEMS.register("magic_infused_leggings",
            () -> new MagicalArmorItem(MagicalTierRegistry.MAGIC_INFUSED_ARMOR, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().m_41487_(1), 16, 3.0f, 0.1f));
    public static final RegistryObject<Item> MAGIC_INFUSED_BOOTS = ITEMS.register("magic_infused_boots",
            () -> new MagicalArmorItem(MagicalTierRegistry.MAGIC_INFUSED_ARMOR, ArmorItem.Type.BOOTS,
                    new Item.Properties().m_41487_(1), 7, 3.0f, 0.1f));
    /**
     * LOW_MAGICAL_ARMOR uses 50, 80, 50 and 20. Its floats are 6.0f, double the infused tier's
     * first float, and 0.15f.
     */
    public static final RegistryObject<Item> LOW_MAGICAL_HELMET = ITEMS.register("low_magical_helmet",
            () -> new MagicalArmorItem(MagicalTierRegistry.LOW_MAGICAL_ARMOR, ArmorItem.Type.HELMET,
                    new Item.Properties().m_41487_(1), 50, 6.0f, 0.15f));
    public static final RegistryObject<Item> LOW_MAGICAL_CHESTPLATE = ITEMS.register("low_magical_chestplate",
            () -> new MagicalArmorItem(MagicalTierRegistry.LOW_MAGICAL_ARMOR, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().m_41487_(1), 80, 6.0f, 0.15f));
    public static final RegistryObject<Item> LOW_MAGICAL_LEGGINGS = ITEMS.register("low_magical_leggings",
            () -> new MagicalArmorItem(MagicalTierRegistry.LOW_MAGICAL_ARMOR, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().m_41487_(1), 50, 6.0f, 0.15f));
    public static final RegistryObject<Item> LOW_MAGICAL_BOOTS = ITEMS.register("low_magical_boots",
            () -> new MagicalArmorItem(MagicalTierRegistry.LOW_MAGICAL_ARMOR, ArmorItem.Type.BOOTS,
                    new Item.Properties().m_41487_(1), 20, 6.0f, 0.15f));
    /**
     * HIGH_MAGICAL_ARMOR uses 300, 480, 300 and 120, exactly six times each low-tier int, with
     * floats 12.0f and 0.2f.
     */
    public static final RegistryObject<Item> HIGH_MAGICAL_HELMET = ITEMS.register("high_magical_helmet",
            () -> new MagicalArmorItem(MagicalTierRegistry.HIGH_MAGICAL_ARMOR, ArmorItem.Type.HELMET,
                    new Item.Properties().m_41487_(1), 300, 12.0f, 0.2f));
    public static final RegistryObject<Item> HIGH_MAGICAL_CHESTPLATE = ITEMS.register("high_magical_chestplate",
            () -> new MagicalArmorItem(MagicalTierRegistry.HIGH_MAGICAL_ARMOR, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().m_41487_(1), 480, 12.0f, 0.2f));
    public static final RegistryObject<Item> HIGH_MAGICAL_LEGGINGS = ITEMS.register("high_magical_leggings",
            () -> new MagicalArmorItem(MagicalTierRegistry.HIGH_MAGICAL_ARMOR, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().m_41487_(1), 300, 12.0f, 0.2f));
    /**
     * High boots get 120, a quarter of the chestplate's 480, the same ratio the low tier keeps
     * with 20 against 80.
     */
    public static final RegistryObject<Item> HIGH_MAGICAL_BOOTS = ITEMS.register("high_magical_boots",
            () -> new MagicalArmorItem(MagicalTierRegistry.HIGH_MAGICAL_ARMOR, ArmorItem.Type.BOOTS,
                    new Item.Properties().m_41487_(1), 120, 12.0f, 0.2f));

    // 学园制服盔甲 / Academy Uniform Armor
    public static final RegistryObject<Item> ACADEMY_UNIFORM_CHESTPLATE = ITEMS.register("academy_uniform_chestplate",
            () -> new AcademyUniformArmorItem(MagicalTierRegistry.ACADEMY_UNIFORM_ARMOR, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().m_41487_(1), 8, 0f, 0f));
    /**
     * The academy uniform registers a chestplate, leggings and boots with ints 8, 7 and 5. Both
     * floats are 0f on every piece, unlike the magical tiers.
     */
    public static final RegistryObject<Item> ACADEMY_UNIFORM_LEGGINGS = ITEMS.register("academy_uniform_leggings",
            () -> new AcademyUniformArmorItem(MagicalTierRegistry.ACADEMY_UNIFORM_ARMOR, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().m_41487_(1), 7, 0f, 0f));
    /**
     * Boots keep the smallest int, 5, matching the ordering the magical armor uses.
     */
    public static final RegistryObject<Item> ACADEMY_UNIFORM_BOOTS = ITEMS.register("academy_uniform_boots",
            () -> new AcademyUniformArmorItem(MagicalTierRegistry.ACADEMY_UNIFORM_ARMOR, ArmorItem.Type.BOOTS,
                    new Item.Properties().m_41487_(1), 5, 0f, 0f));

    // 调试指挥棒 / Debug Commander Stick
    public static final RegistryObject<Item> DEBUG_COMMANDER_STICK = ITEMS.register("debug_commander_stick",
            () -> new DebugCommanderStickItem());

    // 原矿块 + 窑 + 锻造铁砧 / Raw Ore Block + Kiln + Forging Anvil
    public static final RegistryObject<Item> MAGIC_INFUSED_ORE_BLOCK = ITEMS.register("magic_infused_ore_block",
            () -> new BlockItem(BlockRegistry.MAGIC_INFUSED_ORE_BLOCK.get(), new Item.Properties().m_41487_(64)));
    /**
     * Block items call get() inside the supplier, not when the field is initialized.
     * RegistryObject.get() throws until its block is registered, and Forge fires block
     * registration before item registration, so the block exists when this supplier runs. Moving
     * get() out of the lambda would fail while the class loads.
     */
    public static final RegistryObject<Item> KILN = ITEMS.register("kiln",
            () -> new BlockItem(BlockRegistry.KILN.get(), new Item.Properties().m_41487_(64)));
    /**
     * The id "forging_anvil" matches the BlockRegistry field's name, the same pairing the ore
     * block and kiln use.
     */
    public static final RegistryObject<Item> FORGING_ANVIL = ITEMS.register("forging_anvil",
            () -> new BlockItem(BlockRegistry.FORGING_ANVIL.get(), new Item.Properties().m_41487_(64)));

    // 魔法强化材料 / Magic Upgrade Materials
    public static final RegistryObject<Item> MAGIC_INFUSED_INGOT = ITEMS.register("magic_infused_ingot",
            () -> new Item(new Item.Properties().m_41487_(64)));
    /**
     * Crafting materials are plain Items whose only setting is 64 passed to m_41487_.
     */
    public static final RegistryObject<Item> MAGIC_INFUSED_BLADE = ITEMS.register("magic_infused_blade",
            () -> new Item(new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> MAGIC_INFUSED_PICKAXE_HEAD = ITEMS.register("magic_infused_pickaxe_head",
            () -> new Item(new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> MAGIC_INFUSED_AXE_HEAD = ITEMS.register("magic_infused_axe_head",
            () -> new Item(new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> MAGIC_INFUSED_SHOVEL_HEAD = ITEMS.register("magic_infused_shovel_head",
            () -> new Item(new Item.Properties().m_41487_(64)));
    /**
     * The four tool heads cover the pickaxe, axe, shovel and hoe, the same four tools each magical
     * tier registers.
     */
    public static final RegistryObject<Item> MAGIC_INFUSED_HOE_HEAD = ITEMS.register("magic_infused_hoe_head",
            () -> new Item(new Item.Properties().m_41487_(64)));

    // 锻造配方物品 / Forging Recipe Item
    public static final RegistryObject<Item> FORGING_RECIPE = ITEMS.register("forging_recipe",
            () -> new ForgingRecipeItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));

    // 方块物品 / Block items
    public static final RegistryObject<Item> STONE_STATUE = ITEMS.register("stone_statue",
            () -> new BlockItem(BlockRegistry.STONE_STATUE.get(), new Item.Properties().m_41487_(64)) {
                // An anonymous BlockItem subclass lets this item supply client extensions. Forge
                // calls initializeClient on the client while the item is set up, and the extension
                // accepted here is where the client asks for this item's renderer.
                @Override
                public void initializeClient(Consumer<IClientItemExtensions> consumer) {
                    consumer.accept(new IClientItemExtensions() {
                        // Only getCustomRenderer is overridden. Every other IClientItemExtensions
                        // method keeps its interface default.
                        @Override
                        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                            // A new StatueItemRenderer is created on each call to
                            // getCustomRenderer, so callers do not share one renderer instance.
                            return new StatueItemRenderer();
                        }
                    });
                }
            });
    /**
     * KumoStatueItem takes the block and Properties itself, and the same get()-inside-the-supplier
     * rule applies as for the block items above.
     */
    public static final RegistryObject<Item> KUMO_STATUE = ITEMS.register("kumo_statue",
            () -> new KumoStatueItem(BlockRegistry.KUMO_STATUE.get(), new Item.Properties().m_41487_(64)));
    
    /**
     * The body only logs. Calling it still initializes ItemRegistry, because a static method call
     * triggers class initialization, and that runs every ITEMS.register field initializer in
     * source order. Attaching ITEMS to an event bus is not done here.
     */
    public static void register() {
        AldeToMod.LOGGER.info("Registering items...");
    }
}
