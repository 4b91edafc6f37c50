/*
 * Draws the quest card for a SkillLevelUpTask at a constant 42-pixel height. The icon slot prefers
 * a texture path that SkillManager.getIcon returns for the task's skillIcon key. It falls back to
 * the task's item icon for a blank key, a null or empty path, or an exception during texture
 * creation or drawing. The title uses the skill_level_up translatable fallback. The formatted
 * description, progress text and the bar then follow, all positioned from the icon size and the
 * height.
 */
package com.aldeto.mod.compat.heracles.client.widgets;

import com.aldeto.mod.compat.heracles.tasks.SkillLevelUpTask;
import com.aldeto.mod.core.skill.SkillManager;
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
import net.minecraft.resources.ResourceLocation;

/**
 * Only the task and its NumericTag progress are kept; the icon choice is made again on each render
 * call.
 */
public record SkillLevelUpTaskWidget(SkillLevelUpTask task, TaskProgress<NumericTag> progress) implements DisplayWidget {

    @Override
    public void render(GuiGraphics graphics, ScissorBoxStack scissor, int x, int y, int width, int mouseX, int mouseY, boolean hovered, float partialTicks) {
        var font = Minecraft.m_91087_().f_91062_;
        // The background comes first and uses getHeight, so it covers the area where the bar is
        // later drawn.
        WidgetUtils.drawBackground(graphics, x, y, width, getHeight(width));

        // This drives the icon's size and the 48-pixel indent of the text and bar.
        int iconSize = 32;

        // 使用技能图标
        if (task.skillIcon() != null && !task.skillIcon().isEmpty()) {
            // The skillIcon key passes through SkillManager.getIcon. Only a non-null, non-empty
            // result is tried as a texture.
            String iconPath = SkillManager.getIcon(task.skillIcon());
            if (iconPath != null && !iconPath.isEmpty()) {
                // Both ResourceLocation construction and the draw call sit inside this try. A
                // failure in either goes to the catch, which draws the item icon.
                try {
                    ResourceLocation skillIconLoc = new ResourceLocation(iconPath);
                    // The texture is placed at x + 5, y + 5, in the same 32-pixel slot that the
                    // fallback icon uses.
                    graphics.m_280163_(skillIconLoc, x + 5, y + 5, 0.0F, 0.0F, iconSize, iconSize, iconSize, iconSize);
                } catch (Exception e) {
                    // 如果技能图标加载失败，使用ItemIcon
                    task.icon().render(graphics, scissor, x + 5, y + 5, iconSize, iconSize);
                }
            } else {
                // 没有配置图标，使用ItemIcon
                task.icon().render(graphics, scissor, x + 5, y + 5, iconSize, iconSize);
            }
        } else {
            // 默认使用ItemIcon
            task.icon().render(graphics, scissor, x + 5, y + 5, iconSize, iconSize);
        }

        // 标题
        graphics.m_280614_(
                font,
                task.titleOr(Component.m_237115_("task.kumocompat_heracles.skill_level_up.desc")),
                x + iconSize + 16,
                y + 6,
                QuestScreenTheme.getTaskTitle(),
                false
        );

        // 描述
        graphics.m_280614_(
                font,
                TaskTitleFormatter.create(task),
                x + iconSize + 16,
                y + 8 + 9,
                QuestScreenTheme.getTaskDescription(),
                false
        );

        // 进度
        WidgetUtils.drawProgressText(graphics, x, y, width, task, progress);
        // The height is fetched once here and used for both the bar's top and its bottom.
        int height = getHeight(width);
        // For height 42 the bar lies between y + 28 and y + 36. At width 160 it covers x + 48 to x
        // + 155.
        WidgetUtils.drawProgressBar(graphics, x + iconSize + 16, y + height - 9 - 5, x + width - 5, y + height - 6, task, progress);
    }

    @Override
    public int getHeight(int width) {
        // The height is independent of width, and render's vertical offsets assume this value.
        return 42;
    }
}
