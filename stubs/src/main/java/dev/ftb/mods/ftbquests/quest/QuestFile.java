// Stand-in for FTB Quests' quest file, the type of TeamData.getFile(): not the real code; only what this project uses, with plain bodies.
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.quest.task.Task;

import java.util.ArrayList;
import java.util.List;

// The quests a team works through.
public class QuestFile {
    private final List<Quest> quests = new ArrayList<>();

    public void addQuest(Quest quest) {
        quests.add(quest);
    }

    public List<Quest> getQuests() {
        return quests;
    }

    // Every task of every quest, in quest order.
    public List<Task> getAllTasks() {
        List<Task> all = new ArrayList<>();
        for (Quest quest : quests) {
            all.addAll(quest.getTasks());
        }
        return all;
    }
}
