/*
 * Static helpers that shape TrackEvent data for analytics. They build the products string for
 * folio purchase events, split a store-formatted price into its number and its currency, pick a
 * report orientation from a folio's supported orientations, and refresh cached events with the
 * network status and orientation of a newer event. Price parsing strips digits, separators and
 * whitespace to isolate the currency symbol, then matches that symbol against the symbols of the
 * available locales.
 */
package com.valnezo.cosmicoriginsandroid.analytics;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.SupportedOrientations;
import com.valnezo.cosmicoriginsandroid.model.Orientation;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class AnalyticsEventHelper {
    private static final String PRODUCTS_STRING_FORMAT = "%s;%s";
    private static final String PRODUCTS_STRING_PURCHASE_COMPLETE_EVENT_FORMAT = "%s;%d;%s";
    private static final String PRODUCTS_STRING_MARKETPLACE_FORMAT = "%s.%s";

    /**
     * Returns null unless the event is a folio purchase start or complete. Example with
     * purchaseType P, productId X, marketplace M, 1 unit and formatted price "$1,99": a start
     * gives "P;X.M" and a complete gives "P;X.M;1;1.99". A marketplace whose string is empty
     * leaves out ".M".
     */
    public static String getProductsString(TrackEvent event) {
        String productsString = null;

        if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START) ||
                event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
            productsString = String.format(PRODUCTS_STRING_FORMAT, event.purchaseType, event.productId);
            if (event.marketplace != null && event.marketplace.toString().length() > 0) {
                productsString = String.format(PRODUCTS_STRING_MARKETPLACE_FORMAT, productsString, event.marketplace.toString());
            }
            if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
                String price = getPriceFromFormattedPrice(event.formattedPrice);
                productsString = String.format(PRODUCTS_STRING_PURCHASE_COMPLETE_EVENT_FORMAT, productsString, event.units, price);
            }
        }
        return productsString;
    }

    private static Locale getLocaleOfFormattedPrice(String formattedPrice) {
        String currencySymbol = formattedPrice.replaceAll("[0-9.,\\s+]", ""); //remove digits, separators and whitespaces
        // The first locale whose currency symbol matches wins, comparing the symbol as shown in
        // that locale and then as shown in the default locale.
        for (Locale locale : NumberFormat.getAvailableLocales()) {
            //use the 'vanilla' currency symbol
            if (NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol(locale).equals(currencySymbol)) {
                return locale;
            }
            //use the symbol for the default locale, if required
            else if (NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol().equals(currencySymbol)) {
                return locale;
            }
        }
        //didn't find user's locale, use the fallback locale
        Locale fallbackLocale = MainApplication.getAppContext().getResources().getConfiguration().locale;
        DpsLog.e(DpsLogCategory.ANALYTICS, "Could not detect locale of formatted price: %s; The following fallback locale will be used: %s.", formattedPrice, fallbackLocale.toString());
        return fallbackLocale;
    }

    /**
     * The ISO code comes from the currency of the matched locale, so a symbol used by several
     * currencies resolves through whichever locale is listed first.
     */
    public static String getCurrencyCodeFromFormattedPrice(String formattedPrice) {
        NumberFormat nf = NumberFormat.getCurrencyInstance(getLocaleOfFormattedPrice(formattedPrice));
        Currency currency = nf.getCurrency();
        return currency.getCurrencyCode();
    }

    private static String getPriceFromFormattedPrice(String formattedPrice) {
        String dirtyFormattedPrice = formattedPrice.trim();
        String currencySymbol = dirtyFormattedPrice.replaceAll("[0-9.,\\s+]", ""); //remove digits, separators and whitespaces

        int idx = dirtyFormattedPrice.indexOf(currencySymbol);
        // A symbol at the start is cut off the front; otherwise everything from the symbol onward
        // is dropped. Example: "12,50 €" keeps "12,50 ", which becomes "12.50" after trimming and
        // turning commas into periods.
        String cleanedPrice = idx == 0 ? dirtyFormattedPrice.substring(currencySymbol.length()) : dirtyFormattedPrice.substring(0, idx);
        cleanedPrice = cleanedPrice.trim();
        cleanedPrice = cleanedPrice.replaceAll(",", ".");
        return cleanedPrice;
    }

    /**
     * Single-orientation folios report their fixed orientation; any other value, including null,
     * reports the current orientation.
     */
    public static Orientation getOrientationForFolio(SupportedOrientations supportedOrientations, Orientation currentOrientation) {
        if (supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY)
            return Orientation.LANDSCAPE;
        else if (supportedOrientations == SupportedOrientations.PORTRAIT_ONLY)
            return Orientation.PORTRAIT;
        else
            return currentOrientation;
    }

    public static void updateNetworkAndOrientationForCachedEvent(TrackEvent cachedEvent, TrackEvent currentEvent) {
        cachedEvent.networkStatus = currentEvent.networkStatus;
        // Only the first event type decides whether the folio's supported orientations apply.
        if (TrackEventType.isFolioRelatedEvent(cachedEvent.eventTypes.get(0))) {
            //cached event has FolioSupportedOrientations parameter set, so just compute the orientation for this event
            cachedEvent.orientation = getOrientationForFolio(cachedEvent.folioSupportedOrientations, currentEvent.orientation);
        } else {
            cachedEvent.orientation = currentEvent.orientation;
        }
    }
}
