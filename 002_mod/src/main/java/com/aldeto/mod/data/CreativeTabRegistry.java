/*
 * Builds one creative-mode tab and queues it in a deferred register for "aldeto". The icon, title
 * and contents are given as suppliers, so the ItemRegistry lookups run only when the tab is built
 * or its contents are generated, and by then those items must already be registered. The contents
 * lambda adds entries one call at a time, and the tab lists items in the order of those calls; an
 * item that is not named here does not appear in the tab.
 */
package com.aldeto.mod.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class CreativeTabRegistry {
    /**
     * The tab's registry id becomes aldeto:aldeto_tab, from this namespace and the name passed in
     * the register call below.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.f_279569_, "aldeto");

    /**
     * The icon supplier makes a new ItemStack of HUMAN_FLESH each time it runs, so the tab's icon
     * always follows whatever that entry holds.
     */
    public static final RegistryObject<CreativeModeTab> ALDETO_TAB = CREATIVE_MODE_TABS.register("aldeto_tab",
            () -> CreativeModeTab.builder()
            .m_257737_(() -> new ItemStack(ItemRegistry.HUMAN_FLESH.get()))
            .m_257941_(Component.m_237115_("creativetab.aldeto_tab"))
            .m_257501_((params, output) -> {
                // 食材
                output.m_246326_(ItemRegistry.HUMAN_FLESH.get());
                // Raw and cooked variants are added back to back so that each pair sits together
                // in the tab.
                output.m_246326_(ItemRegistry.COOKED_HUMAN_FLESH.get());
                output.m_246326_(ItemRegistry.SPIDER_MEAT.get());
                output.m_246326_(ItemRegistry.GASTRUCH.get());
                output.m_246326_(ItemRegistry.ARABA_MEAT.get());
                // Last food entry; six foods in all come before the spawn eggs.
                output.m_246326_(ItemRegistry.COOKED_ARABA_MEAT.get());
                // 生成蛋
                output.m_246326_(ItemRegistry.SMALL_LESSER_TARATECT_SPAWN_EGG.get());
                // Spawn eggs come after the food, so a new mob's egg added in this block lands
                // between the foods and the tools.
                output.m_246326_(ItemRegistry.SMALL_TARATECT_SPAWN_EGG.get());
                output.m_246326_(ItemRegistry.SMALL_LESSER_SNAIL_SPAWN_EGG.get());
                output.m_246326_(ItemRegistry.ANOGRATCH_SPAWN_EGG.get());
                output.m_246326_(ItemRegistry.ELROE_FROG_SPAWN_EGG.get());
                output.m_246326_(ItemRegistry.ELROE_GEAFROG_SPAWN_EGG.get());
                output.m_246326_(ItemRegistry.ELROE_BALADORADO_SPAWN_EGG.get());
                output.m_246326_(ItemRegistry.ELROE_RANDANEL_SPAWN_EGG.get());
                output.m_246326_(ItemRegistry.GOBLIN_SPAWN_EGG.get());
                output.m_246326_(ItemRegistry.ELROE_GASTRUCH_SPAWN_EGG.get());
                output.m_246326_(ItemRegistry.ELROE_FERECT_SPAWN_EGG.get());
                output.m_246326_(ItemRegistry.EARTH_DRAGON_ARABA_SPAWN_EGG.get());
                output.m_246326_(ItemRegistry.FINJICOTE_SPAWN_EGG.get());
                // Last of the fourteen spawn eggs; the next entries start the tool block.
                output.m_246326_(ItemRegistry.HIGH_FINJICOTE_SPAWN_EGG.get());
                // 工具
                output.m_246326_(ItemRegistry.MAGIC_INFUSED_SWORD.get());
                // Each group lists sword, pickaxe, axe, shovel and hoe in that order, and a new
                // group should keep the same five-item order so the tab stays aligned.
                output.m_246326_(ItemRegistry.MAGIC_INFUSED_PICKAXE.get());
                output.m_246326_(ItemRegistry.MAGIC_INFUSED_AXE.get());
                output.m_246326_(ItemRegistry.MAGIC_INFUSED_SHOVEL.get());
                output.m_246326_(ItemRegistry.MAGIC_INFUSED_HOE.get());
                // The second group starts here, in the same five-item order as the first.
                output.m_246326_(ItemRegistry.LOW_MAGICAL_SWORD.get());
                output.m_246326_(ItemRegistry.LOW_MAGICAL_PICKAXE.get());
                output.m_246326_(ItemRegistry.LOW_MAGICAL_AXE.get());
                output.m_246326_(ItemRegistry.LOW_MAGICAL_SHOVEL.get());
                output.m_246326_(ItemRegistry.LOW_MAGICAL_HOE.get());
                // Third group; the same five-item order continues.
                output.m_246326_(ItemRegistry.HIGH_MAGICAL_SWORD.get());
                output.m_246326_(ItemRegistry.HIGH_MAGICAL_PICKAXE.get());
                output.m_246326_(ItemRegistry.HIGH_MAGICAL_AXE.get());
                output.m_246326_(ItemRegistry.HIGH_MAGICAL_SHOVEL.get());
                output.m_246326_(ItemRegistry.HIGH_MAGICAL_HOE.get());
                // Fourth group; same order.
                output.m_246326_(ItemRegistry.CRYSTALLINE_MANA_SWORD.get());
                output.m_246326_(ItemRegistry.CRYSTALLINE_MANA_PICKAXE.get());
                output.m_246326_(ItemRegistry.CRYSTALLINE_MANA_AXE.get());
                output.m_246326_(ItemRegistry.CRYSTALLINE_MANA_SHOVEL.get());
                output.m_246326_(ItemRegistry.CRYSTALLINE_MANA_HOE.get());
                // Fifth group; same order.
                output.m_246326_(ItemRegistry.OVER_CAPACITY_SWORD.get());
                output.m_246326_(ItemRegistry.OVER_CAPACITY_PICKAXE.get());
                output.m_246326_(ItemRegistry.OVER_CAPACITY_AXE.get());
                output.m_246326_(ItemRegistry.OVER_CAPACITY_SHOVEL.get());
                output.m_246326_(ItemRegistry.OVER_CAPACITY_HOE.get());
                // Sixth and last group; six groups of five make 30 tool entries.
                output.m_246326_(ItemRegistry.ABSOLUTE_SOVEREIGNTY_SWORD.get());
                output.m_246326_(ItemRegistry.ABSOLUTE_SOVEREIGNTY_PICKAXE.get());
                output.m_246326_(ItemRegistry.ABSOLUTE_SOVEREIGNTY_AXE.get());
                output.m_246326_(ItemRegistry.ABSOLUTE_SOVEREIGNTY_SHOVEL.get());
                output.m_246326_(ItemRegistry.ABSOLUTE_SOVEREIGNTY_HOE.get());
                // 盔甲
                output.m_246326_(ItemRegistry.MAGIC_INFUSED_HELMET.get());
                // Armour uses the same group order as the tools, with four pieces per group:
                // helmet, chestplate, leggings, boots.
                output.m_246326_(ItemRegistry.MAGIC_INFUSED_CHESTPLATE.get());
                output.m_246326_(ItemRegistry.MAGIC_INFUSED_LEGGINGS.get());
                output.m_246326_(ItemRegistry.MAGIC_INFUSED_BOOTS.get());
                // Second armour group, in the same four-piece order.
                output.m_246326_(ItemRegistry.LOW_MAGICAL_HELMET.get());
                output.m_246326_(ItemRegistry.LOW_MAGICAL_CHESTPLATE.get());
                output.m_246326_(ItemRegistry.LOW_MAGICAL_LEGGINGS.get());
                output.m_246326_(ItemRegistry.LOW_MAGICAL_BOOTS.get());
                // Third armour group.
                output.m_246326_(ItemRegistry.HIGH_MAGICAL_HELMET.get());
                output.m_246326_(ItemRegistry.HIGH_MAGICAL_CHESTPLATE.get());
                output.m_246326_(ItemRegistry.HIGH_MAGICAL_LEGGINGS.get());
                output.m_246326_(ItemRegistry.HIGH_MAGICAL_BOOTS.get());
                // Fourth armour group.
                output.m_246326_(ItemRegistry.CRYSTALLINE_MANA_HELMET.get());
                output.m_246326_(ItemRegistry.CRYSTALLINE_MANA_CHESTPLATE.get());
                output.m_246326_(ItemRegistry.CRYSTALLINE_MANA_LEGGINGS.get());
                output.m_246326_(ItemRegistry.CRYSTALLINE_MANA_BOOTS.get());
                // Fifth armour group.
                output.m_246326_(ItemRegistry.OVER_CAPACITY_HELMET.get());
                output.m_246326_(ItemRegistry.OVER_CAPACITY_CHESTPLATE.get());
                output.m_246326_(ItemRegistry.OVER_CAPACITY_LEGGINGS.get());
                output.m_246326_(ItemRegistry.OVER_CAPACITY_BOOTS.get());
                // Sixth armour group; six groups of four make 24 armour entries.
                output.m_246326_(ItemRegistry.ABSOLUTE_SOVEREIGNTY_HELMET.get());
                output.m_246326_(ItemRegistry.ABSOLUTE_SOVEREIGNTY_CHESTPLATE.get());
                output.m_246326_(ItemRegistry.ABSOLUTE_SOVEREIGNTY_LEGGINGS.get());
                output.m_246326_(ItemRegistry.ABSOLUTE_SOVEREIGNTY_BOOTS.get());
                // 其他
                output.m_246326_(ItemRegistry.MAGIC_BOOK.get());
                // This is the ItemRegistry entry and not the BlockRegistry block of the same name,
                // because every tab entry here is taken from ItemRegistry.
                output.m_246326_(ItemRegistry.MAGIC_INFUSED_ORE_BLOCK.get());
                // Final call, so the ingot is the last item in the tab; in all, 77 entries are
                // added.
                output.m_246326_(ItemRegistry.MAGIC_INFUSED_INGOT.get());
            }).m_257652_());

    /**
     * Empty. Calling it only loads the class, which queues ALDETO_TAB with CREATIVE_MODE_TABS.
     */
    public static void register() {}
}
