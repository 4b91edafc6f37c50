/*
 * Quest editor settings for EvolutionTask. create(object) lists the editable fields, evolution
 * text and amount, seeded from the given task. create(id, object, data) rebuilds the task from the
 * values the editor returns. Both paths share the same default helpers, so a field the editor
 * leaves empty keeps the task's current value or the fallback "" or 1.
 */
package com.aldeto.mod.compat.heracles.client.settings;

import com.aldeto.mod.compat.heracles.tasks.EvolutionTask;

import earth.terrarium.heracles.api.client.settings.CustomizableQuestElementSettings;
import earth.terrarium.heracles.api.client.settings.SettingInitializer;
import earth.terrarium.heracles.api.client.settings.base.IntSetting;
import earth.terrarium.heracles.api.client.settings.base.TextSetting;

import net.minecraft.Optionull;

public class EvolutionTaskSettings implements SettingInitializer<EvolutionTask>, CustomizableQuestElementSettings<EvolutionTask> {

    public static final EvolutionTaskSettings INSTANCE = new EvolutionTaskSettings();

    @Override
    public CreationData create(EvolutionTask object) {
        // The base data carries the title and icon; these keys must match the ones read back in
        // the other create.
        CreationData data = CustomizableQuestElementSettings.super.create(object);
        data.put("evolution", TextSetting.INSTANCE, getDefaultEvolution(object));
        data.put("amount", IntSetting.ONE, getDefaultAmount(object));
        return data;
    }

    @Override
    public EvolutionTask create(String id, EvolutionTask object, Data data) {
        // orElse fills any key the editor data lacks. For example, an unset amount on a task whose
        // amount is 3 stays 3.
        return create(object, data, (title, icon) -> new EvolutionTask(
                id, title, icon,
                data.get("evolution", TextSetting.INSTANCE).orElse(getDefaultEvolution(object)),
                data.get("amount", IntSetting.ONE).orElse(getDefaultAmount(object))
        ));
    }

    /**
     * This helper is shared by both create methods, so the value seeded into the editor and the
     * value used on read agree.
     */
    private static String getDefaultEvolution(EvolutionTask object) {
        return Optionull.m_269278_(object, EvolutionTask::evolution, "");
    }

    private static int getDefaultAmount(EvolutionTask object) {
        return Optionull.m_269278_(object, EvolutionTask::amount, 1);
    }
}
