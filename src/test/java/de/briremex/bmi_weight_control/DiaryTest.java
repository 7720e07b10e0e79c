/*
 * Robolectric tests that run MainActivity against the App's data source and check the weight
 * dialog, the diary list and the overview page through their views. start writes string
 * preferences given as key, value pairs and builds the activity. addEntries stores two kilogram
 * entries dated relative to today's local midnight. page, list, row and dialog reach views as the
 * user would see them, letting the main looper run first so pending fragment work has finished.
 * Entry dates are seconds since the epoch, which is why DAY counts seconds.
 */
package de.briremex.bmi_weight_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Add, edit and delete weights, the diary list and the overview. */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {
    static final long DAY = 86400;
    /**
     * Local midnight today, in seconds; every test entry is dated relative to it.
     */
    static final long today = new DateTime().withTimeAtStartOfDay().getMillis() / 1000;
    MainActivity activity;

    MainActivity start(String... prefs) {
        // Arguments alternate key and value; an odd count throws on the missing value.
        for (int i = 0; i < prefs.length; i += 2) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(prefs[i], prefs[i + 1]).commit();
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /**
     * Stores 80 kg three days ago and 81 kg yesterday with a note. It is static and shared with
     * BmiSettingsTest.
     */
    static void addEntries() {
        WeightDataSource datasource = ((App) RuntimeEnvironment.getApplication()).datasource;
        datasource.create(80.0, "", String.valueOf(today - 3 * DAY), "kg");
        datasource.create(81.0, "after holidays", String.valueOf(today - DAY), "kg");
    }

    <T extends View> T find(View view, int id) {
        return view.findViewById(id);
    }

    static View page(MainActivity activity, int position) {
        idle();
        ViewPager viewPager = activity.findViewById(R.id.viewpager);
        // getItem gives the fragment on screen, because the adapter swaps restored fragments into
        // its list.
        return ((DiaryFragment.ViewPagerAdapter) viewPager.getAdapter()).getItem(position).getView();
    }

    ListView list() {
        return find(page(activity, 1), R.id.diary_listview);
    }

    View row(int position) {
        ListView list = list();
        // Builds a fresh row view for the position, with no old view to reuse.
        return list.getAdapter().getView(position, null, list);
    }

    View dialog() {
        idle();
        return ((WeightDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("weight_dialog")).getView();
    }

    static void idle() {
        // Runs every task queued on the main looper, such as fragment transactions and posted view
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void addWeightWithCommaNoteAndPickedDate() {
        start();
        find(page(activity, 0), R.id.fab).performClick();
        View dialog = dialog();
        ((EditText) find(dialog, R.id.weight_dialog_weight)).setText("80,51");
        ((EditText) find(dialog, R.id.weight_dialog_note)).setText("start");
        ((Spinner) find(dialog, R.id.weight_dialog_weight_unit)).setSelection(1);
        // The date field opens a DatePickerDialog. updateDate takes a zero-based month and
        // DateTime below takes a one-based one, so both name the same day.
        find(dialog, R.id.weight_dialog_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Spinner position 1 stores lb, and the comma is read as a decimal point.
        find(dialog, R.id.weight_dialog_ok).performClick();
        idle();

        Weight saved = activity.app.datasource.getAllWeights(true).get(0);
        assertEquals(80.6, saved.getWeight(), 0.0001); // rounded up to one decimal
        assertEquals("start", saved.getNote());
        assertEquals("lb", saved.getWeight_unit());
        assertEquals(new DateTime(2026, 1, 15, 0, 0).getMillis() / 1000, (long) saved.getDate());
        assertEquals(activity.getString(R.string.weight_dialog_saved_message), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list().getAdapter().getCount());
        // With no unit preference the overview shows kilograms: 80.6 × 0.4536 ≈ 36.56, shown as
        // 36.6.
        assertEquals("36.6 kg", text(page(activity, 0), R.id.diary_info_current_weight)); // 80.6 lb
    }

    @Test
    public void invalidWeightTurnsTheFieldRedAndSavesNothing() {
        start();
        // Passing null opens the dialog for a new entry.
        activity.showWeightDialog(null);
        View dialog = dialog();
        // Pressing OK with an empty weight field must be refused.
        find(dialog, R.id.weight_dialog_ok).performClick();
        idle();

        View field = find(dialog, R.id.weight_dialog_weight);
        assertEquals(activity.getColor(R.color.colorRed), ((ColorDrawable) field.getBackground()).getColor());
        assertEquals(0, activity.app.datasource.getWeightCount());
        // The dialog stays open so the value can be corrected.
        assertTrue(dialog.isAttachedToWindow());

        find(dialog, R.id.weight_dialog_dismiss).performClick();
        idle();
        assertFalse(dialog.isAttachedToWindow());
    }

    @Test
    public void weightFieldTakesOneDecimalSeparator() {
        start();
        activity.showWeightDialog(null);
        EditText weight = find(dialog(), R.id.weight_dialog_weight);
        weight.setText("80.5");
        weight.setSelection(4);
        weight.getText().insert(4, ","); // typed at the cursor
        // The second separator is refused, and a comma counts like the dot.
        assertEquals("80.5", weight.getText().toString());
        weight.getText().insert(4, "1,5"); // pasted at the cursor
        // The whole pasted text is dropped, not just its separator, and the cursor stays where it
        // was.
        assertEquals("80.5", weight.getText().toString());
        assertEquals(4, weight.getSelectionStart());
    }

    @Test
    public void tapOnARowEditsWeightNoteDateAndUnit() {
        addEntries();
        start();
        ListView list = list();
        // Rows are newest first, so position 1 is the 80 kg entry from three days ago. Its tag
        // carries the id the click listener reads.
        list.performItemClick(row(1), 1, 0); // the older entry
        View dialog = dialog();
        assertEquals(activity.getString(R.string.weight_dialog_title_edit), text(dialog, R.id.weight_dialog_title));
        assertEquals("80.0", text(dialog, R.id.weight_dialog_weight));
        // An existing entry gets the edit title and a delete icon.
        assertEquals(View.VISIBLE, find(dialog, R.id.weight_dialog_delete).getVisibility());

        ((EditText) find(dialog, R.id.weight_dialog_weight)).setText("176.4");
        ((EditText) find(dialog, R.id.weight_dialog_note)).setText("in pounds");
        ((Spinner) find(dialog, R.id.weight_dialog_weight_unit)).setSelection(1);
        find(dialog, R.id.weight_dialog_ok).performClick();
        idle();

        // With false the list is oldest first, so index 0 is the entry just edited.
        Weight edited = activity.app.datasource.getAllWeights(false).get(0);
        assertEquals(176.4, edited.getWeight(), 0.0001);
        assertEquals("in pounds", edited.getNote());
        assertEquals("lb", edited.getWeight_unit());
        // The date is kept and the count stays 2, so the edit updated the entry rather than adding
        // one.
        assertEquals(today - 3 * DAY, (long) edited.getDate());
        assertEquals(2, activity.app.datasource.getWeightCount());
    }

    @Test
    public void deleteIconRemovesTheEntry() {
        addEntries();
        start();
        // Opens the newest entry, 81 kg, for deletion.
        list().performItemClick(row(0), 0, 0);
        find(dialog(), R.id.weight_dialog_delete).performClick();
        idle();

        assertEquals(activity.getString(R.string.weight_dialog_deleted_message), ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.app.datasource.getWeightCount());
        assertEquals(1, list().getAdapter().getCount());
        // The older 80 kg entry is now the current weight.
        assertEquals("80.0 kg", text(page(activity, 0), R.id.diary_info_current_weight));
    }

    @Test
    public void listShowsNewestFirstWithBmiChangeAndNote() {
        addEntries();
        start("size", "180");

        View newest = row(0);
        assertEquals("81.0 kg", text(newest, R.id.diary_listview_weight));
        // 81 / 1.8² = 25.0. The change is +1.0 kg against the 80 kg entry before it, and it is red
        // as a gain in the default mode.
        assertEquals("25.0", text(newest, R.id.diary_listview_bmi));
        assertEquals("+1.0 kg", text(newest, R.id.diary_listview_loss));
        assertEquals(activity.getColor(R.color.colorRed), ((TextView) find(newest, R.id.diary_listview_loss)).getCurrentTextColor());
        assertEquals("after holidays", text(newest, R.id.diary_listview_note));
        assertTrue(((android.widget.ImageView) find(newest, R.id.diary_listview_note_icon)).getDrawable() != null);

        View first = row(1);
        assertEquals("", text(first, R.id.diary_listview_loss)); // nothing before the first entry
        // An entry without a note gets no icon.
        assertTrue(((android.widget.ImageView) find(first, R.id.diary_listview_note_icon)).getDrawable() == null);
    }

    @Test
    public void changeColoursFollowTheMode() {
        addEntries();
        ((App) RuntimeEnvironment.getApplication()).datasource.create(79.0, "", String.valueOf(today), "kg");
        // Gain mode turns the colours round, and lb converts the stored kilograms for display.
        start("mode", "gain", "weight_unit", "lb");

        View gained = row(1);
        // 81 − 80 = 1 kg, about 2.2 lb; a gain, so green.
        assertEquals("+2.2 lb", text(gained, R.id.diary_listview_loss));
        assertEquals(activity.getColor(R.color.colorGreen), ((TextView) find(gained, R.id.diary_listview_loss)).getCurrentTextColor());
        View lost = row(0);
        // 79 − 81 = −2 kg, about −4.4 lb; a loss, so red in gain mode.
        assertEquals("-4.4 lb", text(lost, R.id.diary_listview_loss));
        assertEquals(activity.getColor(R.color.colorRed), ((TextView) find(lost, R.id.diary_listview_loss)).getCurrentTextColor());
    }

    @Test
    public void overviewShowsTheDiaryAndKeepsRangeAndTarget() {
        addEntries();
        // With a target of 75 kg, 81 − 75 leaves 6.0 kg to go.
        start("size", "180", "target_weight", "75");
        View overview = page(activity, 0);

        assertEquals("81.0 kg", text(overview, R.id.diary_info_current_weight));
        assertEquals("25.0", text(overview, R.id.diary_info_current_bmi));
        // The change from 80 to 81 kg is shown unsigned as 1.0 kg; 2 days equals the gap between
        // the two entry dates.
        assertEquals("1.0 kg", text(overview, R.id.diary_info_current_loss));
        assertEquals("2 " + activity.getString(R.string.diary_info_days), text(overview, R.id.diary_info_days_since_start));
        assertEquals("6.0 kg", text(overview, R.id.diary_info_weight_to_target));
        LineChart chart = find(overview, R.id.chart);
        // Three x values cover the days from the first entry to the last, with one y value per
        // entry. There is only the weight line while the target box is unchecked.
        assertEquals(3, chart.getData().getXVals().size());
        assertEquals(2, chart.getData().getDataSets().get(0).getYVals().size());
        assertEquals(1, chart.getData().getDataSets().size());

        // The 2w button stores 14 in chart_days and widens the axis to 14 days.
        find(overview, R.id.diary_chart_button_2w).performClick();
        assertEquals(14, activity.app.prefs.getInt("chart_days", 0));
        assertEquals(14, chart.getData().getXVals().size());

        // Checking the target box stores chart_target and adds a second line for the target.
        find(overview, R.id.diary_chart_checkbox_target).performClick();
        assertTrue(activity.app.prefs.getBoolean("chart_target", false));
        assertEquals(2, chart.getData().getDataSets().size());

        // The marker shows the second point, the 81 kg entry, with its unit.
        chart.getMarkerView().refreshContent(chart.getData().getDataSets().get(0).getYVals().get(1), null);
        assertEquals("81.0 kg", text(chart.getMarkerView(), R.id.tvContent));
    }
}
