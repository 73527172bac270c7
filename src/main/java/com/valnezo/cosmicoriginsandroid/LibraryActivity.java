/*
 * Shows the folio library as a grid of covers, with an options menu for signing in or out,
 * subscribing, the privacy policy and an about box. The constructor fills its fields from the
 * application graph. onCreate builds the views, wires the grid adapter and preview caching, and
 * adds handlers to the library model, network and authentication signals; onDestroy removes them.
 * Each library operation the model reports shows the progress bar until its done signal fires, and
 * an update that has not yet completed is retried when the network connects. View changes made
 * from signal handlers are posted with runOnUiThread.
 */
package com.valnezo.cosmicoriginsandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;
import com.valnezo.cosmicoriginsandroid.analytics.TrackerService;
import com.valnezo.cosmicoriginsandroid.auth.AuthProgressDialogFactory;
import com.valnezo.cosmicoriginsandroid.auth.AuthenticationFragment;
import com.valnezo.cosmicoriginsandroid.auth.AuthenticationHandlerFactory;
import com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider;
import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.SupportedOrientations;
import com.valnezo.cosmicoriginsandroid.library.CoverAdapter;
import com.valnezo.cosmicoriginsandroid.library.CoverGridView;
import com.valnezo.cosmicoriginsandroid.library.PreviewCachingStrategy;
import com.valnezo.cosmicoriginsandroid.library.PreviewCachingStrategyFactory;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryViewModel;
import com.valnezo.cosmicoriginsandroid.library.operation.LibraryUpdate;
import com.valnezo.cosmicoriginsandroid.library.operation.SignOut;
import com.valnezo.cosmicoriginsandroid.library.operation.Subscribe;
import com.valnezo.cosmicoriginsandroid.library.operation.exceptions.PurchasingException;
import com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProvider;
import com.valnezo.cosmicoriginsandroid.model.PropertyChange;
import com.valnezo.cosmicoriginsandroid.placeholder.SdcardBrowserActivity;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingActivity;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingService;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingServiceFactory;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.utils.DeviceUtils;
import com.valnezo.cosmicoriginsandroid.utils.NetworkUtils;
import com.valnezo.cosmicoriginsandroid.utils.UriUtils;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationState;

import java.util.List;

import javax.inject.Inject;

public class LibraryActivity extends PurchasingActivity {
	/**
	 * Fragment tag under which showAuthentication() adds the sign-in dialog to the fragment
	 * manager.
	 */
	public static final String AUTH_DIALOG_TAG = "authDialog";
	/**
	 * Stays true until a LibraryUpdate completes, and while it is true a network connection starts
	 * another update. onStart sets it again, so each return to the foreground allows one more
	 * successful update.
	 */
	private boolean _libraryUpdateNeeded = true;
	/**
	 * Set once onCreateOptionsMenu has run. Before that, workaroundMenuPrerendering() does
	 * nothing.
	 */
	private boolean _optionsMenuCreated = false;

	/**
	 * The injected fields are package-private so that the graph's adapter in this package can
	 * assign them. The constructor sets all of them, before onCreate reads them.
	 */
	@Inject
	PreviewCachingStrategyFactory _cachingStrategyFactory;

	@Inject
	LibraryModel _libraryModel;

	@Inject
	LibraryViewModel _libraryViewModel;

	@Inject
	TrackerService _trackerService;

	@Inject
	DeviceUtils _deviceUtils;

	@Inject
	ConfigService _configService;

	@Inject
	PurchasingServiceFactory _purchasingServiceFactory;

	@Inject
	FolioPreviewProvider _previewProvider;

	@Inject
	AuthenticationHandlerFactory _authenticationHandlerFactory;

	@Inject
	AuthenticationProvider _authenticationProvider;

	@Inject
	AuthProgressDialogFactory _authProgressDialogFactory;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	NetworkUtils _networkUtils;

	/**
	 * Both views are looked up in init() and are null until onCreate calls it.
	 */
	private CoverGridView _gridView;
	private ProgressBar _progressBar;

	public LibraryActivity() {
		// Depends on MainApplication.onCreate having built the graph. Before that,
		// getApplication() returns null and this line throws a NullPointerException.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_deviceUtils.setRequestedOrientation(this, SupportedOrientations.PORTRAIT_ONLY);

		// init() must come first, because the adapter and the caching strategy below use
		// _gridView.
		init();

		_libraryModel.getChangedSignal().add(_libraryChangeHandler);

		_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
		_authenticationProvider.getAuthenticationChangedSignal().add(_authChangeHandler);
		_libraryModel.getChangedSignal().add(_subscribedChangeHandler);


		CoverAdapter adapter = new CoverAdapter(this, _libraryViewModel, _previewProvider,
				_libraryViewModel.getDisplayableFolios());
		_libraryViewModel.updateDisplayableFolios();
		_gridView.setAdapter(adapter);

		// The one strategy object plays two roles: it observes the adapter's data changes and it
		// receives the grid's scroll events.
		PreviewCachingStrategy strategy = _cachingStrategyFactory.create(_gridView);
		adapter.registerDataSetObserver(strategy);
		_gridView.setOnScrollListener(strategy);

		setTitle(getResources().getString(R.string.all_issues));
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reset on every start so that a network change while the activity is visible can trigger
		// an update, even if an earlier update completed.
		_libraryUpdateNeeded = true;

		// Starts an update only when the model has no state-changing operation in progress, such
		// as a sign-out; a running operation is left alone.
		if (_libraryModel.getCurrentStateChangingOperation() == null) {
			_libraryModel.update();
		}
	}

	/**
	 * Takes the handlers of onCreate off the app's long-lived signals, its own and those of the
	 * grid, its adapter and banner, so they no longer keep or reach this destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		_libraryModel.getChangedSignal().remove(_libraryChangeHandler);
		_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
		_authenticationProvider.getAuthenticationChangedSignal().remove(_authChangeHandler);
		_libraryModel.getChangedSignal().remove(_subscribedChangeHandler);
		_gridView.release();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_library, menu);

		// The sign-in item is removed only when IntegratorId is empty and AccountId is set. If
		// both are empty, the item stays.
		if (Strings.isNullOrEmpty(_configService.getString("IntegratorId"))
				&& !Strings.isNullOrEmpty(_configService.getString("AccountId"))) {
			menu.removeItem(R.id.menu_authenticate);
		}

		// Without a configured default subscription there is nothing to buy, so the subscribe item
		// is removed. showSubscription() reads the same key.
		if (Strings.isNullOrEmpty(_configService.getString("Marketplace/Amazon/DefaultSubscription"))) {
			menu.removeItem(R.id.menu_subscribe);
		}

		String privacyPolicyUrl = _configService.getString("PrivacyPolicyUrl");
		// The item is kept only for a valid URI that is not a valid file URI. An invalid string or
		// a file URI removes it.
		if (!UriUtils.isUriValid(privacyPolicyUrl) || UriUtils.isFileUriValid(privacyPolicyUrl)) {
			menu.removeItem(R.id.menu_privacy_policy);
		}

		// These two items are removed from the inflated menu on every build.
		menu.removeItem(R.id.menu_sdcard_browser);
		menu.removeItem(R.id.menu_update_library);

		_optionsMenuCreated = true;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// findItem returns null for items removed in onCreateOptionsMenu, so each lookup is
		// checked before it is used.
		MenuItem authenticate = menu.findItem(R.id.menu_authenticate);
		if (authenticate != null) {
			if (_libraryModel.isSignedIn()) {
				authenticate.setTitle(getResources().getString(R.string.authenticationTitleSignedIn));
			} else {
				authenticate.setTitle(getResources().getString(R.string.authenticationTitleSignedOut));
			}
		}
		final MenuItem subscribe = menu.findItem(R.id.menu_subscribe);
		if (subscribe != null) {
			// Subscribe is hidden while a subscription is active and shown when there is none. The
			// signal handlers invalidate the menu so that this runs again when the state changes.
			if (_libraryModel.isCurrentlySubscribed()) {
				subscribe.setVisible(false);
			} else {
				subscribe.setVisible(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.menu_authenticate) {
			// One item toggles the sign-in state: when signed in it signs out immediately, and
			// when signed out it opens the sign-in dialog.
			if (_libraryModel.isSignedIn()) {
				_libraryModel.signOut();
			} else {
				showAuthentication();
			}
		} else if (item.getItemId() == R.id.menu_subscribe) {
			showSubscription();
		} else if (item.getItemId() == R.id.menu_privacy_policy) {
			// The item exists only if this URL passed the check in onCreateOptionsMenu.
			Uri webPage = Uri.parse(_configService.getString("PrivacyPolicyUrl"));
			Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
			startActivity(intent);
		} else if (item.getItemId() == R.id.menu_about) {
			showAboutDialog();
		} else if (item.getItemId() == R.id.menu_sdcard_browser) {
			Intent intent = new Intent(this, SdcardBrowserActivity.class);
			startActivityForResult(intent, 0);
		} else if (item.getItemId() == R.id.menu_update_library) {
			_libraryModel.update();
		}
		// Every item, whether handled here or not, is still passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}

	public void showAuthentication() {
		AuthenticationFragment frag = new AuthenticationFragment();
		frag.init(_libraryModel, _authenticationHandlerFactory, _authProgressDialogFactory, _networkUtils,
				_configService);

		frag.show(getFragmentManager(), AUTH_DIALOG_TAG);
	}

	public void showSubscription() {
		// The purchase runs on the background executor rather than on the calling thread, and its
		// result reaches the model from that executor.
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String subscriptionId = _configService.getString("Marketplace/Amazon/DefaultSubscription");
					PurchasingService.PurchaseResponse response = _purchasingServiceFactory.getPurchasingService()
							.purchase(LibraryActivity.this, subscriptionId, "");

					// An ERROR response is only logged. Any other response is passed to the model
					// together with the subscription id.
					if (response.response == PurchasingService.Response.ERROR) {
						DpsLog.i(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
					} else {
						_libraryModel.subscribe(subscriptionId, response);
					}
				} catch (Exception ex) {
					// Any exception from the purchase or from the model call is logged and
					// swallowed, so this path shows no dialog.
					DpsLog.i(DpsLogCategory.PURCHASING, ex, "[%s] Something went wrong while purchasing a subscription %s",
							_configService.getString("Marketplace/Amazon/DefaultSubscription"));
				}
			}
		});
	}

	private void showAboutDialog() {
		// The message is the magazine id, a blank line, then "v" and the compact viewer version,
		// with the client version in parentheses when it is not empty.
		String versionString = getResources().getString(R.string.magazineId) + "\n\n";
		versionString += "v" + MainApplication.VIEWER_VERSION.toCompactString();
		String clientVersion = _deviceUtils.getClientVersion();
		// getClientVersion() must not return null, or isEmpty() throws.
		if (!clientVersion.isEmpty()) {

			versionString += " (" + clientVersion + ")";
		}

		// The dialog is built on MainApplication's current activity rather than on this one, so it
		// depends on setCurrentActivity() having been called with a live activity.
		new AlertDialog.Builder(MainApplication.getCurrentActivity()).setMessage(versionString)
				.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				}).show();
	}

	private void alert(final int messageId) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A message id of 0 means there is no message, so nothing is shown. The ids
				// reaching here come from PurchasingException through _subscribeExceptionHandler.
				if (messageId != 0) {
					new AlertDialog.Builder(LibraryActivity.this).setMessage(messageId)
							.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
								}
							}).show();
				}
			}
		});
	}

	private void init() {
		super.setContentView(R.layout.activity_library);

		_progressBar = (ProgressBar) findViewById(R.id.activity_bar);
		// The bar is an indeterminate spinner, so only its visibility tells the user that an
		// operation is running.
		_progressBar.setIndeterminate(true);

		_gridView = (CoverGridView) findViewById(R.id.gridview);
	}

	private void workaroundMenuPrerendering() {
		/*
		 * The options menu may be built before the authentication and
		 * subscription state is known, so rebuild it once that state changes.
		 */
		if (_optionsMenuCreated) {
			// Posted to the UI thread so the menu is rebuilt there, whatever thread delivered the
			// signal.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LibraryActivity.this.invalidateOptionsMenu();
				}
			});
		}
	}

	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
			for (PropertyChange<LibraryModel> change : changes) {
				// Reads the model's current operation rather than the change's values. A null
				// operation fails every instanceof test, so nothing happens.
				if (change.getPropertyName().equals(LibraryModel.CURRENT_STATE_CHANGING_OPERATION)) {
					Operation operation = _libraryModel.getCurrentStateChangingOperation();
					if (operation instanceof LibraryUpdate || operation instanceof SignOut || operation instanceof Subscribe) {
						// Registered for each operation, so every new LibraryUpdate, SignOut or
						// Subscribe gets its own done notification, which later hides the bar.
						operation.getWorkDoneSignal().addOnce(_libraryOperationDoneHandler);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_progressBar.setVisibility(View.VISIBLE);
							}
						});
					}
					// Subscribe operations also get the exception handler, on the same done signal
					// as the progress handler.
					if (operation instanceof Subscribe) {
						((Subscribe) operation).getWorkDoneSignal().addOnce(_subscribeExceptionHandler);
					}
				}
				if (change.getPropertyName().equals(LibraryModel.IS_CURRENTLY_SUBSCRIBED)) {
					workaroundMenuPrerendering();
				}
			}
		}
	};

	private final Signal.Handler<Operation<Void>> _subscribeExceptionHandler = new Signal.Handler<Operation<Void>>() {

		@Override
		public void onDispatch(Operation<Void> value) {
			Throwable throwable = value.getThrowable();
			// Only purchasing failures turn into a dialog. Other throwables, or a null throwable,
			// are ignored.
			if (throwable instanceof PurchasingException) {
				alert(((PurchasingException) throwable).getAlertMessageId());
			}
		}
	};

	private final Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
		@Override
		public void onDispatch(NetworkInfo networkInfo) {
			// Needs a non-null, connected network and a pending update. For example, an update
			// fails while offline, the flag stays true, and the next connect event starts a new
			// update.
			if (_libraryUpdateNeeded && networkInfo != null && networkInfo.isConnected()) {
				if (_libraryModel.getCurrentStateChangingOperation() == null) {
					_libraryModel.update();
				}
			}
		}
	};

	private final Signal.Handler<Operation<Void>> _libraryOperationDoneHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> value) {
			// The flag is cleared only for a LibraryUpdate in the COMPLETED state. A sign-out, a
			// subscription or a failed update leaves it set, but every finished operation hides
			// the bar.
			if (value instanceof LibraryUpdate && value.getState() == OperationState.COMPLETED) {
				_libraryUpdateNeeded = false;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_progressBar.setVisibility(View.INVISIBLE);
				}
			});
		}
	};

	/**
	 * Whatever the new authentication state, the menu is rebuilt so that the sign-in title matches
	 * it.
	 */
	private Signal.Handler<Boolean> _authChangeHandler = new Signal.Handler<Boolean>() {
		@Override
		public void onDispatch(Boolean isAuthenticated) {
			workaroundMenuPrerendering();
		}
	};

	private Signal.Handler<List<PropertyChange<LibraryModel>>> _subscribedChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
			for (PropertyChange<LibraryModel> change : changes) {
				if (change.getPropertyName().equals(LibraryModel.IS_CURRENTLY_SUBSCRIBED)) {
					workaroundMenuPrerendering();
				}
			}
		}
	};
}
