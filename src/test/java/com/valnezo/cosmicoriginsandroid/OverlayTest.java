/*
 * Runs the reader activity under Robolectric over a content directory on disk, jumps to one
 * article and drives each kind of overlay through touch events or direct calls, then checks what
 * the views, shadows and services show. Every test starts from a resumed FolioActivity with the
 * folio loaded and the article in focus. Teardown destroys the activity and resets the shared
 * harness, so no test sees another's state. Overlay actions run off the main thread while the main
 * looper only moves when told, so the helpers alternate short looper steps with short real sleeps
 * and poll conditions instead of assuming an order.
 */
package com.valnezo.cosmicoriginsandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.valnezo.cosmicoriginsandroid.content.AbstractBitmapView;
import com.valnezo.cosmicoriginsandroid.content.overlays.ButtonOverlayView;
import com.valnezo.cosmicoriginsandroid.content.overlays.CustomVideoView;
import com.valnezo.cosmicoriginsandroid.content.overlays.FullscreenVideoActivity;
import com.valnezo.cosmicoriginsandroid.content.overlays.IOverlayView;
import com.valnezo.cosmicoriginsandroid.content.overlays.MultiStateOverlayView;
import com.valnezo.cosmicoriginsandroid.content.overlays.VideoOverlayView;
import com.valnezo.cosmicoriginsandroid.content.overlays.binding.IBindableOverlayView;
import com.valnezo.cosmicoriginsandroid.content.overlays.binding.IOverlayActionTarget;
import com.valnezo.cosmicoriginsandroid.content.overlays.binding.OverlayActionTasks;
import com.valnezo.cosmicoriginsandroid.content.overlays.binding.OverlayBindingActionService;
import com.valnezo.cosmicoriginsandroid.content.overlays.web.WebOverlayJavascriptInterface;
import com.valnezo.cosmicoriginsandroid.content.overlays.web.WebOverlayView;
import com.valnezo.cosmicoriginsandroid.foliomodel.OnEventOverlayBinding;
import com.valnezo.cosmicoriginsandroid.foliomodel.OverlayActionGroup;
import com.valnezo.cosmicoriginsandroid.foliomodel.SleepOverlayAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.StartOverlayAction;
import com.valnezo.cosmicoriginsandroid.folioview.FolioActivity;
import com.valnezo.cosmicoriginsandroid.folioview.controller.NavigationController;
import com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel;
import com.valnezo.cosmicoriginsandroid.folioview.view.ScrollView2D;
import com.valnezo.cosmicoriginsandroid.image.RefCountedBitmap;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.signal.Signal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The interactive overlays of article first-light (issue-01): one of each kind, driven through
 * FolioActivity as a reader does, with taps on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp-mdpi")
public class OverlayTest {
    /**
     * A relative File resolves against the JVM's working directory, so the tests only find the
     * issue when run from the directory that holds the stubs folder.
     */
    private static final String ISSUE_01 = new File("stubs/content/issue-01").getAbsolutePath();

    /**
     * Kept so teardown can walk the activity through pause, stop and destroy, and so the
     * fullscreen video test can pause and resume the reader around the second activity.
     */
    private ActivityController<FolioActivity> _folio;
    private FolioActivity _activity;

    /**
     * Robolectric's setup() drives the activity through create, start and resume. The folio loads
     * asynchronously, so the load is asserted before navigating, and navigate then idles so the
     * article's overlays exist before any test looks them up.
     */
    @Before
    public void openFirstLight() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class)
                .putExtra(FolioActivity.ARG_FOLIO_DIR, ISSUE_01);
        _folio = Robolectric.buildActivity(FolioActivity.class, intent).setup();
        _activity = _folio.get();
        assertTrue(AppHarness.awaitFolioLoaded());
        navigate("navto://first-light");
    }

    @After
    public void tearDown() throws Exception {
        _activity.finish();
        _folio.pause().stop().destroy();
        // Reset comes after destroy, so the next test's setup starts from a cleared harness and
        // not from services the closed activity still used.
        AppHarness.reset();
    }

    @Test
    public void imageOverlayShowsItsImage() throws Exception {
        // A later match replaces an earlier one, and the cast assumes the view described as Logo
        // is an AbstractBitmapView.
        AbstractBitmapView logo = null;
        for (View view : views(View.class)) {
            if ("Logo".equals(view.getContentDescription())) {
                logo = (AbstractBitmapView) view;
            }
        }
        // Copied into an effectively final local because the lambda below cannot capture logo,
        // which is reassigned inside the loop.
        AbstractBitmapView shown = logo;
        // Readiness is polled instead of assumed, because shownBitmap expects one of the view's
        // bitmap fields to be set already.
        assertTrue(AppHarness.waitFor(() -> shown.getLifecycleDelegate().isReadyToDisplay(), 10));
        Bitmap bitmap = shownBitmap(logo);
        // With this 240 by 120 size, the pixel read below at (120, 60) is the exact centre of the
        // image.
        assertEquals(240, bitmap.getWidth());
        assertEquals(120, bitmap.getHeight());
        // The logo's yellow.
        assertEquals(0xfff0c828, bitmap.getPixel(120, 60));
    }

    /**
     * The button's click runs start(slides), sleep 500, stop(slides): the slideshow steps through
     * its states to the last, the button shows as selected while the match (state s3) holds, and
     * the stop comes only after the sleep.
     */
    @Test
    public void buttonRunsItsActionSequence() throws Exception {
        // Both overlays are found by the id in their overlay data, so a change of id in the
        // article's content breaks the lookup with an AssertionError.
        MultiStateOverlayView slides = overlay("slides");
        ButtonOverlayView button = overlay("play-slides");
        // Subscribing before the tap means the list records only the changes the tap causes, not
        // the initial state.
        List<Object> states = shownStates(slides);

        // The tap goes through the activity's touch dispatch, so the button's own touch handling
        // starts the action sequence.
        tap(button);
        // idleUntil keeps the main looper moving so state changes posted from the background
        // sequence are delivered while it waits.
        assertTrue(idleUntil(() -> states.contains("s3")));
        // Marks when the last state was reached. The stop must come at least 300 ms later: that is
        // a margin below the 500 ms sleep that leaves room for polling and looper steps.
        long lastShown = System.nanoTime();
        // Child 2 shows while the match on s3 holds. Once the stop moves the state away, child 0
        // is visible again and child 2 hidden.
        assertEquals(View.VISIBLE, button.getChildAt(2).getVisibility());
        // The stop returns the slideshow to s1, which then is the newest entry in the list.
        assertTrue(AppHarness.waitFor(() -> states.get(states.size() - 1).equals("s1"), 10));
        long stopped = System.nanoTime();

        // Exactly three changes: s2 and s3 from the start action, then s1 from the stop. A second
        // loop or a repeated state would add entries and fail here.
        assertEquals(Arrays.asList("s2", "s3", "s1"), states);
        assertTrue("stopped " + TimeUnit.NANOSECONDS.toMillis(stopped - lastShown) + " ms after the last state",
                stopped - lastShown >= TimeUnit.MILLISECONDS.toNanos(300));
        assertEquals(View.VISIBLE, button.getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, button.getChildAt(2).getVisibility());
    }

    /** Leaving the page stops a running slideshow and shows its first state again. */
    @Test
    public void leavingThePageResetsTheSlideshow() throws Exception {
        // The sequence is started and caught at s2, before its sleep and stop, so leaving the page
        // interrupts it mid-run.
        MultiStateOverlayView slides = overlay("slides");
        List<Object> states = shownStates(slides);
        tap(overlay("play-slides"));
        assertTrue(idleUntil(() -> states.contains("s2")));

        // navigate idles a second, within which leaving must already have shown s1, giving exactly
        // two entries.
        navigate("navto://welcome");
        assertEquals(Arrays.asList("s2", "s1"), states);
        // 2500 ms is well past the 500 ms sleep, so a sequence that survived leaving the page
        // would have reached s3 by now.
        idle(2500);
        navigate("navto://first-light");
        // Only the first two entries are checked, because coming back may report more changes, but
        // none of them may be s3.
        assertEquals(Arrays.asList("s2", "s1"), states.subList(0, 2));
        assertTrue(states.stream().allMatch(state -> !state.equals("s3")));
    }

    /** The slideshow leaving and coming back keeps the button's match on it. */
    @Test
    public void bindingsFollowTheirOverlaysOutAndBackIn() throws Exception {
        // Unregistering and registering the same view with the same data stands for the overlay
        // leaving the page and coming back. The button's match must be bound to it again.
        OverlayBindingActionService service = AppHarness.get(OverlayBindingActionService.class);
        MultiStateOverlayView slides = overlay("slides");
        ButtonOverlayView button = overlay("play-slides");
        Article article = slides.getArticle();
        // Unregister comes first so the register below adds the view back as a fresh overlay and
        // does not duplicate an existing entry.
        service.unregisterOverlay(article, slides.getData());
        service.registerOverlay(article, slides.getData(), slides);
        List<Object> states = shownStates(slides);
        tap(button);
        assertTrue(idleUntil(() -> states.contains("s3")));
        assertEquals(View.VISIBLE, button.getChildAt(2).getVisibility());
    }

    /**
     * The binding service's scheduler with all ten slots taken: a cancelled running task makes
     * room for the head of the queue.
     */
    @Test
    public void cancellingRunningActionsStartsQueuedOnesInOrder() throws Exception {
        // The scheduler is a private field of a class this package cannot see, so it is read by
        // reflection and its methods are reached through call.
        Field field = OverlayBindingActionService.class.getDeclaredField("_taskScheduler");
        field.setAccessible(true);
        Object scheduler = field.get(AppHarness.get(OverlayBindingActionService.class));
        // The latch keeps every started task blocked in await, so each holds its slot until it is
        // cancelled. The finally block releases any tasks still waiting, so no thread stays
        // blocked after the test.
        CountDownLatch release = new CountDownLatch(1);
        // Synchronized because the tasks add their ids from scheduler threads while the test polls
        // the list.
        List<String> started = Collections.synchronizedList(new ArrayList<String>());
        try {
            // Twelve tasks against the ten slots: task0 to task9 start at once, and task10 then
            // task11 wait in the queue in that order.
            for (int i = 0; i < 12; i++) {
                String id = "task" + i;
                call(scheduler, "schedule", (Runnable) () -> {
                    started.add(id);
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        // cancelled
                    }
                }, id, OnEventOverlayBinding.Type.CLICK);
            }
            // The runnable returns when its await is interrupted, so a cancel that interrupts
            // frees a slot. The head of the queue, task10, must start next, not task11.
            call(scheduler, "cancelTasksById", "task0");
            assertTrue(AppHarness.waitFor(() -> started.contains("task10"), 10));
            // The second way to cancel matches on both id and event type. CLICK is the type task1
            // was scheduled with, so it frees the slot that task11 then takes.
            call(scheduler, "cancelTasksByIdAndEventType", "task1", OnEventOverlayBinding.Type.CLICK);
            assertTrue(AppHarness.waitFor(() -> started.contains("task11"), 10));
        } finally {
            release.countDown();
        }
    }

    /** An endless sequence around another sequence ends when its thread is interrupted, as a cancel does. */
    @Test
    public void interruptEndsAnEndlessSequenceAroundAnother() throws Exception {
        // The inner sequence holds a single 50 ms sleep. The outer one repeats it with loopCount
        // -1, so the loop ends only when interrupted.
        SleepOverlayAction sleep = new SleepOverlayAction();
        sleep.timeInMs = 50;
        OverlayActionGroup inner = new OverlayActionGroup();
        inner.type = OverlayActionGroup.Type.SEQUENCE;
        inner.actions.add(sleep);
        OverlayActionGroup outer = new OverlayActionGroup();
        outer.type = OverlayActionGroup.Type.SEQUENCE;
        outer.loopCount = -1;
        outer.actions.add(inner);
        // Run on a plain thread, not through the scheduler, so the test's own interrupt is the
        // only thing that can end it.
        Thread thread = new Thread(OverlayActionTasks.createTaskForAction(outer, null, "loop", null));
        thread.setDaemon(true);
        thread.start();
        // The interrupt may land before the first sleep begins or during one; the test expects the
        // loop to end either way.
        thread.interrupt();
        // The join is bounded, so a loop that ignores the interrupt fails the assertion instead of
        // hanging the run. Being a daemon, such a thread would not keep the JVM alive.
        thread.join(10000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void navtoHyperlinkJumpsToItsArticle() throws Exception {
        // Focus index 1 is first-light and 0 is welcome in this issue, as the tap on the welcome
        // link shows by moving the focus to 0.
        assertEquals(1, focusedArticle());
        tap(overlay("to-welcome"));
        assertTrue(AppHarness.waitFor(() -> focusedArticle() == 0, 10));
    }

    /** confirm="true": nothing opens until the reader says yes, and "no" opens nothing. */
    @Test
    public void externalHyperlinkAsksBeforeOpeningTheBrowser() throws Exception {
        ButtonOverlayView link = overlay("external");
        AlertDialog dialog = tapForAlert(link);
        // While the confirmation dialog is showing, no activity has been started yet.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The button's click may post work, so the looper runs before checking that "no" started
        // nothing.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // tapForAlert resets the dialog shadow first, so this tap's dialog is the one clicked, not
        // the dismissed one.
        tapForAlert(link).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/"), opened.getData());
        // Opening outside leaves the reader on the same article.
        assertEquals(1, focusedArticle());
    }

    /** A drag inside the frame scrolls the frame's content, not the page around it. */
    @Test
    public void scrollableFrameScrollsItsContent() throws Exception {
        // The last ScrollView2D found is taken as the frame; its grandparent is the article's own
        // scroll view.
        List<ScrollView2D> scrollViews = views(ScrollView2D.class);
        ScrollView2D frame = scrollViews.get(scrollViews.size() - 1);
        ScrollView2D article = (ScrollView2D) frame.getParent().getParent();
        assertEquals(320, frame.getWidth());
        // Recorded so the article viewport can later be shown not to have moved at all.
        float articleTop = article.getViewportRect().top;
        assertEquals(0f, frame.getViewportRect().top, 0f);

        int[] at = new int[2];
        frame.getLocationInWindow(at);
        // 160 is half the 320-pixel frame width, so the finger lands in the frame's middle column,
        // 180 pixels below its top.
        float x = at[0] + 160;
        float y = at[1] + 180;
        long down = SystemClock.uptimeMillis();
        _activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 15 pixels each, with 16 ms of looper time before each, drag the finger 150
        // pixels up in all.
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            _activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y - 15 * i, 0));
        }
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        // The up event ends at the full 150-pixel offset, and the following idle lets any fling
        // finish before the viewports are read.
        _activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - 150, 0));
        idle(1000);

        // Dragging up 150 pixels moves the frame's viewport down by at least that much; a fling
        // may add more.
        assertTrue("frame viewport " + frame.getViewportRect(), frame.getViewportRect().top >= 150);
        assertTrue(frame.getViewportRect().bottom <= 600);
        // Zero tolerance: the drag must not have moved the page around the frame by any amount.
        assertEquals(articleTop, article.getViewportRect().top, 0f);
    }

    /**
     * The video plays on a tap, pauses and plays again from its controls, goes fullscreen from
     * them (the inline player is let go; the fullscreen one plays on) and comes back playing
     * inline. The closed fullscreen screen no longer follows the overlay's playing state.
     */
    @Test
    public void videoPlaysPausesAndGoesFullscreenAndBack() throws Exception {
        // This link form brings the video and web overlays into the window for the tests that use
        // them.
        navigate("navto://first-light#1");
        CustomVideoView video = views(CustomVideoView.class).get(0);
        // The overlay view is the video's grandparent. Taps go to it, as a reader's would, not to
        // the video itself.
        View overlay = (View) video.getParent().getParent();
        // The sample clip is an empty container: the media player stand-in is told how to play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(_activity, video.getDataUri()), new ShadowMediaPlayer.MediaInfo(5000, 100));

        // The tap asks to play, but playback only reaches PLAYING once the texture reports its
        // surface, so surfaceAvailable follows each play.
        tap(overlay);
        surfaceAvailable(video);
        assertEquals(CustomVideoView.State.PLAYING, video.getState());

        // A tap on the playing video shows its controls rather than pausing it.
        tap(overlay);
        View controls = _activity.findViewById(R.id.videoControls);
        assertEquals(View.VISIBLE, controls.getVisibility());
        tap(controls.findViewById(R.id.buttonTogglePlay));
        // Pausing from the controls leaves the player READY rather than releasing it.
        assertEquals(CustomVideoView.State.READY, video.getState());
        tap(controls.findViewById(R.id.buttonTogglePlay));
        assertEquals(CustomVideoView.State.PLAYING, video.getState());

        tap(controls.findViewById(R.id.buttonFullscreen));
        // The fullscreen screen is started from the reader activity with an intent that the test
        // then uses to build it.
        Intent fullscreen = shadowOf(_activity).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), fullscreen.getComponent().getClassName());
        // One player at a time: the inline one is let go while the fullscreen one plays.
        assertEquals(CustomVideoView.State.UNPREPARED, video.getState());

        // The reader is paused as the system would when the fullscreen screen covers it. The
        // handler count is read first, so closing fullscreen must bring it back to this number.
        _folio.pause();
        int followers = playingStateHandlers();
        // Built from the captured intent, so the fullscreen screen gets the same extras the
        // overlay sent.
        ActivityController<FullscreenVideoActivity> player = Robolectric.buildActivity(FullscreenVideoActivity.class, fullscreen).setup();
        CustomVideoView fullscreenVideo = player.get().findViewById(R.id.videoView);
        surfaceAvailable(fullscreenVideo);
        assertEquals(CustomVideoView.State.PLAYING, fullscreenVideo.getState());

        // The fullscreen button on the fullscreen screen closes it and does not start another one.
        player.get().findViewById(R.id.buttonFullscreen).performClick();
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
        // An equal count means the closed screen removed the handler it added to the overlay's
        // playing signal.
        assertEquals(followers, playingStateHandlers());
        // Resuming the reader brings the inline video back. A fresh surface is reported, as a
        // reattached texture would get, and playback goes on inline.
        _folio.resume();
        idle(300);
        surfaceAvailable(video);
        assertEquals(CustomVideoView.State.PLAYING, video.getState());
    }

    /**
     * A start action plays the video and is done, not cancelled, when the video reaches its end; one
     * that comes while the video plays inline is done at once.
     */
    @Test
    public void videoStartActionIsDoneAtTheEnd() throws Exception {
        navigate("navto://first-light#1");
        CustomVideoView video = views(CustomVideoView.class).get(0);
        // A 1000 ms clip with 100 ms of preparation, so the end comes soon enough for idleUntil to
        // see it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(_activity, video.getDataUri()), new ShadowMediaPlayer.MediaInfo(1000, 100));
        List<String> reported = Collections.synchronizedList(new ArrayList<String>());
        ((VideoOverlayView) video.getParent().getParent()).executeAction(new StartOverlayAction(), new IOverlayActionTarget.ExecutionDelegate() {
            @Override public void done() { reported.add("done"); }
            @Override public void cancel() { reported.add("cancel"); }
        });
        // The looper runs so the start action's posted work reaches the video before its surface
        // is reported.
        ShadowLooper.idleMainLooper();
        surfaceAvailable(video);
        assertEquals(CustomVideoView.State.PLAYING, video.getState());
        List<String> again = Collections.synchronizedList(new ArrayList<String>());
        ((VideoOverlayView) video.getParent().getParent()).executeAction(new StartOverlayAction(), new IOverlayActionTarget.ExecutionDelegate() {
            @Override public void done() { again.add("done"); }
            @Override public void cancel() { again.add("cancel"); }
        });
        // Checked with no idling in between: a start that comes while the video plays inline
        // reports done at once, on the calling thread.
        assertEquals(Arrays.asList("done"), again);
        // The first delegate stays open until the clip reaches its end, and must then report done,
        // never cancel.
        assertTrue(idleUntil(() -> !reported.isEmpty()));
        assertEquals(Arrays.asList("done"), reported);
    }

    /**
     * Failed players are let go: a clip that can't be opened leaves the video to be played again,
     * and a player that reports an error is released when the video plays again or closes.
     */
    @Test
    public void videoReleasesFailedPlayers() throws Exception {
        navigate("navto://first-light#1");
        CustomVideoView video = views(CustomVideoView.class).get(0);
        // The create listener collects every player's shadow, so the test can later check that
        // each was released.
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The stand-in knows nothing of the clip yet, so it can't be opened.
        tap((View) video.getParent().getParent());
        // With no media info for the clip, opening it fails, and the video goes back to UNPREPARED
        // so it can be played again.
        surfaceAvailable(video);
        assertEquals(CustomVideoView.State.UNPREPARED, video.getState());

        ShadowMediaPlayer.MediaInfo clip = new ShadowMediaPlayer.MediaInfo(5000, 100);
        // Schedules MEDIA_ERROR_UNKNOWN, with extra 0, 500 ms into the 5000 ms clip, so each play
        // below fails partway through.
        clip.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(_activity, video.getDataUri()), clip);
        // Two plays after the error: the second must release the player the first left behind.
        for (int i = 0; i < 2; i++) {
            video.play();
            surfaceAvailable(video);
            assertTrue(idleUntil(() -> video.getState() == CustomVideoView.State.UNPREPARED));
        }
        video.close();
        // Three players in all: the one whose open failed plus one for each of the two plays. END
        // is the shadow state after release.
        assertEquals(3, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    /**
     * The web overlay loads its page from the article; once the page starts, the viewer's scripts
     * go in, and a window.open from the page reaches the viewer (a navto link jumps, another URL
     * opens outside).
     */
    @Test
    public void webOverlayLoadsItsPageAndOpensNewWindows() throws Exception {
        // The web overlay is only in the window once this part of the article is shown.
        navigate("navto://first-light#1");
        WebOverlayView web = views(WebOverlayView.class).get(0);
        ShadowWebView shadow = shadowOf(web);
        String page = Uri.fromFile(new File(ISSUE_01, "first-light/web/index.html")).toString();
        // The page is loaded from a file URI inside the issue folder, beside the article's own
        // content.
        assertEquals(page, shadow.getLastLoadedUrl());
        // The overlay stays hidden until the page reports it has finished.
        assertEquals(View.INVISIBLE, web.getVisibility());

        // What the WebView does while loading.
        shadow.getWebViewClient().onPageStarted(web, page, null);
        // Starting the page injects the viewer's script as a javascript: URL, which becomes the
        // last loaded URL, and that script refers to the bridge's event function.
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadow.getLastLoadedUrl().contains("_adobedps_native.jsEvent"));
        shadow.getWebViewClient().onPageFinished(web, page);
        // After finishing, file pages may not reach other origins, and the overlay turns visible
        // and ready to display.
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(web.getLifecycleDelegate().isReadyToDisplay());

        // What window.open in the page calls, as adobedps_new_windows.js does.
        WebOverlayJavascriptInterface js = (WebOverlayJavascriptInterface) shadow.getJavascriptInterface("_adobedps_native");
        // Registers an activity that resolves the view intent, so the package manager has a
        // handler to report for the link.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/more"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.browser";
        info.activityInfo.name = "org.example.browser.Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(browser, info);
        // Called directly, as the page's window.open script would through the bridge. Any URL
        // other than a navto link is opened outside the reader.
        js.openInNewWindow("https://example.com/more");
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/more"), opened.getData());

        // A navto link from the page moves the reader, here to welcome at index 0.
        js.openInNewWindow("navto://welcome");
        assertTrue(AppHarness.waitFor(() -> focusedArticle() == 0, 10));
    }

    // ---------------------------------------------------------------------------------------

    private void navigate(String link) throws Exception {
        // Goes through the navigation controller as a link would, then idles one second of looper
        // time so the page change and overlay layout can finish.
        AppHarness.get(NavigationController.class).handleNavToUri(Uri.parse(link));
        idle(1000);
    }

    private int focusedArticle() {
        // The index of the article in focus in the current folio's scroll position.
        return AppHarness.get(FolioViewModel.class).getCurrentFolio().getScrollPosition().getFocusIndex();
    }

    /**
     * Returns the first view in the window that is an overlay with the given data id. The
     * unchecked cast is only checked at the caller's assignment, so a wrong expected type fails
     * there with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T overlay(String id) {
        for (View view : views(View.class)) {
            if (view instanceof IOverlayView && ((IOverlayView) view).getData().id.equals(id)) {
                return (T) view;
            }
        }
        throw new AssertionError("no overlay " + id);
    }

    private <T> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Starts at the decor view, so every view of the window is searched, including dialogs'
        // parents only if attached under it.
        AppHarness.collect(_activity.getWindow().getDecorView(), type, found);
        return found;
    }

    /** The states the multi-state overlay shows from now on, as its match bindings see them. */
    private static List<Object> shownStates(MultiStateOverlayView view) {
        // Synchronized because the action sequence runs in the background while the test reads the
        // list. The handler stays added for the view's life.
        List<Object> states = Collections.synchronizedList(new ArrayList<Object>());
        view.getPropertyChangeSignal().add(new Signal.Handler<IBindableOverlayView.PropertyChange>() {
            @Override
            public void onDispatch(IBindableOverlayView.PropertyChange change) {
                states.add(change.value);
            }
        });
        return states;
    }

    /** Calls the named method of an object whose class this package cannot see. */
    private static Object call(Object target, String name, Object... args) throws Exception {
        // Takes the first declared method on the runtime class with the given name and argument
        // count. Inherited methods are not searched, and overloads with equal counts are not told
        // apart.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflective wrapper so the test fails with the method's own
                    // exception.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Runs the main looper, its clock going on, until the condition holds (at most 20 s). */
    private static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 s of real time, not of looper time.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.call() && System.nanoTime() < end) {
            // Each pass moves the looper clock 50 ms and sleeps 2 ms for real, so background
            // threads make progress while posted main-thread work runs.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
        // Checked once more so the result reflects the condition at the deadline, not merely that
        // time ran out.
        return condition.call();
    }

    /** A finger down and up on the middle of the view, then the time a single tap needs. */
    private void tap(View view) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre of the view in window coordinates, where the activity's dispatch delivers the
        // event.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        _activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // 50 ms between down and up keeps this a tap and not a long press.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        _activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // idle(400) runs eight 50 ms steps, long enough for the view to tell a single tap from the
        // start of a double tap.
        idle(400);
    }

    /** Taps and waits for the alert that the link's action posts from the background. */
    private AlertDialog tapForAlert(View view) throws Exception {
        // Cleared so the latest dialog can only be the one this tap posts, not one left over from
        // an earlier tap.
        ShadowAlertDialog.reset();
        tap(view);
        assertTrue(AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Runs the main looper through the given time, letting background work in between. */
    private static void idle(int ms) throws InterruptedException {
        // Integer division: idle(300) runs six steps, an amount below 50 runs none, and idle(120)
        // advances only 100 ms.
        for (int i = 0; i < ms / 50; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /** What the system does once a TextureView gets its surface (drawn with hardware). */
    private static void surfaceAvailable(CustomVideoView video) throws Exception {
        // Assumes the TextureView is the video's first child. The listener is called by hand
        // because no surface is ever created in the test.
        TextureView texture = (TextureView) video.getChildAt(0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), video.getWidth(), video.getHeight());
        idle(300);
    }

    /** How many handlers follow the playing state of the overlay that went fullscreen. */
    private static int playingStateHandlers() throws Exception {
        // The overlay is read from the view model, so this only works once an overlay has gone
        // fullscreen and been recorded there.
        return AppHarness.handlerCount(AppHarness.get(FolioViewModel.class).getFullscreenVideoOverlay().getIsPlayingChangedSignal());
    }

    private static Bitmap shownBitmap(AbstractBitmapView view) throws Exception {
        // The canvas bitmap is checked before the posted one; the first that is set is returned,
        // and if neither is set the test fails.
        for (String name : new String[] { "_canvasBitmap", "_postedBitmap" }) {
            Field field = AbstractBitmapView.class.getDeclaredField(name);
            field.setAccessible(true);
            RefCountedBitmap bitmap = (RefCountedBitmap) field.get(view);
            if (bitmap != null) {
                return bitmap.getBitmap();
            }
        }
        throw new AssertionError("no bitmap");
    }
}
