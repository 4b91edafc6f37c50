// Stand-in for FTB Quests' dev.ftb.mods.ftbquests.quest.task.AbstractBooleanTask: not the real code; only what this project uses, with plain bodies.
package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftbquests.quest.Quest;

// A task that is either done or not: its progress goes from 0 to 1.
public abstract class AbstractBooleanTask extends Task {
    public AbstractBooleanTask(long id, Quest quest) {
        super(id, quest);
    }
}
