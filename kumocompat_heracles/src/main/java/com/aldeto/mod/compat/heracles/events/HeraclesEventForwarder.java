/*
 * Turns the mod's progression events into Heracles quest progress. Each handler with a body
 * (level-up, skill acquired, skill level-up, title acquired, evolution, skill bought) checks that
 * the event's entity is a ServerPlayer. It then fetches that player's quest progress through
 * QuestProgressHandler.getProgress and hands the event to testAndProgressTaskType together with
 * the TYPE of the matching task record. The task records decide in their test method whether the
 * event counts, and they return the new stored count. No state is kept here, and the handlers are
 * static, so the class itself must be registered on the Forge event bus for them to fire.
 */
package com.aldeto.mod.compat.heracles.events;

import com.aldeto.mod.compat.heracles.tasks.EvolutionTask;
import com.aldeto.mod.compat.heracles.tasks.LevelUpTask;
import com.aldeto.mod.compat.heracles.tasks.SkillAcquireTask;
import com.aldeto.mod.compat.heracles.tasks.SkillBuyTask;
import com.aldeto.mod.compat.heracles.tasks.SkillLevelUpTask;
import com.aldeto.mod.compat.heracles.tasks.TitleAcquireTask;
import com.aldeto.mod.core.events.KumoEvolutionEvent;
import com.aldeto.mod.core.events.KumoLevelUpEvent;
import com.aldeto.mod.core.events.KumoPreEvolutionEvent;
import com.aldeto.mod.core.events.KumoPreLevelUpEvent;
import com.aldeto.mod.core.events.KumoPreSkillAcquiredEvent;
import com.aldeto.mod.core.events.KumoPreSkillBoughtEvent;
import com.aldeto.mod.core.events.KumoPreSkillLevelUpEvent;
import com.aldeto.mod.core.events.KumoPreTitleAcquiredEvent;
import com.aldeto.mod.core.events.KumoSkillAcquiredEvent;
import com.aldeto.mod.core.events.KumoSkillBoughtEvent;
import com.aldeto.mod.core.events.KumoSkillLevelUpEvent;
import com.aldeto.mod.core.events.KumoTitleAcquiredEvent;

import earth.terrarium.heracles.common.handlers.progress.QuestProgressHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class HeraclesEventForwarder {
    @SubscribeEvent
    public static void onPreLevelUp(KumoPreLevelUpEvent event) {
    }

    @SubscribeEvent
    public static void onLevelUp(KumoLevelUpEvent event) {
        // The pattern match both filters and casts: non-player entities fall through, as does
        // anything that is not a ServerPlayer, and quest progress is left untouched.
        if (event.getEntity() instanceof ServerPlayer player) {
            // The player's f_8924_ and m_20148_ select whose progress to load. The same lookup and
            // call repeat in each handler below, differing only in the TYPE constant, which must
            // be the type whose test method accepts this event class.
            QuestProgressHandler.getProgress(player.f_8924_, player.m_20148_())
                    .testAndProgressTaskType(player, event, LevelUpTask.TYPE);
        }
    }

    @SubscribeEvent
    public static void onPreSkillAcquired(KumoPreSkillAcquiredEvent event) {
    }

    @SubscribeEvent
    public static void onSkillAcquired(KumoSkillAcquiredEvent event) {
        // Routed to SkillAcquireTask, which can narrow matches to one skill id.
        if (event.getEntity() instanceof ServerPlayer player) {
            QuestProgressHandler.getProgress(player.f_8924_, player.m_20148_())
                    .testAndProgressTaskType(player, event, SkillAcquireTask.TYPE);
        }
    }

    @SubscribeEvent
    public static void onPreSkillLevelUp(KumoPreSkillLevelUpEvent event) {
    }

    @SubscribeEvent
    public static void onSkillLevelUp(KumoSkillLevelUpEvent event) {
        // Routed to SkillLevelUpTask, which compares the skill id the same way.
        if (event.getEntity() instanceof ServerPlayer player) {
            QuestProgressHandler.getProgress(player.f_8924_, player.m_20148_())
                    .testAndProgressTaskType(player, event, SkillLevelUpTask.TYPE);
        }
    }

    @SubscribeEvent
    public static void onPreTitleAcquired(KumoPreTitleAcquiredEvent event) {
    }

    @SubscribeEvent
    public static void onTitleAcquired(KumoTitleAcquiredEvent event) {
        // Routed to TitleAcquireTask, which compares the event's title with its filter.
        if (event.getEntity() instanceof ServerPlayer player) {
            QuestProgressHandler.getProgress(player.f_8924_, player.m_20148_())
                    .testAndProgressTaskType(player, event, TitleAcquireTask.TYPE);
        }
    }

    @SubscribeEvent
    public static void onPreEvolution(KumoPreEvolutionEvent event) {
    }

    @SubscribeEvent
    public static void onEvolution(KumoEvolutionEvent event) {
        // Routed to EvolutionTask, which compares the target evolution.
        if (event.getEntity() instanceof ServerPlayer player) {
            QuestProgressHandler.getProgress(player.f_8924_, player.m_20148_())
                    .testAndProgressTaskType(player, event, EvolutionTask.TYPE);
        }
    }

    @SubscribeEvent
    public static void onPreSkillBought(KumoPreSkillBoughtEvent event) {
    }

    @SubscribeEvent
    public static void onSkillBought(KumoSkillBoughtEvent event) {
        // Routed to SkillBuyTask, which filters on skill id like the other skill tasks.
        if (event.getEntity() instanceof ServerPlayer player) {
            QuestProgressHandler.getProgress(player.f_8924_, player.m_20148_())
                    .testAndProgressTaskType(player, event, SkillBuyTask.TYPE);
        }
    }
}
