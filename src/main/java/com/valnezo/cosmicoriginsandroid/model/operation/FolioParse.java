/*
 * Parses every article of a folio one at a time, in an order centred on the page the reader is
 * viewing. doWork builds a priority queue of the folio's articles and polls it, running an
 * ArticleParse for each installed article whose manifest is not loaded yet. Articles that are not
 * ready are parked in _needToBeInstalled with a signal handler that re-queues them once installed.
 * Scroll changes set a flag that makes the loop rebuild the queue around the new focus. The worker
 * thread and the handlers share the queue, the focus index and the flag under _lock, which also
 * carries the wait/notify handshake used when the queue runs dry.
 */
package com.valnezo.cosmicoriginsandroid.model.operation;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.library.operation.PartDownload;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.ContentImpl;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.PropertyChange;
import com.valnezo.cosmicoriginsandroid.model.ScrollPosition;
import com.valnezo.cosmicoriginsandroid.signal.ChangeSignalMessage;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.collection.SignalingList;
import com.valnezo.cosmicoriginsandroid.utils.factories.OperationFactory;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationState;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

import net.jcip.annotations.GuardedBy;

public class FolioParse extends Operation<FolioParse.Progress>
{
    @Inject OperationFactory _operationFactory;
    
    private final Object _lock = new Object();

    /** This window will be used to prioritize which articles to parse first, based on current viewing page. */
    private static final int ARTICLE_PRIORITY_WINDOW_SIZE = 3;

    /**
     * Set by the scroll handler and cleared by the worker loop; it is only a request, and the loop
     * drops it once the queue has run dry.
     */
    @GuardedBy("_lock")
    private boolean _needToReprioritize = false;
    
    /**
     * Seeded by the constructor and updated by scroll signals; it is also volatile, so the log
     * calls that read it outside the lock see a current value.
     */
    @GuardedBy("_lock")
    private volatile int _currentArticleIndex;

    /**
     * Null until doWork builds it, and it stays null for a folio without articles; reprioritizing
     * replaces the whole object, so handlers add to it only while holding _lock.
     */
    PriorityBlockingQueue<Article> _articleQueue = null;
    
    private final Folio _folio;

    /**
     * The loop keeps running while this set is non-empty even when the queue is empty, blocking in
     * the wait until a handler re-queues an article.
     */
    private Set<Article> _needToBeInstalled = Collections.synchronizedSet(new HashSet<Article>());
    
    /**
     * Requests a reprioritization only when the focus index actually changes, so repeated signals
     * for the same page cause no rebuild.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler =
        new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
            {
                @Override
                public void onDispatch(ChangeSignalMessage<ScrollPosition> signalMessage)
                {
                    int newFocusIndex = signalMessage.getNewValue().getFocusIndex();
                    
                    synchronized(_lock)
                    {
                        if (_currentArticleIndex != newFocusIndex)
                        {
                            _currentArticleIndex = newFocusIndex;
                            _needToReprioritize = true;
                        }
                    }
                }
            };
            
    /**
     * Reacts only to CURRENT_STATE_CHANGING_OPERATION changes; an article that is still not
     * installed stays registered and is checked again on its next change.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler =
        new Signal.Handler<List<PropertyChange<Article>>>()
        {
            @Override
            public void onDispatch(List<PropertyChange<Article>> changeList)
            {
                for (PropertyChange<Article> propertyChange : changeList)
                {
                    if (!propertyChange.getPropertyName().equals(ContentImpl.CURRENT_STATE_CHANGING_OPERATION))
                    {
                        continue;
                    }

                    Article article = propertyChange.getChangedObject();

                    if (article.isInstalled())
                    {
                        synchronized (_lock)
                        {
                            // Adding under _lock puts the article into the current queue object
                            // even while the worker is swapping queues during reprioritization.
                            _articleQueue.add(article);

                            removeSignalHandler(article);
                            _lock.notify();
                        }
                    }
                }
            }
        };

    /**
     * Registered with addOnce on a PartDownload's removed signal, so it fires at most once per
     * registration; the download's owner is cast to Article, because addSignalHandler registers it
     * only for article downloads.
     */
    private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler =
        new Signal.Handler<Operation<PartDownload.Progress>>()
        {
            public void onDispatch(Operation<PartDownload.Progress> operation)
            {
                Article article = (Article)operation.getOwner();

                if (article.isInstalled())
                {
                    synchronized (_lock)
                    {
                        _articleQueue.add(article);
                        
                        removeSignalHandler(article);
                        _lock.notify();
                    }
                }
            }
        };
    
    /**
     * firstArticleIndex need not be valid: buildPrioritizedArticleList falls back to article 0
     * when the index is outside the folio's range.
     */
    public FolioParse(Folio folio, int firstArticleIndex)
    {
        super(folio, false);
        
        // Default capability assumptions
        _isPausable = false;
        _isCancelable = true;
        _isDeterminate = true;

        _folio = folio;
        _currentArticleIndex = firstArticleIndex;
    }
    
    public String getFolioId()
    {
        return _folio.getId();
    }

    @Override
    public void doWork() throws
        Throwable
    {
        // Read once; the same reading direction drives the first ordering and every later
        // reprioritization.
        boolean isRightToLeft = _folio.isRightBinding();

        {
            // Limit scope of lock
            synchronized (_lock)
            {
                // Orders all articles around _currentArticleIndex; the scroll handler is
                // registered only afterwards, so focus changes before this point are not seen.
                _articleQueue = buildPrioritizedArticleList(_folio.getArticles(), _currentArticleIndex, isRightToLeft);
            }
        }

        if (_articleQueue == null)
        {
            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Folio parse with no articles is meaningless. Aborting.");
        }
        else
        {
            try
            {
                // From here on the scroll handler can set _needToReprioritize; the finally block
                // removes the handler on every exit path.
                _folio.getScrollPositionChangedSignal().add(_folioChangeHandler);

                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Starting parse of %d articles, current article index = %d",
                    _articleQueue.size(),
                    _currentArticleIndex);
    
                // Becomes true after the queue first runs dry; from then on reprioritization
                // requests are cleared but never acted on.
                boolean skipReprioritizing = false;
                
                while (!_articleQueue.isEmpty() || !_needToBeInstalled.isEmpty())
                {
                    checkForInterruption(true);
                    
                    synchronized(_lock)
                    {
                        if (_needToReprioritize)
                        {
                            _needToReprioritize = false;
                            
                            // With one article left no reordering is needed. In that case, and
                            // once skipReprioritizing is set, the continue leaves the synchronized
                            // block and restarts the loop without polling.
                            if (!skipReprioritizing && (_articleQueue.size() > 1))
                            {
                                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Reprioritizing parse of %d articles, current article index = %d",
                                    _articleQueue.size(),
                                    _currentArticleIndex);
    
                                // Example: the focus moves from 5 to 12 in a left-to-right folio,
                                // so the rebuilt queue yields 12, then 13, 14, 15, then 11, 10, 9,
                                // then the rest.
                                _articleQueue = reprioritizeArticleList(_articleQueue, _currentArticleIndex, isRightToLeft);
                            }
                            else
                            {
                                continue;
                            }
                        }
                    }
                    
                    // poll never blocks; null means every queued article has been handled, though
                    // others may still be parked in _needToBeInstalled.
                    Article article = _articleQueue.poll();
    
                    if (article == null)
                    {
                        // All installed articles are parsed.
                        synchronized (_lock)
                        {
                            // The size check inside the loop covers spurious wakeups and an
                            // article added before the wait began; cancel and suspend notify the
                            // lock so the state is checked again.
                            while (_articleQueue.size() == 0 &&
                                   getState().equals(OperationState.ACTIVE))
                            {
                                _lock.wait();
                            }
                        }
                        
                        skipReprioritizing = true;
    
                        continue;
                    }
    
                    // Parse article. If it is already parsed, we'll skip it. Otherwise, we will
                    // wait for the article to be installed prior to parsing it.
                    if (!article.isArticleManifestLoaded())
                    {
                        // An article that is not installed, or that still has an operation
                        // changing its state, is parked with a handler instead of being parsed
                        // now.
                        if (!article.isInstalled() || (article.getCurrentStateChangingOperation() != null))
                        {
                            // The Article is not ready to be parsed yet.
                            addSignalHandler(article);
                            
                            // Check it again in case it completed while we were checking the condition above,
                            // otherwise we have an article that is left behind in the notify
                            if (article.isInstalled() && (article.getCurrentStateChangingOperation() == null))
                            {
                                // Unregistering first takes the article out of _needToBeInstalled,
                                // so the loop does not keep waiting for an article that is parsed
                                // here.
                                removeSignalHandler(article);
                                parseArticle(article);
                            }
                        }
                        else
                        {
                            parseArticle(article);
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                // Cancellation and suspension are only logged; every throwable, these included, is
                // rethrown so the operation ends with it.
                if (e instanceof CancellationException)
                {
                    DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation cancaled.");
                }
                else if (e instanceof SuspensionException)
                {
                    DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation suspended.");
                }
                
                throw e;
            }
            finally
            {
                _folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);

                // Every exit path detaches the handlers of parked articles, choosing the signal by
                // the same PartDownload test addSignalHandler used, and then empties the set.
                synchronized(_lock)
                {
                    for (Article article : _needToBeInstalled)
                    {
                        Operation stateChangingOperation = article.getCurrentStateChangingOperation();
                        
                        if (stateChangingOperation instanceof PartDownload)
                        {
                            PartDownload partDownload = (PartDownload)stateChangingOperation;
                            partDownload.getRemovedSignal().remove(_partDownloadDoneHandler);
                        }
                        else
                        {
                            article.getChangedSignal().remove(_changeHandler);
                        }
                    }
                    
                    _needToBeInstalled.clear();
                }
            }
            
    
            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: All done.");
        }
    }

    @Override
    public boolean cancel()
    {
        // Returns the base result; the notify that wakes doWork is sent only when the base cancel
        // succeeded, and suspend follows the same pattern.
        if (super.cancel())
        {
            synchronized (_lock)
            {
                // Wake _lock.wait() in doWork
                _lock.notify();
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean suspend()
    {
        if (super.suspend())
        {
            synchronized (_lock)
            {
                // Wake _lock.wait() in doWork
                _lock.notify();
            }

            return true;
        }

        return false;
    }

    /**
     * Runs the ArticleParse synchronously on this thread and rethrows a recorded failure, so one
     * bad article fails the whole folio parse. An article whose orientations differ from the
     * folio's also aborts the parse, and progress is reported only after both checks pass.
     */
    private void parseArticle(Article article) throws Throwable
    {
        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: About to parse %d (%s)", article.getIndex(), article.getId());

        ArticleParse articleParseOperation = _operationFactory.createArticleParseOperation(article);
        articleParseOperation.run();

        Throwable parseOperationThrowable = articleParseOperation.getThrowable();
        
        if (parseOperationThrowable != null)
        {
            throw parseOperationThrowable;
        }

        if (_folio.getSupportedOrientations() != article.getOrientations())
        {
            throw new IllegalStateException("Folio contains articles that do not support all of the folio's orientations!");
        }

        updateProgress(new Progress(article));
    }

    private void addSignalHandler(Article article)
    {
        // The article joins the set before a handler is attached, so the loop keeps running even
        // if the handler fires at once. A running PartDownload is watched for its removal; any
        // other state is watched through the article's change signal.
        _needToBeInstalled.add(article);

        Operation stateChangingOperation = article.getCurrentStateChangingOperation();
        
        if (stateChangingOperation instanceof PartDownload)
        {
            PartDownload partDownload = (PartDownload)stateChangingOperation;
            partDownload.getRemovedSignal().addOnce(_partDownloadDoneHandler);
        }
        else
        {
            article.getChangedSignal().add(_changeHandler);
        }
    }

    private void removeSignalHandler(Article article)
    {
        // Only _changeHandler is detached here; a handler added with addOnce on a PartDownload is
        // not touched.
        _needToBeInstalled.remove(article);
        article.getChangedSignal().remove(_changeHandler);
    }
    
    /* package */ static PriorityBlockingQueue<Article> buildPrioritizedArticleList(SignalingList<Article> articles, int currentPointOfFocus, final boolean isRightToLeft)
    {
        // Returns null for an empty list, since PriorityBlockingQueue rejects an initial capacity
        // below 1; otherwise every article is added and ordered by WindowThenRemainderOrder.
        PriorityBlockingQueue<Article> articleQueue;

        int articleCount = articles.size();
        
        if (articleCount < 1)
        {
            articleQueue = null;
        }
        else
        {
            // An out-of-range focus falls back to the first article: with 5 articles, a focus of 7
            // or -1 starts at index 0.
            int initialArticleIndex = (currentPointOfFocus >= 0) &&
                                      (currentPointOfFocus < articleCount)
                ? currentPointOfFocus
                : 0;
            
            WindowThenRemainderOrder articleComp = new WindowThenRemainderOrder(initialArticleIndex,
                                                                                isRightToLeft);

            articleQueue = new PriorityBlockingQueue<Article>(articleCount, articleComp);

            for (int i = 0; i < articleCount; i++)
            {
                articleQueue.add(articles.get(i));
            }
        }
        
        return articleQueue;
    }

    /* package */ static PriorityBlockingQueue<Article> reprioritizeArticleList(PriorityBlockingQueue<Article> articleQueue, int currentPointOfFocus, final boolean isRightToLeft)
    {
        // Unlike the first build, the focus is not clamped here, so an out-of-range focus gives no
        // article the fixed first place. The caller reprioritizes only when more than one article
        // remains, so the capacity is valid.
        int articleCount = articleQueue.size();
        
        WindowThenRemainderOrder articleComp = new WindowThenRemainderOrder(currentPointOfFocus,
                                                                            isRightToLeft);

        PriorityBlockingQueue<Article> newArticleQueue = new PriorityBlockingQueue<Article>(articleCount, articleComp);
        
        // drainTo empties the old queue into the new one, so only the returned queue holds the
        // articles afterwards.
        articleQueue.drainTo(newArticleQueue);

        return newArticleQueue;
    }
    
    /**
     * Puts the start article first. When the start index is above 0, the articles within
     * ARTICLE_PRIORITY_WINDOW_SIZE of it come next, on either side, and then the rest, with those
     * ahead before those behind and closer ones first. Example with start 5 in articles 0 to 9:
     * left to right gives 5, 6, 7, 8, 4, 3, 2, 9, 1, 0; right to left gives 5, 4, 3, 2, 6, 7, 8,
     * 9, 1, 0.
     */
    private static final class WindowThenRemainderOrder implements Comparator<Article>
    {
        final int _initialArticleIndex;
        final boolean _isRightToLeft;

        WindowThenRemainderOrder(int initialArticleIndex,
                                 boolean isRightToLeft)
        {
            _initialArticleIndex = initialArticleIndex;
            _isRightToLeft = isRightToLeft;
        }

        @Override
        public int compare(Article article1,
                           Article article2)
        {
            int comp;
            
            int article1Index = article1.getIndex();
            
            if (article1Index == _initialArticleIndex)
            {
                // Article1 is the start article, we never allow it to fall behind.
                comp = -1;
            }
            else
            {
                int article2Index = article2.getIndex();
                
                if (article2Index == _initialArticleIndex)
                {
                    // Article2 is the start article, so Article1 will always fall behind (which means that Article1 is not higher priority).
                    comp = 1;
                }
                else
                {
                    int article1DistanceFromStartArticle = Math.abs(article1Index - _initialArticleIndex);
                    int article2DistanceFromStartArticle = Math.abs(article2Index - _initialArticleIndex);

                    boolean article1IsAhead = article1Index > _initialArticleIndex;
                    boolean article2IsAhead = article2Index > _initialArticleIndex;
                    
                    // Is either of the articles within the window around the start article, which we give the highest priority?
                    if (_initialArticleIndex > 0)
                    {
                        // The window test uses distance alone, so it spans both sides: with start
                        // 5 it covers indexes 2 to 8.
                        boolean article1IsInAheadWindow = article1DistanceFromStartArticle <= ARTICLE_PRIORITY_WINDOW_SIZE;
                        boolean article2IsInAheadWindow = article2DistanceFromStartArticle <= ARTICLE_PRIORITY_WINDOW_SIZE;
    
                        if (article1IsInAheadWindow)
                        {
                            // An article2 outside the window will always fall behind an article1 within the window.
                            if (!article2IsInAheadWindow)
                            {
                                return -1;
                            }
                            
                            // Both articles are within the start window.
                            
                            // The articles are on opposite sides of the start article: the reading direction decides
                            // which one comes first.
                            if (article1IsAhead != article2IsAhead)
                            {
                                if (_isRightToLeft)
                                {
                                    return article1IsAhead ? 1 : -1;
                                }
                                else
                                {
                                    return article1IsAhead ? -1 : 1;
                                }
                            }
                            
                            // Both articles are on the same side of the start article, so the one farther from the start article falls behind.
                            return article1DistanceFromStartArticle < article2DistanceFromStartArticle ? -1 : 1;
                        }
                        else if (article2IsInAheadWindow)
                        {
                            // Only article2 is in the window, so it has the higher priority.
                            return 1;
                        }
                        // else: Neither article is in the window, so we just fall through to the else below.
                    }
                    
                    // Also reached when the start index is 0 or both articles lie outside the
                    // window; reading direction plays no part here, so with start 0 the order is
                    // simply 0, 1, 2 and so on.
                    if (article1IsAhead && !article2IsAhead)
                    {
                        // Article 1 is ahead and article 2 is behind: article 1 has the higher priority.
                        comp = -1;
                    }
                    else if (!article1IsAhead && article2IsAhead)
                    {
                        // Article 2 is ahead and article 1 is behind: article 2 has the higher priority.
                        comp = 1;
                    }
                    else
                    {
                        // Article 1 and article 2 are both ahead or behind: the closer one has the higher priority.
                        comp = article1DistanceFromStartArticle < article2DistanceFromStartArticle ? -1 : 1;
                    }
                }
            }
            
            return comp;
        }
    }
    

    // ///////////////////////
    // / OperationProgress ///
    // ///////////////////////
    public static final class Progress
    {
        /**
         * The article whose parse just finished, handed to progress listeners by parseArticle
         * through updateProgress.
         */
        private Article _article;

        /* package */Progress(Article article)
        {
            _article = article;
        }

        public Article getArticle()
        {
            return _article;
        }
    }
}
