/*
 * Operation that turns a purchase response for a subscription into a stored Subscription. doWork
 * branches on the response code. On success it builds a Subscription from the receipt. If the
 * subscription is new, it validates the receipt with the entitlement service, then adds and
 * persists the subscription. If the library model already holds one under the same hash key, it
 * updates and persists that one instead. The injected fields must be set before doWork runs.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.ViewerException;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.entitlement.EntitlementService;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.library.operation.exceptions.PurchasingException;
import com.valnezo.cosmicoriginsandroid.model.FolioFactory;
import com.valnezo.cosmicoriginsandroid.model.Subscription;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingService;
import com.valnezo.cosmicoriginsandroid.purchasing.Receipt;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import java.util.Arrays;

import javax.inject.Inject;

public class Subscribe extends Operation<Void> {

	@Inject
	EntitlementService _entitlementService;

	@Inject
	FolioFactory _folioFactory;

	private LibraryModel _libraryModel;
	private PurchasingService.PurchaseResponse _response;
	private String		 _productId;

	protected Subscribe(LibraryModel libraryModel, String productId, PurchasingService.PurchaseResponse response) {
		super(libraryModel, true);
		_libraryModel = libraryModel;
		_response = response;
		_productId = productId;
	}

	@Override
	protected void doWork() throws Throwable {
		// A null response makes the operation fail rather than do nothing.
		if (_response == null) {
			throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
		}

		if (_response.response == PurchasingService.Response.OK) {
			DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");
			if (_response.receipt == null) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
				throw new PurchasingException("No receipt found");
			}

			Subscription sub = _folioFactory.createSubscription(_response.receipt);
			// a subscription that is already known gets its receipt data updated
			// and saved instead.
			if (!_libraryModel.getSubscriptions().containsKey(sub.getHashKey())) {
				// Validation runs before the model is changed, so a rejected receipt throws and
				// the new subscription is never added.
				registerSubscriptionReceipt(_response.receipt);
				_libraryModel.addSubscriptions(_key, Arrays.asList(sub));
				sub.persist();

			} else if (((Subscription) _libraryModel.getSubscriptions().get(sub.getHashKey())).updateWith(_key, _response.receipt)) {
				_libraryModel.getSubscriptions().get(sub.getHashKey()).persist();
			}

		} else if (_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
			DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");

		} else if (_response.response == PurchasingService.Response.ITEM_UNAVAILABLE) {
			DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _productId);

		} else if (_response.response == PurchasingService.Response.ERROR) {
			// user cancellations fall here too.
			DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");

		} else {
			// Any response code not handled above fails the operation.
			DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
			throw new PurchasingException("Reponse: " + _response);
		}
	}

	private void registerSubscriptionReceipt(Receipt receipt) throws PurchasingException {
		try {
			_entitlementService.registerSubscriptionReceipt(receipt);

		} catch (Exception e) {
			if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == 100) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported INVALID_PURCHASE.");
				throw new PurchasingException(null, R.string.alert_invalid_purchase);
			}

			if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == 103) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
				throw new PurchasingException(null, R.string.alert_missing_shared_secret);
			}

			if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == 25) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");
				throw new PurchasingException("Account ID not found");
			}

			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation failed.");
			throw new PurchasingException("Subscription receipt validation failed.");
		}
	}
}
