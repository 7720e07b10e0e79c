/*
 * Base class for the app's screens: onCreate switches Firebase Analytics collection on or off from
 * the "analytics" preference, and the other methods serve subclasses. recordLaunch counts launches
 * and stores the first-launch time in the default SharedPreferences. It then calls showRateDialog,
 * which reveals an inline rating box in the current layout. The rating box's OK button sets
 * "dontshowagain", which stops every later prompt. Thresholds come from
 * BaseApplication.minLaunchCount and daysUntilPrompt. getScreenSize turns the display width into
 * an adaptive banner size, and logScreenName reports screens through the analytics instance set up
 * in onCreate.
 */
package de.briremex.bmi_weight_control;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.ads.AdSize;
import com.google.firebase.analytics.FirebaseAnalytics;

/** Contains static functions and properties shared between Acitivities  */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Captured by the OK button listener in showRateDialog to reach the default preferences.
     */
    final Context context = this;
    public Activity currentActivity;
    protected static final String TAG = "BaseActivity";

    public FirebaseAnalytics analytics;

    protected static void logDebug(String tag, String message) {
        // debug logging is disabled
    }

    /**
     * Each call counts as one launch, so it should run once per app start. The counter and the
     * first-launch time are committed before the prompt check, so they persist even when no prompt
     * follows.
     */
    public void recordLaunch(Activity activity) {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero is the stored default, meaning no first launch was recorded yet; only then is the
        // current time saved, so later calls keep the original value.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        editor.commit();

        // Show dialog?
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        if (launch_count >= BaseApplication.minLaunchCount) {
            // With daysUntilPrompt = 7 the offset is 7*24*60*60*1000 = 604,800,000 ms, so both at
            // least minLaunchCount launches and a week since the first launch are required.
            if (System.currentTimeMillis() >= date_firstLaunch + (BaseApplication.daysUntilPrompt * 24 * 60 * 60 * 1000)) {
                showRateDialog(activity, editor);
            }
        }
    }

    /**
     * Needs the current content view to contain inline_rate_dialog, link_rate and button_rate,
     * because findViewById returns null otherwise.
     */
    public void showRateDialog(final Context context, final SharedPreferences.Editor editor) {

        RelativeLayout rateBox = findViewById(R.id.inline_rate_dialog);
        rateBox.setVisibility(View.VISIBLE);

        // rate link
        TextView tv = findViewById(R.id.link_rate);
        tv.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                final String appPackageName = getPackageName();

                // App.is_amazon selects the alternative store URI; if no installed app can handle
                // the chosen URI, the catch opens the web store page for the same package instead.
                try {
                    if (App.is_amazon) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("amzn://apps/android?p=" + appPackageName)));
                    } else {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appPackageName)));
                    }
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri
                                    .parse("http://play.google.com/store/apps/details?id="
                                            + appPackageName)));
                }

            }

        });

        // ok button
        Button b = findViewById(R.id.button_rate);
        // Only this button sets "dontshowagain"; tapping the rate link leaves the box visible and
        // the flag unset.
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();

                RelativeLayout rateBoxX = findViewById(R.id.inline_rate_dialog);
                rateBoxX.setVisibility(View.GONE);

                editor.putBoolean("dontshowagain", true);
                editor.commit();

            }
        });

    }
    /**
     * Converts physical pixels to density-independent pixels, e.g. 1080 px at density 2.625 gives
     * 411, and asks the ads library for an anchored adaptive banner of that width in the current
     * orientation.
     */
    public AdSize getScreenSize() {

        // Determine screen size
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = (int) (metrics.widthPixels / metrics.density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, width);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Boolean analytics_enabled;
        SharedPreferences base_prefs;
        base_prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Collection defaults to enabled when the user never changed the preference.
        analytics_enabled = base_prefs.getBoolean("analytics", true);

        logDebug(TAG, " analytics " + analytics_enabled);

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(analytics_enabled);

        logDebug(TAG, "Base onCreate");
        currentActivity = this;
    }

    /**
     * Only acts on API 35 and above; on older versions the status bar appearance is left
     * unchanged.
     */
    public void setLightStatusBars(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) { // android 15
            WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(activity.getWindow(), activity.getCurrentFocus());
            windowInsetsController.setAppearanceLightStatusBars(true);
        }
    }

    public void logScreenName(String screenName) {
        // Guards calls made before onCreate has assigned the analytics instance.
        if (analytics != null) {
            analytics.setCurrentScreen(this, screenName, null);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
}
