package com.valnezo.cosmicoriginsandroid.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.model.PropertyChange;
import com.valnezo.cosmicoriginsandroid.signal.Signal;

import java.util.List;

import javax.inject.Inject;

/**
 * CoverGridView is a custom view for showing folio covers in columns and rows. Similar to view {@link GridView} but
 * have custom spacing which is not supported by {@code GridView} and children of {@code CoverGridView} is
 * {@link CoverGroup} that lets you to place padding around {@link CoverView}s.
 * 
 */
public class CoverGridView extends ListView
{
	private AttributeSet _attrs;
	private Context _context;
	private int _verticalSpacing = 0;
	private int _horizontalSpacing = 0;
	private float _dpiMultiplier;
	private CoverAdapter _adapter;
	private EntitlementBannerView _entitlementBanner;
	private Integer _bannerHeight;
	private Boolean _bannerAutoHide;
	@Inject
	ConfigService _configService;
	@Inject
	LibraryModel _libraryModel;

	/**
	 * Reacts only to "isSignedIn". The posted runnable sets the banner's visibility from the state
	 * it finds when it runs, so several changes before it runs still leave it right.
	 */
	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> changes)
		{
			for (PropertyChange<LibraryModel> change : changes)
			{
				// Toggle the banner when the sign-in state changes and the banner's visibility no longer matches
				if (change.getPropertyName().equals(LibraryModel.IS_SIGNED_IN) && canShowEntitlementBanner() != isShowingEntitlementBanner())
				{
					// Post to the view's event queue to update the banner on the view's thread
					post(new Runnable()
					{
						public void run()
						{
							if (!canShowEntitlementBanner())
							{
								// Don't show banner if user has become signed-in
								_entitlementBanner.setVisibility(View.GONE);
							}
							else
							{
								_entitlementBanner.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}
		}
	};

	public CoverGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

		// Injection happens first because processAttributes builds the banner, which reads
		// _configService and _libraryModel.
		_context = context;
		_attrs = attrs;

		// Headers are added here in the constructor, before any adapter is set.
		processAttributes();
		// Converts pixels to dp using horizontal density. At xdpi 320, a width of 1200 px is 600
		// dp, which gives 3 columns.
		_dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160.0f;

		// Registered only after the banner exists, because the handler touches _entitlementBanner.
		_libraryModel.getChangedSignal().add(_changeHandler);
	}

	/**
	 * Construct a {@code CoverGridView}
	 */
	public CoverGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

		_context = context;
		_attrs = attrs;

		processAttributes();
		_dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160.0f;

		_libraryModel.getChangedSignal().add(_changeHandler);
	}

	/**
	 * Removes the handlers that this view, its adapter and its banner added to the app's signals.
	 * Called when the activity is destroyed.
	 */
	public void release()
	{
		_libraryModel.getChangedSignal().remove(_changeHandler);
		_entitlementBanner.release();
		if (_adapter != null)
		{
			_adapter.release();
		}
	}

	/**
	 * Processes attributes and sets spacings. This method have to be calling only once.
	 */
	private void processAttributes()
	{
		TypedArray a = _context.obtainStyledAttributes(_attrs, R.styleable.CoverGridView);
		// Indices 0 and 1 are positions inside the R.styleable.CoverGridView attribute array. Both
		// default to 0 px.
		_horizontalSpacing = a.getDimensionPixelOffset(0, 0);
		_verticalSpacing = a.getDimensionPixelOffset(1, 0);
		// addHeaders sizes the spacer from _verticalSpacing, so both spacings must be read first.
		addHeaders();
		a.recycle();
	}

	/**
	 * We set our spacing in pixels on each rows with view top and bottom spacings
	 */
	@Override
	public void setAdapter(ListAdapter adapter)
	{
		// Any adapter other than CoverAdapter is ignored and the list keeps its current adapter.
		if (adapter instanceof CoverAdapter)
		{
			((CoverAdapter) adapter).setSpacing(_horizontalSpacing, _verticalSpacing);

			// Spacing is set before the adapter is attached, so the first getView already builds
			// groups with it.
			super.setAdapter(adapter);

			_adapter = (CoverAdapter) adapter;
		}
	}

	/**
	 * Increase column number based on measured width of view. The most important point to know about it that the grid
	 * view needs to know measured value of its children and to do this it needs to get measured the first.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// super.onMeasure must run first so that getMeasuredWidth() is valid.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		float widthInDp = getMeasuredWidth() / _dpiMultiplier;
		if (_adapter != null)
		{
			// Column thresholds in dp: under 300 gives 1, under 512 gives 2, under 1024 gives 3,
			// otherwise 4.
			if (widthInDp < 300.0f)
			{
				_adapter.setNumColumns(1);
			}
			else if (widthInDp < 512.0f)
			{
				_adapter.setNumColumns(2);
			}
			else
			{
				if (widthInDp < 1024.0f)
				{
					_adapter.setNumColumns(3);
				}
				else
				{
					_adapter.setNumColumns(4);
				}
			}
		}
	}

	/**
	 * Add a default placeholder header to the top of the covers view to allow something to be displayed between the
	 * title bar and covers. An {@link EntitlementBannerView} is added above the placeholder; it is only shown if
	 * {@link #canShowEntitlementBanner()} allows it.
	 */
	private void addHeaders()
	{
		addEntitlementBanner();

		// Prepend header to covers list
		View headerView = new View(getContext());
		// The spacer's height equals the vertical spacing and leaves a gap above the first row.
		headerView.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				_verticalSpacing));
		addHeaderView(headerView);
	}

	/**
	 * Reads the configuration values "EntitlementBannerHeight" and "AutoHideEntitlementBanner", then adds the
	 * entitlement banner as a header of the library view, indicating that a user has some entitlements they may not be
	 * aware of. The banner is visible only if it can be shown.
	 */
	private void addEntitlementBanner()
	{
		_bannerHeight = _configService.getInteger("EntitlementBannerHeight");
		_bannerAutoHide = _configService.getBoolean("AutoHideEntitlementBanner");

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View bannerLayout = inflater.inflate(R.layout.view_entitlement_banner, null);
		// The whole inflated layout becomes the header, but only this inner view has its
		// visibility toggled.
		_entitlementBanner = (EntitlementBannerView) bannerLayout.findViewById(R.id.entitlement_banner);

		// Hidden until the configuration allows showing it
		_entitlementBanner.setVisibility(View.GONE);
		// Added even while hidden, so the banner can appear later without adding headers again.
		addHeaderView(bannerLayout);
		if (canShowEntitlementBanner())
		{
			_entitlementBanner.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * This checks first if the client app is configured with an entitlement banner, and if that banner config value is
	 * positive. Then checks if the user is currently signed in, prefer to not show the banner if they have.
	 * 
	 * @return {@code true} if it is possible to show the entitlement banner
	 */
	private boolean canShowEntitlementBanner()
	{
		// A missing or non-positive height disables the banner, and so does
		// isAdobeContentViewer(). Signing in hides it only when auto-hide is configured as true.
		return _bannerHeight != null && _bannerHeight > 0 && !_configService.isAdobeContentViewer()
				&& (!_libraryModel.isSignedIn() || _bannerAutoHide == null || !_bannerAutoHide);
	}

	private boolean isShowingEntitlementBanner()
	{
		// INVISIBLE counts as showing, and only GONE counts as hidden.
		return _entitlementBanner.getVisibility() != GONE;
	}
}
