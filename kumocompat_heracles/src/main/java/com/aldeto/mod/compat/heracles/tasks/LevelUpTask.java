/*
 * A Heracles quest task that counts a player's level-ups with no filter at all. Each
 * KumoLevelUpEvent forwarded by HeraclesEventForwarder reaches test, which adds one to the stored
 * integer. getProgress reports that count as a fraction of amount, capped at 1. The nested Type
 * gives the task's id and its codec.
 */
package com.aldeto.mod.compat.heracles.tasks;

import com.aldeto.mod.core.events.KumoLevelUpEvent;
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

public record LevelUpTask(String id, String title, QuestIcon<?> icon, int amount)
        implements QuestTask<KumoLevelUpEvent, NumericTag, LevelUpTask>, CustomizableQuestElement {

    public static final QuestTaskType<LevelUpTask> TYPE = new Type();

    @Override
    public NumericTag test(QuestTaskType<?> type, NumericTag progress, KumoLevelUpEvent input) {
        // Every event counts, because this task has no filter field and the event's contents are
        // never read.
        int current = storage().readInt(progress);

        return IntTag.m_128679_(current + 1);

    }

    @Override
    public float getProgress(NumericTag progress) {
        // With amount 5, two level-ups report 0.4 and seven report 1.0 after the clamp.
        return Math.min(1.0F, (float) storage().readInt(progress) / amount);
    }

    @Override
    public IntegerTaskStorage storage() {
        return IntegerTaskStorage.INSTANCE;
    }

    @Override
    public QuestTaskType<LevelUpTask> type() {
        return TYPE;
    }

    private static class Type implements QuestTaskType<LevelUpTask> {
        @Override
        public ResourceLocation id() {
            // The path level_up is how quest data selects this task type.
            return new ResourceLocation("kumocompat_heracles", "level_up");
        }

        @Override
        public Codec<LevelUpTask> codec(String id) {
            // Same layout as the other task codecs but without a filter field: the id is injected
            // through point, title and icon are optional, and amount falls back to 1.
            return RecordCodecBuilder.create(instance -> instance.group(
                    RecordCodecBuilder.point(id),
                    Codec.STRING.optionalFieldOf("title", "").forGetter(LevelUpTask::title),
                    QuestIcons.CODEC.optionalFieldOf("icon", ItemQuestIcon.AIR).forGetter(LevelUpTask::icon),
                    Codec.INT.fieldOf("amount").orElse(1).forGetter(LevelUpTask::amount)
            ).apply(instance, LevelUpTask::new));
        }
    }
}
