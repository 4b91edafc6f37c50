// Stand-in for Heracles's earth.terrarium.heracles.common.handlers.progress.PlayerProgress: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.common.handlers.progress;

import java.util.HashMap;
import java.util.Map;

import earth.terrarium.heracles.api.quests.Quest;
import earth.terrarium.heracles.api.tasks.QuestTask;
import earth.terrarium.heracles.api.tasks.QuestTaskType;
import earth.terrarium.heracles.common.handlers.quests.QuestHandler;

import net.minecraft.server.level.ServerPlayer;

/**
 * One player's progress on every quest, by quest id and task id. A player holds every loaded quest
 * (quest dependencies are not modelled); a task's progress starts from its storage's default.
 */
public class PlayerProgress {
    private final Map<String, Map<String, TaskProgress<?>>> quests = new HashMap<>();

    /** The player's progress on the task of the quest. */
    @SuppressWarnings("unchecked")
    public <S> TaskProgress<S> getTask(String questId, QuestTask<?, S, ?> task) {
        return (TaskProgress<S>) quests.computeIfAbsent(questId, id -> new HashMap<>())
                .computeIfAbsent(task.id(), id -> new TaskProgress<>(task.storage().createDefault()));
    }

    /** Hands the input to every task of the type, not yet complete, in the player's quests. */
    public <I> void testAndProgressTaskType(ServerPlayer player, I input, QuestTaskType<?> type) {
        for (Map.Entry<String, Quest> quest : QuestHandler.quests().entrySet()) {
            for (QuestTask<?, ?, ?> task : quest.getValue().tasks().values()) {
                if (task.type() == type) {
                    progress(quest.getKey(), task, type, input);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <S> void progress(String questId, QuestTask<?, S, ?> task, QuestTaskType<?> type, Object input) {
        TaskProgress<S> progress = getTask(questId, task);
        if (!progress.isComplete()) {
            progress.addProgress(type, (QuestTask<Object, S, ?>) task, input);
        }
    }
}
