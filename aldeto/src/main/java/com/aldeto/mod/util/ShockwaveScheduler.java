package com.aldeto.mod.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs delayed work on the server thread, counted in server ticks (used for the rows of a
 * shockwave). A task scheduled with delay d runs on the (d+1)-th server tick end after scheduling,
 * so delays 0, 3, 6 keep 3 ticks between them.
 */
@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ShockwaveScheduler {

    private static class Task {
        final ServerLevel level;
        final Runnable action;
        int remainingTicks;

        Task(ServerLevel level, int delay, Runnable action) {
            this.level = level;
            this.action = action;
            this.remainingTicks = delay;
        }
    }

    /** Copy-on-write, so a task may schedule another while the list is being run. */
    private static final List<Task> TASKS = new CopyOnWriteArrayList<>();

    public static void schedule(ServerLevel level, int delayTicks, Runnable action) {
        if (level == null || action == null) return;
        TASKS.add(new Task(level, Math.max(0, delayTicks), action));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || TASKS.isEmpty()) return;

        List<Task> done = new ArrayList<>();
        for (Task task : TASKS) {
            if (task.remainingTicks <= 0) {
                done.add(task);
                task.action.run();
            } else {
                task.remainingTicks--;
            }
        }
        TASKS.removeAll(done);
    }

    public static void clear() {
        TASKS.clear();
    }
}
