/*
 * Shows a dialog that creates a new weight entry or, when a "num" id argument is passed, edits or
 * deletes an existing one. onCreateView loads that entry from the main activity's datasource,
 * fills the fields and wires every listener. The chosen date lives in dt, and updateDateField
 * copies it to the visible label and to date_unix in seconds, which saving passes on as a string.
 * After a save or delete, updateViewPager refreshes the two diary pages and the dialog closes.
 */
package de.briremex.bmi_weight_control;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

import org.joda.time.DateTime;

public class WeightDialogFragment extends DialogFragment {

    String TAG = "WeightDialogFragment";

    private View view_activity;
    /**
     * Stays null when no arguments are given, which selects create mode; otherwise it holds the id
     * read from the "num" argument.
     */
    private Long weight_id;
    EditText edit_weight,edit_note;
    Button ok,dismiss;
    private ImageView delete;
    private Spinner spinner_weight_unit;

    private TextView edit_date;
    /**
     * Selected date; every change goes through updateDateField so the label and date_unix stay in
     * step with it.
     */
    private DateTime dt;
    private DateFormat dateFormat;
    /**
     * Seconds since the epoch, derived from dt; for example 1000000000000 ms becomes 1000000000.
     */
    Long date_unix;

    private TextView dialog_title;

    MainActivity mainActivity;
    /**
     * Formats the weight shown in edit mode with exactly one fractional digit in the device
     * locale, so 72 appears as "72.0" or "72,0".
     */
    NumberFormat nf;

    private SharedPreferences preferences;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the soft keyboard to be shown as soon as the dialog window appears.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainActivity = (MainActivity) getActivity();

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(1);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            weight_id = bundle.getLong("num");
        }

        View view = inflater.inflate(R.layout.fragment_dialog_weight, container);
        // Window features must be requested before the dialog's content is shown, so the title bar
        // is removed here during view creation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dateFormat = android.text.format.DateFormat.getDateFormat(getContext());

        edit_date = view.findViewById(R.id.weight_dialog_date);
        delete = view.findViewById(R.id.weight_dialog_delete);
        dialog_title = view.findViewById(R.id.weight_dialog_title);
        spinner_weight_unit = view.findViewById(R.id.weight_dialog_weight_unit);

        view_activity = getActivity().findViewById(R.id.content_main);

        edit_weight = view.findViewById(R.id.weight_dialog_weight);
        edit_note = view.findViewById(R.id.weight_dialog_note);
        dismiss = view.findViewById(R.id.weight_dialog_dismiss);
        ok = view.findViewById(R.id.weight_dialog_ok);

        if(weight_id == null)
        {

            delete.setVisibility(View.INVISIBLE);
            // New entries start with the app-wide unit and the current date and time.
            initSpinner(App.weight_unit);

            dt = new DateTime();

        } else {

            dialog_title.setText(getString(R.string.weight_dialog_title_edit));

            Weight weight = mainActivity.app.datasource.get(weight_id);

            initSpinner(weight.getWeight_unit());

            // Stored dates are in seconds, while Joda expects milliseconds.
            dt = new DateTime(weight.getDate() * 1000L);

            edit_weight.setText(nf.format(weight.getWeight()));
            edit_note.setText(weight.getNote());
        }

        updateDateField();

        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Double weight = null;

                try {
                    // Accepts a comma as decimal separator by turning it into a dot before
                    // parsing; empty or unparseable input turns the field red and keeps the dialog
                    // open.
                    String edit_weight_locale_validation = edit_weight.getText().toString().replace(",", ".");

                    weight = Double.parseDouble(edit_weight_locale_validation);

                } catch (NumberFormatException e) {
                    edit_weight.setBackgroundColor(getResources().getColor(R.color.colorRed));
                    return;
                }

                // Keeps one decimal place and rounds up, so 72.31 and 72.34 both give "72.4" and
                // 72 gives "72.0". The formatter follows the default locale, so a comma it
                // produces is turned back into a dot before parsing again.
                DecimalFormat decimalFormat = new DecimalFormat("#.0");
                decimalFormat.setRoundingMode(RoundingMode.CEILING);

                String no_round_weight_string = decimalFormat.format(weight);
                no_round_weight_string = no_round_weight_string.replace(",", ".");

                weight = Double.parseDouble(no_round_weight_string);

                // The position indexes the same string array that initSpinner loaded, so the
                // stored unit is that entry's text.
                Integer pos = spinner_weight_unit.getSelectedItemPosition();
                String[] weight_units = getResources().getStringArray(R.array.weight_units);

                if (weight_id == null) {

                    mainActivity.app.datasource.create(weight, edit_note.getText().toString(), date_unix.toString(), weight_units[pos]);

                    mainActivity.analytics.logEvent("weight_saved", null);

                } else {

                    mainActivity.app.datasource.update(weight_id, weight, edit_note.getText().toString(), date_unix.toString(), weight_units[pos]);
                }

                Toast toast = Toast.makeText(getContext(), getString(R.string.weight_dialog_saved_message), Toast.LENGTH_LONG);
                toast.show();

                updateViewPager();

                dismiss();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only reachable in edit mode, because the delete icon is invisible for new
                // entries and takes no clicks.
                mainActivity.app.datasource.delete(weight_id);

                Toast toast = Toast.makeText(getContext(), getString(R.string.weight_dialog_deleted_message), Toast.LENGTH_LONG);
                toast.show();

                updateViewPager();

                dismiss();
            }
        });

        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
                // DatePicker months start at 0 while Joda months start at 1; the time of day is
                // set to midnight.
                dt = new DateTime(year, monthOfYear + 1, dayOfMonth,0,0);
                updateDateField();
            }
        };

        edit_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Calendar cal = Calendar.getInstance();

                // Reads the date back from the label so the picker opens on it; if parsing fails,
                // the calendar keeps today's date.
                try {
                    cal.setTime(dateFormat.parse(edit_date.getText().toString()));
                } catch (Exception e) {

                }
                Integer year = cal.get(Calendar.YEAR);
                Integer monthOfYear = cal.get(Calendar.MONTH);
                Integer dayOfMonth = cal.get(Calendar.DATE);

                new DatePickerDialog(getContext(), date, year, monthOfYear, dayOfMonth).show();

            }
        });

        // Allow at most one decimal separator (dot or comma) in the weight field
        edit_weight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // Saved so that an input with a second separator can be reverted to it.
                old_weight_string = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            String old_weight_string;
            @Override
            public void afterTextChanged(Editable s) {

                Integer dot_count = s.toString().length() - s.toString().replace(".", "").length();
                Integer comma_count = s.toString().length() - s.toString().replace(",", "").length();

                if((dot_count + comma_count) > 1) {
                    // Keeps the cursor at the same spot in the restored text. With "72.5" and a
                    // comma typed at the end, selection 5 minus new length 5 plus old length 4
                    // puts it back at 4.
                    int cur_pos = edit_weight.getSelectionStart() - s.length() + old_weight_string.length();
                    edit_weight.setText(old_weight_string);
                    edit_weight.setSelection(cur_pos);
                }
            }
        });

        return view;
    }

    /**
     * Fills the unit spinner from the weight_units array and selects the entry equal to
     * weight_unit. If none matches, the first entry stays selected; with duplicates, the last
     * match wins.
     */
    public void initSpinner(String weight_unit) {

        String[] weight_units = getResources().getStringArray(R.array.weight_units);

        Integer pos = 0;
        
        Integer unit_pos = 0;
        for (String unit : weight_units) {
            if(unit.equals(weight_unit)) {
                unit_pos = pos;
            }
            pos++;
        }

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item,
                weight_units);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner_weight_unit.setAdapter(adapter);

        Log.d(TAG, "weight_unit: " + weight_unit);
        Log.d(TAG, "unit_pos: " + unit_pos);
        spinner_weight_unit.setSelection(unit_pos);
    }

    private void updateViewPager() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Number of days for the overview chart; 0 when the preference has never been stored.
        Integer days_to_show = preferences.getInt("chart_days", 0);

        ViewPager viewPager = getActivity().findViewById(R.id.viewpager);
        // Expects the pager adapter to hold the overview at position 0 and the list at position 1.
        DiaryFragment.ViewPagerAdapter adapter = (DiaryFragment.ViewPagerAdapter) viewPager.getAdapter();

        DiaryListFragment diaryListFragment = (DiaryListFragment) adapter.getItem(1);
        diaryListFragment.update_list();

        DiaryOverviewFragment diaryOverviewFragment = (DiaryOverviewFragment) adapter.getItem(0);
        diaryOverviewFragment.updateOverview(days_to_show);
    }

    private void updateDateField()
    {
        // Uses the device's short date format, the same one the date label's click handler parses
        // when it reopens the picker.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());

        edit_date.setText( dateFormat.format(dt.toDate()) );

        date_unix = dt.getMillis()/1000L ;
    }
}
