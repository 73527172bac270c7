/*
 * Renames an extracted part manifest to the exact file name the parsers open, using the injected
 * FileUtils to build the paths under the part root.
 */
package com.valnezo.cosmicoriginsandroid.folioview.cache;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Prepares the files of a freshly extracted part so the article views can read them from the
 * cache directory.
 */
@Singleton
public class ArticleCacheUtilities
{
    @Inject
    FileUtils _fileUtils;

    @Inject
    public ArticleCacheUtilities()
    {
    }

    /**
     * The part archive's manifest entry is matched without regard to case, while the parsers open
     * exactly "Folio.xml" under the part root. A manifest extracted under another spelling (for
     * example "folio.xml") is therefore moved to root/Folio.xml, replacing any older copy there.
     * The move goes through a temporary name, so it also works where the file system ignores
     * case and both names are one file.
     *
     * @param manifestFile the manifest as written by the extraction
     * @param root the root directory of the part
     * @throws IOException when the manifest cannot be moved into place
     */
    public void postProcessManifestFile(File manifestFile, File root) throws IOException
    {
        // Only the file name is compared, with case: a manifest already named exactly
        // Folio.DEFAULT_MANIFEST is left where it is, even if it does not sit directly in root.
        if (!manifestFile.getName().equals(Folio.DEFAULT_MANIFEST))
        {
            final File target = _fileUtils.appendPathToFile(root, Folio.DEFAULT_MANIFEST);
            final File temp = _fileUtils.appendPathToFile(root, Folio.DEFAULT_MANIFEST + ".tmp");

            DpsLog.d(DpsLogCategory.DOWNLOAD, "Moving manifest %s to %s", manifestFile, target);
            // Removes any temp file left by an earlier failed move, so the first rename has a free
            // name.
            temp.delete();
            if (!manifestFile.renameTo(temp))
            {
                throw new IOException("Unable to move manifest " + manifestFile + " to " + temp);
            }
            // Target is deleted only once the manifest sits at the temp name. On a
            // case-insensitive file system target and manifestFile are one file, and deleting
            // first would destroy the manifest.
            target.delete();
            if (!temp.renameTo(target))
            {
                // When this rename fails, the manifest stays at the temp name when the exception
                // is thrown.
                throw new IOException("Unable to move manifest " + temp + " to " + target);
            }
        }
    }
}
