/*
 * Runs folio downloads one at a time, keeping them in a deque whose head is the download currently
 * running while the lower entries wait. monitor and the state-change handler push a newly active
 * download to the front after pausing the old head; the done handler pops the finished head and
 * starts or resumes the next entry that will run. Deque changes happen while holding the deque's
 * own lock, which the GuardedBy fields share. Lifecycle callbacks track the resumed activity, so a
 * folio that becomes viewable or completes is opened automatically only while LibraryActivity is
 * in front.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.valnezo.cosmicoriginsandroid.LibraryActivity;
import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.library.FolioOpenController;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.PropertyChange;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationOwner;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationState;

import java.util.ArrayDeque;
import java.util.List;

import javax.inject.Inject;

import net.jcip.annotations.GuardedBy;

public class StackDownloadManager implements DownloadManager, Application.ActivityLifecycleCallbacks {
	private final DpsLogCategory     LOG_CAT = DpsLogCategory.DOWNLOAD;

	@Inject
	BackgroundExecutor _executor;
	@Inject
	FolioOpenController _folioOpenController;

	private ArrayDeque<FolioDownload> _downloadDeque = new ArrayDeque<FolioDownload>();

	// track newly downloaded folios so that we can route the user to them after
	// the download completes.
	@GuardedBy("_downloadDeque")
	private OperationOwner _mostRecentlyDownloaded = null;
	@GuardedBy("_downloadDeque")
	private Activity _currentActivity = null;

	/**
	 * The application context must be a MainApplication or the casts throw ClassCastException.
	 * Registering for lifecycle callbacks lets the pause and resume callbacks keep
	 * _currentActivity current, and the initial value covers an activity already showing when this
	 * object is built.
	 */
	@Inject
	public StackDownloadManager(Context context) {
		((MainApplication)(context.getApplicationContext())).getApplicationGraph().inject(this);
		((MainApplication)(context.getApplicationContext())).registerActivityLifecycleCallbacks(this);
		_currentActivity = MainApplication.getCurrentActivity();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {
		// app paused. we will no longer allow the user to auto open
		synchronized (_downloadDeque) {
			_currentActivity = null;
			_mostRecentlyDownloaded = null;
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// a resumed activity forgets the most recently downloaded folio. The auto open
		// flow also checks the current activity to make sure it's LibraryActivity.
		synchronized (_downloadDeque) {
			_currentActivity = activity;
			_mostRecentlyDownloaded = null;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {

	}

	@GuardedBy("_downloadDeque")
	private void tryOpenFolio(Folio folio) {
		// All three checks must pass: the folio is the one last pushed to the front,
		// LibraryActivity is showing, and the controller allows it. Clearing the owner first means
		// a later isViewable or COMPLETED signal for the same folio opens nothing.
		if (folio.equals(_mostRecentlyDownloaded) && _currentActivity instanceof LibraryActivity && _folioOpenController.canAutoOpenFolio(folio)) {
			_mostRecentlyDownloaded = null;
			_folioOpenController.openFolio(folio);
		}
	}

	@GuardedBy("_downloadDeque")
	private boolean internalPause(FolioDownload download) {
		boolean retVal = false;
		if (download != null) {
			// Handlers are removed before pausing so a paused download's done signal cannot
			// advance the queue; a null argument, which peek gives for an empty deque, returns
			// false.
			removeSignalHandlers(download);
			retVal = download.pause();
		}
		return retVal;
	}

	@GuardedBy("_downloadDeque")
	private boolean internalStart(FolioDownload download) {
		boolean retVal = false;
		if (download != null) {
			// Handlers are attached before starting so signals from the start are heard; they are
			// taken off again below if nothing started.
			addSignalHandlers(download);

			if (download.isPaused()) {
				retVal = download.resume();
			} else if (download.isCancelled()) {
				// Returning false drops this entry, whose done signal may already be past, and the
				// advancing loop goes on to the entry below it.
				retVal = false; // don't start a cancelled download
			} else {
				try {
					download.start(_executor);
					retVal = true;

				} catch (Operation.DoubleStartException e) {
					DpsLog.w(LOG_CAT, e, "Unexpected double start");
				}
			}

			if (!retVal) {
				removeSignalHandlers(download);
			}
		}
		return retVal;
	}

	private void addSignalHandlers(FolioDownload download) {
		download.getWorkDoneSignal().add(_doneHandler);
		((Folio) download.getOwner()).getChangedSignal().add(_changeHandler);
	}

	private void removeSignalHandlers(FolioDownload download) {
		download.getWorkDoneSignal().remove(_doneHandler);
		((Folio) download.getOwner()).getChangedSignal().remove( _changeHandler );
	}

	@Override
	public void monitor(FolioDownload download) {
		// Done downloads are ignored. An inactive one only gets the state-change handler and joins
		// the deque later, when it becomes active.
		if (!download.isDone()) {
			DpsLog.d(LOG_CAT, "[FolioDownload - %9s] start to monitor Folio=[%s]", download.getState(), download.getFolioName());
			download.getStateChangeSignal().add(_stateChangeHandler);
			if (download.isActive()) {
				synchronized(_downloadDeque) {
					// The current head, if any, is paused but stays in the deque below the new
					// entry, so internalStart resumes it once the new one finishes.
					internalPause(_downloadDeque.peek());
					_downloadDeque.addFirst(download);
					addSignalHandlers(download);
					_mostRecentlyDownloaded = download.getOwner();
				}
			}
		}
	}

	private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Folio>> changes) {
			for (PropertyChange<Folio> change : changes) {
				// Only the isViewable property matters, so auto open can be tried on this change
				// as well as on completion.
				if (change.getPropertyName().equals("isViewable")) {
					Folio folio = change.getChangedObject();
					DpsLog.d(LOG_CAT, "folio %s is VIEWABLE. try to auto open it", folio);
					tryOpenFolio(folio);
				}
			}
		}
	};

	private final Signal.Handler<Operation<FolioDownloadProgress>> _doneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
		@Override
		public void onDispatch(Operation<FolioDownloadProgress> download) {
			OperationState newState = download.getState();
			Throwable error = download.getThrowable();
			String folioName = ((FolioDownload) download).getFolioName();
			if (error == null) {
				DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", newState, folioName);
			} else {
				DpsLog.d(LOG_CAT, error, "[FolioDownload - %9s] Folio=[%s]", newState, folioName);
			}

			synchronized (_downloadDeque) {
				// Only the head advances the queue. With deque [A, B, C], A finished and B
				// cancelled: A is polled, internalStart(B) is false so B is polled, then C is
				// started or resumed and the loop stops. On an empty deque internalStart(null) is
				// false and poll returns null, which ends the loop.
				if (download.equals(_downloadDeque.peek())) {
					// try start next download
					FolioDownload finished = _downloadDeque.poll();
					removeSignalHandlers(finished);
					while (!internalStart(_downloadDeque.peek()) && _downloadDeque.poll() != null);
				}
			}

			// Auto open is tried for every completed download, but tryOpenFolio opens only the
			// folio last pushed to the front.
			if (newState.equals(OperationState.COMPLETED)) {
				Folio folio = (Folio)(download.getOwner());
				DpsLog.d(LOG_CAT, "folio %s download is COMPLETED. try to auto open it", folio);
				synchronized (_downloadDeque) {
					tryOpenFolio(folio);
				}
			}
		}
	};

	private final Signal.Handler<Operation<FolioDownloadProgress>> _stateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
		@Override
		public void onDispatch(Operation<FolioDownloadProgress> download) {
			// Once the download is done, the handler detaches itself and leaves the queue to the
			// done handler.
			if (download.isDone()) {
				download.getStateChangeSignal().remove(_stateChangeHandler);
			} else {
				OperationState newState = download.getState();
				String folioName = ((FolioDownload) download).getFolioName();
				if (download.isActive()) {
					synchronized (_downloadDeque) {
						FolioDownload head = _downloadDeque.peek();
						// A download that turned active while not at the head was started from
						// outside the queue, so it preempts. The old head is paused, and this
						// download is moved to the front without leaving a duplicate entry.
						if (download.equals(_downloadDeque.peek())) {
							DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", newState, folioName);
						} else {
							DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s] explicit", newState, folioName);
							internalPause(head);
							if (_downloadDeque.contains(download)) {
								_downloadDeque.remove(download);
							}
							_downloadDeque.addFirst((FolioDownload) download);
							addSignalHandlers((FolioDownload) download);
							_mostRecentlyDownloaded = download.getOwner();
						}
					}
				} else if (download.isPaused()) {
					DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", newState, folioName);
				}
			}
		}
	};
}
