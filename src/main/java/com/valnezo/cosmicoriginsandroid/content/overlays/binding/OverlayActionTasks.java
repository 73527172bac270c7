/*
 * Turns overlay actions from the folio model into Runnables for the scheduler. A sequence group
 * becomes a task that runs its children in order, each built in group mode so it waits until its
 * target reports done or cancel; a top-level simple action only hands the action to its target and
 * returns. Cancellation travels as CancellationException: sleep and latch waits turn thread
 * interrupts into it, a target's cancel raises it, and nested sequences pass it up until the
 * outermost one swallows it. Link actions are posted to the UI thread and do not block.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays.binding;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.analytics.TrackerService;
import com.valnezo.cosmicoriginsandroid.content.overlays.IOverlayView;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.BaseOverlayAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.OpenLinkAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.OverlayAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.OverlayActionGroup;
import com.valnezo.cosmicoriginsandroid.foliomodel.SleepOverlayAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.parser.OverlayType;
import com.valnezo.cosmicoriginsandroid.folioview.controller.NavigationController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/*
 * OverlayActionTasks acts as a task factory for OverlayActions
 */
public class OverlayActionTasks {

    /**
     * Picks a task by the action's runtime class, testing branches in the order shown so the first
     * match wins; forGroup is passed down unchanged. A null or unmatched action leaves task null,
     * which is logged and returned.
     */
    private static Runnable internalCreateTaskForAction(final BaseOverlayAction action, final IOverlayView sender, final String id, OverlayBindingActionService bindingService, boolean forGroup) {
        Runnable task = null;

        if (action instanceof OverlayActionGroup) {
            final OverlayActionGroup group = (OverlayActionGroup)action;
            if (group.type == OverlayActionGroup.Type.PARALLEL) {
                if (group.actions != null && group.actions.size() == 1) {
                    // A parallel group holding exactly one action is replaced by that action's own
                    // task, keeping the caller's forGroup.
                    return internalCreateTaskForAction(group.actions.get(0), sender, id, bindingService, forGroup);
                } else {
                    DpsLog.w(DpsLogCategory.OVERLAYS, "Parallel action groups not yet supported");
                }
            } else if (group.type == OverlayActionGroup.Type.SEQUENCE) {
                task = new SequenceActionTask(group, sender, id, bindingService, forGroup);
            }
        } else if (action instanceof SleepOverlayAction) {
            final SleepOverlayAction sleepAction = (SleepOverlayAction)action;
            // Example: timeInMs 500 with loopCount 3 sleeps 1500 ms, while a loopCount of 0 or
            // below counts as 1 and gives 500 ms.
            final int count = (sleepAction.loopCount > 0 ? sleepAction.loopCount : 1);
            final int sleepTime = sleepAction.timeInMs * count;
            task = new SleepActionTask(sleepTime);
        } else if (action instanceof OpenLinkAction) {
            task = new OpenLinkActionTask((OpenLinkAction)action, id);
        } else if (action instanceof OverlayAction) {
            task = new SimpleActionTask((OverlayAction)action, sender, bindingService, forGroup);
        }

        if (task == null) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", (action != null ? action.getClass().getName() : "null"));
        }

        return task;
    }

    public static Runnable createTaskForAction(final BaseOverlayAction action, final IOverlayView sender, final String id, OverlayBindingActionService bindingService) {
        // forGroup is false here, so a simple action returned from this entry point does not wait
        // for its target.
        return internalCreateTaskForAction(action, sender, id, bindingService, false);
    }

    private static class SequenceActionTask implements Runnable {
        /**
         * Holds only the children that produced a task; a child with no task is dropped and the
         * others still run.
         */
        private final List<Runnable> _tasks = new ArrayList<Runnable>();

        private final OverlayActionGroup _group;
        private final boolean _forGroup;
        SequenceActionTask(OverlayActionGroup group, IOverlayView sender, String id, OverlayBindingActionService bindingService, boolean forGroup) {
            _group = group;
            _forGroup = forGroup;

            for (BaseOverlayAction action : _group.actions) {
                // actions within a sequence block until they are done, so that the
                // sequence runs them one after another.
                Runnable task = internalCreateTaskForAction(action, sender, id, bindingService, true);
                if (task != null) {
                    _tasks.add(task);
                }
            }
        }

        @Override public void run() {
            if (!_tasks.isEmpty()) {
                try {
                    // A negative loopCount repeats until a CancellationException ends the loop; 0
                    // runs nothing, and 3 runs all the children three times in order.
                    if (_group.loopCount < 0) {
                        while (true) {
                            runActions();
                        }
                    } else {
                        for (int i = _group.loopCount; i > 0; --i) {
                            runActions();
                        }
                    }
                } catch (CancellationException e) {
                    // if our task was cancelled, we're done; a sequence inside another passes it
                    // on, so that the enclosing sequence stops too.
                    if (_forGroup) {
                        throw e;
                    }
                }
            }

            // Reached after a normal finish or after a cancel swallowed at the top level; a nested
            // sequence that rethrows skips it.
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
        }

        private void runActions() throws CancellationException {
            for (Runnable r : _tasks) {
                r.run();
            }
        }
    }

    /*
     * This task is for opening a link, such as an HTTP address, on the UI thread.
     */
    public static class OpenLinkActionTask implements Runnable {
        private final Uri _uri;
        private final boolean _requestConfirmation;
        private final String _overlayId;

        /**
         * Filled by the inject call in the constructor through the members adapter, which is why
         * these fields are package-private and not final.
         */
        @Inject TrackerService _trackerService;
        @Inject NavigationController _navigationController;

        OpenLinkActionTask(OpenLinkAction action, String parentOverlayId) {
            _uri = action.uri;
            _requestConfirmation = action.requestConfirmation;
            _overlayId = parentOverlayId;

            // Injection happens at construction, so both services are set before run can use them.
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        @Override public void run() {
            // we need to run this on the UI thread
            MainApplication.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    String scheme = _uri.getScheme();
                    // A URI with no scheme is only logged and is not tracked.
                    if (scheme == null) {
                        DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unsupported link: %s", _uri);
                    } else if (scheme.equalsIgnoreCase("navto")){
                        _trackerService.trackFolioOverlayStarted(_overlayId, OverlayType.HYPERLINK);
                        _navigationController.handleNavToUri(_uri);
                    } else if (scheme.equalsIgnoreCase("goto")) {
                        _trackerService.trackFolioOverlayStarted(_overlayId, OverlayType.HYPERLINK);
                        _navigationController.handleGoToUri(_uri);
                    } else {        
                        // if the URI scheme is anything else we'll open it outside the app.
                        _trackerService.trackFolioOverlayStarted(_overlayId, OverlayType.HYPERLINK);
                        // The tracking call above runs before any confirmation, so a link the
                        // reader declines is still counted as started.
                        if (_requestConfirmation) {
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainApplication.getCurrentActivity());
                            alertBuilder.setTitle(R.string.openExternalLinkDialogTitle);
                            alertBuilder.setMessage(R.string.openExternalLinkDialogBody);
                            alertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    launchLinkIntent();
                                }
                            });
                            // A null listener on No just dismisses the dialog without opening
                            // anything.
                            alertBuilder.setNegativeButton(R.string.no, null);

                            AlertDialog alert = alertBuilder.create();
                            alert.show();
                        } else {
                            launchLinkIntent();
                        }
                    }
                }
            });
        }

        private void launchLinkIntent() {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW);
            linkIntent.setData(_uri);
            // The intent is started from the application context rather than an activity, which
            // Android allows only with FLAG_ACTIVITY_NEW_TASK.
            linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            final Context appCtx = MainApplication.getAppContext();
            try {
                appCtx.startActivity(linkIntent);
            } catch (ActivityNotFoundException e) {
                // When no installed app handles the URI, the error is logged and nothing opens.
                DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
            }
        }
    }

    /*
     * This task is used for inserting a simple delay into a sequence of actions.
     */
    private static class SleepActionTask implements Runnable {
        private int _timeInMs;
        SleepActionTask(int timeInMs) {
            _timeInMs = timeInMs;
        }

        @Override public void run() {
            try {
                // A cancel(true) from the scheduler interrupts this sleep; rethrowing it as
                // CancellationException lets an enclosing sequence stop instead of moving on to
                // its next action.
                Thread.sleep(_timeInMs);
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
        }
    }

    /*
     * This represents a simple overlay action. If the sender has an article and the action names a target,
     * the target is resolved within that article instead of the whole page; otherwise the sender itself
     * is used as the target.
     */
    private static class SimpleActionTask implements Runnable {
        private final OverlayAction _action;
        private final IOverlayView _sender;
        private final OverlayBindingActionService _bindingService;
        private final boolean _forGroup;

        SimpleActionTask(OverlayAction action, IOverlayView sender, OverlayBindingActionService bindingService, boolean forGroup) {
            _bindingService = bindingService;
            _action = action;
            _sender = sender;
            _forGroup = forGroup;
        }

        @Override public void run() {
            // A missing target is not an error: nothing runs, and an enclosing sequence goes on to
            // its next action.
            IOverlayActionTarget target = resolveTarget();
            if (target != null) {
                invokeActionOnTarget(target);
            }
        }

        private void invokeActionOnTarget(IOverlayActionTarget target) {
            ActionTaskDelegate delegate = null;
            // Inside a sequence the task must wait for the target to finish; on its own it returns
            // right after handing over the action.
            if (_forGroup) {
                delegate = new BlockingDelegate();
            } else {
                delegate = new NonBlockingDelegate();
            }

            target.executeAction(_action, delegate);
            // With a blocking delegate this waits until the target calls done or cancel, from any
            // thread.
            delegate.await();

            if (delegate.isCanceled()) {
                // Throwing here makes the enclosing sequence skip its remaining actions and loops.
                throw new CancellationException();
            }
        }

        private IOverlayActionTarget resolveTarget() {
            IOverlayActionTarget target = null;

            // _sender must not be null, because getArticle is called on it. If the sender has no
            // article or the action names no target, the sender itself is the target.
            if (_sender.getArticle() != null && _action.target != null) {
                // if we're sending from an article element (such as an overlay) asking to resolve a target
                // id on that article, we should sandbox our search to that article instead of searching the
                // whole page.
                View targetView = _bindingService.getOverlayById(_sender.getArticle(), _action.target);
                // The id may match no view, or a view that cannot run actions; both cases leave
                // target null.
                if (targetView instanceof IOverlayActionTarget) {
                    target = (IOverlayActionTarget)targetView;
                }
            } else {
                if (_sender instanceof IOverlayActionTarget) {
                    target = (IOverlayActionTarget)_sender;
                }
            }

            return target;
        }
    }

    /**
     * Lets SimpleActionTask wait on, and then check the outcome of, the delegate it hands to a
     * target.
     */
    private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {
        public void await();
        public boolean isCanceled();
    }

    /**
     * Used for top-level actions: the target's callbacks are ignored, so the task never waits and
     * never sees a cancel.
     */
    private static final class NonBlockingDelegate implements ActionTaskDelegate {
        @Override public void done() {
            // no-op
        }

        @Override public void await() {
            // nothing to wait for
        }

        @Override public void cancel() {
            // no-op
        }

        @Override public boolean isCanceled() {
            return false;
        }
    }

    /**
     * The first of done or cancel releases await; countDown on an already released latch does
     * nothing.
     */
    private static final class BlockingDelegate implements ActionTaskDelegate {
        private volatile boolean _canceled = false;
        private final CountDownLatch _flag = new CountDownLatch(1);

        @Override public void done() {
            _flag.countDown();
        }

        @Override public void await() {
            try {
                // An interrupt from the scheduler's cancel(true) ends the wait as a cancellation.
                _flag.await();
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
        }

        @Override public void cancel() {
            synchronized (this) {
                // The flag is set before the latch is released, and a countDown happens-before the
                // await it releases returns, so the waiting thread's isCanceled check sees true.
                _canceled = true;
                // release the latch so that the waiting thread will free up and process the cancellation.
                _flag.countDown();
            }
        }

        @Override public synchronized boolean isCanceled() {
            return _canceled;
        }
    }
}
