// Stand-in for Heracles's earth.terrarium.heracles.api.tasks.QuestTaskDisplayFormatter: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.tasks;

import java.util.HashMap;
import java.util.Map;

import earth.terrarium.heracles.common.handlers.progress.TaskProgress;

/** The progress text of each task type. */
public class QuestTaskDisplayFormatter {
    private static final Map<QuestTaskType<?>, Formatter<?>> FORMATTERS = new HashMap<>();

    /** The formatter is handed the tasks of this type only; S is the progress type of those tasks. */
    public static <S, T extends QuestTask<?, S, T>> void register(QuestTaskType<T> type, Formatter<S> formatter) {
        FORMATTERS.put(type, formatter);
    }

    /** The task's progress text, or "" when its type has no formatter. */
    @SuppressWarnings("unchecked")
    public static String getProgress(TaskProgress<?> progress, QuestTask<?, ?, ?> task) {
        Formatter<Object> formatter = (Formatter<Object>) FORMATTERS.get(task.type());
        return formatter == null ? "" : formatter.format((TaskProgress<Object>) progress, (QuestTask<?, Object, ?>) task);
    }

    public interface Formatter<S> {
        String format(TaskProgress<S> progress, QuestTask<?, S, ?> task);
    }
}
