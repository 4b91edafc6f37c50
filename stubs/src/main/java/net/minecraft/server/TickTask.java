// Stand-in for Minecraft's net.minecraft.server.TickTask: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server;

/** Work queued on the server, tagged with a tick. */
public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    public int getTick() {
        return tick;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
