// Stand-in for Heracles's earth.terrarium.heracles.common.handlers.progress.TaskProgress: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.common.handlers.progress;

import earth.terrarium.heracles.api.tasks.QuestTask;
import earth.terrarium.heracles.api.tasks.QuestTaskType;

/** One player's progress on one task: the stored value of type S and whether the task is complete. */
public class TaskProgress<S> {
    private S progress;
    private boolean complete;

    public TaskProgress(S progress) {
        this.progress = progress;
    }

    public S progress() {
        return progress;
    }

    public boolean isComplete() {
        return complete;
    }

    /** Tests the input against the task; the task is complete once its share done reaches 1. */
    public <I> void addProgress(QuestTaskType<?> type, QuestTask<I, S, ?> task, I input) {
        progress = task.test(type, progress, input);
        complete = task.getProgress(progress) >= 1.0F;
    }
}
