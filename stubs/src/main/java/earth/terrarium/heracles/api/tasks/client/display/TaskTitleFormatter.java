// Stand-in for Heracles's earth.terrarium.heracles.api.tasks.client.display.TaskTitleFormatter: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.tasks.client.display;

import earth.terrarium.heracles.api.tasks.QuestTask;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** The description line of a task: a translatable text keyed by its type. */
public class TaskTitleFormatter {
    public static Component create(QuestTask<?, ?, ?> task) {
        ResourceLocation id = task.type().id();
        return Component.m_237115_("task." + id.m_135827_() + "." + id.m_135815_() + ".title");
    }
}
