/*
 * Stand-in for the marketplace's billing service, which is not part of this build. It answers as a
 * store where nothing has been paid for: it holds no receipts and no purchase succeeds (every
 * purchase answers ERROR, which the app treats as cancelled or failed). The products it lists,
 * with their prices, are read from StubPurchasingService.properties beside this class. Only a
 * test's own call to the ...ForTests setters makes it answer otherwise.
 */
package com.valnezo.cosmicoriginsandroid.purchasing;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class StubPurchasingService implements PurchasingService {
    private static final String PRODUCTS_FILE = "StubPurchasingService.properties";

    private final Properties _products = new Properties();
    private volatile PurchaseResponse _purchaseResponse = null;
    private volatile List<Receipt> _receipts = Collections.emptyList();

    public StubPurchasingService() {
        InputStream in = StubPurchasingService.class.getResourceAsStream(PRODUCTS_FILE);
        if (in == null) {
            DpsLog.e(DpsLogCategory.PURCHASING, "%s is not on the class path; the stand-in store lists no products.", PRODUCTS_FILE);
            return;
        }
        try {
            _products.load(in);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Could not read %s.", PRODUCTS_FILE);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * ERROR unless a test set another answer.
     */
    @Override
    public PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload) {
        PurchaseResponse answer = _purchaseResponse;
        return answer != null ? answer : new PurchaseResponse(Response.ERROR, null);
    }

    /**
     * None unless a test set some.
     */
    @Override
    public List<Receipt> getReceipts() {
        return new ArrayList<Receipt>(_receipts);
    }

    @Override
    public List<Product> getProducts(List<String> productIds) {
        List<Product> products = new ArrayList<Product>();
        for (String productId : productIds) {
            String entry = _products.getProperty(productId);
            if (entry != null) {
                String[] typeAndPrice = entry.split(",", 2);
                products.add(new Product(productId, Product.Type.valueOf(typeAndPrice[0].trim()), typeAndPrice[1].trim()));
            }
        }
        return products;
    }

    /**
     * For tests only: the answer every later purchase gets (null restores ERROR).
     */
    public void setPurchaseResponseForTests(PurchaseResponse purchaseResponse) {
        _purchaseResponse = purchaseResponse;
    }

    /**
     * For tests only: the receipts the store holds from now on.
     */
    public void setReceiptsForTests(List<Receipt> receipts) {
        _receipts = new ArrayList<Receipt>(receipts);
    }
}
