/*
 * Quest editor settings for LevelUpTask, whose only extra field is the amount. create(object)
 * seeds that field from the given task, and create(id, object, data) builds a new task from the
 * editor's values. Both fall back to getDefaultAmount, whose fallback is 1.
 */
package com.aldeto.mod.compat.heracles.client.settings;

import com.aldeto.mod.compat.heracles.tasks.LevelUpTask;

import earth.terrarium.heracles.api.client.settings.CustomizableQuestElementSettings;
import earth.terrarium.heracles.api.client.settings.SettingInitializer;
import earth.terrarium.heracles.api.client.settings.base.IntSetting;

import net.minecraft.Optionull;

public class LevelUpTaskSettings implements SettingInitializer<LevelUpTask>, CustomizableQuestElementSettings<LevelUpTask> {

    public static final LevelUpTaskSettings INSTANCE = new LevelUpTaskSettings();

    @Override
    public CreationData create(LevelUpTask object) {
        CreationData data = CustomizableQuestElementSettings.super.create(object);
        // IntSetting.ONE carries the key "amount", which is read back under the same name below.
        data.put("amount", IntSetting.ONE, getDefaultAmount(object));
        return data;
    }

    @Override
    public LevelUpTask create(String id, LevelUpTask object, Data data) {
        // An amount missing from the data keeps the task's previous value. For example, an
        // unedited task with amount 4 is rebuilt with 4.
        return create(object, data, (title, icon) -> new LevelUpTask(
                id, title, icon,
                data.get("amount", IntSetting.ONE).orElse(getDefaultAmount(object))
        ));
    }

    private static int getDefaultAmount(LevelUpTask object) {
        // This helper is shared by both create paths so that their defaults cannot drift apart.
        return Optionull.m_269278_(object, LevelUpTask::amount, 1);
    }
}
