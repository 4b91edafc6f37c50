/*
 * Registers four menu types in one deferred register under the aldeto namespace, so their ids
 * become aldeto:spatial_storage_menu, aldeto:kiln_menu and so on. The RegistryObject fields
 * resolve only after MENUS has been registered on the mod event bus and Forge's registry events
 * have run.
 */
package com.aldeto.mod.data;

import com.aldeto.mod.client.gui.ForgingAnvilMenu;
import com.aldeto.mod.client.gui.KilnMenu;
import com.aldeto.mod.client.gui.SpatialStorageMenu;
import com.aldeto.mod.client.gui.merchant.MerchantStashMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Menu types under the aldeto namespace. The client builds each menu from the extra data the
 * server writes when it opens the menu, through the menu's FriendlyByteBuf constructor.
 */
public class MenuTypeRegistry {

    /**
     * Each register call below adds an entry here.
     */
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "aldeto");

    /**
     * The supplier runs during registration, not at class load, so IForgeMenuType.create is called
     * only then.
     */
    public static final RegistryObject<MenuType<SpatialStorageMenu>> SPATIAL_STORAGE_MENU =
            MENUS.register("spatial_storage_menu", () -> IForgeMenuType.create(SpatialStorageMenu::new));

    public static final RegistryObject<MenuType<KilnMenu>> KILN_MENU =
            MENUS.register("kiln_menu", () -> IForgeMenuType.create(KilnMenu::new));

    public static final RegistryObject<MenuType<ForgingAnvilMenu>> FORGING_ANVIL_MENU =
            MENUS.register("forging_anvil_menu", () -> IForgeMenuType.create(ForgingAnvilMenu::new));

    public static final RegistryObject<MenuType<MerchantStashMenu>> MERCHANT_STASH_MENU =
            MENUS.register("merchant_stash_menu", () -> IForgeMenuType.create(MerchantStashMenu::new));
}
