package com.valnezo.cosmicoriginsandroid.entitlement;

import android.content.SharedPreferences;

import com.google.common.base.Strings;
import com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider;
import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.entitlement.exceptions.EntitlementException;
import com.valnezo.cosmicoriginsandroid.entitlement.exceptions.EntitlementsRetrievalException;
import com.valnezo.cosmicoriginsandroid.library.model.Marketplace;
import com.valnezo.cosmicoriginsandroid.purchasing.Receipt;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.DeviceUtils;
import com.valnezo.cosmicoriginsandroid.utils.HttpUtils;
import com.valnezo.cosmicoriginsandroid.utils.SharedPreferencesFactory;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import static com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory.ENTITLEMENT;

/**
 * A service to connect with the entitlement server.  Consumers of this service
 * generally shouldn't construct this class directly, but should inject this class
 * using dagger and use the singleton instance throughout the
 * application.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {
    /**
     * Parameter names sent to the entitlement server in query strings and form bodies.
     */
    public static final String EMAIL_PARAM = "emailAddress";
    public static final String PASSWORD_PARAM = "password";
    public static final String TICKET_PARAM = "ticket";
    public static final String RECEIPT_PARAM = "receipt";
    public static final String APP_ID_PARAM = "appId";
    public static final String APP_VERSION_PARAM = "appVersion";
    public static final String STORE_PARAM = "store";
    public static final String TARGET_DIMENSION_PARAM = "targetDimension";
    public static final String TARGET_DIMENSION_ALL = "all";
    public static final String PRODUCT_ID_PARAM = "productId";

    public static final String ANDROID_STORE = "android";
    public static final String AMAZON_STORE = "amazon";

    /**
     * SharedPreferences file that holds the ticket, the login flag and the queued-logout flag
     * across restarts.
     */
    private static final String ENTITLEMENT_PREFS = "EntitlementPrefs";
    private static final String ENTITLEMENT_TICKET = "entitlementTicket";
    private static final String ENTITLEMENT_LOGGED_IN = "entitlementLoggedIn";
    private static final String ENTITLEMENT_LOGOUT_QUEUED = "entitlementLogoutQueued";

    SharedPreferencesFactory _sharedPreferencesFactory;
    SignalFactory _signalFactory;
    BackgroundExecutor _backgroundExecutor;

    @Inject HttpUtils _httpUtils;
    @Inject ConfigService _configService;
    @Inject EntitlementXmlParser _xmlParser;
    @Inject DeviceUtils _deviceUtils;

    /**
     * Null means not yet loaded. The two Booleans are read lazily from preferences on first use.
     */
    private String _ticket = null;
    private Boolean _logoutQueued = null;
    private Boolean _isAuthenticated = null;
    private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;

    @Inject
    public EntitlementService(SignalFactory signalFactory, final BackgroundExecutor backgroundExecutor, SharedPreferencesFactory prefsFactory) {
        _sharedPreferencesFactory = prefsFactory;
        _signalFactory = signalFactory;
        _backgroundExecutor = backgroundExecutor;
        // Created before the background seed is scheduled, so the signal exists by the time any
        // caller can reach the instance.
        _authenticationChangedSignal = _signalFactory.createSignal();

        // Reads the persisted login flag off the calling thread. This touches only shared
        // preferences, because the injected fields are not set yet. isAuthenticated() seeds the
        // value itself if this has not run.
        _backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                seedAuthenticationValue();
            }
        });
    }

    /**
     * Returns the entitlement ticket for this session.  If a ticket is
     * not found in persisted storage, it will registers the device with
     * the entitlement server to get a ticket.
     * @return the ticket associated with this session.
     */
    public synchronized String getTicket() {
        // Lookup order: memory, then persisted preferences, then a new registration with the
        // server.
        if(_ticket == null) {
            _ticket = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).getString(ENTITLEMENT_TICKET, null);
            if(_ticket == null) {
                try {
                    // registerDevice() returns null on failure, and setTicket rejects null or
                    // empty with IllegalArgumentException. Catching it leaves the ticket null, so
                    // this call returns null and the next call tries to register again.
                    setTicket(registerDevice());
                } catch (IllegalArgumentException ex) {
                    _ticket = null;
                }
            }
        }
        // A logout that failed earlier is retried here once a ticket is available. Without a
        // ticket there is nothing to log out, so the queued flag is simply cleared.
        if(isLogoutQueued()) {
            if(_ticket != null) {
                logout();
            }
            else {
                setLogoutQueued(false);
            }
        }

        return _ticket;
    }

    /**
     * Method to register a receipt with the entitlement server for a specific
     * library product.
     * @param productId The library product id for which this receipt is being registered.
     * @param receipt The receipt for this entitlement.
     * @throws EntitlementException
     * @throws IOException
     */
    public void registerReceipt(String productId, Receipt receipt) throws EntitlementException, IOException {
        HttpURLConnection urlConnection = null;
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();

        // getTicket() may register the device over the network and may return null.
        queryParams.add(new BasicNameValuePair(TICKET_PARAM, getTicket()));
        formParams.add(new BasicNameValuePair(RECEIPT_PARAM, receipt.toString()));

        try {
            // Create the connection using the specified connection endpoint,
            // query parameters, and post parameters.
            urlConnection = _httpUtils.createConnection(_configService.getString("Endpoints/EntitlementOrigin") +
                    "/accounts/" +
                    _configService.getString("AccountId") +
                    "/issues/" +
                    productId +
                    "/receipt", queryParams, formParams, "POST");
            // If we successfully created a connection, connect, and parse the response.
            if(urlConnection != null) {
                urlConnection.connect();
                if(HttpUtils.isHttpSuccessful(urlConnection.getResponseCode())) {
                    // A successful response carries a ticket response that can replace the ticket
                    // and change the login state.
                    updateFromTicketResponse(_xmlParser.parseTicketResponse(urlConnection.getInputStream()));
                } else {
                    // Error responses go to the parser's error stream handler. If it returns
                    // without throwing, this method returns normally.
                    _xmlParser.throwReceiptRegistrationError(urlConnection.getErrorStream());
                }
            }
        }
        catch (EntitlementParserException ex) {
            // An unparseable response is only logged. The caller sees a normal return.
            DpsLog.e(ENTITLEMENT, ex);
        }
        finally {
            // The connection is always released, whether the call succeeded or threw.
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Method to register a subscription receipt with the entitlement server for a specific
     * library product.
     * @param receipt The receipt for this entitlement.
     * @throws EntitlementException
     * @throws IOException
     */
    public void registerSubscriptionReceipt(Receipt receipt) throws EntitlementException, IOException {
        // Same flow as registerReceipt, but posted to the account-level receipt endpoint with no
        // product id in the path.
        HttpURLConnection urlConnection = null;
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();

        queryParams.add(new BasicNameValuePair(TICKET_PARAM, getTicket()));
        formParams.add(new BasicNameValuePair(RECEIPT_PARAM, receipt.toString()));

        try {
            // Create the connection using the specified connection endpoint,
            // query parameters, and post parameters.
            urlConnection = _httpUtils.createConnection(_configService.getString("Endpoints/EntitlementOrigin") +
                    "/accounts/" +
                    _configService.getString("AccountId") +
                    "/receipt", queryParams, formParams, "POST");
            // If we successfully created a connection, connect, and parse the response.
            if(urlConnection != null) {
                urlConnection.connect();
                if(HttpUtils.isHttpSuccessful(urlConnection.getResponseCode())) {
                    updateFromTicketResponse(_xmlParser.parseTicketResponse(urlConnection.getInputStream()));
                } else {
                    _xmlParser.throwReceiptRegistrationError(urlConnection.getErrorStream());
                }
            }
        }
        catch (EntitlementParserException ex) {
            DpsLog.e(ENTITLEMENT, ex);
        }
        finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Get all entitlements associated with the current ticket.
     * @return The list of entitlements associated with the ticket.
     * @throws EntitlementException
     */
    public List<Entitlement> getEntitlements() throws EntitlementException {
        // An empty list sent to the server means all entitlements for the ticket.
        return this._getEntitlements(new ArrayList<String>());
    }

    /**
     * Get entitlements for a list of products, associated with the current ticket.
     * @param productIds The list of productIds for which to return entitlements.
     * @return The list of entitlements for the specified list of productIds.
     * @throws EntitlementException
     */
    public List<Entitlement> getEntitlements(List<String> productIds) throws EntitlementException {
        // An explicitly empty request returns an empty list without a server call. Passing it on
        // would be read as "all entitlements".
        if(productIds.isEmpty()) {
            return new ArrayList<Entitlement>();
        }
        return this._getEntitlements(productIds);
    }

    /**
     * Helper method to get entitlements for an empty or populated list of productIds.
     * @param productIds The list of productIds for which to return entitlements.
     * @return The entitlements from the server, or null if none were retrieved.
     * @throws EntitlementException
     */
    private List<Entitlement> _getEntitlements(List<String> productIds) throws EntitlementException {
        // Stays null if no connection is created or if the error handler returns without throwing.
        EntitlementsResponse entitlementsResponse = null;
        HttpURLConnection urlConnection = null;
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();

        // Add the ticket to the query params.
        queryParams.add(new BasicNameValuePair(TICKET_PARAM, getTicket()));
        // Add all productIds to the form params (if any).
        for(String productId : productIds) {
        	// Each product id is added as a separate pair under the same name.
        	formParams.add(new BasicNameValuePair(PRODUCT_ID_PARAM, productId));
        }

        try {
            urlConnection = _httpUtils.createConnection(_configService.getString("Endpoints/EntitlementOrigin") +
                    "/accounts/" +
                    _configService.getString("AccountId"),
                    queryParams,
                    formParams,
                    "POST");

            if(urlConnection != null) {
                urlConnection.connect();
                if(HttpUtils.isHttpSuccessful(urlConnection.getResponseCode())) {
                    entitlementsResponse = _xmlParser.parseEntitlementsResponse(urlConnection.getInputStream());
                    // Entitlement responses also update the ticket and the login state.
                    updateFromTicketResponse(entitlementsResponse.ticketResponse);
                    DpsLog.d(ENTITLEMENT, "Got entitlements %s", entitlementsResponse.entitlements);
                } else {
                    _xmlParser.throwEntitlementsRetrievalError(urlConnection.getErrorStream());
                }
            }
        } catch(EntitlementParserException ex) {
            // Parse failures and I/O failures are both reported to callers as
            // EntitlementsRetrievalException with code 26.
            throw new EntitlementsRetrievalException(26, "unable to parse entitlements response.", ex);
        } catch(IOException ex) {
            throw new EntitlementsRetrievalException(26, "IOException while trying to connect to communicate with entitlement server.", ex);
        } finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Null, not an empty list, when nothing was parsed.
        return entitlementsResponse != null?entitlementsResponse.entitlements:null;
    }

    /**
     * Determines if the user has been successfully authenticated with the Entitlement server.
     * @return true if the user has been successfully authenticated, false otherwise.
     */
    @Override
    public boolean isAuthenticated() {
        // Covers calls made before the constructor's background seed has run.
        if(_isAuthenticated == null) {
            seedAuthenticationValue();
        }

        return _isAuthenticated;
    }

    /**
     * Provides a signal to listen for authentication changes.
     * @return the signal that will fire when _isAuthenticated changes.
     */
    @Override
    public Signal<Boolean> getAuthenticationChangedSignal() {
        return _authenticationChangedSignal;
    }

    /**
     * Logs the user out of the entitlement server.
     */
    @Override
    public void logout() {
        // Runs when the user is logged in, or when an earlier logout attempt failed and was
        // queued.
        if(isAuthenticated() || isLogoutQueued()) {
            HttpURLConnection urlConnection = null;
            // Local state is cleared before the request, so listeners see the logout even if the
            // server call fails.
            setAuthenticationValue(false);
            // Must come before getTicket() below. getTicket() calls logout() while a logout is
            // queued, so clearing the flag first keeps that from recursing.
            setLogoutQueued(false);
            List<NameValuePair> queryParams = new ArrayList<NameValuePair>();

            queryParams.add(new BasicNameValuePair(TICKET_PARAM, getTicket()));

            try {
                // Logout sends only the ticket, as a query parameter, with no form body.
                urlConnection = _httpUtils.createConnection(_configService.getString("Endpoints/EntitlementOrigin") + "/user/logout", queryParams, null, "POST");
                if(urlConnection != null) {
                    urlConnection.connect();
                    if(HttpUtils.isHttpSuccessful(urlConnection.getResponseCode())) {
                        updateFromTicketResponse(_xmlParser.parseTicketResponse(urlConnection.getInputStream()));
                    } else {
                        _xmlParser.throwTicketParseError(urlConnection.getErrorStream());
                    }
                }
            } catch(Exception ex) {
                // Any failure re-queues the logout so the next getTicket() retries it. Only the
                // three listed exception types are logged.
                setLogoutQueued(true);
                if(ex instanceof IOException) {
                    DpsLog.e(ENTITLEMENT, ex, "Error while authenticating.");
                } else if(ex instanceof EntitlementParserException) {
                    DpsLog.e(ENTITLEMENT, ex, "Error while parsing authentication response.");
                } else if(ex instanceof EntitlementException) {
                    DpsLog.e(ENTITLEMENT, ex, "Unsuccessful response from the entitlement server.");
                }
            } finally {
                if(urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    /**
     * Authenticates the user with the entitlement server.
     * @param username The username with which to authenticate.
     * @param password The password with which to authenticate.
     * @return true if authentication is successful, false otherwise.
     * @throws Exception
     */
    @Override
    public boolean authenticate(String username, String password)
            throws Exception {
        // Rejected before any network call or ticket registration.
        if(Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
            throw new IllegalArgumentException("username or password was null or empty");
        }

        HttpURLConnection urlConnection = null;
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();

        // The current ticket, possibly an anonymous device ticket, is sent so the server can
        // associate the login with it.
        queryParams.add(new BasicNameValuePair(TICKET_PARAM, getTicket()));
        formParams.add(new BasicNameValuePair(EMAIL_PARAM, username));
        formParams.add(new BasicNameValuePair(PASSWORD_PARAM, password));
        formParams.add(new BasicNameValuePair(APP_ID_PARAM, this._deviceUtils.getApplicationId()));
        formParams.add(new BasicNameValuePair(APP_VERSION_PARAM, this._deviceUtils.getMarketingVersion()));

        // Retrieve the user token from the server.
        try {
            // Failures while creating the connection or connecting are wrapped as
            // EntitlementException with code 26. Exceptions from reading the response propagate as
            // thrown.
            urlConnection = _httpUtils.createConnection(_configService.getString("Endpoints/EntitlementOrigin") +
                    "/integrators/" + _configService.getString("IntegratorId") + "/accounts/" +
                    _configService.getString("AccountId") + "/tickets",
                    queryParams,
                    formParams,
                    "POST");
        } catch (Exception ex) {
            throw new EntitlementException(26,
                    ex.getMessage(), ex, true);
        }

        // Parse the ticket response.  Can the response contain a user token?
        try {
            if(urlConnection != null) {
                try {
                    urlConnection.connect();
                } catch(Exception ex) {
                    throw new EntitlementException(26,
                            ex.getMessage(), ex, true);
                }
                if (HttpUtils.isHttpSuccessful(urlConnection.getResponseCode())) {
                    updateFromTicketResponse(_xmlParser.parseTicketResponse(urlConnection.getInputStream()));
                } else {
                    _xmlParser.throwTicketParseError(urlConnection.getErrorStream());
                }
            }
        }
        finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Reflects the isLoggedIn value applied by updateFromTicketResponse. If no connection was
        // created, it returns the previous state unchanged.
        return isAuthenticated();
    }

    /**
     * Sets the entitlement ticket to be used by this service.  Generally, this
     * should not be necessary, as the ticket will automatically be generated if
     * the ticket is found not to exist in persisted storage.  This is helpful,
     * however, if an application wants to "prime" the entitlement service with
     * a particular ticket at startup.
     *
     * @param ticket The ticket to set for this session.
     */
    protected synchronized void setTicket(String ticket) {
        // Setting the current ticket again is a no-op, which avoids a redundant write. A differing
        // null or empty ticket is rejected, never stored.
        if(_ticket == null || !_ticket.equals(ticket)) {
            if(Strings.isNullOrEmpty(ticket)) {
                throw new IllegalArgumentException("Ticket must be " +
                        "non-empty. Ticket passed in was: " + ticket);
            }

            _ticket = ticket;
            SharedPreferences.Editor prefsEditor = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).edit();
            prefsEditor.putString(ENTITLEMENT_TICKET, _ticket);
            // apply() writes asynchronously. The in-memory field is already updated above.
            prefsEditor.apply();
        }
    }

    /**
     * Registers the device with the entitlement server to obtain a ticket.
     * @return the ticket from the server, or null if registration failed.
     */
    protected String registerDevice() {
        String ticket = null;
        HttpURLConnection urlConnection = null;
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        // The store value follows the configured marketplace: "amazon" for AMAZON, otherwise
        // "android".
        String storeValue = _configService.getMarketplace() == Marketplace.AMAZON ? AMAZON_STORE : ANDROID_STORE;

        queryParams.add(new BasicNameValuePair(STORE_PARAM, storeValue));
        String targetDimensionQueryValue = _configService.getSupportedRenditionsAsServerString();
        // Without a configured rendition list, all target dimensions are requested.
        if(targetDimensionQueryValue != null) {
            queryParams.add(new BasicNameValuePair(TARGET_DIMENSION_PARAM, targetDimensionQueryValue));
        } else {
            queryParams.add(new BasicNameValuePair(TARGET_DIMENSION_PARAM, TARGET_DIMENSION_ALL));
        }

        // There are cases where we are NOT necessarily logged in with a user account, so this needs to be
        // something akin to a "soft" ticket.
        try {
            // Obtains a ticket that is not tied to a user login, so entitlement calls work before
            // anyone signs in.
            urlConnection = _httpUtils.createConnection(_configService.getString("Endpoints/EntitlementOrigin") + "/ticket", queryParams);

            if(urlConnection != null) {
                urlConnection.connect();
                // A non-success response is not parsed and yields a null ticket.
                if(HttpUtils.isHttpSuccessful(urlConnection.getResponseCode())) {
                    // This already stores the ticket through setTicket. When getTicket() stores it
                    // again, the equality check makes that second call a no-op.
                    ticket = updateFromTicketResponse(_xmlParser.parseTicketResponse(urlConnection.getInputStream()));
                }
            }
        }
        catch(IOException ex) {
            DpsLog.e(ENTITLEMENT, ex, "Error while registering the device.");
        } catch (EntitlementParserException ex) {
            DpsLog.e(ENTITLEMENT, ex);
        } finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return ticket;
    }

    /**
     * Method that updates local state information associated with an entitlements response.
     * @param ticketResponse The object from the entitlements response with data to assist
     *      in updating local state.
     * @return The ticket from the response.
     */
    protected String updateFromTicketResponse(TicketResponse ticketResponse) {
        // If the server reports the session as logged out, there is nothing left to log out, so a
        // queued logout is dropped.
        if(!ticketResponse.isLoggedIn) {
            setLogoutQueued(false);
        }
        setAuthenticationValue(ticketResponse.isLoggedIn);

        // A response without a ticket keeps the current one.
        if(ticketResponse.ticket != null) {
            setTicket(ticketResponse.ticket);
        }

        return ticketResponse.ticket;
    }

    /**
     * Ensures that _isAuthenticated exists in memory for faster random access.
     */
    private void seedAuthenticationValue() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0);
        // Defaults to logged out when nothing has been persisted.
        this._isAuthenticated = prefs.getBoolean(ENTITLEMENT_LOGGED_IN, false);
    }

    /**
     * Sets the _isAuthenticated field for this service, as well as persisting the value.
     * The _authenticationChangedSignal fires whenever the value changes.
     * @param isAuthenticated The new authentication state.
     */
    private void setAuthenticationValue(boolean isAuthenticated) {
        // isAuthenticated() seeds the cached value first, so the comparison never unboxes null.
        // Only real changes are persisted and dispatched.
        if(isAuthenticated != this.isAuthenticated()) {
            this._isAuthenticated = isAuthenticated;
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(ENTITLEMENT_LOGGED_IN, this._isAuthenticated);
            editor.apply();

            // Dispatched after the new value is cached and persisted, so listeners that query
            // isAuthenticated() see the new state.
            this._authenticationChangedSignal.dispatch(this._isAuthenticated);
        }
    }

    private boolean isLogoutQueued() {
        // Loaded lazily from preferences, defaulting to false.
        if(_logoutQueued == null) {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0);
            _logoutQueued = prefs.getBoolean(ENTITLEMENT_LOGOUT_QUEUED, false);
        }
        return _logoutQueued;
    }

    private void setLogoutQueued(boolean logoutQueued) {
        // Writes only on change, keeping memory and preferences in step.
        if(logoutQueued != isLogoutQueued()) {
            _logoutQueued = logoutQueued;

            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(ENTITLEMENT_LOGOUT_QUEUED, _logoutQueued);
            editor.apply();
        }
    }

}
