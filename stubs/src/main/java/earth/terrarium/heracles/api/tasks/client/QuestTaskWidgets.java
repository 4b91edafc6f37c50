// Stand-in for Heracles's earth.terrarium.heracles.api.tasks.client.QuestTaskWidgets: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.tasks.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import earth.terrarium.heracles.api.client.DisplayWidget;
import earth.terrarium.heracles.api.tasks.QuestTask;
import earth.terrarium.heracles.api.tasks.QuestTaskType;
import earth.terrarium.heracles.common.handlers.progress.TaskProgress;

/** The widget factory of each task type. */
public class QuestTaskWidgets {
    private static final Map<QuestTaskType<?>, BiFunction<?, ?, DisplayWidget>> FACTORIES = new HashMap<>();

    public static <S, T extends QuestTask<?, S, T>> void registerSimple(QuestTaskType<T> type,
            BiFunction<T, TaskProgress<S>, DisplayWidget> factory) {
        FACTORIES.put(type, factory);
    }

    /** The widget of the task with its progress, or null when its type has no factory. */
    @SuppressWarnings("unchecked")
    public static DisplayWidget create(QuestTask<?, ?, ?> task, TaskProgress<?> progress) {
        BiFunction<Object, Object, DisplayWidget> factory = (BiFunction<Object, Object, DisplayWidget>) FACTORIES.get(task.type());
        return factory == null ? null : factory.apply(task, progress);
    }
}
