/*
 * Quest editor settings for TitleAcquireTask, with a title_filter text and an amount.
 * create(object) seeds both fields from the given task, and create(id, object, data) builds the
 * new TitleAcquireTask from the editor's values. The two paths share the default helpers, whose
 * fallbacks are "" and 1, so a field the editor leaves unset keeps its previous value.
 */
package com.aldeto.mod.compat.heracles.client.settings;

import com.aldeto.mod.compat.heracles.tasks.TitleAcquireTask;

import earth.terrarium.heracles.api.client.settings.CustomizableQuestElementSettings;
import earth.terrarium.heracles.api.client.settings.SettingInitializer;
import earth.terrarium.heracles.api.client.settings.base.IntSetting;
import earth.terrarium.heracles.api.client.settings.base.TextSetting;

import net.minecraft.Optionull;

public class TitleAcquireTaskSettings implements SettingInitializer<TitleAcquireTask>, CustomizableQuestElementSettings<TitleAcquireTask> {

    public static final TitleAcquireTaskSettings INSTANCE = new TitleAcquireTaskSettings();

    @Override
    public CreationData create(TitleAcquireTask object) {
        // The super call provides the title and icon; title_filter and amount are added under the
        // keys read in the other create.
        CreationData data = CustomizableQuestElementSettings.super.create(object);
        data.put("title_filter", TextSetting.INSTANCE, getDefaultTitleFilter(object));
        data.put("amount", IntSetting.ONE, getDefaultAmount(object));
        return data;
    }

    @Override
    public TitleAcquireTask create(String id, TitleAcquireTask object, Data data) {
        // Arguments are passed in constructor order, title_filter then amount. For example, if
        // only amount is edited to 2, the filter stays as it was.
        return create(object, data, (title, icon) -> new TitleAcquireTask(
                id, title, icon,
                data.get("title_filter", TextSetting.INSTANCE).orElse(getDefaultTitleFilter(object)),
                data.get("amount", IntSetting.ONE).orElse(getDefaultAmount(object))
        ));
    }

    private static String getDefaultTitleFilter(TitleAcquireTask object) {
        // This helper is shared by both create methods so that the seeded filter and the fallback
        // filter match.
        return Optionull.m_269278_(object, TitleAcquireTask::titleFilter, "");
    }

    private static int getDefaultAmount(TitleAcquireTask object) {
        return Optionull.m_269278_(object, TitleAcquireTask::amount, 1);
    }
}
