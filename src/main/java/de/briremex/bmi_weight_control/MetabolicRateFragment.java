/*
 * Shows a BMI calculator that starts from saved preferences and the newest diary weight, then
 * recalculates after every edit or unit toggle. onCreate opens the weight database and reads
 * gender, units, height and age from default shared preferences. onCreateView binds the views,
 * fills the fields, and sets button labels and field visibility; only then does it attach the
 * click listeners and one shared text watcher, all of which call calcBmi. calcBmi reads the
 * visible height fields and the weight field, converts them to metres and kilograms, and writes
 * BMI, ideal weight and normal weight. It also highlights one of eight category rows. The host
 * activity must implement OnFragmentInteractionListener and be a MainActivity.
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
import java.util.List;

public class MetabolicRateFragment extends Fragment {

  private static final String TAG = DiaryFragment.class.getSimpleName();
  private OnFragmentInteractionListener mListener;
  SharedPreferences preferences;
  Weight lastWeight;
  NumberFormat nf;

  /**
   * State read by calcBmi: size_unit is "cm" or "ft/in" and weight_unit is "kg" or "lb". The
   * toggles below change only these fields, not the stored preferences.
   */
  String gender, weight_unit, size_unit, size_cm, size_feet, size_ft, size_in, age, weight;
  Button button_gender, button_weight_unit, button_size_unit;
  EditText edit_weight, edit_size_cm, edit_size_ft, edit_size_in, edit_age;
  TextView bmi_result, ideal_weight, normal_weight;
  TableRow bmi_cat_1, bmi_cat_2, bmi_cat_3, bmi_cat_4, bmi_cat_5, bmi_cat_6, bmi_cat_7, bmi_cat_8;
  private WeightDataSource datasource;

  public MetabolicRateFragment() {
    // Required empty public constructor
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The data source is opened here and used in onCreateView to find the latest weight.
    datasource = new WeightDataSource(getContext());
    datasource.open();

    nf = NumberFormat.getInstance();

    preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    gender = preferences.getString("gender", "male");
    weight_unit = preferences.getString("weight_unit", "kg");
    size_unit = preferences.getString("size_unit", "cm");
    // Stored height and age strings are only copied into the edit fields; an empty default leaves
    // a field blank, which calcBmi treats as zero.
    size_cm = preferences.getString("size", "");
    size_feet = preferences.getString("size_ft", "");
    size_in = preferences.getString("size_in", "");
    age = preferences.getString("age", "");
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflate the layout for this fragment
    View v = inflater.inflate(R.layout.fragment_bmi, container, false);

    ((MainActivity) getActivity()).logScreenName(TAG);

    button_gender = v.findViewById(R.id.bmi_gender);
    button_weight_unit = v.findViewById(R.id.bmi_weight_unit);
    button_size_unit = v.findViewById(R.id.bmi_size_unit);

    edit_size_cm = v.findViewById(R.id.bmi_size_metric);
    edit_size_ft = v.findViewById(R.id.bmi_size_imperial_feet);
    edit_size_in = v.findViewById(R.id.bmi_size_imperial_inch);
    edit_age = v.findViewById(R.id.bmi_age);
    edit_weight = v.findViewById(R.id.bmi_weight);

    bmi_result = v.findViewById(R.id.bmi_result);
    ideal_weight = v.findViewById(R.id.bmi_ideal_weight);
    normal_weight = v.findViewById(R.id.bmi_normal_weight);

    bmi_cat_1 = v.findViewById(R.id.bmi_cat_1);
    bmi_cat_2 = v.findViewById(R.id.bmi_cat_2);
    bmi_cat_3 = v.findViewById(R.id.bmi_cat_3);
    bmi_cat_4 = v.findViewById(R.id.bmi_cat_4);
    bmi_cat_5 = v.findViewById(R.id.bmi_cat_5);
    bmi_cat_6 = v.findViewById(R.id.bmi_cat_6);
    bmi_cat_7 = v.findViewById(R.id.bmi_cat_7);
    bmi_cat_8 = v.findViewById(R.id.bmi_cat_8);

    edit_size_cm.setText(size_cm);
    edit_size_ft.setText(size_feet);
    edit_size_in.setText(size_in);
    edit_age.setText(age);

    // getAllWeights(false) sorts by date ascending, so after the loop lastWeight holds the newest
    // entry, or stays null when the diary is empty.
    List<Weight> values = datasource.getAllWeights(false);
    for (Weight weight : values){
      lastWeight = weight;
    }
    if (lastWeight != null) {
      // Up to one decimal and no forced zeros, so a weight of 80.0 is shown as "80".
      nf.setMinimumFractionDigits(0);
      nf.setMaximumFractionDigits(1);

      String w = nf.format(lastWeight.getWeight(weight_unit));
      // A locale with comma decimals would produce text such as "80,5", which Double.parseDouble
      // in calcBmi rejects, so the comma is turned into a dot.
      w = w.replace(",", ".");
      edit_weight.setText(w);
    }

    // The fields are filled before the watcher is attached, so the setText calls above do not
    // trigger calcBmi; this explicit call computes the first result.
    calcBmi();

    if (gender.equals("male")) {
      button_gender.setText(getString(R.string.bmi_gender_male));
    } else {
      button_gender.setText(getString(R.string.bmi_gender_female));
    }
    if (weight_unit.equals("lb")) {
      button_weight_unit.setText(getString(R.string.bmi_weight_unit_imperial));
    } else {
      button_weight_unit.setText(getString(R.string.bmi_weight_unit_metric));
    }
    // Any stored size unit other than "cm" is shown as feet and inches, with the cm field hidden
    // and the two imperial fields shown.
    if (size_unit.equals("cm")) {
      button_size_unit.setText(getString(R.string.bmi_size_unit_metric));
    } else {
      edit_size_cm.setVisibility(View.GONE);
      edit_size_ft.setVisibility(View.VISIBLE);
      edit_size_in.setVisibility(View.VISIBLE);
      button_size_unit.setText(getString(R.string.bmi_size_unit_imperial));
    }

    button_gender.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (gender.equals("male")) {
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
      @Override public void onClick(View v) {
        // Toggling only swaps which fields are visible; typed numbers are not converted, and
        // calcBmi reads only the fields for the current unit.
        if (size_unit.equals("cm")) {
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
      @Override public void onClick(View v) {
        // The typed weight is kept as it is, so after switching from kg to lb a value of 80 is
        // read as 80 lb.
        if (weight_unit.equals("kg")) {
          button_weight_unit.setText(getContext().getString(R.string.bmi_weight_unit_imperial));
          weight_unit = "lb";
        } else {
          button_weight_unit.setText(getContext().getString(R.string.bmi_weight_unit_metric));
          weight_unit = "kg";
        }
        calcBmi();
      }
    });

    // One watcher is shared by all five edit fields; only afterTextChanged recalculates, once per
    // edit.
    TextWatcher textWatcher = new TextWatcher(){
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override public void afterTextChanged(Editable s) {
        calcBmi();
      }
    };

    edit_age.addTextChangedListener(textWatcher);
    edit_size_cm.addTextChangedListener(textWatcher);
    edit_size_ft.addTextChangedListener(textWatcher);
    edit_size_in.addTextChangedListener(textWatcher);
    edit_weight.addTextChangedListener(textWatcher);

    return v;
  }

  /**
   * Recomputes everything from the current field text, with unparsable or empty input becoming 0.
   * Height is handled in centimetres, with feet and inches converted through App.feet and App.inch
   * into the same unit, and then divided by 100. A pound weight is multiplied by App.pound to get
   * kilograms. Example: 180 cm and 81 kg give hm 1.8 and hm² 3.24, so BMI is "25.0", ideal weight
   * is 72.9 kg and the normal range is "64.8 - 80.7 kg".
   */
  public void calcBmi() {
    nf.setMinimumFractionDigits(1);
    nf.setMaximumFractionDigits(1);

    Double h = 0.0;
    Double w = 0.0;
    Double bmi = 0.0;
    if (size_unit.equals("ft/in")) {
      Double ft = 0.0;
      Double in = 0.0;
      // If either feet or inches fails to parse, both are zeroed, so height becomes 0 and the
      // results show "-".
      try {
        ft = Double.parseDouble(edit_size_ft.getText().toString());
        in = Double.parseDouble(edit_size_in.getText().toString());
      } catch (NumberFormatException e) {
        ft = 0.0;
        in = 0.0;
      }
      h = ft * App.feet + in * App.inch;
    } else {
      try {
        h = Double.parseDouble(edit_size_cm.getText().toString());
      } catch (NumberFormatException e) {
        h = 0.0;
      }
    }

    try {
      w = Double.parseDouble(edit_weight.getText().toString());
    } catch (NumberFormatException e) {
      w = 0.0;
    }

    if (weight_unit.equals("lb")) {
      w = w * App.pound;
    }

    // Only a positive height is used; a zero height leaves bmi at 0.0 and prints dashes.
    if (h > 0) {
      Double hm = h/100;
      bmi = w / (hm * hm);
      bmi_result.setText(nf.format(bmi));

      // Target weights are BMI 22.5 for the ideal weight and 20.0 to 24.9 for the normal range,
      // times height squared, converted back to pounds when that unit is active.
      Double idealWeight = (hm * hm * 22.5);
      Double minWeight = (hm * hm * 20.0);
      Double maxWeight = (hm * hm * 24.9);
      if (weight_unit.equals("lb")) {
        idealWeight = idealWeight / App.pound;
        minWeight = minWeight / App.pound;
        maxWeight = maxWeight / App.pound;
      }

      ideal_weight.setText(nf.format(idealWeight) + " " + weight_unit);
      normal_weight.setText(nf.format(minWeight) + " - " + nf.format(maxWeight) + " " + weight_unit);

    } else {
      bmi_result.setText("-");
      ideal_weight.setText("-");
      normal_weight.setText("-");
    }

    // All eight rows are reset first so that only the current category stays highlighted after a
    // change.
    bmi_cat_1.setBackgroundColor(getResources().getColor(R.color.colorBackground));
    bmi_cat_2.setBackgroundColor(getResources().getColor(R.color.colorBackground));
    bmi_cat_3.setBackgroundColor(getResources().getColor(R.color.colorBackground));
    bmi_cat_4.setBackgroundColor(getResources().getColor(R.color.colorBackground));
    bmi_cat_5.setBackgroundColor(getResources().getColor(R.color.colorBackground));
    bmi_cat_6.setBackgroundColor(getResources().getColor(R.color.colorBackground));
    bmi_cat_7.setBackgroundColor(getResources().getColor(R.color.colorBackground));
    bmi_cat_8.setBackgroundColor(getResources().getColor(R.color.colorBackground));

    // The bands are half-open: below 16, 16–17, 17–18.5, 18.5–25, 25–30, 30–35, 35–40, and 40 or
    // more. The 25.0 example highlights the fifth row. When height is missing, bmi stays 0.0 and
    // the first row is highlighted.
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
   * Forwards a URI to the host activity; after onDetach mListener is null and the call does
   * nothing.
   */
  public void onButtonPressed(Uri uri) {
    if (mListener != null) {
      mListener.onFragmentInteraction(uri);
    }
  }

  /**
   * Fails immediately with a RuntimeException when the host does not implement the listener
   * interface.
   */
  @Override public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof OnFragmentInteractionListener) {
      mListener = (OnFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement OnFragmentInteractionListener");
    }
  }

  @Override public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
  }
}
