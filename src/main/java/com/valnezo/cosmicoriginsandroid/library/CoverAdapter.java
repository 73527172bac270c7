package com.valnezo.cosmicoriginsandroid.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valnezo.cosmicoriginsandroid.library.model.LibraryViewModel;
import com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProvider;
import com.valnezo.cosmicoriginsandroid.library.preview.PreviewLoadPriority;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.signal.Signal;

import java.util.List;

/**
 * Class CoverAdapter contains logic for allocating {@code CoverGroup}s in {@code CoverGridView}. That is
 * {@code CoverAdapter} controls number of {@link CoverGroup}s in {@link CoverGridView#getAdapter()} and acts similar to
 * {@link BaseAdapter} that manages multiple {@link CoverView} and not a single item.
 * <p>
 * Because of this, opposite to {@link BaseAdapter#getCount()}, {@link CoverAdapter#getCount()} returns
 * {@code _folioList.size() / _numColumns}, rounded up, and {@link CoverAdapter#getItem(int)} returns list of folios from
 * {@code position * _numColumns} to {@code (position + 1) * _numColumns - 1}
 */
public class CoverAdapter extends BaseAdapter
{
	FolioPreviewProvider _previewProvider;
	private List<Folio> _folioList = null;
	private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
	private final Activity _activity;
	/**
	 * Stays at least 1 because setNumColumns ignores non-positive values, so getCount never
	 * divides by zero.
	 */
	private int _numColumns = 1;
	private int _horizontalSpacing;
	private int _verticalSpacing;

	private final Signal.Handler<Void> _changeHandler;
	private final LibraryViewModel _libraryViewModel;

	/**
	 * Constructs a CoverAdapter with init folioList list and then updated using the given {@code LibraryViewModel}.
	 */
	public CoverAdapter(Activity activity, final LibraryViewModel libraryViewModel,
			FolioPreviewProvider previewProvider, List<Folio> folioList)
	{
		super();
		_previewProvider = previewProvider;
		_activity = activity;
		_folioList = folioList;
		_changeHandler = new Signal.Handler<Void>()
		{
			@Override
			public void onDispatch(Void unused)
			{
				// May run on the signal's thread. The list itself is swapped on the UI thread in
				// setFolioList.
				setFolioList(libraryViewModel.getDisplayableFolios());
			}
		};

		_libraryViewModel = libraryViewModel;
		libraryViewModel.getChangedSignal().add(_changeHandler);
		_loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
	}

	/**
	 * Removes the handler the constructor added to the view model. Called when the activity is
	 * destroyed.
	 */
	public void release()
	{
		_libraryViewModel.getChangedSignal().remove(_changeHandler);
	}

	/**
	 * Number of covers in each row
	 */
	public int getNumColumns()
	{
		return _numColumns;
	}

	/**
	 * Set number of covers in each row
	 */
	public void setNumColumns(int numColumns)
	{
		// Unchanged values are ignored, so repeated measure passes in CoverGridView do not keep
		// triggering notifyDataSetChanged.
		if (numColumns > 0 && _numColumns != numColumns)
		{
			_numColumns = numColumns;
			notifyDataSetChanged();
		}
	}

	public void setSpacing(int horizontal, int vertical)
	{
		_verticalSpacing = vertical;
		_horizontalSpacing = horizontal;
	}

	/**
	 * One row per _numColumns folios, rounded up. For example, 5 folios in 2 columns give 3 rows:
	 * 2, 2, 1.
	 */
	@Override
	public int getCount()
	{
		// *round up* should double, so 5 covers in a 2 column... 2 2 1
		return (int) (_folioList == null ? 0.0d : Math.ceil(((double) _folioList.size()) / _numColumns));
	}

	public int getCoverCount()
	{
		return _folioList == null ? 0 : _folioList.size();
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public Object getItem(int position)
	{
		final int startIndex = _numColumns * position;
		// Clamps the last, partial row. With 5 folios and 2 columns, row 2 is the sublist 4..5,
		// which holds one folio.
		final int endIndex = Math.min(startIndex + (_numColumns), _folioList.size());

		return (_folioList == null ? null : _folioList.subList(startIndex, endIndex));
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		// A recycled CoverGroup is reused only if it was built with the current column count,
		// since getCoverView(i) is called for every column below.
		CoverGroup coverGroup = (convertView instanceof CoverGroup && ((CoverGroup) convertView).getNumColumns() == _numColumns)
				? ((CoverGroup) convertView)
				: new CoverGroup(_activity, _numColumns, _horizontalSpacing, _verticalSpacing, _loadPriorityGenerator,
						_previewProvider);

		for (int i = 0; i < _numColumns; i++)
		{
			final int folioPosition = _numColumns * position + i;
			final CoverView coverView = coverGroup.getCoverView(i);

			// Slots past the end of the list in the last row get null, which clears covers left
			// over from a reused group.
			if (folioPosition < _folioList.size())
				coverView.setFolio(_folioList == null ? null : _folioList.get(folioPosition));
			else
				coverView.setFolio(null);
		}
		return coverGroup;
	}

	/**
	 * We set our folio list by first checking if the update isn't same as our current list, and setting if so, then
	 * notifying change to our view.
	 * 
	 * @param folios The new list of folios.
	 */
	private void setFolioList(final List<Folio> folios)
	{
		// The list swap and notifyDataSetChanged run on the UI thread, because adapter data used
		// by a ListView must change on that thread.
		_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A null list is ignored. An equal list is also ignored, so the grid is not
				// rebuilt for no change.
				if (folios != null && !folios.equals(_folioList))
				{
					_folioList = folios;
					notifyDataSetChanged();
				}
			}
		});
	}
}
