package com.valnezo.cosmicoriginsandroid.library.operation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valnezo.cosmicoriginsandroid.LibraryActivity;
import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.ViewerException;
import com.valnezo.cosmicoriginsandroid.analytics.AnalyticsFolioDownloadErrorType;
import com.valnezo.cosmicoriginsandroid.analytics.TrackerService;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.distribution.DistributionService;
import com.valnezo.cosmicoriginsandroid.distribution.EntitlementVerificationResponse;
import com.valnezo.cosmicoriginsandroid.image.BitmapFactory;
import com.valnezo.cosmicoriginsandroid.image.RefCountedBitmap;
import com.valnezo.cosmicoriginsandroid.library.operation.exceptions.FolioDownloadException;
import com.valnezo.cosmicoriginsandroid.library.operation.exceptions.MetadataRetrievalFailedException;
import com.valnezo.cosmicoriginsandroid.library.operation.exceptions.NetworkUnavailableException;
import com.valnezo.cosmicoriginsandroid.library.operation.exceptions.SectionDownloadException;
import com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProvider;
import com.valnezo.cosmicoriginsandroid.library.preview.PreviewDescriptor;
import com.valnezo.cosmicoriginsandroid.library.preview.PreviewLoadPriority;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.Orientation;
import com.valnezo.cosmicoriginsandroid.model.Section;
import com.valnezo.cosmicoriginsandroid.model.vo.FolioDescriptor;
import com.valnezo.cosmicoriginsandroid.persistence.ModelObjectCache;
import com.valnezo.cosmicoriginsandroid.persistence.Persistable;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.persistence.PostConstruct;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.utils.AlertUtils;
import com.valnezo.cosmicoriginsandroid.utils.FileUtils;
import com.valnezo.cosmicoriginsandroid.utils.NetworkUtils;
import com.valnezo.cosmicoriginsandroid.utils.NotificationHelper;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationState;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * This is the entry point for downloading a folio to the device. All operations and logic used
 * during the course of a download are contained in this class.
 * 
 * It holds a collection of sections that it is responsible for downloading; a download is considered
 * complete when all sections are completed.
 * 
 * Metadata is pulled down about the folio and the folio's model objects (Pages, Articles, etc.) are
 * updated. This class also handles progress tracking when it concerns a folio (related to download progress, etc.).
 * Other download progress is actually delegated to the downloads a folio initiates.
 */
@DatabaseTable
@ThreadSafe
public class FolioDownload extends Operation<FolioDownloadProgress> implements PostConstruct, Persistable {
	/**
	 * Also the capacity of _activeSections. processQueue starts at most this many section
	 * downloads at once.
	 */
	private static final int NUM_SIMULTANEOUS_SECTION_DOWNLOADS = 1;
	
	/** Database field names */
	public static final String FOLIO = "folioId";
	public static final String SERIALIZED_PERSISTENCE_DATA = "serializedPersistenceData";
	
	@Inject static PersistenceManager _persistenceManager;
	private static Dao<FolioDownload, String> _dao = null;
	
	/**
	 * @throws SQLException An error retrieving the Data Access Object
	 */
	public static Dao<FolioDownload, String> getDao() throws SQLException {
		// Requires the static _persistenceManager to have been injected first. The DAO is then
		// shared by all instances.
		if (_dao == null) {
			_dao = _persistenceManager.createDao(FolioDownload.class);
		}
		return _dao;
	}
	
	/**
	 * ORMLite stores only the folio's id in this column.
	 */
	@DatabaseField(columnName=FOLIO, foreign=true)
	private @GuardedBy("this") Folio _folio;
	
	/** Persisted sections in the "queue" */
	protected final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<>();
	/** List of sections being downloaded. Single section by default */
	protected final Collection<Section> _activeSections = new ArrayBlockingQueue<>(NUM_SIMULTANEOUS_SECTION_DOWNLOADS);
	/** In-flight progress of the section download operations */
	private final Map<Operation<SectionDownload.Progress>, SectionDownload.Progress> _operationProgress = new ConcurrentHashMap<>();
	
	/**
	 * Persisted with the row, and read and written under _exceptionLock by the done handler and by
	 * checkForFailure.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Throwable _executionException = null;
	/** The entitlement response from distribution, holding the download complete nonce */
	private EntitlementVerificationResponse _er;
	
	/**
	 * Base64 text written by persist(). Null or empty leaves both collections empty after a load.
	 */
	@DatabaseField(columnName=SERIALIZED_PERSISTENCE_DATA)
	protected String _serializedPersistenceData;
	
	@Inject @GuardedBy("this") DistributionService _distributionService;
	@Inject @GuardedBy("this") LibraryOperationFactory _operationFactory;
	@Inject DownloadManager _downloadManager;
	@Inject PersistenceUtils _persistenceUtils;
	@Inject BitmapFactory _bitmapFactory;
	@Inject AlertUtils _alertUtils;
	@Inject FileUtils _fileUtils;
	@Inject NotificationHelper _notificationHelper;
	@Inject FolioPreviewProvider _folioPreviewProvider;
	@Inject TrackerService _trackerService;
	@Inject BackgroundExecutor _executor;
	@Inject NetworkUtils _networkUtils;
	
	/** Object for synchronization of workings flags and condtions for the main loop */
	private final Object _workLock = new Object();
	
	/** Indicates whether pre-download preperations have been made. Used to prevent re-doing prep work after a pause. */
	private boolean _preDownloadComplete = false;
	/** Used to keep the WiFi awake during the main download loop. */
	private WifiManager.WifiLock _wifiLock = null;
	
	/**
	 * Guards _executionException between the done handler and checkForFailure.
	 */
	private final Object _exceptionLock = new Object();
	
	/**
	 * Serializes pause() against the final delete in doWork's finally block.
	 */
	private final ReentrantLock _pauseLock = new ReentrantLock();
	
	/**
	 * Set once the row has been deleted at the end of doWork. After that, persistIfStarted never
	 * writes this download back to the database.
	 */
	private AtomicBoolean _stopPersist = new AtomicBoolean(false);
	
	/**
	 * JobQueue that holds a queue of articles that should be downloaded once section downloads have started.
	 * If a user selects article(s) for prioritization before section download operations kick off, they are placed
	 * in a pending queue.
	 */
	private ArrayDeque<Article> _pendingPrioritizedArticleQueue = new ArrayDeque<>();
	
	/**
	 * Synchronized on the handler so concurrent signals read and update _operationProgress one at
	 * a time.
	 */
	private Signal.Handler<Operation<SectionDownload.Progress>> _progressHandler = new Signal.Handler<Operation<SectionDownload.Progress>>() {
		@Override
		public synchronized void onDispatch(Operation<SectionDownload.Progress> operation) {
			// Calculate the current download progress stats
			SectionDownload.Progress previousProgress = _operationProgress.get(operation);
			// The first signal from an operation has no previous entry, so its whole current value
			// counts as the increase.
			long previousBytesDownloaded = (previousProgress == null) ? 0 : previousProgress.getBytesDownloaded();
			long previousBytesExtracted = (previousProgress == null) ? 0 : previousProgress.getBytesExtracted();
			long previousBytesValidated = (previousProgress == null) ? 0 : previousProgress.getBytesValidated();
			
			// Only record the progress increment, not the actual progress, since we're just interested in the difference
			long deltaBytesDownloaded = operation.getProgress().getBytesDownloaded() - previousBytesDownloaded;
			long deltaBytesExtracted = operation.getProgress().getBytesExtracted() - previousBytesExtracted;
			long deltaBytesValidated = operation.getProgress().getBytesValidated() - previousBytesValidated;
			
			// Adds only this section's increase to the folio totals. Example: the folio is at 500
			// bytes downloaded, and this section last reported 200 and now reports 350, so the
			// folio becomes 650.
			FolioDownloadProgress progress = getProgress().cloneForUpdate(
				null,		// Total remains the same. When all sections are done, this will equal the download size
				null, 		// Requested remains the same
				getProgress().getBytesDownloaded() + deltaBytesDownloaded,
				getProgress().getBytesExtracted() + deltaBytesExtracted,
				getProgress().getBytesValidated() + deltaBytesValidated,
				null);		// State remains the same
			
			// Stored after the delta is computed, so the next signal is measured against this
			// value.
			_operationProgress.put(operation, operation.getProgress());
			
			// The folio progress is published only while ACTIVE. The previous-progress entry above
			// is updated in every state.
			if (OperationState.ACTIVE.equals(getState())) {
				updateDownloadProgress(progress);
			}
		}
	};
	
	private Signal.Handler<Operation<SectionDownload.Progress>> _doneHandler = new Signal.Handler<Operation<SectionDownload.Progress>>() {
		@Override
		public void onDispatch(Operation<SectionDownload.Progress> operation) {
			// Keeps the latest recorded failure. A section that finishes cleanly never clears a
			// failure recorded earlier.
			synchronized (_exceptionLock) {
				if (operation.getThrowable() != null) {
					_executionException = operation.getThrowable();
				}
			}
			
			// Both handlers are detached here and re-added by watchOperation, so a resumed
			// operation is not watched twice.
			operation.getWorkDoneSignal().remove(_doneHandler);
			operation.getProgressSignal().remove(_progressHandler);
			
			// The section leaves the active set on success or on a terminal failure. A
			// non-terminal failure leaves it active, and processQueue resumes its operation.
			if (operation.isFailureTerminal() || _executionException == null) {
				_activeSections.remove(((SectionDownload) operation).getSection());
				_operationProgress.remove(operation);
				
				if (_executionException != null) {
					// While any failure is recorded, the section goes back into the queue so a
					// later resume retries it.
					_sectionQueue.add((Section) operation.getOwner());
				}
			}
			
			// Wakes the doWork loop waiting on _workLock.
			doMoreWork();
		}
	};
	
	private Signal.Handler<FolioPreviewProvider.RequestFuture> _notificationPreviewLoadDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
		@Override
		public void onDispatch(FolioPreviewProvider.RequestFuture future) {
			DpsLog.d(DpsLogCategory.DOWNLOAD, "received done signal that notification preview is ready.");
			RefCountedBitmap previewBitmap = null;
			
			try {
				// Blocks until the load finishes. A failed or interrupted load falls through to
				// the placeholder.
				previewBitmap = future.get();
			} catch (InterruptedException e) {
				DpsLog.e(DpsLogCategory.LIBRARY_VIEW, e, "Unable to retrieve preview image.");
			} catch (ExecutionException e) {
				DpsLog.e(DpsLogCategory.LIBRARY_VIEW, e, "Unable to retrieve preview image.");
			}
			
			// Cropped from the top-left corner. Bitmap.createBitmap throws if the preview is
			// smaller than the icon size.
			if (previewBitmap != null) {
				// Crop the preview for use as the notification icon
				Bitmap croppedIcon = Bitmap.createBitmap(
					previewBitmap.getBitmap(), 
					0, 
					0, 
					_notificationHelper.getNotificationIconWidth(),
					_notificationHelper.getNotificationIconHeight());
				
				sendFolioDownloadNotification(croppedIcon);
			} else {
				DpsLog.w(DpsLogCategory.DOWNLOAD, "No bitmap available on done signal. Using placeholder.");
				sendFolioDownloadNotificationWithPlaceholder();
			}
		}
	};
	
	private Signal.Handler<Void> _priorityDownloadDoneHandler = new Signal.Handler<Void>() {

		@Override
		public void onDispatch(Void message) {
			// Makes the folio viewable once a section's prioritized articles are in, before the
			// whole download ends. The persist runs on _executor rather than on the signalling
			// thread.
			if (!_folio.isViewable()) {
				_folio.setViewable(_key, true);
				final Folio folioToPersist = _folio;
				Runnable persistFolioTask = new Runnable() {

					@Override
					public void run() {
						try {
							folioToPersist.persist();
						} catch (SQLException exception) {
							DpsLog.e(DpsLogCategory.DATABASE, exception, "Error when trying to persist folio [%s] to database", folioToPersist);
						}
					}
				};
			    _executor.execute(persistFolioTask);
			}
		}
	};
	
	/**
	 * The inject adapter uses this constructor. _folio stays null until setFolio is called.
	 */
	public FolioDownload() {
		super(null, true);
		setOperationalAttributes();
	}
	
	protected FolioDownload(Folio folio) {
		super(folio, true);
		setFolio(folio);
		setOperationalAttributes();
	}
	
	public void setFolio(Folio folio) {
		_folio = folio;
		
		if (_owner != folio) {
			super.setOwner(folio);
		}
		
		// Progress is rebuilt when it is missing or when its total no longer equals the folio's
		// download size. Requires a non-null folio.
		if ((getProgress() == null) || (getProgress().getTotalBytes() != folio.getDownloadSize())) {
			resetProgress();
		}
	}
	
	/*
	 * Interface methods
	 */
	
    /**
     * After unmarshalling, the section queue persisted data will need to be read and placed 'in context' aka the right ormlite object cache.
     * Operations on the sectionQueue *should always* be done in a lock
     * @see  com.valnezo.cosmicoriginsandroid.persistence.PostConstruct#postConstruct()
     */
	@Override
    public void postConstruct() {
		super.postConstruct();
		
		// setup the in memory cache
    	try {
	        ((ModelObjectCache) getDao().getObjectCache()).silentPut(FolioDownload.class, getId(), this);
        } catch(SQLException exception) {
	        // A cache failure is only logged, and the section state below is still restored.
	        DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload to the database cache" , exception);
        }
    	// now do the housekeeping to get the sectionQueue in a good state
	    if ((_serializedPersistenceData != null) && (_serializedPersistenceData.length() > 0)) {
	        try {
		        // Read back in the order persist wrote it: the queued sections first, then the
		        // active sections.
		        byte[] serializedData = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
		        // Populate the collections above from the serialized representation
		        ObjectInputStream inStream = new ObjectInputStream(new ByteArrayInputStream(serializedData));
		        // Restored sections are looked up by id through the Section DAO.
		        final Queryable<Section> sectionQueryable = new Queryable<Section>() {
					@Override
					public Section queryForId(String id) throws SQLException {
						return Section.getDao().queryForId(id);
					}
	        	};
	        	// read in the sections
	        	_persistenceUtils.readPersistedObjectCollection(inStream, _sectionQueue, sectionQueryable);
	        	// read in the active sections
	        	_persistenceUtils.readPersistedObjectCollection(inStream, _activeSections, sectionQueryable);
	        	
	        	inStream.close();
	        	
	        	// sets the state back to PAUSED, fixing any old data
	        	if (this.isActive()) {
	        		// A row saved while active loads as PAUSED, since nothing is running after a
	        		// reload.
	        		this.setState(OperationState.PAUSED);
	        	}
	        } catch (StreamCorruptedException e) {
		        // A read failure is only logged. The download keeps whatever the collections held
		        // when reading stopped.
		        DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for foliodownload [%s]", this);
	        } catch (IOException e) {
	        	DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for foliodownload [%s]", this);
	        } catch (SQLException e) {
	        	DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for foliodownload [%s]", this);
	        }
	    }
    }
	
    /*
     * Public methods
     */
    @Override
    public void doWork() throws Throwable {
		try {
			// Registered before any check, so even an offline failure goes through a monitored
			// operation.
			_downloadManager.monitor(this);
			
			synchronized(_isFailureTerminalLock) {
				// Cleared on every run so a terminal flag from an earlier run does not carry over.
				_isFailureTerminal = false;
			}
			
			if (!_networkUtils.isOnline()) {
				throw new NetworkUnavailableException();
			}
			
			// First, check to see if they are trying to download content that is too new
			// for this viewer.
			if(_folio.getTargetViewerVersion().compareTo(MainApplication.VIEWER_VERSION) > 0) {
				throw new FolioDownloadException(701,
										 "Attempting to downlaod a " + _folio + 
										 " that is newer (V" + _folio.getTargetViewerVersion() + ")" +
										 " than this viewer (V" + MainApplication.VIEWER_VERSION + ") supports.");
			}
			
			// Always released in the finally block, whatever the outcome.
			acquireWifiLock();
			
			// Persist the download 
			persist();
			// Auto-adjust the version in the folio to match what we are downloading
			_folio.setInstalledVersion(_key, _folio.getCurrentServerVersion());
			
			long startTimeMillis = System.currentTimeMillis();
			
			// Add all on first run
			if (_sectionQueue.isEmpty() && _activeSections.isEmpty()) {
				// Both collections empty means a fresh start. A restored or resumed run keeps its
				// saved queue. Installed sections are queued too and are dropped by processQueue.
				_sectionQueue.addAll(_folio.getSections().values());
			}

			// Continue running until all sections are completed and the global section queue is empty
			while ((_sectionQueue.size() > 0) || (_activeSections.size() > 0)) {
				/*
				 * Pre-download section: Grab the metadata download nonce, verify a download quota exists, etc.
				 * 
				 * This only needs to be done once, but it might take a while. This needs to be wrapped in a catch for
				 * the PausedException since it can be called from either this thread, or from pause()
				 * on the main (UI) thread.
				 */
				if (!_preDownloadComplete) {
					// A PausedException from pause() on another thread is swallowed here. The loop
					// then reaches checkForInterruption.
					try {
						preDownload();
					} catch (Operation.PausedException pe) {
						// Simple catch for the pause exception, nothing special to do
					}
					
					// Sections restored as active already have operations. Pending prioritized
					// articles go to the first one only, which is the only one while at most one
					// section runs at a time.
					if (_activeSections.size() > 0) {
						prioritizePendingArticles((SectionDownload) ((Section) _activeSections.toArray()[0]).getCurrentStateChangingOperation());
					}
				}
				
				/*
				 * Main download loop: Move sections from the section queue to the active section list, and start (or
				 * continue) downloading them, replacing them as they complete.
				 */
				if (_preDownloadComplete) {
					try {
						processQueue();
					} catch (Operation.PausedException pe) {
						// Simple catch for the pause exception, nothing special to do
					}
				}
					
				// Blocks until a section's done handler, or resume, calls doMoreWork. The condition
				// is read under the lock, so a section that ended during processQueue is not waited
				// for. With no running section the loop goes straight to its checks.
				synchronized (_workLock) {
					while (isSectionDownloadRunning()) {
						_workLock.wait();
					}
				}
				
				// Interruption is checked before failure, so a pause or cancel ends the loop ahead
				// of any recorded section failure.
				checkForInterruption();
				checkForFailure();
			}
			
			/*
			 * Post-download section: Send the download complete nonce, etc...
			 */
			postDownload();
			
			long time = System.currentTimeMillis() - startTimeMillis;
			DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms", _folio.getId(), time);
		} catch (Throwable t) {
			// Shows the alert, then rethrows the throwable unchanged.
			handleDownloadException(t);
			
			throw t;
		} finally {	
			releaseWifiLock();
			
			// Held around the delete and the _stopPersist flag so a concurrent pause() cannot
			// write the row back between the two steps.
			_pauseLock.lock();
			
			try {
				// Any state other than FAILED, or a terminal failure, deletes the row and blocks
				// later persists. A non-terminal failure keeps the row so the download can be
				// resumed from its saved queue.
				if (!getState().equals(OperationState.FAILED) || isFailureTerminal()) {
					unpersist();
					_stopPersist.set(true);
				}
			} catch (SQLException exception) {
				DpsLog.e(DpsLogCategory.DATABASE, "Error when trying to delete folio [%s] from database", this, exception);
			} finally {
				_pauseLock.unlock();
			}
		}
    }
    
	private void handleDownloadException(Throwable throwable) {
		// Only show an alert for the relevant exceptions
		if (throwable instanceof ViewerException) {
			setState(OperationState.FAILED);
			
			final ViewerException viewerException = (ViewerException) throwable;
			
			String errorMessage = viewerException.getUserFacingErrorMessage();
			
			if (errorMessage != null) {
				try {
					Activity currentActivity = MainApplication.getCurrentActivity();
					
					// The alert is shown only over the library screen. This is checked again on
					// the UI thread because the current activity can change before the runnable
					// runs.
					if (currentActivity instanceof LibraryActivity) {
						// Create an alert on the UI thread
						currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String errorMessage = viewerException.getUserFacingErrorMessage();
								
								// Surround in a try/catch in the case of no activity (i.e. background) or wrong activity (i.e. not library)
								try {
									AlertDialog.Builder alertBuilder = _alertUtils.createAlertBuilder();
									alertBuilder.setMessage(errorMessage);
									alertBuilder.setNegativeButton(R.string.ok, null);
									AlertDialog dialog = alertBuilder.create();
									
									if (MainApplication.getCurrentActivity() instanceof LibraryActivity) {
										dialog.show();
									}
								} catch (Throwable t) {
									// Squash
								}
							}
						});
					}
				} catch (Throwable t) {
					// Squash
				}
			}
		}
	}

	@Override
	public synchronized boolean cancel() {
		boolean cancelled = false;
		
        if (super.cancel()) {
			for (Section section : _activeSections) {
				Operation<?> operation = section.getCurrentStateChangingOperation(); 
				
				if (operation != null) {
					operation.cancel();
				}
			}
			
			cancelled = true;
			
			try {
				unpersist();
	        } catch (SQLException e) {
	        	DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to delete FolioDownload from the database");
	        }
        }
		
		return cancelled;
	}
	
	@Override
	public synchronized boolean suspend() {
		boolean suspended = false;
		
		if(super.suspend()) {	
			for (Section section : _activeSections) {
				Operation<?> operation = section.getCurrentStateChangingOperation(); 
				
				if(operation != null) {
					operation.suspend();
				}
			}
			
			suspended = true;
			
			try {
				unpersist();
	        } catch (SQLException e) {
	        	DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to delete FolioDownload from the database");
	        }
		}
		
		return suspended;
	}
	
	@Override
	public synchronized boolean pause() {
		boolean paused = false;
		// Shares _pauseLock with the cleanup in doWork. Once that cleanup has set _stopPersist,
		// persistIfStarted below writes nothing.
		_pauseLock.lock();
		
		try {
			if (super.pause()) {
				DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections",
					getId(),
					_activeSections.size());
				
				for (Section section : _activeSections) {
					Operation<?> operation = section.getCurrentStateChangingOperation();
					
					if (operation != null) {
						operation.pause();
					}
				}
				
				paused = true;
				persistIfStarted();
			}
		} finally {
			_pauseLock.unlock();
		}
		
		return paused;
	}
	
	@Override
	public synchronized boolean resume() {
		boolean resumed = false;
		
		// clear section downloading info so the pre-download work is redone
		_preDownloadComplete = false;
		// Cleared before super.resume, and even when it returns false. The next loop therefore
		// redoes the quota, entitlement and metadata steps and does not rethrow the old failure.
		_executionException = null;
		
		if (super.resume()) {
			DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections",
					 getId(),
					 _activeSections.size());
			
			// The state stays at QUOTA_PENDING until preDownload runs again.
			updateProgress(getProgress().cloneForUpdate(
				null,
				null,
				null,
				null,
				null,
				FolioDownloadProgress.State.QUOTA_PENDING));
			resumed = true;
			
			persistIfStarted();
			// Wakes a doWork loop that is waiting on _workLock.
			doMoreWork();
		}
		
		return resumed;
	}
	
	public boolean addSection(Section section) {
		boolean added = false;
		
		// Only sections of this folio that are not yet installed are accepted. Requested bytes
		// grow by the section's download size.
		if (_folio.getSections().values().contains(section) && !section.isInstalled()) {
			// The same lock processQueue holds while polling.
			synchronized (_sectionQueue) {
				added = _sectionQueue.add(section);
				updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() + section.getDownloadSize());
				
				persistIfStarted();
			}
		}
		
		return added;
	}
	
	public boolean removeSection(Section section) {
		boolean removed = false;
		
		if (!_folio.getSections().values().contains(section)) {
			removed = false;
		} else {
			synchronized (_sectionQueue) {
				removed = _sectionQueue.remove(section);
				
				// Only a section that was queued gives back its bytes.
				if (removed) {
					updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() - section.getDownloadSize());
				}
				
				persistIfStarted();
			}
		}
		
		return removed;
	}
	
	/**
	 * Add an article to the prioritize section downloads
	 * @param article The article to be added
	 */
	public boolean prioritizeArticle(Article article) {
		boolean addedToQueue = false;
		
		// Nothing is queued for a folio that is not yet viewable.
		if (_folio.isViewable()) {
			// once section downloads are running, just reprioritize the article in its section download
			if (_preDownloadComplete) {
				Section foliosSection = article.getSection();
				
				// only reprioritize if the SectionDownload is active
				if (_activeSections.contains(foliosSection)) {
					Operation<?> operationForSelectedSection = foliosSection.getCurrentStateChangingOperation();
					
					// Reprioritized directly only in an active SectionDownload. Otherwise the
					// article falls through to the pending queue.
					if ((operationForSelectedSection instanceof SectionDownload) && operationForSelectedSection.isActive()) {
						SectionDownload sectionDownload = (SectionDownload) operationForSelectedSection;
						sectionDownload.reprioritizeArticle(article);
						
						return true;
					}
				}
			}
			
			// The same lock prioritizePendingArticles holds while it reads and clears the queue.
			synchronized (_pendingPrioritizedArticleQueue) {
				// Remove existing entry in the job queue, so article is processed in FIFO order as requests come back in
				_pendingPrioritizedArticleQueue.remove(article);
				// Removing first moves a repeated article to the tail, so each article appears once,
				// in the order of its latest request.
				_pendingPrioritizedArticleQueue.add(article);
			}
			
			addedToQueue = true;
		}
		
		return addedToQueue;
	}
	
	/**
	 * Submit articles that were prioritized for download before the SectionDownload operation was ready
	 * @param sectionDownload Section that will download the prioritized articles
	 */
	private void prioritizePendingArticles(SectionDownload sectionDownload) {
		synchronized (_pendingPrioritizedArticleQueue) {
			// The queue is cleared even when there is no section download, so those articles are
			// dropped.
			if (!_pendingPrioritizedArticleQueue.isEmpty() && (sectionDownload != null)) {
				for (Article article : _pendingPrioritizedArticleQueue) {
					sectionDownload.reprioritizeArticle(article);
				}
			}
			
			_pendingPrioritizedArticleQueue.clear();
		}
	}
	
	/**
	 * Saves the current download state in the database.
	 * @throws SQLException on database error
	 */
	@Override
	public void persist() throws SQLException {
		// The serialized queue and the row write run in one transaction.
		_persistenceManager.createTransaction(new Callable<Void>() {
			
			@Override
			public Void call() throws Exception {
				DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", getId(), _folio);
				
				// The index order must match what postConstruct reads: queue first, active
				// sections second.
				ArrayList collections = new ArrayList(2);
				collections.add(0, _sectionQueue);
				collections.add(1, _activeSections);
				
				try {
					_serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(collections);
				} catch (IOException e) {
					// If serialization fails, the row is still written, with the previous
					// serialized text.
					DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the " +
							   "Section collections for foliodownload [%s]", FolioDownload.this);
				}
				
				FolioDownload.getDao().createOrUpdate(FolioDownload.this);
				return null;
			}
			
		});
	}
	
	/**
	 * Deletes all persisted data for this download.
	 * @throws SQLException 
	 */
	@Override
	public void unpersist() throws SQLException {
		_persistenceManager.createTransaction(new Callable<Void>() {
			
			@Override
			public Void call() throws Exception {
				DpsLog.d(DpsLogCategory.DOWNLOAD, "about to delete foliodownload w/ ID %s", getId());
				FolioDownload.getDao().delete(FolioDownload.this);
				return null;
			}
			
		});
	}
	
	/**
	 * Cleans up temporary files, etc., and resets folio values so there isn't a half installed folio in the database.
	 */
	@Override
	protected void cleanUp() {
		// A download that never started has no temp files, so only the installed version is reset.
		if (!_started) {
			// used if the download never got a chance to start
			_folio.setInstalledVersion(_key, -1);
		} else {
			try {
				_persistenceManager.createTransaction(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						// The folio reset and the temp deletion share one transaction. A failure
						// is only logged.
						_folio.reset(_key);
						File tempFile = _folio.getTempFile(_key);
						_fileUtils.recursiveDelete(tempFile, null);
						
						return null;
					}
				});
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DOWNLOAD, e);
			}
		}
	}
	
	/*
	 * Private/protected methods
	 */
	
	private void acquireWifiLock() {
		Context context = MainApplication.getAppContext();
		
		if (context != null) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			
			if (wifiManager != null) {
				// Without a context or WifiManager the download runs with no lock held.
				_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, DpsLogCategory.DOWNLOAD.name());
				
				if (!_wifiLock.isHeld()) {
					_wifiLock.acquire();
				}
			}
		}
	}
	
	private void releaseWifiLock() {
		// Nothing to release if acquireWifiLock never took a lock.
		if ((_wifiLock != null) && _wifiLock.isHeld()) {
			_wifiLock.release();
		}
	}
	
	/**
	 * Performs the pre-download calculations, verifications, and preperations. 
	 * @throws FolioDownloadException
	 * @throws MetadataRetrievalFailedException
	 * @throws SectionDownloadException
	 * @throws PausedException
	 * @throws InterruptedException
	 */
	private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, PausedException, InterruptedException, IOException {
		// Each network step is preceded by an interruption check, so a pause aborts preparation at
		// the next step.
		checkForInterruption(true);
		updateProgressState(FolioDownloadProgress.State.QUOTA);
		
		if (!_distributionService.verifyDownloadAllowed()) {
			throw new FolioDownloadException(
				703,
				"It appears that this publisher account has run out of downloads.");
		}

		checkForInterruption(true);
		updateProgressState(FolioDownloadProgress.State.ENTITLEMENT);
		
		// Kept for postDownload, which sends its downloadCompleteNonce.
		_er = _distributionService.verifyEntitlement(_folio);
		
		if (_er == null) {
			throw new FolioDownloadException(
				704, 
				"The entitlement provided for the " + _folio + " does not appear to be valid");
		} else {
			try {
				_persistenceManager.createTransaction(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						// A database error while applying the entitlement descriptor is only
						// logged, and preparation continues.
						_folio.updateWith(_key, _er.folioDescriptor);
						
						return null;
					}
				});
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, "There was a problem accessing the Database", e);
			}
		}
		
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Now external storage appears not to be mounted...
			throw new FolioDownloadException(
				707, 
				"External storage is not present! Cannot download content.");
		} else if (MainApplication.getAppContext().getExternalFilesDir(null) == null) {
			throw new FolioDownloadException(
				708, 
				"External storage appears to be mounted, but Android isn't revealing its location. You should reboot the device.");
		}
		
		// Verify we have enough disk...
		StatFs permStat = _fileUtils.createStatFs(_folio.getRoot().getParent());
		StatFs tempStat = _fileUtils.createStatFs(_folio.getTempFile(_key).getParent());
		
		// If both locations report the same available space, they are treated as one partition that needs room for the zip and the unzipped data.
		// Otherwise the temp location needs room for the zip and the permanent location room for the unzipped data.
		if (permStat.getAvailableBlocks() == tempStat.getAvailableBlocks()) {
			// Multiplied as long so large volumes do not overflow int. Example: 1,000,000 blocks
			// of 4096 bytes is 4,096,000,000, above Integer.MAX_VALUE.
			if ((long) permStat.getAvailableBlocks() * (long) permStat.getBlockSize() < 
				_folio.getDownloadSize() + _folio.calculateUncompressedSize()) {
				throw new FolioDownloadException(
					706,
					"There is not enough space to download " + _folio);
			}
		} else {
			long tempSpace = (long) tempStat.getAvailableBlocks() * (long) tempStat.getBlockSize();
			long permSpace = (long) permStat.getAvailableBlocks() * (long) permStat.getBlockSize();
			
			if (tempSpace < _folio.getDownloadSize() || permSpace < _folio.calculateUncompressedSize()) {
				throw new FolioDownloadException(
						706,
						"There is not enough space to download " + _folio);
			}
		}
		
		// Sum up the size of the queued sections
		long requestedBytes = 0;
		
		for (Section section : _sectionQueue) {
			requestedBytes += section.getDownloadSize();
		}
		
		// Update progress
		FolioDownloadProgress progress
				= getProgress().cloneForUpdate(
					_folio.getDownloadSize(),	// Set the actual total size in bytes of this dowload
					(getProgress().getTotalRequestedBytes() > 0) ? null : requestedBytes,	// Keep the requested bytes if an update already exists
					null,			//No change in bytes downloaded
					null,			//No change in bytes extracted
					null,			//No change in bytes validated
					FolioDownloadProgress.State.METADATA);
		
		updateProgress(progress);
		
		checkForInterruption(true);
		
		// Nothing active and nothing downloaded is tracked as a start. Anything else is tracked as
		// a resume.
		if ((_activeSections.isEmpty()) && (_progress.getBytesDownloaded() == 0)) {
			_trackerService.trackFolioDownloadStarted(_folio.getId(), _folio.getFolioNumber());
		} else {
			_trackerService.trackFolioDownloadResume(_folio.getId());
		}
		
		FolioDescriptor folioMetadata = null;
		
		try {
			folioMetadata = _distributionService.retrieveMetadata(_folio);
		} catch (MetadataRetrievalFailedException e) {
			// Error codes are mapped to analytics categories. The exception is rethrown in every
			// case.
			int errorCode = e.getErrorCode();
			if (errorCode == 12) {
				_trackerService.trackFolioDownloadFailed(_folio, AnalyticsFolioDownloadErrorType.NETWORK_ERROR);
			} else if ((errorCode == 22) || (errorCode == 32)) {
				_trackerService.trackFolioDownloadFailed(_folio, AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR);
			} else {
				_trackerService.trackFolioDownloadFailed(_folio, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
			}
			
			throw e;
		} catch(IllegalArgumentException iae) {
			_trackerService.trackFolioDownloadFailed(_folio, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
			
			throw iae;
		}
		
		if (folioMetadata == null) {
			throw new MetadataRetrievalFailedException(42);
		}
		
		try {
			final FolioDescriptor md = folioMetadata;
			_persistenceManager.createTransaction(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					_folio.updateWith(_key, md);
					return null;
				}
			});
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, "There was a problem accessing the Database", e);
		}
		
		try {
			// A failure to persist the folio is logged and does not stop the download.
			_folio.persist();
		} catch (SQLException exception) {
			DpsLog.e(DpsLogCategory.DATABASE, exception, "Error when trying to persist folio to database");
		}
		updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
		
		// Set last, so any throw above leaves preparation to be redone after a resume.
		_preDownloadComplete = true;
	}
	
	/**
	 * Performs the necessary operations to send completion events. This is executed last in the download
	 * process, after the section download loop has finished. After completion of this step, the 
	 * download should be considered complete.
	 * 
	 * @throws FolioDownloadException If the download complete request could not be sent
	 */
	private void postDownload() throws FolioDownloadException {
		updateProgressState(FolioDownloadProgress.State.NONCE);
		
		if (!_distributionService.sendDownloadComplete(_folio, _er.downloadCompleteNonce)) {
			throw new FolioDownloadException(702, "Failed to send download complete");
		}
		
		// COMPLETED, installed and viewable are set only after the server accepts the completion
		// nonce.
		updateProgressState(FolioDownloadProgress.State.COMPLETED);
		_trackerService.trackFolioDownloadCompleted(_folio.getId(), _folio.getFolioNumber());
		
		_folio.setInstalled(_key, true);
		_folio.setViewable(_key, true);
		sendCompleteNotification();
	}
	
	/**
	 * Processes sections in the global section queue and manages their status. This is the method that
	 * coordinates the actual download of the sections in lock step. Installed sections are skipped.
	 * 
	 * If there is not an active download operation, a download is started for a given section.
	 */
	private synchronized void processQueue() throws InterruptedException {
		checkForInterruption(true);
		
		if (!_activeSections.isEmpty()) {
			for (Section section : _activeSections) {
				Operation<?> operation = section.getCurrentStateChangingOperation();
				
				// A section with no operation, or with one still active, gets a new
				// SectionDownload. Otherwise the existing operation is watched again and resumed.
				if ((operation == null) || operation.isActive()) {
					downloadSection(section);
				} else {
					watchOperation(section);
					operation.resume();
				}
			}
		}
		
		Section section = null;
		
		// Fills free slots from the queue in priority order. Installed sections are removed from
		// the queue without taking a slot.
		while (_activeSections.size() < NUM_SIMULTANEOUS_SECTION_DOWNLOADS) {
			synchronized (_sectionQueue) {
				section = _sectionQueue.poll();
			}
			
			if (section != null) {
				if (!section.isInstalled()) {
					_activeSections.add(section);
					// Get the operation here rather than downloadSection so we don't duplicate effort
					Operation<?> operation = section.getCurrentStateChangingOperation();
					
					if (operation == null) {
						downloadSection(section);
					} else {
						watchOperation(section);
						operation.resume();
					}
				}
			} else {	// If the queue is empty, it's done
				// Returns without persisting when the queue runs empty.
				return;
			}
		}
		
		// After the queue has been adjusted, persist it
		try {
			persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the queue changes for foliodownload [%s]", this);
		}
	}
	
	/**
	 * Creates and starts a {@linkplain SectionDownload} for a given section.
	 * 
	 * @param section The section to download
	 */
	private void downloadSection(Section section) {
		// Created before watchOperation, which looks the operation up through the section.
		Operation<?> operation = _operationFactory.createSectionDownload(section);
		watchOperation(section);
		
		// This method is only invoked for sections that are not started, no need to support resume
		try {
			// A second start is logged only.
			operation.start(_executor);
		} catch (DoubleStartException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
	}
	
	/**
	 * Attaches the progress, done and priority-download handlers to the section's download operation.
	 * 
	 * @param section The section whose operation is watched
	 */
	private void watchOperation(Section section) {
		Operation<?> operation = section.getCurrentStateChangingOperation();
		
		// Operations that are not SectionDownloads get no handlers.
		if (operation instanceof SectionDownload) {
			SectionDownload sectionDownload = (SectionDownload) operation;
			
			sectionDownload.getProgressSignal().add(_progressHandler);
			sectionDownload.getWorkDoneSignal().add(_doneHandler);
			// addOnce, so the priority handler fires at most once for each watch.
			sectionDownload.getPriorityDownloadDoneSignal().addOnce(_priorityDownloadDoneHandler);
		}
	}
	
	/**
	 * Whether the download of an active section is about to run or running: its done handler will
	 * call doMoreWork.
	 */
	private boolean isSectionDownloadRunning() {
		for (Section section : _activeSections) {
			Operation<?> operation = section.getCurrentStateChangingOperation();
			
			if ((operation != null) && (operation.isActive() || OperationState.INITIALIZED.equals(operation.getState()))) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Causes downloader to check to see if there are any more sections to download
	 */
	private void doMoreWork() {
		synchronized (_workLock) {
			_workLock.notify();
		}
	}
	
	/**
	 * Updates the Download progress using the information provided by the <code>DownloadProgress</code> object.
	 */
	private void updateDownloadProgress(DownloadProgress justUpdatedProgress) {
		synchronized (_progressLock) {
			// Replaces all three byte counts and the total with the passed values. Requested bytes
			// and state are kept.
			FolioDownloadProgress progress = getProgress().cloneForUpdate(
				justUpdatedProgress.getTotalBytes(),
				null,
				justUpdatedProgress.getBytesDownloaded(),
				justUpdatedProgress.getBytesExtracted(),
				justUpdatedProgress.getBytesValidated(),
				null);
			
			updateProgress(progress);
		}
	}
	
	/**
	 * Updates the Folio download progress state information
	 * 
	 * @param newState The new state
	 */
	private void updateProgressState(FolioDownloadProgress.State newState) {
		synchronized (_progressLock) {
			FolioDownloadProgress progress = getProgress().cloneForUpdate(
				null,			// Current total bytes remains the same
				null,			// Requested bytes remains the same
				null,			// Downloaded bytes remains the same
				null,			// Extracted bytes remains the same
				null,			// Validated bytes remains the same
				newState);		// Update state
			
			updateProgress(progress);
		}
	}
	
	/**
	 * Updates the progress with how many bytes are being requested in total
	 * 
	 * @param requestedBytes
	 */
	private void updateRequestedBytesProgress(long requestedBytes) {
		synchronized (_progressLock) {
			FolioDownloadProgress progress = getProgress().cloneForUpdate(
				null,						// Total bytes remain the same
				requestedBytes,				// Only the requested bytes need to be updated...
				null,						// Downloaded bytes remains the same
				null,						// Extracted bytes remains the same
				null,						// Validated bytes remains the same
				null);						// State remains the same
			
			updateProgress(progress);
		}
	}
	
	private void sendCompleteNotification() {
		Orientation bestOrientation;
		
		if (_folio.getPortraitPreviewVersion() >= 1) {
			// If the folio has any portrait preview, it will show up best in the notification window
			bestOrientation = Orientation.PORTRAIT;
		} else if (_folio.getLandscapePreviewVersion() >= 1) {
			// Otherwise fall back to the landscape preview
			bestOrientation = Orientation.LANDSCAPE;
		} else {
			// If the landscape and portrait preview version are both 0,
			// we do not have any preview for this folio. We should just display a placeholder image.
			sendFolioDownloadNotificationWithPlaceholder();
			return;
		}
		
		int previewWidth = _notificationHelper.getNotificationPreviewDimensions(_folio.getTargetDimensions(), bestOrientation).width;
		PreviewLoadPriority priority = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW).getNext();
		
		FolioPreviewProvider.RequestFuture previewRequest = _folioPreviewProvider.getPreviewFuture(
			new PreviewDescriptor(_folio, bestOrientation, previewWidth),
			priority);
		
		// The handler is attached before submit so that a load finishing right away still signals
		// it.
		previewRequest.getDoneSignal().add(_notificationPreviewLoadDoneHandler);
		_folioPreviewProvider.submit(previewRequest);
	}
	
	/**
	 * Shows a generic placeholder image to be displayed for the notification
	 * when no image is available.
	 */
	private void sendFolioDownloadNotificationWithPlaceholder() {
		RefCountedBitmap placeholderBitmap = _bitmapFactory.decodeResource(
			MainApplication.getAppContext().getResources(),
			R.drawable.ic_cover_placeholder);
		
		// Scale the placeholder bitmap to the size needed for a notification
		RefCountedBitmap scaledPlaceholderBitmap = _bitmapFactory.createScaledBitmap(
			placeholderBitmap,
			_notificationHelper.getNotificationIconWidth(),
			_notificationHelper.getNotificationIconHeight());
		
		sendFolioDownloadNotification(scaledPlaceholderBitmap.getBitmap());
	}
	
	private void sendFolioDownloadNotification(Bitmap previewBitmap) {
		_notificationHelper.sendNotification(
			_folio.getMagazineTitle(),
			MainApplication.getAppContext().getResources().getString(R.string.finished_downloading_notification),
			previewBitmap,
			R.drawable.ic_notification,
			R.id.notification_download_complete);
	}
	
	/**
	 * If an execution exception has occurred, pause and rethrow it, otherwise continue executing
	 * the main loop.
	 */
	private void checkForFailure() throws Throwable {
		synchronized (_exceptionLock) {
			if (_executionException != null) {
				// Pauses the active sections and persists the queue before rethrowing, so the
				// failed section is saved for a later resume.
				pause();
				
				throw _executionException;
			}
		}
	}
	
	/**
	 * Sets or resets the progress for this object
	 */
	private void resetProgress() {
		// Downloaded bytes are the progress of the active sections plus the full size of the
		// installed sections. Example: sections of 100 and 300 bytes, the first installed and the
		// second 120 bytes in, give 220.
		FolioDownloadProgress progress = new FolioDownloadProgress(_folio.getDownloadSize());
		
		long downloadedBytes = 0;
		
		for (Section section : _activeSections) {
			section.associateFolio(_folio);
			
			if (section.getCurrentStateChangingOperation() instanceof SectionDownload) {
				SectionDownload sectionDownload = (SectionDownload) section.getCurrentStateChangingOperation();
				
				SectionDownload.Progress previousProgress = sectionDownload.getProgress();
				downloadedBytes += previousProgress.getBytesDownloaded();
				
				// Seeds the previous progress so the next signal from these operations adds only
				// new bytes, not bytes already counted here.
				_operationProgress.put(sectionDownload, previousProgress);
			}
		}
		
		for (Section section : _folio.getSections().values()) {
			if (section.isInstalled()){
				downloadedBytes += section.getDownloadSize();
			}
		}
		
		progress.setBytesDownloaded(downloadedBytes);
		
		setProgress(progress);
	}
	
	/**
	 * Simple convenience method to set the cancelable/pausable/determinate operational 
	 * attributes used by most Operation implementations.
	 */
	private void setOperationalAttributes() {
		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
	}
	
	private void persistIfStarted() {
		// Nothing is written before the start or after doWork has deleted the row.
		if (_started && !_stopPersist.get()) {
			try {
				persist();
			} catch(SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
			}
		}
	}
	
	public String getFolioName() {
		return _folio.getMagazineTitle() + ": " + _folio.getProductId() + ": " + _folio.getIssueId();
	}
}
