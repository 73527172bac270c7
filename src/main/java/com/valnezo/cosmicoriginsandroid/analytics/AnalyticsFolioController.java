/*
 * Reports the reading position within a folio to TrackerService. It sends folio details when the
 * folio changes, article details when the focused article changes, and a content view when the
 * article or its screen changes. It remembers the folio id and the last stack and screen indexes
 * to suppress repeats. Both indexes start and reset at -1, so the next view counts as new. The
 * remembered state survives notifyOfRemovingFolio when the folio activity is only being recreated
 * for a configuration change.
 */
package com.valnezo.cosmicoriginsandroid.analytics;

import com.valnezo.cosmicoriginsandroid.foliomodel.LayoutType;
import com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewUtils;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.vo.ArticleDescriptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsFolioController {
    private String _folioId;
    private int _previousStackIndex;
    private int _previousScreenIndex;

    @Inject
    public AnalyticsFolioController() {
        clearPreviousPosition();
        _folioId = null;
    }

    private void clearPreviousPosition() {
        _previousStackIndex = -1;
        _previousScreenIndex = -1;
    }

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    TrackerService _trackerService;

    /**
     * The screen number is the scroll offset measured in folio heights for vertical layouts, or in
     * folio widths otherwise, then rounded; smooth-scrolling articles report screen 0. Example: an
     * offset of 1500 with a width of 1024 gives 1.46, reported as 1.
     */
    private int getCurrentScreenID(Article currentArticle, ArticleDescriptor currentArticleDescriptor, Folio currentFolio) {
        final double screenID;

        if (_folioViewUtils.isCurrentArticleSmoothscrolling(currentArticle)) {
            screenID = 0;
        } else {
            if (_folioViewUtils.getCurrentArticleLayoutPolicy(currentArticle, currentArticleDescriptor) == LayoutType.VERTICAL)
                screenID = (double) currentArticle.getScrollPosition().getPixelOffset() / _folioViewUtils.getCurrentFolioDimensions(currentFolio).height;
            else
                screenID = (double) currentArticle.getScrollPosition().getPixelOffset() / _folioViewUtils.getCurrentFolioDimensions(currentFolio).width;
        }
        return (int) Math.round(screenID);
    }

    private void updateFolioInformation(Folio currentFolio) {
        if (_folioId == null || !_folioId.equals(currentFolio.getId())) {
            clearPreviousPosition();
            _folioId = currentFolio.getId();
            // Free folios are reported as FREE and every other folio as SINGLE.
            PurchaseType purchaseType = currentFolio.isFree() ? PurchaseType.FREE : PurchaseType.SINGLE;
            _trackerService.setFolio(_folioId, currentFolio.getFolioNumber(), purchaseType, currentFolio.getSupportedOrientations());
        }
    }

    public void updateAnalyticsArticleInformation(Article currentArticle, ArticleDescriptor currentArticleDescriptor, Folio currentFolio) {
        if (currentFolio == null) {
            currentFolio = currentArticle.getFolio();
        }
        updateFolioInformation(currentFolio);
        int stackPosition = currentArticle.getIndex();
        int focusIndex = currentFolio.getScrollPosition().getFocusIndex();

        // Updates from articles other than the focused one are ignored, so only the visible
        // article is tracked.
        if (stackPosition == focusIndex) {
            int screenId = getCurrentScreenID(currentArticle, currentArticleDescriptor, currentFolio);
            if (_previousStackIndex != stackPosition) {
                _trackerService.setArticleInformation(currentArticle.getTitle(), currentArticle.isAdvertisement(),
                        stackPosition, _folioViewUtils.getCurrentArticleLayoutPolicy(currentArticle,currentArticleDescriptor));
            }
            // The indexes are recorded only after sending, so a repeated call for the same screen
            // is not tracked twice.
            if (_previousStackIndex != stackPosition || _previousScreenIndex != screenId) {
                _trackerService.trackFolioContentView(screenId);
                _previousStackIndex = stackPosition;
                _previousScreenIndex = screenId;
            }
        }
    }

    public void notifyOfRemovingFolio() {
        if (!_trackerService.isFolioActivityRecreatedDueToChangingConfiguration()) {
            clearPreviousPosition();
            _folioId = null;
        }
    }
}
