// Stand-in for Minecraft's MinecraftServer: the server thread's task queue.
package net.minecraft.server;

import java.util.concurrent.ConcurrentLinkedQueue;

public class MinecraftServer {
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /**
     * Always queues; Minecraft runs the task at once when called on the server thread.
     */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks, as the server does between ticks. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null;) task.run();
    }
}
