/*
 * A Heracles quest task that counts skill purchases, optionally restricted to a single skill id.
 * HeraclesEventForwarder delivers each KumoSkillBoughtEvent to test, which leaves the progress tag
 * alone on a filter mismatch and otherwise returns the count plus one. getProgress converts the
 * count to a fraction of amount, limited to 1. The nested Type names the task skill_buy and builds
 * it from quest data with defaults for every field but the id.
 */
package com.aldeto.mod.compat.heracles.tasks;

import com.aldeto.mod.core.events.KumoSkillBoughtEvent;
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

public record SkillBuyTask(String id, String title, QuestIcon<?> icon, String skill, int amount, String skillIcon)
        implements QuestTask<KumoSkillBoughtEvent, NumericTag, SkillBuyTask>, CustomizableQuestElement {

    /**
     * The forwarder passes this instance to route skill purchases to this task.
     */
    public static final QuestTaskType<SkillBuyTask> TYPE = new Type();

    @Override
    public NumericTag test(QuestTaskType<?> type, NumericTag progress, KumoSkillBoughtEvent input) {
        // An empty skill matches any purchase. Otherwise getSkillId must equal it exactly, or
        // progress is returned unchanged.
        if (!skill.isEmpty() && !skill.equals(input.getSkillId())) {
            return progress;
        }

        int current = storage().readInt(progress);

        // The new count is one above the stored one; nothing stops it from exceeding amount.
        return IntTag.m_128679_(current + 1);
    }

    @Override
    public float getProgress(NumericTag progress) {
        // With amount 2, one purchase gives 0.5, and three give 1.5, which is clamped to 1.0.
        return Math.min(1.0F, (float) storage().readInt(progress) / amount);
    }

    @Override
    public IntegerTaskStorage storage() {
        return IntegerTaskStorage.INSTANCE;
    }

    @Override
    public QuestTaskType<SkillBuyTask> type() {
        return TYPE;
    }

    private static class Type implements QuestTaskType<SkillBuyTask> {
        @Override
        public ResourceLocation id() {
            // Quest data refers to this task type by this id.
            return new ResourceLocation("kumocompat_heracles", "skill_buy");
        }

        @Override
        public Codec<SkillBuyTask> codec(String id) {
            // The id is injected with point, skill and skill_icon default to empty, the icon
            // defaults to air, and amount to 1.
            return RecordCodecBuilder.create(instance -> instance.group(
                    RecordCodecBuilder.point(id),
                    Codec.STRING.optionalFieldOf("title", "").forGetter(SkillBuyTask::title),
                    QuestIcons.CODEC.optionalFieldOf("icon", ItemQuestIcon.AIR).forGetter(SkillBuyTask::icon),
                    Codec.STRING.optionalFieldOf("skill", "").forGetter(SkillBuyTask::skill),
                    Codec.INT.fieldOf("amount").orElse(1).forGetter(SkillBuyTask::amount),
                    Codec.STRING.optionalFieldOf("skill_icon", "").forGetter(SkillBuyTask::skillIcon)
            ).apply(instance, SkillBuyTask::new));
        }
    }
}
