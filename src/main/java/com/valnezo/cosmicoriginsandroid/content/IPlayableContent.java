/*
 * Content whose play state is reached through a separate IPlayable delegate.
 */
package com.valnezo.cosmicoriginsandroid.content;

import com.valnezo.cosmicoriginsandroid.content.delegates.IPlayable;

/**
 * Content that can be played, paused and reset, such as a video overlay.
 */
public interface IPlayableContent extends IContent
{
    IPlayable getPlayDelegate();
}
