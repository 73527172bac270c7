package com.valnezo.cosmicoriginsandroid.purchasing;

import com.valnezo.cosmicoriginsandroid.utils.DpsActivity;

/**
 * Base of the activities that can start a purchase. The PurchasingService runs the store's
 * purchase flow over it and purchase operations show their alerts on it.
 */
public class PurchasingActivity extends DpsActivity {
}
