/*
 * Builds the weight diary overview screen: it reads settings from the default shared preferences,
 * loads all weights through MainActivity's data source, turns them into a day-by-day line chart
 * with an optional dashed target line, and fills summary fields for current weight, BMI, change,
 * diary length and distance to target. The range buttons and the target checkbox change state and
 * then call updateOverview, which also saves the chosen range so it is restored next time. The
 * order of lifecycle calls matters: context is set on attach and is needed by onCreate for
 * preferences, and updateOverview must only run after onCreateView has found the chart and text
 * views.
 */
package de.briremex.bmi_weight_control;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DiaryOverviewFragment extends Fragment {
    /**
     * Used as the log tag when the stored target weight cannot be parsed.
     */
    protected static final String TAG = DiaryOverviewFragment.class.getSimpleName();
    public FloatingActionButton fab;
    MainActivity mainActivity;
    private Context context;
    private Button chart_2w, chart_4w, chart_3m, chart_6m, chart_12m, chart_all;
    private CheckBox checkbox_target;
    private TextView info_weight, info_bmi, info_loss, info_days, info_to_target;
    /**
     * Length of the chart window in days counted back from now; 0 means the whole diary from its
     * first entry. It is saved under "chart_days".
     */
    protected Integer chart_days;
    private OnFragmentInteractionListener mListener;
    private LineChart lineChart;
    private SharedPreferences preferences;
    private String weight_unit;

    public DiaryOverviewFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for onCreate, the date format and the marker view, so it must be set before
        // onCreate reads preferences.
        context = this.getContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is cast to MainActivity, which gives access to app.datasource and
        // showWeightDialog.
        mainActivity = (MainActivity) getActivity();

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        weight_unit = preferences.getString("weight_unit","kg");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diary_overview, container, false);

        lineChart = view.findViewById(R.id.chart);

        // Restores the last chosen range, defaulting to 0, which means all entries.
        chart_days = preferences.getInt("chart_days", 0);

        checkbox_target = view.findViewById(R.id.diary_chart_checkbox_target);
        Boolean chart_target = preferences.getBoolean("chart_target", false);
        checkbox_target.setChecked(chart_target);

        info_weight = view.findViewById(R.id.diary_info_current_weight);
        info_bmi = view.findViewById(R.id.diary_info_current_bmi);
        info_loss = view.findViewById(R.id.diary_info_current_loss);
        info_days = view.findViewById(R.id.diary_info_days_since_start);
        info_to_target = view.findViewById(R.id.diary_info_weight_to_target);

        // Runs before the range buttons are looked up; that is fine because updateOverview only
        // uses the chart, the checkbox and the info fields found above.
        updateOverview(chart_days);

        chart_2w = view.findViewById(R.id.diary_chart_button_2w);
        chart_4w = view.findViewById(R.id.diary_chart_button_4w);
        chart_3m = view.findViewById(R.id.diary_chart_button_3m);
        chart_6m = view.findViewById(R.id.diary_chart_button_6m);
        chart_12m = view.findViewById(R.id.diary_chart_button_12m);
        chart_all = view.findViewById(R.id.diary_chart_button_all);

        // Must come after all six buttons are assigned, since it styles each of them.
        setButtonTypeFace();

        checkbox_target.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                // The checkbox state is saved so it survives a restart; updateOverview itself
                // reads the checkbox directly to decide on the target line.
                preferences.edit().putBoolean("chart_target", checkbox_target.isChecked()).commit();
                updateOverview(chart_days);
            }
        });

        chart_2w.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                // Each range button follows the same order: set the window, bold the matching
                // button, then redraw, which also saves the window.
                chart_days = 14;
                setButtonTypeFace();
                updateOverview(chart_days);
            }
        });

        chart_4w.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                chart_days = 28;
                setButtonTypeFace();
                updateOverview(chart_days);
            }
        });

        chart_3m.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                chart_days = 91;
                setButtonTypeFace();
                updateOverview(chart_days);
            }
        });

        chart_6m.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                chart_days = 182;
                setButtonTypeFace();
                updateOverview(chart_days);
            }
        });

        chart_12m.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                chart_days = 365;
                setButtonTypeFace();
                updateOverview(chart_days);
            }
        });

        chart_all.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                // Zero makes updateOverview start the axis at the first diary entry instead of a
                // date counted back from now.
                chart_days = 0;
                setButtonTypeFace();
                updateOverview(chart_days);
            }
        });

        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.showWeightDialog(null);
            }
        });

        return view;
    }

    /**
     * Resets every button to normal and then bolds the one that matches chart_days; a stored value
     * outside the six known ones leaves none bold.
     */
    public void setButtonTypeFace() {
        chart_2w.setTypeface(null, Typeface.NORMAL);
        chart_4w.setTypeface(null, Typeface.NORMAL);
        chart_3m.setTypeface(null, Typeface.NORMAL);
        chart_6m.setTypeface(null, Typeface.NORMAL);
        chart_12m.setTypeface(null, Typeface.NORMAL);
        chart_all.setTypeface(null, Typeface.NORMAL);

        if (chart_days == 0)  chart_all.setTypeface(null, Typeface.BOLD);
        else if (chart_days == 14)  chart_2w.setTypeface(null, Typeface.BOLD);
        else if (chart_days == 28)  chart_4w.setTypeface(null, Typeface.BOLD);
        else if (chart_days == 91)  chart_3m.setTypeface(null, Typeface.BOLD);
        else if (chart_days == 182)  chart_6m.setTypeface(null, Typeface.BOLD);
        else if (chart_days == 365)  chart_12m.setTypeface(null, Typeface.BOLD);
    }

    /**
     * The window start is either the first entry's date or now minus days; one x label is made per
     * day up to the last entry, and at most one weight per day becomes a point.
     */
    public void updateOverview(Integer days) {
        weight_unit = preferences.getString("weight_unit","kg");
        String mode = preferences.getString("mode", "lose");
        // Saved synchronously so reopening the screen restores this range.
        preferences.edit().putInt("chart_days", days).commit();

        // Stays 0 when the preference is empty or unparseable; every target feature checks
        // target_weight > 0, so 0 turns them off.
        Float target_weight = 0.0f;
        try {
            target_weight = Float.parseFloat(preferences.getString("target_weight", ""));
        } catch (NumberFormatException e) {
            Log.d(TAG, "invalid targetweight "+preferences.getString("target_weight", ""));
        }

        // The loop below treats the first element as the diary start and the last as the latest
        // entry, so the list order decides both.
        ArrayList<Weight> weights = mainActivity.app.datasource.getAllWeights(false);

        // 999 and 0 are starting values for the running minimum and maximum; if no entry falls in
        // the window they remain and only feed the axis range calculation.
        Double min = 999.0, max = 0.0, loss = 0.0;
        // Dates are in seconds, hence the factor 1000 for Calendar; diaryfirstdate keeps the real
        // diary start even after firstdate is moved to the window start.
        Long firstdate = 0L, lastdate = 0L, diaryfirstdate =0L;
        Weight firstEntry = null, lastEntry = null;

        int i=0;
        ArrayList<Entry> vals = new ArrayList<>();
        ArrayList<Entry> vals2 = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<String>();
        Calendar calendar = Calendar.getInstance();
        java.text.DateFormat dateformat = android.text.format.DateFormat.getDateFormat(context);

        for (Weight entry : weights) {
            lastEntry = entry;

            if (firstdate == 0) {
                firstdate = entry.getDate();
                diaryfirstdate = firstdate;
            }
            if (firstEntry == null)
                firstEntry = entry;

            lastdate = entry.getDate();
        }

        // Example: days = 14 moves the start to now minus 1,209,600 seconds.
        if (days > 0)
            firstdate = (calendar.getTimeInMillis()/1000) - 86400 * days;

        i = 0;
        Long currentdate = firstdate;
        // If the last entry is older than the window start, no labels are made and i stays 0. With
        // no entries and days = 0, both dates are 0 and a single label for date 0 is produced.
        while(currentdate < lastdate + 86400) {
            calendar.setTimeInMillis(currentdate * 1000);
            String currentdate_formatted = dateformat.format(calendar.getTime());
            labels.add(currentdate_formatted);

            for (Weight entry : weights) {
                Long entrydate = entry.getDate();
                // Only entries within one day of the current day are examined; they update min and
                // max even if they belong to a neighbouring day.
                if (entrydate < currentdate - 86400 || entrydate > currentdate + 86400)  continue;

                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTimeInMillis(entrydate * 1000);
                String entrydate_formatted = dateformat.format(calendar2.getTime());

                if (entry.getWeight(weight_unit) > max)
                    max = entry.getWeight(weight_unit);
                if (entry.getWeight(weight_unit) < min)
                    min = entry.getWeight(weight_unit);

                // Days are matched by their formatted local date, so time zone and time of day do
                // not shift a point; the break means only the first matching entry of a day is
                // plotted.
                if (entrydate_formatted.equals(currentdate_formatted)) {
                    float tempval = entry.getWeight(weight_unit).floatValue();
                    // The x value is the label index i, matching the labels list passed to
                    // LineData.
                    vals.add(new Entry(tempval, i));
                    break;
                }
            }

            currentdate += 86400;
            i++;
        }
        // Two points with the same value at the first and last x index draw a flat target line;
        // with only one day there is a single point.
        if (i > 0) {
            vals2.add(new Entry(target_weight, 0));
            if (i > 1)
                vals2.add(new Entry(target_weight, i - 1));
        }

        Integer diaryDays = 0;
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(1);
        Double bmi = 0.0;

        if (lastEntry != null) {
            bmi = lastEntry.getBmi(App.getHeightCm(context));
            // Despite its name, this holds the current weight with its unit.
            String loss_display = nf.format(lastEntry.getWeight(weight_unit)) + " " + weight_unit;

            String bmi_display = nf.format(bmi);

            info_weight.setText(loss_display);
            info_bmi.setText(bmi_display);

            if (firstEntry != null) {
                // The change spans the whole list, not the chart window. Example: first 80, last
                // 78 gives -2.0; in lose mode that negative value turns green, in gain mode the
                // sign is flipped for the colour only, so it turns red while the text still shows
                // -2.0.
                loss = lastEntry.getWeight(weight_unit) - firstEntry.getWeight(weight_unit);
                loss_display = nf.format(loss) + " " + weight_unit;
                info_loss.setText(loss_display);
                loss *= mode.equals("gain") ? -1:1;
                if (loss < 0) info_loss.setTextColor(getResources().getColor(R.color.colorGreen));
                else if (loss > 0) info_loss.setTextColor(getResources().getColor(R.color.colorRed));
            }
        }

        Double to_target = 0.0;
        if (lastEntry != null && firstEntry != null) {
            if (target_weight > 0) {
                // Positive means weight still to go in either mode. Example: lose mode, target 70,
                // current 78 gives 8.0.
                to_target = mode.equals("gain") ? target_weight-lastEntry.getWeight(weight_unit) : lastEntry.getWeight(weight_unit)-target_weight;
                info_to_target.setText(nf.format(to_target) + " " + weight_unit);
            }

            // Integer division truncates partial days; diaryDays only decides line width and
            // circle size below.
            if (days == 0) diaryDays = new Long((lastEntry.getDate() - firstEntry.getDate()) / 86400).intValue();
            else diaryDays = days;

            // Counts from the diary start regardless of the chosen window.
            Long diff = (lastdate-diaryfirstdate)/86400;
            info_days.setText(diff.intValue() + " " + getString(R.string.diary_info_days));
        } else {
            // With no entries the info fields are not touched and keep any earlier text.
            diaryDays = days;
        }

        LineDataSet set1 = new LineDataSet(vals, getString(R.string.chart_weight));
        set1.setValueFormatter(new MyValueFormatter());
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setDrawValues(false);
        set1.setColor(getResources().getColor(R.color.colorPrimaryDark));

        set1.setCircleColor(getResources().getColor(R.color.colorPrimaryDark));

        // Define linewidth depending on number of data points
        if (vals.size() > 180 || diaryDays > 180) {
            // Over 180 points or days, circles are dropped.
            set1.setLineWidth(2f);
            set1.setDrawCircles(false);
        }
        else if (vals.size() > 90 || diaryDays > 90) {
            set1.setLineWidth(2f);
            set1.setCircleRadius(2f);
        }
        else {
            set1.setLineWidth(3f);
            set1.setCircleRadius(4f);
        }

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(set1);

        // The dashed target set is only added when the checkbox is ticked and a valid target
        // exists.
        if (checkbox_target.isChecked() && target_weight > 0) {
            LineDataSet set2 = new LineDataSet(vals2, "");
            set2.setLineWidth(2f);
            set2.setCircleRadius(1f);

            set2.enableDashedLine(10f, 10f, 0f);
            set2.setDrawValues(false);
            set2.setColor(getResources().getColor(R.color.colorPrimaryDark));

            dataSets.add(set2);
        }

        LineData data = new LineData(labels, dataSets);

        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis yAxisLeft = lineChart.getAxisLeft();
        YAxis yAxisRight = lineChart.getAxisRight();

        yAxisLeft.setValueFormatter(new MyYAxisValueFormatter());
        // Math.round(x - 0.5) and Math.round(x + 0.499) round down and up to whole units. Example:
        // min 77.6 and max 78.4 give 77 and 79, a range of 2, so the granularity becomes 0.5.
        Float y_min = (float) Math.round(min.floatValue() - 0.5);
        Float y_max = (float) Math.round(max.floatValue() + 0.499);
        Float y_range = y_max - y_min;

        yAxisLeft.setGranularity(1);
        yAxisLeft.setGranularityEnabled(true);

        if (y_range <= 2.5) {
            yAxisLeft.setGranularity(0.5f);
        }
        yAxisRight.setEnabled(false);

        // A new marker is built on each update using the chart_marker layout.
        CustomMarkerView mv = new CustomMarkerView(context, R.layout.chart_marker);
        lineChart.setMarkerView(mv);
        lineChart.getLegend().setEnabled(false);

        // The chart is fixed: no dragging, scaling, legend or description.
        lineChart.setDragEnabled(false);
        lineChart.setScaleEnabled(false);
        lineChart.setDescription("");

        lineChart.setData(data);
        lineChart.animateY(500);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, or attaching fails with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so onButtonPressed does nothing once detached.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Formats left axis labels with exactly one decimal in the default locale, for example 78 as
     * "78.0" or "78,0".
     */
    public class MyYAxisValueFormatter implements YAxisValueFormatter{
        private NumberFormat nf;
        public MyYAxisValueFormatter () {
            nf = NumberFormat.getInstance();
            nf.setMinimumFractionDigits(1);
            nf.setMaximumFractionDigits(1);
        }
        public String getFormattedValue(float value, YAxis yAxis) {
            nf = NumberFormat.getInstance();
            nf.setMinimumFractionDigits(1);
            nf.setMaximumFractionDigits(1);
            return nf.format(value);
        }
    }

    /**
     * Formats point values with one decimal; set1 turns value drawing off.
     */
    public class MyValueFormatter implements ValueFormatter{
        private NumberFormat nf;
        public MyValueFormatter () {
            nf = NumberFormat.getInstance();
            nf.setMinimumFractionDigits(1);
            nf.setMaximumFractionDigits(1);
        }
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return nf.format(value);
        }
    }

    /**
     * Pop-up shown for a touched point, with its value and weight unit.
     */
    public class CustomMarkerView extends MarkerView {
        private TextView tvContent;
        private NumberFormat nf;
        public CustomMarkerView (Context context, int layoutResource) {
            super(context, layoutResource);
            nf = NumberFormat.getInstance();
            nf.setMinimumFractionDigits(1);
            nf.setMaximumFractionDigits(1);
            tvContent = findViewById(R.id.tvContent);
        }
        // callbacks every time the MarkerView is redrawn, can be used to update the content (user-interface)
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            // The unit is read again on each refresh, so it follows the current preference.
            String weight_unit = preferences.getString("weight_unit", "kg");
            tvContent.setText(nf.format(e.getVal()) + " "+ weight_unit);
        }

        @Override
        public int getXOffset(float xpos) {
            // Negative half the width centres the marker horizontally on the point.
            return -(getWidth() / 2);
        }

        @Override
        public int getYOffset(float ypos) {
            // Negative full height places the marker above the point.
            return -getHeight();
        }
    }
}
