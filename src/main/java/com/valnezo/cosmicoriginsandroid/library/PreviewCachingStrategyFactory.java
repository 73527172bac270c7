/*
 * Builds a PreviewCachingStrategy for a given grid, passing it the injected preview provider; as a
 * singleton, every strategy it creates shares that provider.
 */
package com.valnezo.cosmicoriginsandroid.library;

import com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreviewCachingStrategyFactory {

    @Inject
    FolioPreviewProvider _folioPreviewProvider;

    @Inject
    public PreviewCachingStrategyFactory() {
    }

    public PreviewCachingStrategy create(CoverGridView view) {
        return new PreviewCachingStrategy(view, _folioPreviewProvider);
    }
}
