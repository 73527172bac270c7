/*
 * Buys a single folio through the store's purchasing service, registers the resulting receipt with
 * the entitlement service, and then marks the folio entitled in the database. doWork drives the
 * steps in order: track a start event, issue the purchase, search the store's receipts if the item
 * is already owned, register the receipt, and write the entitlement in a persistence transaction.
 * Failures that must stop entitlement throw PurchasingException, often after alert has posted a
 * dialog on the activity's UI thread. The object must be built by the factory so its injected
 * services are set before doWork.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.ViewerException;
import com.valnezo.cosmicoriginsandroid.analytics.PurchaseType;
import com.valnezo.cosmicoriginsandroid.analytics.TrackEventType;
import com.valnezo.cosmicoriginsandroid.analytics.TrackerService;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.entitlement.EntitlementService;
import com.valnezo.cosmicoriginsandroid.library.operation.exceptions.PurchasingException;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.vo.FolioDescriptor;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingActivity;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingService;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingServiceFactory;
import com.valnezo.cosmicoriginsandroid.purchasing.Receipt;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Inject;

/**
 * Operation used to make a booked folio purchase.
 * 
 */
public class FolioPurchase extends Operation<Void>
{
	/**
	 * Resolved dependencies
	 */
	@Inject PurchasingServiceFactory _purchasingServiceFactory;
	@Inject EntitlementService _entitlementService;
	@Inject PersistenceManager _persistenceManager;
	@Inject TrackerService _trackerService;
	
	private Folio _folio;
	/**
	 * The activity serves two roles: it is the context for the store purchase call and the owner
	 * of any alert dialog.
	 */
	private PurchasingActivity _activity;
	
	protected FolioPurchase(Folio folio, PurchasingActivity activity)
	{
		super(folio, true);
		_folio = folio;
		_activity = activity;
	}

	@Override
	protected void doWork() throws Throwable
	{
		String productId = _folio.getProductId();
		
		// Capture the attempt
		_trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, productId, _folio.getId(), _folio.getFolioNumber(), _folio.getPrice());
		
		// A missing service ends the operation before any purchase attempt; by this point only the
		// start event has been tracked.
		if (_purchasingServiceFactory.getPurchasingService() == null)
		{
			throw new PurchasingException(null);
		}
		
		// Issue the purchase
		PurchasingService.PurchaseResponse response = _purchasingServiceFactory.getPurchasingService().purchase(_activity, productId, "");
		
		// A null response is treated the same as a failed purchase.
		if (response == null)
		{
			throw new PurchasingException(null);
		}
		
		// If the request couldn't be completed raise an exception
		if (response.response != PurchasingService.Response.ITEM_ALREADY_OWNED && response.response != PurchasingService.Response.OK)
		{
			// Alert user that billing is unavailable
			if (response.response == PurchasingService.Response.BILLING_UNAVAILABLE)
			{
				alert(R.string.alert_billing_unavailable);
			}
			
			throw new PurchasingException("Response: " + response.response);
		}
		
		// If we actually purchased record this
		if (response.response == PurchasingService.Response.OK)
		{
			// The completion event is tracked only for a fresh purchase, not for an item the store
			// already reports as owned.
			_trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE, productId, _folio.getId(), _folio.getFolioNumber(), _folio.getPrice());
		}
		
		// Do we need to call getReceipts?
		else if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
		{
			DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Marking entitled and calling getReceipts()...");

			List<Receipt> receipts = null;
			
			// Attempt to retrieve the latest receipts from the purchasing store
			PurchasingService pServiceWrapper = _purchasingServiceFactory.getPurchasingService();
			
			try
			{
				// If this wait is interrupted, the error is only logged, receipts stays null, and
				// the flow ends in the no-receipt alert below.
				receipts = pServiceWrapper.getReceipts();
			}
			catch (InterruptedException e)
			{
				DpsLog.e(DpsLogCategory.PURCHASING, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
			}
			
			// Find the appropriate receipt for our product
			if (receipts != null)
			{
				for (Receipt r : receipts)
				{
					// The first receipt whose productId matches is attached to the response so the
					// registration step below can use it; any later matches are ignored.
					if (productId.equals(r.productId))
					{
						DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", productId);
						response.receipt = r;
						break;
					}
				}
			}
			
			// If we can't find a receipt we're out of luck
			if (response.receipt == null)
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", productId);
				
				// Alert user that we can't retrieve the previous receipt
				alert(R.string.alert_no_receipt);
				
				throw new PurchasingException("Response: " + response.response);
			}
		}
		
		// Forward the receipt to the server for registration (verification)
		// If the receipt verification fails in any way other than invalid purchases
		// then we do NOT fail.
		try
		{
			// A successful registration entitles the folio. On failure, the error code decides
			// between stopping and entitling anyway.
			_entitlementService.registerReceipt(_folio.getId(), response.receipt);
			
			// Mark the book as purchased (if not already) since the receipt succeeded
			setEntitled();
		}
		catch (Exception e)
		{
			// If the receipt was invalid, do NOT entitle customer
			if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == 100)
			{
				// Codes 100, 103 and 25 are the only ones that block entitlement, and each shows
				// its own dialog. The log text names them INVALID_PURCHASE,
				// PUBLICATION_CONFIGURATION and NOT_FOUND.
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported INVALID_PURCHASE. Folio not entitled.");
				
				// Alert user that the receipt was invalid
				alert(R.string.alert_invalid_purchase);
				
				// Stop here so entitlement doesn't occur
				throw new PurchasingException(null);
			}
			
			// If publication configuration is missing, do NOT entitle customer.
			else if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == 103)
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported PUBLICATION_CONFIGURATION. Folio not entitled.");
				
				// Alert user that shared secret has not been set.
				alert(R.string.alert_missing_shared_secret);
				
				// Stop here so entitlement doesn't occur
				throw new PurchasingException(null);
			}
			
			// If the purchase was not found, do NOT entitle the customer
			else if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == 25)
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported NOT_FOUND. Folio not entitled.");
				
				// Alert user that purchase not found
				alert(R.string.alert_purchase_not_found);
				
				// Stop here so entitlement doesn't occur
				throw new PurchasingException(null);
			}
			else 
			{
				// Mark the book as purchased (if not already)
				setEntitled();
				
				// Any other exception, including ones that are not ViewerException, still entitles
				// the folio, so doWork completes normally here.
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation failed. Folio marked entitled anyway.");
			}
		}
	}

	/**
	 * Writes only the folio id and the entitlement type "receipt" into the folio inside a
	 * transaction. A SQLException is logged and swallowed, so doWork does not fail even when this
	 * write fails.
	 */
	private void setEntitled()
	{
		final FolioDescriptor descriptor = new FolioDescriptor();
		descriptor.id = _folio.getId();
		descriptor.entitlementType = "receipt";

		try
		{
			_persistenceManager.createTransaction(new Callable<Boolean>()
			{
				@Override
				public Boolean call() throws Exception
				{
					_folio.updateWith(_key, descriptor);
					// setEntitled discards the transaction's result, so the callable just returns
					// null.
					return null;
				}
			});
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, "There was a problem accessing the Database", e);
		}
	}
	
	/**
	 * Only posts the dialog and returns at once. Callers throw right after, so the dialog appears
	 * after the operation has already failed. runOnUiThread is used because Android views must be
	 * built on the UI thread.
	 */
	private void alert(final int messageId)
	{
		_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new AlertDialog.Builder(_activity)
					.setMessage(messageId)
					.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener()
					{
						// The OK button needs no action, since pressing a button already dismisses
						// an AlertDialog.
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// nothing to do
						}
					})
					.show();
			}
		});
	}
}
