/*
 * Registers the client side of the six custom task types: a widget factory for the quest screen, a
 * formatter that renders progress as text, and an editor settings singleton for each. All three
 * registries are keyed by the same TYPE constants the common side registers. init runs once,
 * through the client setup work queue.
 */
package com.aldeto.mod.compat.heracles.client;

import com.aldeto.mod.compat.heracles.client.settings.EvolutionTaskSettings;
import com.aldeto.mod.compat.heracles.client.settings.LevelUpTaskSettings;
import com.aldeto.mod.compat.heracles.client.settings.SkillAcquireTaskSettings;
import com.aldeto.mod.compat.heracles.client.settings.SkillBuyTaskSettings;
import com.aldeto.mod.compat.heracles.client.settings.SkillLevelUpTaskSettings;
import com.aldeto.mod.compat.heracles.client.settings.TitleAcquireTaskSettings;
import com.aldeto.mod.compat.heracles.client.widgets.EvolutionTaskWidget;
import com.aldeto.mod.compat.heracles.client.widgets.LevelUpTaskWidget;
import com.aldeto.mod.compat.heracles.client.widgets.SkillAcquireTaskWidget;
import com.aldeto.mod.compat.heracles.client.widgets.SkillBuyTaskWidget;
import com.aldeto.mod.compat.heracles.client.widgets.SkillLevelUpTaskWidget;
import com.aldeto.mod.compat.heracles.client.widgets.TitleAcquireTaskWidget;
import com.aldeto.mod.compat.heracles.tasks.EvolutionTask;
import com.aldeto.mod.compat.heracles.tasks.LevelUpTask;
import com.aldeto.mod.compat.heracles.tasks.SkillAcquireTask;
import com.aldeto.mod.compat.heracles.tasks.SkillBuyTask;
import com.aldeto.mod.compat.heracles.tasks.SkillLevelUpTask;
import com.aldeto.mod.compat.heracles.tasks.TitleAcquireTask;

import earth.terrarium.heracles.api.client.settings.Settings;
import earth.terrarium.heracles.api.tasks.QuestTaskDisplayFormatter;
import earth.terrarium.heracles.api.tasks.client.QuestTaskWidgets;

public class AldetoHeraclesClient {

    /**
     * The task types already exist when this runs, because the mod constructor registers them
     * before client setup queues this call.
     */
    public static void init() {
        // Register widgets for custom quest tasks
        QuestTaskWidgets.registerSimple(LevelUpTask.TYPE, LevelUpTaskWidget::new);
        QuestTaskWidgets.registerSimple(SkillAcquireTask.TYPE, SkillAcquireTaskWidget::new);
        QuestTaskWidgets.registerSimple(SkillLevelUpTask.TYPE, SkillLevelUpTaskWidget::new);
        QuestTaskWidgets.registerSimple(TitleAcquireTask.TYPE, TitleAcquireTaskWidget::new);
        QuestTaskWidgets.registerSimple(EvolutionTask.TYPE, EvolutionTaskWidget::new);
        QuestTaskWidgets.registerSimple(SkillBuyTask.TYPE, SkillBuyTaskWidget::new);

        // Register display formatters
        QuestTaskDisplayFormatter.register(LevelUpTask.TYPE, (progress, task) -> {
            LevelUpTask lvlTask = (LevelUpTask) task;
            return String.format("%d/%d",
                    lvlTask.storage().readInt(progress.progress()),
                    lvlTask.amount());
        });
        // This uses the same count-over-amount format, reading from SkillAcquireTask's storage.
        QuestTaskDisplayFormatter.register(SkillAcquireTask.TYPE, (progress, task) -> {
            SkillAcquireTask skillTask = (SkillAcquireTask) task;
            return String.format("%d/%d",
                    skillTask.storage().readInt(progress.progress()),
                    skillTask.amount());
        });
        // This shows skill level-ups counted so far against the amount set on the task.
        QuestTaskDisplayFormatter.register(SkillLevelUpTask.TYPE, (progress, task) -> {
            SkillLevelUpTask skillTask = (SkillLevelUpTask) task;
            return String.format("%d/%d",
                    skillTask.storage().readInt(progress.progress()),
                    skillTask.amount());
        });
        // This shows titles counted against amount; the title filter itself does not appear in the
        // text.
        QuestTaskDisplayFormatter.register(TitleAcquireTask.TYPE, (progress, task) -> {
            TitleAcquireTask titleTask = (TitleAcquireTask) task;
            return String.format("%d/%d",
                    titleTask.storage().readInt(progress.progress()),
                    titleTask.amount());
        });
        // This shows evolutions counted against amount, for example "0/1" for a fresh task with
        // the default amount.
        QuestTaskDisplayFormatter.register(EvolutionTask.TYPE, (progress, task) -> {
            EvolutionTask evoTask = (EvolutionTask) task;
            return String.format("%d/%d",
                    evoTask.storage().readInt(progress.progress()),
                    evoTask.amount());
        });
        // This shows skill purchases counted so far against the amount set on the task.
        QuestTaskDisplayFormatter.register(SkillBuyTask.TYPE, (progress, task) -> {
            SkillBuyTask buyTask = (SkillBuyTask) task;
            return String.format("%d/%d",
                    buyTask.storage().readInt(progress.progress()),
                    buyTask.amount());
        });

        // Register settings for custom quest task types
        Settings.register(LevelUpTask.TYPE, LevelUpTaskSettings.INSTANCE);
        Settings.register(SkillAcquireTask.TYPE, SkillAcquireTaskSettings.INSTANCE);
        Settings.register(SkillLevelUpTask.TYPE, SkillLevelUpTaskSettings.INSTANCE);
        Settings.register(TitleAcquireTask.TYPE, TitleAcquireTaskSettings.INSTANCE);
        Settings.register(EvolutionTask.TYPE, EvolutionTaskSettings.INSTANCE);
        Settings.register(SkillBuyTask.TYPE, SkillBuyTaskSettings.INSTANCE);
    }
}
