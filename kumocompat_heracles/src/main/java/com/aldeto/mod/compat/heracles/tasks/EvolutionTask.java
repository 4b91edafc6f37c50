/*
 * A Heracles quest task that counts evolution events, optionally only those whose target evolution
 * equals a configured string. HeraclesEventForwarder passes each KumoEvolutionEvent to test, which
 * returns the progress tag unchanged or with its count raised by one. getProgress turns the stored
 * count into a fraction of amount, capped at 1. The nested Type supplies the registry id and the
 * codec that builds the record from quest data.
 */
package com.aldeto.mod.compat.heracles.tasks;

import com.aldeto.mod.core.events.KumoEvolutionEvent;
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

public record EvolutionTask(String id, String title, QuestIcon<?> icon, String evolution, int amount)
        implements QuestTask<KumoEvolutionEvent, NumericTag, EvolutionTask>, CustomizableQuestElement {

    /**
     * Shared type instance: type() returns it, and the forwarder uses it to route evolution events
     * here.
     */
    public static final QuestTaskType<EvolutionTask> TYPE = new Type();

    @Override
    public NumericTag test(QuestTaskType<?> type, NumericTag progress, KumoEvolutionEvent input) {
        // An empty evolution string accepts every evolution. Otherwise a mismatch hands back the
        // same tag, so the count does not move.
        if (!evolution.isEmpty() && !evolution.equals(input.getToEvolution())) {
            return progress;
        }

        int current = storage().readInt(progress);

        // The count is not capped at amount; only getProgress clamps.
        return IntTag.m_128679_(current + 1);
    }

    @Override
    public float getProgress(NumericTag progress) {
        // Float division keeps partial progress: with amount 3, a count of 2 gives 0.667, and a
        // count of 5 gives 1.67, clamped to 1.0.
        return Math.min(1.0F, (float) storage().readInt(progress) / amount);
    }

    @Override
    public IntegerTaskStorage storage() {
        return IntegerTaskStorage.INSTANCE;
    }

    @Override
    public QuestTaskType<EvolutionTask> type() {
        return TYPE;
    }

    private static class Type implements QuestTaskType<EvolutionTask> {
        @Override
        public ResourceLocation id() {
            // Quest data names this task type by this id, so changing the path stops older data
            // from matching.
            return new ResourceLocation("kumocompat_heracles", "evolve");
        }

        @Override
        public Codec<EvolutionTask> codec(String id) {
            // The id comes from the caller through point and is not read from the data. title,
            // icon and evolution default to empty, air and empty, and orElse makes amount 1 when
            // it is missing or unreadable.
            return RecordCodecBuilder.create(instance -> instance.group(
                    RecordCodecBuilder.point(id),
                    Codec.STRING.optionalFieldOf("title", "").forGetter(EvolutionTask::title),
                    QuestIcons.CODEC.optionalFieldOf("icon", ItemQuestIcon.AIR).forGetter(EvolutionTask::icon),
                    Codec.STRING.optionalFieldOf("evolution", "").forGetter(EvolutionTask::evolution),
                    Codec.INT.fieldOf("amount").orElse(1).forGetter(EvolutionTask::amount)
            ).apply(instance, EvolutionTask::new));
        }
    }
}
