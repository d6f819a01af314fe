// Stand-in: the scheduler; sync tasks run on ticks of the main thread, async tasks on their own threads (written for this project from the plugin's calls; not the real API).
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> pending = new ArrayList<>();
    private final Map<Integer, Task> running = new ConcurrentHashMap<>();
    private final ExecutorService async;
    private long currentTick;

    final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable body;
        private final long period;
        private long nextTick;
        private volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long nextTick, long period) {
            this.owner = owner;
            this.body = body;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public void cancel() { cancelTask(id); }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName() + " generated an exception", t);
            }
        }
    }

    public StandInScheduler(StandInServer server) {
        this.server = server;
        AtomicInteger threads = new AtomicInteger();
        async = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StandIn async task " + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    private static void check(Plugin plugin, Runnable task) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (task == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
    }

    private synchronized Task schedule(Plugin plugin, Runnable body, long delay, long period) {
        check(plugin, body);
        Task task = new Task(plugin, body, currentTick + Math.max(1, delay), period);
        pending.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, Math.max(1, period)); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable body) {
        check(plugin, body);
        Task task = new Task(plugin, body, 0, -1);
        running.put(task.id, task);
        async.execute(() -> {
            try {
                if (!task.cancelled) task.run();
            } finally {
                running.remove(task.id);
            }
        });
        return task;
    }

    public synchronized void cancelTask(int taskId) {
        for (Task t : pending) if (t.id == taskId) t.cancelled = true;
        pending.removeIf(t -> t.id == taskId);
        Task t = running.get(taskId);
        if (t != null) t.cancelled = true;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : pending) if (t.owner == plugin) t.cancelled = true;
        pending.removeIf(t -> t.owner == plugin);
        for (Task t : running.values()) if (t.owner == plugin) t.cancelled = true;
    }

    /** One server tick: runs, in scheduling order, every sync task that is due; repeating tasks are scheduled again. */
    void tick() {
        List<Task> due = new ArrayList<>();
        long now;
        synchronized (this) {
            now = ++currentTick;
            for (Task t : pending) if (t.nextTick <= now) due.add(t);
            pending.removeAll(due);
        }
        due.sort(Comparator.comparingLong((Task t) -> t.nextTick).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            running.put(t.id, t);
            t.run();
            running.remove(t.id);
            synchronized (this) {
                if (t.period > 0 && !t.cancelled) {
                    t.nextTick = now + t.period;
                    pending.add(t);
                }
            }
        }
    }
}
