/*
 * Application subclass that loads shared app state and provides helpers used by the rest of the
 * app. onCreate reads the stored weight unit, the ad-free flag and package metadata into static
 * fields before any activity starts. Static helpers turn stored height preferences into
 * centimetres, and schedule or cancel a daily reminder broadcast. The consent path runs
 * show_consent_dialog, then fundingchoices_checkConsent, then fundingchoices_loadConsentForm.
 * These share consentInformation and prefs, and they read stored IAB TCF purpose strings to judge
 * what ads are allowed. mainActivity must be assigned before any consent code that logs analytics
 * runs.
 */
package de.briremex.bmi_weight_control;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Calendar;
import java.util.Map;

public class AppBase extends Application {
    Context self;

    static final String TAG = "AppBase";
    public WeightDataSource datasource;
    /**
     * These static fields are filled in onCreate, so any code can read them without an AppBase
     * instance once the process has started.
     */
    public static Long installDate;
    public static String version_name;
    public static String package_name;
    public static String weight_unit;
    public static BillingClient mBillingClient;
    static String SKU_ADFREE =  "adfree";

    /**
     * This becomes true in onCreate when the stored "adfree" preference is set, and onCreate never
     * resets it to false.
     */
    static Boolean is_adfree = false;
    static Boolean adfree_checked = false;
    static Boolean is_amazon = false;

    public MainActivity mainActivity;
    public FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * This is shared by the static helpers, and each helper call reassigns it from the Context it
     * is given.
     */
    static    SharedPreferences preferences;

    ///////////////////////////// Settings starting here:///////////////////////////////
    static int  RATE_DIALOG_DAYS_UNTIL_PROMPT = 7; // Min number of days
    static int RATE_DIALOG_LAUNCHES_UNTIL_PROMPT = 10; // Min number of launches
    static int CONSENT_DIALOG_DAYS_UNTIL_PROMPT = 0; // Min number of days
    static int CONSENT_DIALOG_LAUNCHES_UNTIL_PROMPT = 0; // Min number of launches
    static int CONSENT_DIALOG_DAYS_UNTIL_REPROMPT  = 60; // re prompt interval


    /**
     * These are conversion factors: kilograms per pound, and centimetres per foot and per inch, as
     * getHeightCm uses them.
     */
    static Double pound =0.45359237;
    static Double feet=30.48;
    static Double inch=2.54;

    public static int fragment_id =1;

    public static final int STORAGE_PERMS_REQUEST_BACKUP = 1337;
    public static final int STORAGE_PERMS_REQUEST_RESTORE = 1338;

    public static final String[] STORAGE_PERMS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * -1 is the initial value, before anything in this class assigns a billing response.
     */
    public static int billingResponseCode = -1;

    /**
     * This stays null until fundingchoices_checkConsent runs, and the consent helpers below test
     * for or depend on that.
     */
    private ConsentInformation consentInformation;
    public SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        self=this;
        prefs = PreferenceManager.getDefaultSharedPreferences(self);
        // "kg" is used when the user has never chosen a unit.
        weight_unit = prefs.getString("weight_unit", "kg");
        if(prefs.getBoolean("adfree",false)){
            is_adfree=true;
        }




        // If the package lookup fails, placeholder values are stored and installDate is set to 0
        // so that later reads never see null.
        try {
            package_name= getPackageName();
            PackageInfo packageInfo = getPackageManager().getPackageInfo(package_name, 0);
            version_name = packageInfo.versionName;
            installDate=packageInfo.firstInstallTime;
        }
        catch (PackageManager.NameNotFoundException e) {
            version_name = "unknown";
            package_name="unknown";
            installDate=0L;
        }

    }

    /**
     * The height is stored either as centimetres or as separate feet and inch strings, depending
     * on "size_unit". An empty field counts as 0, but non-numeric text makes parseDouble throw.
     * For example, 5 ft and 10 in gives 5*30.48 + 10*2.54 = 152.4 + 25.4 = 177.8 cm.
     */
    public static Double getHeightCm(Context context){
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(preferences.getString("size_unit", "cm").equals("cm")) {
            String h_str = preferences.getString("size", "0");
            if (h_str.equals("")) {
                h_str="0";
            }
            return Double.parseDouble(h_str);
        }
        else{
            String h_ft = preferences.getString("size_ft", "0");
            String h_in = preferences.getString("size_in", "0");
            if (h_ft.equals("")) {
                h_ft="0";
            }
            if (h_in.equals("")) {
                h_in="0";
            }
            Double h_ft_d=Double.parseDouble(h_ft);
            Double h_in_d=Double.parseDouble(h_in);
            return h_ft_d*feet+h_in_d*inch;
        }
    }

    /**
     * One PendingIntent, with request code 0 and the same intent, is built for both scheduling and
     * cancelling. This is what lets the else branch cancel an alarm set by an earlier call.
     */
    public static void createAlarm(Context context){

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Intent AlarmReceiverIntent = new Intent(context, AlarmReceiver.class);
        PendingIntent AlarmReceiverPI = PendingIntent.getBroadcast(context,0, AlarmReceiverIntent, 0);

        if(preferences.getBoolean("reminder", false)) {
            String s_time=preferences.getString("reminder_time","10:00");
            // The time is stored as "HH:MM". If either part is not a number, the method logs and
            // returns without scheduling anything.
            String s_time_array[] = s_time.split(":");
            Integer hh=0;
            Integer mm =0;
            try {
                hh = Integer.parseInt(s_time_array[0]);
                mm = Integer.parseInt(s_time_array[1]);
            }
            catch (NumberFormatException e) {
                Log.d(TAG, "invalid time "+s_time );
                return;
            }

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Set the alarm to start at the configured reminder time

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            Long now_milis = calendar.getTimeInMillis();
            calendar.set(Calendar.HOUR_OF_DAY, hh);
            calendar.set(Calendar.MINUTE, mm);
            calendar.set(Calendar.SECOND, 0);
            // If the chosen time has already passed today, the first alarm moves to tomorrow. For
            // example, at 14:30 with a 10:00 reminder, today's 10:00 is in the past, so the first
            // alarm fires tomorrow at 10:00.
            if(calendar.getTimeInMillis() <now_milis){
                calendar.add(Calendar.HOUR, 24); // add 24h
            }


            // setInexactRepeating(): ALARM_TYPE as RTC_WAKEUP, repeating daily

            Log.d(TAG,"create Alarm at: " + hh +":" +mm);
            Log.d(TAG,"create Alarm at: " + calendar.getTime());
            // An inexact daily repeat lets the system batch wakeups, so the reminder may arrive
            // somewhat after the set time.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, AlarmReceiverPI);
        }
        else {
            AlarmReceiverPI.cancel();
        }

    }

    public void createNotificationChannel()  {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id comes from resources, so notifications posted under this id are
            // delivered through this channel.
            String id = getString(R.string.channel_id);
            String name = getString(R.string.channel_name);
            String channel_description = getString(R.string.channel_description);

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(channel_description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    protected void logd(String TAG, String s) {
    }

    public void fundingchoices_checkConsent(final Activity act, final Boolean edit) {
        // Set tag for under age of consent. false means users are not under
        // age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // The result is kept in the field, so the success callback and the other consent helpers
        // read the same updated state.
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                act,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        if (consentInformation.isConsentFormAvailable()) {
                            fundingchoices_loadConsentForm(act, edit);
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        // Errors are ignored.
                    }
                });
    }

    /**
     * This returns false until fundingchoices_checkConsent has stored consentInformation, and
     * false when no form is available.
     */
    public Boolean fundingchoices_isConsentFormAvailable() {
        if(consentInformation != null && consentInformation.isConsentFormAvailable()) {
            return true;
        }
        return false;
    }
    /**
     * This checks whether the character at index purpose_nr-1 in either string is '1'. For
     * example, purpose 3 reads index 2. An empty or too-short string gives false for that string,
     * because startsWith returns false when the offset runs past the end.
     */
    public Boolean check_purpose_ok(String purpose_consents, String vendor_consents, Integer purpose_nr) {
        return purpose_consents.startsWith("1",purpose_nr -1) || vendor_consents.startsWith("1", purpose_nr -1);
    }

    public Boolean check_consents_for_personalized_ads(){

        String purpose_consents = prefs.getString("IABTCF_PurposeConsents", "");
        String vendor_consents = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        // Purpose 1 is accepted only on consent, because an empty string is passed in place of the
        // second string. The other purposes also pass through the second string, read from the
        // legitimate-interests key.
        if(check_purpose_ok(purpose_consents, "", 1)
                && check_purpose_ok(purpose_consents, vendor_consents, 2)
                && check_purpose_ok(purpose_consents, vendor_consents, 3)
                && check_purpose_ok(purpose_consents, vendor_consents, 4)
                && check_purpose_ok(purpose_consents, vendor_consents, 7)
                && check_purpose_ok(purpose_consents, vendor_consents, 9)
                && check_purpose_ok(purpose_consents, vendor_consents, 10)) {
            logd(TAG, "check_consents_for_personalized_ads true");
            return true;
        }
        logd(TAG, "check_consents_for_personalized_ads false");
        return false;
    }

    public Boolean check_consents_for_unpersonalized_ads(){

        String purpose_consents = prefs.getString("IABTCF_PurposeConsents", "");
        String vendor_consents = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        // This is the same test as for personalized ads, but without purposes 3 and 4.
        if(check_purpose_ok(purpose_consents, "", 1)
                && check_purpose_ok(purpose_consents, vendor_consents, 2)
                && check_purpose_ok(purpose_consents, vendor_consents, 7)
                && check_purpose_ok(purpose_consents, vendor_consents, 9)
                && check_purpose_ok(purpose_consents, vendor_consents, 10)
        ) {
            logd(TAG, "check_consents_for_unpersonalized_ads true");
            return true;
        }
        logd(TAG, "check_consents_for_unpersonalized_ads false");
        return false;

    }

    public Boolean last_consentform_opened_too_old(){
        Long date_last_consentform_opened = prefs.getLong("date_last_consentform_opened", 0);
        logd(TAG, "date_last_consentform_opened: "+date_last_consentform_opened);
        // The 24L forces long arithmetic. 60*24*60*60*1000 = 5,184,000,000 ms would overflow int.
        // A stored value of 0 means no form was ever opened, which always counts as too old. A
        // true result also logs an analytics event through mainActivity.
        if(date_last_consentform_opened <  System.currentTimeMillis()- App.CONSENT_DIALOG_DAYS_UNTIL_REPROMPT*24L*60*60*1000){
            mainActivity.analytics.logEvent("consentform_reprompt", null );
            return true;
        }
        else
            return false;
    }

    public void fundingchoices_loadConsentForm(final Activity act, final Boolean edit) {
        UserMessagingPlatform.loadConsentForm(
                this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        AppBase app = (AppBase) act.getApplication();
                        logd(TAG, "consentInformation Status   : " + consentInformation.getConsentStatus()+" Type: "+consentInformation.getConsentType());
                        // The form is shown when consent is required, when the caller asks to
                        // edit, or when unpersonalized-ad consents are missing and the last
                        // showing is older than the reprompt interval. Because of
                        // short-circuiting, last_consentform_opened_too_old, and its analytics
                        // event, runs only when the first two conditions are false.
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED || edit || ( ! app.check_consents_for_unpersonalized_ads() && app.last_consentform_opened_too_old())) {
                            // The timestamp is written synchronously before the form is shown, so
                            // the reprompt interval counts from this showing even if the form is
                            // never dismissed.
                            prefs.edit().putLong("date_last_consentform_opened", System.currentTimeMillis()).commit();
                            consentForm.show(
                                    act,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(@Nullable FormError formError) {
                                            logd(TAG, "consentform dismiss");
                                            Bundle bundle = new Bundle();
                                            // This records whether the choices made in the form
                                            // now allow personalized ads.
                                            bundle.putString("consents_for_personalized_ads", ""+check_consents_for_personalized_ads());
                                            mainActivity.analytics.logEvent("consentform_dismiss", bundle);
                                        }
                                    });


                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        Log.d(TAG, "formerror"+formError);
                    }
                });
    }



    public void show_consent_dialog(Activity act, Boolean edit) {
        App app = (App) act.getApplication();

        String use_cmp = FirebaseRemoteConfig.getInstance().getString("use_cmp");
        logd(TAG, "use_cmp "+use_cmp );

        // The consent flow runs only when Remote Config selects "fundingchoices" and the user is
        // not ad-free. Until a fetch has been activated, the value comes from the defaults set in
        // init_remote_config.
        if(use_cmp.equals("fundingchoices")  && ! App.is_adfree){
            app.fundingchoices_checkConsent(act, edit);
        }
    }


    public void init_remote_config(Activity act) {
        // Initialize Firebase Remote Config.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // minimum interval between fetches:
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        // Remote Config fetches at most once per hour. More frequent calls are served from the
        // cached values.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // Set default Remote Config parameter values. An app uses the in-app default values, and
        // when you need to adjust those defaults, you set an updated value for only the values you
        // want to change in the Firebase console.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Because the listener is tied to the activity, it is not called after that activity
        // stops. The result is true only when newly fetched values were activated.
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(act, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                            logd(TAG, "Config params updated: " + updated);
                        }
                    }
                });
    }



    public void logallprefs() {
        // getAll returns each stored entry with its own value type, so values are logged through
        // string concatenation.
        Map<String,?> keys = prefs.getAll();

        for(Map.Entry<String,?> entry : keys.entrySet()){
            logd(TAG, "allprefs: "+entry.getKey() +": "+entry.getValue());
        }
    }

}
