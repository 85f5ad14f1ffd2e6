/*
 * Runs named callbacks on one shared java.util.Timer and tracks them by name in a concurrent map,
 * so each name has at most one live task. Every public add method builds a TaskOptions, which
 * wraps the callback in a TimerTask, then passes it to the private addTask. That method cancels
 * any task already under the name, records the new one and schedules it. A task marked single
 * removes itself from the map on its first run, before its callback fires. All callbacks run on
 * the timer's one background thread, so a slow callback delays the rest.
 */
package ru.selnetec.utils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class TimerManager {
    private static final String TAG = "TimerManager";

    public interface ITimerCallback {
        void onTimerEvent(String timerName);
    }

    protected static class TaskOptions {
        public String name;
        public int interval;
        public int delay;
        public TimerTask task;
        public boolean isSingle;

        public TaskOptions(String _name, int _interval, ITimerCallback callback) {
            this(_name, _interval, callback, false, _interval);
        }

        public TaskOptions(String _name, int _interval, ITimerCallback callback, boolean asSingle) {
            this(_name, _interval, callback, true, _interval);
        }

        public TaskOptions(String _name, int _interval, ITimerCallback callback, int _delay) {
            this(_name, _interval, callback, false, _delay);
        }

        public TaskOptions(String _name, int _interval, ITimerCallback timerCallback, boolean asSingle, int _delay) {
            name = _name;
            interval = _interval;
            delay = _delay;
            isSingle = asSingle;
            task = createTask(timerCallback);
        }

        /**
         * The task reads isSingle and name from the enclosing options when it runs. It deletes
         * itself before invoking the callback, so the callback can add a new task under the same
         * name and that new task stays in place.
         */
        private TimerTask createTask(final ITimerCallback timerCallback) {
            return new TimerTask() {
                @Override
                public void run() {
                    if (isSingle) {
                        TimerManager.deleteTask(name);
                    }
                    timerCallback.onTimerEvent(name);
                }
            };
        }
    }

    private static Timer currentTask = new Timer();

    private static ConcurrentHashMap<String, TaskOptions> tasks = new ConcurrentHashMap<String, TaskOptions>();


    public static void addTask(String name, int seconds, ITimerCallback timerCallback) {
        TaskOptions task = new TaskOptions(name, seconds, timerCallback);
        addTask(task);
    }

    /**
     * Добавляет или удаляет таймер по списку параметров:
     * имя, признак включения, период, признак повторения.
     */
    public static void addTask(List<String> param, ITimerCallback timerCallback) {
        String timerName = param.get(0);
        Integer period = Integer.parseInt(param.get(2));
        // A flag counts as set unless it is exactly "0" or empty. The list needs four items: name,
        // on flag, period and repeat flag. The period is parsed even when the timer is being
        // switched off. Example: name, "1", "30", "0" adds a single task with period 30; "1" in
        // the last slot makes it repeat; "0" in the second slot deletes the named task.
        Boolean onOfTimer = !param.get(1).equals("0") && !param.get(1).equals("");
        Boolean isQuit = !param.get(3).equals("0") && !param.get(3).equals("");
        if (onOfTimer) {
            addTask(!isQuit ? new TaskOptions(timerName, period, timerCallback, true) :
                    new TaskOptions(timerName, period, timerCallback));
        } else {
            deleteTask(timerName);
        }
    }

    public static void addTask(String name, int seconds, int delay, ITimerCallback timerCallback) {
        TaskOptions task = new TaskOptions(name, seconds, timerCallback, delay);
        addTask(task);
    }

    public static void addSingleTask(String name, int seconds, ITimerCallback timerCallback) {
        TaskOptions task = new TaskOptions(name, seconds, timerCallback, true);
        addTask(task);
    }

    public static void addSingleTask(String name, int seconds, int delay, ITimerCallback timerCallback) {
        TaskOptions task = new TaskOptions(name, seconds, timerCallback, true, delay);
        addTask(task);
    }

    /**
     * Synchronized so that delete, put and schedule act as one step. Timer.schedule throws
     * IllegalArgumentException for a negative delay or a period of zero or less, and by then the
     * entry is already in the map.
     */
    private static synchronized void addTask(TaskOptions task) {
        deleteTask(task.name);
        tasks.put(task.name, task);
        currentTask.schedule(task.task, task.delay, task.interval);
    }

    /**
     * Cancelling stops further runs but lets a run already in progress finish; an unknown name
     * does nothing.
     */
    public static synchronized void deleteTask(String name) {
        TaskOptions task = tasks.get(name);
        if (task != null) {
            task.task.cancel();
            tasks.remove(name);
        }
    }

    public static boolean hasTask(String name) {
        return tasks.containsKey(name);
    }
}
