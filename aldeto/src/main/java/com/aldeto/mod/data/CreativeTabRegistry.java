/*
 * Builds the mod's one creative tab through a deferred register for creative mode tabs. The tab's
 * builder is created inside the registration supplier. Its item list comes from a lambda that
 * takes parameters and an output, and every item is read with get() inside that lambda. So
 * ItemRegistry entries are resolved only when the list is generated, not when this class loads.
 * Entries appear in the order they are added: food, spawn eggs, tiered tools, other weapons,
 * armor, magic books, blocks, materials, statues, then forging recipes. Most entries are plain
 * items, while the two named weapons, the magic books and the forging recipes are stacks prepared
 * before they are handed over.
 */
package com.aldeto.mod.data;

import com.aldeto.mod.core.item.ArachneScytheItem;
import com.aldeto.mod.core.item.FenrirBroadswordItem;
import com.aldeto.mod.core.item.ForgingRecipeItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class CreativeTabRegistry {

    /**
     * Keyed to the vanilla creative tab registry under the aldeto namespace; ALDETO_TAB is its
     * only entry.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.f_279569_, "aldeto");

    /**
     * The first builder call gets a supplier of a HUMAN_FLESH stack rather than a stack, so that
     * item is looked up only when the supplier is invoked; the second gets a Component made from
     * the key creativetab.aldeto_tab.
     */
    public static final RegistryObject<CreativeModeTab> ALDETO_TAB = CREATIVE_MODE_TABS.register("aldeto_tab",
            () -> CreativeModeTab.builder()
                    .m_257737_(() -> new ItemStack(ItemRegistry.HUMAN_FLESH.get()))
                    .m_257941_(Component.m_237115_("creativetab.aldeto_tab"))
                    .m_257501_((parameters, output) -> {
                        // Food
                        output.m_246326_(ItemRegistry.HUMAN_FLESH.get());
                        // Each m_246326_ call takes an item and adds one entry for it, in call
                        // order; raw and cooked meats sit in adjacent pairs, while GASTRUCH has no
                        // cooked partner in this list.
                        output.m_246326_(ItemRegistry.COOKED_HUMAN_FLESH.get());
                        output.m_246326_(ItemRegistry.SPIDER_MEAT.get());
                        output.m_246326_(ItemRegistry.COOKED_SPIDER_MEAT.get());
                        output.m_246326_(ItemRegistry.SNAKE_MEAT.get());
                        output.m_246326_(ItemRegistry.COOKED_SNAKE_MEAT.get());
                        output.m_246326_(ItemRegistry.RAT_MEAT.get());
                        output.m_246326_(ItemRegistry.COOKED_RAT_MEAT.get());
                        output.m_246326_(ItemRegistry.FIRE_WYRM_MEAT.get());
                        output.m_246326_(ItemRegistry.COOKED_FIRE_WYRM_MEAT.get());
                        output.m_246326_(ItemRegistry.GASTRUCH.get());
                        output.m_246326_(ItemRegistry.ARABA_MEAT.get());
                        output.m_246326_(ItemRegistry.COOKED_ARABA_MEAT.get());
                        output.m_246326_(ItemRegistry.CATFISH_MEAT.get());
                        output.m_246326_(ItemRegistry.COOKED_CATFISH_MEAT.get());

                        // Spawn eggs
                        output.m_246326_(ItemRegistry.SMALL_LESSER_TARATECT_SPAWN_EGG.get());
                        // Spawn eggs come next, in the order written here; moving a line moves
                        // that egg in the tab.
                        output.m_246326_(ItemRegistry.LESSER_TARATECT_SPAWN_EGG.get());
                        output.m_246326_(ItemRegistry.SMALL_TARATECT_SPAWN_EGG.get());
                        output.m_246326_(ItemRegistry.SMALL_POISON_TARATECT_SPAWN_EGG.get());
                        output.m_246326_(ItemRegistry.ZOA_ELE_SPAWN_EGG.get());
                        output.m_246326_(ItemRegistry.TARATECT_SPAWN_EGG.get());
                        output.m_246326_(ItemRegistry.ELROE_PECKATOT_SPAWN_EGG.get());
                        output.m_246326_(ItemRegistry.ELROE_GREYM_SPAWN_EGG.get());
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
                        output.m_246326_(ItemRegistry.HIGH_FINJICOTE_SPAWN_EGG.get());
                        output.m_246326_(ItemRegistry.ELROE_GUNERUSH_SPAWN_EGG.get());
                        output.m_246326_(ItemRegistry.ELROE_GUNESEVEN_SPAWN_EGG.get());
                        output.m_246326_(ItemRegistry.ELROE_KOLIFT_SPAWN_EGG.get());
                        output.m_246326_(ItemRegistry.ELROE_BASILISK_SPAWN_EGG.get());
                        output.m_246326_(ItemRegistry.ELROE_DAZNATCH_SPAWN_EGG.get());
                        output.m_246326_(ItemRegistry.HUMAN_SPAWN_EGG.get());

                        // Tools and weapons (tiered)
                        output.m_246326_(ItemRegistry.MAGIC_INFUSED_SWORD.get());
                        // The three tool tiers each list sword, pickaxe, axe, shovel and hoe in
                        // that same order, so the tab shows MAGIC_INFUSED, then LOW_MAGICAL, then
                        // HIGH_MAGICAL as groups of five.
                        output.m_246326_(ItemRegistry.MAGIC_INFUSED_PICKAXE.get());
                        output.m_246326_(ItemRegistry.MAGIC_INFUSED_AXE.get());
                        output.m_246326_(ItemRegistry.MAGIC_INFUSED_SHOVEL.get());
                        output.m_246326_(ItemRegistry.MAGIC_INFUSED_HOE.get());

                        output.m_246326_(ItemRegistry.LOW_MAGICAL_SWORD.get());
                        output.m_246326_(ItemRegistry.LOW_MAGICAL_PICKAXE.get());
                        output.m_246326_(ItemRegistry.LOW_MAGICAL_AXE.get());
                        output.m_246326_(ItemRegistry.LOW_MAGICAL_SHOVEL.get());
                        output.m_246326_(ItemRegistry.LOW_MAGICAL_HOE.get());

                        output.m_246326_(ItemRegistry.HIGH_MAGICAL_SWORD.get());
                        output.m_246326_(ItemRegistry.HIGH_MAGICAL_PICKAXE.get());
                        output.m_246326_(ItemRegistry.HIGH_MAGICAL_AXE.get());
                        output.m_246326_(ItemRegistry.HIGH_MAGICAL_SHOVEL.get());
                        output.m_246326_(ItemRegistry.HIGH_MAGICAL_HOE.get());

                        // Other weapons
                        output.m_246326_(ItemRegistry.HERO_SWORD.get());
                        // The broadsword is added as a stack, not an item: ensureTraits runs on
                        // this stack first, and m_246342_ adds that exact stack, so whatever
                        // ensureTraits writes is on the tab entry; adding the bare item through
                        // m_246326_ would skip that call.
                        var fenrirStack = new ItemStack(ItemRegistry.FENRIR_BROADSWORD.get());
                        FenrirBroadswordItem.ensureTraits(fenrirStack);
                        output.m_246342_(fenrirStack);
                        // The scythe follows the same pattern with its own ensureTraits, so it too
                        // is added as the prepared stack.
                        var arachneStack = new ItemStack(ItemRegistry.ARACHNE_SCYTHE.get());
                        ArachneScytheItem.ensureTraits(arachneStack);
                        output.m_246342_(arachneStack);
                        // IRON_HAMMER needs no preparation and is added as a plain item.
                        output.m_246326_(ItemRegistry.IRON_HAMMER.get());

                        // Armor
                        output.m_246326_(ItemRegistry.MAGIC_INFUSED_HELMET.get());
                        // Armor follows the tool tier order, with helmet, chestplate, leggings and
                        // boots in each tier.
                        output.m_246326_(ItemRegistry.MAGIC_INFUSED_CHESTPLATE.get());
                        output.m_246326_(ItemRegistry.MAGIC_INFUSED_LEGGINGS.get());
                        output.m_246326_(ItemRegistry.MAGIC_INFUSED_BOOTS.get());

                        output.m_246326_(ItemRegistry.LOW_MAGICAL_HELMET.get());
                        output.m_246326_(ItemRegistry.LOW_MAGICAL_CHESTPLATE.get());
                        output.m_246326_(ItemRegistry.LOW_MAGICAL_LEGGINGS.get());
                        output.m_246326_(ItemRegistry.LOW_MAGICAL_BOOTS.get());

                        output.m_246326_(ItemRegistry.HIGH_MAGICAL_HELMET.get());
                        output.m_246326_(ItemRegistry.HIGH_MAGICAL_CHESTPLATE.get());
                        output.m_246326_(ItemRegistry.HIGH_MAGICAL_LEGGINGS.get());
                        output.m_246326_(ItemRegistry.HIGH_MAGICAL_BOOTS.get());

                        // Academy Uniform (chestplate, leggings and boots)
                        output.m_246326_(ItemRegistry.ACADEMY_UNIFORM_CHESTPLATE.get());
                        output.m_246326_(ItemRegistry.ACADEMY_UNIFORM_LEGGINGS.get());
                        output.m_246326_(ItemRegistry.ACADEMY_UNIFORM_BOOTS.get());

                        // Magic Books with skill variants
                        var magicBookEarth = new ItemStack(ItemRegistry.MAGIC_BOOK.get());
                        // Five MAGIC_BOOK stacks are built the same way and differ only in the
                        // string stored under the key skill, so each value becomes its own tab
                        // entry; this one stores earth_magic.
                        magicBookEarth.m_41784_().m_128359_("skill", "earth_magic");
                        output.m_246342_(magicBookEarth);

                        var magicBookShadow = new ItemStack(ItemRegistry.MAGIC_BOOK.get());
                        magicBookShadow.m_41784_().m_128359_("skill", "shadow_magic");
                        output.m_246342_(magicBookShadow);

                        var magicBookSpatial = new ItemStack(ItemRegistry.MAGIC_BOOK.get());
                        magicBookSpatial.m_41784_().m_128359_("skill", "spatial_magic");
                        output.m_246342_(magicBookSpatial);

                        var magicBookHealing = new ItemStack(ItemRegistry.MAGIC_BOOK.get());
                        // The stored value is recovery_magic; the variable name never reaches the
                        // stack, only this string does.
                        magicBookHealing.m_41784_().m_128359_("skill", "recovery_magic");
                        output.m_246342_(magicBookHealing);

                        var magicBookPoison = new ItemStack(ItemRegistry.MAGIC_BOOK.get());
                        magicBookPoison.m_41784_().m_128359_("skill", "poison_magic");
                        output.m_246342_(magicBookPoison);

                        // Blocks
                        output.m_246326_(ItemRegistry.MAGIC_INFUSED_ORE_BLOCK.get());
                        // Blocks, materials and the statue are added as plain items, in the order
                        // written.
                        output.m_246326_(ItemRegistry.KILN.get());
                        output.m_246326_(ItemRegistry.FORGING_ANVIL.get());

                        // Materials
                        output.m_246326_(ItemRegistry.MAGIC_INFUSED_INGOT.get());
                        // The material parts follow the same tool order as the tiered tools:
                        // blade, then pickaxe, axe, shovel and hoe heads.
                        output.m_246326_(ItemRegistry.MAGIC_INFUSED_BLADE.get());
                        output.m_246326_(ItemRegistry.MAGIC_INFUSED_PICKAXE_HEAD.get());
                        output.m_246326_(ItemRegistry.MAGIC_INFUSED_AXE_HEAD.get());
                        output.m_246326_(ItemRegistry.MAGIC_INFUSED_SHOVEL_HEAD.get());
                        output.m_246326_(ItemRegistry.MAGIC_INFUSED_HOE_HEAD.get());

                        // Statues
                        output.m_246326_(ItemRegistry.KUMO_STATUE.get());

                        // Forging recipes, one per tool head
                        var forgingSwordRecipe = new ItemStack(ItemRegistry.FORGING_RECIPE.get());
                        // Each FORGING_RECIPE stack gets its id through
                        // ForgingRecipeItem.setRecipeId before it is added, so the tab offers five
                        // stacks of one item that differ only in that id, here
                        // aldeto:forging_sword_head; the ids follow the pattern
                        // aldeto:forging_<tool>_head.
                        ForgingRecipeItem.setRecipeId(forgingSwordRecipe, "aldeto:forging_sword_head");
                        output.m_246342_(forgingSwordRecipe);
                        var forgingPickaxeRecipe = new ItemStack(ItemRegistry.FORGING_RECIPE.get());
                        ForgingRecipeItem.setRecipeId(forgingPickaxeRecipe, "aldeto:forging_pickaxe_head");
                        output.m_246342_(forgingPickaxeRecipe);
                        var forgingAxeRecipe = new ItemStack(ItemRegistry.FORGING_RECIPE.get());
                        ForgingRecipeItem.setRecipeId(forgingAxeRecipe, "aldeto:forging_axe_head");
                        output.m_246342_(forgingAxeRecipe);
                        var forgingShovelRecipe = new ItemStack(ItemRegistry.FORGING_RECIPE.get());
                        ForgingRecipeItem.setRecipeId(forgingShovelRecipe, "aldeto:forging_shovel_head");
                        output.m_246342_(forgingShovelRecipe);
                        var forgingHoeRecipe = new ItemStack(ItemRegistry.FORGING_RECIPE.get());
                        ForgingRecipeItem.setRecipeId(forgingHoeRecipe, "aldeto:forging_hoe_head");
                        // A further recipe variant needs the same three steps: a new stack,
                        // setRecipeId, then m_246342_ with that stack.
                        output.m_246342_(forgingHoeRecipe);
                    })
                    .m_257652_()
    );

    /**
     * Has no body; calling it still forces class initialization, so the ALDETO_TAB registration is
     * queued, while the builder supplier waits for the registry.
     */
    public static void register() {}
}
