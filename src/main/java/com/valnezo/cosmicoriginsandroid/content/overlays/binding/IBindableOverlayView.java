/*
 * Extends an overlay view so binding code can watch it: it publishes property changes and events
 * through signals, each payload naming the view it came from, reacts to match results, and enrolls
 * or withdraws its child views with the binding action service.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays.binding;

import com.valnezo.cosmicoriginsandroid.content.overlays.IOverlayView;
import com.valnezo.cosmicoriginsandroid.foliomodel.MatchOverlayBinding;
import com.valnezo.cosmicoriginsandroid.foliomodel.OnEventOverlayBinding;
import com.valnezo.cosmicoriginsandroid.signal.Signal;

public interface IBindableOverlayView extends IOverlayView {

    Signal<PropertyChange> getPropertyChangeSignal();
    Signal<Event> getEventSignal();

    void handleMatch(MatchOverlayBinding matchInfo, boolean isMatching);

    void registerChildrenForBinding(OverlayBindingActionService service);
    void unregisterChildrenForBinding(OverlayBindingActionService service);

    final static class PropertyChange {
        public String name;
        public String value;
        public IBindableOverlayView view;
    }

    final static class Event {
        public OnEventOverlayBinding.Type type;
        public IBindableOverlayView view;
    }

}
