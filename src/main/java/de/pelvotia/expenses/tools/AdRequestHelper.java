/*
 * Turns an array of keywords into a Google Mobile Ads request. The application class keeps such an
 * array in adConfig.
 */
package de.pelvotia.expenses.tools;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

import de.pelvotia.expenses.data.ExpenseDatabase;

/**
 * Builds the request of the banner ad.
 */
public class AdRequestHelper {

    public AdRequestHelper() {
    }

    /** Builds a request with each entry of adConfig as a keyword. */
    public static AdRequest buildAdRequest(Context context, ExpenseDatabase database, String[] adConfig) {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Each entry is added as it is, and an empty array gives a request without keywords.
        for (String keyword : adConfig) {
            builder.addKeyword(keyword);
        }
        return builder.build();
    }
}
