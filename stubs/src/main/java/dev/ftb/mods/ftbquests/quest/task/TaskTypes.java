// Stand-in for FTB Quests' dev.ftb.mods.ftbquests.quest.task.TaskTypes: not the real code; only what this project uses, with plain bodies.
package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftblibrary.icon.Icon;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

// The registered task types by id.
public class TaskTypes {
    public static final Map<ResourceLocation, TaskType> TYPES = new LinkedHashMap<>();

    public static TaskType register(ResourceLocation id, TaskType.Factory factory, Supplier<Icon> iconSupplier) {
        TaskType type = new TaskType(id, factory, iconSupplier);
        TYPES.put(id, type);
        return type;
    }
}
