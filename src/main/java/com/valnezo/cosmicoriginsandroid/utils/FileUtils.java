package com.valnezo.cosmicoriginsandroid.utils;

import android.os.StatFs;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileUtils
{
    /**
     * NFD is tried before NFC, and the first form that names an existing path wins.
     */
    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = new Normalizer.Form[] { Normalizer.Form.NFD, Normalizer.Form.NFC };

    @Inject
    public FileUtils()
    {
    }

    /**
     * Recursively deletes a file or directory using some filter.
     * @param deleteFile The file to be deleted.
     * @param deleteFilter The filter for choosing whether a file should be deleted.
     * @return Whether the operation was a full success (that is, every filter-matched file was deleted).
     */
    public boolean recursiveDelete(final File deleteFile, final FileFilter deleteFilter)
    {
        if (deleteFile == null)
        {
            throw new NullPointerException();
        }

        boolean success = true;

        // delete sub-files (if any) of the specified file
        if (deleteFile.isDirectory())
        {
            File[] childFiles = deleteFile.listFiles();
            // listFiles returns null on an I/O error. The children are then skipped and the
            // directory's own delete() is left to fail if it is not empty.
            if (childFiles != null)
            {
                for (final File childFile : childFiles)
                {
                    // The recursive call comes first so every child is attempted even after an
                    // earlier failure. With && short-circuiting the other way round, the remaining
                    // children would be skipped.
                    success = recursiveDelete(childFile, deleteFilter) && success;
                }
            }
        }

        // if any file could not be deleted, terminate without deleting this file
        if (success)
        {
            // A null filter deletes everything. A child rejected by the filter still counts as
            // success, but because it remains, a matched parent's delete() fails and returns
            // false.
            if (deleteFilter == null || deleteFilter.accept(deleteFile))
            {
                success = deleteFile.delete();
            }
        }

        return success;
    }

    public File createTempFile(String fileName, String extension, File folder) throws IOException
    {
        return File.createTempFile(fileName, extension, folder);
    }

    public File createFile(String filePath)
    {
        return new File(filePath);
    }

    public File appendPathToFile(File parent, String pathToAppend)
    {
       // No separator check is done. Example: "/a/b" and "c" give "/a/b/c".
       return createFile(parent.getAbsolutePath() + File.separatorChar + pathToAppend);
    }

    public StatFs createStatFs(String path)
    {
        return new StatFs(path);
    }

    public boolean pathExists(String path)
    {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Normalizes the filePath if necessary for Android's file system unicode implementation. If
     * the filePath exists in the file system, then this method will not normalize the unicode of
     * the path.
     *
     * This can handle problems that arise when the file system normalizes unicode differently than
     * the OS that the file was created on, i.e. for unicode fonts on filePath's.
     *
     * @param filePath the path to normalize if necessary with unicode
     * @return a normalized version of the filePath which will map to the same filePath as has been
     * downloaded to the file system, or the original filePath string if the filePath has downloaded
     * as normalized, and therefore the OS normalized and saved the filePath in the same manner that
     * it could be expected to open.
     */
    public String normalizeUnicodeInFilePath(final String filePath)
    {
        String resultPath = filePath;
        // A path that already exists is returned as given.
        if (!pathExists(filePath))
        {
            // try to open the filePath with each different unicode normalization method if the path could not be found using the filePath as given
            for (final Normalizer.Form form : UNICODE_NORMALIZATION_FORMS)
            {
                // A form the path is already in is skipped, because normalizing would give back
                // the same string.
                if (!Normalizer.isNormalized(filePath, form))
                {
                    String normalizedPath = Normalizer.normalize(filePath, form);
                    if (pathExists(normalizedPath))
                    {
                        resultPath = normalizedPath;
                        break;
                    }
                }
            }
        }
        return resultPath;
    }
}
