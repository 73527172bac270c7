/*
 * Robolectric tests of PDF page drawing, run with native graphics on a 768 by 1024 mdpi screen.
 * Each test makes its own PdfLibrary over the application. It then either opens issue-03 through
 * FolioActivity and waits for the page view, or drives PdfDocument and PdfManager directly.
 * holdWorker and drainWorker set the order of events on the library's worker thread: one parks a
 * task so later requests queue behind it, the other returns once earlier tasks have run. tearDown
 * finishes any opened activity before AppHarness.reset, so no test sees another's state.
 */
package com.valnezo.cosmicoriginsandroid;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.adobe.reader.PdfDocument;
import com.adobe.reader.PdfLibrary;
import com.valnezo.cosmicoriginsandroid.content.CrossfadeView;
import com.valnezo.cosmicoriginsandroid.folioview.FolioActivity;
import com.valnezo.cosmicoriginsandroid.folioview.controller.NavigationController;
import com.valnezo.cosmicoriginsandroid.image.PdfBitmap;
import com.valnezo.cosmicoriginsandroid.pdf.PdfManager;
import com.valnezo.cosmicoriginsandroid.pdf.PdfPageBitmapRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * PDF pages: an article page whose asset is a PDF is drawn through PdfManager and the reader's
 * PdfLibrary/PdfDocument (the native renderer's stand-in draws a plain white page).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfTest {
    /**
     * Made absolute so it equals the path the document reports, which the test compares with
     * assertEquals.
     */
    private static final String ISSUE_03 = new File("stubs/content/issue-03").getAbsolutePath();
    private static final String PORTRAIT_PDF = ISSUE_03 + "/nebulae/pages/page1-portrait.pdf";

    private final Application _app = RuntimeEnvironment.getApplication();
    /**
     * Set only by openNebulae; stays null in tests that never open the folio, which is why
     * tearDown checks it.
     */
    private ActivityController<FolioActivity> _folio;

    @Before
    public void loadNativeGraphics() {
        AppHarness.loadNativeGraphics();
    }

    @After
    public void tearDown() throws Exception {
        if (_folio != null) {
            // Closing the folio view releases what the PDF renderer holds.
            _folio.get().finish();
            // After finish, the controller walks the activity through its remaining lifecycle
            // steps in order, so its views are torn down before the harness resets.
            _folio.pause().stop().destroy();
        }
        // Runs whether or not a folio was opened, so the next test starts from a fresh harness.
        AppHarness.reset();
    }

    /**
     * The nebulae page shows the renderer's plain white page over the whole page bounds (the
     * page's own drawing, over a colour nothing else uses, since the article behind it is white).
     */
    @Test
    public void pdfPageShows() throws Exception {
        // Made before the folio opens; the test then reads through it the document the page
        // opened.
        PdfLibrary library = new PdfLibrary(_app);
        View page = openNebulae();

        PdfDocument document = library.getCurrentPdf();
        assertEquals(PORTRAIT_PDF, document.getFilePath());
        assertTrue(document.isOpened());

        // Bounds are taken relative to the activity's first content child, so any decor offset in
        // the window cancels out.
        View folioView = ((ViewGroup) _folio.get().findViewById(android.R.id.content)).getChildAt(0);
        // At mdpi one dp is one pixel, so the page must cover exactly 768 by 1024 pixels from the
        // folio view's origin.
        assertEquals(new Rect(0, 0, 768, 1024), boundsIn(page, folioView));
        Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        // Any pixel the page leaves undrawn stays magenta and fails the white checks below.
        shot.eraseColor(Color.MAGENTA);
        page.draw(new Canvas(shot));
        // The top-left corner, the centre (half of 768 by 1024) and the last pixel at 767 by 1023
        // are sampled.
        assertEquals(Color.WHITE, shot.getPixel(0, 0));
        assertEquals(Color.WHITE, shot.getPixel(384, 512));
        assertEquals(Color.WHITE, shot.getPixel(767, 1023));
    }

    /**
     * Paging far enough away that the page unloads closes its document; coming back opens a new
     * one for the same file.
     */
    @Test
    public void pagingAwayReleasesTheDocument() throws Exception {
        PdfLibrary library = new PdfLibrary(_app);
        openNebulae();
        PdfDocument first = library.getCurrentPdf();

        NavigationController navigation = AppHarness.get(NavigationController.class);
        // Moving to supernova's page 1 takes the view far enough away that nebulae unloads.
        navigation.handleNavToUri(Uri.parse("navto://supernova#1"));
        assertTrue(AppHarness.waitFor(() -> library.getCurrentPdf() == null, 10));
        // Checks that the old object itself was closed, not only dropped by the library.
        assertTrue(AppHarness.waitFor(() -> !first.isOpened(), 10));

        navigation.handleNavToUri(Uri.parse("navto://nebulae"));
        assertTrue(AppHarness.waitFor(() -> library.getCurrentPdf() != null && library.getCurrentPdf().isOpened(), 10));
        // Coming back builds a new PdfDocument rather than reopening the closed one.
        assertNotSame(first, library.getCurrentPdf());
        assertEquals(PORTRAIT_PDF, library.getCurrentPdf().getFilePath());
    }

    /**
     * A document takes one request at a time: a second one while the first is pending is refused;
     * a cancelled request is never answered, and the document takes the next request.
     */
    @Test
    public void oneRequestAtATimeAndCancelledRequestsGetNoAnswer() throws Exception {
        PdfLibrary library = new PdfLibrary(_app);
        // Opened directly, with no folio view, so only this test's requests reach it.
        PdfDocument document = library.newPdfDocument(PORTRAIT_PDF);
        List<Integer> answered = Collections.synchronizedList(new ArrayList<Integer>());
        document.attachSink(new IPdfDocumentAdviseSink() {
            @Override
            public void onPageBitmapReady(int token, int pageIndex, Bitmap bmp, Rect region) {
                answered.add(token);
            }
        });

        // The worker is held so request 1 stays pending while request 2 and the cancel are tried.
        CountDownLatch gate = holdWorker(library);
        // The first argument becomes the token passed to the sink, which is why only 3 appears in
        // the list at the end.
        document.getPageBitmap(new PdfPageBitmapRequest(1, 0, 100, 100, null, false));
        try {
            document.getPageBitmap(new PdfPageBitmapRequest(2, 0, 100, 100, null, false));
            fail("a second pending request was taken");
        } catch (UnsupportedOperationException expected) {
        }
        // Cancelled while the worker is still blocked, so the request is withdrawn before it is
        // drawn.
        document.cancelGetPageBitmap();
        gate.countDown();
        // Once everything posted so far has run, an answer to request 1 would already be in the
        // list; checking without draining could pass too early.
        drainWorker(library);
        assertTrue(answered.isEmpty());

        // Taken without an exception, which shows the cancel freed the document.
        document.getPageBitmap(new PdfPageBitmapRequest(3, 0, 100, 100, null, false));
        assertTrue(AppHarness.waitFor(() -> !answered.isEmpty(), 10));
        assertEquals(Collections.singletonList(3), answered);
        // No folio view owns this document, so the test releases it itself.
        library.releasePdfDocument(document);
    }

    /**
     * The renderers' way in: a withdrawn (cancelled) page request calls no sink and frees the
     * document for the request queued behind it.
     */
    @Test
    public void cancelledPageRequestCallsNoSink() throws Exception {
        PdfLibrary library = new PdfLibrary(_app);
        PdfManager manager = AppHarness.get(PdfManager.class);
        // A first small request opens the document through the manager and waits for it, so
        // getCurrentPdf below is not null; its bitmap is released at once.
        manager.getPageBitmap(PORTRAIT_PDF, 0, 10, 10, null, false).get(10, TimeUnit.SECONDS).release();

        CountDownLatch gate = holdWorker(library);
        // Both requests queue behind the held worker; their sizes differ (300 by 400 against 30 by
        // 40) so the answer that arrives can be told apart.
        Future<PdfBitmap> withdrawn = manager.getPageBitmap(PORTRAIT_PDF, 0, 300, 400, null, false);
        Future<PdfBitmap> next = manager.getPageBitmap(PORTRAIT_PDF, 0, 30, 40, null, true);
        List<Bitmap> answers = Collections.synchronizedList(new ArrayList<Bitmap>());
        // Attached after the requests are queued but before the gate opens, so it sees every
        // answer drawn from here on.
        library.getCurrentPdf().attachSink(new IPdfDocumentAdviseSink() {
            @Override
            public void onPageBitmapReady(int token, int pageIndex, Bitmap bmp, Rect region) {
                answers.add(bmp);
            }
        });
        // Withdrawn while the worker is still blocked, before it can be drawn.
        withdrawn.cancel(true);
        gate.countDown();

        Bitmap page = next.get(10, TimeUnit.SECONDS).getBitmap();
        assertEquals(30, page.getWidth());
        assertEquals(40, page.getHeight());
        assertEquals(Color.TRANSPARENT, page.getPixel(15, 20));
        drainWorker(library);
        // Exactly one answer, 30 wide, so the 300 by 400 request never reached the sink.
        assertEquals(1, answers.size());
        assertEquals(30, answers.get(0).getWidth());
        // The withdrawn future is either still pending or cancelled; it never ends with a result.
        assertFalse(withdrawn.isDone() && !withdrawn.isCancelled());
    }

    /** A file the renderer cannot open fails its page request; the next request is answered. */
    @Test
    public void unreadableFileFailsItsPageRequest() throws Exception {
        PdfManager manager = AppHarness.get(PdfManager.class);
        try {
            // The failure comes back wrapped in an ExecutionException from the future.
            manager.getPageBitmap(ISSUE_03 + "/nebulae/pages/missing.pdf", 0, 10, 10, null, false).get(10, TimeUnit.SECONDS);
            fail("a page of a missing file was drawn");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
        // A request on a readable file right after is answered at its requested width of 10, so
        // the failed open did not block the manager.
        assertEquals(10, manager.getPageBitmap(PORTRAIT_PDF, 0, 10, 20, null, false).get(10, TimeUnit.SECONDS).getBitmap().getWidth());
    }

    // ---------------------------------------------------------------------------------------

    /** Opens issue-03 at its first article (nebulae) and waits until its PDF page is drawn. */
    private View openNebulae() throws Exception {
        Intent intent = new Intent(_app, FolioActivity.class).putExtra(FolioActivity.ARG_FOLIO_DIR, ISSUE_03);
        // setup() drives the activity through create, start and resume.
        _folio = Robolectric.buildActivity(FolioActivity.class, intent).setup();
        List<CrossfadeView> pages = new ArrayList<CrossfadeView>();
        // The pages come once the folio is parsed in the background.
        assertTrue(AppHarness.waitFor(() -> {
            // Cleared on every poll so repeated collection cannot pile up duplicate views.
            pages.clear();
            AppHarness.collect(_folio.get().getWindow().getDecorView(), CrossfadeView.class, pages);
            return !pages.isEmpty();
        }, 10));
        // Exactly one CrossfadeView, the nebulae page, is expected.
        assertEquals(1, pages.size());
        CrossfadeView page = pages.get(0);
        // Returns only once the page reports it is ready, so the draws done by callers reflect the
        // rendered page.
        assertTrue(AppHarness.waitFor(() -> page.getLifecycleDelegate().isReadyToDisplay(), 10));
        return page;
    }

    /**
     * Subtracts the two window positions: a view and ancestor both at (0, 20) give left 0 and top
     * 0, so a full-screen page gives Rect(0, 0, 768, 1024).
     */
    private static Rect boundsIn(View view, View ancestor) {
        int[] at = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(at);
        ancestor.getLocationInWindow(origin);
        int left = at[0] - origin[0];
        int top = at[1] - origin[1];
        return new Rect(left, top, left + view.getWidth(), top + view.getHeight());
    }

    /** Keeps the renderer's worker thread busy until the returned gate opens. */
    private static CountDownLatch holdWorker(PdfLibrary library) {
        CountDownLatch gate = new CountDownLatch(1);
        // The task waits at most 10 seconds, so a test that never opens the gate cannot block the
        // worker for good.
        library.postToWorkerThread(() -> {
            try {
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Puts back the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        });
        return gate;
    }

    /** Waits until everything posted to the worker so far has run. */
    private static void drainWorker(PdfLibrary library) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        library.postToWorkerThread(done::countDown);
        // Fails if the marker task has not run within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
