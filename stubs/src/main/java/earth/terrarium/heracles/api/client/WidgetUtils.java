// Stand-in for Heracles's earth.terrarium.heracles.api.client.WidgetUtils: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.client;

import earth.terrarium.heracles.api.tasks.QuestTask;
import earth.terrarium.heracles.common.handlers.progress.TaskProgress;

import net.minecraft.client.gui.GuiGraphics;

/** Shared drawing of task rows (nothing is drawn here). */
public class WidgetUtils {
    public static void drawBackground(GuiGraphics graphics, int x, int y, int width, int height) {
    }

    public static <S> void drawProgressText(GuiGraphics graphics, int x, int y, int width, QuestTask<?, S, ?> task, TaskProgress<S> progress) {
    }

    public static <S> void drawProgressBar(GuiGraphics graphics, int minX, int minY, int maxX, int maxY, QuestTask<?, S, ?> task, TaskProgress<S> progress) {
    }
}
