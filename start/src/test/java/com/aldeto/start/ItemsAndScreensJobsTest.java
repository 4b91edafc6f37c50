/*
 * Exercises the mod's kiln and forging anvil, their recipe serializers and JEI plugin, the client
 * map's waypoints and visited chunks, several items in use, and the skill screens that list and
 * remove marks. Every nested test runs against one shared server booted once, in one shared level,
 * so each test places its blocks at its own positions and joins its own players. Helpers place
 * blocks as a right-click would, tick the server, find dropped items and call a block's use
 * directly. Client-side checks build a Client, which makes a fresh Minecraft the current instance
 * and restores the previous one on close, so it is always opened in try-with-resources. Packets go
 * through the network manager once the local player supplier names the sender, and each test ticks
 * the server after sending before it asserts.
 */
package com.aldeto.start;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldeto.mod.client.gui.ForgingAnvilMenu;
import com.aldeto.mod.client.gui.ScreenshotBookScreen;
import com.aldeto.mod.client.gui.SoulMarkListScreen;
import com.aldeto.mod.client.gui.SystemAccessScreen;
import com.aldeto.mod.client.gui.WisdomMarkListScreen;
import com.aldeto.mod.client.gui.WondrousWeaponTraitScreen;
import com.aldeto.mod.client.gui.glitched.GlitchedSystemAccessScreen;
import com.aldeto.mod.core.entity.others.MarkedEntity;
import com.aldeto.mod.core.entity.others.SoulMarkData;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.impl.other.SoulMarkRegistry;
import com.aldeto.mod.network.ChangeSkillModePacket;
import com.aldeto.mod.network.RemoveSoulMarkPacket;
import com.aldeto.mod.network.RemoveWisdomMarkPacket;
import com.aldeto.mod.network.SkillActionPacket;
import com.aldeto.mod.network.UseSkillPacket;
import com.aldeto.mod.client.jei.AldetoJeiPlugin;
import com.aldeto.mod.client.map.FullMapScreen;
import com.aldeto.mod.client.map.MinimapManager;
import com.aldeto.mod.client.map.VisitedChunkTracker;
import com.aldeto.mod.client.map.WaypointManager;
import com.aldeto.mod.core.data.VisitedChunkHashData;
import com.aldeto.mod.core.logic.PlayerTickManager;
import com.aldeto.mod.core.block.ForgingAnvilBlockEntity;
import com.aldeto.mod.core.block.KilnBlock;
import com.aldeto.mod.core.block.KilnBlockEntity;
import com.aldeto.mod.core.block.KilnRecipe;
import com.aldeto.mod.core.block.recipe.ForgingRecipe;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.block.KumoStatueBlock;
import com.aldeto.mod.core.block.KumoStatueBlockEntity;
import com.aldeto.mod.core.entity.anogratch.Anogratch;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.entity.skillai.MobSkillLoader;
import com.aldeto.mod.core.evolution.SkillItem;
import com.aldeto.mod.core.evolution.TitleItem;
import com.aldeto.mod.core.item.DebugCommanderStickItem;
import com.aldeto.mod.core.item.ForgingRecipeItem;
import com.aldeto.mod.core.item.HeroSwordItem;
import com.aldeto.mod.data.MobRegistry;
import com.aldeto.mod.data.BlockRegistry;
import com.aldeto.mod.data.ItemRegistry;
import com.aldeto.mod.data.RecipeRegistry;
import com.aldeto.mod.network.ForgemanshipRecipeFillPacket;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.UpdateForgingGridPacket;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mezz.jei.api.JeiPlugin;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Run through the start: the kiln and the forging anvil with their recipes and JEI plugin,
// the map's waypoints and visited chunks, the items in use, and the System Access / mark screens and packets.
class ItemsAndScreensJobsTest {
    /**
     * Set once and read by every nested test; blocks, recipes, players and saved data all stay in
     * this one server across tests, so a later test can see what an earlier one left.
     */
    static Start start;

    /**
     * As a static method of the outer class it runs before any nested class's tests, so start is
     * never null inside a test.
     */
    @BeforeAll
    static void boot() throws Exception {
        start = Start.boot();
    }

    /**
     * Each call joins another server player under the given name; the commands run later, such as
     * "/aldeto skill level set Smith4 forgemanship 1", find players by that name.
     */
    static ServerPlayer newPlayer(String name) {
        return start.join(name);
    }

    /**
     * Fails the calling test through Gson's exception when the text is malformed or is not a JSON
     * object, such as a top-level array.
     */
    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** A recipe the start loaded from the mod's data (data/aldeto/recipes/<id>.json) into the recipe manager. */
    static <C extends net.minecraft.world.Container, T extends net.minecraft.world.item.crafting.Recipe<C>> T loaded(
            net.minecraft.world.item.crafting.RecipeType<T> type, String id) {
        // Searches the loaded recipes of the given type for the one whose id is aldeto:<id>;
        // orElseThrow fails the test with NoSuchElementException when the data never loaded it.
        return start.level.m_7465_().m_44013_(type).stream()
                .filter(r -> r.m_6423_().equals(new ResourceLocation("aldeto", id))).findFirst().orElseThrow();
    }

    /** A forging recipe read by the mod's own serializer, with the given 7x7 pattern. */
    static ForgingRecipe addForgingRecipe(String id, int minTemp, int[][] pattern, String result) {
        // For example minTemp 700 and result "aldeto:magic_infused_axe_head" give an object with
        // the ingot ingredient, that result and "min_temp":700, to which withPattern then adds
        // seven rows of seven numbers.
        JsonObject json = withPattern(json("{\"ingredient\":{\"item\":\"aldeto:magic_infused_ingot\"},\"result\":{\"item\":\"" + result + "\"},\"min_temp\":" + minTemp + "}"), pattern);
        // Parsed by the registered serializer rather than built by hand, so the recipe gets the
        // same defaults and reading rules as the shipped JSON recipes.
        ForgingRecipe recipe = RecipeRegistry.FORGING_SERIALIZER.get().m_6729_(new ResourceLocation("aldeto", id), json);
        // Added to the shared level's recipes, where it stays for all later tests; that is why
        // each caller uses its own id and its own pattern.
        start.level.m_7465_().addRecipe(recipe);
        return recipe;
    }

    /**
     * The grid a fresh ingot lays, as the anvil tests assert at [3][3]: a 3x3 block of 5 at rows
     * and columns 2 to 4, and 0 in the other 40 of the 49 cells.
     */
    static int[][] defaultGrid() {
        int[][] grid = new int[7][7];
        for (int r = 2; r <= 4; r++) for (int c = 2; c <= 4; c++) grid[r][c] = 5;
        return grid;
    }

    /** The first player places the block item at the position, as a right-click with it does. */
    static InteractionResult place(Item item, BlockPos pos) {
        // The stack is put in the main hand because the use context below names that hand and that
        // stack together.
        ItemStack stack = new ItemStack(item);
        start.player.m_21008_(InteractionHand.MAIN_HAND, stack);
        // The hit is at the block's centre on its up face; the callers read the block entity back
        // at pos itself, so placement must land on the clicked position rather than the one above.
        return item.m_6225_(new UseOnContext(start.level, start.player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
    }

    /**
     * The cast returns null, not an exception, when nothing was placed at pos, and fails with
     * ClassCastException if some other block entity is there.
     */
    static KilnBlockEntity placeKiln(BlockPos pos) {
        place(ItemRegistry.KILN.get(), pos);
        return (KilnBlockEntity) start.level.m_7702_(pos);
    }

    static ForgingAnvilBlockEntity placeAnvil(BlockPos pos) {
        place(ItemRegistry.FORGING_ANVIL.get(), pos);
        return (ForgingAnvilBlockEntity) start.level.m_7702_(pos);
    }

    /**
     * Advances the shared server n whole ticks; n of 0 or less does nothing.
     */
    static void ticks(int n) {
        for (int i = 0; i < n; i++) start.tick();
    }

    /**
     * Collects dropped item entities of the given item whose x and z lie within 0.01 of the
     * block's centre, at any height; for pos (104, 64, 100) an item at x 104.5, z 100.5 matches,
     * while drops beside another block do not count.
     */
    static List<ItemEntity> itemsAt(BlockPos pos, Item item) {
        List<ItemEntity> found = new ArrayList<>();
        for (Entity e : start.level.entityList()) {
            if (e instanceof ItemEntity ie && ie.m_32055_().m_41720_() == item
                    && Math.abs(ie.m_20185_() - (pos.m_123341_() + 0.5)) < 0.01 && Math.abs(ie.m_20189_() - (pos.m_123343_() + 0.5)) < 0.01) {
                found.add(ie);
            }
        }
        return found;
    }

    /**
     * Moves the player two blocks along z from the block's centre and then calls the block's use
     * directly with its current state; the returned result is ignored, so callers assert on what
     * changed instead.
     */
    static void useBlock(ServerPlayer player, BlockPos pos) {
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 2.5); // in reach of the block
        BlockState state = start.level.m_8055_(pos);
        state.m_60734_().m_6227_(state, start.level, pos, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    // ---------------------------------------------------------------- kiln, forging anvil, JEI
    @Nested
    class KilnAndForgingAnvil {
        /**
         * Follows one ingot from ore to blade: the kiln smelts it, the same kiln reheats it, the
         * anvil takes it from the hand and the recipe fill packet forges it, so each stage depends
         * on the state the previous one left.
         */
        @Test
        void kilnSmeltsThenTheAnvilForgesTheHeatedIngotThroughTheScreensPacket() {
            ServerPlayer smith = newPlayer("Smith");
            Item ore = ItemRegistry.MAGIC_INFUSED_ORE_BLOCK.get();
            Item ingot = ItemRegistry.MAGIC_INFUSED_INGOT.get();

            BlockPos kilnPos = new BlockPos(100, 64, 100);
            KilnBlockEntity kiln = placeKiln(kilnPos);
            // Goes through the item handler, as a hopper would, so the slot rules apply: slot 0
            // takes the input, 1 the fuel and 2 is the output.
            IItemHandler hopper = kiln.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElse(null);
            hopper.insertItem(0, new ItemStack(ore, 2), false);
            hopper.insertItem(1, new ItemStack(Items.f_42413_, 1), false);
            ticks(200); // the shipped recipe leaves "cookingtime" out: the kiln's 200 ticks
            // Two ores went in but only one was smelted in 200 ticks, so one ingot sits in the
            // output and one ore remains in slot 0.
            assertEquals(1, kiln.getInventory().m_8020_(2).m_41613_());
            assertSame(ingot, kiln.getInventory().m_8020_(2).m_41720_());
            assertEquals(1, kiln.getInventory().m_8020_(0).m_41613_());
            assertTrue(kiln.getInventory().m_8020_(1).m_41619_(), "the coal was burnt");
            assertTrue(start.level.m_8055_(kilnPos).m_61143_(KilnBlock.LIT));
            assertSame(DoubleBlockHalf.UPPER, start.level.m_8055_(kilnPos.m_7494_()).m_61143_(KilnBlock.HALF), "the kiln is two blocks high");
            // Extracting through the handler rather than reading the inventory checks that the
            // output slot lets items out.
            ItemStack out = hopper.extractItem(2, 64, false);
            assertEquals(1, out.m_41613_());

            // The same kiln, with no recipe for an ingot, heats it: 250 degrees per 200 ticks, to 1000, then to the output.
            kiln.getInventory().m_6836_(0, ItemStack.f_41583_);
            // Slot 0 was emptied first so the leftover ore cannot be smelted again; the ingot then
            // goes back in through the handler.
            hopper.insertItem(0, out, false);
            // 800 ticks are 4 steps of 200, and 4 × 250 reaches exactly the 1000 degrees asserted
            // below.
            ticks(800);
            ItemStack hot = kiln.getInventory().m_8020_(2);
            assertSame(ingot, hot.m_41720_());
            assertEquals(1000, hot.m_41783_().m_128451_("Temperature"));

            // The anvil takes the hot ingot from the hand, and the screen's recipe slot fills the grid and forges.
            int[][] pattern = loaded(RecipeRegistry.FORGING_TYPE.get(), "forging_sword_head").getPattern();
            // Four blocks east of the kiln, clear of the kiln's two-block height and of the other
            // tests' anvils.
            BlockPos anvilPos = new BlockPos(104, 64, 100);
            ForgingAnvilBlockEntity anvil = placeAnvil(anvilPos);
            smith.m_21008_(InteractionHand.MAIN_HAND, hot.m_41777_());
            // Right-clicking with the hot ingot puts one into slot 0 and lays the default grid, as
            // the next two assertions expect.
            useBlock(smith, anvilPos);
            assertEquals(1, anvil.getInventory().getStackInSlot(0).m_41613_());
            assertEquals(5, anvil.getMetalGrid()[3][3], "a new ingot lays the default 3x3 of 5");

            // Forgemanship Lv2 shows the recipe slots; the recipe is unlocked from its Forging Recipe item.
            SpiderCapability.get(smith).addSkill("forgemanship", 2);
            // Forgemanship is already at 2 when the item is used, so the unlock is accepted; the
            // fill packet later checks both the level and the unlock.
            ItemStack recipeItem = new ItemStack(ItemRegistry.FORGING_RECIPE.get());
            ForgingRecipeItem.setRecipeId(recipeItem, "aldeto:forging_sword_head");
            use(smith, recipeItem);
            // With the hammer in hand, the same right-click opens the forging menu instead of
            // inserting another ingot.
            smith.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.IRON_HAMMER.get()));
            useBlock(smith, anvilPos);
            assertTrue(smith.f_36096_ instanceof ForgingAnvilMenu, "the hammer opens the forging menu");

            // Read before forging so the assertion below checks that exactly one craft was
            // counted.
            int craftsBefore = SpiderCapability.get(smith).getForgemanshipCraftCount();
            // The supplier names the player the packets sent below are handled for; every test
            // that sends packets sets it again, because each uses its own player.
            net.minecraftforge.network.simple.SimpleChannel.setLocalPlayer(() -> smith);
            // The pattern sent is the loaded recipe's own, so the filled grid matches that recipe
            // at once and forging follows without any cell strokes.
            NetworkManager.INSTANCE.sendToServer(new ForgemanshipRecipeFillPacket(anvilPos, pattern));
            start.tick();
            assertTrue(anvil.getInventory().getStackInSlot(0).m_41619_(), "the ingot is used up");
            assertEquals(1, itemsAt(anvilPos, ItemRegistry.MAGIC_INFUSED_BLADE.get()).size());
            assertEquals(1, smith.m_21205_().m_41773_(), "the hammer lost one durability");
            assertEquals(craftsBefore + 1, SpiderCapability.get(smith).getForgemanshipCraftCount());
        }

        // The recipe slot's packet forges only what the screen offers: slots from Forgemanship Lv2, and an unlocked
        // recipe (a locked one is dimmed).
        @Test
        void recipeFillForgesOnlyAnUnlockedRecipeFromForgemanshipLevelTwo() {
            // A player of its own, so the unlock left by the first anvil test does not count for
            // this one.
            ServerPlayer smith = newPlayer("Smith4");
            int[][] pattern = loaded(RecipeRegistry.FORGING_TYPE.get(), "forging_sword_head").getPattern();
            BlockPos pos = new BlockPos(112, 64, 100);
            ForgingAnvilBlockEntity anvil = placeAnvil(pos);
            ItemStack hot = new ItemStack(ItemRegistry.MAGIC_INFUSED_INGOT.get());
            hot.m_41784_().m_128405_("Temperature", 1000);
            smith.m_21008_(InteractionHand.MAIN_HAND, hot);
            useBlock(smith, pos);
            net.minecraftforge.network.simple.SimpleChannel.setLocalPlayer(() -> smith);

            // Level 2 alone is not enough here: the recipe is still locked, so this first fill
            // must forge nothing.
            SpiderCapability.get(smith).addSkill("forgemanship", 2);
            NetworkManager.INSTANCE.sendToServer(new ForgemanshipRecipeFillPacket(pos, pattern));
            start.tick();
            assertTrue(itemsAt(pos, ItemRegistry.MAGIC_INFUSED_BLADE.get()).isEmpty(), "a locked recipe");

            ItemStack recipeItem = new ItemStack(ItemRegistry.FORGING_RECIPE.get());
            ForgingRecipeItem.setRecipeId(recipeItem, "aldeto:forging_sword_head");
            use(smith, recipeItem);
            // Lowers the skill to level 1 after the recipe was unlocked, so only the level check
            // can refuse the next fill.
            start.run(smith, "/aldeto skill level set Smith4 forgemanship 1");
            NetworkManager.INSTANCE.sendToServer(new ForgemanshipRecipeFillPacket(pos, pattern));
            start.tick();
            assertTrue(itemsAt(pos, ItemRegistry.MAGIC_INFUSED_BLADE.get()).isEmpty(), "Forgemanship Lv1 shows no recipe slots");
            // A refused fill leaves the ingot in slot 0, which is why the same ingot can still be
            // forged once the level is back at 2.
            assertFalse(anvil.getInventory().getStackInSlot(0).m_41619_());

            start.run(smith, "/aldeto skill level set Smith4 forgemanship 2");
            NetworkManager.INSTANCE.sendToServer(new ForgemanshipRecipeFillPacket(pos, pattern));
            start.tick();
            assertEquals(1, itemsAt(pos, ItemRegistry.MAGIC_INFUSED_BLADE.get()).size());
        }

        @Test
        void hammeringAHotIngotByHandMakesTheShippedRecipeAndTeachesForgemanship(@TempDir java.nio.file.Path dir) {
            // This player never gets Forgemanship directly; the final assertion shows that forging
            // by hand taught it.
            ServerPlayer smith = newPlayer("HandSmith");
            net.minecraftforge.network.simple.SimpleChannel.setLocalPlayer(() -> smith);
            NetworkManager.INSTANCE.sendToServer(new com.aldeto.mod.network.SelectRacePacket("small_lesser_taratect"));
            BlockPos pos = new BlockPos(116, 64, 100);
            ForgingAnvilBlockEntity anvil = placeAnvil(pos);
            ItemStack hot = new ItemStack(ItemRegistry.MAGIC_INFUSED_INGOT.get());
            hot.m_41784_().m_128405_("Temperature", 1000); // as hot as the kiln makes it
            smith.m_21008_(InteractionHand.MAIN_HAND, hot);
            useBlock(smith, pos);
            smith.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.IRON_HAMMER.get()));
            // No Forgemanship before forging, so the skill found at the end comes from this
            // forging.
            org.junit.jupiter.api.Assertions.assertNull(SpiderCapability.get(smith).getSkillInstance("forgemanship"));
            int[][] pattern = loaded(RecipeRegistry.FORGING_TYPE.get(), "forging_sword_head").getPattern();

            // The Client makes its Minecraft current only inside this block and restores the
            // previous one on close, even when an assertion fails.
            try (Client client = new Client(smith, dir)) {
                // The client's copy of the anvil, as the block update hands it over, and the anvil's screen.
                client.mc.f_91073_.m_7731_(pos, start.level.m_8055_(pos), 3);
                // The server's update tag gives the client's block entity the same grid; the loop
                // below reads this copy to decide when to stop clicking, so it has to see each
                // stroke to end.
                ForgingAnvilBlockEntity seen = (ForgingAnvilBlockEntity) client.mc.f_91073_.m_7702_(pos);
                seen.handleUpdateTag(anvil.m_5995_());
                // The menu is built with id 0 from the client player's inventory and the anvil's
                // position, the way the screen is opened for that anvil.
                var screen = new com.aldeto.mod.client.gui.ForgingAnvilScreen(new ForgingAnvilMenu(0, client.player.m_150109_(), pos),
                        client.player.m_150109_(), net.minecraft.network.chat.Component.m_237113_("Forging Anvil"));
                // Sized 427 by 240 pixels, the same sizes the grid offsets below are computed
                // from.
                screen.m_6575_(client.mc, 427, 240);
                // Hand forging moves metal only into cells under 5 and takes it off by shift + right click: the
                // player clicks each cell of the grid down to the recipe's pattern, from the far corner (the other
                // tests' recipes lie one stroke from the fresh grid at the near one).
                int left = (427 - 160) / 2 + (160 - 77) / 2;
                // With integer division left is 133 + 41 = 174 and top is 20 + 24 = 44; a cell is
                // 11 pixels, so cell (r, c) is clicked at its centre, x = 174 + 11c + 5.5 and y =
                // 44 + 11r + 5.5, e.g. (3, 3) at 213.5, 82.5.
                int top = (240 - 200) / 2 + 24;
                // The shift flag is static; the finally below clears it so a failing click cannot
                // leave every later screen test with shift held.
                net.minecraft.client.gui.screens.Screen.shiftDown = true;
                try {
                    // Goes from row 6, column 6 back to row 0, column 0, lowering one cell at a
                    // time until it is no higher than the pattern; cells already at or below the
                    // pattern are not clicked.
                    for (int r = 6; r >= 0; r--) {
                        for (int c = 6; c >= 0; c--) {
                            while (seen.getMetalGrid()[r][c] > pattern[r][c]) {
                                // Button 1 with shift held takes metal off the cell and assertTrue
                                // checks the screen accepted the click; the server tick after it
                                // lets the stroke reach the anvil before the grid is read again.
                                assertTrue(screen.m_6375_(left + c * 11 + 5.5, top + r * 11 + 5.5, 1));
                                start.tick();
                            }
                        }
                    }
                } finally {
                    net.minecraft.client.gui.screens.Screen.shiftDown = false;
                }
            }
            // The pattern was reached by hand strokes alone, with no recipe fill packet, and the
            // ingot was consumed.
            assertTrue(anvil.getInventory().getStackInSlot(0).m_41619_(), "the ingot is used up");
            assertEquals(1, itemsAt(pos, ItemRegistry.MAGIC_INFUSED_BLADE.get()).size());
            start.tick(); // the player's next tick grants the skill learned
            assertNotNull(SpiderCapability.get(smith).getSkillInstance("forgemanship"), "forging taught Forgemanship");
        }

        @Test
        void kilnSlotsTakeOnlyLongBurningFuelAndNothingIntoTheOutput() {
            // Its own position, ten blocks south of the first kiln, so no earlier contents or heat
            // carry over.
            KilnBlockEntity kiln = placeKiln(new BlockPos(100, 64, 110));
            IItemHandler hopper = kiln.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElse(null);
            Item stick = ItemRegistry.MAGIC_INFUSED_BLADE.get();
            // Any item serves; its burn time is set to 100 ticks, under the 1600 ticks the fuel
            // slot asks for.
            ForgeHooks.setBurnTime(stick, 100);
            ItemStack shortFuel = new ItemStack(stick, 3);
            // assertSame checks that a refused insert hands back the very stack passed in, still
            // holding all 3.
            assertSame(shortFuel, hopper.insertItem(1, shortFuel, false), "fuel under 1600 ticks is refused");
            // Even a real, non-simulated insert into the output returns all 3 items.
            assertEquals(3, hopper.insertItem(2, new ItemStack(stick, 3), false).m_41613_(), "the output takes nothing");
            assertTrue(kiln.getInventory().m_8020_(1).m_41619_() && kiln.getInventory().m_8020_(2).m_41619_());
            // An ore with no fuel never lights the kiln nor progresses.
            hopper.insertItem(0, new ItemStack(ItemRegistry.MAGIC_INFUSED_ORE_BLOCK.get(), 1), false);
            // Two ticks give the kiln the chance to light or advance; with ore but no fuel, the
            // data value at index 2 stays 0 and the block stays unlit.
            ticks(2);
            assertEquals(0, kiln.getDataAccess().m_6413_(2));
            assertFalse(start.level.m_8055_(new BlockPos(100, 64, 110)).m_61143_(KilnBlock.LIT));
        }

        @Test
        void recipeSerializersReadDefaultsAndTravelTheNetworkUnchanged() {
            // The ingredient is written as a JSON array and there is no cookingtime key, so both
            // the array form and the default are read.
            KilnRecipe kiln = RecipeRegistry.KILN_SERIALIZER.get().m_6729_(new ResourceLocation("aldeto", "t_defaults"),
                    json("{\"ingredient\":[{\"item\":\"aldeto:magic_infused_ore_block\"}],\"result\":{\"item\":\"aldeto:magic_infused_ingot\",\"count\":2}}"));
            // 200 ticks, the same time the first kiln test waits for the shipped recipe.
            assertEquals(200, kiln.m_43753_(), "no cookingtime: the kiln's default");
            assertEquals(2, kiln.m_8043_(null).m_41613_());
            assertTrue(kiln.m_7527_().get(0).test(new ItemStack(ItemRegistry.MAGIC_INFUSED_ORE_BLOCK.get())));

            // The default grid with one corner cell, [0][6], set to 3, so a row and column swap in
            // the network codec would show up as the 3 landing at [6][0].
            int[][] pattern = defaultGrid();
            pattern[0][6] = 3;
            ForgingRecipe forging = addForgingRecipe("t_wire", 300, pattern, "aldeto:magic_infused_hoe_head");
            // Written to and read back from the same unpooled buffer; a field missing on either
            // side would shift the fields after it and break the assertions below.
            io.netty.buffer.ByteBuf raw = io.netty.buffer.Unpooled.buffer();
            net.minecraft.network.FriendlyByteBuf buf = new net.minecraft.network.FriendlyByteBuf(raw);
            ForgingRecipe.Serializer.INSTANCE.m_6178_(buf, forging);
            ForgingRecipe back = ForgingRecipe.Serializer.INSTANCE.m_8005_(forging.m_6423_(), buf);
            assertEquals(300, back.getMinTemp());
            assertEquals(3, back.getPattern()[0][6]);
            assertEquals(5, back.getPattern()[4][4]);
            assertSame(ItemRegistry.MAGIC_INFUSED_HOE_HEAD.get(), back.m_8043_(null).m_41720_());
            // The same pattern again, but the JSON has no min_temp key.
            assertEquals(600, ForgingRecipe.Serializer.INSTANCE.m_6729_(new ResourceLocation("aldeto", "t_min"),
                    withPattern(json("{\"ingredient\":{\"item\":\"aldeto:magic_infused_ingot\"},\"result\":{\"item\":\"aldeto:magic_infused_blade\"}}"), pattern)).getMinTemp(),
                    "min_temp defaults to 600");
        }

        @Test
        void gridCellPacketForgesOnlyAHotEnoughIngot() {
            // The recipe added here differs from a fresh grid only at [2][2], 4 instead of 5, so a
            // single cell packet completes its pattern.
            ServerPlayer smith = newPlayer("Smith2");
            int[][] pattern = defaultGrid();
            pattern[2][2] = 4;
            addForgingRecipe("t_axe_head", 700, pattern, "aldeto:magic_infused_axe_head");
            BlockPos pos = new BlockPos(108, 64, 100);
            ForgingAnvilBlockEntity anvil = placeAnvil(pos);
            ItemStack cold = new ItemStack(ItemRegistry.MAGIC_INFUSED_INGOT.get());
            // 50 degrees under the recipe's minimum of 700.
            cold.m_41784_().m_128405_("Temperature", 650);
            smith.m_21008_(InteractionHand.MAIN_HAND, cold);
            useBlock(smith, pos);

            net.minecraftforge.network.simple.SimpleChannel.setLocalPlayer(() -> smith);
            // Sets cell (2, 2) to 4; the grid changes, but the ingot is too cold to forge.
            NetworkManager.INSTANCE.sendToServer(new UpdateForgingGridPacket(pos, 2, 2, 4));
            start.tick();
            assertEquals(4, anvil.getMetalGrid()[2][2], "the cell is set");
            assertFalse(anvil.getInventory().getStackInSlot(0).m_41619_(), "650 degrees is under the recipe's 700");
            assertTrue(itemsAt(pos, ItemRegistry.MAGIC_INFUSED_AXE_HEAD.get()).isEmpty());

            // Heats the ingot already in slot 0 to exactly 700 in place; forging after this shows
            // the minimum temperature is inclusive.
            anvil.getInventory().getStackInSlot(0).m_41784_().m_128405_("Temperature", 700);
            // The cell already holds 4, so sending the same value again changes no cell and only
            // runs the check again at the new temperature.
            NetworkManager.INSTANCE.sendToServer(new UpdateForgingGridPacket(pos, 2, 2, 4));
            start.tick();
            assertEquals(1, itemsAt(pos, ItemRegistry.MAGIC_INFUSED_AXE_HEAD.get()).size());
            // The centre cell is checked because the fresh grid held 5 there; 0 shows the whole
            // grid was cleared, not only the cell that was set.
            assertEquals(0, anvil.getMetalGrid()[3][3], "the grid is cleared after forging");
        }

        // A hopper stacked the ingots: after a forging, the next ingot lays a fresh grid.
        @Test
        void forgingFromAStackLaysAFreshGridForTheNextIngot() {
            // Its own player and its own anvil position, so the drop count below is not mixed with
            // the other tests' axe heads.
            ServerPlayer smith = newPlayer("Smith5");
            int[][] pattern = defaultGrid();
            // One cell off the default grid like the axe-head test, but at [2][3] instead of
            // [2][2], so the two recipes with the same result item have different patterns.
            pattern[2][3] = 4;
            addForgingRecipe("t_pick_head", 600, pattern, "aldeto:magic_infused_axe_head");
            BlockPos pos = new BlockPos(124, 64, 100);
            ForgingAnvilBlockEntity anvil = placeAnvil(pos);
            // Two ingots in one stack, both at 1000 degrees.
            ItemStack hot = new ItemStack(ItemRegistry.MAGIC_INFUSED_INGOT.get(), 2);
            hot.m_41784_().m_128405_("Temperature", 1000);
            smith.m_21008_(InteractionHand.MAIN_HAND, hot);
            useBlock(smith, pos);
            // useBlock moved one ingot in, and this insert adds the rest of the hand stack to slot
            // 0, leaving two stacked ingots there as a hopper would.
            anvil.getInventory().insertItem(0, smith.m_21205_(), false);

            net.minecraftforge.network.simple.SimpleChannel.setLocalPlayer(() -> smith);
            NetworkManager.INSTANCE.sendToServer(new UpdateForgingGridPacket(pos, 2, 3, 4));
            start.tick();
            assertEquals(1, itemsAt(pos, ItemRegistry.MAGIC_INFUSED_AXE_HEAD.get()).size());
            // One of the two ingots was used; the other stays in slot 0 and lays the next grid.
            assertEquals(1, anvil.getInventory().getStackInSlot(0).m_41613_());
            assertEquals(5, anvil.getMetalGrid()[3][3], "the next ingot lays the default 3x3 of 5");
        }

        @Test
        void jeiPluginRegistersBothCategoriesTheirRecipesAndCatalysts() {
            // JEI looks for this annotation on the class, so a plugin without it would never be
            // loaded.
            assertTrue(AldetoJeiPlugin.class.isAnnotationPresent(JeiPlugin.class), "JEI finds the plugin by its annotation");
            KilnRecipe kilnRecipe = loaded(KilnRecipe.TYPE, "magic_infused_ingot_from_kiln");
            ForgingRecipe forgingRecipe = loaded(RecipeRegistry.FORGING_TYPE.get(), "forging_sword_head");
            AldetoJeiPlugin plugin = new AldetoJeiPlugin();

            List<IRecipeCategory<?>> categories = new ArrayList<>();
            // Collects whatever categories the plugin adds; the helpers hand out a GUI helper
            // whose single lookup returns null for every item, which is all the category
            // constructors get here.
            plugin.registerCategories(new IRecipeCategoryRegistration() {
                public void addRecipeCategories(IRecipeCategory<?>... added) { categories.addAll(List.of(added)); }
                public IJeiHelpers getJeiHelpers() {
                    IGuiHelper gui = itemLike -> null;
                    return () -> gui;
                }
            });
            // The order matters: the kiln category first, then forging.
            assertEquals(List.of(AldetoJeiPlugin.KILN, AldetoJeiPlugin.FORGING), categories.stream().map(IRecipeCategory::getRecipeType).toList());

            java.util.Map<RecipeType<?>, List<?>> recipes = new java.util.HashMap<>();
            // A fresh client level is set while the recipes register and the previous level is put
            // back in finally, so later tests keep the level they had.
            Minecraft mc = Minecraft.m_91087_();
            ClientLevel before = mc.f_91073_;
            mc.f_91073_ = new ClientLevel(Level.f_46428_);
            try {
                plugin.registerRecipes(new IRecipeRegistration() {
                    public <T> void addRecipes(RecipeType<T> type, List<T> list) { recipes.put(type, list); }
                });
            } finally {
                mc.f_91073_ = before;
            }
            assertTrue(recipes.get(AldetoJeiPlugin.KILN).contains(kilnRecipe));
            assertTrue(recipes.get(AldetoJeiPlugin.FORGING).contains(forgingRecipe));
            // Each category gets only its own recipes; the forging recipe is not listed under the
            // kiln.
            assertFalse(recipes.get(AldetoJeiPlugin.KILN).contains(forgingRecipe));

            java.util.Map<Item, RecipeType<?>> catalysts = new java.util.HashMap<>();
            // Keeps only the first recipe type passed for each catalyst item, which is enough
            // because each block here is expected for one category.
            plugin.registerRecipeCatalysts((IRecipeCatalystRegistration) (stack, types) -> catalysts.put(stack.m_41720_(), types[0]));
            assertEquals(AldetoJeiPlugin.KILN, catalysts.get(ItemRegistry.KILN.get()));
            assertEquals(AldetoJeiPlugin.FORGING, catalysts.get(ItemRegistry.FORGING_ANVIL.get()));
        }
    }

    /**
     * The client of a single-player game, as the host holds it: its game directory, the integrated server (whose
     * world names the stores), the client level and the local player in it: the server player's profile and id,
     * so the data the server syncs lands on it.
     */
    static final class Client implements AutoCloseable {
        /**
         * Captured when the Client is built, so close restores whichever instance was current
         * before, even another Client's.
         */
        final Minecraft before = Minecraft.m_91087_();
        final Minecraft mc;
        final LocalPlayer player;

        Client(ServerPlayer self, java.nio.file.Path gameDir) {
            // The integrated server carries the running server's world data, whose world name the
            // client-side stores file under, as the waypoint and notes paths in the tests show.
            IntegratedServer integrated = new IntegratedServer();
            integrated.setWorldData(start.server.m_129910_());
            // Answers the single-player server query with that integrated server, so the client
            // behaves as the host of a local world.
            mc = new Minecraft() {
                @Override
                public IntegratedServer m_91092_() { return integrated; }
            };
            // The test's temporary directory, so waypoint, chunk and screenshot files land there
            // and are discarded after the test.
            mc.f_91069_ = gameDir.toFile();
            mc.f_91073_ = new ClientLevel(Level.f_46428_);
            // Built from the server player's profile and given its entity id, so data the server
            // syncs for that player lands on this client player.
            player = new LocalPlayer(mc, mc.f_91073_, self.m_36316_(), null, null);
            player.setId(self.m_19879_());
            // Added to the client level and set as the local player, the pair client-side code
            // reads the player and its world from.
            mc.f_91073_.m_7967_(player);
            mc.f_91074_ = player;
            // From here until close, Minecraft's current instance is this one.
            Minecraft.setInstance(mc);
        }

        /**
         * Posts the start and then the end phase of a client tick on the Forge bus; the
         * visited-chunk test relies on this to record the chunk the client player stands in.
         */
        void tick() {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }

        @Override
        public void close() {
            // Puts the instance captured at construction back, undoing the setInstance call in the
            // constructor.
            Minecraft.setInstance(before);
        }
    }

    // ---------------------------------------------------------------- map, waypoints, visited chunks
    @Nested
    class MapAndWaypoints {
        @Test
        void waypointsAreCappedByRecordSavedPerWorldAndReloaded(@TempDir java.nio.file.Path dir) throws Exception {
            // The mapper's skills are given to the client player, because the waypoint checks
            // below read the client's copy.
            ServerPlayer mapper = newPlayer("Mapper");
            try (Client client = new Client(mapper, dir)) {
                SpiderCapability.get(client.player).addSkill("record");
                // Loads this world's and this player's list first; it starts empty because the
                // temporary directory holds no file yet.
                assertTrue(WaypointManager.getWaypoints().isEmpty());
                assertTrue(WaypointManager.addWaypoint("Home", 0, 64, 0, 14));
                assertFalse(WaypointManager.addWaypoint("HOME", 5, 64, 5, 1), "names clash case-insensitively");
                assertTrue(WaypointManager.addWaypoint("Nest", 30, 70, -40, 2));
                assertTrue(WaypointManager.addWaypoint("Cave", -100, 20, 8, 3));
                // Home, Nest and Cave fill the three allowed at record level 1, so a fourth is
                // refused.
                assertFalse(WaypointManager.addWaypoint("Lake", 1, 1, 1, 4), "record level 1 keeps 3 waypoints");
                // (25, 70, -35) is about 7 blocks from Nest at (30, 70, -40), against about 43
                // from Home at the origin and far more from Cave at (-100, 20, 8).
                assertEquals("Nest", WaypointManager.getNearest(25, 70, -35).name);

                // Removal ignores case, so "home" removes "Home"; a second removal finds nothing
                // and returns false.
                assertTrue(WaypointManager.removeWaypoint("home"));
                assertFalse(WaypointManager.removeWaypoint("home"));
                // Disconnecting saves the list; the list read next has to match the file, in the
                // order the waypoints were added.
                WaypointManager.onDisconnect();
                List<WaypointManager.WaypointEntry> reloaded = WaypointManager.getWaypoints();
                assertEquals(List.of("Nest", "Cave"), reloaded.stream().map(w -> w.name).toList());
                assertEquals("minecraft:overworld", reloaded.get(0).dimension);
                // The path joins the world name, the dimension with its colon written as an
                // underscore, and the player's UUID.
                java.io.File saved = dir.resolve("aldeto_data/waypoints/world/minecraft_overworld/" + client.player.m_20148_() + ".json").toFile();
                assertTrue(saved.isFile(), "saved under the world, the dimension and the player");

                SpiderCapability.get(client.player).addSkill("wisdom");
                // With Nest and Cave still listed, W0 to W7 bring the count to 10, so W8 would be
                // the eleventh.
                for (int i = 0; i < 8; i++) assertTrue(WaypointManager.addWaypoint("W" + i, i, 64, i, 0));
                assertFalse(WaypointManager.addWaypoint("W8", 8, 64, 8, 0), "wisdom counts as record level 10");
                WaypointManager.onDisconnect();

                // The full map key opens the full map screen (the minimap's manager is on the client's bus).
                MinimapManager.getInstance().openFullMap();
                assertTrue(client.mc.f_91080_ instanceof FullMapScreen);
            }
        }

        @Test
        void waypointsNeedTheRecordSkill(@TempDir java.nio.file.Path dir) {
            // A fresh player with no skills, so the first add is refused for lack of record.
            ServerPlayer mapper = newPlayer("Mapper2");
            try (Client client = new Client(mapper, dir)) {
                // Loads this player's list before any add is attempted.
                WaypointManager.getWaypoints();
                assertFalse(WaypointManager.addWaypoint("Home", 0, 64, 0, 14));
                SpiderCapability.get(client.player).addSkill("record");
                // The skill is present but disabled, so the refusal below comes from the enabled
                // flag rather than from a missing skill.
                SpiderCapability.get(client.player).getSkillInstance("record").setEnabled(false);
                assertFalse(WaypointManager.addWaypoint("Home", 0, 64, 0, 14), "a disabled record gives no waypoints");
                // Saves while this Client is still current, so the file goes under its directory
                // and player.
                WaypointManager.onDisconnect();
            }
        }

        @Test
        void visitedChunksAreRecordedOnBothSidesAndAMismatchResetsThemOnLogin(@TempDir java.nio.file.Path dir) {
            // Its own player, so the server record checked below holds only this walker's chunks.
            ServerPlayer walker = newPlayer("Walker");
            try (Client client = new Client(walker, dir)) {
                VisitedChunkTracker tracker = VisitedChunkTracker.getInstance();
                // The dimension key the server names for the walker; the server record and the
                // client file are both looked up under it.
                String dimKey = PlayerTickManager.getDimensionKey(walker);
                VisitedChunkHashData record = VisitedChunkHashData.get(start.server);
                // Walking: the server records each chunk entered on its tick, the client on its own tick.
                for (double[] at : new double[][]{{8, 8}, {40, 8}, {-20, -30}}) {
                    // The server player and the client player are moved to the same spot before
                    // their ticks, so both sides record the same chunk.
                    walker.m_6034_(at[0], 64, at[1]);
                    client.player.m_6034_(at[0], 64, at[1]);
                    start.tick();
                    client.tick();
                }
                assertTrue(record.isVisited(walker.m_20148_(), dimKey, 40, 8));
                assertTrue(record.isVisited(walker.m_20148_(), dimKey, -20, -30));
                assertTrue(tracker.isVisited(-20, -30) && tracker.isVisited(8, 8));
                // (100, 100) was never walked, so it is not recorded.
                assertFalse(tracker.isVisited(100, 100));
                // Writes the client's chunks to the file for this world and dimension, which the
                // next login compares against the server.
                tracker.saveVisitedChunks();
                java.io.File file = tracker.getStorageFile(dimKey);
                assertTrue(file.isFile(), "the client keeps its chunks under the world and dimension the server names");

                // Logging in again: the server names the dimension, the client sends its hash, they agree.
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(walker));
                // With both sides in agreement, the login leaves the server's record and the
                // client's chunks as they were.
                assertTrue(record.isVisited(walker.m_20148_(), dimKey, 8, 8));
                // Three chunks, because the walked points (8, 8), (40, 8) and (-20, -30) lie in
                // chunks (0, 0), (2, 0) and (-2, -2).
                assertEquals(3, tracker.getVisitedChunkCount());

                // The client's file holds a chunk the server never saw: the check fails, both sides reset.
                tracker.markVisited(500, 500);
                // Saving the extra chunk makes the client's file differ from the server's record,
                // which the next login detects.
                tracker.saveVisitedChunks();
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(walker));
                assertFalse(record.isVisited(walker.m_20148_(), dimKey, 8, 8), "the server dropped its record");
                assertEquals(0, tracker.getVisitedChunkCount());
                assertFalse(file.exists(), "the client's file is deleted");
                // The tracker is a single shared instance, so its chunks are cleared before the
                // next test uses it.
                tracker.cleanup();
            }
        }

        // On a dedicated server the client keeps its chunks under the key the server names, so after logging out
        // and in again both sides still agree and the server keeps its record (long-distance teleport needs it).
        @Test
        void aDedicatedServersClientKeepsItsChunksUnderTheServersKey(@TempDir java.nio.file.Path dir) {
            // Its own player, so the server record read below holds only this walker's chunks.
            ServerPlayer walker = newPlayer("FarWalker");
            try (Client client = new Client(walker, dir)) {
                // A Minecraft that reports a multiplayer server entry, sharing the Client's
                // directory, level and player, so the client behaves as one connected to a
                // dedicated server.
                Minecraft remote = new Minecraft() {
                    @Override
                    public ServerData m_91089_() { return new ServerData("Server", "play.example.net:25565"); }
                };
                remote.f_91069_ = client.mc.f_91069_;
                remote.f_91073_ = client.mc.f_91073_;
                remote.f_91074_ = client.player;
                // Replaces the Client's instance until close, which restores the instance saved
                // before the Client was built, so this one does not outlive the test.
                Minecraft.setInstance(remote);
                // Empties the tracker so the first login starts with nothing on the client.
                VisitedChunkTracker.getInstance().cleanup();
                String dimKey = PlayerTickManager.getDimensionKey(walker);
                VisitedChunkHashData record = VisitedChunkHashData.get(start.server);
                // The first login finds nothing on the client: both sides start empty.
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(walker));
                // x 8008 and 8040 lie in chunks 500 and 502, two distinct chunks, which is the
                // count asserted after the second login.
                for (double[] at : new double[][]{{8008, 8}, {8040, 8}}) {
                    walker.m_6034_(at[0], 64, at[1]);
                    client.player.m_6034_(at[0], 64, at[1]);
                    start.tick();
                    client.tick();
                }
                // Clears the client's memory, so after the next login its chunks can only have
                // come from the file stored under the server's key.
                VisitedChunkTracker.getInstance().cleanup();
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(walker));
                assertTrue(record.isVisited(walker.m_20148_(), dimKey, 8040, 8), "the server kept its record");
                assertEquals(2, VisitedChunkTracker.getInstance().getVisitedChunkCount());
                VisitedChunkTracker.getInstance().cleanup();
            }
        }

        // A dimension change that lands the client in the same chunk coordinates records that chunk, as the server does.
        @Test
        void aDimensionChangeRecordsTheChunkArrivedIn(@TempDir java.nio.file.Path dir) {
            // Its own player, changing dimension without any server tick.
            ServerPlayer walker = newPlayer("Traveller");
            try (Client client = new Client(walker, dir)) {
                // Empties the shared tracker, so only the chunk recorded here counts.
                VisitedChunkTracker.getInstance().cleanup();
                client.player.m_6034_(8, 64, 8);
                // The first tick records (8, 8) in the starting level.
                client.tick();
                // A new client level for the other dimension while the player stays at x 8, z 8;
                // the next tick sees the change of level in the same chunk coordinates.
                client.mc.f_91073_ = new ClientLevel(Level.f_46429_);
                client.tick();
                assertTrue(VisitedChunkTracker.getInstance().isVisited(8, 8), "the nether chunk the client arrived in");
                VisitedChunkTracker.getInstance().cleanup();
            }
        }

        // A waypoint file that cannot be read is not overwritten when a waypoint is added.
        @Test
        void anUnreadableWaypointFileIsKept(@TempDir java.nio.file.Path dir) throws Exception {
            // Its own player, so the file below belongs to this test alone.
            ServerPlayer mapper = newPlayer("Mapper3");
            try (Client client = new Client(mapper, dir)) {
                SpiderCapability.get(client.player).addSkill("record");
                java.nio.file.Path saved = dir.resolve("aldeto_data/waypoints/world/minecraft_overworld/" + client.player.m_20148_() + ".json");
                java.nio.file.Files.createDirectories(saved.getParent());
                // Truncated JSON: the array and its object are left open after "x", so parsing the
                // file fails.
                java.nio.file.Files.writeString(saved, "[{\"name\": \"Home\", \"x\": 1");
                // Loads, and fails on, the damaged file before anything is added.
                WaypointManager.getWaypoints();
                // The add still succeeds for the list in memory.
                assertTrue(WaypointManager.addWaypoint("Nest", 30, 70, -40, 2));
                WaypointManager.onDisconnect();
                // Byte for byte the same text after disconnect, so saving did not replace the
                // damaged file.
                assertEquals("[{\"name\": \"Home\", \"x\": 1", java.nio.file.Files.readString(saved));
            }
        }
    }

    /**
     * Puts the stack in the main hand, uses its item in the server level and returns only the
     * interaction result from what the use returns.
     */
    static InteractionResult use(ServerPlayer player, ItemStack stack) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        return stack.m_41720_().m_7203_(start.level, player, InteractionHand.MAIN_HAND).m_19089_();
    }

    static boolean told(ServerPlayer player, String text) {
        // Looks through every message the player has received so far, so a message from an earlier
        // call also counts; callers use texts only one step could produce.
        return player.getReceivedMessages().stream().anyMatch(m -> m.getString().contains(text));
    }

    // ---------------------------------------------------------------- items in use
    @Nested
    class ItemsInUse {
        // An equipped sword's attribute modifiers join the player's attack, so the hit carries the sword's damage
        // as StatManager computes it (its weapon attack, diminished by the wielder's attack stat, in tenths).
        @Test
        void aPlayerWithAnEquippedSwordHitsForTheSwordsDamage() {
            // Its own player, so the stats and race set here touch no other test.
            ServerPlayer player = newPlayer("Swordsman");
            net.minecraftforge.network.simple.SimpleChannel.setLocalPlayer(() -> player);
            NetworkManager.INSTANCE.sendToServer(new com.aldeto.mod.network.SelectRacePacket("small_lesser_taratect"));
            // The attack stat is set before the tick, so the hits below see it already applied.
            SpiderCapability.get(player).setAttack(3000);
            start.tick();
            net.minecraft.world.entity.monster.Zombie target = net.minecraft.world.entity.EntityType.f_20501_.m_20615_(start.level);
            // Raised to 100000 so the target outlasts every swing of both measurements and the
            // second one is not cut short by its death.
            target.m_21051_(Attributes.f_22276_).m_22100_(100000);
            target.m_21153_(100000);
            start.level.m_7967_(target);
            try {
                // Measured first, with the main hand still empty, as the baseline the sword's
                // damage adds to.
                float bare = landedHit(player, target);
                player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.FENRIR_BROADSWORD.get()));
                // within the hand's own 1.0, which one copy of StatManager counts as the weapon's
                assertEquals(bare + com.aldeto.mod.core.logic.StatManager.getWeaponAttack(player) / 10f, landedHit(player, target), 1.01f);
            } finally {
                // Discarded in finally so a failed assertion still leaves no target standing in
                // the shared level.
                target.m_146870_();
            }
        }

        /** The damage of the player's first attack that lands (the target may dodge by the mod's speed roll). */
        float landedHit(ServerPlayer player, net.minecraft.world.entity.LivingEntity target) {
            // Up to 50 swings, counting only a swing that lowered health; if none lands it returns
            // 0, which the comparison above then rejects.
            for (int swing = 0; swing < 50; swing++) {
                float before = target.m_21223_();
                player.m_5706_(target);
                if (target.m_21223_() < before) {
                    return before - target.m_21223_();
                }
            }
            return 0;
        }

        @Test
        void magicBookSetByCommandTeachesThenDeepensItsSkill() {
            // Height of Occultism is given and enabled first, so learning from the first book
            // cannot fail.
            ServerPlayer reader = newPlayer("Reader");
            PlayerSpiderData data = SpiderCapability.get(reader);
            data.addSkill("height_of_occultism");
            data.getSkillInstance("height_of_occultism").setEnabled(true);
            ItemStack first = new ItemStack(ItemRegistry.MAGIC_BOOK.get());
            ItemStack second = new ItemStack(ItemRegistry.MAGIC_BOOK.get());
            ItemStack third = new ItemStack(ItemRegistry.MAGIC_BOOK.get());
            // The command sets the book held in the main hand, so each book is put in hand before
            // the command runs.
            for (ItemStack book : List.of(third, second, first)) {
                reader.m_21008_(InteractionHand.MAIN_HAND, book);
                start.run(reader, "/magicbook set recovery_magic");
            }
            assertEquals("recovery_magic", first.m_41783_().m_128461_("skill"));
            assertEquals("Recovery Magic Book", first.m_41786_().getString());

            // The first book teaches the skill.
            use(reader, first);
            assertTrue(data.hasSkill("recovery_magic"), "Height of Occultism makes learning certain");
            assertTrue(first.m_41619_(), "the book is used up");
            // Read before the second book, so the comparison below can show the skill deepened.
            int exp = data.getSkillInstance("recovery_magic").getExperience();
            start.tick();
            start.tick();
            use(reader, second);
            // The gain may show as more experience or as a higher level, so either passes.
            assertTrue(data.getSkillInstance("recovery_magic").getExperience() > exp || data.getSkillInstance("recovery_magic").getLevel() > 1,
                    "a known skill's book deepens it");
            assertTrue(second.m_41619_());
            // Used right after the second book, the third is refused and keeps its count of 1.
            assertEquals(InteractionResult.FAIL, use(reader, third), "deepening leaves a short cooldown");
            assertEquals(1, third.m_41613_());
            assertTrue(told(reader, "Magic book is on cooldown"));
        }

        @Test
        void magicBookCommandRefusesANonMagicSkillAndAnUnsetBookDoesNothing() {
            // A plain player with no skills, so the refusals below come from the book alone.
            ServerPlayer reader = newPlayer("Reader2");
            ItemStack book = new ItemStack(ItemRegistry.MAGIC_BOOK.get());
            reader.m_21008_(InteractionHand.MAIN_HAND, book);
            // Wisdom is refused by the command, so the book gets no skill tag.
            start.run(reader, "/magicbook set wisdom");
            assertFalse(book.m_41782_() && book.m_41783_().m_128441_("skill"));
            // PASS rather than FAIL: a book with no skill lets the use go on without acting.
            assertEquals(InteractionResult.PASS, use(reader, book));
            assertFalse(reader.m_36335_().m_41519_(ItemRegistry.MAGIC_BOOK.get()), "no cooldown for an unset book");
        }

        @Test
        void skillAndTitleItemsGrantOnceAndAreUsedUp() {
            ServerPlayer learner = newPlayer("Learner");
            PlayerSpiderData data = SpiderCapability.get(learner);
            // The items are built directly with their ids rather than taken from the registry; a
            // stack of 2 shows that one is consumed per grant.
            ItemStack scroll = new ItemStack(new SkillItem("magic_mass", new Item.Properties()), 2);
            use(learner, scroll);
            assertTrue(data.hasSkill("magic_mass"));
            assertEquals(1, scroll.m_41613_());
            // The skill is already known, so this second use grants nothing and consumes nothing.
            use(learner, scroll);
            assertEquals(1, scroll.m_41613_(), "an already known skill keeps the item");
            assertTrue(told(learner, "You already have the skill: magic_mass"));

            ItemStack medal = new ItemStack(new TitleItem("Hero", new Item.Properties()));
            // Whether the title can be gained is read first, so the assertions hold either way:
            // the medal is used up only if the title was gained.
            boolean could = data.canAcquireTitle("Hero");
            use(learner, medal);
            assertEquals(could, data.hasTitle("Hero"));
            assertEquals(could ? 0 : 1, medal.m_41613_(), "used up only when the title is gained");
        }

        @Test
        void forgingRecipeItemsUnlockRecipesUpToTheForgemanshipSlots() {
            // A player with no skills, so the first use shows the recipe item needs Forgemanship.
            ServerPlayer smith = newPlayer("Smith3");
            PlayerSpiderData data = SpiderCapability.get(smith);
            ItemStack blade = new ItemStack(ItemRegistry.FORGING_RECIPE.get());
            ForgingRecipeItem.setRecipeId(blade, "aldeto:test_blade");
            // Without Forgemanship the item does nothing.
            use(smith, blade);
            assertFalse(data.isForgemanshipRecipeUnlocked("aldeto:test_blade"), "without Forgemanship nothing is learnt");

            data.addSkill("forgemanship", 2);
            use(smith, blade);
            assertTrue(data.isForgemanshipRecipeUnlocked("aldeto:test_blade"));
            ItemStack axe = new ItemStack(ItemRegistry.FORGING_RECIPE.get());
            // A second recipe id: level 2's single slot is already taken by the blade, so this one
            // is not unlocked.
            ForgingRecipeItem.setRecipeId(axe, "aldeto:t_axe_head");
            use(smith, axe);
            assertFalse(data.isForgemanshipRecipeUnlocked("aldeto:t_axe_head"), "level 2 holds one recipe");
        }

        @Test
        void heroSwordStrikesOnceAndOnlyForAHero() {
            // Two players in the shared server; only the hero uses the sword, and the bystander's
            // health shows whether it struck.
            ServerPlayer hero = newPlayer("Hero");
            ServerPlayer bystander = newPlayer("Bystander");
            // The bystander stands 10 blocks east of the hero, well within the 30-block reach.
            hero.m_6034_(1000, 64, 1000);
            bystander.m_6034_(1010, 64, 1000);
            hero.m_20260_(true);
            ItemStack sword = new ItemStack(ItemRegistry.HERO_SWORD.get());
            float health = bystander.m_21223_();
            use(hero, sword);
            assertTrue(told(hero, "Only a Hero can wield this power."));
            // The refusal leaves the sword's single use unspent.
            assertFalse(HeroSwordItem.isAbilityUsed(sword));
            assertEquals(health, bystander.m_21223_());

            SpiderCapability.get(hero).addTitle("Hero");
            use(hero, sword);
            assertTrue(HeroSwordItem.isAbilityUsed(sword));
            assertTrue(bystander.m_21223_() < health, "everyone within 30 blocks is struck");
            use(hero, sword);
            assertTrue(told(hero, "already been used"));
        }

        @Test
        void armourModifiersApplyOnlyInTheirOwnSlot() {
            // Reads the first modifier for each attribute; any further modifier of the same
            // attribute goes unchecked.
            Item chest = ItemRegistry.MAGIC_INFUSED_CHESTPLATE.get();
            var mods = chest.m_7167_(EquipmentSlot.CHEST);
            assertEquals(26.0, mods.get(Attributes.f_22284_).iterator().next().m_22218_());
            assertEquals(0.1, mods.get(Attributes.f_22278_).iterator().next().m_22218_(), 1e-6);
            // For a slot that is not its own, the chestplate reports no modifiers at all.
            assertTrue(chest.m_7167_(EquipmentSlot.HEAD).isEmpty());
            assertTrue(ItemRegistry.ACADEMY_UNIFORM_BOOTS.get().m_7167_(EquipmentSlot.FEET).get(Attributes.f_22278_).isEmpty(),
                    "no knockback resistance entry when it is 0");
        }

        @Test
        void debugStickCyclesThroughAMobsSkillsAndForcesTheSelectedOne() throws Exception {
            ServerPlayer dev = newPlayer("Dev");
            // Created but never added to the level.
            Anogratch mob = MobRegistry.ANOGRATCH.get().m_20615_(start.level);
            // Skills as "/aldeto skill set" gives them to a mob (the mob stays out of the level: the host applies no
            // mixins, and MixinMob defines the subordinate data the leadership tick reads from every mob).
            mob.setMobSkill("poison_fang", 3);
            mob.setMobSkill("spider_thread", 3);
            mob.setEvolutionId("aldeto:anogratch");
            GenericMasterSkillGoal goal = GenericMasterSkillGoal.getGoal(mob.m_19879_());
            assertNotNull(goal, "the mob's master skill goal is registered under its id");
            // The server's data load hands the mob skill configs (data/aldeto/mob_skills/*.json) to the loader; the
            // goal reads its mob's config when the goal selector first asks it to run.
            AddReloadListenerEvent reload = new AddReloadListenerEvent();
            // Posting the event collects every reload listener; only the MobSkillLoader among them
            // is given the files.
            MinecraftForge.EVENT_BUS.post(reload);
            for (Object listener : reload.getListeners()) {
                if (listener instanceof MobSkillLoader loader) {
                    // A mutable copy of the shipped mob_skills files, so the anogratch entry can
                    // be put in.
                    java.util.Map<ResourceLocation, com.google.gson.JsonElement> files = new java.util.HashMap<>(Start.dataFiles("mob_skills"));
                    files.put(new ResourceLocation("aldeto", "anogratch"),
                            json("{\"global_cooldown\":20,\"skills\":[{\"skill_id\":\"poison_fang\"},{\"skill_id\":\"spider_thread\"}]}"));
                    loader.reload(files, null, null); // the mod's own files with this world's one for the anogratch
                }
            }
            // The result is not checked; the call is made so the goal reads the mob's config.
            goal.m_8036_();
            ItemStack stick = new ItemStack(ItemRegistry.DEBUG_COMMANDER_STICK.get());
            dev.m_21008_(InteractionHand.MAIN_HAND, stick);
            dev.m_20260_(true);
            // Used on the mob directly, with the dev player as user.
            stick.m_41720_().m_6880_(stick, dev, mob, InteractionHand.MAIN_HAND);
            String first = DebugCommanderStickItem.getSelectedSkillId(dev);
            assertFalse(first.isEmpty(), "shift-use selects the first skill");
            assertTrue(told(dev, "Selected: "));
            // Standing again, the same use forces the selected skill on the mob's goal.
            dev.m_20260_(false);
            stick.m_41720_().m_6880_(stick, dev, mob, InteractionHand.MAIN_HAND);
            assertTrue(goal.isDebugForced());
            assertEquals(first, goal.getDebugForcedSkillId());
            assertEquals(Integer.valueOf(mob.m_19879_()), DebugCommanderStickItem.getLastTargetedEntityId(dev));
        }

        @Test
        void kumoStatueItemPlacesTheStatueFacingThePlayer() {
            // Yaw 0 faces south, so a statue that faces the player must face north.
            ServerPlayer builder = newPlayer("Builder");
            builder.m_146922_(0f); // looking south
            ItemStack statue = new ItemStack(ItemRegistry.KUMO_STATUE.get(), 2);
            builder.m_21008_(InteractionHand.MAIN_HAND, statue);
            BlockPos pos = new BlockPos(120, 64, 100);
            InteractionResult result = statue.m_41720_().m_6225_(new UseOnContext(start.level, builder, InteractionHand.MAIN_HAND, statue,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
            // The statue's use reports CONSUME when it places.
            assertEquals(InteractionResult.CONSUME, result);
            BlockState placed = start.level.m_8055_(pos);
            assertSame(BlockRegistry.KUMO_STATUE.get(), placed.m_60734_());
            assertEquals(Direction.NORTH, placed.m_61143_(KumoStatueBlock.FACING), "it faces the player");
            assertTrue(start.level.m_7702_(pos) instanceof KumoStatueBlockEntity);
            // One of the two statues was used up.
            assertEquals(1, statue.m_41613_());
        }

        @Test
        void theTraitScreenAppliesTheRowWhoseBottomEdgeIsClicked(@TempDir java.nio.file.Path dir) {
            // Another player named Smith joins the shared server; this test only uses its own
            // player object, never the name.
            ServerPlayer smith = newPlayer("Smith");
            try (Client client = new Client(smith, dir)) {
                smith.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.FENRIR_BROADSWORD.get()));
                // Mode 3 of wondrous_weapon_creation, used with the broadsword in hand, is
                // expected to open the trait screen on the client.
                useSkill(smith, "wondrous_weapon_creation", 3, 0);
                Screen traits = client.mc.f_91080_;
                assertTrue(traits instanceof WondrousWeaponTraitScreen, "screen: " + traits);
                // The first row, Divine Protection, is drawn from listY + 3 and highlighted down to listY + 24.
                int listY = (traits.f_96544_ - 220) / 2 + 58;
                // Button 0 at the horizontal centre; with a height of 240, listY is 10 + 58 = 68,
                // so the click lands at 92, on the first row's last highlighted line.
                traits.m_6375_(traits.f_96543_ / 2.0, listY + 24, 0);
                // The tick lets the chosen trait reach the server, which then sends the
                // confirmation message.
                start.tick();
                assertTrue(smith.getReceivedMessages().stream().anyMatch(m -> m.getString().contains("Added trait: Divine Protection")));
            }
        }

        @Test
        void aMagicBookUsedOnABlockIsReadOnceThoughTheUsePacketFollows() {
            // Height of Occultism is enabled so the single read below certainly teaches the skill.
            ServerPlayer reader = newPlayer("Reader3");
            PlayerSpiderData data = SpiderCapability.get(reader);
            data.addSkill("height_of_occultism");
            data.getSkillInstance("height_of_occultism").setEnabled(true);
            ItemStack books = new ItemStack(ItemRegistry.MAGIC_BOOK.get(), 2);
            reader.m_21008_(InteractionHand.MAIN_HAND, books);
            start.run(reader, "/magicbook set recovery_magic");
            BlockPos pos = new BlockPos(120, 64, 104);
            // The block use comes first, in the same order as on the client.
            books.m_41720_().m_6225_(new UseOnContext(start.level, reader, InteractionHand.MAIN_HAND, books,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
            // the client passes on a block and then sends its use packet, in the same tick
            use(reader, books);
            // Learned once, and only one of the two books is consumed between the block use and
            // the hand use.
            assertTrue(data.hasSkill("recovery_magic"));
            assertEquals(1, books.m_41613_(), "one click reads one book");
        }
    }

    /**
     * Uses a skill as the client does: the skill screen assigns it to slot 0, the mode key cycles the slot to the
     * mode, the skill key sends the use packet; then the server ticks.
     */
    static void useSkill(ServerPlayer player, String skillId, int mode, int subMode) {
        // Set before any packet, so every packet below is handled for this player.
        net.minecraftforge.network.simple.SimpleChannel.setLocalPlayer(() -> player);
        PlayerSpiderData data = SpiderCapability.get(player);
        // Adds the skill only when it is missing, so a skill the test gave earlier keeps its
        // level.
        if (!data.hasSkill(skillId)) data.addSkill(skillId);
        // MP and yellow SP are both filled to 500 so no use fails on cost; each maximum is set
        // before its current value, so the current value is never above it.
        data.setMaxMP(500);
        data.setMP(500);
        data.setMaxSPYellow(500);
        data.setSPYellow(500);
        // Assigns the skill to slot 0, the slot the use packet below names.
        NetworkManager.INSTANCE.sendToServer(new SkillActionPacket(SkillActionPacket.ActionType.ASSIGN, skillId, 0, 0));
        // Sends mode changes for slot 0, stopping as soon as its mode index equals mode or after 8
        // packets; with no skill capability the index reads 0, so mode 0 sends none.
        for (int i = 0; i < 8 && SkillCapability.get(player).map(s -> s.getCurrentSkillSet().getSlot(0).getModeIndex()).orElse(0) != mode; i++) {
            NetworkManager.INSTANCE.sendToServer(new ChangeSkillModePacket(0, true));
        }
        // subMode picks within the chosen mode; the tick after it runs the use.
        NetworkManager.INSTANCE.sendToServer(new UseSkillPacket(0, subMode));
        start.tick();
    }

    // ---------------------------------------------------------------- System Access, record book, marks
    @Nested
    class SystemAccessAndMarks {
        @Test
        void wisdomsSystemAccessModeOpensTheScreenOnTheClient(@TempDir java.nio.file.Path dir) {
            // A fresh player whose wisdom is added by useSkill.
            ServerPlayer sage = newPlayer("Sage");
            try (Client client = new Client(sage, dir)) {
                useSkill(sage, "wisdom", 3, 0);
                assertTrue(client.mc.f_91080_ instanceof SystemAccessScreen, "screen: " + client.mc.f_91080_);
            }
        }

        @Test
        void theOtherSkillsOpenTheirScreens(@TempDir java.nio.file.Path dir) {
            ServerPlayer sage = newPlayer("Sage2");
            try (Client client = new Client(sage, dir)) {
                // Each call reassigns slot 0 and cycles it to the new mode, so each screen checked
                // is the one opened last.
                useSkill(sage, "glitched_ruler", 4, 0);
                assertTrue(client.mc.f_91080_ instanceof GlitchedSystemAccessScreen, "glitched: " + client.mc.f_91080_);
                useSkill(sage, "record", 0, 0);
                assertTrue(client.mc.f_91080_ instanceof ScreenshotBookScreen, "record book: " + client.mc.f_91080_);
                useSkill(sage, "wisdom", 2, 1);
                assertTrue(client.mc.f_91080_ instanceof WisdomMarkListScreen, "wisdom marks: " + client.mc.f_91080_);
                useSkill(sage, "diligence", 2, 0);
                assertTrue(client.mc.f_91080_ instanceof SoulMarkListScreen, "soul marks: " + client.mc.f_91080_);
            }
        }

        @Test
        void rightClickingAMarkInTheListsRemovesItOnTheServer(@TempDir java.nio.file.Path dir) {
            ServerPlayer sage = newPlayer("Sage3");
            try (Client client = new Client(sage, dir)) {
                PlayerSpiderData data = SpiderCapability.get(sage);
                UUID target = UUID.randomUUID();
                // Stored as Diligence's Mark Soul and Wisdom's Mark store them, then synced to the client.
                assertTrue(data.addSoulMark(new SoulMarkData(target, "Frog", 0, Level.f_46428_, BlockPos.f_121853_), sage.m_20148_()));
                assertTrue(data.addMark(MarkedEntity.forMob(target, "Frog", 0, Level.f_46428_, BlockPos.f_121853_)));
                // Syncs the server's data to the client, which the list screens draw from.
                SpiderCapability.sync(sage);
                assertEquals(1, SpiderCapability.get(client.player).getSoulMarks().size(), "the client got the marks");
                assertTrue(SoulMarkRegistry.getOwners(target).contains(sage.m_20148_()));

                // Mode 2, submode 0 of diligence opens the soul mark list.
                useSkill(sage, "diligence", 2, 0);
                Screen soulList = client.mc.f_91080_;
                assertTrue(soulList instanceof SoulMarkListScreen);
                // Right-click at the horizontal centre and at y = (height - 230) / 2 + 48, on the
                // first row; with a height of 240 that is 5 + 48 = 53.
                soulList.m_6375_(soulList.f_96543_ / 2.0, (soulList.f_96544_ - 230) / 2 + 43 + 5, 1);
                start.tick();
                assertTrue(data.getSoulMarks().isEmpty());
                // Removing the soul mark also removes the player from the target's owners.
                assertTrue(SoulMarkRegistry.getOwners(target).isEmpty(), "the owner is unregistered");
                assertTrue(data.hasMark(target), "a soul mark removal leaves the wisdom mark");

                useSkill(sage, "wisdom", 2, 1);
                Screen markList = client.mc.f_91080_;
                assertTrue(markList instanceof WisdomMarkListScreen);
                // Right-click on the first row of the wisdom list at y = (height - 240) / 2 + 55;
                // with a height of 240 that is 55.
                markList.m_6375_(markList.f_96543_ / 2.0, (markList.f_96544_ - 240) / 2 + 50 + 5, 1);
                start.tick();
                assertFalse(data.hasMark(target));
                assertTrue(sage.getReceivedMessages().stream().anyMatch(m -> m.getString().contains("Mark removed.")));
            }
        }

        @Test
        void aNotesFileTheRecordBookCannotReadIsLeftAsItWas(@TempDir java.nio.file.Path dir) throws Exception {
            ServerPlayer sage = newPlayer("Sage4");
            try (Client client = new Client(sage, dir)) {
                // A single screenshot gives the book a single page, the one the stored note
                // belongs to.
                java.nio.file.Files.createDirectories(dir.resolve("screenshots"));
                java.nio.file.Files.write(dir.resolve("screenshots/lake.png"), new byte[] {1});
                // The one page's note, saved by an editor in Latin-1, so it is not UTF-8.
                java.nio.file.Path notes = dir.resolve("aldeto_data/screenshots/" + start.server.m_129910_().m_5462_() + "_descriptions.txt");
                java.nio.file.Files.createDirectories(notes.getParent());
                // In Latin-1 the é of Café is the single byte 0xE9, which UTF-8 decoding rejects.
                byte[] saved = "Caf\u00e9 by the lake\n".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
                java.nio.file.Files.write(notes, saved);

                useSkill(sage, "record", 0, 0);
                assertTrue(client.mc.f_91080_ instanceof ScreenshotBookScreen, "record book: " + client.mc.f_91080_);
                // Closing the book; afterwards the file must still hold the exact bytes written
                // above.
                client.mc.m_91152_(null);
                assertArrayEquals(saved, java.nio.file.Files.readAllBytes(notes), "the stored note is kept");
            }
        }

        // A note written beside a screenshot is beside it again when a newer screenshot comes first in the reopened book.
        @Test
        void aNoteStaysWithItsScreenshotWhenANewerOneIsTaken(@TempDir java.nio.file.Path dir) throws Exception {
            // The player is only needed for the Client; nothing is sent to the server.
            try (Client client = new Client(newPlayer("Sage5"), dir)) {
                java.nio.file.Path shots = java.nio.file.Files.createDirectories(dir.resolve("screenshots"));
                // An early modification time, so the forest.png written later is the newer
                // screenshot and comes first.
                java.nio.file.Files.write(shots.resolve("lake.png"), new byte[] {1}).toFile().setLastModified(1_000_000L);
                client.mc.m_91152_(new ScreenshotBookScreen());
                client.mc.f_91080_.m_6375_(1, 1, 0); // the note field, at the top left until a draw places it
                "by the lake".chars().forEach(c -> client.mc.f_91080_.m_5534_((char) c, 0));
                // Closing the book keeps the note typed for the lake page.
                client.mc.m_91152_(null);
                // A newer screenshot written after the first book closed, so it is shown first
                // when the book opens again.
                java.nio.file.Files.write(shots.resolve("forest.png"), new byte[] {1});
                client.mc.m_91152_(new ScreenshotBookScreen());
                client.mc.f_91080_.m_7933_(262, 0, 0); // the next page: the lake, older than the forest
                // The note field is private and read by reflection, so renaming textField in the
                // screen breaks this test.
                java.lang.reflect.Field note = ScreenshotBookScreen.class.getDeclaredField("textField");
                note.setAccessible(true);
                assertEquals("by the lake", ((net.minecraft.client.gui.components.EditBox) note.get(client.mc.f_91080_)).m_94155_());
            }
        }
    }

    /**
     * Writes the pattern's rows in order as nested arrays, so pattern[r][c] becomes the c-th
     * number of the r-th array; for the default grid row 2 becomes [0,0,5,5,5,0,0].
     */
    static JsonObject withPattern(JsonObject json, int[][] pattern) {
        JsonArray rows = new JsonArray();
        for (int[] row : pattern) {
            JsonArray cells = new JsonArray();
            for (int v : row) cells.add(v);
            rows.add(cells);
        }
        // Adds to the same object it was given and returns it, so a call can wrap the json(...)
        // result directly.
        json.add("pattern", rows);
        return json;
    }
}
