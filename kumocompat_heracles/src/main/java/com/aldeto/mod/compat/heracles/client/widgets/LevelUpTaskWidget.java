/*
 * Renders the quest card for a LevelUpTask as a fixed 42-pixel block: background, item icon,
 * title, formatted description, progress text and a progress bar. The task and its NumericTag
 * progress are the record's only state. getHeight feeds both the background and the bar's vertical
 * position inside render.
 */
package com.aldeto.mod.compat.heracles.client.widgets;

import com.aldeto.mod.compat.heracles.tasks.LevelUpTask;
import com.teamresourceful.resourcefullib.client.scissor.ScissorBoxStack;

import earth.terrarium.heracles.api.client.DisplayWidget;
import earth.terrarium.heracles.api.client.WidgetUtils;
import earth.terrarium.heracles.api.client.theme.QuestScreenTheme;
import earth.terrarium.heracles.api.tasks.client.display.TaskTitleFormatter;
import earth.terrarium.heracles.common.handlers.progress.TaskProgress;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.NumericTag;
import net.minecraft.network.chat.Component;

/**
 * The progress arrives as a NumericTag, and both WidgetUtils progress calls receive it unchanged.
 */
public record LevelUpTaskWidget(LevelUpTask task, TaskProgress<NumericTag> progress) implements DisplayWidget {

    @Override
    public void render(GuiGraphics graphics, ScissorBoxStack scissor, int x, int y, int width, int mouseX, int mouseY, boolean hovered, float partialTicks) {
        var font = Minecraft.m_91087_().f_91062_;
        // The background goes down first so everything drawn after it is layered on top, and it
        // takes its height from getHeight.
        WidgetUtils.drawBackground(graphics, x, y, width, getHeight(width));

        int iconSize = 32;
        task.icon().render(graphics, scissor, x + 5, y + 5, iconSize, iconSize);
        // If the task has no title of its own, titleOr is handed the translatable level_up
        // description as a fallback. That text is drawn at x + 48, y + 6, right of the icon.
        graphics.m_280614_(
                font,
                task.titleOr(Component.m_237115_("task.kumocompat_heracles.level_up.desc")),
                x + iconSize + 16,
                y + 6,
                QuestScreenTheme.getTaskTitle(),
                false
        );
        graphics.m_280614_(
                font,
                TaskTitleFormatter.create(task),
                x + iconSize + 16,
                y + 8 + 9,
                QuestScreenTheme.getTaskDescription(),
                false
        );
        WidgetUtils.drawProgressText(graphics, x, y, width, task, progress);
        // The bar's top is 42 - 9 - 5 = 28 below y and its bottom 42 - 6 = 36 below y. Its right
        // edge stays 5 pixels inside the card.
        WidgetUtils.drawProgressBar(graphics, x + iconSize + 16, y + getHeight(width) - 9 - 5, x + width - 5, y + getHeight(width) - 6, task, progress);
    }

    @Override
    public int getHeight(int width) {
        // This value ignores width, and render reads it for both the background and the bar.
        return 42;
    }
}
