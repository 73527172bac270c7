/*
 * Drives LibraryActivity under Robolectric on a 360×760dp screen, after setUp starts the local
 * StubServer through AppHarness and takes the LibraryModel from the app graph. Each test opens the
 * screen through openLibrary, which waits for any running state-changing update and for at least
 * three covers to be laid out. The helpers then read the screen back: covers turns the grid into a
 * title-to-action map, and optionsMenu prepares the menu as the activity would. Reflection setters
 * change a folio field or a setting in place, and tearDown resets the harness so every test starts
 * with a fresh app.
 */
package com.valnezo.cosmicoriginsandroid;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.library.CoverGridView;
import com.valnezo.cosmicoriginsandroid.library.CoverGroup;
import com.valnezo.cosmicoriginsandroid.library.CoverView;
import com.valnezo.cosmicoriginsandroid.library.EntitlementBannerView;
import com.valnezo.cosmicoriginsandroid.library.api.AuthenticationApi;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryViewModel;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library screen as the app starts it (MainApplication, then LibraryActivity) against the stand-in server:
 * the covers of its folios with their actions, the about and privacy-policy items, and the entitlement banner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class LibraryScreenTest {

    private LibraryModel _model;

    @Before
    public void setUp() throws Exception {
        AppHarness.server();
        _model = AppHarness.get(LibraryModel.class);
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    @Test
    public void opensWithTheStandInsFoliosAndTheActionEachOffers() throws Exception {
        LibraryActivity activity = openLibrary();

        assertEquals(activity.getString(R.string.all_issues), activity.getTitle().toString());
        Map<String, String> expected = new LinkedHashMap<String, String>();
        // The free issues offer Download, while the paid one offers Buy with its store price.
        expected.put("Issue 3", "Download");
        expected.put("Issue 2", "Buy $1.99");
        expected.put("Issue 1", "Download");
        // Newest first; the last row's empty slot shows no cover.
        assertEquals(expected, covers(activity));
    }

    @Test
    public void aboutShowsMagazineViewerAndClientVersion() throws Exception {
        LibraryActivity activity = openLibrary();

        // Clicks the About menu item, which shows the dialog read back on the next line.
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The client version is project.version.build.number.git.hash of res/raw/version.
        assertEquals("Cosmic Origins\n\nv29.2 (29.2.0.1.0000000)",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void privacyPolicyItemOpensThePolicyPageInABrowser() throws Exception {
        LibraryActivity activity = openLibrary();

        assertNotNull(optionsMenu(activity).findItem(R.id.menu_privacy_policy));
        // The item opens the policy page in an outside browser through an ACTION_VIEW intent, not
        // inside the app.
        shadowOf(activity).clickMenuItem(R.id.menu_privacy_policy);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:38421/site/privacy.html", intent.getDataString());
    }

    @Test
    public void privacyPolicyItemOnlyForAValidNonFileUrl() throws Exception {
        // A file URL, a relative path, a host containing a space and an empty string each leave
        // the item out.
        for (String url : new String[] { "file:///sdcard/privacy.html", "privacy.html", "http://local host/p", "" }) {
            // Writes straight into ConfigService's settings before the activity is built, so the
            // menu, prepared later, sees the new value.
            setSetting(ConfigService.PRIVACY_POLICY_URL, url);
            // A new activity for each URL, so each menu is prepared afresh.
            LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
            assertNull(url, optionsMenu(activity).findItem(R.id.menu_privacy_policy));
        }
        // A well-formed https URL brings the item back.
        setSetting(ConfigService.PRIVACY_POLICY_URL, "https://example.com/privacy");
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        assertNotNull(optionsMenu(activity).findItem(R.id.menu_privacy_policy));
    }

    @Test
    public void bannerPageLoadsAndFollowsSignIn() throws Exception {
        LibraryActivity activity = openLibrary();
        final EntitlementBannerView banner = (EntitlementBannerView) activity.findViewById(R.id.entitlement_banner);
        ShadowWebView web = shadowOf(banner);
        // The banner starts on BANNER_URL and stays visible while nobody is signed in.
        assertEquals(EntitlementBannerView.BANNER_URL, web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The page the banner loads reaches the objects the view adds and takes the updates the app sends.
        String page = asset(activity, "banner/index.html");
        assertTrue(page.contains(EntitlementBannerView.AUTHENTICATION_API));
        assertTrue(page.contains(EntitlementBannerView.LIBRARY_MODEL_API));
        // partialInput is the bridge call the app's updates use, as the last assertion of this
        // test shows.
        assertTrue(page.contains("partialInput"));
        // The object the view registered under AUTHENTICATION_API answers the page's sign-in
        // question.
        AuthenticationApi authentication = (AuthenticationApi) web.getJavascriptInterface(
                EntitlementBannerView.AUTHENTICATION_API);
        assertFalse(authentication.getIsAuthenticated());

        _model.signIn("reader@example.com", "stargazer");
        // Sign-in runs in the background, so this polls for up to 30 seconds until the model is
        // signed in, the banner is gone and a javascript: URL has been loaded.
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _model.isSignedIn() && banner.getVisibility() == View.GONE
                        && web.getLastLoadedUrl().startsWith("javascript:");
            }
        }, 30));
        assertTrue(authentication.getIsAuthenticated());
        // The last load is the bridge update telling the page that the user is now authenticated.
        String update = web.getLastLoadedUrl();
        assertTrue(update, update.startsWith("javascript:adobeDPS._bridge.partialInput("));
        assertTrue(update, update.contains("\"path\":\"authenticationService\"")
                && update.contains("\"isUserAuthenticated\":true"));
    }

    /**
     * Two issues of one issue id that the reader cannot open yet, one of them without a date, show as one
     * cover once the list is rebuilt.
     */
    @Test
    public void issuesOfOneIssueIdShowAsOneCoverEvenWithoutADate() throws Exception {
        final LibraryActivity activity = openLibrary();
        // issue-03 is given issue-01's issue id and loses its date through reflection, without
        // going through the server.
        Folio undated = _model.getFolios().get("issue-03");
        setField(undated, "_issueId", _model.getFolios().get("issue-01").getIssueId());
        setField(undated, "_date", null);

        // Rebuilding the list updates the grid asynchronously, so the covers are polled until two
        // remain.
        AppHarness.get(LibraryViewModel.class).updateDisplayableFolios();
        assertTrue(AppHarness.waitFor(() -> covers(activity).size() == 2, 10));
        // Issue 2 keeps its own cover, while issues 1 and 3 now share one.
        assertTrue(covers(activity).containsKey("Issue 2"));
    }

    /**
     * A screen destroyed and made again, as on a configuration change, takes the handlers of its own, its
     * grid's, adapter's and banner's off the app's long-lived signals.
     */
    @Test
    public void aRecreatedScreenLeavesNoHandlersOnTheAppsSignals() throws Exception {
        // setup takes the activity through create, start and resume.
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        LibraryActivity first = openLibrary(controller);
        // Long-lived signals of the model, the view model and two of the activity's injected
        // services, all of which outlive any one screen.
        Signal<?>[] signals = { _model.getChangedSignal(), first._libraryViewModel.getChangedSignal(),
                first._authenticationProvider.getAuthenticationChangedSignal(),
                first._networkUtils.getNetworkChangedSignal() };
        // The counts are taken with exactly one screen in place.
        int[] handlers = handlers(signals);

        // recreate destroys the first activity and builds a new one. After the new screen settles,
        // each signal must hold the same number of handlers as before, so nothing from the old
        // screen is left behind.
        assertNotSame(first, openLibrary(controller.recreate()));
        assertArrayEquals(handlers, handlers(signals));
    }

    /** How many handlers each signal holds. */
    private static int[] handlers(Signal<?>... signals) throws Exception {
        int[] counts = new int[signals.length];
        for (int i = 0; i < signals.length; i++) {
            counts[i] = AppHarness.handlerCount(signals[i]);
        }
        return counts;
    }

    private LibraryActivity openLibrary() throws Exception {
        return openLibrary(Robolectric.buildActivity(LibraryActivity.class).setup());
    }

    /** Waits until the started library screen's update has ended and the covers are laid out. */
    private LibraryActivity openLibrary(ActivityController<LibraryActivity> controller) throws Exception {
        final LibraryActivity activity = controller.get();
        // Null when no update is running; otherwise the test waits up to 30 seconds for it to end.
        Operation<?> update = _model.getCurrentStateChangingOperation();
        if (update != null) {
            AppHarness.await(update, 30);
        }
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The sample library has three folios, so at least three covers mean the grid is
                // filled.
                return covers(activity).size() >= 3;
            }
        }, 30));
        return activity;
    }

    /** The title and the action of each cover on screen, row by row. */
    private static Map<String, String> covers(LibraryActivity activity) {
        CoverGridView grid = (CoverGridView) activity.findViewById(R.id.gridview);
        Map<String, String> covers = new LinkedHashMap<String, String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Views that are not CoverGroup rows are skipped.
            if (grid.getChildAt(i) instanceof CoverGroup) {
                CoverGroup row = (CoverGroup) grid.getChildAt(i);
                for (int c = 0; c < row.getNumColumns(); c++) {
                    CoverView cover = row.getCoverView(c);
                    // An invisible cover is an empty slot in the last row.
                    if (cover.getVisibility() == View.VISIBLE) {
                        Button action = (Button) cover.findViewById(R.id.cover_button);
                        covers.put(((TextView) cover.findViewById(R.id.cover_title)).getText().toString(),
                                action.getVisibility() == View.VISIBLE ? action.getText().toString() : null);
                    }
                }
            }
        }
        return covers;
    }

    private static Menu optionsMenu(LibraryActivity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Preparing the menu adds or removes the items that depend on settings, as in the running
        // app.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void setField(Object object, String name, Object value) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }

    @SuppressWarnings("unchecked")
    private static void setSetting(String name, String value) throws Exception {
        // Reaches into ConfigService's private settings map; the change lasts until the harness is
        // reset.
        Field settings = ConfigService.class.getDeclaredField("_settings");
        settings.setAccessible(true);
        ((Map<String, Object>) settings.get(AppHarness.get(ConfigService.class))).put(name, value);
    }

    private static String asset(LibraryActivity activity, String path) throws Exception {
        InputStream in = activity.getAssets().open(path);
        try {
            // The \A delimiter makes the whole stream a single token, so next returns the entire
            // file.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }
}
