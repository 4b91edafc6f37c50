/*
 * A Heracles quest task that counts title acquisitions, optionally only one specific title.
 * HeraclesEventForwarder hands each KumoTitleAcquiredEvent to test, which compares getTitle with
 * titleFilter and, on a match, returns the stored integer plus one. getProgress expresses the
 * count as a share of amount, capped at 1. The nested Type provides the id title_acquire and a
 * codec in which the filter is stored under title_filter, kept apart from the display title key.
 */
package com.aldeto.mod.compat.heracles.tasks;

import com.aldeto.mod.core.events.KumoTitleAcquiredEvent;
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

public record TitleAcquireTask(String id, String title, QuestIcon<?> icon, String titleFilter, int amount)
        implements QuestTask<KumoTitleAcquiredEvent, NumericTag, TitleAcquireTask>, CustomizableQuestElement {

    /**
     * The forwarder routes title events to this task through this instance.
     */
    public static final QuestTaskType<TitleAcquireTask> TYPE = new Type();

    @Override
    public NumericTag test(QuestTaskType<?> type, NumericTag progress, KumoTitleAcquiredEvent input) {
        // An empty titleFilter accepts every title. Otherwise the match is an exact string
        // comparison, and a mismatch returns the tag untouched.
        if (!titleFilter.isEmpty() && !titleFilter.equals(input.getTitle())) {
            return progress;
        }

        int current = storage().readInt(progress);

        // Adds one per accepted title, with no upper bound on the stored count.
        return IntTag.m_128679_(current + 1);
    }

    @Override
    public float getProgress(NumericTag progress) {
        // With amount 3, acquiring two matching titles gives 0.667, and a fourth title keeps the
        // value at 1.0.
        return Math.min(1.0F, (float) storage().readInt(progress) / amount);
    }

    @Override
    public IntegerTaskStorage storage() {
        return IntegerTaskStorage.INSTANCE;
    }

    @Override
    public QuestTaskType<TitleAcquireTask> type() {
        return TYPE;
    }

    private static class Type implements QuestTaskType<TitleAcquireTask> {
        @Override
        public ResourceLocation id() {
            // Quest data selects this task type by this id.
            return new ResourceLocation("kumocompat_heracles", "title_acquire");
        }

        @Override
        public Codec<TitleAcquireTask> codec(String id) {
            // The display title and the filter are separate keys (title and title_filter). Both
            // default to empty, and amount becomes 1 if it is absent or invalid.
            return RecordCodecBuilder.create(instance -> instance.group(
                    RecordCodecBuilder.point(id),
                    Codec.STRING.optionalFieldOf("title", "").forGetter(TitleAcquireTask::title),
                    QuestIcons.CODEC.optionalFieldOf("icon", ItemQuestIcon.AIR).forGetter(TitleAcquireTask::icon),
                    Codec.STRING.optionalFieldOf("title_filter", "").forGetter(TitleAcquireTask::titleFilter),
                    Codec.INT.fieldOf("amount").orElse(1).forGetter(TitleAcquireTask::amount)
            ).apply(instance, TitleAcquireTask::new));
        }
    }
}
