/*
 * Web view showing a local HTML banner whose scripts get two native objects tied to the library
 * activity. The constructor injects services and converts the configured banner height from dp to
 * pixels. onFinishInflate wires the objects and loads the page, and release must follow it. Touch
 * handling stops the banner from scrolling, and the layout height is forced to the configured
 * value.
 */
package com.valnezo.cosmicoriginsandroid.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valnezo.cosmicoriginsandroid.LibraryActivity;
import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.library.api.AuthenticationApi;
import com.valnezo.cosmicoriginsandroid.library.api.AuthenticationApiFactory;
import com.valnezo.cosmicoriginsandroid.library.api.LibraryModelApi;
import com.valnezo.cosmicoriginsandroid.library.api.LibraryModelApiFactory;
import com.valnezo.cosmicoriginsandroid.web.DpsWebChromeClient;

import javax.inject.Inject;

public class EntitlementBannerView extends WebView {
    public static final String BANNER_URL = "file:///android_asset/banner/index.html";
    public static final String AUTHENTICATION_API = "_adobedps_native__authentication";
    public static final String LIBRARY_MODEL_API = "_adobedps_native__library_model";
    private LibraryActivity _libraryActivity;
    private AuthenticationApi _authenticationApi;
    private LibraryModelApi _libraryModelApi;
    @Inject
    ConfigService _configService;
    @Inject
    AuthenticationApiFactory _authenticationApiFactory;
    @Inject
    LibraryModelApiFactory _libraryModelApiFactory;

    private int _bannerHeightPixelsInt;

    public EntitlementBannerView(Context context, AttributeSet attr) {
        super(context, attr);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        // The value is in dp: 60 at a display density of 2.0 becomes 120 px. With no value the
        // height stays 0, which getLayoutParams then applies.
        Integer bannerHeightInt = _configService.getInteger("EntitlementBannerHeight");
        if (bannerHeightInt != null) {
            _bannerHeightPixelsInt = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bannerHeightInt, getResources().getDisplayMetrics()));
        } else {
            _bannerHeightPixelsInt = 0;
        }

        // The context must be a LibraryActivity, and its application a MainApplication as above,
        // or these casts throw.
        _libraryActivity = (LibraryActivity) context;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onFinishInflate() {
        getSettings().setJavaScriptEnabled(true);
        _authenticationApi = _authenticationApiFactory.createAuthenticationApi(_libraryActivity, this);
        // Both objects are registered before loadUrl so they already exist when the page's scripts
        // run.
        addJavascriptInterface(_authenticationApi, AUTHENTICATION_API);
        _libraryModelApi = _libraryModelApiFactory.createLibraryModelApi(_libraryActivity, this);
        addJavascriptInterface(_libraryModelApi, LIBRARY_MODEL_API);
        loadUrl(BANNER_URL);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        setLongClickable(false);
        setWebChromeClient(new DpsWebChromeClient());
    }

    /**
     * Takes both native objects off the app's signals. Called when the activity is destroyed.
     */
    public void release() {
        // Both objects are created in onFinishInflate, so this must not run before it.
        _authenticationApi.release();
        _libraryModelApi.release();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Move and scroll events are consumed without reaching the web view, so the banner cannot
        // scroll. Every other event is passed on, and all are reported as handled.
        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_SCROLL) {
            return true;
        }
        super.onTouchEvent(event);
        return true;
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        ViewGroup.LayoutParams layout = super.getLayoutParams();
        if (layout != null && getVisibility() != GONE) {
            // Overrides the height every time the params are read while visible; a GONE view keeps
            // whatever height it had.
            layout.height = (_bannerHeightPixelsInt > 0) ? _bannerHeightPixelsInt : 0;
        }
        return layout;
    }
}
