/*
 * Keeps a registry of overlay views per article and wires up the bindings declared on their
 * overlay data. A match binding adds a property-change handler that reports matches back to the
 * bound view. An on-event binding adds an event handler that turns a matching event into an action
 * task on a shared scheduler. A binding whose target is not registered yet is parked under the
 * target's key and completed when that target registers. Each handler is recorded both under the
 * target it listens to and with the view that owns it, so unregistering either side can detach
 * exactly those handlers. Lifecycle signals for a FolioActivity pause, resume or reset the
 * service, and switching to another folio also resets it.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays.binding;

import android.app.Activity;
import android.view.View;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.content.overlays.IOverlayView;
import com.valnezo.cosmicoriginsandroid.content.overlays.binding.IBindableOverlayView.Event;
import com.valnezo.cosmicoriginsandroid.content.overlays.binding.IBindableOverlayView.PropertyChange;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.BaseOverlayAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.BindableOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.IOverlayBinding;
import com.valnezo.cosmicoriginsandroid.foliomodel.MatchOverlayBinding;
import com.valnezo.cosmicoriginsandroid.foliomodel.OnEventOverlayBinding;
import com.valnezo.cosmicoriginsandroid.foliomodel.OnEventOverlayBinding.Type;
import com.valnezo.cosmicoriginsandroid.foliomodel.Overlay;
import com.valnezo.cosmicoriginsandroid.folioview.FolioActivity;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.Signal.Handler;
import com.valnezo.cosmicoriginsandroid.utils.ActivityLifecycleService;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Every map below is keyed by OverlayHashKey, so a view is identified by its overlay id together
 * with its article's index. The same overlay id in two articles gives two separate entries.
 */
@Singleton
public class OverlayBindingActionService {
    
    /**
     * Filled in by the application graph inside the package-private constructor, before that
     * constructor reads it to subscribe the lifecycle handlers.
     */
    @Inject
    ActivityLifecycleService                                                   _activityLifecycleService;
    
    /**
     * Registered views by id@index. Only registerOverlay adds entries, and the first registration
     * for a key wins.
     */
    private Map<OverlayHashKey, IOverlayView>                             _overlays            = new HashMap<OverlayHashKey, IOverlayView>();
    /**
     * Target key to the views that own a binding naming that target while it was absent. Because
     * this is a set, a view with several bindings to one target is stored once, and its later
     * rehook reprocesses all of those bindings.
     */
    private Map<OverlayHashKey, Set<IOverlayView>>                   _pendingHookups      = new HashMap<OverlayHashKey, Set<IOverlayView>>();
    /**
     * Target key to the event handlers placed on that target's event signal, whichever view owns
     * them.
     */
    private Map<OverlayHashKey, List<Handler<Event>>>               _eventHandlers       = new HashMap<OverlayHashKey, List<Handler<Event>>>();
    /**
     * Target key to the property-change handlers placed on that target's change signal.
     */
    private Map<OverlayHashKey, List<Handler<IBindableOverlayView.PropertyChange>>> _changeHandlers     = new HashMap<OverlayHashKey, List<Handler<PropertyChange>>>();
    /**
     * The binding owner of each handler in the two maps above.
     */
    private Map<Handler<?>, IOverlayView>                                      _handlerOwners       = new HashMap<Handler<?>, IOverlayView>();
    /**
     * Compared by reference only, to decide whether setCurrentFolio must reset.
     */
    private Folio                                                              _currentFolio;
    private final OverlayActionTaskScheduler                                   _taskScheduler;
    /**
     * False while a FolioActivity is paused. Events arriving then are dropped by scheduleAction,
     * not queued for later.
     */
    private boolean                                                            _enableActions       = true;
    
    private final Handler<Activity>                                            _activityPausedHandler    = new Handler<Activity>() {
                                                                                                                 
                                                                                                                 @Override
                                                                                                                 public void onDispatch(Activity activity) {
                                                                                                                     // Only FolioActivity transitions matter; pausing any
                                                                                                                     // other activity leaves actions enabled.
                                                                                                                     if (activity instanceof FolioActivity)
                                                                                                                     {
                                                                                                                         _enableActions = false;
                                                                                                                     }
                                                                                                                 }
                                                                                                             };
    
    private final Handler<Activity>                                            _activityDestroyedHandler = new Handler<Activity>() {
                                                                                                                 
                                                                                                                 @Override
                                                                                                                 public void onDispatch(Activity activity) {
                                                                                                                     if (activity instanceof FolioActivity)
                                                                                                                     {
                                                                                                                         // Destroying a FolioActivity drops every
                                                                                                                         // registration, handler, parked binding and
                                                                                                                         // scheduled task.
                                                                                                                         reset();
                                                                                                                     }
                                                                                                                 }
                                                                                                             };
    
    private final Handler<Activity>                                            _activityResumeHandler    = new Handler<Activity>() {
                                                                                                                 
                                                                                                                 @Override
                                                                                                                 public void onDispatch(Activity activity) {
                                                                                                                     if (activity instanceof FolioActivity)
                                                                                                                     {
                                                                                                                         _enableActions = true;
                                                                                                                     }
                                                                                                                 }
                                                                                                             };
    
    /**
     * Passed to the scheduler together with the executor.
     */
    private static final int                                                   MAX_NUMBER_OF_SIMULTANEOUS_TASKS = 10;
    
    OverlayBindingActionService(OverlayActionTaskScheduler taskScheduler) {
        // Injection must come first, because _activityLifecycleService stays null until the graph
        // fills it and the next lines subscribe through it. This class never removes these
        // subscriptions.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        _taskScheduler = taskScheduler;
        _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
        _activityLifecycleService.getActivityResumedSignal().add(_activityResumeHandler);
    }
    
    @Inject
    public OverlayBindingActionService(BackgroundExecutor executor) {
        this(new OverlayActionTaskScheduler(executor, MAX_NUMBER_OF_SIMULTANEOUS_TASKS));
    }
    
    public void setCurrentFolio(Folio folio) {
        // Passing the same folio again keeps all state. Any different folio, including null after
        // a folio, clears everything.
        if (folio != _currentFolio)
        {
            _currentFolio = folio;
            reset();
        }
    }
    
    public void registerOverlay(Article article, Overlay overlay, View view) {
        // Views that are not IOverlayView are logged and skipped, so they can never be looked up
        // or bound to.
        if (view instanceof IOverlayView)
        {
            OverlayHashKey key = new OverlayHashKey(article, overlay);
            
            // A second registration for the same article and id is ignored, so the first view and
            // its handlers stay in place.
            if (!_overlays.containsKey(key))
            {
                IOverlayView overlayView = (IOverlayView) view;
                DpsLog.d(DpsLogCategory.OVERLAYS, "Registering overlay %s with binding service...", overlay.id);
                // Stored before hooking up, so that views waiting on this id can find it in
                // _overlays when they are rehooked below.
                _overlays.put(key, overlayView);
                
                // A null createdKey processes every binding this view declares, then completes the
                // views waiting on it.
                hookupListeners(article, overlayView, null);
                
                if (overlayView instanceof IBindableOverlayView)
                {
                    ((IBindableOverlayView) overlayView).registerChildrenForBinding(this);
                }
            }
            else
            {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Ignoring register to overlay %s since already there?", overlay.id);
            }
        }
        else
        {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?");
        }
    }
    
    /**
     * When nothing was registered under this key, iview is null and is passed on as is.
     */
    public void unregisterOverlay(Article article, Overlay overlay) {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s", overlay.id);
        OverlayHashKey key = new OverlayHashKey(article, overlay);
        IOverlayView iview = _overlays.remove(key);
        // Clears every handler on the view's signals, including those added by other overlays that
        // bind to it. Those overlays wait for it again, so their bindings return with it.
        removeListeners(iview);
        // Handlers that listened to this view leave the owner map, and each owner other than this
        // view waits for this id again. For example, if A had an event binding on B, unregistering
        // B parks A under B's key.
        parkBindingOwners(article, overlay.id, iview, _eventHandlers.remove(key));
        parkBindingOwners(article, overlay.id, iview, _changeHandlers.remove(key));
        // The handlers its own bindings put on other overlays' signals go too, and it no longer
        // waits for a target.
        for (Map.Entry<OverlayHashKey, List<Handler<Event>>> entry : _eventHandlers.entrySet())
        {
            // Only the handlers this view owns are taken out of each target's list and signal. The
            // cast holds because entries are only created for bindable targets.
            removeOwnedHandlers(iview, entry.getValue(), ((IBindableOverlayView) _overlays.get(entry.getKey())).getEventSignal());
        }
        for (Map.Entry<OverlayHashKey, List<Handler<PropertyChange>>> entry : _changeHandlers.entrySet())
        {
            removeOwnedHandlers(iview, entry.getValue(), ((IBindableOverlayView) _overlays.get(entry.getKey())).getPropertyChangeSignal());
        }
        for (Set<IOverlayView> views : _pendingHookups.values())
        {
            // This view stops waiting for any absent target, so a later registration of that
            // target will not rehook a view that is gone.
            views.remove(iview);
        }
        
        // Mirrors registerOverlay, so children registered along with this view leave with it.
        if (iview != null && iview instanceof IBindableOverlayView)
        {
            ((IBindableOverlayView) iview).unregisterChildrenForBinding(this);
        }
    }
    
    public void reset() {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");
        
        _taskScheduler.cancelAll();
        
        // The signals must be emptied on every registered view, because the handlers on them would
        // otherwise keep firing after the maps forget them.
        for (IOverlayView iview : _overlays.values())
        {
            removeListeners(iview);
        }
        _overlays.clear();
        _pendingHookups.clear();
        _eventHandlers.clear();
        _changeHandlers.clear();
        _handlerOwners.clear();
        
        // Actions are turned back on even if a FolioActivity is still paused, so a reset while
        // paused leaves actions enabled.
        _enableActions = true;
    }
    
    /**
     * Returns null when nothing is registered for this article and id, or when the registered view
     * is not an Android View.
     */
    synchronized public View getOverlayById(Article article, String overlayId) {
        OverlayHashKey key = new OverlayHashKey(article, overlayId);
        IOverlayView iview = _overlays.get(key);
        
        return (iview instanceof View ? (View) iview : null);
    }
    
    public void cancelEventTasksForOverlay(Article article, Type eventType, String overlayId) {
        // Uses the same id@index as scheduleAction, where the id is the binding owner's. Example:
        // "btn" in article 2 cancels tasks scheduled under "btn@2" for that event type only.
        _taskScheduler.cancelTasksByIdAndEventType(makeId(article, overlayId), eventType);
    }
    
    private void scheduleAction(BaseOverlayAction action, IOverlayView iview, Article article, Overlay overlay, OnEventOverlayBinding.Type eventType) {
        if (_enableActions)
        {
            String overlayId = overlay.id;
            // The action is tied to iview, which is the binding's owner, not the view that fired
            // the event.
            Runnable actionTask = OverlayActionTasks.createTaskForAction(action, iview, overlayId, this);
            
            // When no task comes back, nothing is cancelled or scheduled, so the owner's existing
            // tasks remain.
            if (actionTask != null)
            {
                // Drop any tasks still queued for this overlay before
                // scheduling the new one.
                String taskId = makeId(article, overlayId);
                
                {
                    // The id belongs to the owner, so a new action for it cancels the owner's
                    // earlier tasks, whichever target fired.
                    _taskScheduler.cancelTasksById(taskId);
                }
                
                _taskScheduler.schedule(actionTask, taskId, eventType);
            }
        }
    }
    
    private void removeListeners(IOverlayView iview) {
        // Non-bindable views have no signals to empty.
        if (iview instanceof IBindableOverlayView)
        {
            IBindableOverlayView bindableView = (IBindableOverlayView) iview;
            bindableView.getEventSignal().removeAll();
            bindableView.getPropertyChangeSignal().removeAll();
        }
    }
    
    private void registerEventHandler(Article article, String target, IOverlayView owner, Handler<Event> handler) {
        // Keyed by the target's id string, because addEventHandler only has the target's data. The
        // owner is recorded so either side's unregistration can find the handler.
        OverlayHashKey key = new OverlayHashKey(article, target);
        List<Handler<Event>> handlers = _eventHandlers.get(key);
        
        if (handlers == null)
        {
            handlers = new ArrayList<Handler<Event>>();
            _eventHandlers.put(key, handlers);
        }
        handlers.add(handler);
        _handlerOwners.put(handler, owner);
    }
    
    private void registerChangeHandler(Article article, Overlay overlay, IOverlayView owner, Handler<PropertyChange> handler) {
        // Keyed from the target's Overlay; equal to a key built from its id string, so
        // unregisterOverlay removes the list under the same key.
        OverlayHashKey key = new OverlayHashKey(article, overlay);
        List<Handler<PropertyChange>> handlers = _changeHandlers.get(key);
        
        if (handlers == null)
        {
            handlers = new ArrayList<Handler<PropertyChange>>();
            _changeHandlers.put(key, handlers);
        }
        handlers.add(handler);
        _handlerOwners.put(handler, owner);
    }
    
    /**
     * The owners of handlers that were on an unregistered target's signals wait for that target
     * again. Its own self-bindings return when it registers again.
     */
    private <T> void parkBindingOwners(Article article, String targetId, IOverlayView target, List<Handler<T>> handlers) {
        // Handlers is null when the target never had an entry in that map.
        if (handlers != null)
        {
            for (Handler<T> handler : handlers)
            {
                IOverlayView owner = _handlerOwners.remove(handler);
                // Self-bindings are not parked, because a fresh registerOverlay rebuilds them with
                // a null createdKey. If an owner held two handlers on this target, the set keeps
                // it once.
                if (owner != target)
                {
                    addPendingHookup(article, targetId, owner);
                }
            }
        }
    }
    
    private <T> void removeOwnedHandlers(IOverlayView owner, List<Handler<T>> handlers, Signal<T> signal) {
        // The iterator's own remove keeps the loop valid while the list shrinks; the handler also
        // leaves the owner map and the target's signal.
        for (Iterator<Handler<T>> it = handlers.iterator(); it.hasNext();)
        {
            Handler<T> handler = it.next();
            // Owners are compared by reference.
            if (_handlerOwners.get(handler) == owner)
            {
                _handlerOwners.remove(handler);
                it.remove();
                signal.remove(handler);
            }
        }
    }
    
    private void addPendingHookup(Article article, String targetId, IOverlayView view) {
        // The set is created on first use; the key is built twice, but both keys compare equal by
        // their string.
        Set<IOverlayView> views = _pendingHookups.get(new OverlayHashKey(article, targetId));
        
        if (views == null)
        {
            views = new HashSet<IOverlayView>();
            _pendingHookups.put(new OverlayHashKey(article, targetId), views);
        }
        views.add(view);
    }
    
    /**
     * With a null createdKey, every binding is processed (first registration). Otherwise
     * createdKey names the target that just registered, and only bindings aimed at it are redone,
     * so handlers already placed on other targets are not added twice.
     */
    private void hookupListeners(Article article, IOverlayView iview, String createdKey) {
        Overlay overlay = iview.getData();
        String overlayId = overlay.id;
        
        if (overlay instanceof BindableOverlay)
        {
            BindableOverlay bindableOverlay = (BindableOverlay) overlay;
            
            // A bindable overlay without bindings still drains its waiters below.
            if (bindableOverlay.bindings != null)
            {
                for (IOverlayBinding binding : bindableOverlay.bindings)
                {
                    processBinding(article, binding, iview, createdKey);
                }
            }
        }
        
        // Now make sure that anything else which was waiting for this
        // view will still, in fact, have its binding registered.
        //
        Set<IOverlayView> pendingView = _pendingHookups.remove(new OverlayHashKey(article, overlayId));
        // Waiters are removed before being rehooked. Each recursive call also drains any views
        // waiting on that waiter's own id.
        if (pendingView != null)
        {
            for (IOverlayView v : pendingView)
            {
                hookupListeners(article, v, overlayId);
            }
        }
    }
    
    private void processBinding(Article article, IOverlayBinding binding, final IOverlayView iview, String createdKey) {
        if (binding instanceof MatchOverlayBinding)
        {
            final MatchOverlayBinding matchBinding = (MatchOverlayBinding) binding;
            // On a rehook, self-bindings (null target) are skipped, since createdKey.equals(null)
            // is false; they were placed at first registration.
            if (createdKey == null || createdKey.equals(matchBinding.target))
            {
                
                // So if the target is null, that means that we are bound to
                // ourself. So we also need to peform the same actions AS
                // IOverlayView as we do when doing something IBindableOverlayView.
                //
                IOverlayView targetIOView = iview;
                
                if (matchBinding.target != null)
                {
                    // Looks up the target in the same article only.
                    targetIOView = _overlays.get(new OverlayHashKey(article, matchBinding.target));
                }
                
                if (targetIOView != null)
                {
                    // A target that is found but is not bindable on both sides gets nothing added,
                    // and the binding is not parked either.
                    if (targetIOView instanceof IBindableOverlayView && iview instanceof IBindableOverlayView)
                    {
                        IBindableOverlayView targetObject = (IBindableOverlayView) targetIOView;
                        final IBindableOverlayView hookupView = (IBindableOverlayView) iview;
                        
                        Handler<PropertyChange> handler = new Handler<PropertyChange>() {
                            
                            @Override
                            public void onDispatch(PropertyChange pc) {
                                // Only changes to the named attribute count. handleMatch gets true
                                // when the new value equals valueToMatch and false otherwise; for
                                // example, with valueToMatch "on", a change to "off" reports
                                // false.
                                if (matchBinding.attributeToMatch.equals(pc.name))
                                {
                                    if (matchBinding.valueToMatch != null)
                                    {
                                        hookupView.handleMatch(matchBinding, matchBinding.valueToMatch.equals(pc.value));
                                    }
                                    else
                                    {
                                        DpsLog.e(DpsLogCategory.OVERLAYS, "Null match binding value to match");
                                    }
                                }
                            }
                        };
                        
                        // Recorded under the target's key with iview as owner, matching the signal
                        // the handler is added to next.
                        registerChangeHandler(article, targetIOView.getData(), iview, handler);
                        targetObject.getPropertyChangeSignal().add(handler);
                    }
                }
                else
                {
                    addPendingHookup(article, matchBinding.target, iview);
                }
            }
        }
        else if (binding instanceof OnEventOverlayBinding)
        {
            
            OnEventOverlayBinding eventBinding = (OnEventOverlayBinding) binding;
            // The same filter as for match bindings: on a rehook only bindings aimed at the new
            // target run.
            if (createdKey == null || createdKey.equals(eventBinding.target))
            {
                IOverlayView targetIOView = iview;
                
                if (eventBinding.target != null)
                {
                    targetIOView = _overlays.get(new OverlayHashKey(article, eventBinding.target));
                }
                
                if (targetIOView != null)
                {
                    // With a null target, the view listens to its own events.
                    addEventHandler(article, targetIOView, iview, eventBinding);
                }
                else
                {
                    // Parked until a view with this target id registers in the same article.
                    addPendingHookup(article, eventBinding.target, iview);
                }
            }
        }
    }
    
    /**
     * Iview is the target whose event signal is listened to, and bindingOwner is the view whose
     * action runs.
     */
    private void addEventHandler(final Article article, IOverlayView iview, final IOverlayView bindingOwner, final OnEventOverlayBinding eventBinding) {
        if (iview instanceof IBindableOverlayView)
        {
            IBindableOverlayView bindableView = (IBindableOverlayView) iview;
            
            Handler<Event> handler = new Handler<Event>() {
                
                @Override
                public void onDispatch(Event event) {
                    // The owner's overlay is read at dispatch time, and its id gives the task id.
                    Overlay overlay = bindingOwner.getData();
                    
                    // Events of other types on the same target are ignored.
                    if (eventBinding.type == event.type)
                    {
                        scheduleAction(eventBinding.action, bindingOwner, article, overlay, event.type);
                    }
                }
            };
            
            bindableView.getEventSignal().add(handler);
            // Registered under the target's id so that unregistering the target parks the owner
            // again.
            registerEventHandler(article, iview.getData().id, bindingOwner, handler);
        }
    }
    
    static String makeId(Article article, String overlayId) {
        // Example: overlay id "btn" in the article at index 3 gives "btn@3".
        return overlayId + "@" + article.getIndex();
    }
    
    /**
     * Two keys are equal when their id@index strings match, so a key made from an Overlay and one
     * made from its id string find the same map entry.
     */
    public static class OverlayHashKey {
        private final String _key;
        
        public OverlayHashKey(Article article, Overlay overlay) {
            _key = makeId(article, overlay.id);
        }
        
        public OverlayHashKey(Article article, String overlayId) {
            _key = makeId(article, overlayId);
        }
        
        @Override
        public int hashCode() {
            return _key.hashCode();
        }
        
        @Override
        public boolean equals(Object o) {
            if (o instanceof OverlayHashKey)
            {
                return _key.equals(((OverlayHashKey) o)._key);
            }
            else
            {
                return false;
            }
        }
        
        @Override
        public String toString() {
            return _key;
        }
    }
}
