/*
 * Three states and four calls. ContentPlayDelegate supplies the plain state changes, and
 * subclasses add the media work.
 */
package com.valnezo.cosmicoriginsandroid.content.delegates;

/**
 * Play control of a piece of content (a video, a slideshow). Each call returns whether it changed
 * the play state, so a caller only does its own work for a real change.
 */
public interface IPlayable
{
    /**
     * STOPPED is the state at the start and after a reset.
     */
    enum PlayState
    {
        STOPPED, PLAYING, PAUSED
    }

    boolean play();

    boolean pause();

    /**
     * Returns to the start, as if never played.
     */
    boolean reset();

    /**
     * Frees the resources held for playing (for example the media player); playing stops.
     */
    void release();
}
