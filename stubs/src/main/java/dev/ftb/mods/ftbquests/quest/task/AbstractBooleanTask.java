// Stand-in for FTB Quests' dev.ftb.mods.ftbquests.quest.task.AbstractBooleanTask: not the real code; only what this project uses, with plain bodies.
package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

// A task that is either done or not: its progress goes from 0 to 1.
public abstract class AbstractBooleanTask extends Task {
    public AbstractBooleanTask(long id, Quest quest) {
        super(id, quest);
    }

    // Whether the player meets the task's condition now.
    public abstract boolean canSubmit(TeamData teamData, ServerPlayer player);

    // FTB Quests submits a task when the player asks it to (the task's submit button): an unfinished task whose
    // condition holds is completed.
    public void submitTask(TeamData teamData, ServerPlayer player, ItemStack craftedItem) {
        if (!teamData.isCompleted(this) && canSubmit(teamData, player)) {
            teamData.setProgress(this, 1L);
        }
    }
}
