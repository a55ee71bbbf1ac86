package utils;

import android.os.Handler;
import android.os.Looper;

// Runs a task on the main thread after an interval; the task calls reschedule() to repeat
public class PeriodicTask {
    private static final long INTERVAL_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    public PeriodicTask(Runnable task) {
        this.task = task;
    }

    public void start() {
        handler.removeCallbacks(task);
        handler.postDelayed(task, INTERVAL_MS);
    }

    public void reschedule() {
        handler.postDelayed(task, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(task);
    }
}
