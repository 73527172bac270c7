/*
 * An operation with no owner and no work that keeps the modification key it is given, so a test
 * can read the key after the operation registers.
 */
package com.valnezo.cosmicoriginsandroid;

import com.valnezo.cosmicoriginsandroid.utils.ModificationKey;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

/** Takes its owner's modification key the way a state-changing operation does when it registers. */
final class KeyHolder extends Operation<Void> {
    ModificationKey key;

    KeyHolder() {
        super(null, true);
    }

    @Override
    public void provideKey(ModificationKey key) {
        super.provideKey(key);
        this.key = key;
    }

    @Override
    protected void doWork() {
    }
}
