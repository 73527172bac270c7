/*
 * Runs FolioActivity under Robolectric with native graphics on folios that come either from the
 * library after a download or straight from a folder named by the ARG_FOLIO_DIR extra. open()
 * builds the activity, and settle() polls until every article manifest is loaded and every
 * ArticleView shown holds a ScrollView2D. Touches are sent as MotionEvents made by
 * AppHarness.event and swipe, with the main looper advanced between steps. Each outcome is read by
 * drawing the decor view into a bitmap and sampling pixels. The scroll positions of the folio and
 * its articles, taken from FolioViewModel's current folio, are checked as well. Every test loads
 * native graphics first, and AppHarness.reset runs after it.
 */
package com.valnezo.cosmicoriginsandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.valnezo.cosmicoriginsandroid.folioview.FolioActivity;
import com.valnezo.cosmicoriginsandroid.folioview.controller.HudViewController;
import com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel;
import com.valnezo.cosmicoriginsandroid.folioview.toc.TocActivity;
import com.valnezo.cosmicoriginsandroid.folioview.view.ArticleView;
import com.valnezo.cosmicoriginsandroid.folioview.view.ScrollView2D;
import com.valnezo.cosmicoriginsandroid.library.FolioOpenController;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.FolioFactory;
import com.valnezo.cosmicoriginsandroid.model.operation.FolioParse;
import com.valnezo.cosmicoriginsandroid.model.vo.ArticleDescriptor;
import com.valnezo.cosmicoriginsandroid.model.vo.FolioDescriptor;
import com.valnezo.cosmicoriginsandroid.model.ScrollPosition;
import com.valnezo.cosmicoriginsandroid.signal.collection.SignalingList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static com.valnezo.cosmicoriginsandroid.AppHarness.event;
import static com.valnezo.cosmicoriginsandroid.AppHarness.swipe;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reading a folio: it opens on its first page, swipes go through the pages and articles as their layouts
 * say, a pinch zooms, a tap shows and hides the HUD, the table of contents jumps and the back button returns.
 * What the reader sees is checked on the drawn screen: each sample page has its own colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

    // Centre colours of the sample pages (portrait)
    private static final int WELCOME_1 = 0xFF1E3CA0;
    private static final int WELCOME_2 = 0xFF288CC8;
    private static final int FIRST_LIGHT_1 = 0xFF14143C;
    private static final int FIRST_LIGHT_2 = 0xFF3C1450;
    /**
     * Colour at (160, 40) of the first welcome page before any zoom; once zoomed, that pixel shows
     * WELCOME_1 instead.
     */
    private static final int WELCOME_1_BAND = 0xFF122460;

    /**
     * Made absolute so that Uri.fromFile gives the full path; the second-open test compares the
     * reader's extra with Uri.fromFile(ISSUE_02).
     */
    private static final File ISSUE_01 = new File("stubs/content/issue-01").getAbsoluteFile();
    private static final File ISSUE_02 = new File("stubs/content/issue-02").getAbsoluteFile();

    @Before
    public void loadNativeGraphics() {
        // Runs before every test, ahead of any activity that draws.
        AppHarness.loadNativeGraphics();
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    // ------------------------------------------------------------------------------------------------

    /**
     * The library downloads issue-01 and opens it: the first page of the first article shows. Swipes go
     * through the horizontal article's pages, on to the next article and down its vertical pages; the
     * position goes into the folio and its database row, and the folio opens there again.
     */
    @Test
    public void downloadedFolioOpensOnFirstPageSwipesAndKeepsThePosition() throws Exception {
        AppHarness.server();
        // Mounted storage, plus statistics registered for the external files and cache folders,
        // give the download a volume that reports free space.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(context.getExternalFilesDir(null), 100000, 100000, 100000);
        ShadowStatFs.registerStats(context.getCacheDir(), 100000, 100000, 100000);
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        LibraryModel model = AppHarness.get(LibraryModel.class);
        // Waits for both conditions: the folio is listed, and the start-up update has ended.
        assertTrue(AppHarness.waitFor(() -> model.getFolios().get("issue-01") != null && model.getCurrentStateChangingOperation() == null, 20));
        Folio folio = model.getFolios().get("issue-01");
        folio.download();
        // Installed alone is not enough; the download operation must also be released before the
        // folio is opened.
        assertTrue(AppHarness.waitFor(() -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, 30));

        // Robolectric only records the started activity, so the intent is taken from the library
        // and then built by open().
        AppHarness.get(FolioOpenController.class).openFolio(folio);
        Intent intent = shadowOf(library.get()).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<FolioActivity> reader = open(intent);
        FolioActivity activity = reader.get();
        assertSame(folio, current());
        assertEquals(WELCOME_1, centre(activity));

        // welcome is laid out horizontally: an upward swipe keeps its page, a leftward one turns it
        swipe(activity, 270, 400, 270, 150);
        assertEquals(WELCOME_1, centre(activity));
        swipe(activity, 270, 300, 70, 300);
        assertEquals(WELCOME_2, centre(activity));
        // The folio still focuses article 0, while that article's own focus moved to page 1.
        assertEquals(0, folio.getScrollPosition().getFocusIndex());
        assertEquals(1, folio.getArticles().get(0).getScrollPosition().getFocusIndex());

        // A leftward swipe on the last page of the horizontal article moves on to the next
        // article, so the folio's focus becomes 1.
        swipe(activity, 270, 300, 70, 300);
        assertEquals(FIRST_LIGHT_1, centre(activity));
        assertEquals(1, folio.getScrollPosition().getFocusIndex());

        // first-light is laid out vertically
        swipe(activity, 270, 400, 270, 150);
        assertEquals(FIRST_LIGHT_2, centre(activity));
        assertEquals(1, folio.getArticles().get(1).getScrollPosition().getFocusIndex());

        // Leaving the reader writes the position to the folio's row
        reader.pause();
        // Polled, because the write after pause can finish later; savedFocus returns -1 until the
        // row holds a position.
        assertTrue(AppHarness.waitFor(() -> savedFocus(folio) == 1, 10));
        reader.stop().destroy();

        // The same intent again: FIRST_LIGHT_2 shows that both the folio's focus (article 1) and
        // that article's focus (page 1) were restored.
        activity = open(intent).get();
        assertEquals(FIRST_LIGHT_2, centre(activity));
    }

    /** A folio folder shows the same; a swipe right from an article lands on the last page of the one before. */
    @Test
    public void folioFolderShowsTheSameAndSwipesBackToThePreviousArticlesLastPage() throws Exception {
        // The same path with no library involved: two leftward swipes and one upward swipe reach
        // the second page of first-light.
        FolioActivity activity = open(folderIntent(ISSUE_01)).get();
        assertEquals("issue-01", current().getId());
        assertEquals(WELCOME_1, centre(activity));
        swipe(activity, 270, 300, 70, 300);
        swipe(activity, 270, 300, 70, 300);
        swipe(activity, 270, 400, 270, 150);
        assertEquals(FIRST_LIGHT_2, centre(activity));

        // Although first-light is on its second page, a rightward swipe changes article rather
        // than page, landing on welcome's last page.
        swipe(activity, 70, 300, 270, 300);
        assertEquals(WELCOME_2, centre(activity));
        assertEquals(0, current().getScrollPosition().getFocusIndex());
        swipe(activity, 70, 300, 270, 300);
        assertEquals(WELCOME_1, centre(activity));
    }

    /** Two fingers spreading zoom the page about them: its top band leaves the screen, the page stays. */
    @Test
    public void pinchZoomsThePage() throws Exception {
        FolioActivity activity = open(folderIntent(ISSUE_01)).get();
        // Checked before the pinch, so the change at this pixel is due to the zoom.
        assertEquals(WELCOME_1_BAND, pixel(activity, 160, 40));

        // Fingers start at x 70 and 250 and end at 10 and 310, so their gap grows from 180 to 300
        // px, a ratio of about 1.67; the assertion below asks only for 1.3.
        pinch(activity, 70, 250, 10, 310, 300);
        ScrollView2D pages = articleScroller(activity, 0);
        assertTrue(pages.getScalingFactor() > 1.3f * pages.getAnchorScalingFactor());
        assertEquals(WELCOME_1, pixel(activity, 160, 40));
        assertEquals(WELCOME_1, centre(activity));
        // Zooming must not turn the page: the first article stays on page 0.
        assertEquals(0, current().getArticles().get(0).getScrollPosition().getFocusIndex());
    }

    /** A tap shows the HUD (the action bar) and another hides it; shown, it hides itself after its timeout. */
    @Test
    public void tapShowsAndHidesTheHud() throws Exception {
        FolioActivity activity = open(folderIntent(ISSUE_01)).get();
        // The HUD is hidden when the reader opens.
        assertFalse(activity.getActionBar().isShowing());
        tap(activity, 270, 300);
        assertTrue(activity.getActionBar().isShowing());
        tap(activity, 270, 300);
        assertFalse(activity.getActionBar().isShowing());

        tap(activity, 270, 300);
        // tap() already ran 400 ms, so with HUD_TIMEOUT_MS written as T the clock reaches T - 600
        // here and the HUD still shows; the next 1500 ms take it to T + 900.
        run(HudViewController.HUD_TIMEOUT_MS - 1000);
        assertTrue(activity.getActionBar().isShowing());
        run(1500);
        assertFalse(activity.getActionBar().isShowing());
    }

    /**
     * The table of contents lists every article; choosing one shows its first page when the reader comes
     * back, and the Back button of the HUD then returns to the page read before the jump.
     */
    @Test
    public void tableOfContentsJumpsAndBackReturns() throws Exception {
        ActivityController<FolioActivity> reader = open(folderIntent(ISSUE_01));
        FolioActivity activity = reader.get();
        swipe(activity, 270, 300, 70, 300);
        assertEquals(WELCOME_2, centre(activity));

        tap(activity, 270, 300);
        // No Back item is offered before a jump has been made.
        assertNull(actionItem(activity, "Back"));
        actionItem(activity, activity.getString(R.string.toc_label)).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TocActivity.class.getName(), intent.getComponent().getClassName());
        // The reader is paused and stopped, as when the table of contents covers it, and restarted
        // later.
        reader.pause().stop();

        ActivityController<TocActivity> toc = Robolectric.buildActivity(TocActivity.class, intent).setup();
        ListView list = (ListView) toc.get().findViewById(R.id.toc_listview);
        // Issue-01 has two articles, so the list has two rows.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("Welcome"));
        assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("First light"));
        // Choosing row 1 finishes the table of contents; the jump only shows once the reader
        // resumes.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(toc.get().isFinishing());
        toc.pause().stop().destroy();

        reader.restart().resume();
        // Gives the reader time to act on the jump before drawing.
        run(300);
        assertEquals(FIRST_LIGHT_1, centre(activity));
        assertEquals(1, current().getScrollPosition().getFocusIndex());

        tap(activity, 270, 300);
        actionItem(activity, "Back").performClick();
        run(300);
        assertEquals(WELCOME_2, centre(activity));
        // Using Back hides the item again.
        assertNull(actionItem(activity, "Back"));
    }

    /** An article that does not support every orientation of its folio: a toast, and the reader closes. */
    @Test
    public void articleNotFittingTheFolioOrientationsClosesTheReader() throws Exception {
        // The folio is written into the cache folder at run time. It declares both orientations,
        // while article "two" supports only portrait.
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad-folio");
        write(new File(folder, "Folio.xml"), "<folio id=\"bad\" orientation=\"both\" targetDimensions=\"1024x768\">"
                + "<article id=\"one\"/><article id=\"two\"/></folio>");
        write(new File(folder, "one/Folio.xml"), article("both"));
        write(new File(folder, "two/Folio.xml"), article("portrait"));

        FolioActivity activity = Robolectric.buildActivity(FolioActivity.class, folderIntent(folder)).setup().get();
        // Polls until the reader finishes itself after parsing the articles.
        assertTrue(AppHarness.waitFor(activity::isFinishing, 20));
        assertEquals(activity.getString(R.string.toast_invalid_articles_error), ShadowToast.getTextOfLatestToast());
    }

    /** A right-to-left folio parses the articles nearest the current one first, as a left-to-right one does. */
    @Test
    @SuppressWarnings("unchecked")
    public void rightToLeftFolioParsesNearArticlesFirst() throws Exception {
        // A six-article folio with right binding, built only as a descriptor; no content folder is
        // read.
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = "right-to-left";
        descriptor.isRightBinding = true;
        for (int i = 0; i < 6; i++) {
            ArticleDescriptor article = new ArticleDescriptor();
            article.id = "article-" + i;
            article.index = i;
            descriptor.articleDescriptors.add(article);
        }
        Folio folio = AppHarness.get(FolioFactory.class).createFolio(descriptor);
        // The private static method is reached by reflection, so a change to its name or parameter
        // types breaks this test at run time.
        Method build = FolioParse.class.getDeclaredMethod("buildPrioritizedArticleList", SignalingList.class,
                int.class, boolean.class);
        build.setAccessible(true);
        // A null receiver because the method is static; the arguments are the articles, current
        // index 0 and the binding flag.
        Queue<Article> queue = (Queue<Article>) build.invoke(null, folio.getArticles(), 0, folio.isRightBinding());
        List<Integer> order = new ArrayList<Integer>();
        while (!queue.isEmpty()) {
            order.add(queue.poll().getIndex());
        }
        // From index 0 the expected order is 0 to 5, with the nearest article first.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), order);
    }

    /**
     * Opening another folio while the reader is up brings the reader to the front with the new intent: it
     * recreates itself with that intent (the one Android relaunches it with; Robolectric's recreate keeps the
     * first), so the new folio shows.
     */
    @Test
    public void secondOpenRecreatesTheReaderWithTheNewFolio() throws Exception {
        ActivityController<FolioActivity> reader = open(folderIntent(ISSUE_01));
        FolioActivity activity = reader.get();
        // Opens a second folio by folder while the first reader is still up; the new intent is
        // taken as Robolectric recorded it.
        AppHarness.get(FolioOpenController.class).openFolio(ISSUE_02);
        Intent second = shadowOf(activity).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), second.getComponent().getClassName());

        reader.newIntent(second);
        // The reader's own intent must already be the new one before it recreates, because that is
        // the intent it rebuilds from.
        assertEquals(Uri.fromFile(ISSUE_02), activity.getIntent().getParcelableExtra(FolioActivity.ARG_FOLIO_DIR));
        run(300);
        // After the looper runs, the old instance is destroyed and the controller holds a new one,
        // which is then settled.
        assertTrue(activity.isDestroyed());
        assertNotSame(activity, reader.get());
        settle(reader.get());
    }

    // ------------------------------------------------------------------------------------------------

    private static Intent folderIntent(File folder) {
        // Names the folio folder through the ARG_FOLIO_DIR extra as a file Uri.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class);
        intent.putExtra(FolioActivity.ARG_FOLIO_DIR, Uri.fromFile(folder));
        return intent;
    }

    private static String article(String orientation) {
        // An article of one page with one portrait asset; only the article's orientation attribute
        // varies.
        return "<article id=\"x\" orientation=\"" + orientation + "\"><page>"
                + "<asset orientation=\"portrait\" src=\"p.png\" width=\"768\" height=\"1024\"/></page></article>";
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        // try-with-resources closes the stream even when the write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** The folio's focused article as its database row holds it. */
    private static int savedFocus(Folio folio) throws Exception {
        // The raw query deserializes the SCROLL_POSITION column as a ScrollPosition; -1 means the
        // row is missing, and the results are closed in finally.
        GenericRawResults<Object[]> rows = Folio.getDao().queryRaw("SELECT " + Folio.SCROLL_POSITION + " FROM folio WHERE id = ?",
                new DataType[] {DataType.SERIALIZABLE}, folio.getId());
        try {
            Object[] row = rows.getFirstResult();
            return (row != null ? ((ScrollPosition) row[0]).getFocusIndex() : -1);
        } finally {
            rows.close();
        }
    }

    private static Folio current() {
        // The folio the reader currently holds in FolioViewModel, or null before one is set.
        return AppHarness.get(FolioViewModel.class).getCurrentFolio();
    }

    /** Starts the reader and waits until it shows its pages. */
    private static ActivityController<FolioActivity> open(Intent intent) throws Exception {
        ActivityController<FolioActivity> controller = Robolectric.buildActivity(FolioActivity.class, intent).setup();
        settle(controller.get());
        return controller;
    }

    /** Waits until every article of the reader's folio is parsed and every article on screen shows its pages. */
    private static void settle(Activity activity) throws Exception {
        assertTrue(AppHarness.waitFor(() -> {
            Folio folio = current();
            // Returns false while no folio is set, or while the activity is destroyed during a
            // recreate.
            if (folio == null || activity.isDestroyed()) {
                return false;
            }
            for (Article article : folio.getArticles()) {
                if (!article.isArticleManifestLoaded()) {
                    return false;
                }
            }
            List<View> articles = new ArrayList<View>();
            AppHarness.collect(activity.getWindow().getDecorView(), ArticleView.class, articles);
            for (View article : articles) {
                List<View> pages = new ArrayList<View>();
                AppHarness.collect(article, ScrollView2D.class, pages);
                if (pages.isEmpty()) {
                    return false;
                }
            }
            // Also false while no ArticleView is laid out yet, so an empty screen never counts as
            // settled.
            return !articles.isEmpty();
        }, 20));
        // Runs 300 ms more so layout and posted work are done before the first draw.
        run(300);
    }

    /** Runs the main looper for the time (animations, tap confirmation, posted work). */
    private static void run(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The bitmap is the size of the decor view, so this has to run after layout; a zero width
        // or height makes Bitmap.createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour in the middle of the screen. */
    private static int centre(Activity activity) {
        Bitmap bitmap = draw(activity);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static int pixel(Activity activity, int x, int y) {
        return draw(activity).getPixel(x, y);
    }

    /** The action bar item with the title, or null when it is not shown. */
    private static View actionItem(Activity activity, String title) {
        // Runs the looper for 100 ms first so a pending menu update is on screen.
        run(100);
        List<View> found = new ArrayList<View>();
        AppHarness.collect(activity.getWindow().getDecorView(), TextView.class, found);
        for (View view : found) {
            // Matched by the simple class name ActionMenuItemView, only when shown, and with
            // contentEquals because getText returns a CharSequence.
            if (view.getClass().getSimpleName().equals("ActionMenuItemView") && view.isShown() && title.contentEquals(((TextView) view).getText())) {
                return view;
            }
        }
        return null;
    }

    private static String texts(View view) {
        List<View> found = new ArrayList<View>();
        AppHarness.collect(view, TextView.class, found);
        StringBuilder text = new StringBuilder();
        for (View textView : found) {
            text.append(((TextView) textView).getText()).append('\n');
        }
        return text.toString();
    }

    /** A tap, confirmed as single once the double tap time is over. */
    private static void tap(Activity activity, float x, float y) {
        // Both events share the same down time; the 50 ms gap is a short press, and the 400 ms run
        // that follows lets the tap be confirmed as single.
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, new float[] {x, y}));
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        activity.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, new float[] {x, y}));
        run(400);
    }

    /** Two fingers at height y, the first moving from x0 to x0End and the second from x1 to x1End. */
    private static void pinch(Activity activity, float x0, float x1, float x0End, float x1End, float y) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, new float[] {x0, y}));
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        // POINTER_DOWN with pointer index 1 shifted into the action adds the second finger while
        // the first stays down.
        activity.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[] {x0, y}, new float[] {x1, y}));
        // Ten moves, 10 ms apart, move each finger linearly toward its end point: at i = 5 the
        // first is at 70 + (10 - 70) * 5 / 10 = 40 and the second at 280.
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            activity.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE,
                    new float[] {x0 + (x0End - x0) * i / 10, y}, new float[] {x1 + (x1End - x1) * i / 10, y}));
        }
        // The second finger lifts first, as index 1, and the last UP carries only the first
        // finger.
        activity.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[] {x0End, y}, new float[] {x1End, y}));
        activity.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, new float[] {x0End, y}));
        run(500);
    }

    /** The page scroller of the article at the index. */
    private static ScrollView2D articleScroller(Activity activity, int index) {
        List<View> found = new ArrayList<View>();
        AppHarness.collect(activity.getWindow().getDecorView(), ArticleView.class, found);
        for (View view : found) {
            // Articles are laid side by side at equal widths, so the article at index i starts at
            // i times its width; index 0 is the one whose left edge is 0.
            if (view.getLeft() == index * view.getWidth()) {
                List<View> scrollers = new ArrayList<View>();
                AppHarness.collect(view, ScrollView2D.class, scrollers);
                return (ScrollView2D) scrollers.get(0);
            }
        }
        // Thrown when no article is laid out at that position.
        throw new AssertionError("article " + index + " not shown");
    }
}
