/*
 * Quest editor settings for SkillBuyTask, exposing skill, amount and skill_icon. create(object)
 * seeds these fields from the given task, and create(id, object, data) rebuilds a SkillBuyTask
 * from the edited data. Both paths rely on the same default helpers, with fallbacks "" for the
 * text fields and 1 for the amount.
 */
package com.aldeto.mod.compat.heracles.client.settings;

import com.aldeto.mod.compat.heracles.tasks.SkillBuyTask;

import earth.terrarium.heracles.api.client.settings.CustomizableQuestElementSettings;
import earth.terrarium.heracles.api.client.settings.SettingInitializer;
import earth.terrarium.heracles.api.client.settings.base.IntSetting;
import earth.terrarium.heracles.api.client.settings.base.TextSetting;

import net.minecraft.Optionull;

public class SkillBuyTaskSettings implements SettingInitializer<SkillBuyTask>, CustomizableQuestElementSettings<SkillBuyTask> {

    public static final SkillBuyTaskSettings INSTANCE = new SkillBuyTaskSettings();

    @Override
    public CreationData create(SkillBuyTask object) {
        // The title and icon entries come from the super call; the keys added here are the ones
        // the other create reads back.
        CreationData data = CustomizableQuestElementSettings.super.create(object);
        data.put("skill", TextSetting.INSTANCE, getDefaultSkill(object));
        data.put("amount", IntSetting.ONE, getDefaultAmount(object));
        data.put("skill_icon", TextSetting.INSTANCE, getDefaultSkillIcon(object));
        return data;
    }

    @Override
    public SkillBuyTask create(String id, SkillBuyTask object, Data data) {
        // The arguments are passed in constructor order, and orElse covers keys missing from the
        // data. For example, a task bought 2 times, left unedited, keeps amount 2.
        return create(object, data, (title, icon) -> new SkillBuyTask(
                id, title, icon,
                data.get("skill", TextSetting.INSTANCE).orElse(getDefaultSkill(object)),
                data.get("amount", IntSetting.ONE).orElse(getDefaultAmount(object)),
                data.get("skill_icon", TextSetting.INSTANCE).orElse(getDefaultSkillIcon(object))
        ));
    }

    private static String getDefaultSkill(SkillBuyTask object) {
        // A single helper per field keeps the seeded value and the read fallback identical.
        return Optionull.m_269278_(object, SkillBuyTask::skill, "");
    }

    private static int getDefaultAmount(SkillBuyTask object) {
        return Optionull.m_269278_(object, SkillBuyTask::amount, 1);
    }

    private static String getDefaultSkillIcon(SkillBuyTask object) {
        // The skill_icon text has its own fallback of "", matching skill.
        return Optionull.m_269278_(object, SkillBuyTask::skillIcon, "");
    }
}
