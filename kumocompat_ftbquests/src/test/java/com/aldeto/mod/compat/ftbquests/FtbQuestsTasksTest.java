/*
 * Tests the quest addon end to end. A one-time setup builds the addon and a shared server level,
 * and each test gets a fresh player, quest file, quest and team. A test adds tasks of one of the
 * six types to the quest, posts a Kumo event on the Forge event bus, and reads the team's progress
 * on each task. The top-level tests show each event type completing its own task type. The nested
 * groups check which team and which task type an event reaches, and how each task's filter accepts
 * or rejects an event. Only the level and the listeners on the global bus outlive a single test.
 */
package com.aldeto.mod.compat.ftbquests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldeto.mod.compat.ftbquests.tasks.EvolutionTask;
import com.aldeto.mod.compat.ftbquests.tasks.LevelUpTask;
import com.aldeto.mod.compat.ftbquests.tasks.SkillAcquireTask;
import com.aldeto.mod.compat.ftbquests.tasks.SkillBuyTask;
import com.aldeto.mod.compat.ftbquests.tasks.SkillLevelUpTask;
import com.aldeto.mod.compat.ftbquests.tasks.TitleAcquireTask;
import com.aldeto.mod.core.events.KumoEvolutionEvent;
import com.aldeto.mod.core.events.KumoLevelUpEvent;
import com.aldeto.mod.core.events.KumoSkillAcquiredEvent;
import com.aldeto.mod.core.events.KumoSkillBoughtEvent;
import com.aldeto.mod.core.events.KumoSkillLevelUpEvent;
import com.aldeto.mod.core.events.KumoTitleAcquiredEvent;

import com.mojang.authlib.GameProfile;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.QuestFile;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.Task;
import dev.ftb.mods.ftbquests.quest.task.TaskType;
import dev.ftb.mods.ftbquests.quest.task.TaskTypes;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

// The addon as its @Mod class joins it: the mod's events posted on MinecraftForge.EVENT_BUS move the
// progress of matching tasks in the FTB Quests stand-in's team data.
class FtbQuestsTasksTest {
    /**
     * Static because the static setup method assigns it. Every player made by newPlayer lives in
     * this level and on its server.
     */
    private static ServerLevel level;

    private ServerPlayer player;
    private TeamData team;
    private Quest quest;
    /**
     * An instance field. Under JUnit's default per-method lifecycle, each test starts a new
     * instance, so task ids restart at 1 in every test.
     */
    private long nextTaskId = 1L;

    @BeforeAll
    static void joinAddon() {
        // Once: each construction adds the forwarder's listeners to the shared bus again.
        new AldetoFtbQuestsCompat();
        // The level is built after the addon and owns its own new server. newPlayer takes its
        // server from here.
        level = new ServerLevel(new MinecraftServer(), Level.f_46428_);
    }

    /**
     * Order matters here: the quest is added to the file that the team is then built on, and the
     * player joins that team. playerWithoutTeamMovesNoTeam shows that an event from a player
     * outside the team leaves this team's progress alone.
     */
    @BeforeEach
    void playerWithTeamAndQuest() {
        player = newPlayer("Tester");
        QuestFile file = new QuestFile();
        quest = new Quest(1L, file);
        file.addQuest(quest);
        team = new TeamData(UUID.randomUUID(), file);
        team.addMember(player);
    }

    private static ServerPlayer newPlayer(String name) {
        // Each call uses a random UUID, so two players never share an identity, even if they have
        // the same name.
        return new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), name));
    }

    /**
     * createTask returns a plain Task, and the caller's variable type picks T. If a type's factory
     * builds a different class, the unchecked cast fails with a ClassCastException at the
     * assignment in the test, not here.
     */
    @SuppressWarnings("unchecked")
    private <T extends Task> T addTask(TaskType type) {
        T task = (T) type.createTask(nextTaskId++, quest);
        // Adding the task to the quest puts it in the quest file that the team was built on. The
        // team's progress lookups go through that file.
        quest.addTask(task);
        return task;
    }

    /**
     * Forge's event bus runs listeners synchronously inside post, so an assertion on the very next
     * line already sees any progress the forwarder made.
     */
    private static void post(Event event) {
        MinecraftForge.EVENT_BUS.post(event);
    }

    // One test per task type: the matching event completes the task.

    @Test
    void evolutionEventProgressesEvolutionTask() {
        EvolutionTask task = addTask(EvolutionTask.TYPE);
        task.setEvolutionFilter("arachne");

        // The filter "arachne" equals the event's target form, the third argument.
        // evolutionToAnotherEvolutionDoesNotMatch shows that a different target ("zoa_ele") from
        // the same starting form does not match.
        post(new KumoEvolutionEvent(player, "small_taratect", "arachne"));

        assertEquals(1L, team.getProgress(task));
        assertTrue(team.isCompleted(task));
    }

    @Test
    void levelUpEventProgressesLevelUpTask() {
        LevelUpTask task = addTask(LevelUpTask.TYPE);
        task.setLevelFilter(5);

        post(new KumoLevelUpEvent(player, 5));

        assertEquals(1L, team.getProgress(task));
    }

    @Test
    void skillAcquiredEventProgressesSkillAcquireTask() {
        SkillAcquireTask task = addTask(SkillAcquireTask.TYPE);
        task.setSkillFilter("poison_fang");

        post(new KumoSkillAcquiredEvent(player, "poison_fang", 1));

        assertEquals(1L, team.getProgress(task));
    }

    @Test
    void skillBoughtEventProgressesSkillBuyTask() {
        SkillBuyTask task = addTask(SkillBuyTask.TYPE);
        task.setSkillFilter("thread");
        task.setMinCost(5);
        task.setMaxCost(10);

        // The cost 10 equals maxCost. SkillBuyTask.matches rejects only cost > maxCost, so 10
        // passes, and 10 >= 5 also passes the lower bound.
        post(new KumoSkillBoughtEvent(player, "thread", 10));

        assertEquals(1L, team.getProgress(task));
    }

    @Test
    void skillLevelUpEventProgressesSkillLevelUpTask() {
        SkillLevelUpTask task = addTask(SkillLevelUpTask.TYPE);
        task.setSkillFilter("thread");
        task.setNewLevelFilter(3);

        // The last argument, 3, is the new level, and it equals the target. The old level 2 is not
        // compared.
        post(new KumoSkillLevelUpEvent(player, "thread", 2, 3));

        assertEquals(1L, team.getProgress(task));
    }

    @Test
    void titleAcquiredEventProgressesTitleAcquireTask() {
        TitleAcquireTask task = addTask(TitleAcquireTask.TYPE);
        task.setTitleFilter("aldeto:kin_eater");

        post(new KumoTitleAcquiredEvent(player, "aldeto:kin_eater"));

        assertEquals(1L, team.getProgress(task));
    }

    @Test
    void constructorRegistersAndNamesTheSixTypes() {
        // The two lists are parallel by index. Type i must be registered under path i.
        List<TaskType> types = List.of(EvolutionTask.TYPE, LevelUpTask.TYPE, SkillAcquireTask.TYPE,
                SkillBuyTask.TYPE, SkillLevelUpTask.TYPE, TitleAcquireTask.TYPE);
        List<String> paths = List.of("evolution", "level_up", "skill_acquire", "skill_buy", "skill_level_up",
                "title_acquire");
        for (int i = 0; i < types.size(); i++) {
            ResourceLocation id = new ResourceLocation(AldetoFtbQuestsCompat.MOD_ID, paths.get(i));
            assertSame(types.get(i), TaskTypes.TYPES.get(id));
            assertNotNull(types.get(i).getDisplayName());
            // The key is spelled out in full while the id uses the MOD_ID constant, so this line
            // also checks that the constant is "kumocompat_ftbquests".
            assertEquals("task.kumocompat_ftbquests." + paths.get(i), types.get(i).getDisplayName().getString());
        }
    }

    // What the forwarder itself decides: whose team, which type, how much.
    @Nested
    class Forwarding {
        @Test
        void onlyTasksOfTheEventsTypeMove() {
            // Neither task has a filter set. The acquire task takes the event, and the evolution
            // task stays at 0, so only the event's type keeps it out.
            SkillAcquireTask acquire = addTask(SkillAcquireTask.TYPE);
            EvolutionTask evolution = addTask(EvolutionTask.TYPE);

            post(new KumoSkillAcquiredEvent(player, "thread", 1));

            assertEquals(1L, team.getProgress(acquire));
            assertEquals(0L, team.getProgress(evolution));
        }

        @Test
        void playerWithoutTeamMovesNoTeam() {
            SkillAcquireTask task = addTask(SkillAcquireTask.TYPE);

            // "Loner" was never added to any team.
            post(new KumoSkillAcquiredEvent(newPlayer("Loner"), "thread", 1));

            assertEquals(0L, team.getProgress(task));
        }

        @Test
        void playerNotOnTheServerSideIsIgnored() {
            SkillAcquireTask task = addTask(SkillAcquireTask.TYPE);
            // Player is abstract in Minecraft, so an empty anonymous subclass gives a player that
            // is not a ServerPlayer. It is added to the team so that only its side, not team
            // membership, can explain why the task stays at 0.
            Player clientPlayer = new Player(level, null, 0.0F, new GameProfile(UUID.randomUUID(), "Client")) {
            };
            team.addMember(clientPlayer);

            post(new KumoSkillAcquiredEvent(clientPlayer, "thread", 1));

            assertEquals(0L, team.getProgress(task));
        }
    }

    // The tasks' filters, as the forwarder applies them to each event.
    @Nested
    class Filters {
        @Test
        void evolutionToAnotherEvolutionDoesNotMatch() {
            EvolutionTask task = addTask(EvolutionTask.TYPE);
            task.setEvolutionFilter("arachne");

            post(new KumoEvolutionEvent(player, "small_taratect", "zoa_ele"));

            assertFalse(team.isCompleted(task));
        }

        @Test
        void levelUpNeedsTheExactLevel() {
            LevelUpTask task = addTask(LevelUpTask.TYPE);
            task.setLevelFilter(10);

            // The level 11 is past the filter 10, but only an exact level counts.
            post(new KumoLevelUpEvent(player, 11));

            assertEquals(0L, team.getProgress(task));
        }

        @Test
        void levelUpWithEvolutionFilterNeedsThePlayersEvolution() {
            // The test player has no evolution, so the forwarder passes "" for it.
            LevelUpTask task = addTask(LevelUpTask.TYPE);
            task.setEvolutionFilter("arachne");

            post(new KumoLevelUpEvent(player, 3));

            assertEquals(0L, team.getProgress(task));
        }

        @Test
        void anotherSkillDoesNotMatchSkillAcquire() {
            SkillAcquireTask task = addTask(SkillAcquireTask.TYPE);
            task.setSkillFilter("poison_fang");

            post(new KumoSkillAcquiredEvent(player, "thread", 1));

            assertEquals(0L, team.getProgress(task));
        }

        @Test
        void skillBuyCostOutsideTheBoundsDoesNotMatch() {
            SkillBuyTask task = addTask(SkillBuyTask.TYPE);
            task.setMinCost(5);
            task.setMaxCost(10);

            // Cost 4 is below minCost 5 and cost 11 is above maxCost 10. One assertion covers both
            // posts, because a match from either one would show as progress 1.
            post(new KumoSkillBoughtEvent(player, "thread", 4));
            post(new KumoSkillBoughtEvent(player, "thread", 11));

            assertEquals(0L, team.getProgress(task));
        }

        @Test
        void skillLevelUpPastTheTargetLevelDoesNotMatch() {
            SkillLevelUpTask task = addTask(SkillLevelUpTask.TYPE);
            task.setSkillFilter("thread");
            task.setNewLevelFilter(3);

            // The task compares only the new level, 4, with its target 3. A jump from 3 to 4 never
            // matches, even though the skill does reach the target along the way.
            post(new KumoSkillLevelUpEvent(player, "thread", 3, 4));

            assertEquals(0L, team.getProgress(task));
        }

        @Test
        void titleShortNameMatchesOnlyAWholeNameAfterTheNamespace() {
            TitleAcquireTask task = addTask(TitleAcquireTask.TYPE);
            task.setTitleFilter("kin_eater");

            // The suffix tried is ":" + "kin_eater" = ":kin_eater". "aldeto:xkin_eater" ends in
            // "xkin_eater", so it fails the suffix test and also fails the exact-equality test.
            post(new KumoTitleAcquiredEvent(player, "aldeto:xkin_eater"));
            assertEquals(0L, team.getProgress(task));

            // "aldeto:kin_eater" ends with ":kin_eater", so this post completes the task. The
            // count is checked between the posts, so the first post alone is shown to add nothing.
            post(new KumoTitleAcquiredEvent(player, "aldeto:kin_eater"));
            assertEquals(1L, team.getProgress(task));
        }

        @Test
        void skillBuyTaskReadWithoutCostBoundsMatchesAnyCost() {
            SkillBuyTask task = addTask(SkillBuyTask.TYPE);
            CompoundTag data = new CompoundTag();
            data.m_128359_("skill", "thread");
            // The tag holds only "skill". readData then sets minCost and maxCost to -1, which
            // turns both bounds off, and sets the icon to the empty stack because no "icon" key is
            // present.
            task.readData(data);

            post(new KumoSkillBoughtEvent(player, "thread", 10));

            // With both bounds at -1, SkillBuyTask.matches skips both cost checks, so cost 10
            // counts.
            assertEquals(1L, team.getProgress(task));
        }
    }
}
