package com.valnezo.cosmicoriginsandroid.utils.operation;

import com.j256.ormlite.field.DatabaseField;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.persistence.PostConstruct;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.ModificationKey;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

/**
 * Operation.java
 * <p/>
 * Extend Operation to create a class which will perform some background work in its run() method.
 * All of the work is implemented in the abstract doWork() method.
 * <p/>
 */
public abstract class Operation<T> implements Runnable, PostConstruct {
    /*~ constants ~ */
    public static final String ID = "id";
    public static final String STATE = "state";
    public static final String IS_CANCELABLE = "isCancelable";
    public static final String IS_PAUSABLE = "isPausable";
    public static final String IS_DETERMINATE = "isDeterminate";
    public static final String IS_FAILURE_TERMINAL = "isFailureTerminal";
    public static final String PROGRESS = "progress";
    public static final String STARTED = "started";
    public static final String IS_STATE_CHANGING = "isStateChanging";

    /*~ inner types ~*/
    public static class SuspensionException extends CancellationException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * This is also a CancellationException. If one escapes doWork, run() ends the operation as
     * CANCELLED, not PAUSED.
     */
    public static class PausedException extends CancellationException {
        private static final long serialVersionUID = 1L;
    }

    public static class DoubleStartException extends Exception {
        private static final long serialVersionUID = 8758051277016709586L;

        public DoubleStartException(String message){
            super(message);
        }
    }

    /*~ fields ~ */
    @Inject
    BackgroundExecutor _executor;
    /**
     * Released on completion, cancel or suspend and never reset. After the first release,
     * waitForCompletion returns at once, even if the operation is later started again.
     */
    private final CountDownLatch _latch = new CountDownLatch(1);
    protected boolean _started = false;
    @Inject
    OperationManager _operationManager;
    @Inject
    SignalFactory _signalFactory;
    @DatabaseField(columnName=ID, id=true)
    private String _id = null;
    @DatabaseField(columnName=STATE)
    private OperationState _state = OperationState.INITIALIZED;
    private Throwable _throwable = null;
    protected T _progress = null;
    @DatabaseField(columnName=IS_CANCELABLE)
    protected boolean _isCancelable = false;
    @DatabaseField(columnName=IS_PAUSABLE)
    protected boolean _isPausable = false;
    @DatabaseField(columnName=IS_DETERMINATE)
    protected boolean _isDeterminate = false;
    @DatabaseField(columnName=IS_FAILURE_TERMINAL)
    protected boolean _isFailureTerminal = true;
    private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
    private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
    private SignalFactory.SignalImpl<Operation<T>> _removedSignal, _stateChangeSignal;
    protected ModificationKey _key = null;
    protected final Object _idLock = new Object();
    protected final Object _throwableLock = new Object();
    protected final Object _progressLock = new Object();
    protected final Object _isFailureTerminalLock = new Object();
    @DatabaseField(columnName = IS_STATE_CHANGING)
    protected final boolean _isStateChanging;
    protected OperationOwner _owner;


    /**
     * Initialize an instance of an operation.
     *
     * @param owner             The owner the operation is registered with; may be null.
     * @param isStateChanging   Whether the operation makes lasting changes to the
     *                          local database.
     */
    protected Operation(OperationOwner owner, boolean isStateChanging) {
        _isStateChanging = isStateChanging;
        _owner = owner;
    }



    /**
     * Must run after member injection, since it uses the injected signal factory and manager. It
     * creates the signals that setState() and the signal getters rely on.
     */
    @Override
    public void postConstruct() {

        // initialize signals
        _workDoneSignal = _signalFactory.createSignal();
        _removedSignal = _signalFactory.createSignal();
        _progressSignal = _signalFactory.createSignal();
        _stateChangeSignal = _signalFactory.createSignal();

        // register operation to manager
        _operationManager.registerOperation(this);

        setOwner(_owner);
    }



    /**
     * A null owner is ignored and the current owner is kept. An owner that already reports this
     * operation as its current state-changing one is not asked to register it again.
     */
    public void setOwner(OperationOwner owner) {
        if (owner != null) {
            _owner = owner;
            if (_owner.getCurrentStateChangingOperation() != this) {
                _owner.registerOperation(this);
            }
        }
    }



    /**
     * Enqueue this Operation to an Executor to begin the work.
     *
     * @param executor              The executor to which this operation should
     *                              be submitted.
     *
     * @throws DoubleStartException if start is called more than once on the same operation.
     *
     */
    public synchronized void start(Executor executor) throws DoubleStartException {
        if (this._started) {
            throw new DoubleStartException("An Operation can't be started more than once");
        }
        this._started = true;
        executor.execute(this);

    }

    @Override
    public void run() {
        // run() may be called without start(). Marking it started makes a later start() throw
        // DoubleStartException.
        if (!_started) {
            _started = true;  // started manually via run
        }
        try {
            // Not INITIALIZED means something changed the state first. ACTIVE set by resume()
            // passes straight through, a pause waits here, and a cancel or suspend throws.
            if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE)) {
                checkForInterruption();
            }
            doWork();
            // Work ended while not ACTIVE. A pause waits for resume, which sets ACTIVE again so
            // the second compare-and-set completes it; a cancel or suspend throws instead.
            if (!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED)) {
                checkForInterruption();
                compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
            }
        } catch (SuspensionException e) {
            // SuspensionException is a CancellationException, so this catch must stay before the
            // next one.
            setState(OperationState.SUSPENDED);
        } catch (CancellationException e) {
            setState(OperationState.CANCELLED);
        } catch (Throwable e) {
            // Anything else, including Errors and a thread interrupt while paused, marks the
            // operation FAILED and keeps the throwable for getThrowable().
            DpsLog.e(DpsLogCategory.OPERATIONS, e);
            synchronized (_throwableLock) {
                _throwable = e;
            }
            setState(OperationState.FAILED);
            // A non-terminal failure skips cleanUp so the operation can be resumed later.
            if (isFailureTerminal()) {
                this.cleanUp();
            }
        }
        triggerCompletion(false);
    }

    /**
     * force comes from cancel() and suspend() and removes the operation even after a non-terminal
     * failure. Work-done listeners hear of it before the owner and manager drop it.
     */
    private void triggerCompletion(boolean force) {
        _latch.countDown();
        _workDoneSignal.dispatch(this);

        // a non-terminal failure may be restarted, so the operation is not removed
        if (!force && _state == OperationState.FAILED && !isFailureTerminal()) {
            // Clearing the flag lets resume() submit the operation again through start().
            _started = false;
        }
        else {
            if (_owner != null) {
                _owner.operationComplete(this);
            }
            _operationManager.operationComplete(this);
            _removedSignal.dispatch(this);
        }
    }



    /**
     * Check whether this operation was paused, cancelled or suspended.
     *
     * @param throwPausedException          if this is false and this operation has been paused, it will
     *                                      simply halt all progress until it is resumed (using the Object
     *                                      wait method on itself), otherwise it just throws the PausedException
     *                                      and it is the responsibility of the caller to call
     *                                      this method again if it is desired to complete the operation.
     */
    protected synchronized void checkForInterruption(boolean throwPausedException) throws InterruptedException {

        // This is synchronized, but wait() inside waitForResume releases the monitor, so pause,
        // resume, cancel and suspend can run while work is held.
        if (this.wasInterrupted()) {
            if (this.isPaused()) {
                try {
                    if (throwPausedException) {
                        throw new PausedException();
                    }
                    else {
                        this.waitForResume();
                    }
                }
                catch (InterruptedException e) {
                    // A plain thread interrupt with the state still PAUSED is rethrown unchanged,
                    // and run() then marks the operation FAILED.
                    if (this.isCancelled()) {
                        cleanUp();
                        throw new CancellationException();
                    }
                    if (this.isSuspended()) {
                        throw new SuspensionException();
                    }
                    throw e;
                }
            }
            else if (this.isCancelled()) {
                // A started operation is cleaned up here, on the worker thread. cancel() itself
                // cleans up only operations that never started or are FAILED.
                cleanUp();
                throw new CancellationException();
            }
            else {
                throw new SuspensionException();
            }
        }
    }

    /**
     * Automatically silently handles pause events.
     * @throws InterruptedException
     */
    protected void checkForInterruption() throws InterruptedException {
        this.checkForInterruption(false);
    }

    protected synchronized boolean wasInterrupted() {
        return this._state == OperationState.PAUSED || this._state == OperationState.CANCELLED || this._state == OperationState.SUSPENDED;
    }

    protected synchronized void waitForResume() throws InterruptedException {
        // Wait while the state is paused.
        while (this._state == OperationState.PAUSED) {
            wait();  // one caveat: spurious wake ups

            // woken by a cancel or suspend instead of a resume
            if (this._state == OperationState.CANCELLED || this._state == OperationState.SUSPENDED) {
                throw new InterruptedException("Operation was halted via cancel or suspend");
            }
        }
    }

    /**
     * Update this operation with some kind of progress.
     * Progress dispatches if the progress set is different
     * from the last progress set, or if there was no progress set.
     * @param progress      The last calculated progress.
     */
    protected void updateProgress(T progress) {
        // Dispatches only on a change by equals(): progress 50 then 50 dispatches once. Repeated
        // null updates dispatch every time.
        synchronized(_progressLock) {
            if (this.getProgress() == null || !(this.getProgress().equals(progress))) {
                this.setProgress(progress);
                // Before postConstruct the signal is null, so the value is stored without
                // dispatch.
                if (_progressSignal != null) {
                    _progressSignal.dispatch(this);
                }
            }
        }
    }
    
    protected void setProgress(T progress) {
        synchronized (_progressLock) {
            this._progress = progress;
        }
    }

    /**
     * Implementor: use this method to do the actual work.
     */
    protected abstract void doWork() throws Throwable;

    /**
     * May run on the worker thread or on the thread calling cancel(). From cancel() and
     * checkForInterruption() it runs with the operation's monitor held.
     */
    protected void cleanUp() {
        // optional hook, called on cancel and on terminal failure
    }


    public synchronized boolean compareAndSetState(OperationState expect, OperationState newValue) {
        if (this._state.equals(expect)) {
            setState(newValue);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Pause this Operation and indicate it should halt work asap.
     * @return      true if the operation is paused.
     */
    public synchronized boolean pause() {
        boolean paused = true;
        if (!this._state.equals(OperationState.PAUSED)) {
            // Only a pausable operation that is ACTIVE or INITIALIZED can pause. One already
            // PAUSED reports true, and any other state reports false.
            if (this._isPausable && (this._state.equals(OperationState.ACTIVE) || this._state.equals(OperationState.INITIALIZED))) {
                setState(OperationState.PAUSED);
            }
            else {
                paused = false;
            }
        }
        return paused;
    }

    /**
     * Resume this operation after it has been paused, indicating it is now ok to
     * work again. An operation that was not started yet is started.
     */
    public synchronized boolean resume() {
        boolean resumed = false;
        if (this._state.equals(OperationState.PAUSED)) {
            setState(OperationState.ACTIVE);
            notifyAll();  // signal waiting threads to let them know they can resume.
            resumed = true;
        }
        // This covers a fresh operation and one reset after a non-terminal failure. Setting ACTIVE
        // first makes run() pass its INITIALIZED check without waiting.
        if (!_started){
            try{
                this.setState(OperationState.ACTIVE);
                this._throwable = null;
                this.start(_executor);
                return true;
            }
            catch (DoubleStartException doubleStart) {
                DpsLog.w(DpsLogCategory.OPERATIONS, doubleStart,
                        "Tried to start this operation [%s], but it was already started.",
                        this);
            }

        }
        return resumed;
    }

    /**
     * Cancels this operation and indicates it should halt work asap.
     * @return      true if the operation is cancelable.
     */
    public synchronized boolean cancel() {
        boolean canceled = false;
        // Returns true for any cancelable operation, even one whose state is left unchanged, such
        // as COMPLETED.
        if (this._isCancelable) {
            if (this._state == OperationState.ACTIVE || this._state == OperationState.PAUSED || this._state == OperationState.INITIALIZED) {
                setState(OperationState.CANCELLED);
                // A started worker sees CANCELLED at its next check and does cleanup and removal
                // itself, and the latch is released now so waiters need not wait for it. An
                // unstarted operation never runs, so both happen here.
                if(_started) {
                    _latch.countDown();
                    notifyAll();  // in case work is paused
                }
                else{
                    cleanUp();
                    triggerCompletion(true);
                }

            }
            else if (this._state == OperationState.FAILED) {
                setState(OperationState.CANCELLED);
                cleanUp();
                triggerCompletion(true);
            }
            canceled = true;
        }
        return canceled;
    }

    /**
     * Unlike cancel, this needs no flag and does not call cleanUp. An INITIALIZED operation
     * suspended before running is not removed until a worker runs it.
     */
    public synchronized boolean suspend() {
        boolean suspend = false;
        if (this._state == OperationState.ACTIVE || this._state == OperationState.PAUSED || this._state == OperationState.INITIALIZED) {
            setState(OperationState.SUSPENDED);
            _latch.countDown();
            notifyAll();  // in case work is paused
            suspend = true;
        }
        else if (this._state == OperationState.FAILED) {
            setState(OperationState.SUSPENDED);
            triggerCompletion(true);
            suspend = true;
        }
        return suspend;
    }

    public String getId() {
        synchronized (_idLock) {
            return this._id;
        }
    }

    void setId(String id) {
        synchronized (_idLock) {
            this._id = id;
        }
    }

    public OperationOwner getOwner() {
        return _owner;
    }

    // GETTERS AND SETTERS
    public synchronized OperationState getState() {
        return this._state;
    }

    /**
     * Returns the previous state. Setting the same state again dispatches nothing, and a real
     * change dispatches the state-change signal, which is null before postConstruct.
     */
    protected synchronized OperationState setState(OperationState state) {
        OperationState result = _state;
        if(!this._state.equals(state)) {
            this._state = state;
            _stateChangeSignal.dispatch(this);
        }

        return result;
    }

    public synchronized boolean isActive() {
        return this._state == OperationState.ACTIVE;
    }
    
    public synchronized boolean isCancelled() {
        return this._state == OperationState.CANCELLED;
    }

    public synchronized boolean isPaused() {
        return this._state == OperationState.PAUSED;
    }

    public synchronized boolean isSuspended() {
        return this._state == OperationState.SUSPENDED;
    }

    public synchronized boolean isDone() {
        // Relies on OperationState declaration order: COMPLETED and every constant declared after
        // it count as done.
        return this._state.compareTo(OperationState.COMPLETED) >= 0;
    }

    public boolean isCancelable() {
        return this._isCancelable;
    }

    public boolean isPausable() {
        return this._isPausable;
    }

    public boolean isDeterminate() {
        return this._isDeterminate;
    }

    public boolean isFailureTerminal() {
        synchronized (_isFailureTerminalLock) {
            return this._isFailureTerminal;
        }
    }


    /**
     * Get the current progress. May be null if not applicable.
     */
    public T getProgress() {
        synchronized (_progressLock) {
            return this._progress;
        }
    }

    public Throwable getThrowable() {
        synchronized (_throwableLock) {
            return this._throwable;
        }
    }

    public boolean isStateChanging() {
        return this._isStateChanging;
    }

    public void waitForCompletion(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // States declared before ACTIVE are rejected. Returning without a timeout means
        // completion, cancel or suspend released the latch, not that the work succeeded. The
        // monitor is not held while waiting, since the worker needs it to set the final state.
        if (getState().compareTo(OperationState.ACTIVE) < 0) {
            throw new RuntimeException("Cannot wait for completion of an Operation in state: " + getState());
        }
        else {
            if (!this._latch.await(timeout, unit)) {
                throw new TimeoutException("Operation did not complete before the specified timeout");
            }
        }
    }

    // SIGNALS

    public Signal<Operation<T>> getWorkDoneSignal() {
        return _workDoneSignal;
    }

    /**
     * Exposed state change signal. The operation is the message.
     */
    public Signal<Operation<T>> getStateChangeSignal(){
        return _stateChangeSignal;
    }

    public Signal<Operation<T>> getRemovedSignal() {
        return _removedSignal;
    }

    public Signal<Operation<T>> getProgressSignal() {
        return _progressSignal;
    }

    public void provideKey(ModificationKey key) {
        _key = key;
    }

}
