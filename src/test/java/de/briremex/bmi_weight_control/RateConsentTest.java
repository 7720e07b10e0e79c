/*
 * Robolectric tests for the in-app rate box, the rate link's store targets and the ad consent
 * flow, all driven through MainActivity and the default preferences. launch seeds the launch count
 * and the first-launch time before building the activity. RecordingMainActivity records each
 * logged event with its personalized-ads flag, so a test can see whether the consent form ran. The
 * App's static is_amazon and is_adfree flags are set inside try blocks and reset in finally, so
 * later tests start from false.
 */
package de.briremex.bmi_weight_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rate prompt and ad consent. */
@RunWith(RobolectricTestRunner.class)
public class RateConsentTest {
    /**
     * Milliseconds, unlike DiaryTest's DAY in seconds, because the launch and consent dates are
     * stored as millisecond times.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;
    final App app = (App) RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** MainActivity as the app starts it, keeping the events it logs. */
    public static class RecordingMainActivity extends MainActivity {
        final List<String> events = new ArrayList<>();

        @Override
        public void logEvent(String event, Bundle bundle) {
            // Records, for example, "consentform_dismiss false": the event name and the bundle's
            // consents_for_personalized_ads string.
            events.add(event + " " + bundle.getString("consents_for_personalized_ads"));
            super.logEvent(event, bundle);
        }
    }

    /**
     * launchesBefore counts earlier launches, so launch(9, 7) is the tenth launch, seven days
     * after the first.
     */
    MainActivity launch(long launchesBefore, long daysSinceFirst) {
        prefs.edit().putLong("launch_count", launchesBefore)
                .putLong("date_firstlaunch", System.currentTimeMillis() - daysSinceFirst * DAY).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static boolean rateBoxShown(MainActivity activity) {
        return activity.findViewById(R.id.inline_rate_dialog).getVisibility() == View.VISIBLE;
    }

    @Test
    public void rateBoxAtTheTenthLaunchOpensTheStoreAndHidesForGood() {
        MainActivity activity = launch(9, 7);
        // Ten launches and seven days are enough to show the box.
        assertTrue(rateBoxShown(activity));

        activity.findViewById(R.id.link_rate).performClick();
        // The link first targets the market scheme with the app's package.
        assertEquals(Uri.parse("market://details?id=de.briremex.bmi_weight_control"), shadowOf(activity).getNextStartedActivity().getData());

        activity.findViewById(R.id.button_rate).performClick();
        // The rate button hides the box, and a later launch well past both thresholds still keeps
        // it hidden.
        assertFalse(rateBoxShown(activity));
        assertFalse(rateBoxShown(launch(20, 30)));
    }

    @Test
    public void rateBoxNeedsTenLaunchesAndSevenDays() {
        // Nine launches fall short even after thirty days, and six days fall short even after
        // twenty launches. Eight days with enough launches show the box.
        assertFalse(rateBoxShown(launch(8, 30)));
        assertFalse(rateBoxShown(launch(20, 6)));
        assertTrue(rateBoxShown(launch(20, 8)));
    }

    @Test
    public void rateLinkFallsBackToTheWebAndOpensAmazonsStoreThere() {
        MainActivity activity = launch(9, 7);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=de.briremex.bmi_weight_control"));
        // With activity checking on, starting an intent that no activity resolves throws. Only the
        // web intent is registered, so the market link fails and the web address is opened
        // instead.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        activity.findViewById(R.id.link_rate).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        shadowOf(app).checkActivities(false);
        // With is_amazon set, the link uses the amzn scheme instead.
        App.is_amazon = true;
        try {
            activity.findViewById(R.id.link_rate).performClick();
            assertEquals(Uri.parse("amzn://apps/android?p=de.briremex.bmi_weight_control"), shadowOf(activity).getNextStartedActivity().getData());
        } finally {
            App.is_amazon = false;
        }
    }

    @Test
    public void consentFormShowsWhenRequiredAndAgainAfterSixtyDays() {
        // In this test environment the consent form is shown and dismissed at start, logging one
        // event with false for personalized ads.
        RecordingMainActivity activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        assertEquals(List.of("consentform_dismiss false"), activity.events);
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, UserMessagingPlatform.getConsentInformation(app).getConsentStatus());
        long opened = prefs.getLong("date_last_consentform_opened", 0);
        // The time the form was opened is saved.
        assertTrue(System.currentTimeMillis() - opened < DAY);

        activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        assertTrue(activity.events.isEmpty()); // consent obtained, form seen lately

        prefs.edit().putLong("date_last_consentform_opened", System.currentTimeMillis() - 59 * DAY).commit();
        // The reprompt limit lies between 59 and 61 days since the form was last opened.
        assertFalse(app.shouldRepromptConsent());
        prefs.edit().putLong("date_last_consentform_opened", System.currentTimeMillis() - 61 * DAY).commit();
        assertTrue(app.shouldRepromptConsent());
        activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        assertEquals(List.of("consentform_dismiss false"), activity.events);

        // The open date is set back to 0, far past the limit, so only the purpose string keeps the
        // form away.
        prefs.edit().putString("IABTCF_PurposeConsents", "1100001011").putLong("date_last_consentform_opened", 0).commit();
        activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        assertTrue(activity.events.isEmpty()); // consent for unpersonalized ads: no reprompt
    }

    @Test
    public void adFreeAsksNoConsent() {
        // Ad-free runs skip the consent request, so nothing is logged and the status stays
        // REQUIRED.
        App.is_adfree = true;
        try {
            RecordingMainActivity activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
            assertTrue(activity.events.isEmpty());
            assertEquals(ConsentInformation.ConsentStatus.REQUIRED, UserMessagingPlatform.getConsentInformation(app).getConsentStatus());
        } finally {
            App.is_adfree = false;
        }
    }

    /**
     * Writes both TCF strings, where character n stands for purpose n and 1 grants it. Returns
     * personalized consent, then unpersonalized consent.
     */
    boolean[] consents(String purposeConsents, String legitimateInterests) {
        prefs.edit().putString("IABTCF_PurposeConsents", purposeConsents)
                .putString("IABTCF_PurposeLegitimateInterests", legitimateInterests).commit();
        return new boolean[] {app.hasPersonalizedConsent(), app.hasUnpersonalizedConsent()};
    }

    @Test
    public void purposeChecksTakeConsentOrLegitimateInterestButPurposeOneByConsentOnly() {
        assertTrue(consents("1111111111", "")[0]);
        // Purpose one by consent plus the remaining purposes by legitimate interest is enough for
        // personalized ads.
        assertTrue(consents("1000000000", "0111001011")[0]);
        boolean[] unpersonalizedOnly = consents("1100001011", "");
        assertFalse(unpersonalizedOnly[0]);
        assertTrue(unpersonalizedOnly[1]);
        assertTrue(consents("1000000000", "0100001011")[1]);
        // Legitimate interest cannot stand in for purpose one, so neither check passes.
        boolean[] interestInPurposeOne = consents("0111111111", "1111111111");
        assertFalse(interestInPurposeOne[0]);
        assertFalse(interestInPurposeOne[1]);
        // Empty strings grant nothing.
        assertFalse(consents("", "")[1]);
    }
}
