/*
 * Drives one booted game through Start the way a player's client would. Each test makes newcomers
 * who choose a race with a SelectRacePacket, then sends further packets, runs /aldeto commands,
 * advances server ticks and checks PlayerSpiderData, chat messages and the client-side handlers.
 * All tests share one Start and one Minecraft instance, so any test that swaps in a ClientLevel,
 * LocalPlayer or game directory puts the old one back in a finally block or an @AfterEach. A
 * packet reaches the server as whichever player send() or a test last installed on SimpleChannel,
 * so a client screen that answers by itself needs the answering player installed before its button
 * is clicked. Tests use distinct names and x values, so players and mobs of one test stay apart
 * from those of the others.
 */
package com.aldeto.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.aldeto.mod.client.AppraisalManager;
import com.aldeto.mod.client.AuditoryExpansionHandler;
import com.aldeto.mod.client.ClairvoyanceXrayHandler;
import com.aldeto.mod.client.ModSettings;
import com.aldeto.mod.client.SoulVisionHandler;
import com.aldeto.mod.client.VisionEnhancementHandler;
import com.aldeto.mod.client.gui.HUDConfigScreen;
import com.aldeto.mod.client.gui.leadership.ContractAcceptScreen;
import com.aldeto.mod.client.gui.teammate.TeammateRequestScreen;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.ExpManager;
import com.aldeto.mod.core.logic.PetrificationFieldHandler;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.leadership.CooperationSkill;
import com.aldeto.mod.core.skill.impl.leadership.CreatureTrainingSkill;
import com.aldeto.mod.core.skill.impl.leadership.LeadershipManager;
import com.aldeto.mod.data.EffectRegistry;
import com.aldeto.mod.data.MobRegistry;
import com.aldeto.mod.core.skill.impl.leadership.TeamManager;
import com.aldeto.mod.network.ActivateSoulVisionPacket;
import com.aldeto.mod.network.BreakContractPacket;
import com.aldeto.mod.network.ChangeSkillModePacket;
import com.aldeto.mod.network.ClaimDemonLordPacket;
import com.aldeto.mod.network.ClaimHeroPacket;
import com.aldeto.mod.network.CooperationPacket;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.SelectRacePacket;
import com.aldeto.mod.network.SkillActionPacket;
import com.aldeto.mod.network.StopTeammatePacket;
import com.aldeto.mod.network.TeammateRequestPacket;
import com.aldeto.mod.network.TeammateResponsePacket;
import com.aldeto.mod.network.UseSkillPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.mojang.authlib.GameProfile;

// Through the start: stats, MP/SP and the HUD; Demon Lord and Hero claims; leadership
// (contracts, cooperation team, teammates); perception skills and their overlays.
class CharacterJobsTest {
    /**
     * The one booted game used by every test of every nested class; boot() fills it once, before
     * any test runs.
     */
    static Start start;

    @BeforeAll
    static void boot() throws Exception {
        // If booting throws, the whole class fails before any test starts.
        start = Start.boot();
    }

    /** A new player who chose a race on the race screen (the packet the screen sends). */
    static ServerPlayer newcomer(String name, String race, double x) {
        // The name given here is the one the /aldeto commands in the tests address, so it must
        // match the name used in those command strings.
        ServerPlayer player = start.join(name);
        player.m_6034_(x, 64, 0);
        // The race goes through the server's packet handler, as the race screen's choice does, so
        // the player's data is initialized on the same path a real client takes.
        send(player, new SelectRacePacket(race));
        // Hands the new player to SkillJobsTest's helper with the same Start before any test sees
        // him, so both test classes start their players from the same state.
        SkillJobsTest.dropSelfActingSkills(start, player);
        return player;
    }

    /** A packet the player's client sends to the server. */
    static void send(ServerPlayer from, Object packet) {
        // The supplier stays installed after this call, so a later packet that a client screen
        // sends by itself goes out as this player unless a test installs another.
        SimpleChannel.setLocalPlayer(() -> from);
        NetworkManager.INSTANCE.sendToServer(packet);
    }

    /** Switches the player's passives off on the skill list: senses such as Night Vision cost MP each second while on. */
    static void turnPassivesOff(ServerPlayer player) {
        // Iterates a snapshot of the skill names, so toggles sent inside the loop cannot disturb
        // the iteration.
        PlayerSpiderData data = data(player);
        for (String id : data.getSkillNamesSnapshot()) {
            SkillInstance skill = data.getSkillInstance(id);
            // Only passives that are on get a toggle: a TOGGLE_PASSIVE sent to an off passive
            // would switch it on and start its MP cost.
            if (skill.isPassive() && skill.isEnabled()) {
                send(player, new SkillActionPacket(SkillActionPacket.ActionType.TOGGLE_PASSIVE, id, 0, 0));
            }
        }
    }

    /** Faces +z and looks down at what stands two blocks ahead (a small spider too). */
    static void lookDownAt(ServerPlayer player) {
        // The yaw of 0 and pitch of 33.6 give the facing the doc comment describes; the
        // cooperation test later lowers the pitch to 4 once the spider's eyes sit lower.
        player.m_146922_(0f);
        player.m_146926_(33.6f);
    }

    /** Skills rest 40 ticks after use. */
    static void waitForCooldown() {
        // 41 ticks, one more than the 40-tick rest, so the next use lands after the cooldown has
        // ended rather than on its last tick.
        for (int i = 0; i < 41; i++) {
            start.tick();
        }
    }

    /**
     * Reads the player's data through SpiderCapability; tests change it in place, so the values
     * they set are the ones the server reads on its next tick.
     */
    static PlayerSpiderData data(ServerPlayer player) {
        return SpiderCapability.get(player);
    }

    static boolean told(ServerPlayer player, String text) {
        // Matches a substring of each received message, so a test can check the fixed part of a
        // message that also carries a name or a number; every message the player has ever received
        // counts, earlier ones included.
        return player.getReceivedMessages().stream().anyMatch(c -> c.getString().contains(text));
    }

    /** The player's client: its level holds its own player, whose copy of the data the server syncs. */
    static LocalPlayer clientOf(ServerPlayer player) {
        // Replaces the client's level and player without restoring them; Perception's @AfterEach
        // puts the old ones back for the tests that call this.
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91073_ = new ClientLevel(Level.f_46428_);
        // The local player gets the server player's own profile, so the client and the server
        // agree on who he is.
        mc.f_91074_ = new LocalPlayer(mc, mc.f_91073_, player.m_36316_(), null, null);
        // The same entity id as the server player, so data synced for that id lands on this client
        // copy.
        mc.f_91074_.setId(player.m_19879_());
        // Adding the player to the level lets a lookup by entity id in the client level find him.
        mc.f_91073_.m_7967_(mc.f_91074_);
        return mc.f_91074_;
    }

    /** One frame of the HUD: what the overlays draw after the hotbar (texts, textures). */
    static final class Hud extends GuiGraphics {
        /**
         * Every String a text-drawing call received during the frame, in drawing order; tests
         * search it for labels such as "SET 1" or "AUDIO RADAR".
         */
        final List<String> texts = new ArrayList<>();
        /**
         * Every texture the frame drew; the danger vignette test expects exactly one entry, the
         * vanilla vignette, at low health.
         */
        final List<ResourceLocation> textures = new ArrayList<>();

        Hud() {
            // Built with a null second argument, so the texture-drawing and the second text
            // override must not pass their calls on; only the first text override calls super.
            super(Minecraft.m_91087_(), null);
            // Posting the Post event for HOTBAR in the constructor means that a new Hud() already
            // holds one complete frame of the mod's overlays once it returns.
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(Minecraft.m_91087_().m_91268_(), this, 0f,
                    VanillaGuiOverlay.HOTBAR.type()));
        }

        @Override
        public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
            // Records the text, then lets GuiGraphics draw it as usual and returns its result.
            texts.add(text);
            return super.m_280056_(font, text, x, y, color, dropShadow);
        }

        @Override
        public void m_280137_(Font font, String text, int x, int y, int color) {
            // Records the text and draws nothing.
            texts.add(text);
        }

        @Override
        public void m_280398_(ResourceLocation texture, int x, int y, int blitOffset, float u, float v, int width, int height,
                int textureWidth, int textureHeight) {
            // Records only the texture; position, UV and size are ignored, so tests can check
            // which textures were drawn but not where.
            textures.add(texture);
        }
    }

    // ---------------------------------------------------------------- stats and HUD
    @Nested
    class StatsAndHud {
        // The player's stats are cached per player tick; a title's stat bonus shows from the next tick,
        // and the max health attribute takes it at the next sync of the player's data (within a second).
        @Test
        void aTitlesStatBonusShowsOnTheNextTick() {
            // JcGreedy is named again in the /aldeto title command below, so the two names must
            // stay the same.
            ServerPlayer player = newcomer("JcGreedy", "small_lesser_taratect", 1700);
            // One tick lets the race's stats settle before the base maximum is read.
            start.tick();
            float maxHp = player.m_21233_();
            start.run(player, "/aldeto title add JcGreedy Ruler of Greed"); // +10% max HP
            // The bonus is rounded to whole HP: a maximum of 45 gives round(4.5f) = 5, so 50 is
            // expected.
            float withBonus = maxHp + Math.round(maxHp * 10 / 100f);
            // The data's maximum already holds the bonus when the command returns, before any tick
            // has passed.
            assertEquals(withBonus, data(player).getMaxHP(), 1e-4);
            // Polls at most 20 ticks, one second, for the attribute to pick up the synced maximum,
            // and stops as soon as it matches.
            for (int i = 0; i < 20 && player.m_21233_() != withBonus; i++) {
                start.tick();
            }
            assertEquals(withBonus, player.m_21233_(), 1e-4);
        }

        @Test
        void raceChoiceAppliesStatsToAttributesAndTicksRegenerateMp() {
            // A fresh player whose race was just chosen, with no tick run yet, so the attributes
            // come straight from the race choice.
            ServerPlayer player = newcomer("JcStats", "small_lesser_taratect", 1000);
            PlayerSpiderData data = data(player);
            assertTrue(data.isInitialized());
            // The first attribute holds getMaxHP() as is; the second holds attack / 10 scaled by
            // powerScale percent, so attack 30 at power scale 100 gives 3.0.
            assertEquals(data.getMaxHP(), player.m_21051_(Attributes.f_22276_).m_22135_(), 1e-6);
            assertEquals(data.getAttack() / 10.0 * data.getPowerScale() / 100.0,
                    player.m_21051_(Attributes.f_22281_).m_22135_(), 1e-4);

            // Passives go off first, because their per-second MP cost would eat into the
            // regeneration being measured.
            turnPassivesOff(player);
            // A maximum of 1000 leaves room for the regeneration, and starting from 0 makes the MP
            // after the loop equal to the MP gained.
            data.setMaxMP(1000);
            data.setMP(0);
            // 20 ticks make one second, and so one regeneration step.
            for (int i = 0; i < 20; i++) {
                start.tick();
            }
            // The overworld's magic level 100 gives 5 MP a second.
            assertEquals(5, data.getMP());
        }

        // Precise Magic Power Operation, on as it is learned, keeps its tier 1's bonus: one more second of regen.
        @Test
        void preciseMagicPowerOperationDoublesMpRegen() {
            ServerPlayer player = newcomer("JcPrecise", "small_lesser_taratect", 1100);
            // The skill is learned after the race choice, so the check below shows that it starts
            // out enabled.
            start.run(player, "/aldeto skill add JcPrecise precise_magic_power_operation");
            // Passives are switched off after the skill is learned, yet the assertion that follows
            // expects this skill to stay on.
            turnPassivesOff(player);
            PlayerSpiderData data = data(player);
            assertTrue(data.getSkillInstance("precise_magic_power_operation").isEnabled());
            data.setMaxMP(1000);
            data.setMP(0);
            for (int i = 0; i < 20; i++) {
                start.tick();
            }
            // 10 is twice the world's 5 MP a second from the test above.
            assertEquals(10, data.getMP());
        }

        @Test
        void aHundredTimesFasterPlayerDodgesUnlessTheAttackCannotBeDodged() {
            // Both players start at the same x, so the slow one's blow has a target within reach.
            ServerPlayer fast = newcomer("JcQuick", "small_lesser_taratect", 1200);
            ServerPlayer slow = newcomer("JcSlow", "small_lesser_taratect", 1200);
            // At least 100 times faster, even if one frightens the other (fear takes up to 20%).
            data(fast).setSpeed(200 * Math.max(1, data(slow).getSpeed()));
            float health = fast.m_21223_();
            // The damage call returns false for the dodged blow, the fast player's health stays
            // the same and he is told so.
            assertFalse(fast.m_6469_(fast.m_269291_().m_269075_(slow), 2f));
            assertEquals(health, fast.m_21223_());
            assertTrue(told(fast, "You dodged an attack!"));

            // A Hero Strike cannot be dodged.
            slow.getPersistentData().m_128379_("HeroStrikeActive", true);
            assertTrue(fast.m_6469_(fast.m_269291_().m_269075_(slow), 2f));
            assertTrue(fast.m_21223_() < health);
        }

        @Test
        void yellowSpRefillsAfterRestOnlyWhileRedSpRemains() {
            // The player is left with his passives on, so only the food level and the yellow SP
            // matter here.
            ServerPlayer player = newcomer("JcRester", "small_lesser_taratect", 1500);
            PlayerSpiderData data = data(player);
            // Red SP follows the food level.
            data.setSPYellow(0);
            player.m_36324_().m_38705_(0);
            // 610 ticks with no red SP: the yellow SP must still be 0 afterwards.
            for (int i = 0; i < 610; i++) {
                start.tick();
            }
            assertEquals(0, data.getSPYellow());
            // Food goes back to full, so red SP remains.
            player.m_36324_().m_38705_(20);
            for (int i = 0; i < 10; i++) {
                start.tick();
            }
            // After only 10 ticks with red SP, yellow SP has refilled to 5.
            assertEquals(5, data.getSPYellow());
        }

        @Test
        void hudOverlayOnTheBusHidesVanillaBarsOnlyOnceTheRaceIsChosen() {
            Minecraft mc = Minecraft.m_91087_();
            LocalPlayer before = mc.f_91074_;
            // The client's player is swapped for the test's own; finally puts the old one back
            // even if an assertion fails.
            try {
                LocalPlayer local = new LocalPlayer(mc, new ClientLevel(Level.f_46428_),
                        new GameProfile(UUID.randomUUID(), "JcLocal"), null, null);
                mc.f_91074_ = local;
                // The Pre events are built with null window and graphics; only the overlay type
                // matters to the handler under test.
                RenderGuiOverlayEvent.Pre health = new RenderGuiOverlayEvent.Pre(null, null, 0f, VanillaGuiOverlay.PLAYER_HEALTH.type());
                // The bus's post returns true when a handler cancels the event; before the race is
                // chosen the vanilla health bar is not cancelled.
                assertFalse(MinecraftForge.EVENT_BUS.post(health));
                // Initialization is set on the local player's capability directly; no server
                // player or packet is involved here.
                SpiderCapability.get(local).setInitialized(true);
                assertTrue(MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(null, null, 0f, VanillaGuiOverlay.PLAYER_HEALTH.type())));
                // The hotbar is never cancelled, even once the race is chosen, because the mod's
                // HUD draws after it.
                assertFalse(MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(null, null, 0f, VanillaGuiOverlay.HOTBAR.type())));
                // The Hud frame shows the skill HUD's slot label once the player is initialized.
                assertTrue(new Hud().texts.contains("SET 1"), "the skill HUD draws its slots");
            } finally {
                mc.f_91074_ = before;
            }
        }

        @Test
        void hudConfigScreenStoresMovedAndResizedPanelsInTheSettingsFile() throws Exception {
            Minecraft mc = Minecraft.m_91087_();
            File gameDir = mc.f_91069_;
            // Settings are written to a fresh temporary game directory, so the test neither reads
            // nor changes the real settings file.
            mc.f_91069_ = Files.createTempDirectory("jc-game").toFile();
            try {
                HUDConfigScreen.open();
                // open() puts the screen on the client, so the test drives that instance with
                // mouse calls.
                HUDConfigScreen screen = assertInstanceOf(HUDConfigScreen.class, mc.f_91080_);
                // The status panel starts at the top-left corner (-1, -1) with 92x49: grab its
                // middle and drag it 167 px right and 96 px down.
                assertTrue(screen.m_6375_(46, 24, 0));
                // The drag passes the new mouse position followed by the 167, 96 delta; the
                // release at the end stops the drag.
                screen.m_7979_(46 + 167, 24 + 96, 0, 167, 96);
                screen.m_6348_(46 + 167, 24 + 96, 0);
                // Shrinking from the bottom-right corner stops where the shorter side is 30 px.
                assertTrue(screen.m_6375_(254, 140, 0));
                // A drag of -200, -140 asks for far less than the minimum, so the size stops at
                // the limit asserted below.
                screen.m_7979_(54, 0, 0, -200, -140);
                screen.m_6348_(54, 0, 0);
                // Escape closes the screen and saves the settings to the temporary directory.
                screen.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
                assertNull(mc.f_91080_);

                // Placeholder values replace the in-memory position and width, so the load must
                // bring them back from the file.
                ModSettings.hudStatusX = Float.NaN;
                ModSettings.hudStatusW = -1;
                ModSettings.load();
                assertTrue(ModSettings.hudRelativeMode);
                // Positions are stored relative to the 427x240 screen on a -1..1 scale: 2 × 167 /
                // 427 − 1 ≈ −0.218.
                assertEquals(2f * 167 / 427 - 1f, ModSettings.hudStatusX, 1e-4);
                // Likewise 2 × 96 / 240 − 1 = −0.2.
                assertEquals(2f * 96 / 240 - 1f, ModSettings.hudStatusY, 1e-4);
                // The height stops at 30 and the width follows the panel's shape: 92 × 30 / 49 ≈
                // 56.3, which ends as 56.
                assertEquals(56, ModSettings.hudStatusW);
                assertEquals(30, ModSettings.hudStatusH);
            } finally {
                mc.f_91069_ = gameDir;
            }
        }

        @Test
        void hudConfigScreenKeepsAnUnsavedMoveWhenTheWindowIsResized() throws Exception {
            Minecraft mc = Minecraft.m_91087_();
            File gameDir = mc.f_91069_;
            mc.f_91069_ = Files.createTempDirectory("jc-game").toFile();
            try {
                // The same placeholder values as above, so the status panel starts from the place
                // the previous test's comment gives it.
                ModSettings.hudStatusX = Float.NaN;
                ModSettings.hudStatusY = Float.NaN;
                ModSettings.hudStatusW = -1;
                ModSettings.hudStatusH = -1;
                HUDConfigScreen.open();
                HUDConfigScreen screen = assertInstanceOf(HUDConfigScreen.class, mc.f_91080_);
                // Drag the status panel 100 px right; a window resize then sets the screen up again, as the host does.
                assertTrue(screen.m_6375_(46, 24, 0));
                screen.m_7979_(146, 24, 0, 100, 0);
                screen.m_6348_(146, 24, 0);
                // The resize to the same 427x240 sets the screen up again, as the host does after
                // a window resize; the earlier drag must survive it.
                screen.m_6575_(mc, 427, 240);
                screen.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
                // The saved x is the 100 px move: 2 × 100 / 427 − 1 ≈ −0.532.
                assertEquals(2f * 100 / 427 - 1f, ModSettings.hudStatusX, 1e-4);
            } finally {
                mc.f_91069_ = gameDir;
            }
        }

        // A settings file from before the relative HUD positions (flag false) is converted on load;
        // the voice volume and microphone it holds stay in the file.
        @Test
        void loadingAnOlderSettingsFileKeepsItsVoiceSettingsOnDisk() throws Exception {
            Minecraft mc = Minecraft.m_91087_();
            File gameDir = mc.f_91069_;
            mc.f_91069_ = Files.createTempDirectory("jc-game").toFile();
            try {
                // Relative mode off makes the saved file look like one written before relative HUD
                // positions.
                ModSettings.hudRelativeMode = false;
                ModSettings.voiceInputVolume = 0.5f;
                ModSettings.voiceMicDevice = "USB Mic";
                ModSettings.save();
                // The in-memory voice values are cleared before each load, so the values asserted
                // below can only come from the file.
                ModSettings.voiceInputVolume = 1.0f;
                ModSettings.voiceMicDevice = "";
                // The first load converts the older file; the second load that follows reads the
                // file as the conversion left it on disk.
                ModSettings.load();
                ModSettings.voiceInputVolume = 1.0f;
                ModSettings.voiceMicDevice = "";
                ModSettings.load();
                assertEquals(0.5f, ModSettings.voiceInputVolume, 1e-6);
                assertEquals("USB Mic", ModSettings.voiceMicDevice);
            } finally {
                // The voice defaults are restored and saved into the temporary directory before
                // the game directory is put back.
                ModSettings.voiceInputVolume = 1.0f;
                ModSettings.voiceMicDevice = "";
                ModSettings.save();
                mc.f_91069_ = gameDir;
            }
        }

        /** Health a fresh mob of the type loses to one plain hit of the player. */
        float hit(ServerPlayer player, EntityType<? extends LivingEntity> type, float amount) {
            LivingEntity mob = type.m_20615_(start.level);
            mob.m_6034_(player.m_20185_() + 2, 64, 0);
            start.level.m_7967_(mob);
            float health = mob.m_21223_();
            // The blow is sent as an attack from the player, so the player's titles and skills
            // take part in the damage.
            mob.m_6469_(mob.m_269291_().m_269075_(player), amount);
            // Returns the health lost, not the health left.
            return health - mob.m_21223_();
        }

        // The title panel's "Damage vs wyrm/dragon +15%" of Dragon Slayer: the same hit deals 15%
        // more to an earth dragon once the title is held, and no more to a zombie.
        @Test
        void dragonSlayerTitleAddsItsDamageAgainstAnEarthDragonOnly() {
            ServerPlayer player = newcomer("JcSlayer", "small_lesser_taratect", 1700);
            // Without the flag the mob could dodge, and the damage measured would be zero.
            player.getPersistentData().m_128379_("HeroStrikeActive", true); // the hits are not dodged
            // A hit of 1000 to a dragon: after the title the same hit must deal 15% of 1000, so
            // 150 more.
            float dragon = hit(player, MobRegistry.EARTH_DRAGON_ARABA.get(), 1000f);
            // The zombie's 10-damage baseline: the title must leave this number unchanged.
            float zombie = hit(player, EntityType.f_20501_, 10f);
            start.run(player, "/aldeto title add JcSlayer Dragon Slayer");
            assertTrue(data(player).hasTitle("Dragon Slayer"));
            assertEquals(dragon + 150f, hit(player, MobRegistry.EARTH_DRAGON_ARABA.get(), 1000f), 1e-2);
            assertEquals(zombie, hit(player, EntityType.f_20501_, 10f), 1e-3);
        }

        // Fortitude's growth correction (10 attack a level) shows in the attack stat on a level-up
        // and stays the player's attack growth bonus through a save and load of his data.
        @Test
        void attackGrowthBonusShowsInTheStatAndSurvivesSaveAndLoad() {
            ServerPlayer player = newcomer("JcGrower", "small_lesser_taratect", 1800);
            start.run(player, "/aldeto skill add JcGrower fortitude");
            PlayerSpiderData data = data(player);
            // The raw attack before the level-up, read with Fortitude already learned.
            int attack = data.getRawAttack();
            // Exactly the experience from level 1 to level 2, so a single level-up is expected.
            start.run(player, "/aldeto player exp add JcGrower " + ExpManager.getRequiredExp(data, 1));
            assertEquals(2, data.getLevel());
            // At least 10 more, since the race's own growth also adds to the raw attack.
            assertTrue(data.getRawAttack() >= attack + 10, "attack " + attack + " -> " + data.getRawAttack());

            // A second, fresh player receives the first one's serialized capabilities, so the
            // check covers a full save and load of the data.
            ServerPlayer loaded = start.join("JcGrowerLoaded");
            loaded.deserializeCaps(player.serializeCaps());
            assertEquals(data.getRawAttack(), data(loaded).getRawAttack());
            // The stored bonus is 10 for the one level gained, kept under the key
            // "AttackGrowthBonus" in the "aldeto:spider_data" tag.
            assertEquals(10, loaded.serializeCaps().m_128469_("aldeto:spider_data").m_128451_("AttackGrowthBonus"));
        }

        // Hit still gains experience from a bare-handed blow while Fortitude, a higher attack
        // capacity skill, is on.
        @Test
        void hitGainsExperienceWhileFortitudeIsOn() {
            ServerPlayer player = newcomer("JcHitter", "small_lesser_taratect", 2000);
            // Hit is learned before Fortitude, and Fortitude stays on for the blow below.
            start.run(player, "/aldeto skill add JcHitter hit");
            start.run(player, "/aldeto skill add JcHitter fortitude");
            player.getPersistentData().m_128379_("HeroStrikeActive", true); // the hits are not dodged
            SkillInstance hitSkill = data(player).getSkillInstance("hit");
            // The Hit skill's experience is read before the blow, so any gain comes from that one
            // blow.
            int exp = hitSkill.getExperience();
            // The blow is dealt through the helper, so the hit lands on a fresh zombie that cannot
            // dodge.
            hit(player, EntityType.f_20501_, 10f);
            assertTrue(hitSkill.getExperience() > exp, "hit exp " + exp + " -> " + hitSkill.getExperience());
        }

        // Physical Nullification (a Tier 3 skill): another player's blow does nothing.
        @Test
        void physicalNullificationTakesNoDamageFromAPlayersBlow() {
            ServerPlayer target = newcomer("JcUnhurt", "small_lesser_taratect", 1900);
            ServerPlayer attacker = newcomer("JcStriker", "small_lesser_taratect", 1902);
            // The target gets the skill after joining; the attacker has no flag, and the blow must
            // still deal nothing.
            start.run(target, "/aldeto skill add JcUnhurt physical_nullification");
            float health = target.m_21223_();
            // The damage call returns false and the health is unchanged.
            assertFalse(target.m_6469_(target.m_269291_().m_269075_(attacker), 2f));
            assertEquals(health, target.m_21223_());
        }

        // Resistance takes a flat 2.5% of max health per level off each hit, not a share of the hit.
        @Test
        void resistanceTakesAFlatShareOfMaxHealthOffAHit() {
            // A zombie is used because its maximum health is known: 20, so each Resistance level
            // takes 0.5 off a hit.
            Zombie zombie = EntityType.f_20501_.m_20615_(start.level);
            zombie.m_6034_(1950, 64, 0);
            start.level.m_7967_(zombie);
            // Amplifier 1 is level 2 of the effect, so two 2.5% shares are taken off.
            zombie.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 200, 1));
            float health = zombie.m_21223_();
            zombie.m_6469_(zombie.m_269291_().m_269264_(), 5f);
            // With 20 max health: 5 − 20 × 2 / 40 = 4 lost, no matter how large the hit is.
            assertEquals(5f - zombie.m_21233_() * 2 / 40f, health - zombie.m_21223_(), 1e-4);
        }

        // The SP tick takes over the hunger tick: with no red SP (food) left, the player starves a
        // point of health every 80 ticks.
        @Test
        void withoutRedSpThePlayerStarvesAPointEvery80Ticks() {
            ServerPlayer player = newcomer("JcStarving", "small_lesser_taratect", 1960);
            // Food at 0 means no red SP is left.
            player.m_36324_().m_38705_(0);
            float health = player.m_21223_();
            // 80 ticks, one starvation period: exactly one point of health lost.
            for (int i = 0; i < 80; i++) {
                start.tick();
            }
            assertEquals(health - 1, player.m_21223_(), 1e-4);
        }

        // Heat Nullification makes the player fire-immune: set alight, he does not burn.
        @Test
        void heatNullificationKeepsThePlayerFromBurning() {
            ServerPlayer player = newcomer("JcFireproof", "small_lesser_taratect", 1970);
            start.run(player, "/aldeto skill add JcFireproof heat_nullification");
            // The player is set alight after the skill is learned; the check that follows expects
            // him not to be burning.
            player.m_20254_(5);
            assertFalse(player.m_6060_());
        }

        // A petrification field of a fifth of max health takes a fifth off a blow's knockback.
        @Test
        void aPetrificationFieldLessensTheKnockbackOfABlow() {
            ServerPlayer attacker = newcomer("JcPusher", "small_lesser_taratect", 1982);
            Zombie zombie = EntityType.f_20501_.m_20615_(start.level);
            // The zombie stands 2 blocks on the −x side of the attacker, so the blow pushes it
            // toward −x.
            zombie.m_6034_(1980, 64, 0);
            start.level.m_7967_(zombie);
            // A field worth a fifth of the zombie's maximum health.
            PetrificationFieldHandler.addField(zombie, zombie.m_21233_() * 0.2f);
            attacker.getPersistentData().m_128379_("HeroStrikeActive", true); // a blow the zombie cannot dodge
            zombie.m_6469_(zombie.m_269291_().m_269075_(attacker), 1f);
            // The base knockback of 0.4 times 0.8 for the 20% field: −0.32 along x.
            assertEquals(-0.4 * 0.8, zombie.m_20184_().f_82479_, 1e-4);
        }

        // Petrification weighs on a jump: at half the field it is half as high; from 90% there is none.
        @Test
        void aPetrificationFieldLowersThenStopsAJump() {
            ServerPlayer player = newcomer("JcStiff", "small_lesser_taratect", 1990);
            // A field of half the maximum health; the velocity is cleared before each jump so only
            // the jump's own push is measured.
            PetrificationFieldHandler.addField(player, player.m_21233_() * 0.5f);
            player.m_20334_(0, 0, 0);
            player.m_6135_();
            // 0.42 is the base jump speed; half the field leaves 0.21.
            assertEquals(0.42 * 0.5, player.m_20184_().f_82480_, 1e-4);
            // Adding 0.4 more brings the field to 90% of the maximum.
            PetrificationFieldHandler.addField(player, player.m_21233_() * 0.4f);
            player.m_20334_(0, 0, 0);
            player.m_6135_();
            // From 90% on the jump gives no upward speed at all.
            assertEquals(0, player.m_20184_().f_82480_);
        }

        // A full petrification field makes a zombie sinking in deep water settle 50% faster, not
        // sink ever faster: each tick water keeps 0.8 of its speed and pulls it down 0.005 more.
        @Test
        void aPetrificationFieldSinksAZombieInWaterFasterToASteadySpeed() {
            Zombie zombie = new Zombie(EntityType.f_20501_, start.level) {
                @Override
                public boolean m_20069_() {
                    return true;
                }
            };
            zombie.m_6034_(2000, 40, 0);
            start.level.m_7967_(zombie);
            PetrificationFieldHandler.addField(zombie, zombie.m_21233_());
            for (int i = 0; i < 200; i++) {
                // Each step applies the water's own drag and pull by hand: without the field the
                // speed settles where v = 0.8v − 0.005, at −0.025.
                zombie.m_20334_(0, zombie.m_20184_().f_82480_ * 0.8 - 0.005, 0);
                // The zombie's movement step runs once per loop pass; 200 passes are enough for
                // the speed to settle.
                zombie.m_7023_(net.minecraft.world.phys.Vec3.f_82478_);
            }
            // With the full field the settled speed is 50% faster: −0.025 × 1.5 = −0.0375.
            assertEquals(-0.025 * 1.5, zombie.m_20184_().f_82480_, 1e-4);
        }

        // MP Recovery Speed adds its table's rate a second: 1 MP at Lv1, on top of the world's 5.
        @Test
        void mpRecoverySpeedAddsItsRateASecond() {
            ServerPlayer player = newcomer("JcMpRecoverer", "small_lesser_taratect", 2100);
            // Here the passives go off before the skill is learned, and the skill must still be
            // on.
            turnPassivesOff(player);
            start.run(player, "/aldeto skill add JcMpRecoverer mp_recovery_speed");
            PlayerSpiderData data = data(player);
            assertTrue(data.getSkillInstance("mp_recovery_speed").isEnabled());
            data.setMaxMP(1000);
            data.setMP(0);
            for (int i = 0; i < 20; i++) {
                start.tick();
            }
            // The world's 5 a second plus 1 from the skill at level 1.
            assertEquals(5 + 1, data.getMP());
        }

        // HP Rapid Recovery at Lv4 takes 2 rotted HP a second off, and shortens the rot timer by
        // 35% of a second each second.
        @Test
        void hpRapidRecoveryTakesRottedHpAndTheRotTimerDownASecondAtATime() {
            // Passives go off first, but the skill itself must be on for the assertion that
            // follows.
            ServerPlayer player = newcomer("JcRotted", "small_lesser_taratect", 2200);
            turnPassivesOff(player);
            start.run(player, "/aldeto skill add JcRotted hp_rapid_recovery");
            start.run(player, "/aldeto skill level set JcRotted hp_rapid_recovery 4");
            PlayerSpiderData data = data(player);
            assertTrue(data.getSkillInstance("hp_rapid_recovery").isEnabled());
            // Full MP, so the recovery cannot stop for lack of MP.
            data.setMaxMP(1000);
            data.setMP(1000);
            data.addRottedHP(10f); // the rot timer starts at 1200
            for (int i = 0; i < 20; i++) {
                start.tick();
            }
            // One second at level 4 takes 2 of the 10 rotted HP, leaving 8.
            assertEquals(10f - 2, data.getRottedHP(), 1e-3);
            // The timer loses its 20 ticks plus 35% of 20, that is 7: 1200 − 27 = 1173, within a
            // tolerance of 1.
            assertEquals(1200 - 20 - 7, data.getRotTimer(), 1);
        }
    }

    // ---------------------------------------------------------------- Demon Lord and Hero claims
    /** Average stats of 5000, the demon_lord skill and taboo 10: what the Demon Lord needs. */
    static void makeDemonLordWorthy(ServerPlayer player) {
        // The commands address the player by his own name, so the helper works for any newcomer.
        String name = player.m_7755_().getString();
        start.run(player, "/aldeto skill add " + name + " demon_lord");
        start.run(player, "/aldeto skill add " + name + " taboo");
        start.run(player, "/aldeto skill level set " + name + " taboo 10");
        // Fear (another player's Emperor aura, say) would cut the stats by up to a fifth.
        player.m_21195_(EffectRegistry.FEAR.get());
        PlayerSpiderData data = data(player);
        // All seven stats at 5000, so their average is 5000.
        data.setMaxHP(5000);
        data.setMaxMP(5000);
        data.setAttack(5000);
        data.setDefense(5000);
        data.setMagic(5000);
        data.setResistance(5000);
        data.setSpeed(5000);
    }

    @Nested
    class DemonLordAndHero {
        @Test
        void claimDemonLordFromTheSkillListGrantsTheTitleOnce() {
            // A lesser taratect can claim the title once the helper has made him worthy.
            ServerPlayer player = newcomer("JcDemon", "small_lesser_taratect", 3000);
            makeDemonLordWorthy(player);
            // The claim is the packet the skill list sends.
            send(player, new ClaimDemonLordPacket());
            assertTrue(data(player).hasTitle("Demon Lord"));
            // After the title is granted, it can no longer be offered, so a second claim is not
            // possible.
            assertFalse(data(player).canDemonLordBeOffered());
        }

        @Test
        void demonLordAndHeroExcludeEachOther() {
            // A human who claims Hero first, then tries for Demon Lord.
            ServerPlayer hero = newcomer("JcHero", "human", 5000);
            String name = hero.m_7755_().getString();
            // The reincarnation bonus may have turned the human into a vampire.
            start.run(hero, "/aldeto evolution set JcHero human");
            start.run(hero, "/aldeto skill add " + name + " hero");
            // The boss flag sets the condition for Hero directly.
            data(hero).setDefeatedSBossAtLowHealth(true);
            send(hero, new ClaimHeroPacket());
            assertTrue(data(hero).hasTitle("Hero"));
            makeDemonLordWorthy(hero);
            send(hero, new ClaimDemonLordPacket());
            // Holding Hero, even a worthy player is refused the Demon Lord title.
            assertFalse(data(hero).hasTitle("Demon Lord"));

            // The opposite order: Demon Lord first, then Hero.
            ServerPlayer lord = newcomer("JcLord", "human", 7000);
            start.run(lord, "/aldeto evolution set JcLord human");
            makeDemonLordWorthy(lord);
            send(lord, new ClaimDemonLordPacket());
            start.run(lord, "/aldeto skill add JcLord hero");
            data(lord).setDefeatedSBossAtLowHealth(true);
            send(lord, new ClaimHeroPacket());
            assertTrue(data(lord).hasTitle("Demon Lord"));
            // Holding Demon Lord, the Hero claim grants nothing.
            assertFalse(data(lord).hasTitle("Hero"));
        }

        @Test
        void claimWithoutTheConditionsGrantsNothing() {
            // A newcomer with no skills or stats for either claim.
            ServerPlayer player = newcomer("JcPlain", "small_lesser_taratect", 9000);
            send(player, new ClaimDemonLordPacket());
            send(player, new ClaimHeroPacket());
            assertFalse(data(player).hasTitle("Demon Lord"));
            assertFalse(data(player).hasTitle("Hero"));
        }
    }

    // ---------------------------------------------------------------- leadership
    @Nested
    class Leadership {
        @Test
        void considerAndStopConsideringTeammateKeys() {
            // Both at the same x, 3 blocks apart, close enough for a teammate request.
            ServerPlayer asker = newcomer("JcAsker", "small_lesser_taratect", 20000);
            ServerPlayer friend = newcomer("JcFriend", "small_lesser_taratect", 20003);
            Minecraft mc = Minecraft.m_91087_();
            LocalPlayer localBefore = mc.f_91074_;
            ClientLevel levelBefore = mc.f_91073_;
            try {
                // The friend's client runs a game: the request opens its prompt, whose Accept
                // button answers.
                mc.f_91073_ = new ClientLevel(Level.f_46428_);
                mc.f_91074_ = new LocalPlayer(mc, mc.f_91073_, new GameProfile(friend.m_20148_(), "JcFriend"), null, null);
                send(asker, new TeammateRequestPacket(friend.m_20148_()));
                // The request alone opens the prompt on the client.
                TeammateRequestScreen prompt = assertInstanceOf(TeammateRequestScreen.class, mc.f_91080_);
                // The Accept answer must go out as the friend, not as the asker who sent the last
                // packet.
                SimpleChannel.setLocalPlayer(() -> friend);
                // The click at (118, 150) hits the prompt's Accept button, which sends the answer
                // and closes the screen.
                prompt.m_6375_(88 + 30, 150, 0);
                assertNull(mc.f_91080_);
            } finally {
                mc.f_91074_ = localBefore;
                mc.f_91073_ = levelBefore;
            }
            // Acceptance is recorded on both sides.
            assertTrue(data(asker).isConsideredTeammate(friend.m_20148_()));
            assertTrue(data(friend).isConsideredTeammate(asker.m_20148_()));

            // Stopping from one side removes it from both.
            send(asker, new StopTeammatePacket(friend.m_20148_()));
            assertFalse(data(asker).isConsideredTeammate(friend.m_20148_()));
            assertFalse(data(friend).isConsideredTeammate(asker.m_20148_()));
        }

        @Test
        void teammateRequestRefusesSelfFarAndRepeated() {
            ServerPlayer asker = newcomer("JcLoner", "small_lesser_taratect", 21000);
            // Twenty blocks apart: too far for a request.
            ServerPlayer far = newcomer("JcFar", "small_lesser_taratect", 21020);
            // A request naming the asker himself is refused.
            send(asker, new TeammateRequestPacket(asker.m_20148_()));
            assertTrue(told(asker, "You cannot consider yourself"));
            send(asker, new TeammateRequestPacket(far.m_20148_()));
            assertTrue(told(asker, "Target is too far away."));
            // Stopping someone who was never a teammate only gets a message.
            send(asker, new StopTeammatePacket(far.m_20148_()));
            assertTrue(told(asker, "is not your teammate."));
        }

        // An acceptance naming a player who sent no request makes nobody a teammate.
        @Test
        void acceptingARequestNeverSentMakesNoTeammates() {
            ServerPlayer sly = newcomer("JcSly", "small_lesser_taratect", 21500);
            ServerPlayer named = newcomer("JcNamed", "small_lesser_taratect", 21503);
            // No request was sent, so this acceptance has nothing to answer.
            send(sly, new TeammateResponsePacket(named.m_20148_(), true));
            assertFalse(data(sly).isConsideredTeammate(named.m_20148_()));
            assertFalse(data(named).isConsideredTeammate(sly.m_20148_()));
        }

        @Test
        void cooperationInviteFormsATeamUpToTheLeadersCapacity() {
            ServerPlayer leader = newcomer("JcLeader", "small_lesser_taratect", 22000);
            // Same x as the leader and, just below, 2 blocks ahead on z, where lookDownAt points.
            ServerPlayer member = newcomer("JcMember", "small_lesser_taratect", 22000);
            ServerPlayer other = newcomer("JcOther", "small_lesser_taratect", 22020);
            member.m_6034_(22000, 64, 2);
            lookDownAt(leader);
            start.run(leader, "/aldeto skill add JcLeader cooperation");
            // Level 1 allows a team of two, the limit the full-team check relies on.
            start.run(leader, "/aldeto skill level set JcLeader cooperation 1");
            // The skill goes to slot 0, which each UseSkillPacket(0, 0) below uses.
            send(leader, new SkillActionPacket(SkillActionPacket.ActionType.ASSIGN, "cooperation", 0, 0));
            // Mode 1 invites the player in sight, who must know Cooperation too.
            send(leader, new UseSkillPacket(0, 0));
            // The first invite is refused because the member does not know Cooperation yet.
            assertTrue(told(leader, "JcMember doesn't have the Cooperation skill!"));
            start.run(member, "/aldeto skill add JcMember cooperation");
            start.run(other, "/aldeto skill add JcOther cooperation");
            // The wait clears the rest after the refused use, so the next use is not blocked.
            waitForCooldown();
            // The race-model poll in the wait gave the spiders their own box (0.4 high, eyes at 0.34): look lower.
            leader.m_146926_(4f);
            send(leader, new UseSkillPacket(0, 0));
            assertTrue(told(leader, "Invitation sent to JcMember"));
            // The member's own answer, sent as the member, makes him join.
            send(member, new CooperationPacket.InvitationResponsePacket(leader.m_20148_(), true));
            assertTrue(CooperationSkill.areInSameTeam(leader, member));
            assertTrue(CooperationSkill.isTeamLeader(leader));
            // Each other member adds 1% to the stats.
            // (A neighbour's random reincarnation skill, such as Emperor, may have frightened
            // the leader, which lowers stats too.)
            leader.m_21195_(EffectRegistry.FEAR.get());
            data(leader).setAttack(1000);
            // One other member adds 1%: 1000 → 1010.
            assertEquals(1010, data(leader).getAttack());

            // Level 1 holds two players: a third invitation finds the team full.
            member.m_6034_(22040, 64, 0);
            other.m_6034_(22000, 64, 2);
            waitForCooldown();
            send(leader, new UseSkillPacket(0, 0));
            // Level 1's two places are taken, so the third player cannot join.
            assertTrue(told(leader, "Your team is full! Max size: 2"));

            // A kick sent by a plain member names the leader and is refused.
            send(member, new CooperationPacket.KickMemberPacket(leader.m_20148_()));
            assertTrue(told(member, "Only the team leader can kick members!"));
            send(leader, new CooperationPacket.KickMemberPacket(member.m_20148_()));
            assertFalse(CooperationSkill.areInSameTeam(leader, member));
            // After the kick, leaving as the last member means the leader has no team at all.
            send(leader, new CooperationPacket.LeaveTeamPacket());
            assertNull(TeamManager.getInstance().getPlayerTeam(leader.m_20148_()));
        }

        /** Two newcomers side by side; the first invites the second, who accepts: a cooperation team of two. */
        ServerPlayer[] cooperationTeam(String leaderName, String memberName, double x) {
            // Both players at the same x, the member set 2 blocks ahead on z where lookDownAt
            // points.
            ServerPlayer leader = newcomer(leaderName, "small_lesser_taratect", x);
            ServerPlayer member = newcomer(memberName, "small_lesser_taratect", x);
            member.m_6034_(x, 64, 2);
            lookDownAt(leader);
            // Cooperation without a level set: the invite still forms a team of two.
            start.run(leader, "/aldeto skill add " + leaderName + " cooperation");
            start.run(member, "/aldeto skill add " + memberName + " cooperation");
            send(leader, new SkillActionPacket(SkillActionPacket.ActionType.ASSIGN, "cooperation", 0, 0));
            send(leader, new UseSkillPacket(0, 0));
            send(member, new CooperationPacket.InvitationResponsePacket(leader.m_20148_(), true));
            // The helper fails at once if the team did not form, before a test relies on it.
            assertTrue(CooperationSkill.areInSameTeam(leader, member));
            return new ServerPlayer[] {leader, member};
        }

        // Players of one cooperation team cannot hurt each other.
        @Test
        void cooperationTeamMatesCannotHurtEachOther() {
            ServerPlayer[] team = cooperationTeam("JcAlly", "JcAllyToo", 24000);
            ServerPlayer leader = team[0], member = team[1];
            try {
                float health = member.m_21223_();
                // The leader hits his own team member; the member's health must stay the same.
                member.m_6469_(member.m_269291_().m_269075_(leader), 2f);
                assertEquals(health, member.m_21223_());
            } finally {
                // The team is taken apart even if the check fails, so the names stay free for
                // other tests.
                send(leader, new CooperationPacket.KickMemberPacket(member.m_20148_()));
                send(leader, new CooperationPacket.LeaveTeamPacket());
            }
        }

        // A member who logs out leaves the team: the leader loses his 1% and has room again.
        @Test
        void aMemberWhoLogsOutLeavesTheCooperationTeam() {
            ServerPlayer[] team = cooperationTeam("JcStays", "JcLogsOut", 22100);
            ServerPlayer leader = team[0], member = team[1];

            // The member is removed from the player list and the logout event is posted, as a real
            // logout would be.
            start.server.m_6846_().removePlayer(member);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(member));
            // Fear is removed before the attack is set, as in the invite test.
            leader.m_21195_(EffectRegistry.FEAR.get());
            data(leader).setAttack(1000);
            // With no other member, no bonus: 1000 stays 1000.
            assertEquals(1000, data(leader).getAttack());
            // The team holds the leader alone, so there is room for another member.
            assertEquals(1, CooperationSkill.getTeamMembers(leader).size());
        }

        @Test
        void creatureTrainingContractIsOfferedAcceptedAndBroken() {
            ServerPlayer trainer = newcomer("JcTrainer", "small_lesser_taratect", 23000);
            // The target stands 2 blocks ahead on z, where the trainer looks.
            ServerPlayer target = newcomer("JcTrainee", "small_lesser_taratect", 23000);
            target.m_6034_(23000, 64, 2);
            lookDownAt(trainer);
            start.run(trainer, "/aldeto skill add JcTrainer creature_training");
            // The skill goes to slot 0, which the use below fires.
            send(trainer, new SkillActionPacket(SkillActionPacket.ActionType.ASSIGN, "creature_training", 0, 0));
            // The offer costs as much MP as the target's threat.
            data(trainer).setMaxMP(1000);
            data(trainer).setMP(1000);
            Minecraft mc = Minecraft.m_91087_();
            // The offer screen opens on the shared client, which here plays the target's part.
            send(trainer, new UseSkillPacket(0, 0));
            ContractAcceptScreen offer = assertInstanceOf(ContractAcceptScreen.class, mc.f_91080_);
            // The offer shows the server's success chance.
            List<String> drawn = new java.util.ArrayList<>();
            // The rendering context records each text drawn through the first text method and
            // draws nothing.
            offer.m_88315_(new GuiGraphics(mc, null) {
                @Override
                public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
                    drawn.add(text);
                    return x;
                }
            }, 0, 0, 0f);
            float chance = CreatureTrainingSkill.calculateSuccessChance(trainer, target, 1);
            // The percentage shown is the server's chance for level 1, rounded.
            assertTrue(drawn.contains("Success Chance: " + Math.round(chance) + "%"), drawn.toString());

            // The target's client answers with the Accept button.
            SimpleChannel.setLocalPlayer(() -> target);
            // The click at (118, 165) hits the Accept button; the answer goes out as the target.
            offer.m_6375_(88 + 25 + 5, 160 + 5, 0);
            // The contract makes the trainer the target's owner.
            assertEquals(trainer.m_20148_(), data(target).getOwnerUUID());
            assertTrue(told(trainer, "Contract formed with JcTrainee!"));

            // Breaking the contract is addressed by the target's entity id; afterwards the target
            // has no owner.
            send(trainer, new BreakContractPacket(target.m_19879_()));
            assertNull(data(target).getOwnerUUID());
            // The offer screen is cleared from the client, so it does not stay open into other
            // tests.
            mc.m_91152_(null);
        }

        // Force mode (mode 2) still rolls its chance: against a target far stronger than the trainer the
        // chance is 0, so no forced contract forms.
        @Test
        void forcingAFarStrongerTargetFails() {
            ServerPlayer trainer = newcomer("JcForcer", "small_lesser_taratect", 23100);
            ServerPlayer target = newcomer("JcStrong", "small_lesser_taratect", 23100);
            target.m_6034_(23100, 64, 2);
            lookDownAt(trainer);
            start.run(trainer, "/aldeto skill add JcForcer creature_training");
            send(trainer, new SkillActionPacket(SkillActionPacket.ActionType.ASSIGN, "creature_training", 0, 0));
            // One mode change moves the skill from mode 1 to mode 2, force.
            send(trainer, new ChangeSkillModePacket(0, true));
            // 7000 MP, enough to pay for a target whose threat has grown by 5000 attack.
            data(trainer).setMaxMP(7000);
            data(trainer).setMP(7000);
            data(target).setAttack(data(target).getAttack() + 5000);
            // The chance is 0 before the use, so the failure below comes from the roll, not from
            // any lack of MP.
            assertEquals(0f, CreatureTrainingSkill.calculateSuccessChance(trainer, target, 1));
            send(trainer, new UseSkillPacket(0, 0));
            assertTrue(told(trainer, "Training failed!"));
            assertNull(data(target).getOwnerUUID());
        }

        // Attack Target (mode 3) on a zombie 15 blocks ahead: the subordinate keeps it next tick, though another lies within 10 blocks.
        @Test
        void aCommandedTargetBeyondTenBlocksIsKept() {
            ServerPlayer leader = newcomer("JcCommander", "small_lesser_taratect", 25000);
            start.run(leader, "/aldeto skill add JcCommander leadership");
            send(leader, new SkillActionPacket(SkillActionPacket.ActionType.ASSIGN, "leadership", 0, 0));
            // Two mode changes move the skill from mode 1 to mode 3, Attack Target.
            send(leader, new ChangeSkillModePacket(0, true));
            send(leader, new ChangeSkillModePacket(0, true));
            Zombie[] zombies = new Zombie[3]; // subordinate, commanded target, bystander
            // The subordinate stands 2 blocks behind the leader, the target 15 blocks ahead on z,
            // and the bystander 3 blocks to the side of the subordinate, within 10 blocks of it.
            double[][] at = {{25000, -2}, {25000, 15}, {25003, -2}};
            for (int i = 0; i < 3; i++) {
                zombies[i] = EntityType.f_20501_.m_20615_(start.level);
                zombies[i].m_6034_(at[i][0], 64, at[i][1]);
                start.level.m_7967_(zombies[i]);
            }
            // The first zombie becomes the leader's subordinate.
            LeadershipManager.setVanillaOwner(zombies[0], leader);
            // Facing +z level, so the command picks the zombie 15 blocks ahead.
            leader.m_146922_(0f);
            leader.m_146926_(0f);
            send(leader, new UseSkillPacket(0, 0));
            assertEquals(zombies[1], zombies[0].m_5448_());
            // One tick runs the subordinate's own targeting, which must not swap to the nearer
            // bystander.
            start.tick();
            assertEquals(zombies[1], zombies[0].m_5448_());
        }

        // Mode 1 cycles the state of the subordinate in sight, anywhere within the skill's 10 blocks.
        @Test
        void theTargetedCommandReachesASubordinateSixBlocksAway() {
            ServerPlayer leader = newcomer("JcTargeter", "small_lesser_taratect", 25500);
            start.run(leader, "/aldeto skill add JcTargeter leadership");
            send(leader, new SkillActionPacket(SkillActionPacket.ActionType.ASSIGN, "leadership", 0, 0));
            Zombie zombie = EntityType.f_20501_.m_20615_(start.level);
            // Six blocks straight ahead, inside the 10-block reach.
            zombie.m_6034_(25500, 64, 6);
            start.level.m_7967_(zombie);
            LeadershipManager.setVanillaOwner(zombie, leader);
            // The state is read before the command so any change is seen.
            LeadershipManager.SubordinateState before = LeadershipManager.getState(zombie);
            // Facing +z at level pitch, so the zombie is in sight.
            leader.m_146922_(0f);
            leader.m_146926_(0f);
            send(leader, new UseSkillPacket(0, 0));
            assertNotEquals(before, LeadershipManager.getState(zombie));
        }
    }

    // ---------------------------------------------------------------- perception
    @Nested
    class Perception {
        /**
         * JUnit makes a new instance for each test, so these fields hold the client's player and
         * level as each test begins.
         */
        final LocalPlayer localBefore = Minecraft.m_91087_().f_91074_;
        final ClientLevel levelBefore = Minecraft.m_91087_().f_91073_;

        @AfterEach
        void restoreClient() {
            // Puts the saved client state back and clears the last appraisal result, so nothing
            // carries over into the next test.
            Minecraft.m_91087_().f_91074_ = localBefore;
            Minecraft.m_91087_().f_91073_ = levelBefore;
            AppraisalManager.setLastResult(null);
        }

        // While Telescopic Sight is held, the client's field of view is the options' one times the zoom.
        @Test
        void telescopicSightNarrowsTheClientsFieldOfView() {
            ServerPlayer player = newcomer("JcScope", "small_lesser_taratect", 26000);
            start.run(player, "/aldeto skill add JcScope telescopic_sight");
            // Full MP for the hold.
            data(player).setMP(data(player).getMaxMP());
            Minecraft mc = Minecraft.m_91087_();
            LocalPlayer before = mc.f_91074_;
            try {
                // A local player is needed for the handler, so the zoom reaches this client.
                mc.f_91074_ = new LocalPlayer(mc, new ClientLevel(Level.f_46428_), new GameProfile(UUID.randomUUID(), "JcScopeClient"), null, null);
                send(player, new SkillActionPacket(SkillActionPacket.ActionType.ASSIGN, "telescopic_sight", 0, 0));
                send(player, new UseSkillPacket(0, 0));
                // Two ticks let the held skill start and its zoom reach the client.
                start.tick();
                start.tick();
                float zoom = com.aldeto.mod.client.TelescopicSightHandler.getZoomMultiplier();
                assertTrue(zoom < 1f);
                // The client's computed field of view equals the option's value times the zoom
                // multiplier.
                assertEquals(mc.f_91066_.m_231837_().m_231551_() * zoom, mc.f_91063_.m_109141_(mc.f_91063_.m_109153_(), 1f, true), 1e-3);
            } finally {
                // The hold is cancelled and a tick run, so the zoom ends before the client player
                // is put back.
                send(player, new com.aldeto.mod.network.CancelSkillCastPacket(0));
                start.tick();
                mc.f_91074_ = before;
            }
        }

        @Test
        void selfAppraisalReachesTheClient() {
            ServerPlayer player = newcomer("JcAppraiser", "small_lesser_taratect", 24000);
            // A client copy of this player, so the appraisal sent to him has a player to land on.
            clientOf(player);
            start.run(player, "/aldeto skill add JcAppraiser appraisal");
            send(player, new SkillActionPacket(SkillActionPacket.ActionType.ASSIGN, "appraisal", 0, 0));
            // One mode change moves Appraisal to its second mode, in which the player appraises
            // himself.
            send(player, new ChangeSkillModePacket(0, true));
            // The last result is cleared first, so only this use can fill it.
            AppraisalManager.setLastResult(null);
            send(player, new UseSkillPacket(0, 0));
            // Waits at most 40 ticks, and stops as soon as the result arrives.
            for (int i = 0; i < 40 && AppraisalManager.getActiveResult() == null; i++) {
                start.tick();
            }
            assertNotNull(AppraisalManager.getActiveResult());
            assertTrue(AppraisalManager.getActiveResult().name.endsWith("JcAppraiser"));
            // The appraisal also appears in a HUD frame.
            assertTrue(new Hud().texts.stream().anyMatch(t -> t.contains("JcAppraiser")), "the appraisal is drawn");
        }

        @Test
        void soulVisionCostsMpAndSpAndTellsTheClient() {
            ServerPlayer player = newcomer("JcSeer", "small_lesser_taratect", 25000);
            lookDownAt(player);
            start.run(player, "/aldeto skill add JcSeer industriousness");
            // Without any soul mark, asking for soul vision only brings a message.
            send(player, new ActivateSoulVisionPacket());
            assertTrue(told(player, "No soul marks"));

            Zombie marked = EntityType.f_20501_.m_20615_(start.level);
            // The zombie stands 2 blocks ahead, where lookDownAt points.
            marked.m_6034_(25000, 64, 2);
            start.level.m_7967_(marked);
            try {
                // Mode 1 of Industriousness marks the soul the player looks at.
                send(player, new SkillActionPacket(SkillActionPacket.ActionType.ASSIGN, "industriousness", 0, 0));
                // Industriousness in slot 0, mode 1, marks the zombie's soul.
                send(player, new UseSkillPacket(0, 0));
                PlayerSpiderData data = data(player);
                assertTrue(data.hasSoulMark(marked.m_20148_()));
                data.setMaxMP(1000);
                data.setMaxSPYellow(1000);
                // 10 MP is short of the cost while 50 yellow SP is enough, so the refusal comes
                // from MP.
                data.setMP(10);
                data.setSPYellow(50);
                send(player, new ActivateSoulVisionPacket(marked.m_20148_()));
                assertTrue(told(player, "Not enough resources"));
                // A refused request takes nothing.
                assertEquals(10, data.getMP());
                assertEquals(50, data.getSPYellow());

                data.setMP(100);
                // With 100 MP the vision costs 50 MP and 20 yellow SP.
                send(player, new ActivateSoulVisionPacket(marked.m_20148_()));
                assertEquals(50, data.getMP());
                assertEquals(30, data.getSPYellow());
                // The client handler is told which soul is being watched.
                assertTrue(SoulVisionHandler.isActive());
                assertEquals(marked.m_20148_(), SoulVisionHandler.getActiveTargetUuid());
            } finally {
                // The zombie is removed and the handler cleared even when a check fails.
                marked.m_146870_();
                SoulVisionHandler.clear();
            }
        }

        @Test
        void visionEnhancementToggleSetsTheClientsViewDistance() {
            ServerPlayer player = newcomer("JcEyes", "small_lesser_taratect", 26000);
            start.run(player, "/aldeto skill add JcEyes vision_enhancement");
            // At level 5 the view distance multiplier is 2.25.
            start.run(player, "/aldeto skill level set JcEyes vision_enhancement 5");
            SkillActionPacket toggle = new SkillActionPacket(SkillActionPacket.ActionType.TOGGLE_PASSIVE, "vision_enhancement", 0, 0);
            // The passive may already be on after learning, in which case one toggle turns it off;
            // a second toggle then turns it on.
            send(player, toggle);
            if (!data(player).getSkillInstance("vision_enhancement").isEnabled()) {
                send(player, toggle);
            }
            assertTrue(VisionEnhancementHandler.isActive());
            assertEquals(2.25f, VisionEnhancementHandler.getDistanceMultiplier(), 1e-6);
            // One more toggle switches it off and brings the multiplier back to 1.0.
            send(player, toggle);
            assertFalse(VisionEnhancementHandler.isActive());
            assertEquals(1.0f, VisionEnhancementHandler.getDistanceMultiplier(), 1e-6);
        }

        @Test
        void clairvoyanceHeldZoomsTheClientUntilYellowSpRunsOut() {
            ServerPlayer player = newcomer("JcFarSight", "small_lesser_taratect", 28000);
            start.run(player, "/aldeto skill add JcFarSight clairvoyance");
            send(player, new SkillActionPacket(SkillActionPacket.ActionType.ASSIGN, "clairvoyance", 0, 0));
            try {
                // The use starts the hold; a tick later the client is zooming without the x-ray.
                send(player, new UseSkillPacket(0, 0));
                start.tick();
                assertTrue(ClairvoyanceXrayHandler.isZoomActive());
                assertFalse(ClairvoyanceXrayHandler.isXrayActive());

                // Each second costs yellow SP, or red SP (the food level) once yellow is gone;
                // with neither left the view is switched off.
                data(player).setSPYellow(0);
                player.m_36324_().m_38705_(0);
                // One second, one payment, which it cannot make.
                for (int i = 0; i < 20; i++) {
                    start.tick();
                }
                assertFalse(ClairvoyanceXrayHandler.isZoomActive());
            } finally {
                // The handler is cleared even when a check fails.
                ClairvoyanceXrayHandler.clear();
            }
        }

        @Test
        void dangerPerceptionStaysOffWhileDetectionIsOn() {
            ServerPlayer player = newcomer("JcWary", "small_lesser_taratect", 27000);
            start.run(player, "/aldeto skill add JcWary danger_perception");
            start.run(player, "/aldeto skill add JcWary detection");
            SkillActionPacket detection = new SkillActionPacket(SkillActionPacket.ActionType.TOGGLE_PASSIVE, "detection", 0, 0);
            SkillActionPacket danger = new SkillActionPacket(SkillActionPacket.ActionType.TOGGLE_PASSIVE, "danger_perception", 0, 0);
            PlayerSpiderData data = data(player);
            // Detection is switched on if learning left it off.
            if (!data.getSkillInstance("detection").isEnabled()) {
                send(player, detection);
            }
            assertTrue(data.getSkillInstance("detection").isEnabled());
            // A first toggle may only switch off the Danger Perception that was on already.
            send(player, danger);
            if (!told(player, "Cannot enable Danger Perception")) {
                send(player, danger);
            }
            assertTrue(told(player, "Cannot enable Danger Perception while Detection is active!"));
            assertFalse(data.getSkillInstance("danger_perception").isEnabled());

            // Once Detection is off, the same toggle switches Danger Perception on.
            send(player, detection);
            send(player, danger);
            assertTrue(data.getSkillInstance("danger_perception").isEnabled());
        }

        // A world played before: its game time is a day ahead of the server's tick counter since start.
        @Test
        void audioRadarShowsASoundHeardInAnOldWorld() {
            ServerPlayer player = newcomer("JcListener", "small_lesser_taratect", 29000);
            start.run(player, "/aldeto skill add JcListener auditory_expansion");
            Minecraft mc = Minecraft.m_91087_();
            LocalPlayer localBefore = mc.f_91074_;
            ClientLevel levelBefore = mc.f_91073_;
            Zombie zombie = EntityType.f_20501_.m_20615_(start.level);
            try {
                // The client level's time is moved to the server's game time plus 24000 ticks, one
                // day further.
                mc.f_91073_ = new ClientLevel(Level.f_46428_);
                for (int i = 0; i < start.level.m_46467_() + 24000; i++) {
                    mc.f_91073_.tickTime();
                }
                // A local player with the server player's UUID, at the same spot.
                mc.f_91074_ = new LocalPlayer(mc, mc.f_91073_, new GameProfile(player.m_20148_(), "JcListener"), null, null);
                mc.f_91074_.m_6034_(29000, 64, 0);
                SkillActionPacket toggle = new SkillActionPacket(SkillActionPacket.ActionType.TOGGLE_PASSIVE, "auditory_expansion", 0, 0);
                // The passive may already be on after learning, in which case the first toggle
                // turns it off and the second turns it back on.
                send(player, toggle);
                if (!data(player).getSkillInstance("auditory_expansion").isEnabled()) {
                    send(player, toggle);
                }
                // The zombie stands 4 blocks away, inside the radar's range.
                zombie.m_6034_(29000, 64, 4);
                start.level.m_7967_(zombie);
                // The zombie makes a sound, and 10 ticks carry it to the client.
                zombie.m_5496_(SoundEvents.f_12019_, 1f, 1f);
                for (int i = 0; i < 10; i++) {
                    start.tick();
                }
                // The radar draws each sound as a 5x5 dot, red for a hostile mob.
                int[] dots = {0};
                GuiGraphics counting = new GuiGraphics(mc, null) {
                    @Override
                    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
                        // Only 5x5 fills count, with the alpha masked off, so other shapes or
                        // colours are not counted.
                        if (maxX - minX == 5 && maxY - minY == 5 && (color & 0xFFFFFF) == 0xFF4444) dots[0]++;
                    }
                };
                MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(mc.m_91268_(), counting, 0f, VanillaGuiOverlay.HOTBAR.type()));
                // Exactly one red dot: the zombie's sound.
                assertEquals(1, dots[0]);
            } finally {
                zombie.m_146870_();
                // The passive is toggled once more, a zombie is removed and the client put back,
                // so nothing carries into other tests.
                send(player, new SkillActionPacket(SkillActionPacket.ActionType.TOGGLE_PASSIVE, "auditory_expansion", 0, 0));
                mc.f_91074_ = localBefore;
                mc.f_91073_ = levelBefore;
            }
        }

        @Test
        void auditoryExpansionShowsTheRadarAndLowHealthTheDangerVignette() {
            ServerPlayer player = newcomer("JcEars", "small_lesser_taratect", 29000);
            // The client copy of the player whose health the vignette reads.
            LocalPlayer local = clientOf(player);
            SkillActionPacket toggle = new SkillActionPacket(SkillActionPacket.ActionType.TOGGLE_PASSIVE, "auditory_expansion", 0, 0);
            try {
                start.run(player, "/aldeto skill add JcEars auditory_expansion");
                send(player, toggle);
                // Toggled again if the first toggle only switched off a passive that was already
                // on.
                if (!data(player).getSkillInstance("auditory_expansion").isEnabled()) {
                    send(player, toggle);
                }
                // A HUD frame shows the radar's label.
                assertTrue(new Hud().texts.contains("AUDIO RADAR"));

                // At full health no texture is drawn.
                assertTrue(new Hud().textures.isEmpty(), "no vignette at full health");
                // Setting the client player's health to 2 brings up the vignette.
                local.m_21153_(2f);
                assertEquals(List.of("minecraft:textures/misc/vignette.png"),
                        new Hud().textures.stream().map(ResourceLocation::toString).toList(), "the vignette at low health");
            } finally {
                // The passive is switched off only if it is still on, so the cleanup does not
                // switch it back on.
                if (AuditoryExpansionHandler.isActive()) {
                    send(player, toggle);
                }
            }
        }

        @Test
        void aZombieTargetingAPlayerWithDangerPerceptionWarnsTheClient() {
            ServerPlayer player = newcomer("JcHunted", "small_lesser_taratect", 30000);
            start.run(player, "/aldeto skill add JcHunted danger_perception");
            PlayerSpiderData data = data(player);
            // Danger Perception is switched on only if learning left it off.
            if (!data.getSkillInstance("danger_perception").isEnabled()) {
                send(player, new SkillActionPacket(SkillActionPacket.ActionType.TOGGLE_PASSIVE, "danger_perception", 0, 0));
            }
            assertTrue(data.getSkillInstance("danger_perception").isEnabled());
            Minecraft mc = Minecraft.m_91087_();
            ClientLevel levelBefore = mc.f_91073_;
            LocalPlayer localBefore = mc.f_91074_;
            List<net.minecraft.sounds.SoundEvent> heard = new java.util.ArrayList<>();
            // The client level records each sound it would play and plays none.
            mc.f_91073_ = new ClientLevel(Level.f_46428_) {
                @Override
                public void m_6263_(net.minecraft.world.entity.player.Player who, double x, double y, double z,
                        net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
                    heard.add(sound);
                }
            };
            // A local player with the server player's profile, so the warning reaches this client.
            mc.f_91074_ = new LocalPlayer(mc, mc.f_91073_, player.m_36316_(), null, null);
            Zombie zombie = EntityType.f_20501_.m_20615_(start.level);
            zombie.m_6034_(30003, 64, 0);
            start.level.m_7967_(zombie);
            // The zombie is added to the client level as well, so the client can find it by the
            // same id.
            mc.f_91073_.m_7967_(zombie); // the client shows the zombie under the same id
            try {
                // Targeting the player sends the client exactly one warning sound.
                zombie.m_6710_(player);
                assertEquals(List.of(net.minecraft.sounds.SoundEvents.f_11699_), heard);
            } finally {
                zombie.m_146870_();
                mc.f_91073_ = levelBefore;
                mc.f_91074_ = localBefore;
            }
        }

        // A Thought Super-Acceleration window opened before a player logs out does not shield him
        // once he is back: the new player's tick count starts again from 0.
        @Test
        void aDodgeWindowOpenedBeforeLoggingOutDoesNotShieldThePlayerBack() {
            ServerPlayer player = newcomer("JcThinker", "small_lesser_taratect", 31000);
            ServerPlayer striker = newcomer("JcStrikesBack", "small_lesser_taratect", 31002);
            start.run(player, "/aldeto skill add JcThinker thought_super_acceleration");
            // Full MP, and 100 ticks before the use.
            data(player).setMP(data(player).getMaxMP());
            for (int i = 0; i < 100; i++) {
                start.tick();
            }
            send(player, new SkillActionPacket(SkillActionPacket.ActionType.ASSIGN, "thought_super_acceleration", 0, 0));
            // The use opens the dodge window.
            send(player, new UseSkillPacket(0, 0));
            assertTrue(told(player, "Dodge window"));
            // The player is removed from the list and the logout event posted while the window is
            // still open.
            start.server.m_6846_().removePlayer(player);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));

            // The same name joins again as a new player object.
            ServerPlayer back = newcomer("JcThinker", "small_lesser_taratect", 31000);
            start.run(back, "/aldeto skill add JcThinker thought_super_acceleration");
            // The skill is learned again, so only the window carried over could shield him.
            start.run(back, "/aldeto skill revoke JcThinker skanda"); // a random Skanda's speed would dodge the hit
            float health = back.m_21223_();
            // The blow lands: the call returns true and health drops.
            assertTrue(back.m_6469_(back.m_269291_().m_269075_(striker), 2f));
            assertTrue(back.m_21223_() < health);
        }
    }
}
