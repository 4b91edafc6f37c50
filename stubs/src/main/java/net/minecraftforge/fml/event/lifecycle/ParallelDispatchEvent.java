// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

// A setup event whose listeners may queue work; the host runs the queue after posting the event.
public class ParallelDispatchEvent extends Event {
    private static final List<Runnable> QUEUE = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        synchronized (QUEUE) {
            QUEUE.add(() -> {
                try {
                    work.run();
                    future.complete(null);
                } catch (RuntimeException e) {
                    future.completeExceptionally(e);
                    throw e;
                }
            });
        }
        return future;
    }

    // Runs (and clears) the work queued so far, in the order it was queued.
    public static void runEnqueuedWork() {
        List<Runnable> work;
        synchronized (QUEUE) {
            work = new ArrayList<>(QUEUE);
            QUEUE.clear();
        }
        for (Runnable r : work) {
            r.run();
        }
    }
}
