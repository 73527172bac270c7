package com.valnezo.cosmicoriginsandroid;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.valnezo.cosmicoriginsandroid.folioview.FolioActivity;
import com.valnezo.cosmicoriginsandroid.folioview.controller.NavigationController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp-mdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class OverlayTest {
    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    static void dump(View v, String indent) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        String extra = "";
        if (v instanceof com.valnezo.cosmicoriginsandroid.content.IContent) {
            com.valnezo.cosmicoriginsandroid.content.delegates.IContentLifecycle l = ((com.valnezo.cosmicoriginsandroid.content.IContent) v).getLifecycleDelegate();
            extra = " state=" + l.getLifecycleState() + " ready=" + l.isReadyToDisplay();
        }
        if (v instanceof com.valnezo.cosmicoriginsandroid.content.AbstractBitmapView) {
            try {
                java.lang.reflect.Field f = com.valnezo.cosmicoriginsandroid.content.AbstractBitmapView.class.getDeclaredField("_canvasBitmap"); f.setAccessible(true);
                java.lang.reflect.Field g = com.valnezo.cosmicoriginsandroid.content.AbstractBitmapView.class.getDeclaredField("_postedBitmap"); g.setAccessible(true);
                extra += " canvas=" + f.get(v) + " posted=" + g.get(v);
            } catch (Exception e) { throw new RuntimeException(e); }
        }
        System.out.println(extra + indent + v.getClass().getName() + " vis=" + v.getVisibility() + " a=" + v.getAlpha() + " " + loc[0] + "," + loc[1] + " " + v.getWidth() + "x" + v.getHeight() + " " + v.getContentDescription());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    static void idle(int ms) throws Exception {
        for (int i = 0; i < ms / 20; i++) { ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS); Thread.sleep(20); }
    }

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), FolioActivity.class);
        intent.putExtra(FolioActivity.ARG_FOLIO_DIR, new File("stubs/content/issue-01").getAbsolutePath());
        ActivityController<FolioActivity> c = Robolectric.buildActivity(FolioActivity.class, intent).setup();
        idle(1000);
        AppHarness.get(NavigationController.class).handleNavToUri(Uri.parse("navto://first-light"));
        idle(2000);
        View root = c.get().getWindow().getDecorView();
        dump(root, "");
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("/tmp/t1112/ov.png")) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
    }
}
