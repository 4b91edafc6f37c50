// Stand-in for FTB Quests' dev.ftb.mods.ftbquests.quest.task.TaskType: not the real code; only what this project uses, with plain bodies.
package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftblibrary.icon.Icon;
import dev.ftb.mods.ftbquests.quest.Quest;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

// One kind of task, made by TaskTypes.register: its id, the constructor of its tasks and its icon.
public class TaskType {
    // What register is given to build a task of this type, e.g. EvolutionTask::new.
    @FunctionalInterface
    public interface Factory {
        Task create(long id, Quest quest);
    }

    private final ResourceLocation id;
    private final Factory factory;
    private final Supplier<Icon> iconSupplier;
    private Component displayName;

    TaskType(ResourceLocation id, Factory factory, Supplier<Icon> iconSupplier) {
        this.id = id;
        this.factory = factory;
        this.iconSupplier = iconSupplier;
    }

    public ResourceLocation getId() {
        return id;
    }

    public Task createTask(long id, Quest quest) {
        return factory.create(id, quest);
    }

    public Icon getIcon() {
        return iconSupplier.get();
    }

    public void setDisplayName(Component displayName) {
        this.displayName = displayName;
    }

    public Component getDisplayName() {
        return displayName;
    }
}
