/*
 * A Heracles quest task that counts skill level-ups, either for any skill or for one skill id.
 * HeraclesEventForwarder passes each KumoSkillLevelUpEvent to test, which checks the skill filter
 * and returns the stored integer raised by one on a match. getProgress reports the count against
 * amount, clamped at 1. The nested Type registers the id skill_level_up and a codec with defaults
 * for the optional fields.
 */
package com.aldeto.mod.compat.heracles.tasks;

import com.aldeto.mod.core.events.KumoSkillLevelUpEvent;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import earth.terrarium.heracles.api.CustomizableQuestElement;
import earth.terrarium.heracles.api.quests.QuestIcon;
import earth.terrarium.heracles.api.quests.QuestIcons;
import earth.terrarium.heracles.api.quests.defaults.ItemQuestIcon;
import earth.terrarium.heracles.api.tasks.QuestTask;
import earth.terrarium.heracles.api.tasks.QuestTaskType;
import earth.terrarium.heracles.api.tasks.storage.defaults.IntegerTaskStorage;

import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.resources.ResourceLocation;

public record SkillLevelUpTask(String id, String title, QuestIcon<?> icon, String skill, int amount, String skillIcon)
        implements QuestTask<KumoSkillLevelUpEvent, NumericTag, SkillLevelUpTask>, CustomizableQuestElement {

    /**
     * Shared singleton that the forwarder uses when dispatching skill level-up events.
     */
    public static final QuestTaskType<SkillLevelUpTask> TYPE = new Type();

    @Override
    public NumericTag test(QuestTaskType<?> type, NumericTag progress, KumoSkillLevelUpEvent input) {
        // An empty skill counts level-ups of every skill. A set value must equal getSkillId
        // exactly, or the existing tag is returned and progress stays put.
        if (!skill.isEmpty() && !skill.equals(input.getSkillId())) {
            return progress;
        }

        int current = storage().readInt(progress);

        // One step per matching event; the new skill level carried by the event is not compared
        // with anything.
        return IntTag.m_128679_(current + 1);
    }

    @Override
    public float getProgress(NumericTag progress) {
        // For example, amount 10 with four matching level-ups reports 0.4; counts at or beyond 10
        // report 1.0.
        return Math.min(1.0F, (float) storage().readInt(progress) / amount);
    }

    @Override
    public IntegerTaskStorage storage() {
        return IntegerTaskStorage.INSTANCE;
    }

    @Override
    public QuestTaskType<SkillLevelUpTask> type() {
        return TYPE;
    }

    private static class Type implements QuestTaskType<SkillLevelUpTask> {
        @Override
        public ResourceLocation id() {
            // The path skill_level_up keys this task type in quest data.
            return new ResourceLocation("kumocompat_heracles", "skill_level_up");
        }

        @Override
        public Codec<SkillLevelUpTask> codec(String id) {
            // Mirrors the other skill task codecs: the id comes from point, title, skill and
            // skill_icon default to empty strings, the icon defaults to air, and amount defaults
            // to 1.
            return RecordCodecBuilder.create(instance -> instance.group(
                    RecordCodecBuilder.point(id),
                    Codec.STRING.optionalFieldOf("title", "").forGetter(SkillLevelUpTask::title),
                    QuestIcons.CODEC.optionalFieldOf("icon", ItemQuestIcon.AIR).forGetter(SkillLevelUpTask::icon),
                    Codec.STRING.optionalFieldOf("skill", "").forGetter(SkillLevelUpTask::skill),
                    Codec.INT.fieldOf("amount").orElse(1).forGetter(SkillLevelUpTask::amount),
                    Codec.STRING.optionalFieldOf("skill_icon", "").forGetter(SkillLevelUpTask::skillIcon)
            ).apply(instance, SkillLevelUpTask::new));
        }
    }
}
