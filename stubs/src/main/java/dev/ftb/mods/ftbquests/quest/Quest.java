// Stand-in for FTB Quests' dev.ftb.mods.ftbquests.quest.Quest: not the real code; only what this project uses, with plain bodies.
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.quest.task.Task;

import java.util.ArrayList;
import java.util.List;

// A quest of a quest file, holding its tasks.
public class Quest {
    private final long id;
    private final QuestFile file;
    private final List<Task> tasks = new ArrayList<>();

    public Quest(long id, QuestFile file) {
        this.id = id;
        this.file = file;
    }

    public long getId() {
        return id;
    }

    public QuestFile getQuestFile() {
        return file;
    }

    public List<Task> getTasks() {
        return tasks;
    }

    public void addTask(Task task) {
        tasks.add(task);
    }
}
