// Stand-in for the Bukkit API, not the real thing: runs each task once its tick has come.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private record Task(long tick, Runnable task) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + delay, task));
    }

    /** One tick passes: runs the tasks due by now. */
    public void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        tasks.removeIf(task -> task.tick() <= currentTick && due.add(task));
        due.forEach(task -> task.task().run());
    }
}
