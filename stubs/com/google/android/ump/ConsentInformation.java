/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump, not served by Maven
 * Central): no consent server. Consent is required until a form was shown, a form is always
 * available, and both are kept in the app's own preferences, as the real one keeps its state.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    static final String FORM_SHOWN_KEY = "ump_stand_in_form_shown";
    private final SharedPreferences preferences;

    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    ConsentInformation(Context context) {
        preferences = context.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener successListener, OnConsentInfoUpdateFailureListener failureListener) {
        successListener.onConsentInfoUpdateSuccess();
    }

    public boolean isConsentFormAvailable() {
        return true;
    }

    public int getConsentStatus() {
        return preferences.getBoolean(FORM_SHOWN_KEY, false) ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
    }

    /** 0: unknown, the stand-in asks no questions */
    public int getConsentType() {
        return 0;
    }

    void formShown() {
        preferences.edit().putBoolean(FORM_SHOWN_KEY, true).commit();
    }
}
