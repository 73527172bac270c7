/*
 * Implemented by anything that carries out an overlay action, reporting through the delegate that
 * it finished or was cancelled.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays.binding;

import com.valnezo.cosmicoriginsandroid.foliomodel.OverlayAction;

public interface IOverlayActionTarget {

    void executeAction(OverlayAction action, ExecutionDelegate delegate);

    public static interface ExecutionDelegate {
        void done();
        void cancel();
    }

}
