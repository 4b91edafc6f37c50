// Stand-in for Heracles's earth.terrarium.heracles.api.tasks.QuestTask: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.tasks;

import earth.terrarium.heracles.api.tasks.storage.TaskStorage;

/**
 * A task of a quest, fed inputs of type I; its progress is a value of type S kept by its storage.
 * T is the task's own type.
 */
public interface QuestTask<I, S, T> {
    String id();

    /** The progress after the input: the same value when the input does not count. */
    S test(QuestTaskType<?> type, S progress, I input);

    /** The share of the task done, from 0 to 1; the task is complete at 1. */
    float getProgress(S progress);

    TaskStorage<S> storage();

    QuestTaskType<T> type();
}
