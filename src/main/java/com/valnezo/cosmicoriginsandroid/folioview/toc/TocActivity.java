/*
 * Hosts the table-of-contents screen. On creation it requests an orientation based on the current
 * folio, inflates activity_toc as its content, and makes the action bar's home icon an up button
 * that finishes the activity. Its FolioViewModel and DeviceUtils fields are injected in the
 * constructor, which runs before onCreate reads them.
 */
package com.valnezo.cosmicoriginsandroid.folioview.toc;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.foliomodel.SupportedOrientations;
import com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel;
import com.valnezo.cosmicoriginsandroid.utils.DeviceUtils;
import com.valnezo.cosmicoriginsandroid.utils.DpsActivity;

import javax.inject.Inject;

public class TocActivity extends DpsActivity
{
	@Inject FolioViewModel _viewModel;
	@Inject DeviceUtils _deviceUtils;

	public TocActivity() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// BOTH and PORTRAIT_ONLY map to PORTRAIT_ONLY, LANDSCAPE_ONLY maps to itself, and anything
		// else maps to NONE. The method reads the current folio, so a folio must be set before
		// this activity is created.
		final SupportedOrientations requestedOrientation = _viewModel.getOrientationToRequest();
		_deviceUtils.setRequestedOrientation(this, requestedOrientation);

		// inflate the view
		final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View rootView = inflater.inflate(R.layout.activity_toc, null);
		// The stable-layout flag is set only when the SDK level is exactly JELLY_BEAN or
		// JELLY_BEAN_MR1; other levels keep the default system UI visibility.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// On Jelly Bean 4.1/4.2 the root view requests a stable layout
			rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}
		setContentView(rootView);

		final ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up closes this activity instead of starting a parent, which returns the user to
				// the activity beneath it.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
