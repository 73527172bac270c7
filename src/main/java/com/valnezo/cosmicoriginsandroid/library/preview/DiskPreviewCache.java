/*
 * Stores preview bitmaps on disk and answers later lookups from there. A lookup goes through
 * findRecord, which queries the rows for the folio and orientation and picks one with the same
 * size and version whose file still exists; getPreview then decodes that file. cachePreview writes
 * a new JPEG under a temp name in the directory, deletes every older row and file of that folio
 * and orientation, and saves the new row. Changes to rows and files happen under the lock of the
 * cache instance, and a background sweep started by the constructor removes rows and files that no
 * longer pair up.
 */
package com.valnezo.cosmicoriginsandroid.library.preview;

import android.graphics.Bitmap;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.image.BitmapFactory;
import com.valnezo.cosmicoriginsandroid.image.RefCountedBitmap;
import com.valnezo.cosmicoriginsandroid.model.Orientation;
import com.valnezo.cosmicoriginsandroid.persistence.ApplicationOpenHelper;
import com.valnezo.cosmicoriginsandroid.utils.FileUtils;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps previews as JPEG files in one directory, with a {@link FolioPreviewRecord} row per file that
 * names the folio, orientation, size and preview version it holds. The rows outlive the process, so
 * after a restart previews are read from here without asking the server. A folio keeps one image
 * per orientation: caching another size or version replaces the older one.
 */
public class DiskPreviewCache implements PreviewCache
{
    /**
     * Quality passed to Bitmap.compress on its 0 to 100 scale; lower values give smaller files
     * with more loss.
     */
    private static final int JPEG_QUALITY = 90;

    /**
     * Must hold only preview files, because removeOrphans deletes anything in it that no row
     * names.
     */
    private final File _directory;
    private final RecordManager _recordManager;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final BitmapFactory _bitmapFactory;

    public DiskPreviewCache(File directory, RecordManager recordManager, FileUtils fileUtils,
            StreamFactory streamFactory, BitmapFactory bitmapFactory, BackgroundExecutor executor)
    {
        _directory = directory;
        _recordManager = recordManager;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _bitmapFactory = bitmapFactory;

        // The orphan sweep runs on the executor, not the calling thread; lookups and writes made
        // while it runs wait for it, since they take the same lock.
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                removeOrphans();
            }
        });
    }

    /**
     * Returns a bitmap decoded from the matching file, or null when no row matches or the file
     * cannot be decoded.
     */
    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor)
    {
        FolioPreviewRecord record = findRecord(descriptor);
        if (record == null)
        {
            return null;
        }
        RefCountedBitmap bitmap = _bitmapFactory.decodeFile(record.cachedImageFile.getAbsolutePath());
        if (bitmap == null)
        {
            // The file is gone or broken: forget it, so the preview is fetched again.
            DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, "[Disk Cache] [%s] Unreadable file %s, dropping it.", descriptor,
                    record.cachedImageFile);
            remove(record);
        }
        // A file that cannot be decoded also gives null, so callers see a miss rather than an
        // error.
        return bitmap;
    }

    @Override
    public boolean hasPreview(PreviewDescriptor descriptor)
    {
        // Checks only the row and that its file exists; a file that exists but cannot be decoded
        // still answers true until getPreview drops it.
        return findRecord(descriptor) != null;
    }

    /**
     * Holds the lock for the whole write, so two calls for the same folio and orientation cannot
     * both pass the already-cached check and leave two rows. I/O and database failures are logged
     * and swallowed, so the caller is not told when the preview was not stored.
     */
    @Override
    public synchronized void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor)
    {
        try
        {
            // Fetched once and used both for the already-cached check and for removing the older
            // rows below.
            List<FolioPreviewRecord> records = _recordManager.getRecords(descriptor.folio.getId(),
                    descriptor.orientation);
            for (FolioPreviewRecord record : records)
            {
                if (matches(record, descriptor) && record.cachedImageFile != null && record.cachedImageFile.exists())
                {
                    // Already cached. A row whose file is gone is replaced below.
                    return;
                }
            }

            // A temp file gives each write a unique name in the directory, so a new image never
            // overwrites a file that a row still names.
            File file = _fileUtils.createTempFile("preview", ".jpg", _directory);
            OutputStream out = _streamFactory.createFileOutputStream(file, false);
            try
            {
                bitmap.getBitmap().compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            }
            finally
            {
                // If closing throws, the IOException skips saving the row, and the file that no
                // row names is deleted by the orphan sweep at the next construction.
                out.close();
            }

            // Width and height come from the descriptor, not from the bitmap, so lookups match on
            // the requested size; the height is 0 when the folio has no target dimensions.
            FolioPreviewRecord record = new FolioPreviewRecord();
            record.folioId = descriptor.folio.getId();
            record.orientation = descriptor.orientation;
            record.width = descriptor.dimensions.width;
            record.height = descriptor.dimensions.height;
            record.version = descriptor.version;
            record.cachedImageFile = file;
            // The older images of this folio and orientation go first, since a row of the same size
            // would clash with the new one.
            for (FolioPreviewRecord old : records)
            {
                remove(old);
            }
            // If this save fails after the old rows are gone, the folio has no cached preview in
            // this orientation, and the new file waits for the next orphan sweep.
            _recordManager.save(record);
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Disk Cache] [%s] Cached in %s.", descriptor, file);
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Cache] [%s] Unable to write preview.", descriptor);
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "[Disk Cache] [%s] Unable to record preview.", descriptor);
        }
    }

    /**
     * The record holding this exact preview, if its file is still there.
     */
    private synchronized FolioPreviewRecord findRecord(PreviewDescriptor descriptor)
    {
        try
        {
            // Rows that match but have lost their file are skipped, not deleted; cachePreview or
            // the orphan sweep removes them.
            for (FolioPreviewRecord record : _recordManager.getRecords(descriptor.folio.getId(), descriptor.orientation))
            {
                if (matches(record, descriptor) && record.cachedImageFile != null && record.cachedImageFile.exists())
                {
                    return record;
                }
            }
        }
        catch (SQLException e)
        {
            // A database failure is treated as a miss, so the lookup reports no preview.
            DpsLog.e(DpsLogCategory.DATABASE, e, "[Disk Cache] [%s] Unable to read preview records.", descriptor);
        }
        return null;
    }

    /**
     * Folio and orientation are already filtered by the query, so only size and version are
     * compared; for example, a 300x400 row of version 2 fails for a 300x400 descriptor of version
     * 3.
     */
    private static boolean matches(FolioPreviewRecord record, PreviewDescriptor descriptor)
    {
        return record.width == descriptor.dimensions.width && record.height == descriptor.dimensions.height
                && record.version == descriptor.version;
    }

    /**
     * Deletes the file first, without checking the result, and then the row; if the row delete
     * fails, the row stays without its file, and findRecord skips it until the orphan sweep drops
     * it.
     */
    private synchronized void remove(FolioPreviewRecord record)
    {
        if (record.cachedImageFile != null)
        {
            record.cachedImageFile.delete();
        }
        try
        {
            _recordManager.delete(record);
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to delete preview record for %s.", record.folioId);
        }
    }

    /**
     * Drops rows whose file is gone and files no row names, e.g. left by a crash between writing the
     * file and its row.
     */
    private synchronized void removeOrphans()
    {
        try
        {
            // Both sides use absolute files, so a recorded path and a listed path for the same
            // file compare equal however the directory was given.
            Set<File> recorded = new HashSet<File>();
            for (FolioPreviewRecord record : _recordManager.getAllRecords())
            {
                if (record.cachedImageFile == null || !record.cachedImageFile.exists())
                {
                    remove(record);
                }
                else
                {
                    recorded.add(record.cachedImageFile.getAbsoluteFile());
                }
            }
            // listFiles returns null when the directory is missing or cannot be read, and then
            // only the rows are cleaned.
            File[] files = _directory.listFiles();
            if (files != null)
            {
                for (File file : files)
                {
                    if (!recorded.contains(file.getAbsoluteFile()))
                    {
                        // Any entry in the directory that no row names is deleted, a subdirectory
                        // included.
                        _fileUtils.recursiveDelete(file, null);
                    }
                }
            }
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to clean up the preview cache.");
        }
    }

    /**
     * Reads and writes the {@link FolioPreviewRecord} rows through the application's database helper.
     */
    public static class RecordManager
    {
        private final ApplicationOpenHelper _helper;

        public RecordManager(ApplicationOpenHelper helper)
        {
            _helper = helper;
        }

        private Dao<FolioPreviewRecord, Integer> getDao() throws SQLException
        {
            return _helper.getDao(FolioPreviewRecord.class);
        }

        /**
         * Every record of one folio in one orientation.
         */
        List<FolioPreviewRecord> getRecords(String folioId, Orientation orientation) throws SQLException
        {
            // SelectArg binds the folio id and orientation as query parameters instead of writing
            // them into the SQL text.
            return getDao().queryBuilder().where()
                    .eq(FolioPreviewRecord.FOLIO_ID_COLUMN_NAME, new SelectArg(folioId)).and()
                    .eq(FolioPreviewRecord.ORIENTATION_COLUMN_NAME, new SelectArg(orientation)).query();
        }

        /**
         * Loads every row at once; only the orphan sweep calls it.
         */
        List<FolioPreviewRecord> getAllRecords() throws SQLException
        {
            return getDao().queryForAll();
        }

        void save(FolioPreviewRecord record) throws SQLException
        {
            // create always inserts a new row; records are never updated in place, so replacing
            // one means a delete followed by a create.
            getDao().create(record);
        }

        void delete(FolioPreviewRecord record) throws SQLException
        {
            getDao().delete(record);
        }
    }
}
