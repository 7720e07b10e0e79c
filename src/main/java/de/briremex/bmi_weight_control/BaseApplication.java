/*
 * Application base that holds process-wide state in static fields: units, package info, reminder
 * and prompt thresholds, and conversion factors. It also keeps the default SharedPreferences in
 * prefs. onCreate loads that state, so the instance methods that read prefs depend on it having
 * run. Ad consent flows through showConsentDialogIfNeeded, which reads the remote-config key
 * "use_cmp", then requestConsentInfo, which stores consentInformation and fetches its status, then
 * showConsentForm, which reads that stored object. The TCF purpose strings written to preferences
 * are checked by the has…Consent methods. scheduleReminder sets or cancels a daily repeating
 * broadcast to AlarmReceiver, and getHeightCm converts the stored height to centimetres.
 */
package de.briremex.bmi_weight_control;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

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

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import util.Logger;

import java.util.Calendar;
import java.util.Map;

/**
 * Contains static functions and properties shared between Activity classes.
 */
public abstract class BaseApplication extends AppBase {
    static final String logTag = "BaseApplication";
    public static String packageName;
    public static String versionName;
    public static Long firstInstallTime;
    public static String weightUnit;
    /**
     * Null until isGooglePlayServicesAvailable first runs, then caches its answer for the rest of
     * the process.
     */
    private static Boolean playServicesAvailable;
    static String adFreeKey = "adfree";
    Context appContext;
    public MainActivity mainActivity;
    // track events
    public FirebaseAnalytics eventTracker;
    public SharedPreferences prefs;
    public FirebaseRemoteConfig remoteConfig;
    static SharedPreferences defaultPrefs;
    static Boolean isPersonalizedAds = false;
    static Boolean isUnpersonalizedAds = false;
    static Boolean isFormShown = false;
    private ConsentInformation consentInformation;
    static int daysUntilPrompt = 7;
    static int minLaunchCount = 10;
    /**
     * Used together with shouldRepromptConsent: 60 days without the consent form being opened
     * allows it to be shown again.
     */
    static int consentDaysUntilPrompt = 0;
    static int consentLaunchesUntilPrompt = 0;
    static int consentRepromptDays = 60;
    static Double poundsToKg = 0.45359237;
    static Double cmPerFoot = 30.48;
    static Double cmPerInch = 2.54;
    public static int fragmentId = 1;
    public static final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Called after reminder settings change. The same request code 0 and the same intent yield a
     * matching PendingIntent, so the else branch cancels the alarm an earlier call created.
     */
    public static void scheduleReminder(Context context) {

        Intent myIntent;
        AlarmManager alarmManager;
        int alarmId = 0;
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        myIntent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, myIntent, PendingIntent.FLAG_IMMUTABLE);
        if (defaultPrefs.getBoolean("reminder", false)) {
            String reminderTime = defaultPrefs.getString("reminder_time", "10:00");
            Integer hour = null;
            Integer minute = null;
            // "HH:mm" text such as the default "10:00" splits into hour 10 and minute 0; a part
            // that does not parse logs the value and leaves any existing alarm as it was.
            String[] timeSplit = reminderTime.split(":");
            try {
                hour = Integer.parseInt(timeSplit[0]);
                minute = Integer.parseInt(timeSplit[1]);
            } catch (NumberFormatException nfe) {
                Log.d(logTag, "invalid time " + reminderTime);
                return;
            }
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            long now = calendar.getTimeInMillis();

            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);

            // time already passed today: start tomorrow
            if (calendar.getTimeInMillis() < now) {
                calendar.add(Calendar.HOUR, 24);
            }
            Log.d(logTag, "create Alarm at: " + hour + ":" + minute);
            Log.d(logTag, "create Alarm at: " + calendar.getTime());

            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        } else {
            pendingIntent.cancel();
        }
    }

    /**
     * Returns the stored height in centimetres, whichever unit "size_unit" selects. Empty strings
     * count as 0, so an unset height returns 0.0.
     */
    public static Double getHeightCm(Context context) {
        Double heightCm;
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean sizeUnitCm = defaultPrefs.getString("size_unit", "cm").equals("cm");

        if (sizeUnitCm) {
            String heightCmString = defaultPrefs.getString("size", "0");
            if (heightCmString.equals("")) {heightCmString = "0";}
            heightCm = Double.parseDouble(heightCmString);
        } else {
            String heightFtString = defaultPrefs.getString("size_ft", "0");
            String heightInString = defaultPrefs.getString("size_in", "0");

            if (heightFtString.equals("")) {heightFtString = "0";}
            if (heightInString.equals("")) {heightInString = "0";}

            double heightFt = Double.parseDouble(heightFtString);
            double heightIn = Double.parseDouble(heightInString);

            // Example: 5 ft 10 in gives 5*30.48 + 10*2.54 = 152.4 + 25.4 = 177.8 cm.
            heightCm = heightFt*cmPerFoot + heightIn*cmPerInch;
        }

        return heightCm;
    }

    /**
     * Only the first call queries Google Play services; later calls return the cached result even
     * for a different context.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {

        if (playServicesAvailable == null){
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int result = googleApiAvailability.isGooglePlayServicesAvailable(context);
            Logger.debug(logTag, "isGooglePlayServicesAvailable " + result + " " + ConnectionResult.SUCCESS);

            switch (result) {
                case ConnectionResult.SUCCESS:
                    Logger.debug(logTag, "isGooglePlayServicesAvailable: true");
                    playServicesAvailable = true;
                    break;
                default:
                    playServicesAvailable = false;

            }
        }
        return playServicesAvailable;
    }

    /** Check IABTCF consent strings for the required consents for personalized and unpersonalized ads */
    public Boolean hasPersonalizedConsent() {
        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", "");
        String purposeLegitimateInterests = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        if (hasPurposeConsent(purposeConsents, "", 1) &&
                hasPurposeConsent(purposeConsents, purposeLegitimateInterests, 2) &&
                hasPurposeConsent(purposeConsents, purposeLegitimateInterests, 3) &&
                hasPurposeConsent(purposeConsents, purposeLegitimateInterests, 4) &&
                hasPurposeConsent(purposeConsents, purposeLegitimateInterests, 7) &&
                hasPurposeConsent(purposeConsents, purposeLegitimateInterests, 9) &&
                hasPurposeConsent(purposeConsents, purposeLegitimateInterests, 10)) {
            Logger.debug(logTag, "check_consents_for_personalized_ads true");
            return true;
        }
        Logger.debug(logTag, "check_consents_for_personalized_ads false");
        return false;
    }

    /**
     * Same check as hasPersonalizedConsent without purposes 3 and 4, so personalized consent
     * always implies this one.
     */
    public Boolean hasUnpersonalizedConsent() {
        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", "");
        String purposeLegitimateInterests = prefs.getString("IABTCF_PurposeLegitimateInterests", "");
        if (hasPurposeConsent(purposeConsents, "", 1) &&
                hasPurposeConsent(purposeConsents, purposeLegitimateInterests, 2) &&
                hasPurposeConsent(purposeConsents, purposeLegitimateInterests, 7) &&
                hasPurposeConsent(purposeConsents, purposeLegitimateInterests, 9) &&
                hasPurposeConsent(purposeConsents, purposeLegitimateInterests, 10)) {
            Logger.debug(logTag, "check_consents_for_unpersonalized_ads true");
            return true;
        }
        Logger.debug(logTag, "check_consents_for_unpersonalized_ads false");
        return false;
    }

    /**
     * Purpose n sits at character n-1 of each bit string. With "1101", purpose 2 is allowed and
     * purpose 3 is not, unless the second string has '1' there. A position past the end of a
     * string makes startsWith false, so short or empty strings deny the purpose.
     */
    public Boolean hasPurposeConsent(String purposeConsents,String purposeLegitimateInterests,Integer purposeIndex) {
        if (purposeConsents.startsWith("1", purposeIndex - 1) || purposeLegitimateInterests.startsWith("1", purposeIndex - 1)) {
            return true;
        }
        return false;
    }

    /**
     * Channels exist only from API 26, so older versions skip this; notifications sent on
     * channel_id need this to have run first.
     */
    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            String id = getString(R.string.channel_id);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Loads consent info from CMP.
     * this calls showConsentForm if necessary
     */
    public void requestConsentInfo(final Activity activity, final Boolean forceShow) {
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(activity, params, new
                ConsentInformation.OnConsentInfoUpdateSuccessListener() { // consent information loaded
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        if (consentInformation.isConsentFormAvailable()) {
                            showConsentForm(activity, forceShow);
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        // Handle the error.
                        Logger.debug(logTag, String.format("%s: %s",formError.getErrorCode(),formError.getMessage()));
                    }
                });
    }

    // true if consent info was loaded and a consent form is available
    public Boolean isConsentFormAvailable() {
        // False before requestConsentInfo has run, since the field is still null.
        if (consentInformation != null && consentInformation.isConsentFormAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    // try loading and showing the consent form. Use with Fundingchoices
    public void showConsentForm(final Activity activity, final Boolean forceShow) {
        UserMessagingPlatform.loadConsentForm(
                this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        // The form is shown when consent is REQUIRED, when forceShow is set, or
                        // when unpersonalized consent is missing and the reprompt period has
                        // passed. The && short-circuits, so shouldRepromptConsent and its
                        // analytics event only run when unpersonalized consent is missing.
                        BaseApplication app = (BaseApplication) activity.getApplication();
                        Logger.debug(logTag, "consentInformation Status   : " + consentInformation.getConsentStatus() + " Type: ");
                        if ((consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) ||
                                forceShow ||
                                (!app.hasUnpersonalizedConsent() && app.shouldRepromptConsent() )) {

                            // set preference  consentform shown
                            prefs.edit()
                                    .putLong("date_last_consentform_opened", System.currentTimeMillis())
                                    .commit();
                            consentForm.show(activity,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            Logger.debug(logTag, "consentform dismiss");
                                            // track the consent asked event
                                            Bundle bundle = new Bundle();
                                            // Consent is read again after dismissal so the event
                                            // reflects the user's new choice; mainActivity must
                                            // already be assigned for this logging to work.
                                            bundle.putString("consents_for_personalized_ads", hasPersonalizedConsent() + "");
                                            mainActivity.logEvent("consentform_dismiss",bundle);
                                        }
                                    });
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        // Handle the error
                        Log.d(logTag, "formerror" + formError);
                    }
                }
        );
    }

    /**
     * Below API 33 notifications need no runtime permission, so true is returned.
     */
    public boolean hasNotificationPermission(Context context) {
        boolean grantedNotificationPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            grantedNotificationPermission = (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
        }
        return grantedNotificationPermission;
    }

    public void initRemoteConfig(Activity activity) {
        // Get Remote Config instance.
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Fetches are throttled to one per 3600 s (one hour); until a fetch activates, values come
        // from the bundled XML defaults.
        FirebaseRemoteConfigSettings configSettings =
                new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(3600L)
                        .build();
        remoteConfig.setConfigSettingsAsync(configSettings);

        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // The listener is tied to the activity, and the outcome is only logged; callers read
        // values later through getInstance().
        remoteConfig.fetchAndActivate().addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    boolean updated = task.getResult();
                    Logger.debug(logTag, "Config params updated: " + updated);
                }
            }
        });
    }

    /**
     * A never-opened form stores 0, which is always older than the cutoff, so the first check
     * returns true. The 24L forces long arithmetic: 60*24*3600*1000 = 5,184,000,000 ms, which
     * exceeds the int range.
     */
    public Boolean shouldRepromptConsent() {
        // reprompt when the consent form was last opened more than consentRepromptDays ago
        long lastlaunch = prefs.getLong("date_last_consentform_opened", 0);
        Logger.debug(logTag, "date_last_consentform_opened: " + lastlaunch);
        if (lastlaunch < (System.currentTimeMillis() - consentRepromptDays * 24L * 3600 * 1000)) {
            mainActivity.analytics.logEvent("consentform_reprompt", null);
            return true;
        }
        return false;
    }

    // write some info to the log
    public void logAllPrefs() {
        Map<String, ?> prefMap = prefs.getAll();
        for (Map.Entry<String, ?> pair : prefMap.entrySet()) {
            Logger.debug(logTag, "allprefs: " + pair.getKey() + ": " + pair.getValue());
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        weightUnit = prefs.getString("weight_unit", "kg");
        // Only ever sets the flag to true here; a false preference leaves App.is_adfree as it
        // already was.
        if (prefs.getBoolean(adFreeKey, false)) {
            App.is_adfree = true;
        }
        try {
            // If the package lookup fails, placeholder values keep these statics non-null for
            // later readers.
            packageName = getPackageName();
            PackageInfo pi = getPackageManager().getPackageInfo(packageName,0);
            versionName = pi.versionName;
            firstInstallTime = pi.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "unknown";
            packageName = "unknown";
            firstInstallTime = 0L;
        }
    }

    public void requestNotificationPermission(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Skipped on older versions and when the user has already declined, as recorded in
            // "notification_permission_denied". The result arrives in the activity's permission
            // callback with request code 1339.
            if (!hasNotificationPermission(activity) && !prefs.getBoolean("notification_permission_denied", false)) {
                activity.requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        1339);
            }
        }
    }

    public void showConsentDialogIfNeeded (final Activity activity, final Boolean forceShow) {
        // Casts to App, so the application class must be App. "use_cmp" is read from the active
        // remote config, so it only holds fetched values after initRemoteConfig's fetch has
        // activated. The consent flow starts only for that exact string value and only when the
        // app is not ad-free.
        final App app = (App) activity.getApplication();
        String use_cmp = FirebaseRemoteConfig.getInstance().getString("use_cmp");
        Logger.debug(logTag,"show_consent_dialog " + use_cmp);
        if (use_cmp.equals("fundingchoices")) {
            if (!App.is_adfree) { // ad free?
                app.requestConsentInfo(activity, forceShow);
            }
        }
    }

}
