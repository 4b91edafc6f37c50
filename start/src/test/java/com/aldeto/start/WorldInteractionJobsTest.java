package com.aldeto.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldeto.mod.client.ModKeyBindings;
import com.aldeto.mod.client.gui.KilnMenu;
import com.aldeto.mod.client.gui.MerchantInviteScreen;
import com.aldeto.mod.client.gui.MerchantPlayerSelectScreen;
import com.aldeto.mod.client.gui.PoisonSynthesisScreen;
import com.aldeto.mod.client.gui.SpatialStorageMenu;
import com.aldeto.mod.client.gui.magic.LongDistanceTeleportGui;
import com.aldeto.mod.client.gui.merchant.MerchantCatalogueScreen;
import com.aldeto.mod.client.gui.merchant.MerchantStashMenu;
import com.aldeto.mod.client.gui.tactile.TactileClientState;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.item.PoisonBallItem;
import com.aldeto.mod.core.merchant.MerchantStoreManager;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.impl.other.MerchantSkill;
import com.aldeto.mod.data.BlockRegistry;
import com.aldeto.mod.data.ItemRegistry;
import com.aldeto.mod.data.MenuTypeRegistry;
import com.aldeto.mod.network.CancelSkillCastPacket;
import com.aldeto.mod.network.ChangeSkillModePacket;
import com.aldeto.mod.network.LongDistanceTeleportPacket;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.PoisonSynthesisPacket;
import com.aldeto.mod.network.SelectRacePacket;
import com.aldeto.mod.network.SetSpatialMagicMode1RangePacket;
import com.aldeto.mod.network.SkillActionPacket;
import com.aldeto.mod.network.UseSkillPacket;
import com.aldeto.mod.network.merchant.MerchantCataloguePurchasePacket;
import com.aldeto.mod.network.merchant.MerchantDeleteListingPacket;
import com.aldeto.mod.network.merchant.MerchantInvitePacket;
import com.aldeto.mod.network.merchant.MerchantStockListPacket;
import com.aldeto.mod.network.merchant.MerchantTradeConfirmPacket;
import com.aldeto.mod.network.merchant.MerchantTradeRequestPacket;
import com.aldeto.mod.network.merchant.MerchantTradeSelectionPacket;
import com.aldeto.mod.network.tactile.QuickTransferPacket;
import com.aldeto.mod.network.tactile.SortInventoryPacket;
import com.aldeto.mod.network.tactile.SwapHotbarPacket;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

// Spatial magic, poison synthesis, merchant trading and stash, and inventory helpers, run
// through the packets the client sends and the commands a player types.
class WorldInteractionJobsTest {
    static Start start;

    @BeforeAll
    static void boot() throws Exception {
        start = Start.boot();
    }

    /** The client's packet, handled by the server with this player as sender. */
    static void send(ServerPlayer player, Object packet) {
        SimpleChannel.setLocalPlayer(() -> player);
        NetworkManager.INSTANCE.sendToServer(packet);
    }

    static void useSkill(ServerPlayer player, String skillId, int mode, int subMode) {
        useSkill(player, skillId, mode, subMode, 5);
    }

    /** Assigns the skill to slot 0 of the current set, steps to the mode, presses the key, ticks until cast, releases. */
    static void useSkill(ServerPlayer player, String skillId, int mode, int subMode, int ticks) {
        int set = SkillCapability.get(player).orElseThrow(IllegalStateException::new).getCurrentSkillSetIndex();
        send(player, new SkillActionPacket(SkillActionPacket.ActionType.ASSIGN, skillId, set, 0));
        for (int i = 1; i < mode; i++) {
            send(player, new ChangeSkillModePacket(0, true));
        }
        send(player, new UseSkillPacket(0, subMode));
        for (int i = 0; i < ticks; i++) {
            start.tick();
        }
        send(player, new CancelSkillCastPacket(0));
        start.tick();
    }

    /** The client's player is made the given player's; returns the one it replaces. */
    static LocalPlayer clientOf(ServerPlayer player) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer previous = mc.f_91074_;
        mc.f_91074_ = new LocalPlayer(mc, new ClientLevel(Level.f_46428_), player.m_36316_(), null, null);
        mc.f_91074_.m_6021_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        return previous;
    }

    static String lastMessage(ServerPlayer player) {
        var messages = player.getReceivedMessages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }

    /** A new player who picked a race on the race selection screen. */
    static ServerPlayer newPlayer(String name) {
        ServerPlayer player = start.join(name);
        send(player, new SelectRacePacket("small_lesser_taratect"));
        SkillJobsTest.dropSelfActingSkills(start, player);
        return player;
    }

    static ServerPlayer spatialMage(String name, int level) {
        ServerPlayer player = newPlayer(name);
        start.run(player, "/aldeto skill add " + name + " spatial_magic");
        start.run(player, "/aldeto skill add " + name + " magic_power_operation");
        start.run(player, "/aldeto skill add " + name + " magic_power_perception");
        start.run(player, "/aldeto skill level set " + name + " spatial_magic " + level);
        PlayerSpiderData data = SpiderCapability.get(player);
        data.setMP(data.getMaxMP());
        return player;
    }

    // The client gets the spatial storage's screen, on a menu made from the rows the server sent.
    @Test
    void spatialStorageShowsItsScreenOnTheClient() {
        ServerPlayer player = spatialMage("JdScreen", 3);
        useSkill(player, "spatial_magic", 3, 0);
        com.aldeto.mod.client.gui.SpatialStorageScreen screen =
                assertInstanceOf(com.aldeto.mod.client.gui.SpatialStorageScreen.class, Minecraft.m_91087_().f_91080_, lastMessage(player));
        assertEquals(36, screen.m_6262_().getStorageSlotCount());
        Minecraft.m_91087_().m_91152_(null);
    }

    // Spatial Magic mode 3 opens the spatial storage (level 3: 4 rows of 9); what is left in it is kept in the player's
    // data when it closes, and is there when it opens again.
    @Test
    void spatialStorageKeepsItemsAcrossOpenings() {
        ServerPlayer player = spatialMage("JdStore", 3);
        useSkill(player, "spatial_magic", 3, 0);
        SpatialStorageMenu menu = assertInstanceOf(SpatialStorageMenu.class, player.f_36096_, lastMessage(player));
        assertEquals(36, menu.getStorageSlotCount());
        menu.m_38853_(SpatialStorageMenu.SPECIAL_SLOTS_COUNT).m_5852_(new ItemStack(Items.f_42417_, 5));
        menu.m_6877_(player);
        assertEquals(5, SpiderCapability.get(player).getSpatialStorageItems().get(0).m_41613_());
        for (int i = 0; i < 40; i++) {
            start.tick();
        }
        SpiderCapability.get(player).setMP(SpiderCapability.get(player).getMaxMP());
        useSkill(player, "spatial_magic", 3, 0);
        SpatialStorageMenu again = assertInstanceOf(SpatialStorageMenu.class, player.f_36096_);
        assertTrue(again != menu);
        assertEquals(5, again.m_38853_(SpatialStorageMenu.SPECIAL_SLOTS_COUNT).m_7993_().m_41613_());
    }

    @Nested
    class SpatialStorageTank {
        // A water bucket put in the tank's input is poured in (1000 mB) and comes back empty; the tank holds
        // at most level x 1000 mB, and its amount is kept when the storage closes; the buckets left in its slots
        // go back to the player's inventory.
        @Test
        void waterBucketsFillTheTankUpToItsCapacity() {
            ServerPlayer player = spatialMage("JdTank", 3);
            useSkill(player, "spatial_magic", 3, 0);
            SpatialStorageMenu menu = assertInstanceOf(SpatialStorageMenu.class, player.f_36096_, lastMessage(player));
            for (int i = 0; i < 4; i++) {
                menu.m_38853_(SpatialStorageMenu.SLOT_WATER_IN).m_5852_(new ItemStack(Items.f_42447_));
            }
            assertEquals(3000, menu.getWaterAmount());
            assertTrue(menu.m_38853_(SpatialStorageMenu.SLOT_WATER_IN).m_7993_().m_150930_(Items.f_42447_));
            assertEquals(3, menu.m_38853_(SpatialStorageMenu.SLOT_WATER_OUT).m_7993_().m_41613_());
            menu.m_6877_(player);
            assertEquals(3000, SpiderCapability.get(player).getSpatialStorageWaterAmount());
            var inventory = player.m_150109_().f_35974_;
            assertTrue(inventory.stream().anyMatch(stack -> stack.m_150930_(Items.f_42447_)), "the water bucket given back");
            assertTrue(inventory.stream().anyMatch(stack -> stack.m_150930_(Items.f_42446_) && stack.m_41613_() == 3),
                    "the empty buckets given back");
        }
    }

    @Nested
    class CoordinateDesignation {
        // Mode 1 (hold, then release) puts a marker block where the player looks, as far as the range the
        // client set; a new designation removes the player's previous marker.
        @Test
        void aNewMarkerReplacesThePlayersPreviousOne() {
            ServerPlayer player = spatialMage("JdMark", 1);
            send(player, new SetSpatialMagicMode1RangePacket(3));
            player.m_6021_(0.5, 64.0, 0.5);
            BlockPos first = BlockPos.m_274446_(player.m_20299_(1.0F).m_82549_(player.m_20252_(1.0F).m_82490_(3)));
            useSkill(player, "spatial_magic", 1, 0);
            assertTrue(start.level.m_8055_(first).m_60713_(BlockRegistry.COORDINATE_DESIGNATION.get()), lastMessage(player));

            player.m_6021_(20.5, 64.0, 0.5);
            SpiderCapability.get(player).setMP(SpiderCapability.get(player).getMaxMP());
            BlockPos second = BlockPos.m_274446_(player.m_20299_(1.0F).m_82549_(player.m_20252_(1.0F).m_82490_(3)));
            useSkill(player, "spatial_magic", 1, 0);
            assertTrue(start.level.m_8055_(second).m_60713_(BlockRegistry.COORDINATE_DESIGNATION.get()), lastMessage(player));
            assertTrue(start.level.m_8055_(first).m_60795_());
        }
    }

    // Spatial Magic mode 7, after its long cast, opens the long-distance teleport screen on the client; the packet it
    // sends moves the player to a chunk they have been to, charged by distance (10 MP per 100 blocks begun), and
    // the result closes the screen.
    @Test
    void longDistanceTeleportMovesThePlayerToAVisitedChunk() {
        ServerPlayer player = spatialMage("JdWarp", 9);
        LocalPlayer previous = clientOf(player);
        try {
            player.m_6021_(200.0, 64.0, 0.0);
            start.tick();
            player.m_6021_(0.0, 64.0, 0.0);
            useSkill(player, "spatial_magic", 7, 0, 605);
            assertInstanceOf(LongDistanceTeleportGui.class, Minecraft.m_91087_().f_91080_, lastMessage(player));
            PlayerSpiderData data = SpiderCapability.get(player);
            data.setMP(data.getMaxMP());
            int mp = data.getMP();
            send(player, new LongDistanceTeleportPacket(200, 64, 0));
            assertEquals(200.5, player.m_20185_(), 1e-6);
            assertEquals(64.0, player.m_20186_(), 1e-4);
            assertEquals(mp - 20, data.getMP());
            assertNull(Minecraft.m_91087_().f_91080_);
        } finally {
            Minecraft.m_91087_().f_91074_ = previous;
        }
    }

    @Nested
    class LargeScaleWarp {
        // The large-scale warp takes the players and mobs within the 5x5x5 area around the caster along, each
        // keeping its place relative to the caster, at three times the MP.
        @Test
        void nearbyPlayersAreWarpedAlong() {
            ServerPlayer player = spatialMage("JdGroup", 10);
            PlayerSpiderData data = SpiderCapability.get(player);
            data.setMaxMP(100);
            data.setMP(100);
            ServerPlayer friend = start.join("JdGroupFriend");
            player.m_6021_(100.0, 64.0, 0.0);
            start.tick();
            player.m_6021_(0.5, 64.0, 0.5);
            friend.m_6021_(1.5, 64.0, 2.5);
            int mp = data.getMP();
            send(player, new LongDistanceTeleportPacket(100, 64, 0, true));
            assertEquals(100.5, player.m_20185_(), 1e-6);
            assertEquals(101.5, friend.m_20185_(), 1e-6);
            assertEquals(64.0, friend.m_20186_(), 1e-4);
            assertEquals(2.5, friend.m_20189_(), 1e-6);
            assertEquals(mp - 30, data.getMP());
        }
    }

    @Nested
    class LongDistanceTeleportRefusals {
        // A chunk never visited, a destination outside the build height, and too little MP each leave the
        // player where they are and cost nothing.
        @Test
        void unvisitedOutOfHeightOrUnaffordableDestinationsAreRefused() {
            ServerPlayer player = spatialMage("JdNoWarp", 9);
            PlayerSpiderData data = SpiderCapability.get(player);
            player.m_6021_(0.0, 64.0, 0.0);
            start.tick();
            int mp = data.getMP();
            send(player, new LongDistanceTeleportPacket(4000, 64, 4000));
            send(player, new LongDistanceTeleportPacket(0, 400, 0));
            data.setMP(5);
            send(player, new LongDistanceTeleportPacket(1, 64, 1));
            assertEquals(0.0, player.m_20185_(), 1e-6);
            assertEquals(64.0, player.m_20186_(), 1e-4);
            assertEquals(5, data.getMP());
            assertTrue(mp > 5);
        }
    }

    // Spatial Magic mode 2 fixes the coordinates it aims at in a box that grows with the level (its upkeep is
    // 1 MP a second); cast again at the same spot, it releases the fixation.
    @Test
    void fixationIsSetAndReleasedByTheSkill() {
        ServerPlayer player = spatialMage("JdFix", 4);
        PlayerSpiderData data = SpiderCapability.get(player);
        useSkill(player, "spatial_magic", 2, 0);
        assertTrue(data.isFixateActive(), lastMessage(player));
        assertEquals(5, data.getFixateBoxSize());
        assertTrue(lastMessage(player).startsWith("§aCoordinates fixed"), lastMessage(player));
        for (int i = 0; i < 40; i++) {
            data.setMP(data.getMaxMP());
            start.tick();
        }
        useSkill(player, "spatial_magic", 2, 0);
        assertFalse(data.isFixateActive());
        assertTrue(lastMessage(player).contains("fixation released"), lastMessage(player));
    }

    // Attacks against a target inside the fixation box cannot be dodged, however fast the target.
    @Test
    void aTargetInsideTheFixationBoxCannotDodge() {
        ServerPlayer caster = spatialMage("JdFixer", 4);
        PlayerSpiderData data = SpiderCapability.get(caster);
        useSkill(caster, "spatial_magic", 2, 0);
        BlockPos center = data.getFixateBoxCenter();
        ServerPlayer fast = newPlayer("JdFixed");
        fast.m_6021_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5);
        caster.m_6021_(center.m_123341_() + 20.5, center.m_123342_(), center.m_123343_() + 0.5);
        data.setSpeed(1);
        SpiderCapability.get(fast).setSpeed(1000);
        int landed = 0;
        for (int i = 0; i < 10; i++) {
            fast.m_21153_(fast.m_21233_());
            landed += fast.m_6469_(fast.m_269291_().m_269075_(caster), 1f) ? 1 : 0;
        }
        assertEquals(10, landed);
    }

    // ---- poison synthesis ----

    static ServerPlayer poisoner(String name, int level) {
        ServerPlayer player = newPlayer(name);
        start.run(player, "/aldeto skill add " + name + " poison_synthesis");
        start.run(player, "/aldeto skill level set " + name + " poison_synthesis " + level);
        PlayerSpiderData data = SpiderCapability.get(player);
        data.setMP(data.getMaxMP());
        return player;
    }

    static ItemStack find(ServerPlayer player, Item item) {
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_150930_(item)) {
                return inv.m_8020_(i);
            }
        }
        return ItemStack.f_41583_;
    }

    // The skill opens the synthesis screen on the client; its Poison Ball button sends the recipe and
    // the server makes the poison balls, paid in MP.
    @Test
    void poisonSynthesisScreenMakesPoisonBalls() {
        ServerPlayer player = poisoner("JdPoison", 1);
        CharacterJobsTest.turnPassivesOff(player); // the MP check measures the synthesis alone
        PlayerSpiderData data = SpiderCapability.get(player);
        int mp = data.getMP();
        useSkill(player, "poison_synthesis", 1, 0);
        PoisonSynthesisScreen screen = assertInstanceOf(PoisonSynthesisScreen.class, Minecraft.m_91087_().f_91080_);
        press(player, screen, "Poison Ball");
        ItemStack balls = find(player, ItemRegistry.POISON_BALL.get());
        assertFalse(balls.m_41619_(), "no poison ball made");
        assertTrue(balls.m_41783_().m_128441_(PoisonBallItem.NBT_IMPACT_DAMAGE));
        assertTrue(data.getMP() < mp);
    }

    /** The client presses the screen's button with this label. */
    static void press(ServerPlayer player, Screen screen, String label) {
        SimpleChannel.setLocalPlayer(() -> player);
        button(screen, label).m_5691_();
    }

    static Button button(Screen screen, String label) {
        for (Renderable widget : screen.f_169369_) {
            if (widget instanceof Button button && button.m_6035_().getString().equals(label)) {
                return button;
            }
        }
        throw new AssertionError("no button " + label);
    }

    @Nested
    class PoisonRecipeRules {
        // The recipe is held to the skill level: damage and DPS to their level caps, DOT to 3 + level
        // seconds, paralysis only from level 8.
        @Test
        void requestedValuesAreClampedToTheSkillLevel() {
            ServerPlayer player = poisoner("JdPoisonClamp", 1);
            PlayerSpiderData data = SpiderCapability.get(player);
            send(player, new PoisonSynthesisPacket(PoisonSynthesisPacket.ItemType.POISON_BALL, 5.0f, true, 60.0f, 5.0f, true, 1));
            ItemStack balls = find(player, ItemRegistry.POISON_BALL.get());
            assertEquals(1, balls.m_41613_(), lastMessage(player));
            CompoundTag tag = balls.m_41783_();
            assertEquals(data.getMagic() / 10.0f * 0.28f, tag.m_128457_(PoisonBallItem.NBT_IMPACT_DAMAGE), 1e-4);
            assertEquals(80, tag.m_128451_(PoisonBallItem.NBT_DOT_DURATION_TICKS));
            assertEquals(data.getMagic() / 10.0f * 0.15f, tag.m_128457_(PoisonBallItem.NBT_DOT_DPS), 1e-4);
            assertFalse(tag.m_128471_(PoisonBallItem.NBT_PARALYSIS_ENABLED));
        }

        // Without the MP for the whole batch nothing is made and nothing is paid.
        @Test
        void notEnoughMpMakesNothing() {
            ServerPlayer player = poisoner("JdPoisonPoor", 1);
            PlayerSpiderData data = SpiderCapability.get(player);
            data.setMP(1);
            send(player, new PoisonSynthesisPacket(PoisonSynthesisPacket.ItemType.POISON_BALL, 0.2f, false, 3.0f, 0.1f, false, 64));
            assertTrue(find(player, ItemRegistry.POISON_BALL.get()).m_41619_());
            assertEquals(1, data.getMP());
            assertTrue(lastMessage(player).contains("Not enough MP"), lastMessage(player));
        }

        // Poison fluid fills an empty bucket from the inventory (one taken from a stack); without one the
        // player is told so.
        @Test
        void poisonFluidNeedsAnEmptyBucket() {
            ServerPlayer player = poisoner("JdPoisonFluid", 3);
            send(player, new PoisonSynthesisPacket(PoisonSynthesisPacket.ItemType.POISON_FLUID, 0.2f, false, 3.0f, 0.1f, false, 1));
            assertTrue(lastMessage(player).contains("No empty bucket"), lastMessage(player));
            player.m_150109_().m_6836_(12, new ItemStack(Items.f_42446_, 3));
            send(player, new PoisonSynthesisPacket(PoisonSynthesisPacket.ItemType.POISON_FLUID, 0.2f, false, 3.0f, 0.1f, false, 1));
            assertEquals(2, player.m_150109_().m_8020_(12).m_41613_());
            assertFalse(find(player, ItemRegistry.POISON_FLUID_BUCKET.get()).m_41619_());
        }

        // A poison fluid refused for want of an empty bucket costs no MP.
        @Test
        void aRefusedPoisonFluidCostsNoMp() {
            ServerPlayer player = poisoner("JdPoisonDry", 3);
            PlayerSpiderData data = SpiderCapability.get(player);
            int mp = data.getMP();
            send(player, new PoisonSynthesisPacket(PoisonSynthesisPacket.ItemType.POISON_FLUID, 0.2f, false, 3.0f, 0.1f, false, 1));
            assertTrue(lastMessage(player).contains("No empty bucket"), lastMessage(player));
            assertEquals(mp, data.getMP());
        }
    }

    // ---- merchant trading and stash ----

    static final RegistryObject<Item> GOODS = ItemRegistry.SPIDER_MEAT;
    static final RegistryObject<Item> COIN = ItemRegistry.RAT_MEAT;

    static ServerPlayer merchant(String name) {
        ServerPlayer player = newPlayer(name);
        start.run(player, "/aldeto skill add " + name + " merchant");
        return player;
    }

    /** Opens the stash with the Merchant skill's mode 2 and puts the stack in its first slot, then closes it. */
    static void stash(ServerPlayer player, ItemStack stack) {
        useSkill(player, "merchant", 2, 0);
        MerchantStashMenu menu = assertInstanceOf(MerchantStashMenu.class, player.f_36096_, lastMessage(player));
        menu.m_38853_(0).m_5852_(stack);
        menu.m_6877_(player);
    }

    // Merchant mode 2 opens the stash (18 slots at level 1); what is left in it stays in the player's data.
    @Test
    void merchantStashKeepsItsItems() {
        ServerPlayer player = merchant("JdStash");
        stash(player, new ItemStack(GOODS.get(), 20));
        PlayerSpiderData data = SpiderCapability.get(player);
        assertEquals(18, data.getMerchantStashItems().size());
        assertEquals(20, data.getMerchantStashItems().get(0).m_41613_());
        useSkill(player, "merchant", 2, 0);
        MerchantStashMenu again = assertInstanceOf(MerchantStashMenu.class, player.f_36096_);
        assertEquals(20, again.m_38853_(0).m_7993_().m_41613_());
    }

    // Stacks past a smaller grid (84 slots at level 6, 72 at level 7) are kept for a later, larger grid.
    @Test
    void merchantStashKeepsStacksBeyondASmallerGrid() {
        ServerPlayer player = merchant("JdStashShrink");
        start.run(player, "/aldeto skill level set JdStashShrink merchant 6");
        useSkill(player, "merchant", 2, 0);
        MerchantStashMenu menu = assertInstanceOf(MerchantStashMenu.class, player.f_36096_, lastMessage(player));
        menu.m_38853_(80).m_5852_(new ItemStack(GOODS.get(), 9));
        menu.m_6877_(player);
        start.run(player, "/aldeto skill level set JdStashShrink merchant 7");
        for (int i = 0; i < 120; i++) start.tick(); // past the stash cooldown
        useSkill(player, "merchant", 2, 0);
        assertInstanceOf(MerchantStashMenu.class, player.f_36096_, lastMessage(player)).m_6877_(player);
        start.run(player, "/aldeto skill level set JdStashShrink merchant 8");
        assertEquals(9, SpiderCapability.get(player).getMerchantStashItems().get(80).m_41613_());
    }

    // A stock listing takes the goods from the stash; the seller's storefront catalogue (mode 3, sub-mode
    // Catalogue), used by another player, shows the listing; Buy pays the asked price, which goes to the seller.
    @Test
    void listedGoodsAreBoughtFromTheCatalogue() {
        ServerPlayer seller = merchant("JdSeller");
        ServerPlayer buyer = newPlayer("JdBuyer");
        stash(seller, new ItemStack(GOODS.get(), 20));
        send(seller, new MerchantStockListPacket(new ItemStack(GOODS.get()), 8, new ItemStack(COIN.get(), 3)));
        assertEquals(12, SpiderCapability.get(seller).getMerchantStashItems().get(0).m_41613_());
        assertEquals(1, MerchantStoreManager.getData(start.server).getListings(seller.m_20148_()).size());

        useSkill(seller, "merchant", 3, MerchantSkill.SUBMODE_CATALOGUE);
        ItemStack catalogue = find(seller, ItemRegistry.MERCHANT_STORE_CATALOGUE.get());
        assertFalse(catalogue.m_41619_(), lastMessage(seller));
        buyer.m_21008_(InteractionHand.MAIN_HAND, catalogue.m_41777_());
        buyer.m_150109_().m_6836_(5, new ItemStack(COIN.get(), 5));
        catalogue.m_41720_().m_7203_(start.level, buyer, InteractionHand.MAIN_HAND);

        MerchantCatalogueScreen screen = assertInstanceOf(MerchantCatalogueScreen.class, Minecraft.m_91087_().f_91080_);
        Button buy = button(screen, "Buy");
        screen.m_6375_(buy.m_252754_() - 185 + 20, buy.m_252907_() - 146 + 25, 0);
        press(buyer, screen, "Buy");
        assertEquals(8, find(buyer, GOODS.get()).m_41613_());
        assertEquals(2, find(buyer, COIN.get()).m_41613_());
        assertEquals(3, find(seller, COIN.get()).m_41613_());
        assertTrue(MerchantStoreManager.getData(start.server).getListings(seller.m_20148_()).isEmpty());
    }

    @Nested
    class StorefrontRules {
        // The merchant's currency, the emerald, reaches the server as the listing's price.
        @Test
        void aPriceInEmeraldsIsListedInEmeralds() {
            ServerPlayer seller = merchant("JdEmerald");
            stash(seller, new ItemStack(GOODS.get(), 1));
            send(seller, new MerchantStockListPacket(new ItemStack(GOODS.get()), 1, new ItemStack(Items.f_42616_, 3)));
            ItemStack price = MerchantStoreManager.getData(start.server).getListings(seller.m_20148_()).get(0).getPriceItem();
            assertTrue(price.m_150930_(Items.f_42616_));
            assertEquals(3, price.m_41613_());
        }

        // A listing needs the goods in the stash; a purchase needs the full price; a revoked listing returns
        // its goods to the seller's stash.
        @Test
        void listingPurchaseAndRevokeCheckTheirGoods() {
            ServerPlayer seller = merchant("JdSeller2");
            ServerPlayer buyer = newPlayer("JdBuyer2");
            stash(seller, new ItemStack(GOODS.get(), 4));
            send(seller, new MerchantStockListPacket(new ItemStack(GOODS.get()), 5, new ItemStack(COIN.get(), 3)));
            assertTrue(MerchantStoreManager.getData(start.server).getListings(seller.m_20148_()).isEmpty());
            assertEquals(4, SpiderCapability.get(seller).getMerchantStashItems().get(0).m_41613_());

            send(seller, new MerchantStockListPacket(new ItemStack(GOODS.get()), 4, new ItemStack(COIN.get(), 3)));
            UUID listing = MerchantStoreManager.getData(start.server).getListings(seller.m_20148_()).get(0).getListingId();
            buyer.m_150109_().m_6836_(5, new ItemStack(COIN.get(), 2));
            send(buyer, new MerchantCataloguePurchasePacket(seller.m_20148_(), listing));
            assertEquals(2, find(buyer, COIN.get()).m_41613_());
            assertTrue(find(buyer, GOODS.get()).m_41619_());

            send(buyer, new MerchantDeleteListingPacket(listing));
            assertEquals(1, MerchantStoreManager.getData(start.server).getListings(seller.m_20148_()).size());
            send(seller, new MerchantDeleteListingPacket(listing));
            assertTrue(MerchantStoreManager.getData(start.server).getListings(seller.m_20148_()).isEmpty());
            assertEquals(4, SpiderCapability.get(seller).getMerchantStashItems().get(0).m_41613_());
        }

        // The goods of a revoked listing that the full stash cannot take go to the seller's inventory.
        @Test
        void aRevokedListingReturnsWhatAFullStashCannotTake() {
            ServerPlayer seller = merchant("JdSeller4");
            stash(seller, new ItemStack(GOODS.get(), 4));
            send(seller, new MerchantStockListPacket(new ItemStack(GOODS.get()), 4, new ItemStack(COIN.get(), 3)));
            UUID listing = MerchantStoreManager.getData(start.server).getListings(seller.m_20148_()).get(0).getListingId();
            SpiderCapability.get(seller).getMerchantStashItems().replaceAll(stack -> new ItemStack(COIN.get(), 64));
            send(seller, new MerchantDeleteListingPacket(listing));
            assertEquals(4, find(seller, GOODS.get()).m_41613_());
        }

        // What sells while the seller is away is paid when they next log in.
        @Test
        void anOfflineSellerIsPaidOnTheirNextLogin() {
            ServerPlayer seller = merchant("JdAway");
            ServerPlayer buyer = newPlayer("JdBuyer3");
            stash(seller, new ItemStack(GOODS.get(), 4));
            send(seller, new MerchantStockListPacket(new ItemStack(GOODS.get()), 4, new ItemStack(COIN.get(), 3)));
            UUID listing = MerchantStoreManager.getData(start.server).getListings(seller.m_20148_()).get(0).getListingId();
            start.server.m_6846_().removePlayer(seller);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(seller));

            buyer.m_150109_().m_6836_(5, new ItemStack(COIN.get(), 3));
            send(buyer, new MerchantCataloguePurchasePacket(seller.m_20148_(), listing));
            assertEquals(4, find(buyer, GOODS.get()).m_41613_());
            assertTrue(find(seller, COIN.get()).m_41619_());

            ServerPlayer back = start.join("JdAway");
            assertEquals(3, find(back, COIN.get()).m_41613_());
            assertTrue(back.getReceivedMessages().stream().anyMatch(m -> m.getString().contains("offline sales earnings")));
        }
    }


    /** The session id the invite screen on the client answers with. */
    static UUID inviteSession(Screen screen) throws ReflectiveOperationException {
        assertInstanceOf(MerchantInviteScreen.class, screen);
        Field field = MerchantInviteScreen.class.getDeclaredField("invite");
        field.setAccessible(true);
        return ((MerchantInvitePacket) field.get(screen)).getSessionId();
    }

    // Merchant mode 1 opens the player picker; the merchant invites another player, who accepts on the
    // invite screen; each picks what to give and both confirm: the skill and the item change hands.
    @Test
    void twoPlayersTradeASkillForAnItem() throws Exception {
        ServerPlayer alice = merchant("JdAlice");
        ServerPlayer bob = newPlayer("JdBob");
        start.run(alice, "/aldeto skill add JdAlice magic_power_perception");
        bob.m_150109_().m_6836_(10, new ItemStack(COIN.get(), 7));
        useSkill(alice, "merchant", MerchantSkill.MODE_TRADE, 0);
        assertInstanceOf(MerchantPlayerSelectScreen.class, Minecraft.m_91087_().f_91080_, lastMessage(alice));
        LocalPlayer previous = clientOf(bob);
        try {
            send(alice, new MerchantTradeRequestPacket(bob.m_20148_()));
            Screen invite = Minecraft.m_91087_().f_91080_;
            UUID session = inviteSession(invite);
            press(bob, invite, "Accept");

            send(alice, new MerchantTradeSelectionPacket(session, new String[] {"magic_power_perception"}, new int[0]));
            send(bob, new MerchantTradeSelectionPacket(session, new String[0], new int[] {10}));
            send(alice, new MerchantTradeConfirmPacket(session, true));
            assertTrue(SpiderCapability.get(alice).hasSkill("magic_power_perception"));
            send(bob, new MerchantTradeConfirmPacket(session, true));
        } finally {
            Minecraft.m_91087_().f_91074_ = previous;
        }
        assertFalse(SpiderCapability.get(alice).hasSkill("magic_power_perception"));
        assertTrue(SpiderCapability.get(bob).hasSkill("magic_power_perception"));
        assertEquals(7, find(alice, COIN.get()).m_41613_());
        assertTrue(bob.m_150109_().m_8020_(10).m_41619_());
    }

    @Nested
    class TradeRules {
        // Only a merchant can invite, and not themselves; a unique skill is not traded even when both confirm.
        @Test
        void tradesAreRefusedOutsideTheirRules() throws Exception {
            ServerPlayer alice = merchant("JdAlice2");
            ServerPlayer bob = newPlayer("JdBob2");
            Minecraft.m_91087_().m_91152_(null);
            send(bob, new MerchantTradeRequestPacket(alice.m_20148_()));
            assertTrue(lastMessage(bob).contains("need the Merchant skill"), lastMessage(bob));
            send(alice, new MerchantTradeRequestPacket(alice.m_20148_()));
            assertTrue(lastMessage(alice).contains("cannot trade with yourself"), lastMessage(alice));
            assertNull(Minecraft.m_91087_().f_91080_);

            start.run(alice, "/aldeto skill add JdAlice2 wisdom");
            LocalPlayer previous = clientOf(bob);
            try {
                send(alice, new MerchantTradeRequestPacket(bob.m_20148_()));
                Screen invite = Minecraft.m_91087_().f_91080_;
                UUID session = inviteSession(invite);
                press(bob, invite, "Accept");
                send(alice, new MerchantTradeSelectionPacket(session, new String[] {"wisdom"}, new int[0]));
                send(alice, new MerchantTradeConfirmPacket(session, true));
                send(bob, new MerchantTradeConfirmPacket(session, true));
            } finally {
                Minecraft.m_91087_().f_91074_ = previous;
            }
            assertTrue(SpiderCapability.get(alice).hasSkill("wisdom"));
            assertFalse(SpiderCapability.get(bob).hasSkill("wisdom"));
        }

        // A confirmation holds for the offer it saw: the other side's changed offer needs a fresh one.
        @Test
        void aChangedOfferIsNotTradedOnTheOldConfirmation() throws Exception {
            ServerPlayer alice = merchant("JdAlice3");
            ServerPlayer bob = newPlayer("JdBob3");
            start.run(alice, "/aldeto skill add JdAlice3 magic_power_perception");
            bob.m_150109_().m_6836_(10, new ItemStack(COIN.get(), 7));
            LocalPlayer previous = clientOf(bob);
            try {
                send(alice, new MerchantTradeRequestPacket(bob.m_20148_()));
                Screen invite = Minecraft.m_91087_().f_91080_;
                UUID session = inviteSession(invite);
                press(bob, invite, "Accept");
                send(alice, new MerchantTradeSelectionPacket(session, new String[] {"magic_power_perception"}, new int[0]));
                send(bob, new MerchantTradeSelectionPacket(session, new String[0], new int[] {10}));
                send(bob, new MerchantTradeConfirmPacket(session, true));
                send(alice, new MerchantTradeSelectionPacket(session, new String[0], new int[0]));
                send(alice, new MerchantTradeConfirmPacket(session, true));
            } finally {
                Minecraft.m_91087_().f_91074_ = previous;
            }
            assertEquals(7, bob.m_150109_().m_8020_(10).m_41613_());
        }
    }

    // ---- inventory helpers ----

    static ServerPlayer tactile(String name, int level) {
        ServerPlayer player = newPlayer(name);
        start.run(player, "/aldeto skill add " + name + " tactile_enhancement");
        start.run(player, "/aldeto skill level set " + name + " tactile_enhancement " + level);
        return player;
    }

    /** Tactile Enhancement toggled off and on in the skill list, which tells the client its level. */
    static void syncTactile(ServerPlayer player) {
        send(player, new SkillActionPacket(SkillActionPacket.ActionType.TOGGLE_PASSIVE, "tactile_enhancement", 0, 0));
        send(player, new SkillActionPacket(SkillActionPacket.ActionType.TOGGLE_PASSIVE, "tactile_enhancement", 0, 0));
    }

    /** The client shows the screen; Forge posts its init event, whose listeners may add buttons, returned here. */
    static List<Button> showScreen(Screen screen) {
        Minecraft.m_91087_().m_91152_(screen);
        List<Button> added = new ArrayList<>();
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen, listener -> {
            if (listener instanceof Button button) {
                added.add(button);
            }
        }));
        return added;
    }

    static Button labelled(List<Button> buttons, String label) {
        return buttons.stream().filter(b -> b.m_6035_().getString().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + label + " among " + buttons.size()));
    }

    /** The player places a kiln at the position and right-clicks it, which opens its menu. */
    static KilnMenu openKiln(ServerPlayer player, BlockPos pos) {
        ItemStack kiln = new ItemStack(ItemRegistry.KILN.get());
        player.m_21008_(InteractionHand.MAIN_HAND, kiln);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        kiln.m_41720_().m_6225_(new UseOnContext(start.level, player, InteractionHand.MAIN_HAND, kiln, hit));
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 2.5);
        BlockState state = start.level.m_8055_(pos);
        state.m_60734_().m_6227_(state, start.level, pos, player, InteractionHand.MAIN_HAND, hit);
        return assertInstanceOf(KilnMenu.class, player.f_36096_);
    }

    // With Tactile Enhancement the inventory screen gets a sort button; it merges and orders the main
    // inventory (slots 9-35) and leaves the hotbar alone.
    @Test
    void sortButtonMergesTheMainInventory() {
        ServerPlayer player = tactile("JdSort", 1);
        syncTactile(player);
        assertTrue(TactileClientState.hasSort());
        Inventory inv = player.m_150109_();
        inv.m_6836_(0, new ItemStack(Items.f_42413_, 1));
        inv.m_6836_(20, new ItemStack(Items.f_42417_, 40));
        inv.m_6836_(30, new ItemStack(Items.f_42417_, 40));
        List<Button> buttons = showScreen(new InventoryScreen(player.f_36096_, inv));
        SimpleChannel.setLocalPlayer(() -> player);
        labelled(buttons, "\u2261").m_5691_();
        assertEquals(1, inv.m_8020_(0).m_41613_());
        assertEquals(64, inv.m_8020_(9).m_41613_());
        assertEquals(16, inv.m_8020_(10).m_41613_());
        assertTrue(inv.m_8020_(20).m_41619_());
        assertTrue(inv.m_8020_(30).m_41619_());
    }

    // The client learns the helpers' level when the skill is learned, when its level changes and at login
    // (a new client session knows nothing yet), without the passive being switched off and on.
    @Test
    void clientKnowsTheTactileLevelAfterLearningLevellingAndLogin() {
        ServerPlayer player = newPlayer("JdTouch");
        // The commands run as the server runs them, checked before the tick: the start's one client also
        // receives the other players' state when their data syncs in a tick.
        net.minecraft.commands.CommandSourceStack source = new net.minecraft.commands.CommandSourceStack(player, start.server, start.level, player.m_20182_(), 4);
        TactileClientState.update(0, false);
        start.commands.m_230957_(source, "aldeto skill add JdTouch tactile_enhancement");
        assertTrue(TactileClientState.hasSort());
        assertFalse(TactileClientState.hasHotbarSwap());
        start.commands.m_230957_(source, "aldeto skill level set JdTouch tactile_enhancement 3");
        assertTrue(TactileClientState.hasHotbarSwap());
        TactileClientState.update(0, false);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertTrue(TactileClientState.hasHotbarSwap());
    }

    // From level 3 the hotbar swap key swaps the hotbar with the next main inventory row; the server
    // refuses the swap below level 3.
    @Test
    void hotbarSwapKeySwapsTheHotbarWithARow() {
        ServerPlayer low = tactile("JdSwapLow", 2);
        low.m_150109_().m_6836_(0, new ItemStack(Items.f_42413_, 2));
        send(low, new SwapHotbarPacket(1));
        assertEquals(2, low.m_150109_().m_8020_(0).m_41613_());

        ServerPlayer player = tactile("JdSwap", 3);
        syncTactile(player);
        assertTrue(TactileClientState.hasHotbarSwap());
        Inventory inv = player.m_150109_();
        inv.m_6836_(4, new ItemStack(Items.f_42413_, 2));
        for (int row = 0; row < 3; row++) {
            inv.m_6836_(9 + row * 9 + 4, new ItemStack(Items.f_42417_, 10 + row));
        }
        LocalPlayer previous = clientOf(player);
        try {
            Minecraft.m_91087_().m_91152_(null);
            SimpleChannel.setLocalPlayer(() -> player);
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key(ModKeyBindings.SWAP_HOTBAR.getKey().m_84873_(), 0, 1, 0));
        } finally {
            Minecraft.m_91087_().f_91074_ = previous;
        }
        int row = inv.m_8020_(4).m_41613_() - 10;
        assertTrue(row >= 0 && row < 3, "hotbar holds " + inv.m_8020_(4));
        assertTrue(inv.m_8020_(9 + row * 9 + 4).m_150930_(Items.f_42413_));
    }

    // At level 9 the stash's screen (bound to its menu) gets quick transfer buttons: deposit all moves the
    // main inventory into the open container, withdraw all takes it back.
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void quickTransferButtonsMoveItemsIntoAndOutOfTheOpenContainer() {
        ServerPlayer player = tactile("JdTransfer", 9);
        start.run(player, "/aldeto skill add JdTransfer merchant");
        useSkill(player, "merchant", 2, 0);
        MerchantStashMenu menu = assertInstanceOf(MerchantStashMenu.class, player.f_36096_);
        MenuScreens.ScreenConstructor factory = MenuScreens.getConstructor(MenuTypeRegistry.MERCHANT_STASH_MENU.get());
        assertNotNull(factory);
        assertNotNull(MenuScreens.getConstructor(MenuTypeRegistry.SPATIAL_STORAGE_MENU.get()));
        Inventory inv = player.m_150109_();
        syncTactile(player);
        assertTrue(TactileClientState.hasQuickTransfer());
        List<Button> buttons = showScreen(factory.m_96214_(menu, inv, Component.m_237113_("Merchant Stash")));
        inv.m_6836_(0, new ItemStack(Items.f_42413_, 2));
        inv.m_6836_(15, new ItemStack(Items.f_42417_, 30));
        SimpleChannel.setLocalPlayer(() -> player);
        labelled(buttons, "\u2191\u2191").m_5691_();
        assertTrue(inv.m_8020_(15).m_41619_());
        assertEquals(2, inv.m_8020_(0).m_41613_());
        assertEquals(30, menu.m_38853_(0).m_7993_().m_41613_());
        labelled(buttons, "\u2193\u2193").m_5691_();
        assertTrue(menu.m_38853_(0).m_7993_().m_41619_());
        assertEquals(30, find(player, Items.f_42417_).m_41613_());
    }

    // Deposit all with a kiln open fills its input and fuel slots; its output slot takes nothing, and what
    // fits nowhere else stays in the inventory.
    @Test
    void depositAllLeavesTheKilnsOutputSlotAlone() {
        ServerPlayer player = tactile("JdKilnDeposit", 9);
        KilnMenu menu = openKiln(player, new BlockPos(120, 64, 120));
        Inventory inv = player.m_150109_();
        inv.m_6836_(9, new ItemStack(Items.f_42417_, 10));
        inv.m_6836_(10, new ItemStack(Items.f_42413_, 5));
        inv.m_6836_(11, new ItemStack(Items.f_42616_, 3));
        send(player, new QuickTransferPacket(QuickTransferPacket.DEPOSIT_ALL));
        assertEquals(10, menu.m_38853_(0).m_7993_().m_41613_());
        assertEquals(5, menu.m_38853_(1).m_7993_().m_41613_());
        assertTrue(menu.m_38853_(2).m_7993_().m_41619_(), "the output slot holds " + menu.m_38853_(2).m_7993_());
        assertEquals(3, inv.m_8020_(11).m_41613_());
    }

    // Sorting an open kiln orders what its input and fuel slots hold and leaves what waits in its output
    // slot where it is.
    @Test
    void sortingAKilnLeavesItsOutputSlotAlone() {
        ServerPlayer player = tactile("JdKilnSort", 1);
        KilnMenu menu = openKiln(player, new BlockPos(124, 64, 120));
        menu.m_38853_(0).m_5852_(new ItemStack(Items.f_42417_, 4));
        menu.m_38853_(2).m_5852_(new ItemStack(Items.f_42616_, 2));
        send(player, new SortInventoryPacket(SortInventoryPacket.SORT_CONTAINER));
        assertEquals(4, menu.m_38853_(0).m_7993_().m_41613_());
        assertTrue(menu.m_38853_(1).m_7993_().m_41619_(), "the fuel slot holds " + menu.m_38853_(1).m_7993_());
        assertEquals(2, menu.m_38853_(2).m_7993_().m_41613_());
        assertTrue(menu.m_38853_(2).m_7993_().m_150930_(Items.f_42616_));
    }
}
