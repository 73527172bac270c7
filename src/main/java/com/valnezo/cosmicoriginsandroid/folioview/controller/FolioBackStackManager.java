/*
 * Keeps a last-in, first-out stack of reading positions for one folio: saveCurrentPosition pushes
 * the focused article's index with that article's scroll position, and goBack pops the newest and
 * writes it back to the article and the folio. Each of them dispatches its signal afterwards for
 * listeners. The deque is guarded by the object's lock, while goBack changes the models outside
 * it.
 */
package com.valnezo.cosmicoriginsandroid.folioview.controller;

import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.ScrollPosition;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The reading positions of one folio saved before each jump (a link, a table of contents
 * choice), newest on top. Going back restores the newest one: the article and the page in it.
 */
public class FolioBackStackManager {

    /**
     * A saved reading position: the focused article and its scroll position.
     */
    private static class SavedPosition {
        final int articleIndex;
        final ScrollPosition articlePosition;

        SavedPosition(int articleIndex, ScrollPosition articlePosition) {
            this.articleIndex = articleIndex;
            this.articlePosition = articlePosition;
        }
    }

    private final Folio _folio;
    private final FolioViewUtils _folioViewUtils;
    /**
     * Used as a stack: push and poll both work on its head, so the newest position comes out
     * first.
     */
    private final Deque<SavedPosition> _positions = new ArrayDeque<SavedPosition>();
    private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
    private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;

    FolioBackStackManager(Folio folio, SignalFactory signalFactory, FolioViewUtils folioViewUtils) {
        _folio = folio;
        _folioViewUtils = folioViewUtils;
        _newPositionSavedSignal = signalFactory.createSignal();
        _navigatedBackSignal = signalFactory.createSignal();
    }

    /**
     * Dispatched after a position was saved.
     */
    public Signal<Void> getNewPositionSavedSignal() {
        return _newPositionSavedSignal;
    }

    /**
     * Dispatched after going back to a saved position.
     */
    public Signal<Void> getNavigatedBackSignal() {
        return _navigatedBackSignal;
    }

    /**
     * Saves the folio's current reading position.
     */
    public synchronized void saveCurrentPosition() {
        // An index outside the article list, such as a negative one before any article is focused,
        // saves nothing and dispatches no signal.
        int articleIndex = _folio.getScrollPosition().getFocusIndex();
        if (articleIndex < 0 || articleIndex >= _folio.getArticles().size()) {
            return;
        }
        Article article = _folio.getArticles().get(articleIndex);
        _positions.push(new SavedPosition(articleIndex, article.getScrollPosition()));
        _newPositionSavedSignal.dispatch(null);
    }

    public synchronized boolean canGoBack() {
        return !_positions.isEmpty();
    }

    /**
     * Restores the newest saved position and drops it; false when none is saved.
     *
     * @param sender passed with the scroll position changes
     */
    public boolean goBack(Object sender) {
        SavedPosition position;
        synchronized (this) {
            // Only taking the position holds the lock; poll gives null when the stack is empty.
            position = _positions.poll();
        }
        // A position whose article index is past the end of the list is dropped all the same, and
        // false is returned.
        if (position == null || position.articleIndex >= _folio.getArticles().size()) {
            return false;
        }

        Article article = _folio.getArticles().get(position.articleIndex);
        // The page count may have changed since (another orientation), so the page is kept within it.
        int lastPage = _folioViewUtils.getCurrentArticleNumberOfPages(article, null) - 1;
        ScrollPosition articlePosition = position.articlePosition;
        // Example: a position saved on page 5 of an article that now has 4 pages is replaced by
        // the start of page 3; the count is never below 1, so lastPage is never negative.
        if (articlePosition.getFocusIndex() > lastPage) {
            articlePosition = _folioViewUtils.createArticleScrollPosition(article, lastPage);
        }
        // The article's page is set before the folio moves to the article, and the sender goes
        // with both changes.
        article.setScrollPosition(articlePosition, sender, true);
        _folio.setScrollPosition(_folioViewUtils.createFolioScrollPosition(_folio, position.articleIndex), sender, true);

        _navigatedBackSignal.dispatch(null);
        return true;
    }
}
