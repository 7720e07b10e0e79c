/*
 * Shows a BMI calculator screen: it fills height, age, gender and units from default shared
 * preferences and the weight from the last stored weight entry, then recomputes BMI, ideal weight
 * and the normal weight range after every edit or toggle. The three toggle buttons and the shared
 * text watcher all lead into calcBmi, which reads the current field text and the in-memory unit
 * strings, writes the result views and highlights one of eight category rows. One NumberFormat is
 * shared by the setup code and calcBmi, and calcBmi reconfigures it on every call. The host
 * activity must be a MainActivity that implements OnFragmentInteractionListener.
 */
package de.briremex.bmi_weight_control;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.NumberFormat;
import java.util.Iterator;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link BmiFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class BmiFragment extends Fragment {

    private static final String TAG = DiaryFragment.class.getSimpleName();
    private OnFragmentInteractionListener mListener;
    MainActivity mainActivity;

    /**
     * Holds the last element produced by iterating all stored weights in onCreateView; it stays
     * null when there are none, and the weight field is then left untouched.
     */
    Weight lastWeight;

    /**
     * Shared by the weight prefill and calcBmi, and each one sets its own fraction-digit limits
     * before formatting, so neither relies on the other's settings.
     */
    NumberFormat nf;
    Button button_gender;
    Button button_weight_unit;
    Button button_size_unit;
    EditText edit_size_cm;
    EditText edit_size_ft;
    EditText edit_size_in;
    EditText edit_age;
    EditText edit_weight;
    TextView bmi_result;
    TextView ideal_weight;
    TextView normal_weight;

    TableRow bmi_cat_1;
    TableRow bmi_cat_2;
    TableRow bmi_cat_3;
    TableRow bmi_cat_4;
    TableRow bmi_cat_5;
    TableRow bmi_cat_6;
    TableRow bmi_cat_7;
    TableRow bmi_cat_8;

    /**
     * Current selections held in memory: gender is "male" or anything else (shown as female),
     * size_unit is "cm" or "ft/in", and weight_unit is "kg" or "lb". The toggles change only these
     * fields, and nothing in this class writes them back to preferences.
     */
    String gender;
    String weight;
    String size_cm;
    String size_ft;
    String size_in;
    String size_feet;
    String age;
    String size_unit;
    String weight_unit;

    public BmiFragment() {
        // Required empty public constructor
    }

    SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException if the host is not a MainActivity; onCreateView
        // reaches the weight datasource through this reference.
        mainActivity = (MainActivity) getActivity();

        nf = NumberFormat.getInstance();

        // Defaults apply only when a key is absent; the metric height is read from "size", and the
        // imperial parts from "size_ft" and "size_in".
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        gender = preferences.getString("gender", "male");
        weight_unit = preferences.getString("weight_unit", "kg");
        size_unit = preferences.getString("size_unit", "cm");
        size_cm = preferences.getString("size", "");
        size_feet = preferences.getString("size_ft", "");
        size_in = preferences.getString("size_in", "");
        age = preferences.getString("age", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bmi, container, false);

        ((MainActivity) getActivity()).logScreenName(TAG);

        button_gender = view.findViewById(R.id.bmi_gender);
        button_weight_unit = view.findViewById(R.id.bmi_weight_unit);
        button_size_unit = view.findViewById(R.id.bmi_size_unit);
        edit_size_cm = view.findViewById(R.id.bmi_size_metric);
        edit_size_ft = view.findViewById(R.id.bmi_size_imperial_feet);
        edit_size_in = view.findViewById(R.id.bmi_size_imperial_inch);
        edit_age = view.findViewById(R.id.bmi_age);
        edit_weight = view.findViewById(R.id.bmi_weight);
        bmi_result = view.findViewById(R.id.bmi_result);
        ideal_weight = view.findViewById(R.id.bmi_ideal_weight);
        normal_weight = view.findViewById(R.id.bmi_normal_weight);

        bmi_cat_1 = view.findViewById(R.id.bmi_cat_1);
        bmi_cat_2 = view.findViewById(R.id.bmi_cat_2);
        bmi_cat_3 = view.findViewById(R.id.bmi_cat_3);
        bmi_cat_4 = view.findViewById(R.id.bmi_cat_4);
        bmi_cat_5 = view.findViewById(R.id.bmi_cat_5);
        bmi_cat_6 = view.findViewById(R.id.bmi_cat_6);
        bmi_cat_7 = view.findViewById(R.id.bmi_cat_7);
        bmi_cat_8 = view.findViewById(R.id.bmi_cat_8);

        // The fields are filled before the text watcher is attached at the end of this method, so
        // these setText calls do not trigger calcBmi.
        edit_size_cm.setText(size_cm);
        edit_size_ft.setText(size_feet);
        edit_size_in.setText(size_in);
        edit_age.setText(age);

        // Walks the whole list only to keep its final element; which entry that is depends on the
        // order getAllWeights returns.
        Iterator<Weight> weights =  mainActivity.app.datasource.getAllWeights(false).iterator();
        while (weights.hasNext()) {
            lastWeight = weights.next();
        }

        if (lastWeight != null) {
            String value;
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(1);
            // Converts the stored entry to the current weight unit with at most one decimal. A
            // comma decimal separator from the locale is replaced by a dot because calcBmi parses
            // with Double.parseDouble, which only accepts dots; for example, 72.4 formats as
            // "72,4" in a comma locale and becomes "72.4".
            value = nf.format(lastWeight.getWeight(weight_unit)).replace(",", ".");
            edit_weight.setText(value);
        }


        // **********************************
        // Show gender
        // **********************************
        calcBmi();

        if(gender.equals("male")) {
            button_gender.setText(getString(R.string.bmi_gender_male));
        } else {
            button_gender.setText(getString(R.string.bmi_gender_female));
        }

        // **********************************
        // Show weight unit
        // **********************************
        if(weight_unit.equals("lb")) {
            button_weight_unit.setText(getString(R.string.bmi_weight_unit_imperial));
        } else {
            button_weight_unit.setText(getString(R.string.bmi_weight_unit_metric));
        }

        // **********************************
        // Show size unit
        // **********************************
        if(size_unit.equals("cm")) {
            button_size_unit.setText(getString(R.string.bmi_size_unit_metric));
        } else {
            // In imperial mode the cm field is hidden and the feet and inch fields are shown; the
            // metric case sets no visibility here and keeps the layout's own.
            edit_size_cm.setVisibility(View.GONE);
            edit_size_ft.setVisibility(View.VISIBLE);
            edit_size_in.setVisibility(View.VISIBLE);
            button_size_unit.setText(getString(R.string.bmi_size_unit_imperial));
        }

        // **********************************
        // set listener
        // **********************************
        button_gender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between the two genders and recalculates; calcBmi does not read gender, so
                // only the label changes.
                if(gender.equals("male")) {
                    button_gender.setText(getContext().getString(R.string.bmi_gender_female));
                    gender = "female";
                } else {
                    button_gender.setText(getContext().getString(R.string.bmi_gender_male));
                    gender = "male";
                }
                calcBmi();
            }
        });

        button_size_unit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching units changes which height fields are visible but keeps their text, so
                // calcBmi immediately uses whatever the other unit's fields last held.
                if(size_unit.equals("cm")) {
                    button_size_unit.setText(getContext().getString(R.string.bmi_size_unit_imperial));
                    size_unit = "ft/in";
                    edit_size_cm.setVisibility(View.GONE);
                    edit_size_ft.setVisibility(View.VISIBLE);
                    edit_size_in.setVisibility(View.VISIBLE);
                } else {
                    button_size_unit.setText(getContext().getString(R.string.bmi_size_unit_metric));
                    size_unit = "cm";
                    edit_size_cm.setVisibility(View.VISIBLE);
                    edit_size_ft.setVisibility(View.GONE);
                    edit_size_in.setVisibility(View.GONE);
                }
                calcBmi();
            }
        });

        button_weight_unit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the unit label changes and the number in the weight field is not converted,
                // so 80 entered as kg is read as 80 lb after the toggle.
                if(weight_unit.equals("kg")) {
                    button_weight_unit.setText(getContext().getString(R.string.bmi_weight_unit_imperial));
                    weight_unit = "lb";
                } else {
                    button_weight_unit.setText(getContext().getString(R.string.bmi_weight_unit_metric));
                    weight_unit = "kg";
                }
                calcBmi();
            }
        });

        // A single watcher is shared by all five text fields; only afterTextChanged does anything,
        // and it recomputes from scratch on every keystroke.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                calcBmi();
            }
        };

        edit_age.addTextChangedListener(textWatcher);
        edit_size_cm.addTextChangedListener(textWatcher);
        edit_size_ft.addTextChangedListener(textWatcher);
        edit_size_in.addTextChangedListener(textWatcher);
        edit_weight.addTextChangedListener(textWatcher);

        return view;
    }

    /**
     * Rebuilds every result view from the current field text and unit strings. Height is turned
     * into centimetres, divided by 100 to get metres, and the weight is turned into kilograms, so
     * BMI = kg / m². Example: 180 cm and 81 kg give 1.8 m and 81 / 3.24 = 25.0, which highlights
     * row 5, with an ideal weight of 72.9 and a normal range of 64.8 - 80.7 kg.
     */
    public void calcBmi()
    {
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(1);
        Double bmi = 0.0;
        Double size = 0.0;
        Double weight = 0.0;

        if (size_unit.equals("ft/in")) {
            Double feet=0.0;
            Double inch=0.0;

            // both fields must be valid, otherwise the size counts as zero
            try {
                feet = Double.parseDouble(edit_size_ft.getText().toString());
                inch = Double.parseDouble(edit_size_in.getText().toString());
            } catch(NumberFormatException ex) {
                feet = 0.0;
                inch = 0.0;
            }
            // Both parts are scaled by App.feet and App.inch, and their sum takes the place of the
            // centimetre value in the /100 step below.
            size = feet*App.feet + inch*App.inch;
        } else {
            // An empty or non-numeric field leaves size at 0.0, which leads to the "-" branch.
            try {
                size = Double.parseDouble(edit_size_cm.getText().toString());
            } catch(NumberFormatException ex) {
            }
        }

        // A weight that cannot be parsed stays 0.0, which gives a BMI of 0 when a height is
        // present.
        try {
            weight = Double.parseDouble(edit_weight.getText().toString());
        } catch(NumberFormatException ex) {
        }

        if (weight_unit.equals("lb")) {
            // Converted with App.pound so the formula below works in the same unit in both modes.
            weight = weight*App.pound;
        }

        // A height of zero or below takes the "-" branch, and bmi then stays 0.0.
        if (size > 0) {
            size = size / 100;
            bmi = weight / (size * size);

            bmi_result.setText(nf.format(bmi));

            // calculate ideal and normal weight
            Double idealWeight = size*22.5*size;
            // Uses weight = BMI × m²: the normal range is the weight at BMI 20 to 24.9, and the
            // ideal weight is the weight at 22.5, for this height.
            Double minWeight = size*20*size;
            Double maxWeight = size*24.9*size;

            // Now calc the imperial unit
            if(weight_unit.equals("lb")) {
                // Converted back with the same App.pound factor so these figures match the unit
                // that is shown.
                idealWeight = idealWeight/App.pound;
                minWeight = minWeight/App.pound;
                maxWeight = maxWeight/App.pound;
            }

            ideal_weight.setText(nf.format(idealWeight) + " " + weight_unit);
            normal_weight.setText(nf.format(minWeight) + " - " + nf.format(maxWeight) + " " + weight_unit);
        } else {
            bmi_result.setText("-");
            ideal_weight.setText("-");
            normal_weight.setText("-");
        }

        // All eight rows are cleared first so an earlier highlight does not stay when the value
        // moves to another category.
        bmi_cat_1.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        bmi_cat_2.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        bmi_cat_3.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        bmi_cat_4.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        bmi_cat_5.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        bmi_cat_6.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        bmi_cat_7.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        bmi_cat_8.setBackgroundColor(getResources().getColor(R.color.colorBackground));

        // Exactly one row is highlighted, and each lower bound belongs to the higher category:
        // 18.5 falls in row 4 and 25.0 in row 5. When no height is entered bmi is 0.0, so row 1 is
        // highlighted while the result shows "-".
        if (bmi < 16.0) {
            bmi_cat_1.setBackgroundColor(getResources().getColor(R.color.colorLightGrey));
        } else if (bmi < 17.0) {
            bmi_cat_2.setBackgroundColor(getResources().getColor(R.color.colorLightGrey));
        } else if (bmi < 18.5) {
            bmi_cat_3.setBackgroundColor(getResources().getColor(R.color.colorLightGrey));
        } else if (bmi < 25.0) {
            bmi_cat_4.setBackgroundColor(getResources().getColor(R.color.colorLightGrey));
        } else if (bmi < 30.0) {
            bmi_cat_5.setBackgroundColor(getResources().getColor(R.color.colorLightGrey));
        } else if (bmi < 35.0) {
            bmi_cat_6.setBackgroundColor(getResources().getColor(R.color.colorLightGrey));
        } else if (bmi < 40.0) {
            bmi_cat_7.setBackgroundColor(getResources().getColor(R.color.colorLightGrey));
        } else if (bmi >= 40.0) {
            bmi_cat_8.setBackgroundColor(getResources().getColor(R.color.colorLightGrey));
        }
    }

    /**
     * Passes the URI to the host only while attached; after onDetach the listener is null and the
     * call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host does not implement the listener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
