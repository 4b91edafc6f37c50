/*
 * Tests the Heracles addon end to end. A one-time setup builds the addon and a shared server
 * level, and each test clears the global quest map and makes a fresh player. giveQuest loads a
 * one-task quest into QuestHandler's map and returns that player's TaskProgress through
 * QuestProgressHandler. Each test posts Kumo events or their Pre counterparts on the Forge bus and
 * reads the integer count in the progress. Nested groups cover which player and task type an event
 * reaches, how filters match ids, how a count turns into a progress share, the registration of
 * types, client widgets, formatters and settings, and how the settings form reads and builds
 * tasks.
 */
package com.aldeto.mod.compat.heracles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldeto.mod.compat.heracles.client.settings.EvolutionTaskSettings;
import com.aldeto.mod.compat.heracles.client.settings.LevelUpTaskSettings;
import com.aldeto.mod.compat.heracles.client.settings.SkillAcquireTaskSettings;
import com.aldeto.mod.compat.heracles.client.settings.SkillBuyTaskSettings;
import com.aldeto.mod.compat.heracles.client.settings.SkillLevelUpTaskSettings;
import com.aldeto.mod.compat.heracles.client.settings.TitleAcquireTaskSettings;
import com.aldeto.mod.compat.heracles.client.widgets.EvolutionTaskWidget;
import com.aldeto.mod.compat.heracles.client.widgets.LevelUpTaskWidget;
import com.aldeto.mod.compat.heracles.client.widgets.SkillAcquireTaskWidget;
import com.aldeto.mod.compat.heracles.client.widgets.SkillBuyTaskWidget;
import com.aldeto.mod.compat.heracles.client.widgets.SkillLevelUpTaskWidget;
import com.aldeto.mod.compat.heracles.client.widgets.TitleAcquireTaskWidget;
import com.aldeto.mod.compat.heracles.tasks.EvolutionTask;
import com.aldeto.mod.compat.heracles.tasks.LevelUpTask;
import com.aldeto.mod.compat.heracles.tasks.SkillAcquireTask;
import com.aldeto.mod.compat.heracles.tasks.SkillBuyTask;
import com.aldeto.mod.compat.heracles.tasks.SkillLevelUpTask;
import com.aldeto.mod.compat.heracles.tasks.TitleAcquireTask;
import com.aldeto.mod.core.events.KumoEvolutionEvent;
import com.aldeto.mod.core.events.KumoLevelUpEvent;
import com.aldeto.mod.core.events.KumoPreEvolutionEvent;
import com.aldeto.mod.core.events.KumoPreLevelUpEvent;
import com.aldeto.mod.core.events.KumoPreSkillAcquiredEvent;
import com.aldeto.mod.core.events.KumoPreSkillBoughtEvent;
import com.aldeto.mod.core.events.KumoPreSkillLevelUpEvent;
import com.aldeto.mod.core.events.KumoPreTitleAcquiredEvent;
import com.aldeto.mod.core.events.KumoSkillAcquiredEvent;
import com.aldeto.mod.core.events.KumoSkillBoughtEvent;
import com.aldeto.mod.core.events.KumoSkillLevelUpEvent;
import com.aldeto.mod.core.events.KumoTitleAcquiredEvent;

import com.mojang.authlib.GameProfile;

import earth.terrarium.heracles.api.client.settings.SettingInitializer;
import earth.terrarium.heracles.api.client.settings.Settings;
import earth.terrarium.heracles.api.quests.Quest;
import earth.terrarium.heracles.api.quests.defaults.ItemQuestIcon;
import earth.terrarium.heracles.api.tasks.QuestTask;
import earth.terrarium.heracles.api.tasks.QuestTaskDisplayFormatter;
import earth.terrarium.heracles.api.tasks.QuestTaskType;
import earth.terrarium.heracles.api.tasks.QuestTasks;
import earth.terrarium.heracles.api.tasks.client.QuestTaskWidgets;
import earth.terrarium.heracles.api.tasks.storage.defaults.IntegerTaskStorage;
import earth.terrarium.heracles.common.handlers.progress.QuestProgressHandler;
import earth.terrarium.heracles.common.handlers.progress.TaskProgress;
import earth.terrarium.heracles.common.handlers.quests.QuestHandler;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

// The addon as its @Mod class joins it: the mod's events posted on MinecraftForge.EVENT_BUS move the
// progress of matching tasks in a player's quests, kept by the Heracles stand-in.
class HeraclesTasksTest {
    /**
     * Static because the static setup assigns it. All players and progress lookups use this
     * level's server.
     */
    private static ServerLevel level;

    private ServerPlayer player;

    @BeforeAll
    static void joinAddon() {
        // Once: each construction adds the forwarder's listeners to the shared bus again.
        new AldetoHeraclesCompat();
        // Built after the addon, with its own new server. newPlayer and progressOf both go through
        // it.
        level = new ServerLevel(new MinecraftServer(), Level.f_46428_);
    }

    /**
     * QuestHandler.quests() is a single shared map, so quests loaded by earlier tests would
     * otherwise stay in place. Clearing it leaves each test with only the quests it loads itself.
     */
    @BeforeEach
    void playerWithoutQuests() {
        QuestHandler.quests().clear();
        // A new player with a random UUID each time, so no count left by an earlier test can be
        // read back through this player.
        player = newPlayer("Tester");
    }

    private static ServerPlayer newPlayer(String name) {
        // Two players made here never share an identity, even when they have the same name.
        return new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), name));
    }

    // Loads a quest holding the task, which every player then holds; returns the player's progress on it.
    private <S> TaskProgress<S> giveQuest(QuestTask<?, S, ?> task) {
        // The quest id comes from the task id. For example, task "level" goes under "quest_level",
        // which the Forwarder test passes to progressOf by hand. put replaces any quest already
        // stored under the same id.
        String questId = "quest_" + task.id();
        QuestHandler.quests().put(questId, new Quest(Map.of(task.id(), task)));
        // Reads the progress right after loading the quest. The returned object is then read again
        // after posting, so the assertions expect it to reflect later changes.
        return progressOf(player, questId, task);
    }

    private static <S> TaskProgress<S> progressOf(Player who, String questId, QuestTask<?, S, ?> task) {
        // Looks progress up by the server and the player's id, then by quest id and task. Tests
        // use it to read players other than the one giveQuest returns progress for.
        return QuestProgressHandler.getProgress(level.m_7654_(), who.m_20148_()).getTask(questId, task);
    }

    private static int count(TaskProgress<NumericTag> progress) {
        // The task's NumericTag is read back as an int through the same storage the tasks use.
        // Progress from a default tag reads as 0.
        return IntegerTaskStorage.INSTANCE.readInt(progress.progress());
    }

    private static boolean post(Event event) {
        // Returns the result of post, which Forge's EventBus sets to true only when a cancelable
        // event was cancelled. preEventsMoveNothingAndAreNotCancelled asserts false on it.
        return MinecraftForge.EVENT_BUS.post(event);
    }

    // One test per task type: the matching event, posted for the player, moves the task.

    @Test
    void evolutionEventProgressesEvolutionTask() {
        // The last argument, 2, is the amount needed. One matching evolution gives a count of 1,
        // and 1 < 2 leaves the task incomplete.
        TaskProgress<NumericTag> progress = giveQuest(new EvolutionTask("evolve", "", ItemQuestIcon.AIR, "arachne", 2));

        post(new KumoEvolutionEvent(player, "small_taratect", "arachne"));

        assertEquals(1, count(progress));
        assertFalse(progress.isComplete());
    }

    @Test
    void levelUpEventProgressesLevelUpTask() {
        TaskProgress<NumericTag> progress = giveQuest(new LevelUpTask("level", "", ItemQuestIcon.AIR, 1));

        post(new KumoLevelUpEvent(player, 5));

        assertEquals(1, count(progress));
        assertTrue(progress.isComplete());
    }

    @Test
    void skillAcquiredEventProgressesSkillAcquireTask() {
        // Arguments in order: id, title, icon, skill filter, amount, skill icon. The EditSettings
        // form lists the same fields. An amount of 1 means a single match completes the task.
        TaskProgress<NumericTag> progress = giveQuest(new SkillAcquireTask("acquire", "", ItemQuestIcon.AIR, "poison_fang", 1, ""));

        post(new KumoSkillAcquiredEvent(player, "poison_fang", 1));

        assertEquals(1, count(progress));
        assertTrue(progress.isComplete());
    }

    @Test
    void skillBoughtEventProgressesSkillBuyTask() {
        TaskProgress<NumericTag> progress = giveQuest(new SkillBuyTask("buy", "", ItemQuestIcon.AIR, "thread_control", 1, ""));

        post(new KumoSkillBoughtEvent(player, "thread_control", 100));

        assertEquals(1, count(progress));
        assertTrue(progress.isComplete());
    }

    @Test
    void skillLevelUpEventProgressesSkillLevelUpTask() {
        // Three level-ups are needed, and this event gives one. Any level-up of "poison_fang"
        // counts, so the old and new levels 1 and 2 are not compared with the 3.
        TaskProgress<NumericTag> progress = giveQuest(new SkillLevelUpTask("skill_level", "", ItemQuestIcon.AIR, "poison_fang", 3, ""));

        post(new KumoSkillLevelUpEvent(player, "poison_fang", 1, 2));

        assertEquals(1, count(progress));
        assertFalse(progress.isComplete());
    }

    @Test
    void titleAcquiredEventProgressesTitleAcquireTask() {
        // "Kin Eater" is the task's display title. The filter "kin_eater" is what the event's id
        // is compared with.
        TaskProgress<NumericTag> progress = giveQuest(new TitleAcquireTask("title", "Kin Eater", ItemQuestIcon.AIR, "kin_eater", 1));

        post(new KumoTitleAcquiredEvent(player, "kin_eater"));

        assertEquals(1, count(progress));
        assertTrue(progress.isComplete());
    }

    // The Pre handlers are empty: a Pre event moves no quest and is not cancelled.
    @Test
    void preEventsMoveNothingAndAreNotCancelled() {
        // Every task here has an empty filter, which emptyFilterCountsEveryId shows counts any id.
        // A count of 0 after the Pre posts therefore means the Pre events were not forwarded at
        // all, not that a filter rejected them.
        List<TaskProgress<NumericTag>> progresses = List.of(
                giveQuest(new EvolutionTask("evolve", "", ItemQuestIcon.AIR, "", 1)),
                giveQuest(new LevelUpTask("level", "", ItemQuestIcon.AIR, 1)),
                giveQuest(new SkillAcquireTask("acquire", "", ItemQuestIcon.AIR, "", 1, "")),
                giveQuest(new SkillBuyTask("buy", "", ItemQuestIcon.AIR, "", 1, "")),
                giveQuest(new SkillLevelUpTask("skill_level", "", ItemQuestIcon.AIR, "", 1, "")),
                giveQuest(new TitleAcquireTask("title", "", ItemQuestIcon.AIR, "", 1)));

        // Each assertFalse checks that post reports the event as not cancelled.
        assertFalse(post(new KumoPreEvolutionEvent(player, "small_taratect", "arachne")));
        assertFalse(post(new KumoPreLevelUpEvent(player, 5)));
        assertFalse(post(new KumoPreSkillAcquiredEvent(player, "poison_fang", 1)));
        assertFalse(post(new KumoPreSkillBoughtEvent(player, "thread_control", 100)));
        assertFalse(post(new KumoPreSkillLevelUpEvent(player, "poison_fang", 1, 2)));
        assertFalse(post(new KumoPreTitleAcquiredEvent(player, "kin_eater")));

        for (TaskProgress<NumericTag> progress : progresses) {
            assertEquals(0, count(progress));
        }
    }

    @Nested
    class Forwarder {
        @Test
        void eventOfAPlayerThatIsNotAServerPlayerIsIgnored() {
            LevelUpTask task = new LevelUpTask("level", "", ItemQuestIcon.AIR, 1);
            giveQuest(task);
            // A LocalPlayer is a client-side player and not a ServerPlayer, so the forwarder drops
            // its event. Its progress is still read through the server by its id.
            Player client = new LocalPlayer(null, null, new GameProfile(UUID.randomUUID(), "Client"), null, null);

            post(new KumoLevelUpEvent(client, 5));

            assertEquals(0, count(progressOf(client, "quest_level", task)));
        }

        @Test
        void eventMovesOnlyItsOwnTaskTypeAndOnlyThePostingPlayer() {
            // Both tasks filter on "poison_fang", so only the task type can tell them apart for an
            // acquire event.
            TaskProgress<NumericTag> acquire = giveQuest(new SkillAcquireTask("acquire", "", ItemQuestIcon.AIR, "poison_fang", 1, ""));
            SkillBuyTask buyTask = new SkillBuyTask("buy", "", ItemQuestIcon.AIR, "poison_fang", 1, "");
            TaskProgress<NumericTag> buy = giveQuest(buyTask);
            ServerPlayer other = newPlayer("Other");

            post(new KumoSkillAcquiredEvent(player, "poison_fang", 1));

            assertEquals(1, count(acquire));
            assertEquals(0, count(buy));
            // The second player holds the same buy task, because giveQuest's quest applies to
            // every player. Its count stays 0.
            assertEquals(0, count(progressOf(other, "quest_buy", buyTask)));
        }
    }

    @Nested
    class Filters {
        @Test
        void filterNamingAnotherIdLeavesTheCount() {
            // Each filter names an id that none of the events below uses.
            List<TaskProgress<NumericTag>> progresses = List.of(
                    giveQuest(new EvolutionTask("evolve", "", ItemQuestIcon.AIR, "arachne", 1)),
                    giveQuest(new SkillAcquireTask("acquire", "", ItemQuestIcon.AIR, "poison_fang", 1, "")),
                    giveQuest(new SkillBuyTask("buy", "", ItemQuestIcon.AIR, "poison_fang", 1, "")),
                    giveQuest(new SkillLevelUpTask("skill_level", "", ItemQuestIcon.AIR, "poison_fang", 1, "")),
                    // The task's own title is not its filter.
                    giveQuest(new TitleAcquireTask("title", "kin_eater", ItemQuestIcon.AIR, "ruler", 1)));

            // Matching is exact, including case.
            post(new KumoEvolutionEvent(player, "small_taratect", "Arachne"));
            // From here on each event uses "thread_control", an id that none of the filters above
            // names. The title event uses "kin_eater", which is the title task's display title but
            // not its filter "ruler".
            post(new KumoSkillAcquiredEvent(player, "thread_control", 1));
            post(new KumoSkillBoughtEvent(player, "thread_control", 100));
            post(new KumoSkillLevelUpEvent(player, "thread_control", 1, 2));
            post(new KumoTitleAcquiredEvent(player, "kin_eater"));

            for (TaskProgress<NumericTag> progress : progresses) {
                assertEquals(0, count(progress));
            }
        }

        @Test
        void emptyFilterCountsEveryId() {
            // Every filter is empty and every amount is 2. Each type gets two events with
            // different ids, and both must count.
            List<TaskProgress<NumericTag>> progresses = List.of(
                    giveQuest(new EvolutionTask("evolve", "", ItemQuestIcon.AIR, "", 2)),
                    giveQuest(new SkillAcquireTask("acquire", "", ItemQuestIcon.AIR, "", 2, "")),
                    giveQuest(new SkillBuyTask("buy", "", ItemQuestIcon.AIR, "", 2, "")),
                    giveQuest(new SkillLevelUpTask("skill_level", "", ItemQuestIcon.AIR, "", 2, "")),
                    giveQuest(new TitleAcquireTask("title", "", ItemQuestIcon.AIR, "", 2)));

            post(new KumoEvolutionEvent(player, "small_taratect", "arachne"));
            post(new KumoEvolutionEvent(player, "arachne", "queen_taratect"));
            post(new KumoSkillAcquiredEvent(player, "poison_fang", 1));
            post(new KumoSkillAcquiredEvent(player, "thread_control", 1));
            post(new KumoSkillBoughtEvent(player, "poison_fang", 100));
            post(new KumoSkillBoughtEvent(player, "thread_control", 100));
            post(new KumoSkillLevelUpEvent(player, "poison_fang", 1, 2));
            post(new KumoSkillLevelUpEvent(player, "thread_control", 1, 2));
            post(new KumoTitleAcquiredEvent(player, "kin_eater"));
            post(new KumoTitleAcquiredEvent(player, "ruler"));

            for (TaskProgress<NumericTag> progress : progresses) {
                // A count of 2 against an amount of 2 is a complete task.
                assertEquals(2, count(progress));
                assertTrue(progress.isComplete());
            }
        }
    }

    @Nested
    class Progress {
        @Test
        void shareOfAmountIsCappedAtOne() {
            // The amount is 4. The share is the count divided by the amount, with a ceiling of 1.
            LevelUpTask task = new LevelUpTask("level", "", ItemQuestIcon.AIR, 4);

            assertEquals(0.0F, task.getProgress(IntegerTaskStorage.INSTANCE.createDefault()));
            // A count of 2 out of 4 gives 0.5. A count of 6 out of 4 would be 1.5, and the next
            // line shows it capped at 1.0.
            assertEquals(0.5F, task.getProgress(IntTag.m_128679_(2)));
            assertEquals(1.0F, task.getProgress(IntTag.m_128679_(6)));
        }
    }

    @Nested
    class Registration {
        private final List<QuestTaskType<?>> types = List.of(EvolutionTask.TYPE, LevelUpTask.TYPE, SkillAcquireTask.TYPE,
                SkillBuyTask.TYPE, SkillLevelUpTask.TYPE, TitleAcquireTask.TYPE);

        @Test
        void constructorRegistersTheSixTaskTypes() {
            // contains only checks that each path resolves to one of the six types, not which one.
            // The path is passed as the failure message, so a failing assertion names the missing
            // id.
            for (String path : List.of("evolve", "level_up", "skill_acquire", "skill_buy", "skill_level_up", "title_acquire")) {
                QuestTaskType<?> type = QuestTasks.get(new ResourceLocation("kumocompat_heracles", path));
                assertTrue(types.contains(type), path);
            }
        }

        // Client setup, posted on the mod bus, queues the client init; once the queue runs, each type
        // has its widget, its progress text and its settings.
        @Test
        void clientSetupRegistersWidgetsFormattersAndSettings() {
            FMLJavaModLoadingContext.get().getModEventBus().post(new FMLClientSetupEvent());
            ParallelDispatchEvent.runEnqueuedWork();

            // tasks, widgets and settings are parallel lists by index. Every task has an amount of
            // 5 so that one progress value tests every formatter.
            List<QuestTask<?, NumericTag, ?>> tasks = List.of(
                    new EvolutionTask("evolve", "", ItemQuestIcon.AIR, "", 5),
                    new LevelUpTask("level", "", ItemQuestIcon.AIR, 5),
                    new SkillAcquireTask("acquire", "", ItemQuestIcon.AIR, "", 5, ""),
                    new SkillBuyTask("buy", "", ItemQuestIcon.AIR, "", 5, ""),
                    new SkillLevelUpTask("skill_level", "", ItemQuestIcon.AIR, "", 5, ""),
                    new TitleAcquireTask("title", "", ItemQuestIcon.AIR, "", 5));
            List<Class<?>> widgets = List.of(EvolutionTaskWidget.class, LevelUpTaskWidget.class, SkillAcquireTaskWidget.class,
                    SkillBuyTaskWidget.class, SkillLevelUpTaskWidget.class, TitleAcquireTaskWidget.class);
            List<SettingInitializer<?>> settings = List.of(EvolutionTaskSettings.INSTANCE, LevelUpTaskSettings.INSTANCE,
                    SkillAcquireTaskSettings.INSTANCE, SkillBuyTaskSettings.INSTANCE, SkillLevelUpTaskSettings.INSTANCE,
                    TitleAcquireTaskSettings.INSTANCE);

            for (int i = 0; i < tasks.size(); i++) {
                QuestTask<?, NumericTag, ?> task = tasks.get(i);
                // A count of 3 against an amount of 5 should be formatted as "3/5" on the next
                // lines.
                TaskProgress<NumericTag> progress = new TaskProgress<>(IntTag.m_128679_(3));
                assertInstanceOf(widgets.get(i), QuestTaskWidgets.create(task, progress));
                assertEquals("3/5", QuestTaskDisplayFormatter.getProgress(progress, task));
                // Settings are looked up by the task's type and must be the same single instance
                // the settings class exposes.
                assertSame(settings.get(i), Settings.get(task.type()));
            }
        }
    }

    @Nested
    class EditSettings {
        @Test
        void formIsFilledFromTheTaskAndBuildsTheEditedTask() {
            SkillAcquireTask task = new SkillAcquireTask("acquire", "Fangs", ItemQuestIcon.AIR, "poison_fang", 3, "poison_fang");

            SettingInitializer.CreationData form = SkillAcquireTaskSettings.INSTANCE.create(task);
            // The form's values map each field key to the task's current value, with the amount as
            // an integer.
            assertEquals(Map.of("title", "Fangs", "skill", "poison_fang", "amount", 3, "skill_icon", "poison_fang"), form.values());

            // Only the amount is in the edited form: the other fields keep the task's values.
            SkillAcquireTask edited = SkillAcquireTaskSettings.INSTANCE.create("acquire", task,
                    new SettingInitializer.Data(Map.of("amount", 7)));

            // The expected task differs from the original only in its amount, 3 changed to 7. The
            // comparison uses the task's equals.
            assertEquals(new SkillAcquireTask("acquire", "Fangs", ItemQuestIcon.AIR, "poison_fang", 7, "poison_fang"), edited);
        }

        @Test
        void newTaskTakesTheDefaults() {
            // A null base means a new task. Only title_filter is supplied, so the title, the icon
            // and the amount come from defaults.
            TitleAcquireTask created = TitleAcquireTaskSettings.INSTANCE.create("title", null,
                    new SettingInitializer.Data(Map.of("title_filter", "ruler")));

            // The defaults are an empty title, the AIR icon and an amount of 1, with the given
            // filter "ruler".
            assertEquals(new TitleAcquireTask("title", "", ItemQuestIcon.AIR, "ruler", 1), created);
        }
    }
}
