/*
 * Holds the one playable content with the media focus. Handing the focus on pauses and releases
 * the old holder, and an activity pause empties the focus. Both methods are synchronized, so a
 * focus change and an activity pause cannot interleave on the shared field.
 */
package com.valnezo.cosmicoriginsandroid.content;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps at most one playable content holding the media focus, so only one player runs at a time.
 */
@Singleton
public class MediaPlaybackManager
{
    private IPlayableContent _focusContent = null;

    @Inject
    public MediaPlaybackManager()
    {
    }

    /**
     * A content taking the focus pauses and releases the one that held it. Passing null drops the
     * focus and only releases the content that held it: its caller has already paused it and
     * hands playback elsewhere (for example to the full screen player), so its play state is kept
     * for the player taking over, while its own player goes away.
     */
    public synchronized void setFocusContent(IPlayableContent content)
    {
        IPlayableContent previous = _focusContent;
        _focusContent = content;

        // Setting the same content again does nothing, so a content never pauses or releases
        // itself.
        if (previous != null && previous != content)
        {
            if (content != null)
            {
                previous.getPlayDelegate().pause();
            }
            previous.getPlayDelegate().release();
        }
    }

    /**
     * The activity showing the content is going away: the focused content is paused, its player
     * released, and the focus dropped.
     */
    public synchronized void onActivityPause()
    {
        if (_focusContent != null)
        {
            // Pause comes before release, in the same order as in setFocusContent.
            _focusContent.getPlayDelegate().pause();
            _focusContent.getPlayDelegate().release();
            _focusContent = null;
        }
    }
}
