// Stand-in for FTB Quests' dev.ftb.mods.ftbquests.quest.task.Task: not the real code; only what this project uses, with plain bodies.
package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftblibrary.config.ConfigGroup;
import dev.ftb.mods.ftblibrary.icon.Icon;
import dev.ftb.mods.ftbquests.quest.Quest;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

// A task of a quest; its progress is kept per team in TeamData, up to getMaxProgress().
public abstract class Task {
    private final long id;
    private final Quest quest;

    public Task(long id, Quest quest) {
        this.id = id;
        this.quest = quest;
    }

    public long getId() {
        return id;
    }

    public Quest getQuest() {
        return quest;
    }

    public abstract TaskType getType();

    public long getMaxProgress() {
        return 1L;
    }

    public Icon getAltIcon() {
        return getType().getIcon();
    }

    public void writeData(CompoundTag nbt) {
    }

    public void readData(CompoundTag nbt) {
    }

    public void writeNetData(FriendlyByteBuf buffer) {
    }

    public void readNetData(FriendlyByteBuf buffer) {
    }

    public void fillConfigGroup(ConfigGroup config) {
    }
}
