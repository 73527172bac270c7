/*
 * Turns navigation requests (table of contents picks, navto and goto links, back requests) into
 * scroll positions set on the current folio and its articles, passing this controller as the
 * source of each change. setCurrentFolio must run before the signal getters, because they use the
 * back stack manager it creates without a null check; the other methods check for a folio or a
 * manager and do nothing without one. A jump to another article calls saveCurrentPosition on the
 * manager before the folio position changes, so goToLastSavedPosition can hand this controller
 * back to the manager. Leaving for the library is posted to the main looper.
 */
package com.valnezo.cosmicoriginsandroid.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.valnezo.cosmicoriginsandroid.LibraryActivity;
import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.ScrollPosition;
import com.valnezo.cosmicoriginsandroid.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Moves the reader around the current folio: to an article (table of contents, links), to the
 * first or last page of an article, back to the position saved before the last jump, or out to
 * the library. The views follow the folio and article scroll positions it sets.
 * <p>
 * Links: navto://ARTICLE_ID shows the article's first page, navto://ARTICLE_ID#N its page N (from
 * 0). goto://next and goto://previous show the next and previous article, goto://back the last
 * saved position, goto://library the library. navto and the table of contents save the position
 * they leave.
 */
@Singleton
public class NavigationController {

    /**
     * The page of an article to show: its first or its last.
     */
    public enum ArticleBoundary {
        FIRST, LAST
    }

    @Inject ViewControllerFactory _controllerFactory;
    @Inject FolioViewUtils _folioViewUtils;

    /**
     * Null until setCurrentFolio is called; findArticle and the link handlers treat null as no
     * folio.
     */
    private Folio _folio = null;
    /**
     * Replaced whenever the folio changes, so saved positions only ever belong to the folio being
     * read.
     */
    private FolioBackStackManager _backStackManager = null;

    @Inject
    public NavigationController() {
    }

    /**
     * Sets the folio being read. A new folio starts with no saved positions; the same folio keeps
     * them but drops the handlers of the screen that showed it before.
     */
    public void setCurrentFolio(Folio folio) {
        // The null check also covers a first call with a null folio: _folio starts null, so
        // without it no manager would be created.
        if (folio != _folio || _backStackManager == null) {
            _folio = folio;
            _backStackManager = _controllerFactory.createBackStackManager(folio);
        } else {
            // removeAll clears every handler of both signals, so whoever shows this folio now must
            // subscribe again after this call.
            _backStackManager.getNewPositionSavedSignal().removeAll();
            _backStackManager.getNavigatedBackSignal().removeAll();
        }
    }

    /**
     * Dispatched when a reading position is saved before a jump.
     */
    public Signal<Void> getNewPositionSavedSignal() {
        // Only valid after setCurrentFolio has run, since the manager is used without a null
        // check.
        return _backStackManager.getNewPositionSavedSignal();
    }

    /**
     * Dispatched after going back to a saved reading position.
     */
    public Signal<Void> getNavigatedBackSignal() {
        return _backStackManager.getNavigatedBackSignal();
    }

    /**
     * False until setCurrentFolio has created a back stack manager; after that the manager
     * decides.
     */
    public boolean canGoToPreviousReadingPosition() {
        return _backStackManager != null && _backStackManager.canGoBack();
    }

    /**
     * Returns to the position saved before the last jump, if any.
     */
    public void goToLastSavedPosition() {
        if (_backStackManager != null) {
            _backStackManager.goBack(this);
        }
    }

    /**
     * Leaves the folio for the library. May be called from any thread.
     */
    public void gotoLibrary() {
        // The work is posted to the main looper and the current activity is looked up when it
        // runs, not when it is posted, so callers on any thread never start the activity
        // themselves.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = MainApplication.getCurrentActivity();
                // Falls back to the application context when no activity is current.
                Context context = (activity != null ? activity : MainApplication.getAppContext());
                Intent intent = new Intent(context, LibraryActivity.class);
                // Closes the folio screens above the library.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK; when an activity is current, the library joins its task.
                if (activity == null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        });
    }

    /**
     * Moves the article of the current folio to its first or last page.
     */
    public void setArticlePosition(String articleId, ArticleBoundary boundary) {
        // findArticle returns null for an unknown id or when no folio is set, and then nothing
        // changes.
        Article article = findArticle(articleId);
        if (article != null) {
            // LAST is the page count minus one: an article of 5 pages gives page 4.
            int page = (boundary == ArticleBoundary.FIRST ? 0 : _folioViewUtils.getCurrentArticleNumberOfPages(article, null) - 1);
            ScrollPosition position = _folioViewUtils.createArticleScrollPosition(article, page);
            // Only a different position is set, so asking for the page already shown leaves the
            // article untouched.
            if (!position.equals(article.getScrollPosition())) {
                article.setScrollPosition(position, this, true);
            }
        }
    }

    /**
     * Shows the article, at the page it is on. Leaving another article saves the position left.
     */
    public void setFolioPosition(Article article) {
        // indexOf compares with Article.equals; -1 means the article is not in this folio, or that
        // no folio is set.
        int index = (_folio != null ? _folio.getArticles().indexOf(article) : -1);
        if (index < 0) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Article %s is not in the current folio", article);
            return;
        }
        // Only leaving another article saves a position; picking the article already in focus adds
        // no back entry.
        if (index != _folio.getScrollPosition().getFocusIndex()) {
            _backStackManager.saveCurrentPosition();
        }
        // The folio position is set even for the same index; the article keeps the page it is on.
        _folio.setScrollPosition(_folioViewUtils.createFolioScrollPosition(_folio, index), this, true);
    }

    /**
     * Handles navto://ARTICLE_ID and navto://ARTICLE_ID#PAGE.
     */
    public void handleNavToUri(Uri uri) {
        String articleId = uri.getHost();
        if (articleId == null) {
            articleId = uri.getSchemeSpecificPart().replaceFirst("^/+", "");
        }
        Article article = findArticle(articleId);
        if (article == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "No article for link %s", uri);
            return;
        }

        // With no fragment, or one that does not parse as an integer, the link opens page 0.
        int page = 0;
        String fragment = uri.getFragment();
        if (fragment != null) {
            try {
                page = Integer.parseInt(fragment.trim());
            } catch (NumberFormatException e) {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Bad page in link %s", uri);
            }
        }
        // Clamped into 0..pages-1: with 5 pages, #9 becomes 4 and #-2 becomes 0.
        page = Math.max(0, Math.min(page, _folioViewUtils.getCurrentArticleNumberOfPages(article, null) - 1));

        int index = _folio.getArticles().indexOf(article);
        boolean sameArticle = (index == _folio.getScrollPosition().getFocusIndex());
        // A link to the page already shown of the article in focus does nothing, so it saves no
        // back entry either.
        if (sameArticle && article.getScrollPosition().getFocusIndex() == page) {
            return;
        }

        // Saved before either position changes, so the entry records where the reader was; then
        // the article's page is set before the folio's focus moves to it.
        _backStackManager.saveCurrentPosition();
        article.setScrollPosition(_folioViewUtils.createArticleScrollPosition(article, page), this, true);
        _folio.setScrollPosition(_folioViewUtils.createFolioScrollPosition(_folio, index), this, true);
    }

    /**
     * Handles goto://next, goto://previous, goto://back and goto://library.
     */
    public void handleGoToUri(Uri uri) {
        // Same host-or-scheme-specific-part rule as handleNavToUri; commands are matched ignoring
        // case.
        String command = uri.getHost();
        if (command == null) {
            command = uri.getSchemeSpecificPart().replaceFirst("^/+", "");
        }

        if ("back".equalsIgnoreCase(command)) {
            goToLastSavedPosition();
        } else if ("library".equalsIgnoreCase(command)) {
            gotoLibrary();
        } else if (_folio != null && ("next".equalsIgnoreCase(command) || "previous".equalsIgnoreCase(command))) {
            // The neighbour of the article in focus: at index 3, next gives 4 and previous gives
            // 2. Out of range (previous at 0, next at the last article) does nothing.
            int index = _folio.getScrollPosition().getFocusIndex() + ("next".equalsIgnoreCase(command) ? 1 : -1);
            if (index >= 0 && index < _folio.getArticles().size()) {
                Article article = _folio.getArticles().get(index);
                // Going forward lands on the next article's first page and going back on the
                // previous article's last page, so reading runs on without a break. Unlike navto,
                // no position is saved here.
                setArticlePosition(article.getId(), ("next".equalsIgnoreCase(command) ? ArticleBoundary.FIRST : ArticleBoundary.LAST));
                _folio.setScrollPosition(_folioViewUtils.createFolioScrollPosition(_folio, index), this, true);
            }
        } else {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unsupported link: %s", uri);
        }
    }

    /**
     * Linear search by id: the first article with a matching id wins. Returns null when no folio
     * is set, the id is null or nothing matches.
     */
    private Article findArticle(String articleId) {
        if (_folio != null && articleId != null) {
            for (Article article : _folio.getArticles()) {
                if (articleId.equals(article.getId())) {
                    return article;
                }
            }
        }
        return null;
    }
}
