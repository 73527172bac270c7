/*
 * A synchronized state machine over STOPPED, PLAYING and PAUSED. play moves from either other
 * state to PLAYING; pause moves only from PLAYING. reset moves from either other state to STOPPED,
 * and release turns PLAYING into PAUSED without returning anything.
 */
package com.valnezo.cosmicoriginsandroid.content.delegates;

/**
 * Keeps the play state of one piece of content. Subclasses override the calls to do the content's
 * own work, calling super first to learn whether the state changed.
 */
public class ContentPlayDelegate implements IPlayable
{
    private PlayState _playState = PlayState.STOPPED;

    /**
     * False when already playing.
     */
    @Override
    public synchronized boolean play()
    {
        if (_playState == PlayState.PLAYING)
        {
            return false;
        }
        _playState = PlayState.PLAYING;
        return true;
    }

    /**
     * Only a playing content pauses.
     */
    @Override
    public synchronized boolean pause()
    {
        if (_playState != PlayState.PLAYING)
        {
            // Pausing a STOPPED or already PAUSED content returns false and changes nothing.
            return false;
        }
        _playState = PlayState.PAUSED;
        return true;
    }

    /**
     * False when already stopped.
     */
    @Override
    public synchronized boolean reset()
    {
        if (_playState == PlayState.STOPPED)
        {
            // A PAUSED content resets too, and returns true.
            return false;
        }
        _playState = PlayState.STOPPED;
        return true;
    }

    /**
     * A playing content counts as paused once its resources are gone.
     */
    @Override
    public synchronized void release()
    {
        // Any other state is left as it is.
        if (_playState == PlayState.PLAYING)
        {
            _playState = PlayState.PAUSED;
        }
    }

    public synchronized PlayState getPlayState()
    {
        return _playState;
    }
}
