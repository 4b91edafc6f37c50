/*
 * Declares each item of the mod as a public static RegistryObject on the single ITEMS register:
 * foods, spawn eggs, six tiers of magical tools and armour, unique weapons, a poison bucket, a
 * block item and an ingot. Class initialization runs the register calls top to bottom, recording
 * each name with a supplier. The item objects are built only later, when the register fires.
 * Lookups into MobRegistry, BlockRegistry, FluidRegistry and MagicalTierRegistry sit inside the
 * lambdas, so they also run at that later point. Those classes and the Magical item classes come
 * from this same package, since they are not imported.
 */
package com.aldeto.mod.data;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.item.DebugCommanderStickItem;
import com.aldeto.mod.core.item.FenrirBroadswordItem;
import com.aldeto.mod.core.item.GastruchItem;
import com.aldeto.mod.core.item.HeroSwordItem;
import com.aldeto.mod.core.item.MagicBookItem;
import com.aldeto.mod.core.item.MedicineItem;
import com.aldeto.mod.core.item.PoisonBallItem;
import com.aldeto.mod.core.item.PoisonFluidBucketItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * 物品注册表
 * 管理所有物品的注册
 */
public class ItemRegistry {
    /**
     * Every name registered below goes under the "aldeto" namespace, so "human_flesh" becomes
     * aldeto:human_flesh. A name may appear only once in this register; a repeated name throws
     * during class initialization. Each name must use only lowercase resource-path characters. The
     * suppliers are not called here but later, when the register fires, so a RegistryObject has no
     * value before then.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.f_256913_, "aldeto");

    // 人肉
    public static final RegistryObject<Item> HUMAN_FLESH = ITEMS.register("human_flesh",
        () -> new Item(new Item.Properties()
            .m_41489_(new FoodProperties.Builder()
                .m_38760_(4)
                .m_38758_(0.1f)
                .m_38757_()
                .m_38767_())
            .m_41487_(64)));

    /**
     * Each food lambda builds a fresh FoodProperties through FoodProperties.Builder and hands it
     * to the Properties chain, so every supplier call yields its own settings object. Against the
     * raw HUMAN_FLESH above, the two builder numbers rise from 4 and 0.1f to 8 and 0.8f, and
     * COOKED_SPIDER_MEAT reuses exactly this pair.
     */
    public static final RegistryObject<Item> COOKED_HUMAN_FLESH = ITEMS.register("cooked_human_flesh",
            () -> new Item(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder()
                            .m_38760_(8)
                            .m_38758_(0.8f)
                            .m_38757_()
                            .m_38767_())
                    .m_41487_(64)));

    /**
     * This is the only FoodProperties here with a status effect. The supplier form of effect
     * defers creating the MobEffectInstance until it is requested. Its arguments give 60 ticks,
     * which is 3 seconds at 20 ticks per second, amplifier 0 for the first level, and a chance of
     * 1.0f, so the effect applies on every eating. Its first number, 3, is the lowest among the
     * FoodProperties built in this class.
     */
    public static final RegistryObject<Item> SPIDER_MEAT = ITEMS.register("spider_meat",
            () -> new Item(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder()
                            .m_38760_(3)
                            .m_38758_(0.3f)
                            .m_38757_()
                            .effect(() -> new MobEffectInstance(
                                    MobEffects.f_19614_, 60, 0), 1.0f)
                            .m_38767_())
                    .m_41487_(64)));

    /**
     * Cooked counterpart of SPIDER_MEAT. It drops the effect call, so these properties carry no
     * status effect, and its numbers match COOKED_HUMAN_FLESH at 8 and 0.8f.
     */
    public static final RegistryObject<Item> COOKED_SPIDER_MEAT = ITEMS.register("cooked_spider_meat",
            () -> new Item(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder()
                            .m_38760_(8)
                            .m_38758_(0.8f)
                            .m_38757_()
                            .m_38767_())
                    .m_41487_(64)));

    // 加斯特利希结晶体
    public static final RegistryObject<Item> GASTRUCH = ITEMS.register("gastruch",
            () -> new GastruchItem());

    // 亚拉帕肉
    public static final RegistryObject<Item> ARABA_MEAT = ITEMS.register("araba_meat",
            () -> new Item(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder()
                            .m_38760_(100)
                            .m_38758_(2.0f)
                            .m_38757_()
                            .m_38767_())
                    .m_41487_(64)));

    // 烤熟的亚拉帕肉
    public static final RegistryObject<Item> COOKED_ARABA_MEAT = ITEMS.register("cooked_araba_meat",
            () -> new Item(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder()
                            .m_38760_(150)
                            .m_38758_(3.0f)
                            .m_38757_()
                            .m_38767_())
                    .m_41487_(64)));

    // 小型低等塔拉特卡斗哭蛛刷怪蛋
    public static final RegistryObject<Item> SMALL_LESSER_TARATECT_SPAWN_EGG = ITEMS.register("small_lesser_taratect_spawn_egg",
        () -> new ForgeSpawnEggItem(MobRegistry.SMALL_LESSER_TARATECT, 0x342CB5, 0xA80E0E, new Item.Properties().m_41487_(64)));

    // 小型塔拉特卡斗哭蛛刷怪蛋
    public static final RegistryObject<Item> SMALL_TARATECT_SPAWN_EGG = ITEMS.register("small_taratect_spawn_egg",
        () -> new ForgeSpawnEggItem(MobRegistry.SMALL_TARATECT, 0x1A1A2E, 0x6A0DAD, new Item.Properties().m_41487_(64)));

    // 艾尔洛蛙刷怪蛋
    public static final RegistryObject<Item> ELROE_FROG_SPAWN_EGG = ITEMS.register("elroe_frog_spawn_egg",
        () -> new ForgeSpawnEggItem(MobRegistry.ELROE_FROG, 0x55FF55, 0xFF5555, new Item.Properties().m_41487_(64)));

    // 艾尔洛·加夫洛蛙刷怪蛋
    public static final RegistryObject<Item> ELROE_GEAFROG_SPAWN_EGG = ITEMS.register("elroe_geafrog_spawn_egg",
        () -> new ForgeSpawnEggItem(MobRegistry.ELROE_GEAFROG, 0xFF8800, 0xCC4400, new Item.Properties().m_41487_(64)));

    // 艾尔洛·巴拉多拉多刷怪蛋
    public static final RegistryObject<Item> ELROE_BALADORADO_SPAWN_EGG = ITEMS.register("elroe_baladorado_spawn_egg",
        () -> new ForgeSpawnEggItem(MobRegistry.ELROE_BALADORADO, 0xCC6600, 0x442200, new Item.Properties().m_41487_(64)));

    // 艾尔洛·兰达纳刷怪蛋
    public static final RegistryObject<Item> ELROE_RANDANEL_SPAWN_EGG = ITEMS.register("elroe_randanel_spawn_egg",
        () -> new ForgeSpawnEggItem(MobRegistry.ELROE_RANDANEL, 0x884422, 0xFFAA55, new Item.Properties().m_41487_(64)));

    // 哥布林刷怪蛋
    public static final RegistryObject<Item> GOBLIN_SPAWN_EGG = ITEMS.register("goblin_spawn_egg",
        () -> new ForgeSpawnEggItem(MobRegistry.GOBLIN, 0x557755, 0xFFCC44, new Item.Properties().m_41487_(64)));

    // 艾尔洛·加斯特利希刷怪蛋
    public static final RegistryObject<Item> ELROE_GASTRUCH_SPAWN_EGG = ITEMS.register("elroe_gastruch_spawn_egg",
        () -> new ForgeSpawnEggItem(MobRegistry.ELROE_GASTRUCH, 0x8B4513, 0x2E8B57, new Item.Properties().m_41487_(64)));

    // 艾尔洛·费瑞特刷怪蛋
    public static final RegistryObject<Item> ELROE_FERECT_SPAWN_EGG = ITEMS.register("elroe_ferect_spawn_egg",
        () -> new ForgeSpawnEggItem(MobRegistry.ELROE_FERECT, 0x8B0000, 0x2F2F2F, new Item.Properties().m_41487_(64)));

    // 地龙亚拉帕刷怪蛋
    public static final RegistryObject<Item> EARTH_DRAGON_ARABA_SPAWN_EGG = ITEMS.register("earth_dragon_araba_spawn_egg",
        () -> new ForgeSpawnEggItem(MobRegistry.EARTH_DRAGON_ARABA, 0x8B4513, 0xDAA520, new Item.Properties().m_41487_(64)));

    // 小型低等蜗牛刷怪蛋
    public static final RegistryObject<Item> SMALL_LESSER_SNAIL_SPAWN_EGG = ITEMS.register("small_lesser_snail_spawn_egg",
        () -> new ForgeSpawnEggItem(MobRegistry.SMALL_LESSER_SNAIL, 0x90EE90, 0x228B22, new Item.Properties().m_41487_(64)));

    // 艾纳布拉奇刷怪蛋
    public static final RegistryObject<Item> ANOGRATCH_SPAWN_EGG = ITEMS.register("anogratch_spawn_egg",
        () -> new ForgeSpawnEggItem(MobRegistry.ANOGRATCH, 0x996633, 0xFFCC88, new Item.Properties().m_41487_(64)));

    // 菲奔扣特刷怪蛋
    public static final RegistryObject<Item> FINJICOTE_SPAWN_EGG = ITEMS.register("finjicote_spawn_egg",
        () -> new ForgeSpawnEggItem(MobRegistry.FINJICOTE, 0xCCAA00, 0x332200, new Item.Properties().m_41487_(64)));

    // 高等菲奔扣奇刷怪蛋
    public static final RegistryObject<Item> HIGH_FINJICOTE_SPAWN_EGG = ITEMS.register("high_finjicote_spawn_egg",
        () -> new ForgeSpawnEggItem(MobRegistry.HIGH_FINJICOTE, 0xFFDD44, 0x664400, new Item.Properties().m_41487_(64)));

    // 艾尔洛克奇刷怪蛋
    public static final RegistryObject<Item> ELROE_GUNERUSH_SPAWN_EGG = ITEMS.register("elroe_gunerush_spawn_egg",
        () -> new ForgeSpawnEggItem(MobRegistry.ELROE_GUNERUSH, 0xFF4400, 0xFF8800, new Item.Properties().m_41487_(64)));

    //人刷怪蛋
    public static final RegistryObject<Item> HUMAN_SPAWN_EGG = ITEMS.register("human_spawn_egg",
        () -> new ForgeSpawnEggItem(MobRegistry.HUMAN, 0xD2B48C, 0x8B4513, new Item.Properties().m_41487_(64)));

    //武器
    //魔力固定剑
    public static final RegistryObject<Item> MAGIC_INFUSED_SWORD = ITEMS.register("magic_infused_sword",
        () -> new MagicalSwordItem(MagicalTierRegistry.MAGIC_INFUSED, 15, -2.3f, new Item.Properties().m_41487_(1)));
    /**
     * Tool constructors follow the sword's argument order: tier, an int, a float, then Properties.
     * In every tier the pickaxe float is the sword's minus 0.4, here -2.3 - 0.4 = -2.7. The
     * pickaxe int is a little under half the sword's, 7 against 15.
     */
    public static final RegistryObject<Item> MAGIC_INFUSED_PICKAXE = ITEMS.register("magic_infused_pickaxe",
        () -> new MagicalToolItem.MagicalPickaxeItem(MagicalTierRegistry.MAGIC_INFUSED, 7, -2.7f, new Item.Properties().m_41487_(1)));
    /**
     * The axe carries the largest int of its tier, here 16 against the sword's 15. Its float is
     * the sword's minus 0.6, giving -2.9.
     */
    public static final RegistryObject<Item> MAGIC_INFUSED_AXE = ITEMS.register("magic_infused_axe",
        () -> new MagicalToolItem.MagicalAxeItem(MagicalTierRegistry.MAGIC_INFUSED, 16, -2.9f, new Item.Properties().m_41487_(1)));
    /**
     * Shovel and pickaxe get the same int in every tier, here 7. The shovel's float equals the
     * axe's, -2.9, not the pickaxe's.
     */
    public static final RegistryObject<Item> MAGIC_INFUSED_SHOVEL = ITEMS.register("magic_infused_shovel",
        () -> new MagicalToolItem.MagicalShovelItem(MagicalTierRegistry.MAGIC_INFUSED, 7, -2.9f, new Item.Properties().m_41487_(1)));
    /**
     * The hoe has the smallest int of each tier and the only float above the sword's, which is the
     * sword's plus 0.4: -2.3 + 0.4 = -1.9. Its int runs 3, 10, 55, 180, 550 and 1400 up the six
     * tiers, roughly a fifth of the sword's each time.
     */
    public static final RegistryObject<Item> MAGIC_INFUSED_HOE = ITEMS.register("magic_infused_hoe",
        () -> new MagicalToolItem.MagicalHoeItem(MagicalTierRegistry.MAGIC_INFUSED, 3, -1.9f, new Item.Properties().m_41487_(1)));
    //低等魔力剑
    public static final RegistryObject<Item> LOW_MAGICAL_SWORD = ITEMS.register("low_magical_sword",
        () -> new MagicalSwordItem(MagicalTierRegistry.LOW_MAGICAL, 45, -2.2f, new Item.Properties().m_41487_(1)));
    /**
     * Between one tier and the next, each tool slot's float rises by exactly 0.1, so this pickaxe
     * has -2.6 where MAGIC_INFUSED had -2.7. The int climbs far faster, from 7 to 22.
     */
    public static final RegistryObject<Item> LOW_MAGICAL_PICKAXE = ITEMS.register("low_magical_pickaxe",
        () -> new MagicalToolItem.MagicalPickaxeItem(MagicalTierRegistry.LOW_MAGICAL, 22, -2.6f, new Item.Properties().m_41487_(1)));
    /**
     * 48 is the sword's 45 plus 3. The axe's margin over the sword grows with the tier and reaches
     * 400 at ABSOLUTE_SOVEREIGNTY (6900 against 6500).
     */
    public static final RegistryObject<Item> LOW_MAGICAL_AXE = ITEMS.register("low_magical_axe",
        () -> new MagicalToolItem.MagicalAxeItem(MagicalTierRegistry.LOW_MAGICAL, 48, -2.8f, new Item.Properties().m_41487_(1)));
    /**
     * It takes the LOW_MAGICAL pickaxe int, 22, and the LOW_MAGICAL axe float, -2.8, keeping the
     * shovel pattern.
     */
    public static final RegistryObject<Item> LOW_MAGICAL_SHOVEL = ITEMS.register("low_magical_shovel",
        () -> new MagicalToolItem.MagicalShovelItem(MagicalTierRegistry.LOW_MAGICAL, 22, -2.8f, new Item.Properties().m_41487_(1)));
    /**
     * 10 and -1.8, where -1.8 is the sword's -2.2 plus 0.4.
     */
    public static final RegistryObject<Item> LOW_MAGICAL_HOE = ITEMS.register("low_magical_hoe",
        () -> new MagicalToolItem.MagicalHoeItem(MagicalTierRegistry.LOW_MAGICAL, 10, -1.8f, new Item.Properties().m_41487_(1)));
    //高等魔力剑
    public static final RegistryObject<Item> HIGH_MAGICAL_SWORD = ITEMS.register("high_magical_sword",
        () -> new MagicalSwordItem(MagicalTierRegistry.HIGH_MAGICAL, 250, -2.1f, new Item.Properties().m_41487_(1)));
    /**
     * The sword int jumps from 45 to 250 between LOW_MAGICAL and HIGH_MAGICAL, and the pickaxe
     * follows at 120, just under half. All these numbers are literals, so retuning one tier means
     * editing each of its five tool lines by hand.
     */
    public static final RegistryObject<Item> HIGH_MAGICAL_PICKAXE = ITEMS.register("high_magical_pickaxe",
        () -> new MagicalToolItem.MagicalPickaxeItem(MagicalTierRegistry.HIGH_MAGICAL, 120, -2.5f, new Item.Properties().m_41487_(1)));
    /**
     * 265 is 250 × 1.06. The axe keeps close to that ratio in the next two tiers as well: 850 =
     * 800 × 1.0625 and 2650 = 2500 × 1.06.
     */
    public static final RegistryObject<Item> HIGH_MAGICAL_AXE = ITEMS.register("high_magical_axe",
        () -> new MagicalToolItem.MagicalAxeItem(MagicalTierRegistry.HIGH_MAGICAL, 265, -2.7f, new Item.Properties().m_41487_(1)));
    /**
     * 120 and -2.7: the HIGH_MAGICAL pickaxe int paired with the HIGH_MAGICAL axe float.
     */
    public static final RegistryObject<Item> HIGH_MAGICAL_SHOVEL = ITEMS.register("high_magical_shovel",
        () -> new MagicalToolItem.MagicalShovelItem(MagicalTierRegistry.HIGH_MAGICAL, 120, -2.7f, new Item.Properties().m_41487_(1)));
    /**
     * -1.7 is the sword's -2.1 plus 0.4, and 55 is 22% of the sword's 250.
     */
    public static final RegistryObject<Item> HIGH_MAGICAL_HOE = ITEMS.register("high_magical_hoe",
        () -> new MagicalToolItem.MagicalHoeItem(MagicalTierRegistry.HIGH_MAGICAL, 55, -1.7f, new Item.Properties().m_41487_(1)));
    //结晶魔力剑
    public static final RegistryObject<Item> CRYSTALLINE_MANA_SWORD = ITEMS.register("crystalline_mana_sword",
        () -> new MagicalSwordItem(MagicalTierRegistry.CRYSTALLINE_MANA, 800, -2.0f, new Item.Properties().m_41487_(1)));
    /**
     * 380 against the sword's 800, with -2.4 being the sword's -2.0 minus 0.4.
     */
    public static final RegistryObject<Item> CRYSTALLINE_MANA_PICKAXE = ITEMS.register("crystalline_mana_pickaxe",
        () -> new MagicalToolItem.MagicalPickaxeItem(MagicalTierRegistry.CRYSTALLINE_MANA, 380, -2.4f, new Item.Properties().m_41487_(1)));
    /**
     * 850 and -2.6. Across the six axe lines only the tier argument and these two numbers differ.
     */
    public static final RegistryObject<Item> CRYSTALLINE_MANA_AXE = ITEMS.register("crystalline_mana_axe",
        () -> new MagicalToolItem.MagicalAxeItem(MagicalTierRegistry.CRYSTALLINE_MANA, 850, -2.6f, new Item.Properties().m_41487_(1)));
    /**
     * Matches the CRYSTALLINE_MANA pickaxe int of 380 and axe float of -2.6.
     */
    public static final RegistryObject<Item> CRYSTALLINE_MANA_SHOVEL = ITEMS.register("crystalline_mana_shovel",
        () -> new MagicalToolItem.MagicalShovelItem(MagicalTierRegistry.CRYSTALLINE_MANA, 380, -2.6f, new Item.Properties().m_41487_(1)));
    /**
     * 180 is 22.5% of the sword's 800, and -1.6 is -2.0 plus 0.4.
     */
    public static final RegistryObject<Item> CRYSTALLINE_MANA_HOE = ITEMS.register("crystalline_mana_hoe",
        () -> new MagicalToolItem.MagicalHoeItem(MagicalTierRegistry.CRYSTALLINE_MANA, 180, -1.6f, new Item.Properties().m_41487_(1)));
    //混沌剑
    public static final RegistryObject<Item> OVER_CAPACITY_SWORD = ITEMS.register("over_capacity_sword",
        () -> new MagicalSwordItem(MagicalTierRegistry.OVER_CAPACITY, 2500, -1.9f, new Item.Properties().m_41487_(1)));
    /**
     * 1200 is 48% of the sword's 2500, the same share as HIGH_MAGICAL's 120 of 250. The float is
     * -2.3.
     */
    public static final RegistryObject<Item> OVER_CAPACITY_PICKAXE = ITEMS.register("over_capacity_pickaxe",
        () -> new MagicalToolItem.MagicalPickaxeItem(MagicalTierRegistry.OVER_CAPACITY, 1200, -2.3f, new Item.Properties().m_41487_(1)));
    /**
     * 2650 = 2500 × 1.06, and -2.5 is the sword's -1.9 minus 0.6.
     */
    public static final RegistryObject<Item> OVER_CAPACITY_AXE = ITEMS.register("over_capacity_axe",
        () -> new MagicalToolItem.MagicalAxeItem(MagicalTierRegistry.OVER_CAPACITY, 2650, -2.5f, new Item.Properties().m_41487_(1)));
    /**
     * 1200 and -2.5, again the pickaxe int paired with the axe float.
     */
    public static final RegistryObject<Item> OVER_CAPACITY_SHOVEL = ITEMS.register("over_capacity_shovel",
        () -> new MagicalToolItem.MagicalShovelItem(MagicalTierRegistry.OVER_CAPACITY, 1200, -2.5f, new Item.Properties().m_41487_(1)));
    /**
     * 550 is 22% of 2500, and -1.5 is -1.9 plus 0.4.
     */
    public static final RegistryObject<Item> OVER_CAPACITY_HOE = ITEMS.register("over_capacity_hoe",
        () -> new MagicalToolItem.MagicalHoeItem(MagicalTierRegistry.OVER_CAPACITY, 550, -1.5f, new Item.Properties().m_41487_(1)));
    //绝对主权剑
    public static final RegistryObject<Item> ABSOLUTE_SOVEREIGNTY_SWORD = ITEMS.register("absolute_sovereignty_sword",
        () -> new MagicalSwordItem(MagicalTierRegistry.ABSOLUTE_SOVEREIGNTY, 6500, -1.8f, new Item.Properties().m_41487_(1)));
    /**
     * In the top tier the sword int is 6500, 2.6 times OVER_CAPACITY's 2500. The pickaxe takes
     * 3100 and -2.2, which is the sword's -1.8 minus 0.4.
     */
    public static final RegistryObject<Item> ABSOLUTE_SOVEREIGNTY_PICKAXE = ITEMS.register("absolute_sovereignty_pickaxe",
        () -> new MagicalToolItem.MagicalPickaxeItem(MagicalTierRegistry.ABSOLUTE_SOVEREIGNTY, 3100, -2.2f, new Item.Properties().m_41487_(1)));
    /**
     * 6900 is the largest int passed to any tool constructor in this class, and its float is -2.4.
     */
    public static final RegistryObject<Item> ABSOLUTE_SOVEREIGNTY_AXE = ITEMS.register("absolute_sovereignty_axe",
        () -> new MagicalToolItem.MagicalAxeItem(MagicalTierRegistry.ABSOLUTE_SOVEREIGNTY, 6900, -2.4f, new Item.Properties().m_41487_(1)));
    /**
     * 3100 and -2.4, keeping the shovel pattern up to the last tier.
     */
    public static final RegistryObject<Item> ABSOLUTE_SOVEREIGNTY_SHOVEL = ITEMS.register("absolute_sovereignty_shovel",
        () -> new MagicalToolItem.MagicalShovelItem(MagicalTierRegistry.ABSOLUTE_SOVEREIGNTY, 3100, -2.4f, new Item.Properties().m_41487_(1)));
    /**
     * 1400 and -1.4. This is the highest float among the tool lines: the sword's -1.8 plus 0.4.
     */
    public static final RegistryObject<Item> ABSOLUTE_SOVEREIGNTY_HOE = ITEMS.register("absolute_sovereignty_hoe",
        () -> new MagicalToolItem.MagicalHoeItem(MagicalTierRegistry.ABSOLUTE_SOVEREIGNTY, 1400, -1.4f, new Item.Properties().m_41487_(1)));

    // 英雄之剑
    public static final RegistryObject<Item> HERO_SWORD = ITEMS.register("hero_sword",
            () -> new HeroSwordItem(new Item.Properties()
                    .m_41487_(1)
                    .m_41497_(Rarity.EPIC)));

    // 芬里厄大剑
    public static final RegistryObject<Item> FENRIR_BROADSWORD = ITEMS.register("fenrir_broadsword",
            () -> new FenrirBroadswordItem(new Item.Properties()
                    .m_41487_(1)
                    .m_41497_(Rarity.EPIC)
                    .m_41499_(10000)));

    // 毒球
    public static final RegistryObject<Item> POISON_BALL = ITEMS.register("poison_ball",
            () -> new PoisonBallItem());

    // 药品
    public static final RegistryObject<Item> MEDICINE = ITEMS.register("medicine",
            () -> new MedicineItem());

    // 毒液桶
    public static final RegistryObject<Item> POISON_FLUID_BUCKET = ITEMS.register("poison_fluid_bucket",
            () -> new PoisonFluidBucketItem(FluidRegistry.POISON_FLUID_SOURCE, 
                    new Item.Properties().m_41487_(1).m_41495_(Items.f_42446_)));

    // 魔术书
    public static final RegistryObject<Item> MAGIC_BOOK = ITEMS.register("magic_book",
            () -> new MagicBookItem(new Item.Properties()
                    .m_41487_(1)
                    .m_41497_(Rarity.RARE)));

    // 魔力灌输装备
    public static final RegistryObject<Item> MAGIC_INFUSED_HELMET = ITEMS.register("magic_infused_helmet",
            () -> new MagicalArmorItem(MagicalTierRegistry.MAGIC_INFUSED_ARMOR, ArmorItem.Type.HELMET, new Item.Properties().m_41487_(1),
                    16, 3.0f, 0.1f));
    /**
     * Armour constructors take an _ARMOR constant from MagicalTierRegistry, the ArmorItem.Type
     * slot and the Properties, then an int and two floats. The chestplate int is 1.6 times the
     * helmet's in each tier; here 16 × 1.6 = 25.6, written as 26. All four pieces of a tier share
     * the two floats.
     */
    public static final RegistryObject<Item> MAGIC_INFUSED_CHESTPLATE = ITEMS.register("magic_infused_chestplate",
            () -> new MagicalArmorItem(MagicalTierRegistry.MAGIC_INFUSED_ARMOR, ArmorItem.Type.CHESTPLATE, new Item.Properties().m_41487_(1),
                    26, 3.0f, 0.1f));
    /**
     * Leggings copy the helmet's three numbers in every tier, here 16, 3.0f and 0.1f.
     */
    public static final RegistryObject<Item> MAGIC_INFUSED_LEGGINGS = ITEMS.register("magic_infused_leggings",
            () -> new MagicalArmorItem(MagicalTierRegistry.MAGIC_INFUSED_ARMOR, ArmorItem.Type.LEGGINGS, new Item.Properties().m_41487_(1),
                    16, 3.0f, 0.1f));
    /**
     * Boots take 0.4 times the helmet int: 16 × 0.4 = 6.4, written as 7. The four MAGIC_INFUSED
     * ints therefore sum to 65.
     */
    public static final RegistryObject<Item> MAGIC_INFUSED_BOOTS = ITEMS.register("magic_infused_boots",
            () -> new MagicalArmorItem(MagicalTierRegistry.MAGIC_INFUSED_ARMOR, ArmorItem.Type.BOOTS, new Item.Properties().m_41487_(1),
                    7, 3.0f, 0.1f));

    // 低等魔力装备
    public static final RegistryObject<Item> LOW_MAGICAL_HELMET = ITEMS.register("low_magical_helmet",
            () -> new MagicalArmorItem(MagicalTierRegistry.LOW_MAGICAL_ARMOR, ArmorItem.Type.HELMET, new Item.Properties().m_41487_(1),
                    50, 6.0f, 0.15f));
    /**
     * 80 is exactly 50 × 1.6. From this tier upward, the 1.6 and 0.4 ratios to the helmet come out
     * whole with no rounding.
     */
    public static final RegistryObject<Item> LOW_MAGICAL_CHESTPLATE = ITEMS.register("low_magical_chestplate",
            () -> new MagicalArmorItem(MagicalTierRegistry.LOW_MAGICAL_ARMOR, ArmorItem.Type.CHESTPLATE, new Item.Properties().m_41487_(1),
                    80, 6.0f, 0.15f));
    /**
     * Against MAGIC_INFUSED, the first float doubles from 3.0f to 6.0f and the second rises by
     * 0.05 to 0.15f.
     */
    public static final RegistryObject<Item> LOW_MAGICAL_LEGGINGS = ITEMS.register("low_magical_leggings",
            () -> new MagicalArmorItem(MagicalTierRegistry.LOW_MAGICAL_ARMOR, ArmorItem.Type.LEGGINGS, new Item.Properties().m_41487_(1),
                    50, 6.0f, 0.15f));
    /**
     * 20 is 50 × 0.4, and the four LOW_MAGICAL ints sum to 200.
     */
    public static final RegistryObject<Item> LOW_MAGICAL_BOOTS = ITEMS.register("low_magical_boots",
            () -> new MagicalArmorItem(MagicalTierRegistry.LOW_MAGICAL_ARMOR, ArmorItem.Type.BOOTS, new Item.Properties().m_41487_(1),
                    20, 6.0f, 0.15f));

    // 高等魔力装备
    public static final RegistryObject<Item> HIGH_MAGICAL_HELMET = ITEMS.register("high_magical_helmet",
            () -> new MagicalArmorItem(MagicalTierRegistry.HIGH_MAGICAL_ARMOR, ArmorItem.Type.HELMET, new Item.Properties().m_41487_(1),
                    300, 12.0f, 0.2f));
    /**
     * 480 = 300 × 1.6. The helmet int grows six-fold from LOW_MAGICAL's 50, while the first float
     * only doubles, from 6.0f to 12.0f.
     */
    public static final RegistryObject<Item> HIGH_MAGICAL_CHESTPLATE = ITEMS.register("high_magical_chestplate",
            () -> new MagicalArmorItem(MagicalTierRegistry.HIGH_MAGICAL_ARMOR, ArmorItem.Type.CHESTPLATE, new Item.Properties().m_41487_(1),
                    480, 12.0f, 0.2f));
    /**
     * Copies the helmet: 300, 12.0f and 0.2f.
     */
    public static final RegistryObject<Item> HIGH_MAGICAL_LEGGINGS = ITEMS.register("high_magical_leggings",
            () -> new MagicalArmorItem(MagicalTierRegistry.HIGH_MAGICAL_ARMOR, ArmorItem.Type.LEGGINGS, new Item.Properties().m_41487_(1),
                    300, 12.0f, 0.2f));
    /**
     * 120 = 300 × 0.4, and the tier's ints sum to 1200.
     */
    public static final RegistryObject<Item> HIGH_MAGICAL_BOOTS = ITEMS.register("high_magical_boots",
            () -> new MagicalArmorItem(MagicalTierRegistry.HIGH_MAGICAL_ARMOR, ArmorItem.Type.BOOTS, new Item.Properties().m_41487_(1),
                    120, 12.0f, 0.2f));

    // 结晶魔力装备
    public static final RegistryObject<Item> CRYSTALLINE_MANA_HELMET = ITEMS.register("crystalline_mana_helmet",
            () -> new MagicalArmorItem(MagicalTierRegistry.CRYSTALLINE_MANA_ARMOR, ArmorItem.Type.HELMET, new Item.Properties().m_41487_(1),
                    750, 20.0f, 0.25f));
    /**
     * 1200 = 750 × 1.6. The second float reaches 0.25f here and stays there for the two tiers
     * above, while the first float keeps climbing to 35.0f and then 50.0f.
     */
    public static final RegistryObject<Item> CRYSTALLINE_MANA_CHESTPLATE = ITEMS.register("crystalline_mana_chestplate",
            () -> new MagicalArmorItem(MagicalTierRegistry.CRYSTALLINE_MANA_ARMOR, ArmorItem.Type.CHESTPLATE, new Item.Properties().m_41487_(1),
                    1200, 20.0f, 0.25f));
    /**
     * 750, 20.0f and 0.25f, matching the CRYSTALLINE_MANA helmet.
     */
    public static final RegistryObject<Item> CRYSTALLINE_MANA_LEGGINGS = ITEMS.register("crystalline_mana_leggings",
            () -> new MagicalArmorItem(MagicalTierRegistry.CRYSTALLINE_MANA_ARMOR, ArmorItem.Type.LEGGINGS, new Item.Properties().m_41487_(1),
                    750, 20.0f, 0.25f));
    /**
     * 300 = 750 × 0.4, and the four pieces sum to 3000.
     */
    public static final RegistryObject<Item> CRYSTALLINE_MANA_BOOTS = ITEMS.register("crystalline_mana_boots",
            () -> new MagicalArmorItem(MagicalTierRegistry.CRYSTALLINE_MANA_ARMOR, ArmorItem.Type.BOOTS, new Item.Properties().m_41487_(1),
                    300, 20.0f, 0.25f));

    // 混沌装备
    public static final RegistryObject<Item> OVER_CAPACITY_HELMET = ITEMS.register("over_capacity_helmet",
            () -> new MagicalArmorItem(MagicalTierRegistry.OVER_CAPACITY_ARMOR, ArmorItem.Type.HELMET, new Item.Properties().m_41487_(1),
                    1250, 35.0f, 0.25f));
    /**
     * 2000 = 1250 × 1.6, and each OVER_CAPACITY piece passes 35.0f and 0.25f.
     */
    public static final RegistryObject<Item> OVER_CAPACITY_CHESTPLATE = ITEMS.register("over_capacity_chestplate",
            () -> new MagicalArmorItem(MagicalTierRegistry.OVER_CAPACITY_ARMOR, ArmorItem.Type.CHESTPLATE, new Item.Properties().m_41487_(1),
                    2000, 35.0f, 0.25f));
    /**
     * 1250, the same int as the OVER_CAPACITY helmet.
     */
    public static final RegistryObject<Item> OVER_CAPACITY_LEGGINGS = ITEMS.register("over_capacity_leggings",
            () -> new MagicalArmorItem(MagicalTierRegistry.OVER_CAPACITY_ARMOR, ArmorItem.Type.LEGGINGS, new Item.Properties().m_41487_(1),
                    1250, 35.0f, 0.25f));
    /**
     * 500 = 1250 × 0.4, and the tier's ints sum to 5000.
     */
    public static final RegistryObject<Item> OVER_CAPACITY_BOOTS = ITEMS.register("over_capacity_boots",
            () -> new MagicalArmorItem(MagicalTierRegistry.OVER_CAPACITY_ARMOR, ArmorItem.Type.BOOTS, new Item.Properties().m_41487_(1),
                    500, 35.0f, 0.25f));

    // 绝对主权装备
    public static final RegistryObject<Item> ABSOLUTE_SOVEREIGNTY_HELMET = ITEMS.register("absolute_sovereignty_helmet",
            () -> new MagicalArmorItem(MagicalTierRegistry.ABSOLUTE_SOVEREIGNTY_ARMOR, ArmorItem.Type.HELMET, new Item.Properties().m_41487_(1),
                    1625, 50.0f, 0.25f));
    /**
     * 2600 = 1625 × 1.6. It is the largest int passed to any armour constructor in this class.
     */
    public static final RegistryObject<Item> ABSOLUTE_SOVEREIGNTY_CHESTPLATE = ITEMS.register("absolute_sovereignty_chestplate",
            () -> new MagicalArmorItem(MagicalTierRegistry.ABSOLUTE_SOVEREIGNTY_ARMOR, ArmorItem.Type.CHESTPLATE, new Item.Properties().m_41487_(1),
                    2600, 50.0f, 0.25f));
    /**
     * Copies the helmet's 1625, 50.0f and 0.25f. That helmet int is 1.3 times OVER_CAPACITY's
     * 1250.
     */
    public static final RegistryObject<Item> ABSOLUTE_SOVEREIGNTY_LEGGINGS = ITEMS.register("absolute_sovereignty_leggings",
            () -> new MagicalArmorItem(MagicalTierRegistry.ABSOLUTE_SOVEREIGNTY_ARMOR, ArmorItem.Type.LEGGINGS, new Item.Properties().m_41487_(1),
                    1625, 50.0f, 0.25f));
    /**
     * 650 = 1625 × 0.4, and the four ABSOLUTE_SOVEREIGNTY ints sum to 6500.
     */
    public static final RegistryObject<Item> ABSOLUTE_SOVEREIGNTY_BOOTS = ITEMS.register("absolute_sovereignty_boots",
            () -> new MagicalArmorItem(MagicalTierRegistry.ABSOLUTE_SOVEREIGNTY_ARMOR, ArmorItem.Type.BOOTS, new Item.Properties().m_41487_(1),
                    650, 50.0f, 0.25f));

    // 调试指挥棒
    public static final RegistryObject<Item> DEBUG_COMMANDER_STICK = ITEMS.register("debug_commander_stick",
            () -> new DebugCommanderStickItem());

    // 魔力灌输原矿砖块物品
    public static final RegistryObject<Item> MAGIC_INFUSED_ORE_BLOCK = ITEMS.register("magic_infused_ore_block",
            () -> new BlockItem(
                    BlockRegistry.MAGIC_INFUSED_ORE_BLOCK.get(),
                    new Item.Properties().m_41487_(64)));

    // 魔力灌输之錠
    public static final RegistryObject<Item> MAGIC_INFUSED_INGOT = ITEMS.register("magic_infused_ingot",
            () -> new Item(new Item.Properties().m_41487_(64)));

    /**
     * 输出物品注册日志
     */
    public static void register() {
        // It only writes one info line to AldeToMod.LOGGER and registers nothing itself. Calling
        // it makes the JVM initialize ItemRegistry if that has not happened yet, which runs each
        // ITEMS.register call above, so every name is recorded by the time the call returns. The
        // items themselves exist only after ITEMS is attached to an event bus and the item
        // registry event fires.
        AldeToMod.LOGGER.info("Registering items...");
    }
}
