/*
 * Quest editor settings for SkillAcquireTask, with three editable fields: skill, amount and
 * skill_icon. create(object) seeds the editor from the given task, and create(id, object, data)
 * builds the replacement task from the editor's data. Each field has one default helper used by
 * both paths, with the fallbacks "" for the two text fields and 1 for amount.
 */
package com.aldeto.mod.compat.heracles.client.settings;

import com.aldeto.mod.compat.heracles.tasks.SkillAcquireTask;

import earth.terrarium.heracles.api.client.settings.CustomizableQuestElementSettings;
import earth.terrarium.heracles.api.client.settings.SettingInitializer;
import earth.terrarium.heracles.api.client.settings.base.IntSetting;
import earth.terrarium.heracles.api.client.settings.base.TextSetting;

import net.minecraft.Optionull;

public class SkillAcquireTaskSettings implements SettingInitializer<SkillAcquireTask>, CustomizableQuestElementSettings<SkillAcquireTask> {

    public static final SkillAcquireTaskSettings INSTANCE = new SkillAcquireTaskSettings();

    @Override
    public CreationData create(SkillAcquireTask object) {
        // The super call supplies the title and icon entries; the three keys added here must match
        // those read in the other create.
        CreationData data = CustomizableQuestElementSettings.super.create(object);
        data.put("skill", TextSetting.INSTANCE, getDefaultSkill(object));
        data.put("amount", IntSetting.ONE, getDefaultAmount(object));
        data.put("skill_icon", TextSetting.INSTANCE, getDefaultSkillIcon(object));
        return data;
    }

    @Override
    public SkillAcquireTask create(String id, SkillAcquireTask object, Data data) {
        // Arguments follow the constructor order skill, amount, skill_icon. Any key absent from
        // the data falls back to the task's current value. For example, editing only the skill
        // leaves amount and skill_icon unchanged.
        return create(object, data, (title, icon) -> new SkillAcquireTask(
                id, title, icon,
                data.get("skill", TextSetting.INSTANCE).orElse(getDefaultSkill(object)),
                data.get("amount", IntSetting.ONE).orElse(getDefaultAmount(object)),
                data.get("skill_icon", TextSetting.INSTANCE).orElse(getDefaultSkillIcon(object))
        ));
    }

    private static String getDefaultSkill(SkillAcquireTask object) {
        // This default feeds both the editor's initial text and the fallback on read.
        return Optionull.m_269278_(object, SkillAcquireTask::skill, "");
    }

    private static int getDefaultAmount(SkillAcquireTask object) {
        return Optionull.m_269278_(object, SkillAcquireTask::amount, 1);
    }

    private static String getDefaultSkillIcon(SkillAcquireTask object) {
        // skill_icon is kept as plain text, defaulting with fallback "" like skill.
        return Optionull.m_269278_(object, SkillAcquireTask::skillIcon, "");
    }
}
