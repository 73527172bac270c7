/*
 * Builds a cache key from a folio, an orientation and a requested width, and fixes the derived
 * height and the preview version when it is made, so its equality and hash do not change later as
 * long as the folio's own equality stays the same. Both caches use it as their key.
 */
package com.valnezo.cosmicoriginsandroid.library.preview;

import com.valnezo.cosmicoriginsandroid.foliomodel.Dimension;
import com.valnezo.cosmicoriginsandroid.foliomodel.TargetDimension;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.Orientation;

/**
 * Names one preview image: a folio's preview in one orientation, scaled to a width. The height
 * follows from the folio's target dimensions (e.g. width 300 of a 768x1024 folio in portrait gives
 * 400); it is 0 when the folio has none, and the image's own aspect ratio decides it then.
 * The folio's preview version for the orientation is taken when the descriptor is made, so a newer
 * preview on the server gives a different descriptor. Descriptors are equal when folio, orientation,
 * dimensions and version are, so they serve as cache keys.
 */
public class PreviewDescriptor
{
    public final Folio folio;
    public final Orientation orientation;
    public final Dimension dimensions;
    /**
     * The server's preview version for the orientation; a cached image of another version is stale.
     */
    final int version;

    public PreviewDescriptor(Folio folio, Orientation orientation, int width)
    {
        this.folio = folio;
        this.orientation = orientation;
        int height = 0;
        TargetDimension target = folio.getTargetDimensions();
        if (target != null)
        {
            // The ratio is the long side over the short side; portrait multiplies the width by it
            // and landscape divides, so width 400 of a 768x1024 folio in landscape gives 300.
            float ratio = (float) target.wideDimension / target.narrowDimension;
            height = orientation == Orientation.PORTRAIT ? Math.round(width * ratio) : Math.round(width / ratio);
        }
        this.dimensions = new Dimension(width, height);
        // Read from the folio once; a later version change on the folio does not change this
        // descriptor, but a descriptor made afterwards gets the new version.
        this.version = orientation == Orientation.PORTRAIT ? folio.getPortraitPreviewVersion() : folio
                .getLandscapePreviewVersion();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof PreviewDescriptor))
        {
            return false;
        }
        PreviewDescriptor other = (PreviewDescriptor) o;
        // Must stay in step with hashCode: every field compared here is also mixed in there.
        return folio.equals(other.folio) && orientation == other.orientation && dimensions.equals(other.dimensions)
                && version == other.version;
    }

    @Override
    public int hashCode()
    {
        int result = folio.hashCode();
        // A null orientation hashes to 0, and the constructor then took the landscape branch for
        // height and version.
        result = 31 * result + (orientation == null ? 0 : orientation.hashCode());
        result = 31 * result + dimensions.hashCode();
        return 31 * result + version;
    }

    @Override
    public String toString()
    {
        // This is the text the disk cache logs, ending with v and the version number.
        return folio.getId() + "/" + orientation + "/" + dimensions + "/v" + version;
    }
}
