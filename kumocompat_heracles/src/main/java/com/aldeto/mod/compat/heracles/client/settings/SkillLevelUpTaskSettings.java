/*
 * Quest editor settings for SkillLevelUpTask, with skill, amount and skill_icon fields.
 * create(object) fills the editor from the given task, and create(id, object, data) produces the
 * edited task. Each field's default comes from one helper used on both paths, with fallbacks ""
 * for the text fields and 1 for amount, so unedited fields survive a save.
 */
package com.aldeto.mod.compat.heracles.client.settings;

import com.aldeto.mod.compat.heracles.tasks.SkillLevelUpTask;

import earth.terrarium.heracles.api.client.settings.CustomizableQuestElementSettings;
import earth.terrarium.heracles.api.client.settings.SettingInitializer;
import earth.terrarium.heracles.api.client.settings.base.IntSetting;
import earth.terrarium.heracles.api.client.settings.base.TextSetting;

import net.minecraft.Optionull;

public class SkillLevelUpTaskSettings implements SettingInitializer<SkillLevelUpTask>, CustomizableQuestElementSettings<SkillLevelUpTask> {

    public static final SkillLevelUpTaskSettings INSTANCE = new SkillLevelUpTaskSettings();

    @Override
    public CreationData create(SkillLevelUpTask object) {
        // These keys extend the base title and icon data and must stay in step with the names read
        // back below.
        CreationData data = CustomizableQuestElementSettings.super.create(object);
        data.put("skill", TextSetting.INSTANCE, getDefaultSkill(object));
        data.put("amount", IntSetting.ONE, getDefaultAmount(object));
        data.put("skill_icon", TextSetting.INSTANCE, getDefaultSkillIcon(object));
        return data;
    }

    @Override
    public SkillLevelUpTask create(String id, SkillLevelUpTask object, Data data) {
        // The skill, amount and skill_icon values are passed in that order. A missing key keeps
        // the current task value; for example, an unset amount on a task needing 5 level-ups stays
        // 5.
        return create(object, data, (title, icon) -> new SkillLevelUpTask(
                id, title, icon,
                data.get("skill", TextSetting.INSTANCE).orElse(getDefaultSkill(object)),
                data.get("amount", IntSetting.ONE).orElse(getDefaultAmount(object)),
                data.get("skill_icon", TextSetting.INSTANCE).orElse(getDefaultSkillIcon(object))
        ));
    }

    private static String getDefaultSkill(SkillLevelUpTask object) {
        // This default is used both to seed the editor and as the fallback when reading the data
        // back.
        return Optionull.m_269278_(object, SkillLevelUpTask::skill, "");
    }

    private static int getDefaultAmount(SkillLevelUpTask object) {
        return Optionull.m_269278_(object, SkillLevelUpTask::amount, 1);
    }

    private static String getDefaultSkillIcon(SkillLevelUpTask object) {
        // skill_icon defaults the same way as skill, with fallback "".
        return Optionull.m_269278_(object, SkillLevelUpTask::skillIcon, "");
    }
}
