/*
 * Shows one folio cover and keeps it in step with the folio. setFolio subscribes to the folio's
 * change signal, resets the image to the placeholder and requests a preview; setCoverWidth
 * requests again when the width changes. Only the newest preview request is shown; other results
 * have their bitmaps released, and showPreview holds exactly one reference. updateState derives
 * the title, button and progress bar from the folio's current operation and abilities, and
 * observeDownload attaches to a running FolioDownload's signals. Every signal handler posts its
 * work to the view's thread.
 */
package com.valnezo.cosmicoriginsandroid.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.common.base.Strings;
import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.image.RefCountedBitmap;
import com.valnezo.cosmicoriginsandroid.library.operation.FolioDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.FolioDownloadProgress;
import com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProvider;
import com.valnezo.cosmicoriginsandroid.library.preview.PreviewDescriptor;
import com.valnezo.cosmicoriginsandroid.library.preview.PreviewLoadPriority;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.Orientation;
import com.valnezo.cosmicoriginsandroid.model.PropertyChange;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingActivity;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationState;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/**
 * One cover of the library grid: the folio's portrait preview (a placeholder until it arrives), its
 * title, a progress bar while it downloads, and a button for what can be done with it next: view,
 * buy or download. A long press offers to archive a downloaded folio. Must be inflated with a
 * {@link PurchasingActivity} as its context.
 */
public class CoverView extends LinearLayout
{
	/**
	 * Download progress is mapped onto 1000 steps of the bar.
	 */
	private static final int PROGRESS_MAX = 1000;

	@Inject
	FolioPreviewProvider _previewProvider;
	@Inject
	FolioOpenController _folioOpenController;

	/**
	 * Looked up in onFinishInflate; null before it, so the layout must provide all four ids.
	 */
	private ImageView _imageView;
	private CoverTextView _titleView;
	private ProgressBar _progressBar;
	private Button _actionButton;

	private Folio _folio = null;
	/**
	 * 0 until the first measure pass of the row; no preview is requested before.
	 */
	private int _coverWidth = 0;
	/**
	 * requestPreview calls getNext on it without a null check, so it must be set before a folio
	 * and a positive width are both present.
	 */
	private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
	/**
	 * The request whose result is wanted; results of any other request are dropped.
	 */
	private FolioPreviewProvider.RequestFuture _previewRequest = null;
	/**
	 * The reference this view holds on the preview it shows.
	 */
	private RefCountedBitmap _previewBitmap = null;
	/**
	 * The download whose progress and state signals carry this view's handlers; changed only
	 * through observeDownload, which keeps the subscriptions matched.
	 */
	private FolioDownload _observedDownload = null;

	/**
	 * Handlers may run on any thread, so each posts its work to the view's thread.
	 */
	private final Signal.Handler<List<PropertyChange<Folio>>> _folioChangeHandler = new Signal.Handler<List<PropertyChange<Folio>>>()
	{
		@Override
		public void onDispatch(final List<PropertyChange<Folio>> changes)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					// Skips a change of a folio this view showed before.
					if (changes.isEmpty() || changes.get(0).getChangedObject() != _folio)
					{
						return;
					}
					updateState();
					for (PropertyChange<Folio> change : changes)
					{
						// Only a new portrait preview version triggers a new request. Each request
						// cancels the previous one, so a repeated name still leaves just one in
						// flight.
						if (Folio.PORTRAIT_PREVIEW_VERSION.equals(change.getPropertyName()))
						{
							requestPreview();
						}
					}
				}
			});
		}
	};

	/** A paused or failed download offers to resume. */
	private final Signal.Handler<Operation<FolioDownloadProgress>> _stateHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
	{
		@Override
		public void onDispatch(Operation<FolioDownloadProgress> operation)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					// updateState reads the folio's current operation again, which also moves the
					// observation to whatever operation the folio reports now.
					updateState();
				}
			});
		}
	};

	private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
	{
		@Override
		public void onDispatch(Operation<FolioDownloadProgress> operation)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					updateProgress();
				}
			});
		}
	};

	private final Signal.Handler<FolioPreviewProvider.RequestFuture> _previewDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>()
	{
		@Override
		public void onDispatch(final FolioPreviewProvider.RequestFuture request)
		{
			// A cancelled request is dropped here already. showRequestedPreview also compares
			// identities for requests that finished before they were cancelled.
			if (request.isCancelled())
			{
				return;
			}
			// Posted even on the view's thread, since a preview from memory arrives while the row
			// is being measured.
			post(new Runnable()
			{
				@Override
				public void run()
				{
					showRequestedPreview(request);
				}
			});
		}
	};

	public CoverView(Context context, AttributeSet attrs)
	{
		// Injects the provider and controller before onFinishInflate can use them.
		super(context, attrs);
		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		_imageView = (ImageView) findViewById(R.id.cover_image);
		_titleView = (CoverTextView) findViewById(R.id.cover_title);
		_progressBar = (ProgressBar) findViewById(R.id.cover_progress);
		_actionButton = (Button) findViewById(R.id.cover_button);

		OnClickListener actionListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				performAction();
			}
		};
		// A tap on the cover image does the same as a tap on the button.
		_actionButton.setOnClickListener(actionListener);
		_imageView.setOnClickListener(actionListener);
		_imageView.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				return offerArchive();
			}
		});
		// No folio yet: a slot of the last row that never gets one stays invisible.
		updateState();
	}

	public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator)
	{
		_loadPriorityGenerator = loadPriorityGenerator;
	}

	/**
	 * A new width asks for a preview of that width; the current image stays until it arrives.
	 */
	public void setCoverWidth(int coverWidth)
	{
		// An unchanged width does not start a new request.
		if (_coverWidth != coverWidth)
		{
			_coverWidth = coverWidth;
			requestPreview();
		}
	}

	/**
	 * Shows the given folio, or nothing (the view turns invisible) for null. Setting the folio
	 * already shown does nothing.
	 */
	public void setFolio(Folio folio)
	{
		// Compares identity, not equality.
		if (folio == _folio)
		{
			return;
		}
		if (_folio != null)
		{
			// Detaches from the previous folio so its changes no longer reach this view.
			_folio.getChangedSignal().remove(_folioChangeHandler);
		}
		_folio = folio;
		// Releases the old folio's preview before the new one is requested.
		showPreview(null);
		if (_folio != null)
		{
			_folio.getChangedSignal().add(_folioChangeHandler);
		}
		updateState();
		requestPreview();
	}

	/**
	 * Cancels the request in flight, if any, and asks for the preview of the current folio at the
	 * current width.
	 */
	private void requestPreview()
	{
		if (_previewRequest != null)
		{
			// cancel(false) does not interrupt a running load. If the result still arrives, it is
			// dropped by the identity check in showRequestedPreview.
			_previewRequest.cancel(false);
			_previewRequest = null;
		}
		// With no folio, or before the first measure, no request is made.
		if (_folio == null || _coverWidth <= 0)
		{
			return;
		}
		// Each request takes the next priority from the generator.
		FolioPreviewProvider.RequestFuture request = _previewProvider.getPreviewFuture(new PreviewDescriptor(_folio,
				Orientation.PORTRAIT, _coverWidth), _loadPriorityGenerator.getNext());
		_previewRequest = request;
		// The handler is attached before submit, so a result available at once cannot be
		// dispatched before anyone is listening.
		request.getDoneSignal().add(_previewDoneHandler);
		_previewProvider.submit(request);
	}

	private void showRequestedPreview(FolioPreviewProvider.RequestFuture request)
	{
		RefCountedBitmap bitmap = null;
		try
		{
			// On an interruption or a failure, bitmap stays null, so the current image is kept;
			// the request is still cleared if it was the current one.
			bitmap = request.get();
		}
		catch (CancellationException e)
		{
			return;
		}
		catch (InterruptedException e)
		{
			DpsLog.e(DpsLogCategory.LIBRARY_VIEW, e, "Unable to retrieve preview image.");
		}
		catch (ExecutionException e)
		{
			DpsLog.e(DpsLogCategory.LIBRARY_VIEW, e, "Unable to retrieve preview image.");
		}

		if (request != _previewRequest)
		{
			// Superseded by a newer request.
			if (bitmap != null)
			{
				bitmap.release();
			}
			return;
		}
		// Cleared so that a later requestPreview has nothing to cancel.
		_previewRequest = null;
		if (bitmap != null)
		{
			showPreview(bitmap);
		}
	}

	/**
	 * Shows the bitmap, taking over the caller's reference, or the placeholder for null, and
	 * releases the bitmap shown before.
	 */
	private void showPreview(RefCountedBitmap bitmap)
	{
		// The image view switches to the new image before the previous reference is given up.
		RefCountedBitmap previous = _previewBitmap;
		_previewBitmap = bitmap;
		if (bitmap != null)
		{
			_imageView.setImageBitmap(bitmap.getBitmap());
		}
		else
		{
			_imageView.setImageResource(R.drawable.ic_cover_placeholder);
		}
		if (previous != null)
		{
			previous.release();
		}
	}

	/**
	 * Brings title, progress bar and button in line with the folio's state. Runs on the view's
	 * thread.
	 */
	private void updateState()
	{
		if (_folio == null)
		{
			observeDownload(null);
			// INVISIBLE rather than GONE, so the empty slot keeps its place in the row.
			setVisibility(INVISIBLE);
			return;
		}
		setVisibility(VISIBLE);

		// Falls back to the magazine title when the folio number is null or empty.
		String title = _folio.getFolioNumber();
		_titleView.setText(Strings.isNullOrEmpty(title) ? _folio.getMagazineTitle() : title);

		Operation<?> operation = _folio.getCurrentStateChangingOperation();
		observeDownload(operation instanceof FolioDownload ? (FolioDownload) operation : null);

		// Every call starts from the same defaults, so nothing from a previous state lingers.
		_actionButton.setVisibility(VISIBLE);
		_actionButton.setEnabled(false);
		_progressBar.setVisibility(GONE);
		_titleView.setDefaultColor();
		// A running download shows a disabled "downloading" button; a paused or failed one becomes
		// an enabled resume button.
		if (operation instanceof FolioDownload)
		{
			_titleView.setHighlightColor();
			_actionButton.setText(R.string.cover_downloading);
			_progressBar.setVisibility(VISIBLE);
			updateProgress();
			if (isStoppedDownload(operation))
			{
				_actionButton.setText(R.string.cover_resume);
				_actionButton.setEnabled(true);
			}
		}
		else if (operation != null)
		{
			// A purchase or an archive is running.
			_actionButton.setText(R.string.cover_busy);
			_progressBar.setVisibility(VISIBLE);
			_progressBar.setIndeterminate(true);
		}
		else if (_folio.isViewable())
		{
			_actionButton.setText(R.string.cover_view);
			_actionButton.setEnabled(true);
		}
		else if (_folio.canPurchase())
		{
			_titleView.setDarkColor();
			_actionButton.setText(getResources().getString(R.string.cover_buy, _folio.getPrice()));
			_actionButton.setEnabled(true);
		}
		else if (_folio.canDownload())
		{
			_actionButton.setText(R.string.cover_download);
			_actionButton.setEnabled(true);
		}
		else
		{
			// With nothing possible, the button is hidden entirely.
			_actionButton.setVisibility(GONE);
		}
	}

	private void observeDownload(FolioDownload download)
	{
		// The same download is not subscribed to twice.
		if (download == _observedDownload)
		{
			return;
		}
		if (_observedDownload != null)
		{
			_observedDownload.getProgressSignal().remove(_progressHandler);
			_observedDownload.getStateChangeSignal().remove(_stateHandler);
		}
		_observedDownload = download;
		if (download != null)
		{
			download.getProgressSignal().add(_progressHandler);
			download.getStateChangeSignal().add(_stateHandler);
		}
	}

	/**
	 * Shows the share of bytes downloaded, or an indeterminate bar while the size is unknown.
	 */
	private void updateProgress()
	{
		if (_observedDownload == null)
		{
			return;
		}
		FolioDownloadProgress progress = _observedDownload.getProgress();
		// An unknown or zero total shows an indeterminate bar and avoids dividing by zero. For
		// example, 250 of 1000 bytes gives 250 of 1000 steps; the min caps the value if more bytes
		// than the total are reported.
		if (progress == null || progress.getTotalBytes() <= 0)
		{
			_progressBar.setIndeterminate(true);
		}
		else
		{
			_progressBar.setIndeterminate(false);
			_progressBar.setMax(PROGRESS_MAX);
			_progressBar.setProgress((int) Math.min(PROGRESS_MAX, progress.getBytesDownloaded() * PROGRESS_MAX
					/ progress.getTotalBytes()));
		}
	}

	/**
	 * Views a viewable folio, else buys or downloads it; does nothing while an operation runs on it.
	 */
	private void performAction()
	{
		// Checked before the busy test below, because a stopped download is still the folio's
		// current operation and would otherwise block the tap.
		if (_folio != null && isStoppedDownload(_folio.getCurrentStateChangingOperation()))
		{
			// A paused (e.g. restored after a restart) or failed download goes on from where it stopped.
			_folio.getCurrentStateChangingOperation().resume();
			return;
		}
		if (_folio == null || _folio.getCurrentStateChangingOperation() != null)
		{
			return;
		}
		if (_folio.isViewable())
		{
			_folioOpenController.openFolio(_folio);
		}
		else if (_folio.canPurchase())
		{
			// The cast relies on the view having been inflated with a PurchasingActivity.
			_folio.purchase((PurchasingActivity) getContext());
		}
		else if (_folio.canDownload())
		{
			_folio.download();
		}
	}

	private static boolean isStoppedDownload(Operation<?> operation)
	{
		return operation instanceof FolioDownload && (operation.getState() == OperationState.PAUSED
				|| operation.getState() == OperationState.FAILED);
	}

	/**
	 * Asks whether to archive the folio, if it can be archived.
	 */
	private boolean offerArchive()
	{
		if (_folio == null || !_folio.canArchive())
		{
			return false;
		}
		// Captured so that the dialog archives the folio shown when the question was asked, even
		// if setFolio changes the view before the answer.
		final Folio folio = _folio;
		new AlertDialog.Builder(getContext()).setMessage(R.string.cover_archive_question)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						folio.archive();
					}
				}).setNegativeButton(R.string.no, null).show();
		// Returning true marks the long click as handled, so no click follows it.
		return true;
	}
}
