/*
 * Drives the mod end to end through one booted Start harness: each test joins a new player,
 * usually begins life by clicking the race screen, then acts through typed commands, client
 * packets or damage to spawned mobs. It asserts on the player's PlayerSpiderData, skill
 * capability, held items and received chat. The harness and the join counter are static and shared
 * by every nested class, so player names never repeat across tests. World-wide state such as the
 * TRUE_UNIQUE game rule, skill bans, unique owners and box overrides is put back in finally blocks
 * so later tests start clean. Packets go through send, which sets the sending player before the
 * channel reads it and ticks once so the server handles the packet before assertions run.
 */
package com.aldeto.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldeto.mod.client.StarterRaceInfo;
import com.aldeto.mod.client.gui.RaceSelectionScreen;
import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.block.StoneStatueBlockEntity;
import com.aldeto.mod.core.events.KumoLevelUpEvent;
import com.aldeto.mod.core.events.KumoPreLevelUpEvent;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.logic.ExpManager;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.spawn.RaceSpawnConfig;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.data.BlockRegistry;
import com.aldeto.mod.data.ItemRegistry;
import com.aldeto.mod.data.MobRegistry;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.SelectRacePacket;
import com.aldeto.mod.network.SkillActionPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

// Through the start: choosing a race on the race screen and resetting it, experience from
// kills with the level-up events, and the mod's commands typed by a player.
class CommandJobsTest {
    /**
     * Booted once before any test and shared by all nested classes; it holds the server and level
     * that the helpers and tests act on.
     */
    static Start start;
    /**
     * Counter behind fresh's names, incremented before use, so the first player is Ja1, the next
     * Ja2. It is never reset, which keeps every name unique for the whole run.
     */
    static int joined;

    /**
     * As a static BeforeAll in the outer class, this runs once, and the nested test classes reuse
     * the same booted harness.
     */
    @BeforeAll
    static void boot() throws Exception {
        start = Start.boot();
    }

    /** A new player per test, so that no test sees another's data. */
    static ServerPlayer fresh() {
        return start.join("Ja" + (++joined));
    }

    /** A new player who has begun life as the first starter race (the small lesser taratect). */
    static ServerPlayer spider() {
        // Joining opens the race selection screen, which screen() then reads. Clicking Begin Life
        // without an arrow keeps the default entry, and the tick lets the server apply the choice
        // before the player is returned.
        ServerPlayer player = fresh();
        click(screen(), "Begin Life");
        start.tick();
        return player;
    }

    static PlayerSpiderData data(ServerPlayer player) {
        // Every assertion on race, level, skills and titles reads through this capability lookup.
        return SpiderCapability.get(player);
    }

    static String said(ServerPlayer player) {
        // Joins every message received so far, one per line, so contains checks can match output
        // from any earlier command, not just the last one.
        return player.getReceivedMessages().stream().map(Component::getString).collect(Collectors.joining("\n"));
    }

    static String lastSaid(ServerPlayer player) {
        // Takes only the newest message; it throws if nothing has been received, so callers use it
        // straight after a command that replies.
        List<Component> got = player.getReceivedMessages();
        return got.get(got.size() - 1).getString();
    }

    static Screen screen() {
        // The client's currently open screen, or null once it has closed, as the Begin Life test
        // expects.
        return Minecraft.m_91087_().f_91080_;
    }

    /** Clicks the screen's button with this label where it stands, as the mouse would. */
    static void click(Screen screen, String label) {
        // Widgets are matched on their exact label text. The click lands one pixel inside the
        // button's top-left corner so the screen's own hit test routes it, and the assertion
        // requires the screen to report the click as handled.
        for (Object widget : screen.f_169369_) {
            if (widget instanceof AbstractWidget button && button.m_6035_().getString().equals(label)) {
                assertTrue(screen.m_6375_(button.m_252754_() + 1, button.m_252907_() + 1, 0));
                return;
            }
        }
        // Reached only when no widget carries the label, naming both the label and the screen in
        // the failure.
        throw new AssertionError("no button " + label + " on " + screen);
    }

    /** A client packet from this player's game. */
    static void send(ServerPlayer player, Object packet) {
        // The channel takes the sending player from this supplier, so it must be set before
        // sendToServer; the tick afterwards lets the server process the packet before the caller
        // asserts.
        SimpleChannel.setLocalPlayer(() -> player);
        NetworkManager.INSTANCE.sendToServer(packet);
        start.tick();
    }

    @Nested
    class RaceChoice {
        // The addon puts Great Sage and Predator in the reincarnation skill pool during its setup.
        @Test
        void theAddonsSkillsAreInTheReincarnationPool() {
            assertTrue(com.aldeto.mod.core.skill.SkillBanConfig.getReincarnationSkills().containsAll(List.of("great_sage", "predator")));
        }

        @Test
        void joiningOpensTheRaceScreenAndBeginLifeStartsTheChosenRace() {
            ServerPlayer player = fresh();
            // A new player stays uninitialized until a race is chosen, and joining alone must
            // already have opened the selection screen.
            assertFalse(data(player).isInitialized());
            Screen screen = screen();
            assertInstanceOf(RaceSelectionScreen.class, screen);

            // One step forward from the default entry lands on the small lesser snail, as the
            // assertion below confirms.
            click(screen, ">");
            click(screen, "Begin Life");
            start.tick();

            PlayerSpiderData data = data(player);
            assertTrue(data.isInitialized());
            assertEquals(SnailEvolution.SMALL_LESSER_SNAIL, data.getCurrentEvolution());
            assertEquals(1, data.getLevel());
            // getMaxHP is cast to float to compare with the entity's health, showing the player
            // begins at full health for the race's maximum.
            assertEquals((float) data.getMaxHP(), player.m_21223_());
            assertNull(screen(), "the screen closes");
        }

        @Test
        void everyRaceOnTheScreenIsOneTheServerKnows() {
            for (StarterRaceInfo race : StarterRaceInfo.STARTER_RACES) {
                // Entries with no evolution have no single race to check, so they are skipped.
                if (race.evolution == null) {
                    continue;
                }
                ServerPlayer player = fresh();
                // The packet is sent directly instead of clicking, so each race id is checked
                // without stepping through the screen.
                send(player, new SelectRacePacket(race.raceId));
                PlayerSpiderData data = data(player);
                assertTrue(data.isInitialized(), race.raceId);
                if (race.evolution == HumanEvolution.HUMAN) {
                    // unless the reincarnation bonus rolled the vampire progenitor
                    assertTrue(data.isHumanRace() || data.hasTitle("Progenitor"), race.raceId);
                } else {
                    assertEquals(race.evolution, data.getCurrentEvolution(), race.raceId);
                }
            }
        }

        @Test
        void theRandomEntrySendsOneOfTheRealRaces() {
            ServerPlayer player = fresh();
            // One step back from the default selects the random entry; the result only needs to
            // match some listed race, or the Progenitor title outcome.
            click(screen(), "<");
            click(screen(), "Begin Life");
            start.tick();
            assertTrue(data(player).isInitialized());
            assertTrue(StarterRaceInfo.STARTER_RACES.stream().anyMatch(race -> race.evolution == data(player).getCurrentEvolution())
                    || data(player).hasTitle("Progenitor"));
        }

        @Test
        void aSecondChoiceChangesNothing() {
            ServerPlayer player = spider();
            // A second SelectRacePacket once the player is initialized is ignored, so the race
            // stays the taratect rather than switching to the snail.
            send(player, new SelectRacePacket(SnailEvolution.SMALL_LESSER_SNAIL.getId()));
            assertEquals(SpiderEvolution.SMALL_LESSER_TARATECT, data(player).getCurrentEvolution());
        }

        @Test
        void raceResetClearsTheRaceAndSlotsAndReopensTheScreen() {
            ServerPlayer player = spider();
            String name = player.m_6302_();
            // Level 7 and a filled slot give the reset something to clear, so the later checks for
            // level 1 and an empty slot show real changes.
            start.run(player, "/aldeto player level set " + name + " 7");
            // With ifPresent, both this edit and the later slot check do nothing if the skill
            // capability is absent.
            SkillCapability.get(player).ifPresent(skills -> skills.getSkillSet(0).getSlot(0).setSkillId("poison_fang"));

            start.run(player, "/aldeto race reset " + name);

            PlayerSpiderData data = data(player);
            assertFalse(data.isInitialized());
            assertEquals(1, data.getLevel());
            assertTrue(data.getSkills().isEmpty());
            SkillCapability.get(player).ifPresent(skills -> assertTrue(skills.getSkillSet(0).getSlot(0).isEmpty()));
            // The reset reopens the selection screen, and Begin Life works again because the data
            // is uninitialized once more.
            assertInstanceOf(RaceSelectionScreen.class, screen());

            click(screen(), "Begin Life");
            start.tick();
            assertTrue(data(player).isInitialized());
        }

        // A spider who dies respawns at his race's spawn: the Great Elroe Labyrinth's upper stratum.
        @Test
        void aDeadSpiderRespawnsInTheLabyrinth() {
            ServerPlayer player = spider();
            // Damage of 100000 far exceeds any maximum health, so the spider dies and respawn
            // takes the death path.
            player.m_6469_(player.m_269291_().m_269264_(), 100000f);
            ServerPlayer respawned = start.respawn(player);
            assertEquals(RaceSpawnConfig.GREAT_ELROE_LABYRINTH_KEY, respawned.m_9236_().m_46472_());
            // a free spot searched for from the stratum's height, within 32 blocks of it
            assertEquals(RaceSpawnConfig.UPPER_STRATUM_Y, respawned.m_20186_(), 32.1);
        }

        // An uncharged respawn anchor at the saved spawn does not keep it: the race's spawn is used.
        @Test
        void aDeadSpiderWithAnEmptyAnchorRespawnsInTheLabyrinth() {
            ServerPlayer player = spider();
            BlockPos anchor = new BlockPos(40, 64, 40);
            // The anchor is placed in its default block state, which holds no charge; flag 3
            // updates neighbours and clients as for any placed block.
            start.level.m_7731_(anchor, new RespawnAnchorBlock(BlockBehaviour.Properties.m_284310_()).m_49966_(), 3);
            // The anchor's position becomes the player's saved spawn, so the test shows an
            // uncharged anchor is passed over for the race's spawn.
            player.m_9158_(Level.f_46428_, anchor, 0f, true, false);
            player.m_6469_(player.m_269291_().m_269264_(), 100000f);
            ServerPlayer respawned = start.respawn(player);
            assertEquals(RaceSpawnConfig.GREAT_ELROE_LABYRINTH_KEY, respawned.m_9236_().m_46472_());
        }

        @Test
        void raceResetReleasesTheUniqueSkillsThePlayerHeld() {
            // With TRUE_UNIQUE on, a unique skill or title can have only one owner; the rule is
            // switched back off in finally so later tests see the default.
            GameRules.BooleanValue trueUnique = start.level.m_46469_().m_46170_(ModGameRules.TRUE_UNIQUE);
            trueUnique.m_46246_(true, start.server);
            ServerPlayer holder = spider();
            ServerPlayer other = spider();
            try {
                start.run(holder, "/aldeto skill add " + holder.m_6302_() + " diligence");
                start.run(other, "/aldeto skill add " + other.m_6302_() + " diligence");
                // While holder owns diligence, other's add is refused with this exact message and
                // nothing is granted.
                assertFalse(data(other).hasSkill("diligence"));
                assertEquals("Unique skill 'Diligence' is owned by another player.", lastSaid(other));

                // Resetting the holder's race frees diligence, so the same add for other now
                // succeeds.
                start.run(holder, "/aldeto race reset " + holder.m_6302_());
                start.run(other, "/aldeto skill add " + other.m_6302_() + " diligence");
                assertTrue(data(other).hasSkill("diligence"));
            } finally {
                // Revoking in finally frees the skill again, so no later test inherits an owner.
                start.run(other, "/aldeto skill revoke " + other.m_6302_() + " diligence");
                trueUnique.m_46246_(false, start.server);
            }
        }
    }

    @Nested
    class KillExperience {
        /**
         * Events caught by the listeners, in posting order. JUnit makes a new instance of this
         * class per test, so each test starts with an empty list.
         */
        final List<Object> posted = new ArrayList<>();
        /**
         * When true, the pre-level-up listener cancels the event; only the cancellation test sets
         * it.
         */
        boolean cancelPre;

        // FTB Quests submits a level-up task for a player who already has the level.
        @Test
        void aLevelUpQuestTaskIsSubmittedForAPlayerWhoHasTheLevel() {
            ServerPlayer player = spider();
            // Level 5 equals the filter set on the task below, so submitting must complete it at
            // once.
            start.run(player, "/aldeto player level set " + player.m_6302_() + " 5");
            // The quest file, a team holding just this player and a level-up task are built by
            // hand, without loading any quest data.
            dev.ftb.mods.ftbquests.quest.QuestFile file = new dev.ftb.mods.ftbquests.quest.QuestFile();
            dev.ftb.mods.ftbquests.quest.TeamData team = new dev.ftb.mods.ftbquests.quest.TeamData(player.m_20148_(), file);
            team.addMember(player);
            com.aldeto.mod.compat.ftbquests.tasks.LevelUpTask task = (com.aldeto.mod.compat.ftbquests.tasks.LevelUpTask)
                    com.aldeto.mod.compat.ftbquests.tasks.LevelUpTask.TYPE.createTask(1L, new dev.ftb.mods.ftbquests.quest.Quest(1L, file));
            task.setLevelFilter(5);
            // An empty item stack is passed as the submission because the task checks the player's
            // level, not an item.
            task.submitTask(team, player, ItemStack.f_41583_);
            assertTrue(team.isCompleted(task));
        }

        ServerPlayer listenedSpider() {
            ServerPlayer player = spider();
            // Listeners go on the global bus and are never removed, so each filters on this exact
            // player and ignores events from players of other tests.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, KumoPreLevelUpEvent.class, event -> {
                if (event.getEntity() == player) {
                    posted.add(event);
                    // Cancellation reads cancelPre when the event fires, so a test may set the
                    // field after registering.
                    event.setCanceled(cancelPre);
                }
            });
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, KumoLevelUpEvent.class, event -> {
                if (event.getEntity() == player) {
                    posted.add(event);
                }
            });
            return player;
        }

        Zombie killAZombie(ServerPlayer player) {
            // A zombie is spawned one block beside the player along the x axis.
            Zombie zombie = EntityType.f_20501_.m_20615_(start.level);
            zombie.m_6034_(player.m_20185_() + 1, player.m_20186_(), player.m_20189_());
            start.level.m_7967_(zombie);
            // A zombie may dodge a blow (the mod's speed roll), so the player swings until it falls.
            for (int swing = 0; swing < 50 && !zombie.m_21224_(); swing++) {
                // Each 1000-point hit uses a player attack source, crediting the kill to the
                // player; after 50 swings the assertion below fails instead of looping on.
                zombie.m_6469_(player.m_269291_().m_269075_(player), 1000f);
            }
            // One tick lets the death and the experience award settle before the assertions.
            start.tick();
            assertTrue(zombie.m_21224_());
            return zombie;
        }

        /** Puts the player one point short of the next level, then kills a zombie with a player's blow. */
        void killAZombieOnePointShort(ServerPlayer player) {
            PlayerSpiderData data = data(player);
            // Experience is set to the level's requirement minus one; with a requirement of 100 it
            // becomes 99, so any kill worth at least one point crosses the level.
            data.setExperience(ExpManager.getRequiredExp(data, data.getLevel()) - 1);
            killAZombie(player);
        }

        @Test
        void aKillGivesExperienceAndLevelsUpWithThePreAndPostEvents() {
            ServerPlayer player = listenedSpider();
            int points = data(player).getSkillPoints();
            // Health is dropped to 1 first, so the final check that health equals maximum shows
            // the level-up healed the player.
            player.m_21153_(1f);

            killAZombieOnePointShort(player);

            PlayerSpiderData data = data(player);
            assertEquals(2, data.getLevel());
            assertTrue(data.getSkillPoints() > points);
            // Exactly two events: the pre event, then the post event, both for level 2.
            assertEquals(2, posted.size());
            assertEquals(2, ((KumoPreLevelUpEvent) posted.get(0)).getNewLevel());
            assertEquals(2, ((KumoLevelUpEvent) posted.get(1)).getNewLevel());
            assertTrue(said(player).contains("[SMALL LESSER TARATECT LV 1] HAS BECOME [SMALL LESSER TARATECT LV 2]"));
            assertEquals(player.m_21233_(), player.m_21223_(), "n%I=W heals on the level-up");
        }

        @Test
        void repeatedKillsOfOneKindGiveLessExperience() {
            ServerPlayer player = spider();
            PlayerSpiderData data = data(player);
            List<Integer> gains = new ArrayList<>();
            // Six kills of one mob kind, each starting from zero experience, so each recorded
            // value is that kill's gain alone.
            for (int kill = 0; kill < 6; kill++) {
                data.setExperience(0);
                killAZombie(player);
                gains.add(data.getExperience());
            }
            // Staying at level 1 confirms no kill crossed a level, so no level-up reset altered
            // the recorded gains.
            assertEquals(1, data.getLevel());
            // Only the first and sixth gains are compared, so the gains between them need not fall
            // at every step.
            assertTrue(gains.get(0) > 0 && gains.get(5) < gains.get(0), gains.toString());
        }

        @Test
        void aHumanReachingLevelTenGetsTwentyPointsAndIsOfferedAClass() {
            ServerPlayer player = listenedSpider();
            // The race becomes human and the level 9, so the one-point-short kill crosses into
            // level 10.
            start.run(player, "/aldeto evolution set " + player.m_6302_() + " human");
            start.run(player, "/aldeto player level set " + player.m_6302_() + " 9");
            int points = data(player).getSkillPoints();

            killAZombieOnePointShort(player);

            assertEquals(10, data(player).getLevel());
            // Exactly 20 points are added on that level-up, checked against the count taken before
            // the kill.
            assertEquals(points + 20, data(player).getSkillPoints());
            assertTrue(said(player).contains("[CLASS SELECTION UNLOCKED]"));
        }

        @Test
        void atTheMaxLevelAKillRaisesNothing() {
            ServerPlayer player = listenedSpider();
            // The cap comes from the current evolution; at that level there is no next level to
            // reach.
            int max = data(player).getCurrentEvolution().getMaxLevel();
            start.run(player, "/aldeto player level set " + player.m_6302_() + " " + max);

            killAZombieOnePointShort(player);

            assertEquals(max, data(player).getLevel());
            // Neither event is posted, not even a cancelled pre event, so the cap stops the
            // level-up before any event fires.
            assertTrue(posted.isEmpty(), posted.toString());
        }

        @Test
        void cancellingThePreEventStopsTheLevelUp() {
            ServerPlayer player = listenedSpider();
            // Set after registration but before the kill; the listener reads it when the pre event
            // fires.
            cancelPre = true;
            int points = data(player).getSkillPoints();

            killAZombieOnePointShort(player);

            PlayerSpiderData data = data(player);
            assertEquals(1, data.getLevel());
            // Cancelling the pre event leaves level and skill points unchanged and suppresses the
            // post event, so only the pre event is recorded.
            assertEquals(points, data.getSkillPoints());
            assertEquals(1, posted.size());
            assertInstanceOf(KumoPreLevelUpEvent.class, posted.get(0));
        }
    }

    @Nested
    class TypedCommands {
        @Test
        void skillAddTakesTheSuggestedDisplayNameAndRefusesASecondAdd() {
            ServerPlayer player = spider();
            // The quoted display name resolves to the id magic_mass; the skill starts at level 1
            // and enabled.
            start.run(player, "/aldeto skill add " + player.m_6302_() + " \"Magic Mass\"");
            assertTrue(data(player).hasSkill("magic_mass"));
            assertEquals(1, data(player).getSkillInstance("magic_mass").getLevel());
            assertTrue(data(player).getSkillInstance("magic_mass").isEnabled());

            // Adding again by id is refused with the already-learned reply.
            start.run(player, "/aldeto skill add " + player.m_6302_() + " magic_mass");
            assertEquals("Magic Mass already learned.", lastSaid(player));
        }

        @Test
        void skillLevelSetGrantsTheSkillAtThatLevel() {
            ServerPlayer player = spider();
            // The spider lacks magic_mass beforehand, so setting its level grants the skill at
            // level 3.
            start.run(player, "/aldeto skill level set " + player.m_6302_() + " magic_mass 3");
            assertEquals(3, data(player).getSkillInstance("magic_mass").getLevel());
        }

        @Test
        void titleAddGivesTheTitleAndItsSkills() {
            ServerPlayer player = spider();
            // Granting Assassin also brings stealth and shadow_magic with it.
            start.run(player, "/aldeto title add " + player.m_6302_() + " Assassin");
            assertTrue(data(player).hasTitle("Assassin"));
            assertTrue(data(player).hasSkill("stealth"));
            assertTrue(data(player).hasSkill("shadow_magic"));
        }

        @Test
        void skillExpRemoveLowersTheExperienceFlooredAtZero() {
            ServerPlayer player = spider();
            start.run(player, "/aldeto skill add " + player.m_6302_() + " healing_magic");
            // This form names no player and targets the sender, the same player whose data is read
            // below.
            start.run(player, "/aldeto skill exp add healing_magic 50");
            SkillInstance skill = data(player).getSkillInstance("healing_magic");
            // The actual experience is read back rather than assumed to be 50; removing 20 must
            // leave max(0, exp - 20), so 50 would become 30.
            int exp = skill.getExperience();
            start.run(player, "/aldeto skill exp remove healing_magic 20");
            assertEquals(Math.max(0, exp - 20), skill.getExperience());
            // Removing far more than is held floors at 0 instead of going negative.
            start.run(player, "/aldeto skill exp remove healing_magic 1000");
            assertEquals(0, skill.getExperience());
        }

        @Test
        void titleAddUnderTrueUniqueLeavesAnotherPlayersTitleAlone() {
            GameRules.BooleanValue trueUnique = start.level.m_46469_().m_46170_(ModGameRules.TRUE_UNIQUE);
            trueUnique.m_46246_(true, start.server);
            ServerPlayer cara = spider();
            ServerPlayer bob = spider();
            try {
                start.run(cara, "/aldeto title add " + cara.m_6302_() + " Demon Lord");
                // said(cara) is the failure message, so a refused add shows the chat that explains
                // it.
                assertTrue(data(cara).hasTitle("Demon Lord"), said(cara));

                start.run(bob, "/aldeto title add " + bob.m_6302_() + " Demon Lord");
                // Bob's add fails without taking the title from cara and without the success
                // message.
                assertFalse(data(bob).hasTitle("Demon Lord"));
                assertFalse(said(bob).contains("Added title"), said(bob));
                start.run(bob, "/aldeto unique title list");
                // The unique title list names cara's UUID as the title's player owner.
                assertTrue(said(bob).contains("- Demon Lord: PLAYER " + cara.m_20148_()), said(bob));
            } finally {
                // Removing the title in finally frees it for later tests.
                start.run(cara, "/aldeto title remove " + cara.m_6302_() + " Demon Lord");
                trueUnique.m_46246_(false, start.server);
            }
        }

        @Test
        void skillRevokeReleasesTheRevokedUniqueSkill() {
            GameRules.BooleanValue trueUnique = start.level.m_46469_().m_46170_(ModGameRules.TRUE_UNIQUE);
            trueUnique.m_46246_(true, start.server);
            ServerPlayer holder = spider();
            ServerPlayer other = spider();
            try {
                start.run(holder, "/aldeto skill add " + holder.m_6302_() + " diligence");
                // Revoking from the holder releases the unique skill, so other can take it.
                start.run(holder, "/aldeto skill revoke " + holder.m_6302_() + " diligence");
                start.run(other, "/aldeto skill add " + other.m_6302_() + " diligence");
                assertTrue(data(other).hasSkill("diligence"), said(other));
            } finally {
                start.run(other, "/aldeto skill revoke " + other.m_6302_() + " diligence");
                trueUnique.m_46246_(false, start.server);
            }
        }

        @Test
        void playerLevelSetAndExpAdd() {
            ServerPlayer player = spider();
            String name = player.m_6302_();
            start.run(player, "/aldeto player level set " + name + " 5");
            assertEquals(5, data(player).getLevel());

            // required is the experience for level 5 to 6; adding one more lands on level 6 with 1
            // left, so 120 required and 121 added leaves 1.
            int required = ExpManager.getRequiredExp(data(player), 5);
            start.run(player, "/aldeto player exp add " + name + " " + (required + 1));
            assertEquals(6, data(player).getLevel());
            assertEquals(1, data(player).getExperience());
            // The reply reports the final level and the experience before and after within it, 0
            // then 1.
            assertEquals("Added " + (required + 1) + " EXP to " + name + " (Lv 6, EXP 0 -> 1)", lastSaid(player));
        }

        @Test
        void weaponTraitAddWithALevelAndRemove() {
            ServerPlayer player = spider();
            // The weapon trait commands act on the item in the main hand.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
            // A level of 4 is stored in the trait name as the numeral IV, while the unleveled
            // trait keeps its bare name.
            start.run(player, "/aldeto weapon trait add \"Magic Storage\" 4");
            start.run(player, "/aldeto weapon trait add \"Fire Attribute\"");
            // Traits live in the AldetoWeaponData compound as a list of string tags, NBT type 8.
            ListTag traits = player.m_21120_(InteractionHand.MAIN_HAND).m_41783_().m_128469_("AldetoWeaponData").m_128437_("Traits", 8);
            assertEquals(2, traits.size());
            assertEquals("Magic Storage IV", traits.m_128778_(0));

            // Removal matches the stored name with its numeral, leaving only Fire Attribute at
            // index 0.
            start.run(player, "/aldeto weapon trait remove \"Magic Storage IV\"");
            traits = player.m_21120_(InteractionHand.MAIN_HAND).m_41783_().m_128469_("AldetoWeaponData").m_128437_("Traits", 8);
            assertEquals(1, traits.size());
            assertEquals("Fire Attribute", traits.m_128778_(0));
        }

        @Test
        void divinitySetTakesAnAmountAndRefusesAPlayerName() {
            ServerPlayer player = spider();
            start.run(player, "/aldeto divinity set 500");
            assertEquals(500, data(player).getCurrentDivinityField());

            // A player name where an integer is expected fails parsing: run returns 0, the reply
            // starts with Expected integer, and divinity stays 500.
            assertEquals(0, start.run(player, "/aldeto divinity set " + player.m_6302_()));
            assertTrue(lastSaid(player).startsWith("Expected integer"), lastSaid(player));
            assertEquals(500, data(player).getCurrentDivinityField());
        }

        @Test
        void evolutionSetChangesTheRaceAndRefusesAnUnknownId() {
            ServerPlayer player = spider();
            start.run(player, "/aldeto evolution set " + player.m_6302_() + " small_taratect");
            assertEquals(SpiderEvolution.SMALL_TARATECT, data(player).getCurrentEvolution());

            // An unknown id leaves the race unchanged and echoes the id in the reply.
            start.run(player, "/aldeto evolution set " + player.m_6302_() + " no_such_race");
            assertEquals("Unknown evolution ID: no_such_race", lastSaid(player));
            assertEquals(SpiderEvolution.SMALL_TARATECT, data(player).getCurrentEvolution());
        }

        @Test
        void kumoskillBanStopsLearningAndUnbanAllowsIt() {
            ServerPlayer player = spider();
            // A huge point balance rules out a lack of points as the reason the banned learn
            // fails.
            start.run(player, "/skillpoint set " + player.m_6302_() + " 999999");
            start.run(player, "/kumoskill ban \"Magic Mass\"");
            try {
                start.run(player, "/kumoskill list");
                assertEquals("- magic_mass", lastSaid(player));
                // Learning goes through the client's LEARN packet, the path the ban must block.
                send(player, new SkillActionPacket(SkillActionPacket.ActionType.LEARN, "magic_mass", 0, 0));
                assertFalse(data(player).hasSkill("magic_mass"));
            } finally {
                // Unbanning in finally keeps the ban from outliving the test even if an assertion
                // fails.
                start.run(player, "/kumoskill unban magic_mass");
            }
            start.run(player, "/kumoskill list");
            assertEquals("No skills are banned.", lastSaid(player));
            send(player, new SkillActionPacket(SkillActionPacket.ActionType.LEARN, "magic_mass", 0, 0));
            assertTrue(data(player).hasSkill("magic_mass"));
        }

        @Test
        void kumoSkillAllToggleSwitchesPassivesAndLeavesExcludedOnes() {
            ServerPlayer player = spider();
            PlayerSpiderData data = data(player);
            // Toggling all off disables the passives the new spider starts with, including these
            // two.
            start.run(player, "/kumo skill all toggle off");
            assertFalse(data.getSkillInstance("poison_resistance").isEnabled());
            assertFalse(data.getSkillInstance("night_vision").isEnabled());

            // Listing night_vision after on excludes it, so it stays off while the rest come back
            // on.
            start.run(player, "/kumo skill all toggle on night_vision");
            assertTrue(data.getSkillInstance("poison_resistance").isEnabled());
            assertFalse(data.getSkillInstance("night_vision").isEnabled());
        }

        @Test
        void bboxGetShowsTheCodedBoxAndASetOverride() {
            ServerPlayer player = spider();
            // Twenty ticks make one second of game time, so the rule has been read before the
            // query.
            for (int i = 0; i < 20; i++) {
                start.tick(); // the race model game rule, which gives the coded box, is read once a second
            }
            start.run(player, "/bbox get small_lesser_taratect");
            assertTrue(said(player).contains("Coded: 0.4 x 0.4"));
            // The override line is the second-to-last reply, since one more line follows it.
            assertEquals("  Override: none", player.getReceivedMessages().get(player.getReceivedMessages().size() - 2).getString());

            try {
                start.run(player, "/bbox set small_lesser_taratect 1.5 2.0");
                assertEquals(1.5f, player.m_20205_(), "the player's hitbox follows at once");
                start.run(player, "/bbox get small_lesser_taratect");
                assertEquals("  Override: 1.5 x 2.0 (ACTIVE)", player.getReceivedMessages().get(player.getReceivedMessages().size() - 2).getString());
            } finally {
                // Clearing all overrides in finally restores the coded 0.4 width checked below.
                start.run(player, "/bbox clear all");
            }
            assertEquals(0.4f, player.m_20205_());
        }

        @Test
        void skillpointAddAndSet() {
            ServerPlayer player = spider();
            int points = data(player).getSkillPoints();
            // add raises the balance by 50 from its earlier count, while set replaces the total
            // outright with 7.
            start.run(player, "/skillpoint add " + player.m_6302_() + " 50");
            assertEquals(points + 50, data(player).getSkillPoints());
            start.run(player, "/skillpoint set " + player.m_6302_() + " 7");
            assertEquals(7, data(player).getSkillPoints());
        }

        @Test
        void statueOfAPlayerPlacesAStoneStatueOfTheirRace() {
            ServerPlayer player = spider();
            BlockPos at = player.m_20183_();
            // The statue stands at the player's own block position and records aldeto:human_body
            // and the player's evolution id.
            start.run(player, "/statue " + player.m_6302_());
            assertEquals(BlockRegistry.STONE_STATUE.get(), start.level.m_8055_(at).m_60734_());
            StoneStatueBlockEntity statue = assertInstanceOf(StoneStatueBlockEntity.class, start.level.m_7702_(at));
            assertEquals("aldeto:human_body", statue.getEntityType());
            assertEquals("small_lesser_taratect", statue.getEvolutionId());
        }

        @Test
        void magicbookSetLinksTheHeldBookToAMagicSkill() {
            ServerPlayer player = spider();
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.MAGIC_BOOK.get()));
            // The quoted display name is stored in the held book's tag as the id recovery_magic
            // under the key skill.
            start.run(player, "/magicbook set \"Recovery Magic\"");
            assertEquals("recovery_magic", player.m_21120_(InteractionHand.MAIN_HAND).m_41783_().m_128461_("skill"));
        }

        @Test
        void divinitySetReachesTheMaximumGetShowsWithWrath() {
            ServerPlayer player = spider();
            start.run(player, "/aldeto skill add " + player.m_6302_() + " wrath");
            start.run(player, "/aldeto divinity get");
            // The maximum is read from the data after wrath is added, and the get reply must end
            // with it.
            int max = data(player).getDivinityField();
            assertTrue(lastSaid(player).endsWith(" / " + max), lastSaid(player));
            // Setting divinity exactly to the maximum must keep that value rather than clamp it
            // lower.
            start.run(player, "/aldeto divinity set " + max);
            assertEquals(max, data(player).getCurrentDivinityField());
        }
    }
}
