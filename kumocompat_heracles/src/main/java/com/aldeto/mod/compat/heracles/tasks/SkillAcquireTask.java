/*
 * A Heracles quest task that counts skill acquisitions, either of any skill or of one skill id.
 * HeraclesEventForwarder sends each KumoSkillAcquiredEvent to test, which compares the event's
 * skill id with the skill field and, on a match, returns the stored integer plus one. getProgress
 * divides that count by amount and clamps it to 1. The nested Type supplies the id skill_acquire
 * and a codec whose optional fields fall back to empty strings, an air icon and an amount of 1.
 */
package com.aldeto.mod.compat.heracles.tasks;

import com.aldeto.mod.core.events.KumoSkillAcquiredEvent;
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

public record SkillAcquireTask(String id, String title, QuestIcon<?> icon, String skill, int amount, String skillIcon)
        implements QuestTask<KumoSkillAcquiredEvent, NumericTag, SkillAcquireTask>, CustomizableQuestElement {

    /**
     * One shared instance; both type() and the forwarder's routing depend on it.
     */
    public static final QuestTaskType<SkillAcquireTask> TYPE = new Type();

    @Override
    public NumericTag test(QuestTaskType<?> type, NumericTag progress, KumoSkillAcquiredEvent input) {
        // An empty skill accepts every acquisition. A non-empty one needs an exact, case-sensitive
        // match with getSkillId, or the tag comes back unchanged.
        if (!skill.isEmpty() && !skill.equals(input.getSkillId())) {
            return progress;
        }

        int current = storage().readInt(progress);

        // Each match adds exactly one, however many skills the event involves.
        return IntTag.m_128679_(current + 1);
    }

    @Override
    public float getProgress(NumericTag progress) {
        // For example, with amount 4 and three matching acquisitions this returns 0.75.
        return Math.min(1.0F, (float) storage().readInt(progress) / amount);
    }

    @Override
    public IntegerTaskStorage storage() {
        return IntegerTaskStorage.INSTANCE;
    }

    @Override
    public QuestTaskType<SkillAcquireTask> type() {
        return TYPE;
    }

    private static class Type implements QuestTaskType<SkillAcquireTask> {
        @Override
        public ResourceLocation id() {
            // Changing this id stops existing quest data of this type from being recognised.
            return new ResourceLocation("kumocompat_heracles", "skill_acquire");
        }

        @Override
        public Codec<SkillAcquireTask> codec(String id) {
            // The point(id) entry makes the id come from the caller. skill_icon defaults to an
            // empty string, and a missing or malformed amount becomes 1.
            return RecordCodecBuilder.create(instance -> instance.group(
                    RecordCodecBuilder.point(id),
                    Codec.STRING.optionalFieldOf("title", "").forGetter(SkillAcquireTask::title),
                    QuestIcons.CODEC.optionalFieldOf("icon", ItemQuestIcon.AIR).forGetter(SkillAcquireTask::icon),
                    Codec.STRING.optionalFieldOf("skill", "").forGetter(SkillAcquireTask::skill),
                    Codec.INT.fieldOf("amount").orElse(1).forGetter(SkillAcquireTask::amount),
                    Codec.STRING.optionalFieldOf("skill_icon", "").forGetter(SkillAcquireTask::skillIcon)
            ).apply(instance, SkillAcquireTask::new));
        }
    }
}
