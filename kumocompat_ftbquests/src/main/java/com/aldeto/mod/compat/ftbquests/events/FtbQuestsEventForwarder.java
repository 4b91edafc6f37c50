/*
 * Bridges the mod's own progression events into FTB Quests. Each handler listens for one Kumo
 * event, picks the matching custom TaskType, and passes forward a predicate built from the event's
 * fields. forward then scans every task in the player's quest file and keeps those of that type
 * whose matches method accepts the event. It adds one unit of progress to each of them for the
 * player's team. The handlers hold no state, and all matching rules live in the task classes.
 */
package com.aldeto.mod.compat.ftbquests.events;

import com.aldeto.mod.compat.ftbquests.tasks.EvolutionTask;
import com.aldeto.mod.compat.ftbquests.tasks.LevelUpTask;
import com.aldeto.mod.compat.ftbquests.tasks.SkillAcquireTask;
import com.aldeto.mod.compat.ftbquests.tasks.SkillBuyTask;
import com.aldeto.mod.compat.ftbquests.tasks.SkillLevelUpTask;
import com.aldeto.mod.compat.ftbquests.tasks.TitleAcquireTask;
import com.aldeto.mod.core.events.KumoEvolutionEvent;
import com.aldeto.mod.core.events.KumoLevelUpEvent;
import com.aldeto.mod.core.events.KumoSkillAcquiredEvent;
import com.aldeto.mod.core.events.KumoSkillBoughtEvent;
import com.aldeto.mod.core.events.KumoSkillLevelUpEvent;
import com.aldeto.mod.core.events.KumoTitleAcquiredEvent;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.Task;
import dev.ftb.mods.ftbquests.quest.task.TaskType;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class FtbQuestsEventForwarder {

    @SubscribeEvent
    public static void onEvolution(KumoEvolutionEvent event) {
        // The cast inside the lambda only runs on tasks whose getType already equalled
        // EvolutionTask.TYPE, because forward tests the type first.
        forward(event.getEntity(), EvolutionTask.TYPE, task ->
                ((EvolutionTask) task).matches(event.getToEvolution()));
    }

    @SubscribeEvent
    public static void onLevelUp(KumoLevelUpEvent event) {
        Player player = event.getEntity();
        // Stays the empty string when the player has no spider data or no current evolution. A
        // LevelUpTask with a non-empty evolution filter then fails to match, while one with an
        // empty filter still matches.
        String evolution = "";
        LazyOptional<PlayerSpiderData> d = SpiderCapability.getSpiderData(player);
        if (d.isPresent()) {
            Evolution ev = d.resolve().get().getCurrentEvolution();
            if (ev != null) evolution = ev.getId();
        }
        // Copied into an effectively final local so the lambda can capture it.
        String finalEvolution = evolution;
        forward(player, LevelUpTask.TYPE, task ->
                ((LevelUpTask) task).matches(event.getNewLevel(), finalEvolution));
    }

    @SubscribeEvent
    public static void onSkillAcquired(KumoSkillAcquiredEvent event) {
        forward(event.getEntity(), SkillAcquireTask.TYPE, task ->
                ((SkillAcquireTask) task).matches(event.getSkillId()));
    }

    @SubscribeEvent
    public static void onSkillBought(KumoSkillBoughtEvent event) {
        forward(event.getEntity(), SkillBuyTask.TYPE, task ->
                ((SkillBuyTask) task).matches(event.getSkillId(), event.getCost()));
    }

    @SubscribeEvent
    public static void onSkillLevelUp(KumoSkillLevelUpEvent event) {
        forward(event.getEntity(), SkillLevelUpTask.TYPE, task ->
                ((SkillLevelUpTask) task).matches(event.getSkillId(), event.getNewLevel()));
    }

    @SubscribeEvent
    public static void onTitleAcquired(KumoTitleAcquiredEvent event) {
        forward(event.getEntity(), TitleAcquireTask.TYPE, task ->
                ((TitleAcquireTask) task).matches(event.getTitle()));
    }

    private static void forward(Player player, TaskType type, Predicate<Task> filter) {
        // Non-server players return early, so progress is only added on the server side.
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        TeamData teamData = TeamData.get(player);
        if (teamData == null) return;

        // The type is compared by identity before the filter runs, and && keeps the filter's cast
        // away from other task kinds. Each accepting task gets one progress unit, equal to the
        // getMaxProgress of every task class here.
        for (Task task : teamData.getFile().getAllTasks()) {
            if (task.getType() == type && filter.test(task)) {
                teamData.addProgress(task, 1L);
            }
        }
    }
}
