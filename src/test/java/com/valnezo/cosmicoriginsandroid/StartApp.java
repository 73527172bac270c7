/*
 * Drives one full start of the library screen under Robolectric and only reports what it sees,
 * asserting nothing. start waits in two stages through AppHarness.waitFor: first for the
 * LibraryUpdate the activity starts, which a handler on the model's changed signal catches, then
 * for the covers to swap the placeholder for previews. covers and showsPreview count the previews
 * for that wait and also feed the printout. The boolean that waitFor returns is ignored, so after
 * a timeout the run still goes on and reports whatever state it reached.
 */
package com.valnezo.cosmicoriginsandroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnezo.cosmicoriginsandroid.library.CoverGridView;
import com.valnezo.cosmicoriginsandroid.library.CoverGroup;
import com.valnezo.cosmicoriginsandroid.library.CoverView;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.library.operation.LibraryUpdate;
import com.valnezo.cosmicoriginsandroid.model.PropertyChange;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Starts the app the way a user does: the stand-in servers, then MainApplication and LibraryActivity. Once the
 * library update has ended and the covers have their previews, it prints what the screen shows and writes a
 * screenshot to target/library.png. Not a test (its name does not end in Test): run it with
 * {@code mvn -B -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-mdpi")
public class StartApp {

    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    @Test
    public void start() throws Exception {
        AppHarness.loadNativeGraphics();
        startServer();
        // The update the activity starts in onStart, caught as it becomes the model's current operation.
        final LibraryModel model = AppHarness.get(LibraryModel.class);
        final AtomicReference<Operation<?>> update = new AtomicReference<Operation<?>>();
        // Registered before the activity is built, so the update started during setup() is already
        // watched; each dispatch checks which operation is current at that moment.
        model.getChangedSignal().add(new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
            @Override
            public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
                Operation<?> operation = model.getCurrentStateChangingOperation();
                if (operation instanceof LibraryUpdate) {
                    // compareAndSet against null keeps the first LibraryUpdate seen; later
                    // dispatches never replace it.
                    update.compareAndSet(null, operation);
                }
            }
        });
        final LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // False while no update has been caught, so the wait cannot end before the
                // activity has started one.
                return update.get() != null && update.get().isDone();
            }
        }, 30);
        // Prints not started when no LibraryUpdate ever became the current operation, for example
        // when the 30-second wait ran out first.
        System.out.println("Library update: " + (update.get() == null ? "not started" : update.get().getState()));

        // Previews arrive after the covers are laid out: wait until every folio the server has one for shows it.
        final CoverGridView grid = (CoverGridView) activity.findViewById(R.id.gridview);
        // Drawables loaded from the same resource share one ConstantState, so comparing identities
        // tells the placeholder apart from a preview bitmap.
        final Drawable.ConstantState placeholder = activity.getDrawable(R.drawable.ic_cover_placeholder).getConstantState();
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int expected = 0;
                for (com.valnezo.cosmicoriginsandroid.model.Folio folio : model.getFolios().values()) {
                    // A folio counts as having a server preview when its portrait preview version
                    // is above zero; with three folios of versions 2, 1 and 0, expected is 2.
                    expected += folio.getPortraitPreviewVersion() > 0 ? 1 : 0;
                }
                int shown = 0;
                for (CoverView cover : covers(grid)) {
                    shown += showsPreview(cover, placeholder) ? 1 : 0;
                }
                // expected > 0 stops an empty or not yet loaded library from passing at once with
                // 0 == 0; otherwise the wait ends only when exactly that many visible covers show
                // a preview.
                return expected > 0 && shown == expected;
            }
        }, 30);

        System.out.println("Title: " + activity.getTitle());
        for (CoverView cover : covers(grid)) {
            Button action = (Button) cover.findViewById(R.id.cover_button);
            System.out.println("Cover: " + ((TextView) cover.findViewById(R.id.cover_title)).getText()
                    + " | image: " + (showsPreview(cover, placeholder) ? "preview" : "placeholder")
                    + " | action: " + (action.getVisibility() == View.VISIBLE ? action.getText() : "none"));
        }

        View root = activity.getWindow().getDecorView();
        // The shot takes the decor view's laid-out size; at mdpi one dp is one pixel, so the
        // 360dp-wide configuration gives a shot 360 pixels wide.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/library.png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value 100 has no effect; the close in finally still
            // runs when compress throws.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Screenshot: " + file.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /** The stand-in servers; while another test run holds their port, waits up to 30 s for it. */
    private static void startServer() throws Exception {
        // Each BindException sleeps one second and retries; the failure with attempt at 30, the
        // 31st try, is rethrown, so the wait lasts about 30 seconds.
        for (int attempt = 0; ; attempt++) {
            try {
                AppHarness.server();
                return;
            } catch (java.net.BindException e) {
                if (attempt == 30) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /** The covers on screen that show a folio, row by row. */
    private static List<CoverView> covers(CoverGridView grid) {
        List<CoverView> covers = new ArrayList<CoverView>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof CoverGroup) {
                CoverGroup row = (CoverGroup) grid.getChildAt(i);
                for (int c = 0; c < row.getNumColumns(); c++) {
                    // A row holds getNumColumns cover views; only the visible ones are taken as
                    // covers that show a folio.
                    if (row.getCoverView(c).getVisibility() == View.VISIBLE) {
                        covers.add(row.getCoverView(c));
                    }
                }
            }
        }
        return covers;
    }

    private static boolean showsPreview(CoverView cover, Drawable.ConstantState placeholder) {
        Drawable image = ((ImageView) cover.findViewById(R.id.cover_image)).getDrawable();
        // A cover with no drawable counts as showing no preview; any drawable whose state is not
        // the placeholder's counts as a preview.
        return image != null && image.getConstantState() != placeholder;
    }
}
