package com.valnezo.cosmicoriginsandroid.library.model;

import com.google.common.base.Strings;
import com.valnezo.cosmicoriginsandroid.foliomodel.Dimension;
import com.valnezo.cosmicoriginsandroid.foliomodel.SupportedOrientations;
import com.valnezo.cosmicoriginsandroid.foliomodel.TargetDimension;
import com.valnezo.cosmicoriginsandroid.library.operation.LibraryUpdate;
import com.valnezo.cosmicoriginsandroid.library.operation.SignOut;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.Orientation;
import com.valnezo.cosmicoriginsandroid.model.PropertyChange;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.DeviceUtils;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Single shared instance; it registers its change handler on LibraryModel once, in the
 * constructor.
 */
@Singleton
public class LibraryViewModel {

	@Inject LibraryModel _libraryModel;
	@Inject BackgroundExecutor _executor;
	@Inject DeviceUtils _deviceUtils;

	/**
	 * Null until the first background update finishes; afterwards this class replaces the list as
	 * a whole rather than editing it.
	 */
	private List<Folio> _displayableFolios = null;
	private final SignalFactory.SignalImpl<Void> _changedSignal;

	@Inject
	public LibraryViewModel(SignalFactory signalFactory, LibraryModel libraryModel) {
		_changedSignal = signalFactory.createSignal();
		// Uses the constructor argument, not _libraryModel, because Dagger sets the @Inject fields
		// only after the constructor returns. _changeHandler is already set here because field
		// initializers run before the constructor body.
		libraryModel.getChangedSignal().add(_changeHandler);
	}

	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
			for (PropertyChange<LibraryModel> change : changes) {
				// Only a change of the current operation matters; all other property changes are
				// ignored.
				if (change.getPropertyName().equals(LibraryModel.CURRENT_STATE_CHANGING_OPERATION)) {
					Operation currentStateChangingOperation = _libraryModel.getCurrentStateChangingOperation();
					if (currentStateChangingOperation instanceof LibraryUpdate
							|| currentStateChangingOperation instanceof SignOut) {
						// With addOnce the handler runs for this operation's completion only, so
						// each new LibraryUpdate or SignOut gets its own subscription and handlers
						// do not pile up.
						currentStateChangingOperation.getWorkDoneSignal().addOnce(_updateDoneHandler);
					}
				}
			}
		}
	};

	public SignalFactory.SignalImpl<Void> getChangedSignal() {
		return _changedSignal;
	}

	private final Signal.Handler<Operation<Void>> _updateDoneHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> event) {
			// A failed update or sign-out leaves the current list as it is.
			if (event.getThrowable() == null) {
				updateDisplayableFolios();
			}
		}
	};

	/**
	 * Rebuilds the list on _executor. The caller returns at once, and the changed signal is
	 * dispatched from the executor's thread.
	 */
	public void updateDisplayableFolios() {
		_executor.execute(new Runnable() {

			@Override
			public void run() {
				// Works on a copy so removing entries does not touch the model's folio map.
				List<Folio> toShow = new ArrayList<Folio>(_libraryModel.getFolios().values());
				Iterator<Folio> foliosIter = toShow.iterator();
				while (foliosIter.hasNext()) {
					Folio folio = foliosIter.next();
					// A folio is dropped only if all five hold. One that is viewable, busy, free,
					// has an entitlement type or has a price stays.
					if (!folio.isViewable()
							&& folio.getCurrentStateChangingOperation() == null
							&& folio.isFree() == false
							&& Strings.isNullOrEmpty(folio.getEntitlementType())
   							&& Strings.isNullOrEmpty(folio.getPrice())) {
						foliosIter.remove();
					}
				}
				// Reduces to one folio per issue before sorting, since the filter returns HashMap
				// values in no fixed order.
				toShow = filterFolioByRenditions(toShow);
				Collections.sort(toShow, _folioComparator);
				// List.equals compares elements in order, so listeners hear only about changed
				// content or order. The first run always dispatches because the old value is null.
				if (!toShow.equals(_displayableFolios)) {
					_displayableFolios = toShow;
					_changedSignal.dispatch(null);
				}
			}
		});
	}

	public List<Folio> getDisplayableFolios() {
		return _displayableFolios;
	}


	/**
	 * Order is newest date first, then magazine title, then folio number, both case-insensitive.
	 * At every level a null sorts ahead of a non-null. Folio numbers compare as text, so "10"
	 * comes before "9".
	 */
	public final Comparator<Folio> _folioComparator = new Comparator<Folio>() {

		@Override
		public int compare(Folio lhs, Folio rhs) {
			// sort by newest first
			Date lhsDate = lhs.getDate();
			Date rhsDate = rhs.getDate();
			int result;
			if (lhsDate == null && rhsDate == null) {
				result = 0;
			} else if (lhsDate == null) {
				result = -1;
			} else if (rhsDate == null) {
				result = 1;
			} else {
				// Negated to put newer dates first.
				result = -lhsDate.compareTo(rhsDate);
			}

			// if result is the same sort by magazine name
			if (result == 0) {
				String lhsTitle = lhs.getMagazineTitle();
				String rhsTitle = rhs.getMagazineTitle();
				if (lhsTitle == null && rhsTitle == null) {
					result = 0;
				} else if (lhsTitle == null) {
					result = -1;
				} else if (rhsTitle == null) {
					result = 1;
				} else {
					result = lhsTitle.compareToIgnoreCase(rhsTitle);
				}

				// if result is the same sort by issue number
				if (result == 0) {
					String lhsIssue = lhs.getFolioNumber();
					String rhsIssue = rhs.getFolioNumber();
					if (lhsIssue == null && rhsIssue == null) {
						result = 0;
					} else if (lhsIssue == null) {
						result = -1;
					} else if (rhsIssue == null) {
						result = 1;
					} else {
						result = lhsIssue.compareToIgnoreCase(rhsIssue);
					}
				}
			}
			return result;
		}
	};
	
	/**
	 * Keeps one folio per issue id. A viewable folio wins over a non-viewable one and, once kept,
	 * is never replaced, so among viewable ones the first seen stays. Between two non-viewable
	 * ones the better rendition wins, and on a tie the one with the strictly earlier date, or the
	 * one kept if either has no date. A null issue id is a valid HashMap key, so all such folios
	 * collapse to one.
	 */
	private List<Folio> filterFolioByRenditions(List<Folio> toShow) {
		Map<String, Folio> filteredMap = new HashMap<String, Folio>();
		// Display space is read once for the whole pass.
		Dimension portraitDisplaySpace = _deviceUtils.getPortraitDisplaySpace();
		Dimension landscapeDisplaySpace = _deviceUtils.getLandscapeDisplaySpace();
		Orientation defaultOrientation = _deviceUtils.getDefaultOrientation();

		for (Folio folio : toShow) {
			String issueId = folio.getIssueId();
			Folio matchingFolio = filteredMap.get(issueId);
			if (matchingFolio == null) {
				// no existing folio exists no need to compare renditions.
				filteredMap.put(issueId, folio);
				continue;
			}
			// we have two or more folios for the the same folio issue
			// no need to compare renditions if existing folio is viewable
			if (matchingFolio.isViewable()) {
				continue;
			} else {
				// if new folio is viewable replace existing folio and add it to the filtered map.
				if (folio.isViewable()) {
					filteredMap.put(issueId, folio);
				} else {
					// we have two un-viewable folios for the same issue, compare their renditions.
					int compareTo = compareFolioRenditions(folio, matchingFolio, portraitDisplaySpace, landscapeDisplaySpace,
							defaultOrientation);
					if (compareTo > 0) { // folio > matchingFolio
						filteredMap.put(issueId, folio);
					} else if (compareTo == 0) {
						// folio and mathingFolio are equal in priority, pick the one with earlier date.
						// Without both dates the one kept stays.
						if(folio.getDate() != null && matchingFolio.getDate() != null
								&& folio.getDate().before(matchingFolio.getDate())){
							filteredMap.put(issueId, folio);	
						}
					}
				}
			}
		}
		return new ArrayList<Folio>(filteredMap.values());
	}

	/**
	 * Compares the renditions of two folios against the display space. Exact matches win; otherwise the size
	 * relative to the display space, the pixel count and finally the letter box area break the tie.
	 * 
	 * @param folio
	 * @param folio2
	 * @param portraitDisplaySpace
	 * @param landscapeDisplaySpace
	 * @param defaultOrientation
	 * @return a positive value if folio is preferred over folio2, a negative value if folio2 is preferred, 0 otherwise
	 */
	protected int compareFolioRenditions(Folio folio, Folio folio2, Dimension portraitDisplaySpace,
			Dimension landscapeDisplaySpace, Orientation defaultOrientation) {
		int result;
		// Compare current folio against display space.

		Map<Orientation, Integer> sizeMatchMap = matchDisplaySpace(folio, portraitDisplaySpace, landscapeDisplaySpace,
				defaultOrientation);
		// Sum of weights, 0 to 3. For example, with portrait as default, a folio matching both
		// portrait and landscape exactly scores 2 + 1 = 3.
		Integer folioCloseness = sizeMatchMap.get(Orientation.PORTRAIT) + sizeMatchMap.get(Orientation.LANDSCAPE);

		// Now compare the match for folio2.
		sizeMatchMap = matchDisplaySpace(folio2, portraitDisplaySpace, landscapeDisplaySpace, defaultOrientation);
		Integer folio2Closeness = sizeMatchMap.get(Orientation.PORTRAIT) + sizeMatchMap.get(Orientation.LANDSCAPE);

		// if neither folio matches the display space exactly, fall back to comparing their sizes.
		if (folioCloseness > 0 || folio2Closeness > 0) {
			// at least one of them matches the display space exactly, more matches win
			result = folioCloseness.compareTo(folio2Closeness);
		} else {

			Map<Orientation, Integer> largerMap = largerThanDisplaySpace(folio, portraitDisplaySpace,
					landscapeDisplaySpace);
			Integer isFolio1Larger = largerMap.get(Orientation.PORTRAIT) + largerMap.get(Orientation.LANDSCAPE);

			largerMap = largerThanDisplaySpace(folio2, portraitDisplaySpace, landscapeDisplaySpace);
			Integer isFolio2Larger = largerMap.get(Orientation.PORTRAIT) + largerMap.get(Orientation.LANDSCAPE);

			// Each sum is 0 to 2, so the product is 0 whenever at least one rendition is larger
			// than the display space in no orientation.
			if (isFolio1Larger * isFolio2Larger == 0) {
				// at least one of them is not larger than the display space.
				if(isFolio1Larger == isFolio2Larger){
					result = getFolioPixelCount(folio).compareTo(getFolioPixelCount(folio2));
				}else{
					result = isFolio1Larger.compareTo(isFolio2Larger);					
				}
			} else {
				// Both renditions are bigger than display space.
				// pick the one which has better letter boxing.
				Map<Orientation, Integer> letterBoxSize1 = getFolioLetterBoxArea(folio, portraitDisplaySpace,
						landscapeDisplaySpace);
				Integer folioLetterBox1 = letterBoxSize1.get(defaultOrientation);

				Map<Orientation, Integer> letterBoxSize2 = getFolioLetterBoxArea(folio2, portraitDisplaySpace,
						landscapeDisplaySpace);
				Integer folioLetterBox2 = letterBoxSize2.get(defaultOrientation);

				// Negated so the smaller letter box gives a positive result. An unsupported
				// orientation has area Integer.MAX_VALUE and so never wins against a supported
				// one.
				result = -folioLetterBox1.compareTo(folioLetterBox2);
				// The one with smaller letter box should win
				if (result == 0) {
					// for default orientation they have equal letterBox sizes. Pick the one with smaller size in the
					// other orientation to break the tie.
					Orientation otherOrientation = defaultOrientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE
							: Orientation.PORTRAIT;
					result = -letterBoxSize1.get(otherOrientation).compareTo(letterBoxSize2.get(otherOrientation));
				}
			} // end display space matching.
		}

		return result;
	}

	/**
	 * Area of the target size, e.g. 768 x 1024 gives 786432.
	 */
	protected Integer getFolioPixelCount(Folio folio) {
		TargetDimension folioTargetDimension = folio.getTargetDimensions();
		return folioTargetDimension.narrowDimension * folioTargetDimension.wideDimension;
	}

	/**
	 * Returns a map of orientation to 1 if the folio is at least as large as the display space in that orientation,
	 * 0 otherwise.
	 * 
	 * @param folio
	 * @param portraitDisplaySpace
	 * @param landscapeDisplaySpace
	 * @return
	 */
	protected Map<Orientation, Integer> largerThanDisplaySpace(Folio folio, Dimension portraitDisplaySpace,
			Dimension landscapeDisplaySpace) {

		// Orientations the folio does not support stay 0. A null SupportedOrientations counts as
		// both.
		Map<Orientation, Integer> result = new HashMap<Orientation, Integer>();
		result.put(Orientation.LANDSCAPE, 0);
		result.put(Orientation.PORTRAIT, 0);

		SupportedOrientations folioOrientations = folio.getSupportedOrientations();
		TargetDimension folioTargetDimension = folio.getTargetDimensions();

		// consider portrait first
		if ((folioOrientations == null || folioOrientations == SupportedOrientations.BOTH || folioOrientations == SupportedOrientations.PORTRAIT_ONLY)) {
			// The narrow side is checked against the portrait width and the wide side against the
			// height, and both must reach the display. For example, 1536 x 2048 against 768 x 1024
			// counts, while 768 x 2048 against 800 x 1280 does not.
			boolean isLargerPortrait = (folioTargetDimension.narrowDimension >= portraitDisplaySpace.width)
					&& (folioTargetDimension.wideDimension >= portraitDisplaySpace.height);

			if (isLargerPortrait) { // folio size is larger than display space.
				result.put(Orientation.PORTRAIT, 1);
			}
		}

		// now consider landscape
		if ((folioOrientations == null || folioOrientations == SupportedOrientations.BOTH || folioOrientations == SupportedOrientations.LANDSCAPE_ONLY)) {

			// In landscape the narrow side is checked against the display height and the wide side
			// against the width.
			boolean isLargerLandscape = (folioTargetDimension.narrowDimension >= landscapeDisplaySpace.height)
					&& (folioTargetDimension.wideDimension >= landscapeDisplaySpace.width);

			if (isLargerLandscape) {
				result.put(Orientation.LANDSCAPE, 1);
			}
		}

		return result;
	}

	/**
	 * Returns a Map of Orientation to folio letter box area, the part of the display space left uncovered when the
	 * folio is scaled to fit it.
	 * 
	 * @param folio
	 * @param portraitDisplaySpace
	 * @param landscapeDisplaySpace
	 * @return
	 */
	protected Map<Orientation, Integer> getFolioLetterBoxArea(Folio folio, Dimension portraitDisplaySpace,
			Dimension landscapeDisplaySpace) {

		Map<Orientation, Integer> result = new HashMap<Orientation, Integer>();
		// Unsupported orientations keep Integer.MAX_VALUE so they compare as the worst letter box.
		result.put(Orientation.LANDSCAPE, Integer.MAX_VALUE);
		result.put(Orientation.PORTRAIT, Integer.MAX_VALUE);

		SupportedOrientations folioOrientations = folio.getSupportedOrientations();
		TargetDimension folioTargetDimension = folio.getTargetDimensions();

		// consider portrait first
		if ((folioOrientations == null || folioOrientations == SupportedOrientations.BOTH)
				|| (folioOrientations == SupportedOrientations.PORTRAIT_ONLY)) {

			// find portrait letter box size:
			int portraitFolMatch = (int) ((portraitDisplaySpace.height * folioTargetDimension.narrowDimension) / (float) folioTargetDimension.wideDimension);

			if (portraitFolMatch > portraitDisplaySpace.width) {
				// folio scaled to the display height is wider than the display space. Fit it to the width and use
				// the remaining height to calculate the area

				portraitFolMatch = (int) ((portraitDisplaySpace.width * folioTargetDimension.wideDimension) / (float) folioTargetDimension.narrowDimension);
				// Uncovered strip above and below. Continuing the example, 800 * 1024 / 768 = 1066
				// after truncation, and the area is (1280 - 1066) * 800 = 171200.
				portraitFolMatch = (portraitDisplaySpace.height - portraitFolMatch)
						* (portraitDisplaySpace.width);
			}else{
				// folio fits the display height. Use remaining width to calculate the area
				portraitFolMatch = portraitDisplaySpace.height * (portraitDisplaySpace.width - portraitFolMatch);
			}
			result.put(Orientation.PORTRAIT, portraitFolMatch);
		}

		// consider landscape now.
		if ((folioOrientations == null || folioOrientations == SupportedOrientations.BOTH)
				|| (folioOrientations == SupportedOrientations.LANDSCAPE_ONLY)) {

			// Mirrors the portrait case: the wide side runs along the display width, so scaling to
			// the display height gives height * wide / narrow.
			int landFolMatch = (int) ((landscapeDisplaySpace.height * folioTargetDimension.wideDimension) / (float) folioTargetDimension.narrowDimension);
			if (landFolMatch > landscapeDisplaySpace.width) {

				landFolMatch = (int) ((landscapeDisplaySpace.width * folioTargetDimension.narrowDimension) / (float) folioTargetDimension.wideDimension);
				landFolMatch = (landscapeDisplaySpace.height - landFolMatch)
						* landscapeDisplaySpace.width;
			} else {
				landFolMatch = landscapeDisplaySpace.height * (landscapeDisplaySpace.width - landFolMatch);
			}

			result.put(Orientation.LANDSCAPE, landFolMatch);
		}

		return result;
	}

	/**
	 * Returns a map of orientation to match weight. The matching criteria is exact match of the folio's target
	 * dimension with the display space; a match in the default orientation weighs 2, any other match 1.
	 * 
	 * @param folio
	 * @param portraitDisplaySpace
	 * @param landscapeDisplaySpace
	 * @param defaultOrientation
	 * @return
	 */
	protected Map<Orientation, Integer> matchDisplaySpace(Folio folio, Dimension portraitDisplaySpace,
			Dimension landscapeDisplaySpace, Orientation defaultOrientation) {

		// Unsupported orientations and inexact sizes stay 0. A null SupportedOrientations counts
		// as both.
		Map<Orientation, Integer> result = new HashMap<Orientation, Integer>();
		result.put(Orientation.LANDSCAPE, 0);
		result.put(Orientation.PORTRAIT, 0);

		SupportedOrientations folioOrientations = folio.getSupportedOrientations();
		TargetDimension folioTargetDimension = folio.getTargetDimensions();

		// consider portrait first
		if ((folioOrientations == null || folioOrientations == SupportedOrientations.BOTH || folioOrientations == SupportedOrientations.PORTRAIT_ONLY)) {
			// Exact pixel equality only; a folio one pixel off gets no weight.
			boolean isPortMatch = (folioTargetDimension.narrowDimension == portraitDisplaySpace.width)
					&& (folioTargetDimension.wideDimension == portraitDisplaySpace.height);
			if (isPortMatch) {
				Integer matchDisplaySpace = 1;
				if (defaultOrientation == Orientation.PORTRAIT) {
					matchDisplaySpace = 2;// give more weight to default orientation
				}
				result.put(Orientation.PORTRAIT, matchDisplaySpace);
			}
		}

		// now consider landscape
		if ((folioOrientations == null || folioOrientations == SupportedOrientations.BOTH
				|| folioOrientations == SupportedOrientations.LANDSCAPE_ONLY)) {

			boolean isLandMatch = (folioTargetDimension.narrowDimension == landscapeDisplaySpace.height)
					&& (folioTargetDimension.wideDimension == landscapeDisplaySpace.width);

			if (isLandMatch) {
				Integer matchDisplaySpace = 1;
				if (defaultOrientation == Orientation.LANDSCAPE) {
					matchDisplaySpace = 2; // give more weight to default orientation.
				}
				result.put(Orientation.LANDSCAPE, matchDisplaySpace);
			}
		}

		return result;
	}
}
