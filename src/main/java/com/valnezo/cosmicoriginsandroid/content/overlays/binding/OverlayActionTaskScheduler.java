/*
 * Runs overlay action Runnables on a supplied Executor with at most a fixed number at once,
 * queuing the rest in arrival order. Each started task is wrapped in a ListenableFutureTask whose
 * completion listener frees its slot and starts the next queued task, so the queue drains as work
 * finishes. Pausing only stops new starts, and running tasks go on. Tasks carry an id and an event
 * type so callers can cancel queued and running work selectively. All state except the queue is
 * guarded by the instance lock, which the completion listener also takes.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays.binding;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.OnEventOverlayBinding.Type;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import net.jcip.annotations.GuardedBy;

class OverlayActionTaskScheduler {

    /**
     * Work waits here while the scheduler is paused or full; a LinkedBlockingQueue built without a
     * capacity holds up to Integer.MAX_VALUE entries, so offer fails only beyond that.
     */
    private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<QueuedRunnable>();
    @GuardedBy("this") private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
    @GuardedBy("this") private boolean _isPaused = false;
    /**
     * Both this map and _runningTasks are keyed by the Runnable itself, so a Runnable scheduled
     * again while it is running keeps one entry, which points at the newer wrapper.
     */
    @GuardedBy("this") private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<Runnable, Wrapper>();

    private final Executor _executor;
    private final int _maxSimultaneousTasks;

    public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        // A limit of zero would make hasCapacityToRun false forever, leaving every task stuck in
        // the queue.
        if (maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }

        _executor = executor;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    public synchronized void schedule(final Runnable r, final String id, final Type event) {
        // Example with a limit of 2: the first two calls start at once, and a third is queued
        // until one of the first two completes.
        if (!hasCapacityToRun() || _isPaused) {
            if (!_queue.offer(new QueuedRunnable(r, id, event))) {
                DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
            }
        } else {
            // Both entries are made under the lock before execute, so a completion listener on the
            // executor thread blocks on the lock until it can find and remove them.
            Wrapper w = wrap(r, id, event);
            _runnableToWrapper.put(r, w);

            _runningTasks.add(r);
            _executor.execute(w.task);
        }
    }

    public synchronized void resume() {
        if (_isPaused) {
            _isPaused = false;
            // Only one queued task is started here; each later completion starts one more.
            runNextTask();
        }
    }

    public synchronized void pause() {
        _isPaused = true;
    }
    public synchronized boolean isPaused() { return _isPaused; }

    public synchronized void cancelTasksById(String id) {
        Iterator<QueuedRunnable> it = _queue.iterator();
        while (it.hasNext()) {
            QueuedRunnable qr = it.next();
            if (qr.id.equals(id)) {
                // Queued matches are dropped before running ones are cancelled, so the slot a
                // cancel frees cannot be refilled by a task with the same id.
                it.remove();
            }
        }

        // A copy is walked, because cancelling fires the completion listener, which starts queued
        // work and so adds to the running set.
        Iterator<Runnable> activeIt = new ArrayList<Runnable>(_runningTasks).iterator();
        while (activeIt.hasNext()) {
            Runnable r = activeIt.next();
            Wrapper w = _runnableToWrapper.get(r);
            if (w != null && w.id.equals(id)) {
                _runnableToWrapper.remove(r);
                _runningTasks.remove(r);
                // cancel(true) interrupts the task's thread if it has started and stops it from
                // ever running if it has not; the listener then calls onTaskComplete on this
                // thread, re-entering the lock, and its removals find nothing left.
                w.cancel();
            }
        }
    }

    public synchronized void cancelTasksByIdAndEventType(String id, Type event) {
        Iterator<QueuedRunnable> it = _queue.iterator();
        while (it.hasNext()) {
            QueuedRunnable qr = it.next();
            if (qr.id.equals(id) && qr.event == event) {
                it.remove();
            }
        }

        Iterator<Runnable> activeIt = new ArrayList<Runnable>(_runningTasks).iterator();
        while (activeIt.hasNext()) {
            Runnable r = activeIt.next();
            Wrapper w = _runnableToWrapper.get(r);
            if (w != null && w.id.equals(id) && w.event == event) {
                _runnableToWrapper.remove(r);
                _runningTasks.remove(r);
                w.cancel();
            }
        }
    }

    public synchronized void cancelAll() {
        _queue.clear();

        // The live set can be iterated here because the queue was cleared first: the listener each
        // cancel fires finds nothing to start, so the set is not added to mid-iteration.
        for (Iterator<Runnable> it = _runningTasks.iterator(); it.hasNext(); ) {
            Runnable r = it.next();
            Wrapper w = _runnableToWrapper.get(r);
            it.remove();

            if (w != null) {
                w.cancel();
            }
        }

        _runnableToWrapper.clear();
    }

    private synchronized boolean hasCapacityToRun() {
        return (_runningTasks.size() < _maxSimultaneousTasks);
    }

    private synchronized void onTaskComplete(Runnable r, String id) {
        _runnableToWrapper.remove(r);
        _runningTasks.remove(r);
        runNextTask();
    }

    private synchronized Wrapper wrap(final Runnable r, final String id, final Type event) {
        // create(r, null) runs r and completes with a null result.
        ListenableFutureTask<Void> task = ListenableFutureTask.create(r, null);
        // With the direct executor, this listener runs on whichever thread completes the future:
        // the executor thread after a normal or failed run, or the thread that calls cancel.
        task.addListener(new Runnable() {
            @Override public void run() {
                onTaskComplete(r, id);
            }

        }, MoreExecutors.directExecutor());

        return new Wrapper(task, id, event);
    }

    private synchronized void runNextTask() {
        // Without a free slot the head stays where it is, so the queue keeps its order.
        if (!_isPaused && hasCapacityToRun()) {
            QueuedRunnable nextTask = _queue.poll();
            if (nextTask != null) {
                // schedule checks pause and capacity again under the same lock, so the task polled
                // here starts at once.
                schedule(nextTask.runnable, nextTask.id, nextTask.event);
            }
        }
    }

    private static final class Wrapper {
        final ListenableFutureTask<Void> task;
        final String id;
        final Type event;
        Wrapper(ListenableFutureTask<Void> task, String id, Type event) {
            this.task = task;
            this.id = id;
            this.event = event;
        }

        void cancel() {
            task.cancel(true);
        }
    }

    private static final class QueuedRunnable {
        final Runnable runnable;
        final String id;
        final Type event;
        QueuedRunnable(Runnable r, String id, Type event) {
            this.runnable = r;
            this.id = id;
            this.event = event;
        }
    }

}
