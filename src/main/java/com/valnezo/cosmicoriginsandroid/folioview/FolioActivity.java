/*
 * Shows one folio for reading. onCreate resolves the folio from the intent extras, either by id
 * from the library model or by reading a manifest from a directory URI, then puts it in the view
 * model, requests the folio's orientation and builds the HUD and folio view controllers. If the
 * device already matches that orientation it sets the content view, wires tap handling and
 * back-stack signals, and starts a lazy parse on the background executor. The current parse
 * operation is shared between onCreate, onDestroy and the parse-done handler under one lock.
 * onPause persists the folio and its articles off the UI thread; onDestroy releases resources only
 * when the activity is truly finishing.
 */
package com.valnezo.cosmicoriginsandroid.folioview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.analytics.TrackerService;
import com.valnezo.cosmicoriginsandroid.content.ContentFactory;
import com.valnezo.cosmicoriginsandroid.content.MediaPlaybackManager;
import com.valnezo.cosmicoriginsandroid.content.RendererFactory;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.SupportedOrientations;
import com.valnezo.cosmicoriginsandroid.foliomodel.parser.FolioReaderException;
import com.valnezo.cosmicoriginsandroid.foliomodel.parser.FolioXmlReader;
import com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewController;
import com.valnezo.cosmicoriginsandroid.folioview.controller.HudViewController;
import com.valnezo.cosmicoriginsandroid.folioview.controller.NavigationController;
import com.valnezo.cosmicoriginsandroid.folioview.controller.ViewControllerFactory;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.FolioViewGestureDetector;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.FolioViewGestureListener;
import com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel;
import com.valnezo.cosmicoriginsandroid.folioview.toc.TocActivity;
import com.valnezo.cosmicoriginsandroid.image.BitmapFactory;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.ContentImpl;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.FolioPart;
import com.valnezo.cosmicoriginsandroid.model.Orientation;
import com.valnezo.cosmicoriginsandroid.model.operation.FolioParse;
import com.valnezo.cosmicoriginsandroid.pdf.PdfManager;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.utils.DeviceUtils;
import com.valnezo.cosmicoriginsandroid.utils.DpsActivity;
import com.valnezo.cosmicoriginsandroid.utils.ModificationKey;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.factories.OperationFactory;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import net.jcip.annotations.GuardedBy;

/**
 * The folio reading screen of the application.
 */
public class FolioActivity extends DpsActivity
{
    //////////////
    // Constants

    /**
     * Argument for passing in the folio directory.
     */
    public static final String ARG_FOLIO_DIR = "folio_dir";

    /**
     * Argument for the URI scheme.
     */
    public static final String ARG_FOLIO_SCHEME = "folio_scheme";

    /**
     * Argument for manifest file name. (defaults to "Folio.xml")
     */
    public static final String ARG_FOLIO_MANIFEST = "folio_manifest";

    /**
     * Argument for folio id.
     */
    public static final String ARG_FOLIO_ID = "folioId";

    /**
     * Default URI scheme.
     */
    public static final String FOLIO_DEFAULT_SCHEME = "file";

    ////////////////////
    // Member Variables

    @Inject BitmapFactory _bitmapFactory;
    /**
     * These fields are filled when the constructor calls the application graph's inject, so they
     * are set before any lifecycle callback runs.
     */
    @Inject ContentFactory _contentFactory;
    @Inject DeviceUtils _deviceUtils;
    @Inject BackgroundExecutor _executor;
    @Inject FolioViewGestureListener _gestureListener;
    @Inject FolioViewGestureDetector _gestureDetector;
    @Inject LibraryModel _libraryModel;
    @Inject MediaPlaybackManager _mediaPlaybackManager;
    @Inject NavigationController _navigationController;
    @Inject OperationFactory _operationFactory;
    @Inject PdfManager _pdfManager;
    @Inject PersistenceManager _persistenceManager;
    @Inject RendererFactory _rendererFactory;
    @Inject TrackerService _trackerService;
    @Inject FolioViewModel _viewModel;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject FolioXmlReader _folioXmlReader;

    /**
     * Guards _folioParseOperation, which onCreate and onDestroy change on the UI thread and
     * _folioParseHandler clears when the parse reports completion; postParseError posting back
     * with runOnUiThread shows that handler is not assumed to be on the UI thread.
     */
    private final Object _folioParseOperationLock = new Object();
    @GuardedBy("_folioParseOperationLock")
    private FolioParse _folioParseOperation;

    /**
     * Snapshot of the configuration taken at the end of onCreate; onConfigurationChanged compares
     * against it to decide whether to recreate.
     */
    private Configuration _activityConfig = null;

    // View Controllers
    private HudViewController _hudController;
    /**
     * Stays null when the content view was not set, either because no folio loaded, no orientation
     * was supported or the device orientation did not yet match; onCreateOptionsMenu and onDestroy
     * check for this.
     */
    private FolioViewController _folioViewController;

    ////////////////////
    // Member Methods

    public FolioActivity()
    {
        // Injecting in the constructor means every injected field is usable from the first
        // lifecycle callback onward.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /*
     * (non-Javadoc)
     * @see com.valnezo.cosmicoriginsandroid.utils.DpsActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Null here covers missing extras, an unknown folio id, an unreadable manifest and a
        // failure marking the folio installed.
        Folio folio = getFolioFromExtras(getIntent().getExtras());

        if (folio == null) {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Failed to load a folio from the Activity extras");
            finish();

        } else {
            // The view model holds the folio for the rest of the activity's life; onPause and
            // showAboutDialog read it back from there, and onDestroy clears it.
            _viewModel.setCurrentFolio(folio);
            _hudController = _controllerFactory.createHudViewController(this, folio);
            // The HUD starts hidden and is toggled later by single taps.
            _hudController.hideHud();

            // Set the orientation for the folio prior to setting the content of the view
            SupportedOrientations orientation = _viewModel.getOrientationToRequest();
            // With no orientation to request, the folio cannot be shown, so the user gets a toast
            // and the activity ends.
            if (orientation == SupportedOrientations.NONE) {
                DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.toast_invalid_articles_error));
                finish();

            } else {
                // Example: PORTRAIT_ONLY while the device reports LANDSCAPE gives false, so no
                // view is built; the orientation request below then rotates the device and the
                // activity is created again, this time seeing PORTRAIT and building the view. Any
                // other supported value leaves this true.
                boolean settingViewContent = true;

                // Only set up the content view if the device orientation matches the supported orientation.
                // Otherwise the requested orientation differs from the device orientation and the activity restarts.
                Orientation folioOrientation = _deviceUtils.getCurrentOrientation();
                if (orientation == SupportedOrientations.PORTRAIT_ONLY) {
                    settingViewContent = (folioOrientation != Orientation.LANDSCAPE);

                } else if (orientation == SupportedOrientations.LANDSCAPE_ONLY) {
                    settingViewContent = (folioOrientation != Orientation.PORTRAIT);
                }

                // Requested in every case, including when content is skipped, since that request
                // is what brings the device into the matching orientation.
                _deviceUtils.setRequestedOrientation(this, orientation);

                if (settingViewContent) {
                    _navigationController.setCurrentFolio(folio);
                    // These signals keep the back menu item's visibility in step with the
                    // navigation controller's saved reading positions.
                    _navigationController.getNewPositionSavedSignal().add(_backStackSavedHandler);
                    _navigationController.getNavigatedBackSignal().add(_navigatedBackHandler);

                    _folioViewController = _controllerFactory.createFolioController(folio, this);
                    View folioView = _folioViewController.getView();

                    setContentView(folioView);

                    // The listener works relative to the folio view; taps it does not handle
                    // itself fall through to the double-tap listener set next.
                    _gestureListener.setRoot(folioView);
                    _gestureListener.setUnhandledOnDoubleTapListener(new GestureDetector.OnDoubleTapListener()
                    {
                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent e)
                        {
                            // A single tap toggles the HUD and is reported as consumed only when a
                            // HUD controller exists.
                            boolean result = false;
                            if (_hudController != null) {
                                if (_hudController.hudIsVisible()) {
                                    _hudController.hideHud();

                                } else {
                                    _hudController.showHud();
                                }

                                result = true;
                            }
                            return result;
                        }

                        @Override
                        public boolean onDoubleTapEvent(MotionEvent e)
                        {
                            // Double taps are never consumed here, leaving them to other handling.
                            return false;
                        }

                        @Override
                        public boolean onDoubleTap(MotionEvent e)
                        {
                            return false;
                        }
                    });

                    // Start the lazy folio parse at the correct location based on the focus index.
                    String folioId = folio.getId();
                    // The parse starts at the article in focus in the saved scroll position, so
                    // the article the reader was on is parsed first.
                    int focusIndex = folio.getScrollPosition().getFocusIndex();

                    synchronized (_folioParseOperationLock) {
                        // Cancelling any earlier operation first ensures at most one parse is
                        // stored and tracked; this is done under the lock because the done handler
                        // may clear the field at the same time.
                        if (_folioParseOperation != null) {
                            _folioParseOperation.cancel();
                            _folioParseOperation = null;
                        }

                        _folioParseOperation = _operationFactory.createFolioParseOperation(folio, focusIndex);
                        // addOnce detaches the handler after its first dispatch, so a finished
                        // operation cannot notify twice.
                        _folioParseOperation.getWorkDoneSignal().addOnce(_folioParseHandler);

                        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Kicking off lazy parse of %s...", folioId);
                        try {
                            // A DoubleStartException is only logged, not rethrown, so onCreate
                            // still completes.
                            _folioParseOperation.start(_executor);
                        } catch (Operation.DoubleStartException e) {
                            DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
                        }
                    }
                }

                // Store the current configuration so that onConfigurationChanged only
                // recreates the activity when the configuration actually changed.
                _activityConfig = new Configuration(getResources().getConfiguration());
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // The HUD is hidden again every time the activity returns to the foreground.
        _hudController.hideHud();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onLowMemory()
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches that reach the activity go to the injected gesture detector, whose return value
        // decides whether the event counts as handled.
        return _gestureDetector.onTouchEvent(event);
    }

    /**
     * Retrieves a folio model object from the provided bundle extras
     *
     * @param bundleExtras - The extras from an intent to get
     * the folio from
     * @return A folio model that was created from the intent
     * extras, or null if the folio could not be created.
     */
    private Folio getFolioFromExtras(Bundle bundleExtras)
    {
        // Remains null on every failure path; errors are logged, never thrown.
        Folio folio = null;

        if (bundleExtras == null) {
            DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Bundle extras are null. Arguments are required to start the folio activity");

        } else {
            String folioId = bundleExtras.getString(ARG_FOLIO_ID);
            // An id takes precedence over the directory arguments; an id not in the library
            // model's folio map yields null.
            if (folioId != null) {
                folio = _libraryModel.getFolios().get(folioId);

            } else {
                // Otherwise read the folio contents from its manifest
                Object folioRootDirArg = bundleExtras.get(ARG_FOLIO_DIR);
                if (folioRootDirArg == null) {
                    DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Folio root directory was null");

                } else {
                    // Get the scheme from the arguments
                    String folioScheme = FOLIO_DEFAULT_SCHEME;
                    // Scheme and manifest name override their defaults only when the extra is a
                    // String; other types are ignored.
                    Object schemeArg = bundleExtras.get(ARG_FOLIO_SCHEME);
                    if (schemeArg instanceof String) {
                        folioScheme = (String) schemeArg;
                    }

                    // Get the manifest file name from the arguments
                    String folioManifest = Folio.DEFAULT_MANIFEST;
                    Object manifestArg = bundleExtras.get(ARG_FOLIO_MANIFEST);
                    if (manifestArg instanceof String) {
                        folioManifest = (String) manifestArg;
                    }

                    Uri folderUri;
                    if (folioRootDirArg instanceof Uri) {
                        folderUri = (Uri) folioRootDirArg;
                    } else {
                        folderUri = Uri.parse(folioScheme + "://" + folioRootDirArg.toString());
                    }

                    // withAppendedPath encodes the manifest name and appends it as one path
                    // segment of the folder URI.
                    Uri manifestUri = Uri.withAppendedPath(folderUri, folioManifest);

                    Context context = getApplicationContext();
                    try {
                        InputStream isFolioXml = context.getContentResolver().openInputStream(manifestUri);
                        folio = _folioXmlReader.readTopLevelFolioXml(isFolioXml, folderUri);
                        try {
                            // Reads ContentImpl's private modificationKey field by reflection and
                            // passes that key to setInstalled on the folio and on each entry of
                            // its parts map. Any exception here, including one caused by a null
                            // folio, logs and discards the folio.
                            Field modificationKey = ContentImpl.class.getDeclaredField("modificationKey");
                            modificationKey.setAccessible(true);
                            ModificationKey key = (ModificationKey) modificationKey.get(folio);
                            folio.setInstalled(key, true);
                            for (String shortPartId : folio.getPartsMap().keySet()) {
                                folio.getPartsMap().get(shortPartId).setInstalled(key, true);
                            }
                        } catch (Exception e) {
                            DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
                            folio = null;
                        }

                    } catch (FolioReaderException e) {
                        // Parse errors and a missing manifest are logged and leave the folio null.
                        DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
                    } catch (FileNotFoundException e) {
                        DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
                    }
                }
            }
        }

        return folio;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // The folio is captured as final so the background task persists the same object even if
        // the view model changes afterwards.
        final Folio folio = _viewModel.getCurrentFolio();
        if (folio != null) {
            // Manually persist the folio and articles for the Folio View
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEWMODEL, "Persisting folio model for folio view: id = %s", folio.getId());
                    try {
                        // The folio and each of its articles are persisted inside one
                        // createTransaction call; only SQLException is caught, and it is logged.
                        _persistenceManager.createTransaction(new Callable<Void>()
                        {
                            @Override
                            public Void call() throws Exception
                            {
                                folio.persist();

                                for (Article article : folio.getArticles()) {
                                    DpsLog.d(DpsLogCategory.FOLIO_VIEWMODEL, "Persisting article model for folio view: id = %s", article.getId());
                                    article.persist();
                                }
                                return null;
                            }
                        });

                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                }
            });
        }

        // Media playback is told of the pause whether or not a folio is loaded.
        _mediaPlaybackManager.onActivityPause();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // recreate, used by onNewIntent and onConfigurationChanged, destroys without finishing, so
        // this cleanup runs only when the activity is really ending.
        if (isFinishing()) {
            synchronized (_folioParseOperationLock) {
                if (_folioParseOperation != null) {
                    _folioParseOperation.cancel();
                    _folioParseOperation = null;
                }
            }

            if (_folioViewController != null) {
                _folioViewController.removeContent();
                _folioViewController = null;
            }

            // Release any resources
            _bitmapFactory.releaseResources();
            // Resources are released and the view model cleared only after the parse is cancelled
            // and the folio content removed.
            _rendererFactory.releaseResources();

            // Clear the current folio model
            _viewModel.setCurrentFolio(null);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is built only when the folio view exists; returning true still shows whatever
        // menu results.
        if (_folioViewController != null) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.activity_folio, menu);

            // Hide special menu items
            menu.removeItem(R.id.menu_about);

            // The back item is kept so the signal handlers can toggle it later; it starts visible
            // only if a previous reading position exists.
            _backButton = menu.findItem(R.id.back_button);
            _backButton.setVisible(_navigationController.canGoToPreviousReadingPosition());
        }

        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Known item ids count as consumed; anything else is decided by the superclass.
        boolean consumed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                _navigationController.gotoLibrary();
                break;

            case R.id.menu_about:
                showAboutDialog();
                break;

            case R.id.back_button:
                _navigationController.goToLastSavedPosition();
                break;

            case R.id.toc_button:
                openToc();
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        // Recreate the activity with the intent that was passed in, rather than handling it in place
        setIntent(intent);
        // setIntent comes first so the recreated activity's getIntent returns the new extras and
        // onCreate loads the new folio.
        recreate();
    }

    /**
     * Publishes a parsing error to the UI thread.
     *
     * @param throwable - The parse error
     */
    private void postParseError(Throwable throwable)
    {
        // Called from the parse handler, which may run off the UI thread, so the toast and finish
        // are posted to it; the throwable itself is not shown to the user.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Notify the user that there was a problem parsing the folio
                DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.toast_invalid_articles_error));

                // Finish the activity
                finish();
            }
        });
    }

    // Recreate the activity if the orientation changes
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Recreation happens only while the screen is on and only when orientation, screen width
        // in dp or screen height in dp differ from the snapshot; a rotation changes orientation,
        // while any other configuration change leaves the activity as it is.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager.isScreenOn() == true) {
            // Only recreate the activity when the orientation or the
            // screen size actually changed.
            if ((_activityConfig.orientation != newConfig.orientation) ||
                (_activityConfig.screenWidthDp != newConfig.screenWidthDp) ||
                (_activityConfig.screenHeightDp != newConfig.screenHeightDp)) {
                // Recreate the activity
                recreate();
            }
        }
    }

    private void openToc()
    {
        // Start the Article view table of contents activity
        Intent tocIntent = new Intent(this, TocActivity.class);
        startActivity(tocIntent);

        // The HUD is hidden after the table of contents is launched.
        _hudController.hideHud();
    }

    ///////////////////
    // Member Classes

    /**
     * A signal handler that listens for when the folio lazy
     * parse work is done.
     */
    private final Signal.Handler<Operation<FolioParse.Progress>> _folioParseHandler =
        new Signal.Handler<Operation<FolioParse.Progress>>()
    {
        @Override
        public void onDispatch(Operation<FolioParse.Progress> operation)
        {
            // The stored operation is cleared under the lock whatever the outcome; its folio id is
            // read first just for the log message.
            String folioId = null;
            synchronized (_folioParseOperationLock) {
                if (_folioParseOperation != null) {
                    folioId = _folioParseOperation.getFolioId();
                }
                _folioParseOperation = null;
            }

            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Lazy parse of %s completed!", (folioId != null ? folioId : "<unknown>"));

            // A failed parse ends the activity through postParseError; a successful one needs no
            // further action here.
            Throwable throwable = operation.getThrowable();
            if (throwable != null) {
                postParseError(throwable);
            }
        }
    };

    /**
     * Null until onCreateOptionsMenu runs with a folio view present.
     */
    private MenuItem _backButton = null;

    private final Signal.Handler<Void> _backStackSavedHandler =
            new Signal.Handler<Void>()
            {
                @Override
                public void onDispatch(Void event)
                {
                    // Saving a new position makes the back item visible; the null check covers
                    // signals arriving before the menu exists.
                    if (_backButton != null && !_backButton.isVisible()) {
                        _backButton.setVisible(true);
                    }
                }
            };

    private final Signal.Handler<Void> _navigatedBackHandler =
            new Signal.Handler<Void>()
            {
                @Override
                public void onDispatch(Void event)
                {
                    // The back item is hidden once no previous reading position remains, and the
                    // HUD auto-hide timer is restarted after every backward navigation.
                    if (!_navigationController.canGoToPreviousReadingPosition()) {
                        _backButton.setVisible(false);
                    }
                    // Start the timer that hides the HUD
                    _hudController.startHudTimer();
                }
            };

    private void showAboutDialog()
    {
        Folio folio = _viewModel.getCurrentFolio();

        if (folio != null) {
            // The message shows the folio's local storage id and that of the article at the scroll
            // position's focus index.
            String msg = "Folio ID: " + folio.getLocalStorageId() + "\n";

            Article focusArticle = folio.getArticles().get(folio.getScrollPosition().getFocusIndex());
            msg += "Article ID: " + focusArticle.getLocalStorageId();

            // The dialog is built on the activity reported by MainApplication; the OK listener
            // does nothing, so the button only dismisses the dialog.
            new AlertDialog.Builder(MainApplication.getCurrentActivity())
                           .setMessage(msg)
                           .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener()
                           {
                               @Override
                               public void onClick(DialogInterface dialog, int which)
                               {
                               }
                           })
                           .show();
        }
    }
}
