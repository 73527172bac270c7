/*
 * A pair of calls marking when content actually appears on the screen and when it leaves.
 */
package com.valnezo.cosmicoriginsandroid.content;

/**
 * Content told when it comes onto the screen itself (not just into the loading windows) and
 * when it leaves it again.
 */
public interface OnImmediateScreenChangeListener
{
    void onImmediateScreenEnter();

    void onImmediateScreenExit();
}
