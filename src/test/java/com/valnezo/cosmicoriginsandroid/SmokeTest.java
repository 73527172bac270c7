package com.valnezo.cosmicoriginsandroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        LibraryActivity a = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Thread.sleep(3000);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        System.out.println("TITLE " + a.getTitle());
    }
}
