/*
 * Keeps waiting tasks in a PriorityQueue and started ones in a set, both under the scheduler's
 * lock, with a sequence counter that breaks priority ties. schedule queues a task, may cancel one
 * running task, then calls startWaitingTasks, which fills free slots from the queue. Each finished
 * task frees its slot and calls it again, so the queue drains with no worker thread of its own.
 */
package com.valnezo.cosmicoriginsandroid.utils.concurrent;

import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import net.jcip.annotations.GuardedBy;

/**
 * Runs tasks on an executor, at most a given number at once, the most urgent waiting task first.
 * A priority that compares less is more urgent; equal priorities run in the order scheduled.
 *
 * @param <P> the priority type
 */
public class PrioritizedTaskScheduler<P extends Comparable<? super P>> {

    /**
     * Whether a more urgent task may take the place of a less urgent running one.
     */
    public enum PreemptionOptions {
        /**
         * When every slot is busy, scheduling a task more urgent than the least urgent running one
         * cancels that one with an interrupt. Its owner sees its future cancelled and must schedule
         * it again if it still wants it; its slot is freed once it has returned.
         */
        ALLOWED
    }

    private final Executor _executor;
    private final int _maxSimultaneousTasks;
    /**
     * Any value other than ALLOWED, null included, turns preemption off.
     */
    private final PreemptionOptions _preemption;

    @GuardedBy("this")
    private final PriorityQueue<Task<?>> _waiting = new PriorityQueue<Task<?>>();
    @GuardedBy("this")
    private final Set<Task<?>> _running = new HashSet<Task<?>>();
    @GuardedBy("this")
    private long _sequence = 0;

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemption) {
        _executor = executor;
        _maxSimultaneousTasks = maxSimultaneousTasks;
        _preemption = preemption;
    }

    /**
     * Queues the task. Cancelling the returned future before the task starts keeps it from
     * running; cancelling it with an interrupt while it runs interrupts it.
     */
    public <V> Future<V> schedule(Callable<V> callable, P priority) {
        Task<V> task;
        Task<?> preempted = null;
        synchronized (this) {
            task = new Task<V>(callable, priority, _sequence++);
            _waiting.add(task);
            if (_preemption == PreemptionOptions.ALLOWED && _running.size() >= _maxSimultaneousTasks) {
                for (Task<?> running : _running) {
                    // Picks the least urgent running task that is still less urgent than the new
                    // one, skipping cancelled ones. With int priorities, running tasks 5 and 3 and
                    // a new task 1, it picks 5.
                    if (!running.isCancelled() && running.compareTo(task) > 0
                            && (preempted == null || running.compareTo(preempted) > 0)) {
                        preempted = running;
                    }
                }
            }
        }
        if (preempted != null) {
            preempted.cancel(true);
        }
        // Runs even without preemption, so the new task starts at once when a slot is free.
        startWaitingTasks();
        return task;
    }

    /**
     * Starts waiting tasks while there are free slots. Tasks cancelled while waiting are dropped.
     */
    private void startWaitingTasks() {
        while (true) {
            final Task<?> task;
            synchronized (this) {
                if (_running.size() >= _maxSimultaneousTasks || _waiting.isEmpty()) {
                    return;
                }
                task = _waiting.poll();
                // A future cancelled while waiting stays queued until it is polled here, and is
                // then dropped without taking a slot.
                if (task.isCancelled()) {
                    continue;
                }
                // The slot is taken under the lock before the executor is called, so concurrent
                // callers cannot exceed the limit; the executor itself is called outside the lock.
                _running.add(task);
            }
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        synchronized (PrioritizedTaskScheduler.this) {
                            _running.remove(task);
                        }
                        startWaitingTasks();
                    }
                }
            });
        }
    }

    private class Task<V> extends FutureTask<V> implements Comparable<Task<?>> {
        private final P _priority;
        private final long _sequence;

        Task(Callable<V> callable, P priority, long sequence) {
            super(callable);
            _priority = priority;
            _sequence = sequence;
        }

        @Override
        public int compareTo(Task<?> other) {
            int result = _priority.compareTo(other._priority);
            if (result == 0) {
                // Ties fall to sequence, so two priority-2 tasks numbered 4 and 7 run 4 first, and
                // distinct tasks never compare equal.
                result = _sequence < other._sequence ? -1 : (_sequence == other._sequence ? 0 : 1);
            }
            return result;
        }
    }
}
