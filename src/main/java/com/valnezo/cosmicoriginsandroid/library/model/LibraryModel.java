/*
 * Holds the library's folios and subscriptions, lazily loaded from the database, and runs the
 * sign-in, sign-out, subscribe and update operations. Each entry point hands off to the
 * BackgroundExecutor, and at most one state-changing operation may run at a time. That operation
 * registers itself, receives the current ModificationKey, and must present it to the add, remove
 * and setServerLastModifiedDate mutators. When it completes, the key is replaced so the old key
 * stops validating. Changes to the running operation, the signed-in state and the active
 * subscription are published as PropertyChange lists on _changedSignal.
 */
package com.valnezo.cosmicoriginsandroid.library.model;

import com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.library.operation.LibraryOperationFactory;
import com.valnezo.cosmicoriginsandroid.library.operation.LibraryUpdate;
import com.valnezo.cosmicoriginsandroid.library.operation.SignIn;
import com.valnezo.cosmicoriginsandroid.library.operation.SignOut;
import com.valnezo.cosmicoriginsandroid.library.operation.Subscribe;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.FolioFactory;
import com.valnezo.cosmicoriginsandroid.model.PropertyChange;
import com.valnezo.cosmicoriginsandroid.model.Subscription;
import com.valnezo.cosmicoriginsandroid.model.Subscription.SubscriptionHashKey;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingService.PurchaseResponse;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.Signal.Handler;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory.SignalImpl;
import com.valnezo.cosmicoriginsandroid.signal.collection.SignalingHashMap;
import com.valnezo.cosmicoriginsandroid.signal.collection.SignalingMap;
import com.valnezo.cosmicoriginsandroid.utils.KeyValidator;
import com.valnezo.cosmicoriginsandroid.utils.ModificationKey;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation.DoubleStartException;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationOwner;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationState;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@Singleton
@ThreadSafe
public class LibraryModel implements OperationOwner, KeyValidator {

	/**
	 * Property name reported on _changedSignal whenever a state-changing operation is registered
	 * or completes.
	 */
	public static final String CURRENT_STATE_CHANGING_OPERATION = "currentStateChangingOperation";

	@Inject
	LibraryOperationFactory _operationFactory;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	SignalFactory _signalFactory;

	@Inject
	FolioFactory _folioFactory;

	@Inject
	PersistenceManager _persistenceManager;

	/**
	 * Compared by identity in validateKey, and swapped for a new instance each time the
	 * state-changing operation completes.
	 */
	@GuardedBy("this")
	protected ModificationKey _modificationKey = new ModificationKey();

	@GuardedBy("this")
	protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

	/**
	 * Non-null only between registerOperation and operationComplete for an operation whose
	 * isStateChanging is true. The public entry points check it to decide whether to start, chain
	 * or drop a request.
	 */
	@GuardedBy("this")
	protected Operation<?> _currentStateChangingOperation = null;

	@GuardedBy("this")
	private boolean _haveLoadedFolios = false;

	/**
	 * Set to true before refreshIsCurrentlySubscribed runs on first load. That call re-enters
	 * _getSubscriptions, which then returns the cached map instead of loading again.
	 */
	protected boolean _haveLoadedSubscriptions = false;

	@GuardedBy("this")
	private final SignalingHashMap<String, Folio> _folios = new SignalingHashMap<String, Folio>();

	@GuardedBy("this")
	private final SignalingHashMap<SubscriptionHashKey, Subscription> _subscriptions = new SignalingHashMap<Subscription.SubscriptionHashKey, Subscription>();

	@GuardedBy("this")
	private String _serverLastModifiedDate = null;

	@GuardedBy("this")
	private Subscription _activeSubscription = null;

	/**
	 * Receives PropertyChange lists for CURRENT_STATE_CHANGING_OPERATION, IS_SIGNED_IN and
	 * IS_CURRENTLY_SUBSCRIBED.
	 */
	private final SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;

	public static final String IS_SIGNED_IN = "isSignedIn";
	final AuthenticationProvider _authenticationProvider;

	@Inject
	public LibraryModel(final SignalFactory signalFactory,
			final AuthenticationProvider authenticationProvider) {
		_changedSignal = signalFactory.createSignal();
		_authenticationProvider = authenticationProvider;
		// Registered in the constructor, so every authentication change is forwarded as an
		// IS_SIGNED_IN change for the model's whole lifetime.
		_authenticationProvider.getAuthenticationChangedSignal().add(
				_authenticationChangedHandler);
	}

	/**
	 * On a database error the cached map is returned anyway, possibly empty or partly filled, so
	 * callers never see the exception.
	 */
	public SignalingMap<String, Folio> getFolios() {
		SignalingHashMap<String, Folio> hashMap;

		try {
			hashMap = _getFolios();
		} catch (SQLException ex) {
			DpsLog.e(DpsLogCategory.DATABASE, ex,
					"There was a problem accessing the Database");
			hashMap = _folios;
		}

		return (hashMap);
	}

	/**
	 * The first successful call fills _folios from the DAO inside a transaction. Later calls
	 * return the same map without touching the database.
	 */
	private SignalingHashMap<String, Folio> _getFolios() throws SQLException {
		return (_persistenceManager
				.createTransaction(new Callable<SignalingHashMap<String, Folio>>() {

					@Override
					public SignalingHashMap<String, Folio> call()
							throws Exception {
						SignalingHashMap<String, Folio> hashMap;

						synchronized (LibraryModel.this) {
							try {
								if (!_haveLoadedFolios) {

									for (Folio folio : Folio.getDao()) {
										_folios.put(folio.getId(), folio);
									}

									// The flag is set only after the whole DAO loop succeeds. If
									// loading fails partway, the next call retries, and put
									// replaces any folios already loaded under the same id.
									_haveLoadedFolios = true;
								}

								hashMap = _folios;
							}
							catch (SQLException ex) {
								DpsLog.e(DpsLogCategory.DATABASE, ex,
										"There was a problem accessing the Database");
								hashMap = _folios;
							}
						}

						return (hashMap);
					}
				}));
	}

	public SignalingMap<SubscriptionHashKey, Subscription> getSubscriptions() {
		SignalingHashMap<SubscriptionHashKey, Subscription> hashMap;

		try {
			hashMap = _getSubscriptions();
		} catch (SQLException ex) {
			DpsLog.e(DpsLogCategory.DATABASE, ex,
					"There was a problem accessing the Database");
			hashMap = _subscriptions;
		}

		return (hashMap);
	}

	private SignalingHashMap<SubscriptionHashKey, Subscription> _getSubscriptions()
			throws SQLException {
		return (_persistenceManager
				.createTransaction(new Callable<SignalingHashMap<SubscriptionHashKey, Subscription>>() {

					@Override
					public SignalingHashMap<SubscriptionHashKey, Subscription> call()
							throws Exception {
						SignalingHashMap<SubscriptionHashKey, Subscription> hashMap;

						synchronized (LibraryModel.this) {
							try {
								if (!_haveLoadedSubscriptions) {

									for (Subscription subscription : Subscription
											.getDao()) {
										_subscriptions.put(
												subscription.getHashKey(),
												subscription);
									}

									// refreshIsCurrentlySubscribed runs while this thread still
									// holds the model's lock; Java monitors are reentrant, so its
									// own synchronized block does not block.
									_haveLoadedSubscriptions = true;
									refreshIsCurrentlySubscribed();
								}

								hashMap = _subscriptions;
							}
							catch (SQLException ex) {
								DpsLog.e(DpsLogCategory.DATABASE, ex,
										"There was a problem accessing the Database");
								hashMap = _subscriptions;
							}
						}

						return (hashMap);
					}
				}));
	}

	public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal() {
		return (_changedSignal);
	}

	public void addFolios(final ModificationKey modificationKey,
			final List<Folio> folios) {
		// Only the running state-changing operation holds the current key; any other key,
		// including an earlier operation's, throws before anything is read or changed.
		if (!(validateKey(modificationKey))) {
			throw (new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item"));
		}

		try {
			// A staging map keyed by id, so if the list holds two folios with the same id, the
			// later one wins.
			Map<String, Folio> map = new HashMap<String, Folio>();

			for (Folio folio : folios) {
				map.put(folio.getId(), folio);
			}

			// Called before taking the lock, so the lazy load happens first and the edit applies
			// to the fully loaded map.
			SignalingHashMap<String, Folio> folioMap = _getFolios();

			synchronized (this) {
				folioMap.putAll(map);
			}
		} catch (SQLException ex) {
			DpsLog.e(DpsLogCategory.DATABASE, ex,
					"There was a problem accessing the Database");
		}
	}

	public void removeFolios(final ModificationKey modificationKey,
			final List<Folio> folios) {
		if (!(validateKey(modificationKey))) {
			throw (new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item"));
		}

		try {
			List<String> list = new ArrayList<String>();

			for (Folio folio : folios) {
				list.add(folio.getId());
			}

			SignalingHashMap<String, Folio> folioMap = _getFolios();

			// removeAll takes the list of ids built above; ids that are not in the map are
			// presumably ignored.
			synchronized (this) {
				folioMap.removeAll(list);
			}
		} catch (SQLException ex) {
			DpsLog.e(DpsLogCategory.DATABASE, ex,
					"There was a problem accessing the Database");
		}
	}

	public void addSubscriptions(final ModificationKey modificationKey,
			final List<Subscription> subscriptions) {
		if (!(validateKey(modificationKey))) {
			throw (new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item"));
		}

		try {
			Map<SubscriptionHashKey, Subscription> map = new HashMap<Subscription.SubscriptionHashKey, Subscription>();

			for (Subscription subscription : subscriptions) {
				map.put(subscription.getHashKey(), subscription);
			}

			SignalingHashMap<SubscriptionHashKey, Subscription> subscriptionMap = _getSubscriptions();

			synchronized (this) {
				subscriptionMap.putAll(map);
				// Recomputes the active subscription under the same lock, so a newly added
				// subscription with no end date can become active, and listeners are told.
				refreshIsCurrentlySubscribed();
			}
		} catch (SQLException ex) {
			DpsLog.e(DpsLogCategory.DATABASE, ex,
					"There was a problem accessing the Database");
		}
	}

	public void removeSubscriptions(final ModificationKey modificationKey,
			final List<Subscription> subscriptions) {
		if (!(validateKey(modificationKey))) {
			throw (new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item"));
		}

		try {

			List<SubscriptionHashKey> list = new ArrayList<SubscriptionHashKey>();

			for (Subscription subscription : subscriptions) {
				list.add(subscription.getHashKey());
			}

			SignalingHashMap<SubscriptionHashKey, Subscription> subscriptionMap = _getSubscriptions();

			synchronized (this) {
				subscriptionMap.removeAll(list);
				refreshIsCurrentlySubscribed();
			}
		} catch (SQLException ex) {
			DpsLog.e(DpsLogCategory.DATABASE, ex,
					"There was a problem accessing the Database");
		}
	}

	/**
	 * Starts a LibraryUpdate only when no state-changing operation is running; otherwise the
	 * request is silently ignored.
	 */
	public void update() {
		Operation<?> operation = getCurrentStateChangingOperation();

		if (operation == null) {
			LibraryUpdate update = _operationFactory.createUpdate(LibraryModel.this);
			
			try {
				update.start(_executor);
			} catch (DoubleStartException ex) {
				DpsLog.w(DpsLogCategory.MODEL, ex, "Unexpected double start");
			}
		}
	}

	/**
	 * If an update is running, it is cancelled and the sign-in runs once the update's removed
	 * signal fires. If a different state-changing operation is running, the request is dropped.
	 */
	public void signIn(final String username, final String password) {
		Operation<?> operation = getCurrentStateChangingOperation();

		if (operation == null) {
			_signIn(username, password);
		} else if (operation instanceof LibraryUpdate) {
			// The handler captures this call's credentials and clears the field once it runs, so
			// only the latest chained sign-in is kept.
			_chainedSignInHandler = new Handler<Operation<Void>>() {

				@Override
				public void onDispatch(Operation<Void> value) {
					_signIn(username, password);
					_chainedSignInHandler = null;
				}
			};

			((LibraryUpdate)operation).getRemovedSignal().addOnce(_chainedSignInHandler);
			operation.cancel();
		}
	}

	/**
	 * Holds the pending chained sign-in handler; it is null when no sign-in is waiting on an
	 * update.
	 */
	private Handler<Operation<Void>> _chainedSignInHandler = null;

	/**
	 * Checks again for a running state-changing operation because it may run later from a chained
	 * handler. If another operation took over in between, nothing starts.
	 */
	private void _signIn(final String username, final String password) {
		Operation<?> operation = getCurrentStateChangingOperation();

		if (operation == null) {
			SignIn signIn = _operationFactory.createSignIn(this, username,
					password);
			// Listens for the operation's removal so a completed sign-in triggers a library
			// update.
			signIn.getRemovedSignal().addOnce(_signInFinishedHandler);

			try {
				signIn.start(_executor);
			} catch (DoubleStartException ex) {
				DpsLog.w(DpsLogCategory.MODEL, ex, "Unexpected double start");
			}
		}
	}

	/**
	 * Follows the same chaining as signIn, but uses one shared handler field because sign-out has
	 * no arguments to capture.
	 */
	public void signOut() {
		Operation<?> operation = getCurrentStateChangingOperation();

		if (operation == null) {
			_signOut();
		} else if (operation instanceof LibraryUpdate) {
			((LibraryUpdate)operation).getRemovedSignal().addOnce(
					_chainedSignOutHandler);
			operation.cancel();
		}
	}

	private final Handler<Operation<Void>> _chainedSignOutHandler = new Handler<Operation<Void>>() {

		@Override
		public void onDispatch(Operation<Void> operation) {
			_signOut();
		}
	};

	private void _signOut() {
		Operation<?> operation = getCurrentStateChangingOperation();

		if (operation == null) {
			SignOut signOut = _operationFactory.createSignOut(this);

			try {
				signOut.start(_executor);
			} catch (DoubleStartException ex) {
				DpsLog.w(DpsLogCategory.MODEL, ex, "Unexpected double start");
			}
		}
	}

	/**
	 * Attached only to the active subscription. A change to its endDate re-runs the
	 * active-subscription check.
	 */
	private final Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler = new Handler<List<PropertyChange<Subscription>>>() {

		@Override
		public void onDispatch(List<PropertyChange<Subscription>> value) {
			for (PropertyChange<Subscription> change : value) {
				if (change.getPropertyName().equals("endDate")) {
					refreshIsCurrentlySubscribed();
				}
			}
		}
	};

	public static final String IS_CURRENTLY_SUBSCRIBED = "isCurrentlySubscribed";

	/**
	 * If an update is running it is suspended, unlike signIn and signOut, which cancel it; the
	 * subscribe then runs from the update's removed signal.
	 */
	public void subscribe(final String sku, final PurchaseResponse reciept) {
		Operation<?> operation = getCurrentStateChangingOperation();

		if (operation == null) {
			_subscribe(sku, reciept);
		} else if (operation instanceof LibraryUpdate) {
			_chainedSubscribeHandler = new Handler<Operation<Void>>() {

				@Override
				public void onDispatch(Operation<Void> value) {
					_subscribe(sku, reciept);
					_chainedSubscribeHandler = null;
				}
			};

			((LibraryUpdate)operation).getRemovedSignal().addOnce(_chainedSubscribeHandler);
			operation.suspend();
		}
	}

	private Handler<Operation<Void>> _chainedSubscribeHandler = null;

	private void _subscribe(final String sku, final PurchaseResponse reciept) {
		Operation<?> operation = getCurrentStateChangingOperation();

		if (operation == null) {
			Subscribe subscribe = _operationFactory.createSubscribe(this, sku,
					reciept);
			subscribe.getRemovedSignal().addOnce(_subscribeFinishedHandler);

			try {
				subscribe.start(_executor);
			} catch (DoubleStartException ex) {
				DpsLog.w(DpsLogCategory.MODEL, ex, "Unexpected double start");
			}
		}
	}

	/**
	 * After a sign-in reaches COMPLETED, the library is refreshed. Any other final state leaves it
	 * unchanged.
	 */
	private Handler<Operation<Void>> _signInFinishedHandler = new Handler<Operation<Void>>() {

		@Override
		public void onDispatch(Operation<Void> operation) {
			if (OperationState.COMPLETED.equals(operation.getState())) {
				update();
			}
		}
	};

	private Handler<Operation<Void>> _subscribeFinishedHandler = new Handler<Operation<Void>>() {

		@Override
		public void onDispatch(Operation<Void> operation) {
			if (OperationState.COMPLETED.equals(operation.getState())) {
				update();
			}
		}
	};

	/**
	 * Reference equality, so only the exact ModificationKey object handed out by registerOperation
	 * passes.
	 */
	@Override
	public synchronized boolean validateKey(ModificationKey key) {
		return (key == _modificationKey);
	}

	@Override
	public synchronized SignalingMap<String, Operation<?>> getCurrentOperations() {
		return (_currentOperations);
	}

	@Override
	public synchronized Operation<?> getCurrentStateChangingOperation() {
		return (_currentStateChangingOperation);
	}

	/**
	 * Registers a running operation. A state-changing operation takes the single state-changing
	 * slot and receives the current ModificationKey.
	 */
	@Override
	public synchronized void registerOperation(Operation<?> operation) {

		List<PropertyChange<LibraryModel>> changes = null;

		if (operation.isStateChanging()) {
			// A second state-changing operation fails here, before it is added to
			// _currentOperations or given the key.
			if (_currentStateChangingOperation != null) {
				throw (new IllegalArgumentException(
						"Cannot add a StateChanging Operation when one already exists"));
			}
			
			_currentStateChangingOperation = operation;
			operation.provideKey(_modificationKey);
			changes = PropertyChange.createList(this,
					CURRENT_STATE_CHANGING_OPERATION, null,
					_currentStateChangingOperation);
		}

		// Every operation, state-changing or not, is tracked by id until operationComplete removes
		// it.
		_currentOperations.put(operation.getId(), operation);

		if (changes != null) {
			// Dispatch happens after the map update, so listeners reacting to the change see the
			// operation in getCurrentOperations.
			_changedSignal.dispatch(changes);
		}
	}

	@Override
	public synchronized void operationComplete(Operation<?> operation) {
		_currentOperations.remove(operation.getId());

		// Clearing the slot only for the state-changing operation itself means that finishing an
		// ordinary operation leaves the key and the slot untouched.
		if (_currentStateChangingOperation == operation) {
			_currentStateChangingOperation = null;
			// Replacing the key invalidates the one given to the finished operation, so it can no
			// longer modify folios, subscriptions or the date.
			_modificationKey = new ModificationKey();
			List<PropertyChange<LibraryModel>> changes = PropertyChange
					.createList(this, CURRENT_STATE_CHANGING_OPERATION,
							operation, null);
			_changedSignal.dispatch(changes);
		}
	}

	public synchronized String getServerLastModifiedDate() {
		return (_serverLastModifiedDate);
	}

	public void setServerLastModifiedDate(final ModificationKey modificationKey,
			final String serverLastModifiedDate) {
		if (!(validateKey(modificationKey))) {
			throw (new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item"));
		}

		synchronized (this) {
			_serverLastModifiedDate = serverLastModifiedDate;
		}
	}

	/**
	 * Reads the authentication provider directly; the model keeps no copy of the signed-in state.
	 */
	public boolean isSignedIn() {
		return (_authenticationProvider.isAuthenticated());
	}

	/**
	 * Triggers the lazy subscription load first, because _activeSubscription is only set by
	 * refreshIsCurrentlySubscribed, which that load runs.
	 */
	public boolean isCurrentlySubscribed() {
		if (!_haveLoadedSubscriptions) {
			try {
				_getSubscriptions();
			} catch (SQLException ex) {
				DpsLog.e(DpsLogCategory.DATABASE, ex,
						"There was a problem accessing the Database");
			}
		}

		return (_activeSubscription != null);
	}

	private final Handler<Boolean> _authenticationChangedHandler = new Handler<Boolean>() {

		@Override
		public void onDispatch(final Boolean value) {
			boolean authenticated = value.booleanValue();
			// The old value is given as the inverse of the new one, so a dispatch of true reports
			// a change from false to true.
			_changedSignal.dispatch(PropertyChange.createList(
					LibraryModel.this, IS_SIGNED_IN, !authenticated,
					authenticated));
		}
	};

	/**
	 * Picks the active subscription, keeps the endDate listener on it alone, and dispatches
	 * IS_CURRENTLY_SUBSCRIBED only when the active subscription is set, swapped or cleared.
	 */
	private void refreshIsCurrentlySubscribed() {
		boolean isSubscribedChanged = false;
		boolean isSubscribed = false;

		try {
			SignalingHashMap<SubscriptionHashKey, Subscription> subscriptionMap = _getSubscriptions();

			synchronized (this) {
				// The first subscription without an end date is the active one
				for (Subscription subscription : subscriptionMap.values()) {
					if (subscription.getEndDate() == null) {
						isSubscribed = true;

						// Example: if A is active and a newly added B is the first found without
						// an end date, the listener moves from A to B and a change is reported. If
						// A is found again, nothing is reported.
						if (_activeSubscription != subscription) {
							if (_activeSubscription != null) {
								_activeSubscription.getChangedSignal().remove(
										_subscriptionChangedHandler);
							}

							_activeSubscription = subscription;
							_activeSubscription.getChangedSignal().add(
									_subscriptionChangedHandler);
							isSubscribedChanged = true;
						}

						break;
					}
				}

				// Example: when the active subscription's endDate becomes non-null, no
				// subscription matches, the active one is cleared and a true-to-false change is
				// dispatched.
				if (!isSubscribed && _activeSubscription != null) {
					isSubscribedChanged = true;
					_activeSubscription = null;
				}
			}
		} catch (SQLException ex) {
			DpsLog.e(DpsLogCategory.DATABASE, ex,
					"There was a problem accessing the Database");
		}

		// The dispatch comes after this method's synchronized block, using only local copies of
		// the result.
		if (isSubscribedChanged) {
			_changedSignal.dispatch(PropertyChange.createList(this,
					IS_CURRENTLY_SUBSCRIBED, !isSubscribed, isSubscribed));
		}
	}

	/**
	 * Writes every cached folio and subscription in one transaction, loading the caches first if
	 * they have not been loaded yet. A database error is logged and not rethrown.
	 */
	public void persist() {
		try {
			_persistenceManager.createTransaction(new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					for (Folio folio : _getFolios().values()) {
						folio.persist();
					}

					for (Subscription subscription : _getSubscriptions()
							.values()) {
						subscription.persist();
					}

					return (null);
				}
			});
		} catch (SQLException ex) {
			DpsLog.e(DpsLogCategory.DATABASE, ex,
					"Error when trying to persist LibraryModel state to database");
		}
	}
}
