/*
 * Builds what FolioPreviewProvider needs: a memory cache, a disk cache in an app-private
 * directory, a remote preview provider and, on request, prefetchers. Constructor-injected services
 * are held in final fields and passed on to the objects it builds. The database helper arrives by
 * field injection after construction.
 */
package com.valnezo.cosmicoriginsandroid.library.preview;

import android.content.Context;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.distribution.DistributionService;
import com.valnezo.cosmicoriginsandroid.image.BitmapFactory;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.Orientation;
import com.valnezo.cosmicoriginsandroid.persistence.ApplicationOpenHelper;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.FileUtils;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.factories.StreamFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates objects used exclusively by {@link FolioPreviewProvider}.
 */
@Singleton
public class FolioPreviewProviderDependencyFactory
{
    /**
     * The name given to Context.getDir below; Android stores such a directory as app_ followed by
     * this name in the app's data folder.
     */
    private static final String DISK_CACHE_DIRECTORY_NAME = "FolioPreviewProviderCache";

    private final SignalFactory _signalFactory;
    private final BackgroundExecutor _executor;
    private final FileUtils _fileUtils;
    private final BitmapFactory _bitmapFactory;
    private final StreamFactory _streamFactory;
    private final DistributionService _distributionService;

    /**
     * Set after the constructor returns, so it is null inside the constructor, and createDiskCache
     * reads it.
     */
    @Inject
    ApplicationOpenHelper _helper;

    @Inject
    public FolioPreviewProviderDependencyFactory(SignalFactory signalFactory, BackgroundExecutor executor,
            FileUtils fileUtils, BitmapFactory bitmapFactory, StreamFactory streamFactory,
            DistributionService distributionService)
    {
        _signalFactory = signalFactory;
        _executor = executor;
        _fileUtils = fileUtils;
        _bitmapFactory = bitmapFactory;
        _streamFactory = streamFactory;
        _distributionService = distributionService;
    }

    private static File getCacheDirectory()
    {
        // getDir creates the directory if it does not exist, and MODE_PRIVATE keeps it private to
        // this app.
        return MainApplication.getAppContext().getDir(DISK_CACHE_DIRECTORY_NAME, Context.MODE_PRIVATE);
    }

    public PreviewCache createDiskCache()
    {
        // Each call builds a new disk cache and record manager over the same directory;
        // FolioPreviewProvider calls this once in its constructor.
        return new DiskPreviewCache(getCacheDirectory(), new DiskPreviewCache.RecordManager(_helper), _fileUtils,
                _streamFactory, _bitmapFactory, _executor);
    }

    public PreviewCache createMemoryCache()
    {
        return new MemoryPreviewCache();
    }

    public PreviewProvider createRemotePreviewProvider()
    {
        return new RemotePreviewProvider(_distributionService, _bitmapFactory);
    }

    public PreviewPrefetcher createPreviewPrefetcher(PreviewCache providerToCache, FolioPreviewProvider previewProvider,
            PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator, int portraitWidth, int landscapeWidth,
            List<Folio> folios, Orientation highPriorityOrientation)
    {
        // Returns a new prefetcher on each call; FolioPreviewProvider cancels the old one and
        // calls start on the result.
        return new PreviewPrefetcher(providerToCache, previewProvider, priorityGenerator, portraitWidth, landscapeWidth,
                folios, highPriorityOrientation, _signalFactory, _executor);
    }
}
