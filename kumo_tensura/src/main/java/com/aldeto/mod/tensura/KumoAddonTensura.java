/*
 * Entry point of the mod. It builds deferred registers for menus, entity types, items and creative
 * tabs, and fills them with the stomach storage menu, two monster entities, two skill entities,
 * two spawn eggs and one tab. When the loader constructs the class, it attaches all four registers
 * to the mod event bus. The static RegistryObject fields are handles whose get() resolves only
 * after the registry events have fired. For that reason the suppliers refer to one another lazily:
 * the spawn eggs take the SLIME and DIREWOLF handles, and the tab calls get() only when its icon
 * or contents are evaluated. The other setup classes in the mod read these same handles for
 * screens, renderers, spawn rules and attributes.
 */
package com.aldeto.mod.tensura;

import com.aldeto.mod.tensura.client.gui.StomachStorageMenu;
import com.aldeto.mod.tensura.entity.CoercionWaveEntity;
import com.aldeto.mod.tensura.entity.Slime;
import com.aldeto.mod.tensura.entity.WaterBladeEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * KumoAddon: Tensura 主模组类
 */
@Mod(KumoAddonTensura.MOD_ID)
public class KumoAddonTensura {

    /** 模组ID */
    public static final String MOD_ID = "kumo_tensura";

    /** 日志记录器 */
    public static final Logger LOGGER = LogManager.getFormatterLogger(MOD_ID);

    // ==================== 菜单注册 ====================

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, MOD_ID);

    /**
     * The factory receives a window id, the player inventory and the extra data buffer sent in the
     * open-menu packet. This lets the client build the menu from data the server wrote when it
     * opened the screen.
     */
    public static final RegistryObject<MenuType<StomachStorageMenu>> STOMACH_STORAGE_MENU =
            MENUS.register("stomach_storage_menu", () -> 
                    IForgeMenuType.create((windowId, inv, data) -> new StomachStorageMenu(windowId, inv, data)));

    // ==================== 实体注册 ====================

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MOD_ID);

    // ==================== 创造模式标签页 ====================

    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.f_279569_, MOD_ID);

    // ==================== 物品注册 ====================

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);

    // ==================== 粘液史莱姆实体注册 ====================

    /** 粘液史莱姆实体类型 */
    public static final RegistryObject<EntityType<Slime>> SLIME =
            ENTITIES.register("slime", () -> EntityType.Builder
                    .m_20704_(Slime::new, MobCategory.MONSTER)
                    .m_20699_(0.6f, 0.45f)
                    .m_20702_(10)
                    .m_20712_("slime"));

    // ==================== 大狼实体注册 ====================

    /** 大狼实体类型 */
    public static final RegistryObject<EntityType<com.aldeto.mod.tensura.entity.Direwolf>> DIREWOLF =
            ENTITIES.register("direwolf", () -> EntityType.Builder
                    .m_20704_(com.aldeto.mod.tensura.entity.Direwolf::new, MobCategory.MONSTER)
                    .m_20699_(1.0f, 1.5f)
                    .m_20702_(10)
                    .m_20712_("direwolf"));

    // ==================== 技能实体注册 ====================

    /** 水刃实体类型 */
    public static final RegistryObject<EntityType<WaterBladeEntity>> WATER_BLADE =
            ENTITIES.register("water_blade", () -> EntityType.Builder
                    .<WaterBladeEntity>m_20704_(WaterBladeEntity::new, MobCategory.MISC)
                    .m_20699_(1.2f, 0.6f)
                    .m_20702_(16)
                    .m_20717_(1)
                    .m_20712_("water_blade"));

    /** 威压冲击波实体类型 */
    public static final RegistryObject<EntityType<CoercionWaveEntity>> COERCION_WAVE =
            ENTITIES.register("coercion_wave", () -> EntityType.Builder
                    .<CoercionWaveEntity>m_20704_(CoercionWaveEntity::new, MobCategory.MISC)
                    .m_20699_(0.1f, 0.1f)
                    .m_20702_(32)
                    .m_20717_(1)
                    .m_20716_()
                    .m_20712_("coercion_wave"));

    // ==================== 生成蛋注册 ====================

    /** 粘液史莱姆生成蛋 */
    public static final RegistryObject<Item> SLIME_SPAWN_EGG =
            ITEMS.register("slime_spawn_egg", () -> new ForgeSpawnEggItem(
                    SLIME,
                    0x7DBF00,  // 主色调 - 浅绿色
                    0x54A500,  // 副色调 - 深绿色
                    new Item.Properties()));

    /** 大狼生成蛋 */
    public static final RegistryObject<Item> DIREWOLF_SPAWN_EGG =
            ITEMS.register("direwolf_spawn_egg", () -> new ForgeSpawnEggItem(
                    DIREWOLF,
                    0x444444,  // 主色调 - 深灰色
                    0x888888,  // 副色调 - 浅灰色
                    new Item.Properties()));

    // ==================== 创造模式标签页注册 ====================

    public static final RegistryObject<CreativeModeTab> KUMO_TENSURA_TAB = CREATIVE_TABS.register(
            "kumo_tensura_tab",
            () -> CreativeModeTab.builder()
                    .m_257737_(() -> new ItemStack(SLIME_SPAWN_EGG.get()))
                    .m_257941_(Component.m_237115_("creativetab.kumo_tensura_tab"))
                    .m_257501_((parameters, output) -> {
                        // The display callback runs when the tab's contents are built, which
                        // happens after item registration, so get() on both egg handles resolves
                        // by then. These two eggs are the tab's only entries, and a new item
                        // appears in this tab only if it is added here.
                        output.m_246326_(SLIME_SPAWN_EGG.get());
                        output.m_246326_(DIREWOLF_SPAWN_EGG.get());
                    })
                    .m_257652_()
    );

    /**
     * 构造函数
     */
    public KumoAddonTensura() {
        // Both messages are logged at construction, before any register is attached to the bus.
        LOGGER.info("Initializing KumoAddon: Tensura");
        LOGGER.info("KumoAddon: Tensura initialized");

        // The loading context returns the event bus of the mod currently being constructed, so it
        // has to be fetched here in the constructor.
        var modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Each register must be attached before its registry event fires. A register left out here
        // never adds its entries, and get() on its handles then fails.
        MENUS.register(modBus);
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        CREATIVE_TABS.register(modBus);
    }
}
