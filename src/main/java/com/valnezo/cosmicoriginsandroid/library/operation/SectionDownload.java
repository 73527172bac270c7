/*
 * Downloads every part of a Section as one resumable operation, running up to four part downloads
 * at once and saving the unfinished queues in a database row so the download can be restored
 * later. doWork orders the queue, then loops: processQueue starts or resumes parts until the
 * active set is full, and the loop waits on _workLock until _partDoneHandler wakes it after a part
 * ends, putting failed parts back in the queue. Section progress is the running sum of per-part
 * changes, tracked through the static map in Progress. Locks are taken in the order _workLock,
 * this, _activeDownloads, _downloadQueue. persist writes the queue before the active set, and
 * postConstruct reads them back in that same order.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.library.operation.exceptions.DistributionException;
import com.valnezo.cosmicoriginsandroid.library.operation.exceptions.PartDownloadException;
import com.valnezo.cosmicoriginsandroid.library.operation.exceptions.SectionDownloadException;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Content;
import com.valnezo.cosmicoriginsandroid.model.FolioPart;
import com.valnezo.cosmicoriginsandroid.model.Section;
import com.valnezo.cosmicoriginsandroid.model.vo.DownloadPriority;
import com.valnezo.cosmicoriginsandroid.persistence.ModelObjectCache;
import com.valnezo.cosmicoriginsandroid.persistence.Persistable;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.persistence.PostConstruct;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

/**
 * Each row holds the section reference and the Base64 text of the pending parts; the queues
 * themselves are rebuilt from that text or from the section's parts.
 */
@DatabaseTable
public class SectionDownload extends Operation<SectionDownload.Progress> implements Persistable,
    PostConstruct {
  /**
   * A part's failure count reaching this value fails the whole section; with 2, each part gets one
   * retry after its first failure.
   */
  private static final int MAX_FAILURES_PER_PART = 2;
  /**
   * Sets both the fixed capacity of _activeDownloads and the number of parts processQueue keeps
   * running.
   */
  private static final int NUM_SIMULTANEOUS_PART_DOWNLOADS = 4;

  /**
   * Created on a part's first failure, hence the starting count of 1; each later failure replaces
   * lastFailedOperation and raises the count, and getError reads the throwable of the last one.
   */
  private class OperationFailure {
    public Operation<PartDownload.Progress> lastFailedOperation;
    public int numberOfFailures = 1;
  }

  /**
   * Comparator implementation that orders prioritized article downloads by their position in the
   * prioritized list and all non-prioritized article downloads in their standard order.
   */
  private final class FolioPartComparatorForPrioritizedArticles implements Comparator<FolioPart<?>> {
    final ArrayList<Integer> _prioritizedArticleList;

    FolioPartComparatorForPrioritizedArticles(ArrayList<Integer> prioritizedArticleList) {
      _prioritizedArticleList = prioritizedArticleList;
    }

    @Override
    public int compare(FolioPart<?> object1, FolioPart<?> object2) {
      // A positive result puts object1 later. Any listed article sorts ahead of every unlisted
      // one, and among listed articles the one nearer the list's end comes first: with list [3,
      // 7], articles 3 and 7 have positions 0 and 1, 0 <= 1 returns 1, so article 7 goes ahead.
      // Two unlisted articles use Article.compareTo. Re-sorting with this comparator throws
      // ClassCastException as soon as a non-Article part is compared.
      int result = -1;
      if (!(object1 instanceof Article)) {
        throw new ClassCastException();
      }
      if (!(object2 instanceof Article)) {
        throw new ClassCastException();
      }
      Article one = (Article) object1;
      Article two = (Article) object2;

      int articleIndex1 = _prioritizedArticleList.indexOf(one.getIndex());
      int articleIndex2 = _prioritizedArticleList.indexOf(two.getIndex());

      //prioritized articles come first, the most recently prioritized one ahead...
      if (articleIndex1 > -1) {
        result = articleIndex2 > -1 && (articleIndex1 <= articleIndex2) ? 1 : -1;
        //then non-prioritized articles in their natural order
      } else {
        result = articleIndex2 > -1 ? 1 : one.compareTo(two);
      }
      return result;
    }
  }

  /**
   * Comparator implementation that forces the first Article's download to the top of the download queue.
   */
  private final class FolioPartComparatorForFirstArticle implements Comparator<FolioPart<?>> {
    int _firstArticleIndex;

    FolioPartComparatorForFirstArticle(int firstArticleIndex) {
      _firstArticleIndex = firstArticleIndex;
    }

    @Override
    public int compare(FolioPart<?> object1, FolioPart<?> object2) {
      // The article whose index equals _firstArticleIndex, when not already HIGH, sorts ahead of
      // every non-HIGH part but behind HIGH parts, whichever side it is on; with index 0, a
      // non-HIGH article 0 leads all other non-HIGH parts. When neither side is that article,
      // FolioPart's natural order decides.
      DownloadPriority priority1 = object1.getDownloadPriority();
      DownloadPriority priority2 = object2.getDownloadPriority();

      //first try to find the first article...
      if (object1 instanceof Article && ((Article) object1).getIndex() == _firstArticleIndex && !object1.getDownloadPriority().equals(DownloadPriority.HIGH)) {
        return priority2.equals(DownloadPriority.HIGH) ? 1 : -1;
      } else if (object2 instanceof Article && ((Article) object2).getIndex() == _firstArticleIndex && !object2.getDownloadPriority().equals(DownloadPriority.HIGH)) {
        return priority1.equals(DownloadPriority.HIGH) ? -1 : 1;
        //otherwise, use the natural order of the parts
      } else {
        return object1.compareTo(object2);
      }
    }
  }

  /**
   * Article indexes the user asked for, oldest first; a repeated request moves the index to the
   * end, and the comparator sorts later entries ahead. doWork clears it on finishing unless the
   * download failed without being terminal.
   */
  private ArrayList<Integer> _reprioritizedArticleIndexList = new ArrayList<Integer>();

  /**
   * Set in doWork when a high-priority part exists; _partDoneHandler dispatches
   * _highPriorityDoneSignal once no such part is left and clears the flag, so the signal fires at
   * most once per doWork run.
   */
  private boolean _shouldNotifyHighPriorityDone = false;

  private SignalFactory.SignalImpl<Void> _highPriorityDoneSignal;

  public static final String SERIALIZED_PERSISTENCE_DATA = "serializedPersistenceData";
  public static final String SECTION = "sectionId";

  private static Dao<SectionDownload, String> _dao = null;

  /**
   * Creates the DAO on first use through the statically injected _persistenceManager, so static
   * injection must have happened before the first call; all instances share the one DAO.
   */
  public static Dao<SectionDownload, String> getDao() throws SQLException {
    if (_dao == null) {
      _dao = _persistenceManager.createDao(SectionDownload.class);
    }
    return _dao;
  }

  @Inject
  static PersistenceManager _persistenceManager;
  @Inject
  BackgroundExecutor _executor;
  @Inject
  PersistenceUtils _persistenceUtils;
  @Inject
  LibraryOperationFactory _workerFactory;
  @Inject
  SignalFactory _signalFactory;

  /**
   * Base64 text of the serialized download queue followed by the active set, written by persist
   * and read back in postConstruct.
   */
  @DatabaseField(columnName = SERIALIZED_PERSISTENCE_DATA)
  protected String _serializedPersistenceData;
  @DatabaseField(columnName = SECTION, foreign = true)
  private Section _section;
  /**
   * Failure records per part; a part that finishes without failing loses its entry, and resume
   * clears them all.
   */
  private final Map<FolioPart<?>, OperationFailure> _failedParts = new HashMap<FolioPart<?>, OperationFailure>();

  /**
   * Used by the injection adapter's get(); it sets no section, so _section stays unset until it is
   * assigned separately.
   */
  SectionDownload() {
    super(null, true);
    setOperationalAttributes();
  }

  /**
   * Makes the section the owner and builds the queues and starting progress from its parts via
   * setSection.
   */
  public SectionDownload(Section section) {
    super(section, true);
    setSection(section);
    setOperationalAttributes();

  }

  /**
   * Update the download queue with the prioritized article, if it's contained therein.
   *
   * @return True if the article was found in the download queue.
   */
  boolean reprioritizeArticle(Article prioritizedArticle) {
    //only reprioritize once the folio is viewable
    if(_section.getFolio().isViewable()) {
      // Only an article still waiting in the queue counts as found; one already in
      // _activeDownloads leaves the order unchanged and returns false.
      int articleIndex = prioritizedArticle.getIndex();

      PriorityBlockingQueue<FolioPart<?>> downloadQueue = _downloadQueue;

      boolean found = false;

      synchronized (downloadQueue) {
        for (FolioPart<?> downloadablePart : downloadQueue) {
          if (downloadablePart instanceof Article && ((Article) downloadablePart).getIndex() == articleIndex) {
            found = true;
            break;
          }
        }

        if (found) {
          //add the downloadflagged article to the *end* of the prioritized article download list
          _reprioritizedArticleIndexList.remove((Integer) articleIndex);
          _reprioritizedArticleIndexList.add(articleIndex);
          //and re-sort the download queue by the prioritized article list
          _downloadQueue = reprioritizeArticles(_downloadQueue, new FolioPartComparatorForPrioritizedArticles(_reprioritizedArticleIndexList));
        }
      }
      return found;
    }
    return false;
  }

  /**
   * A PriorityBlockingQueue cannot change its comparator, so a new queue is built and drainTo
   * empties the old one into it. The capacity is at least 1 because that constructor rejects 0.
   */
  private PriorityBlockingQueue<FolioPart<?>> reprioritizeArticles(PriorityBlockingQueue<FolioPart<?>> queue, Comparator<FolioPart<?>> comparator){
      PriorityBlockingQueue<FolioPart<?>> copiedQueue = new PriorityBlockingQueue<FolioPart<?>>(Math.max(1, queue.size()), comparator);
      queue.drainTo(copiedQueue);
      return copiedQueue;
  }

  @Override
  public void postConstruct() {
    // After the base setup, this instance goes into the DAO's object cache under its id, so DAO
    // lookups for that id return this same object; a failure there is only logged.
    super.postConstruct();
    // register this instance in the object cache used by this DAO
    try {
      ( (ModelObjectCache) getDao().getObjectCache() ).silentPut(SectionDownload.class, getId(), this);
    } catch (SQLException e) {
      DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionDownload to the database cache", e);
    }

    DpsLog.d(DpsLogCategory.DOWNLOAD, "now postconstructing sectiondownload w/ id: %s and section", getId(), _section);

    if (getProgress() != null) {
      // Points the current progress at this download's _section.
      getProgress()._section = _section;
    }

    synchronized (_activeDownloads) {
      synchronized (_downloadQueue) {
        // Restoring happens only when saved text exists and both collections are still empty, so
        // queues that were already built are not filled a second time.
        if (_serializedPersistenceData != null && _serializedPersistenceData.length() > 0
            && _downloadQueue.size() == 0 && _activeDownloads.size() == 0) {

          //a restored download that was active starts out paused
          if(isActive()) {
            setState(OperationState.PAUSED);
          }

          try {
            // translate the serialized data into a byte array and then use the byte array to create
            // a ByteArrayInputStream for the ObjectInputStream
            byte[] persistenceBytes = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(
                persistenceBytes));
            Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>() {

              @Override
              public FolioPart<?> queryForId(String id) throws SQLException {
                return FolioPart.queryForId(id);
              }
            };
            // The queue must be read before the active set to match persist's write order; each
            // part is looked up by its id through FolioPart.queryForId.
            _persistenceUtils.readPersistedObjectCollection(ois, _downloadQueue, queryable);
            _persistenceUtils.readPersistedObjectCollection(ois, _activeDownloads, queryable);
            ois.close();
          } catch (StreamCorruptedException e) {
            // Each read error is logged and not rethrown, so postConstruct still goes on to create
            // the signal.
            DpsLog.w(DpsLogCategory.DATABASE, e,
                "Unable to read persisted data for sectiondownload [%s]", this);
          } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e,
                "Unable to read persisted data for sectiondownload [%s]", this);
          } catch (SQLException e) {
            DpsLog.w(DpsLogCategory.DATABASE, e,
                "Unable to read persisted data for sectiondownload [%s]", this);
          }
        }
      }
    }
    // Created on each postConstruct call; before the first one, getPriorityDownloadDoneSignal
    // returns null.
    _highPriorityDoneSignal = _signalFactory.createSignal();
  }

  public SignalFactory.SignalImpl<Void> getPriorityDownloadDoneSignal(){
    return _highPriorityDoneSignal;
  }

  @Override
  public boolean pause() {
    boolean paused = false;
    // Running parts are paused only when this operation accepts the pause, and the queues are
    // saved only if the download ever started.
    if (super.pause()) {
      synchronized (_activeDownloads) {
        DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] SectionDownload w/ id: %s, %d active part", getId(), _activeDownloads.size());
        for (FolioPart<?> downloadingPart : _activeDownloads) {
          Operation<?> partOperation = downloadingPart.getCurrentStateChangingOperation();
          if (partOperation != null) {
            partOperation.pause();
          }
        }
      }
      persistIfStarted();
      paused = true;
    }
    return paused;
  }

  @Override
  public boolean resume() {
    boolean resumed = false;
    // Every part gets a fresh failure count after a resume. Cleared first, since for a failed
    // download super.resume starts doWork again, which must not see the old failures.
    _failedParts.clear();
    if (super.resume()) {
      persistIfStarted();
      doMoreWork();
      resumed = true;
    }
    return resumed;
  }

  @Override
  public boolean cancel() {
    boolean cancelled = false;
    // Cancels each running part's operation, then deletes this download's row so it is not
    // restored; a failed delete is only logged and the cancel still returns true.
    if (super.cancel()) {
      synchronized (_activeDownloads) {
        DpsLog.d(DpsLogCategory.DOWNLOAD, "[CANCEL] SectionDownload w/ id: %s, %d active part", getId(), _activeDownloads.size());
        for (FolioPart<?> downloadingPart : _activeDownloads) {
          Operation<?> partOperation = downloadingPart.getCurrentStateChangingOperation();
          if (partOperation != null) {
            partOperation.cancel();
          }
        }
      }

      try {
        unpersist();
      } catch (SQLException e) {
        DpsLog.e(DpsLogCategory.DATABASE, e,
            "Unable to delete SectionDownload from the database");
      }

      cancelled = true;
    }
    return cancelled;
  }

  @Override
  public boolean suspend() {
    boolean suspended = false;
    // Like cancel and unlike pause, suspend deletes the stored row after suspending the running
    // parts.
    if (super.suspend()) {
      synchronized (_activeDownloads) {
        DpsLog.d(DpsLogCategory.DOWNLOAD, "[SUSPEND] SectionDownload w/ id: %s, %d active part", getId(), _activeDownloads.size());
        for (FolioPart<?> downloadingPart : _activeDownloads) {
          Operation<?> partOperation = downloadingPart.getCurrentStateChangingOperation();
          if (partOperation != null) {
            partOperation.suspend();
          }
        }
      }

      try {
        unpersist();
      } catch (SQLException e) {
        DpsLog.e(DpsLogCategory.DATABASE, e,
            "Unable to delete SectionDownload from the database");
      }

      suspended = true;
    }
    return suspended;
  }

  @Override
  public void doWork() throws Throwable {
    try {
      // The row is written first, so a run that is interrupted can be restored from its saved
      // queues.
      persist();

      // Records the server's current version for _key as installed; cleanUp sets it back to -1.
      _section.setInstalledVersion(_key, _section.getCurrentServerVersion());

      synchronized (_downloadQueue) {
        //first move the first article to the beginning of the queue
        _downloadQueue = reprioritizeArticles(_downloadQueue, new FolioPartComparatorForFirstArticle(0));
        // Computed after the sort, because hasHighPriorityPart looks at the queue head.
        _shouldNotifyHighPriorityDone = hasHighPriorityPart();

        //if the user has prioritized articles, resort the queue for them
        if (!_reprioritizedArticleIndexList.isEmpty()) {
          _downloadQueue = reprioritizeArticles(_downloadQueue, new FolioPartComparatorForPrioritizedArticles(_reprioritizedArticleIndexList));
        }
      }

      //keep processing until both the queue and the active downloads are empty
      while (true) {
        synchronized (_activeDownloads) {
          synchronized (_downloadQueue) {
            // The loop ends only when nothing is waiting and nothing is running; failed parts
            // return to the queue, so they keep the loop going until they succeed or
            // checkForFailure throws.
            if (_downloadQueue.size() == 0 && _activeDownloads.size() == 0) {
              break;
            }
          }
        }
        synchronized (_workLock) {
          processQueue();
          if (_activeDownloads.size() > 0) {
            // Waits only while parts are running. Because the check and the wait happen inside one
            // _workLock block and _partDoneHandler also holds _workLock, a part cannot finish
            // between them and have its notify missed.
            _workLock.wait();
          }
        }
        checkForInterruption();
        // Throws once any part has failed MAX_FAILURES_PER_PART times.
        checkForFailure();
      }
      // Reached only after the queue and the active set have both emptied, so the section is
      // marked installed for _key.
      _section.setInstalled(_key, true);

    } finally {

      // The row and the prioritized list are kept only after a non-terminal failure, which leaves
      // the saved queues for a later resume. Any other ending deletes the row, and
      // setOperationalAttributes makes failure non-terminal.
      if (!getState().equals(OperationState.FAILED) || _isFailureTerminal) {
        _reprioritizedArticleIndexList.clear();
        unpersist();
      }
    }
  }

  @Override
  public void persist() throws SQLException {
    synchronized (_activeDownloads) {
      synchronized (_downloadQueue) {
        // Nothing is written when both collections are empty; entries 0 and 1 must stay in the
        // order postConstruct reads them.
        if (_downloadQueue.size() > 0 || _activeDownloads.size() > 0) {
          DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting PartDownload w/id: %s and section: %s", getId(), getSection());

          ArrayList<Collection<FolioPart<?>>> objectCollections = new ArrayList<Collection<FolioPart<?>>>(2);
          objectCollections.add(0, _downloadQueue);
          objectCollections.add(1, _activeDownloads);

          // We want to store the object in the database whether we stop execution of this method
          // or not
          // so store the serialized data in the appropriate field before trying persist it
          try {
            _serializedPersistenceData = _persistenceUtils
                .writeObjectCollectionsForPersistence(objectCollections);
          } catch (IOException e) {
            DpsLog
                .e(DpsLogCategory.DOWNLOAD,
                    e,
                    "There was a problem serializing the FolioPart collections for sectiondownload [%s]",
                    this);
          }

          // createOrUpdate, run in a transaction, inserts the row the first time and updates it
          // afterwards.
          _persistenceManager.createTransaction(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
              getDao().createOrUpdate(SectionDownload.this);
              return null;
            }
          });
        }
      }
    }
  }

  @Override
  public void unpersist() throws SQLException {
    // Deletes this download's row in a transaction; cancel, suspend and doWork's finally block
    // rely on it.
    _persistenceManager.createTransaction(new Callable<Void>() {

      @Override
      public Void call() throws Exception {
        getDao().delete(SectionDownload.this);
        return null;
      }
    });
  }

  public void setSection(Section section) {
    _section = section;
    if (_owner != section) {
      setOwner(section);
    }

    // The queues and progress are rebuilt when there is no progress yet or when the section's
    // download size differs from the progress total.
    if (getProgress() == null || getProgress().getTotalBytes() != section.getDownloadSize()) {
      createQueuesAndProgress();
    }
  }

  public Section getSection() {
    return _section;
  }

  /**
   * Parts currently downloading. add on a full ArrayBlockingQueue throws IllegalStateException,
   * and processQueue adds only after checking that the size is below the limit.
   */
  protected final Collection<FolioPart<?>> _activeDownloads = new ArrayBlockingQueue<FolioPart<?>>(
      NUM_SIMULTANEOUS_PART_DOWNLOADS);
  /**
   * Parts waiting to start. The field is reassigned to a re-sorted copy, so a reference read
   * earlier may point at the old, emptied queue.
   */
  protected PriorityBlockingQueue<FolioPart<?>> _downloadQueue = new PriorityBlockingQueue<FolioPart<?>>();

  /**
   * Guards the wait and notify between doWork and doMoreWork, and keeps processQueue and
   * _partDoneHandler from running at the same time.
   */
  private final Object _workLock = new Object();

  private Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {

    @Override
    public void onDispatch(Operation<PartDownload.Progress> operation) {
      // Progress events are ignored once this download is cancelled; otherwise the part's new
      // progress is folded into the section total under _progressLock.
      if (getState() != OperationState.CANCELLED) {
        synchronized (_progressLock) {
          updateProgress(getProgress().updateWith(operation.getProgress()));
        }
      }
    }
  };

  @Override
  protected void cleanUp() {
    // Undoes the installed version set at the start of doWork.
    _section.setInstalledVersion(_key, -1);
  }

  /**
   * Handles the end of a part download: removes the part from the active collection, records
   * failures and puts failed parts back into the download queue.
   */
  private Signal.Handler<Operation<PartDownload.Progress>> _partDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {

    public void onDispatch(Operation<PartDownload.Progress> operation) {
      synchronized (_workLock) {
        synchronized (SectionDownload.this) {
          // After a cancel, the part is only removed from the active set and the loop is woken;
          // failure counting, re-queueing and saving are skipped.
          if (getState() == OperationState.CANCELLED) {
            synchronized (_activeDownloads) {
              if (_activeDownloads.remove(((PartDownload) operation).getPart())) {
                doMoreWork();
              }
            }
          } else {
            // Both handlers are detached so this operation sends nothing more here; processQueue
            // attaches them again if the part is restarted or resumed.
            operation.getProgressSignal().remove(_partProgressHandler);
            operation.getRemovedSignal().remove(this);

            FolioPart<?> part = (FolioPart<?>) operation.getOwner();

            boolean isFailedState = operation.getState() == OperationState.FAILED;
            // Example: a part's first failure creates a record with count 1, and its second
            // failure raises the count to 2, which reaches MAX_FAILURES_PER_PART and makes
            // checkForFailure fail the section. A part that finishes without failing drops its
            // record.
            if (isFailedState) {
              OperationFailure recentFailure = _failedParts.get(part);
              if (recentFailure == null) {
                recentFailure = new OperationFailure();
                recentFailure.lastFailedOperation = operation;
                _failedParts.put(part, recentFailure);
              } else {
                recentFailure.lastFailedOperation = operation;
                recentFailure.numberOfFailures++;
              }
            } else {
              _failedParts.remove(part);
            }

            synchronized (_activeDownloads) {
              synchronized (_downloadQueue) {
                if (isFailedState) {
                  // A failed part goes back into the queue for another try.
                  _downloadQueue.add(part);
                } else {

                  DpsLog.d(DpsLogCategory.DOWNLOAD, "Part(%s) download completed.", part);
                }
              }
              if (_activeDownloads.remove(((PartDownload) operation).getPart())) {
                // The row is rewritten after each part ends, except when that part was cancelled
                // or suspended.
                if (operation.getState() != OperationState.CANCELLED
                    && operation.getState() != OperationState.SUSPENDED) {
                  try {
                    persist();
                  } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e,
                        "There was a problem persisting the sectiondownload [%s]",
                        SectionDownload.this);
                  }

                }

                // Wakes doWork, which then fills the free slot or, when both collections are
                // empty, finishes.
                doMoreWork();
              } else {
                DpsLog.e(
                    DpsLogCategory.DOWNLOAD,
                    "PartDownload completed but was unable to be removed from activeDownload collection.");
              }
            }

            // Checked after the part leaves the active set, so the end of the last high-priority
            // part triggers the dispatch.
            if (_shouldNotifyHighPriorityDone && !hasHighPriorityPart()) {
              _shouldNotifyHighPriorityDone = false;
              _highPriorityDoneSignal.dispatch(null);
            }
          }

        }
      }
    }
  };

  /**
   * Synchronized on this, as processQueue and _partDoneHandler are, so the failure map is not
   * changed while it is read. Once any part reaches the limit, the thrown error covers every
   * failed part, including parts that failed only once.
   */
  private synchronized void checkForFailure() throws Throwable {
    synchronized (_activeDownloads) {
      synchronized (_downloadQueue) {
        if (_failedParts.size() != 0) {
          if (sectionConsideredFailed()) {
            setState(OperationState.FAILED);
            throw getError(_failedParts.values());
          }
        }
      }
    }
  }

  /**
   * Looks at the highest count of any part: counts 1 and 2 give a maximum of 2, which fails the
   * section, while counts 1 and 1 do not.
   */
  private boolean sectionConsideredFailed() {
    boolean sectionFailed = false;
    int maxFailureCount = 0;

    for (OperationFailure opFailure : _failedParts.values()) {
      maxFailureCount = Math.max(maxFailureCount, opFailure.numberOfFailures);
    }

    if (maxFailureCount >= MAX_FAILURES_PER_PART) {
      sectionFailed = true;
    }
    return sectionFailed;
  }

  /**
   * Maps each part's last error to a section code and folds the codes with condenseErrorCode.
   * Several errors go into the exception as a list and a single error is passed on its own; called
   * only with a non-empty collection, since an empty one would make errors.get(0) throw.
   */
  private SectionDownloadException getError(Collection<OperationFailure> operationFailures) {
    int compoundErrorCode = 0;
    List<Throwable> errors = new ArrayList<Throwable>();

    // map the part failure codes onto section failure codes
    for (OperationFailure opFailure : operationFailures) {
      Throwable error = opFailure.lastFailedOperation.getThrowable();
      if (error instanceof DistributionException) {
        DistributionException derror = (DistributionException) error;
        switch (derror.getErrorCode()) {
          case 35:
          case 45:
            compoundErrorCode = condenseErrorCode(compoundErrorCode, 31);
            break;
          default:
            compoundErrorCode = condenseErrorCode(compoundErrorCode, 41);
            break;
        }
      } else if (error instanceof PartDownloadException) {
        PartDownloadException perror = (PartDownloadException) error;
        switch (perror.getErrorCode()) {
          case 10:
            compoundErrorCode = condenseErrorCode(compoundErrorCode, 11);
            break;
          case 40:
            compoundErrorCode = condenseErrorCode(compoundErrorCode, 21);
            break;
          default:
            compoundErrorCode = condenseErrorCode(compoundErrorCode, 41);
            break;
        }
      } else {
        compoundErrorCode = condenseErrorCode(compoundErrorCode, 41);
      }
      errors.add(error);
    }

    SectionDownloadException exception = null;
    if (errors.size() > 1) {
      exception = new SectionDownloadException(compoundErrorCode, "Download of " + _section
          + " failed", errors);
    } else {
      exception = new SectionDownloadException(compoundErrorCode, "Download of " + _section
          + " failed", errors.get(0));
    }
    return exception;
  }

  /**
   * Folds one more code into the running result, where 0 means no code yet: 0 then 11 gives 11, 11
   * then 11 stays 11, 11 then 21 gives 51, and 41 followed by any code, even 41, gives 51.
   */
  private int condenseErrorCode(int currentCode, int nextCode) {
    // A prior code of 41 or a differing code condenses into the multi-cause code 51

    if (currentCode != 0) {
      if (currentCode == 41) {
        currentCode = 51;
      } else if (currentCode != nextCode) {
        currentCode = 51;
      }
    }
    else {
      currentCode = nextCode;
    }
    return currentCode;
  }

  private void processQueue() throws PartDownloadException {
    synchronized (_workLock) {
      // Takes the same locks in the same order as _partDoneHandler, so the two never hold them in
      // opposite orders.
      synchronized (this) {
        synchronized (_activeDownloads) {
          // If we are in the middle of resuming, make sure all active downloads
          // are resumed
          for (FolioPart<?> part : _activeDownloads) {
            // For each uninstalled active part, any existing operation, paused or running, is
            // watched again and resumed, and a part with no operation gets a new download.
            // Installed parts are removed during the loop, which ArrayBlockingQueue's weakly
            // consistent iterator allows without a ConcurrentModificationException.
            if (!part.isInstalled()) {
              Operation<?> availableOperation = part
                  .getCurrentStateChangingOperation();
              if (availableOperation != null && !availableOperation.isActive()) {
                // Check the condition when the availableOperation is not null
                // and in a paused state. We want to make sure that this
                // state is updated to be Active.

                watchOperation(availableOperation);
                availableOperation
                    .resume();
              } else if (availableOperation == null){
                // Recreate the download
                startDownload(part);
              } else {
                watchOperation(availableOperation);
                availableOperation
                    .resume();

              }
            }
            else {
              // Installed parts are no longer active and are removed from the active list
              _activeDownloads.remove(part);
            }
          }

          // Fills free slots one part per pass while the operation is active and no part has
          // reached the failure limit.
          while (isActive()
              && _activeDownloads.size() < NUM_SIMULTANEOUS_PART_DOWNLOADS
              && !sectionConsideredFailed()) {
            // Account for the case where an item in the download
            // queue was prioritized while the queue is being processed
            FolioPart<?> part;
            synchronized (_downloadQueue) {
              part = _downloadQueue.poll();
            }

            if (part != null) {
              // We are still holding a lock for activeDownloads at this point
              // so we shouldn't have any issues where we're trying to add to
              // more downloads then we support.

              Operation<?> availableOperation = part.getCurrentStateChangingOperation();

              // A part with no operation gets a new one. An existing PartDownload is started if
              // INITIALIZED and resumed if PAUSED or ACTIVE. Any other state, or any other
              // operation type, throws PartDownloadException with code 50.
              if (availableOperation == null) {

                // Add first before downloading in case we suspend and resume in
                // the middle of downloading
                _activeDownloads.add(part);

                startDownload(part);
              } else if (availableOperation instanceof PartDownload) {
                if (availableOperation.getState() == OperationState.INITIALIZED) {
                  _activeDownloads.add(part);
                  try {
                    watchOperation(availableOperation);
                    availableOperation.start(_executor);
                  } catch (DoubleStartException e) {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, e,
                        "Unexpected DoubleStartException encountered.");
                  }
                } else if (availableOperation.getState() == OperationState.PAUSED) {
                  // Add first before downloading in case we suspend and
                  // resume in the middle of downloading
                  _activeDownloads.add(part);
                  watchOperation(availableOperation);
                  availableOperation
                      .resume();
                } else if (availableOperation.getState() == OperationState.ACTIVE) {
                  // Add first before downloading in case we suspend and
                  // resume in the middle of downloading
                  _activeDownloads.add(part);
                  watchOperation(availableOperation);
                  availableOperation
                      .resume();
                } else {
                  throw new PartDownloadException(
                      50,
                      "A download for " + part
                          + " already exists and seems to be in an Illegal state: "
                          + availableOperation.getState());
                }
              } else {
                throw new PartDownloadException(
                    50,
                    "There is already a stateChangingOperation assocaited with " + part);

              }
            } else {
              // nothing left to queue; leave without persisting
              return;
            }
          }
          // Reached only when the loop stops because the slots are full, the operation is no
          // longer active, or the failure limit was hit; an empty queue returns above without
          // saving.
          try {
            persist();
          } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, e,
                "There was a problem persisting sectiondownload [%s]", SectionDownload.this);
          }
        }
      }
    }
  }

  private void startDownload(FolioPart<?> part) {
    // Handlers are attached before start, so the end of a part that finishes quickly still reaches
    // _partDoneHandler.
    Operation<?> worker = _workerFactory.createPartDownload(part);
    try {
      watchOperation(worker);

      worker.start(_executor);
    } catch (DoubleStartException e) {
      DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unexpected DoubleStartException encountered.");
    }
  }

  private void watchOperation(Operation<?> worker) {
    // Only PartDownload operations get handlers; other operation types are left unwatched.
    if (worker instanceof PartDownload) {
      ( (PartDownload) worker ).getProgressSignal().add(_partProgressHandler);
      ( (PartDownload) worker ).getRemovedSignal().add(_partDoneHandler);
    }
  }

  private void doMoreWork() {
    synchronized (_workLock) {
      // Wakes the doWork loop if it is waiting; callers already holding _workLock, such as
      // _partDoneHandler, simply enter it again.
      _workLock.notify();
    }
  }

  private void createQueuesAndProgress() {
    // Figure out which parts are downloading and queue the rest
    long totalBytes = 0;
    long downloaded = 0;
    long validated = 0;
    long extracted = 0;
    synchronized (_downloadQueue) {
      for (FolioPart<?> part : _section.getPartsMap().values()) {
        long partSize = part.getDownloadSize();
        totalBytes += partSize;
        if (part.isInstalled()) {
          downloaded += part.getDownloadSize();
          validated += part.getDownloadSize();
          extracted += part.getDownloadSize();
        }
        else {
          // A part with an installed version above -1 has started before. Its running PartDownload
          // supplies the progress and gets the handlers; without one, the bytes already in its
          // temp file count as downloaded. A part at -1 starts from zero, so its old progress
          // entry is removed.
          if (part.getInstalledVersion() > -1) {
            Operation<?> stateChangingOperation = part.getCurrentStateChangingOperation();

            if (stateChangingOperation != null && stateChangingOperation instanceof PartDownload) {
              PartDownload partDownload = (PartDownload) stateChangingOperation;
              PartDownload.Progress progress = partDownload.getProgress();
              downloaded += progress.getBytesDownloaded();
              validated += progress.getBytesValidated();
              extracted += progress.getBytesExtracted();

              // The shared map gives updateWith its baseline, so the next event from this part
              // adds only its new bytes.
              Progress._partProgressMap.put(progress.getContent(), progress);

              // need to watch for the update on this operation
              partDownload.getProgressSignal().add(_partProgressHandler);

              // need to watch for the end of this operation
              partDownload.getRemovedSignal().add(_partDoneHandler);
            } else {
              try {
                // Make sure our section reference is correct (it won't
                // be if this is a new download)
                if (part.getSection() != _section) {
                  part.associateSection(_section);
                }

                long partBytesDownloaded = part.getTempFile(_key)
                    .length();
                downloaded += partBytesDownloaded;
                PartDownload.Progress p = new PartDownload.Progress(part);
                p._bytesDownloaded = partBytesDownloaded;
                Progress._partProgressMap.put(part, p);
              } catch (Exception e) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, e);
              }
            }
          } else {
            Progress._partProgressMap.remove(part);
          }
          // Each uninstalled part is queued once, skipping any part already queued or active.
          if (!_downloadQueue.contains(part) && !_activeDownloads.contains(part)) {
            _downloadQueue.add(part);
          }
        }
      }
    }

    Progress p = new Progress(_section, totalBytes);
    p._bytesDownloaded = downloaded;
    p._bytesValidated = validated;
    p._bytesExtracted = extracted;
    updateProgress(p);
  }

  private void setOperationalAttributes() {
    // Failure is not terminal, so after a failed doWork run the stored row stays in place for a
    // later resume.
    _isCancelable = true;
    _isPausable = true;
    _isDeterminate = true;
    _isFailureTerminal = false;
  }

  private void persistIfStarted() {
    // _started keeps a download that never ran from being written on pause or resume.
    if (_started) {
      try {
        persist();
      } catch (SQLException e) {
        DpsLog.e(DpsLogCategory.DATABASE, e,
            "Unable to persist Operation update to the database");
      }
    }
  }

  /**
   * Answer whether or not there is a High priority part being downloaded (or in the download queue).
   *
   * @return False if no download parts are High priority.  True otherwise.
   */
  private boolean hasHighPriorityPart() {
    synchronized (_activeDownloads) {
      for (FolioPart<?> part : _activeDownloads) {
        if (isHighPriorityPart(part)) {
          return true;
        }
      }
    }
    // Only the queue head is examined, so a high-priority part sitting behind another part in the
    // queue is not seen.
    FolioPart<?> part = _downloadQueue.peek();
    return part != null && isHighPriorityPart(part);
  }

  /**
   * Section-wide totals, replaced by a new object on each update. The per-part baseline map is
   * static, so every section's progress shares it, keyed by content.
   */
  public static class Progress extends PartDownload.Progress {

    private static final Map<Content<?>, PartDownload.Progress> _partProgressMap = new ConcurrentHashMap<Content<?>, PartDownload.Progress>();

    private Section _section;

    public Progress(Section section, long totalBytes) {
      super(totalBytes, null);
      _section = section;
    }

    public Section getSection() {
      return _section;
    }

    /**
     * Adds the part's change since its recorded baseline to this total and returns a new Progress,
     * leaving this one as it was. Example: baseline 30 downloaded, new event 50, section total
     * 120, giving a delta of 20 and a result of 140. A part with no baseline counts in full.
     */
    protected synchronized Progress updateWith(PartDownload.Progress progress) {
      PartDownload.Progress oldProgress = _partProgressMap.get(progress.getContent());

      long downloadedDelta = progress.getBytesDownloaded();
      long validatedDelta = progress.getBytesValidated();
      long extractedDelta = progress.getBytesExtracted();
      if (oldProgress != null) {
        downloadedDelta -= oldProgress.getBytesDownloaded();
        validatedDelta -= oldProgress.getBytesValidated();
        extractedDelta -= oldProgress.getBytesExtracted();
      }

      if (downloadedDelta < 0) {
        DpsLog.i(DpsLogCategory.DOWNLOAD, "Progress for part [%s] is decreasing from %d to %d",
            progress.getContent(), oldProgress.getBytesDownloaded(), downloadedDelta);
      }
      // The clone becomes this part's baseline for its next event.
      _partProgressMap.put(progress.getContent(), progress.clone());

      Progress newSectionProgress = new Progress(_section, _totalBytes);
      newSectionProgress._bytesDownloaded = downloadedDelta + _bytesDownloaded;
      newSectionProgress._bytesValidated = validatedDelta + _bytesValidated;
      newSectionProgress._bytesExtracted = extractedDelta + _bytesExtracted;

      return newSectionProgress;
    }

    @Override
    public Progress clone() {
      // Copies the section, the total and the three counters into a new object.
      Progress progress = new Progress(_section, _totalBytes);
      progress._bytesDownloaded = _bytesDownloaded;
      progress._bytesValidated = _bytesValidated;
      progress._bytesExtracted = _bytesExtracted;
      return progress;
    }

  }

  /**
   * Answers whether or not the given {@link FolioPart} is a 'High Priority' part, that is, its
   * download priority is HIGH or it is the Article with index zero.
   *
   * @param part The {@link FolioPart} to query.
   * @return True if it is a 'High Priority' part.  False otherwise.
   */
  private boolean isHighPriorityPart(FolioPart<?> part) {
    return part.getDownloadPriority().equals(DownloadPriority.HIGH)
        || (part instanceof Article && ((Article) part).getIndex() == 0);
  }
}
