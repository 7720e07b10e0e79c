/*
 * Robolectric tests that drive the BMI screen and the settings screen through their views and
 * check the text they show. bmiScreen opens the BMI screen from the menu, lets the main looper run
 * and returns the fragment's view. highlightedCategory reads which of the eight category rows has
 * the light grey background. The settings test goes from MainActivity to SettingsActivity and
 * back, then checks that the changed size and weight unit reach the overview, the weight dialog
 * and the list.
 */
package de.briremex.bmi_weight_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The BMI calculator and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class BmiSettingsTest {

    View bmiScreen(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_bmi);
        // Lets the fragment transaction from the menu click commit before content_main is looked
        // up.
        DiaryTest.idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main).getView();
    }

    /**
     * Returns the number 1 to 8 of the single highlighted row, 0 if no row is highlighted and -1
     * if two or more are. Each row bmi_cat_1 to bmi_cat_8 is found by resource name and must have
     * a ColorDrawable background, or the cast fails.
     */
    static int highlightedCategory(View view) {
        int highlighted = 0;
        for (int i = 1; i <= 8; i++) {
            View row = view.findViewById(view.getResources().getIdentifier("bmi_cat_" + i, "id", view.getContext().getPackageName()));
            if (((ColorDrawable) row.getBackground()).getColor() == view.getContext().getColor(R.color.colorLightGrey)) {
                // The first match stores its number; any further match sets -1, which later
                // matches keep.
                highlighted = highlighted == 0 ? i : -1;
            }
        }
        return highlighted;
    }

    @Test
    public void calculatorTakesHeightAndLastWeightAndFollowsEachToggle() {
        // A size of 180 cm and one 90 kg entry are stored before the activity starts, so the
        // calculator fills both fields from them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("size", "180").commit();
        ((App) RuntimeEnvironment.getApplication()).datasource.create(90.0, "", "1700000000", "kg");
        View view = bmiScreen(Robolectric.buildActivity(MainActivity.class).setup().get());

        assertEquals("180", DiaryTest.text(view, R.id.bmi_size_metric));
        assertEquals("90", DiaryTest.text(view, R.id.bmi_weight));
        // 90 / 1.8² = 27.78, shown as 27.8. The ideal weight 72.9 is 22.5 × 1.8², the range 64.8
        // to 80.7 is 20 and 24.9 × 1.8², and 27.8 falls in category 5.
        assertEquals("27.8", DiaryTest.text(view, R.id.bmi_result));
        assertEquals("72.9 kg", DiaryTest.text(view, R.id.bmi_ideal_weight));
        assertEquals("64.8 - 80.7 kg", DiaryTest.text(view, R.id.bmi_normal_weight));
        assertEquals(5, highlightedCategory(view));

        view.findViewById(R.id.bmi_gender).performClick();
        assertEquals("Female", DiaryTest.text(view, R.id.bmi_gender));

        view.findViewById(R.id.bmi_weight_unit).performClick(); // 90 lb
        // 90 lb is about 40.8 kg, and 40.8 / 3.24 gives 12.6, which is category 1. The ideal 72.9
        // kg is now shown as 160.7 lb.
        assertEquals("12.6", DiaryTest.text(view, R.id.bmi_result));
        assertEquals("160.7 lb", DiaryTest.text(view, R.id.bmi_ideal_weight));
        assertEquals(1, highlightedCategory(view));

        // Switching the size unit hides the centimetre field and shows the feet and inch fields.
        view.findViewById(R.id.bmi_size_unit).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.bmi_size_imperial_feet).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.bmi_size_metric).getVisibility());
        ((EditText) view.findViewById(R.id.bmi_size_imperial_feet)).setText("5");
        ((EditText) view.findViewById(R.id.bmi_size_imperial_inch)).setText("11"); // 180.34 cm
        // 5 ft 11 in is 71 inches, so the BMI still rounds to 12.6.
        assertEquals("12.6", DiaryTest.text(view, R.id.bmi_result));

        ((EditText) view.findViewById(R.id.bmi_size_imperial_inch)).setText("x");
        // A non-numeric inch value makes the size unreadable, so both result fields show a dash.
        assertEquals("-", DiaryTest.text(view, R.id.bmi_result));
        assertEquals("-", DiaryTest.text(view, R.id.bmi_ideal_weight));
    }

    @Test
    public void categoriesChangeAtTheirBounds() {
        View view = bmiScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
        ((EditText) view.findViewById(R.id.bmi_size_metric)).setText("100"); // BMI = weight
        EditText weight = view.findViewById(R.id.bmi_weight);
        // Values sit on either side of each bound. A value just below a bound keeps the lower
        // category and the bound itself starts the next one; for example, 24.9 is category 4 and
        // 25 is category 5.
        String[] bmis = {"15.9", "16", "17", "18.4", "18.5", "24.9", "25", "30", "35", "39.9", "40"};
        int[] categories = {1, 2, 3, 3, 4, 4, 5, 6, 7, 7, 8};
        for (int i = 0; i < bmis.length; i++) {
            weight.setText(bmis[i]);
            // The BMI string is the assertion message, so a failure names the value.
            assertEquals(bmis[i], categories[i], highlightedCategory(view));
        }
    }

    @Test
    public void settingsWriteTheKeysTheAppReads() {
        // Two entries, the newest 81 kg, give the overview a weight to recompute after the
        // settings change.
        DiaryTest.addEntries();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        // The menu item starts SettingsActivity with an intent, and the test builds that activity
        // from the same intent.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing and stopping MainActivity mimics it going to the background while the settings
        // screen is open.
        main.pause().stop();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Each key must exist as a preference on the screen, so a renamed key fails here.
        for (String key : new String[] {"weight_unit", "size_unit", "size", "size_ft", "size_in", "gender", "age",
                "mode", "target_weight", "reminder", "reminder_time", "analytics"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        NumberPickerPreference size = (NumberPickerPreference) settings.findPreference("size");
        // Opens the size preference's dialog as a tap on its row would; the picker value is then
        // set directly and confirmed with the positive button.
        settings.getPreferenceScreen().onItemClick(settings.getListView(), null, size.getOrder(), 0);
        size.mPicker.setValue(183);
        ((AlertDialog) size.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DiaryTest.idle();
        // The picker's int is stored as a string under the size key.
        assertEquals("183", PreferenceManager.getDefaultSharedPreferences(settings).getString("size", ""));
        ListPreference unit = (ListPreference) settings.findPreference("weight_unit");
        settings.getPreferenceScreen().onItemClick(settings.getListView(), null, unit.getOrder(), 0);
        DiaryTest.idle();
        // Item 1 of the unit list stores lb.
        shadowOf(((AlertDialog) unit.getDialog()).getListView()).performItemClick(1);
        DiaryTest.idle();
        assertEquals("lb", PreferenceManager.getDefaultSharedPreferences(settings).getString("weight_unit", ""));

        settings.finish();
        // Restarting MainActivity makes it read the changed preferences.
        main.restart().resume();
        DiaryTest.idle();
        View overview = DiaryTest.page(main.get(), 0);
        // 81 / 1.83² = 24.19, shown as 24.2; 81 kg is 178.57 lb, shown in the newly chosen unit.
        assertEquals("24.2", DiaryTest.text(overview, R.id.diary_info_current_bmi)); // 81 kg, 183 cm
        assertEquals("178.6 lb", DiaryTest.text(overview, R.id.diary_info_current_weight));

        overview.findViewById(R.id.fab).performClick();
        DiaryTest.idle();
        View dialog = main.get().getSupportFragmentManager().findFragmentByTag("weight_dialog").getView();
        // The new weight dialog preselects spinner position 1, the lb unit set above.
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.weight_dialog_weight_unit)).getSelectedItemPosition());
        ((EditText) dialog.findViewById(R.id.weight_dialog_weight)).setText("170");
        dialog.findViewById(R.id.weight_dialog_ok).performClick();
        DiaryTest.idle();
        // The entry is saved with the unit chosen in the dialog, and the list shows it as typed.
        assertEquals("lb", main.get().app.datasource.getAllWeights(true).get(0).getWeight_unit());
        ListView list = DiaryTest.page(main.get(), 1).findViewById(R.id.diary_listview);
        assertEquals("170.0 lb", DiaryTest.text(list.getAdapter().getView(0, null, list), R.id.diary_listview_weight));
    }
}
