/*
 * Turns diary weights into list rows showing date, weight, BMI, change from the previous entry and
 * a note icon. Each row reads the current weight unit and mode from default preferences. It then
 * queries the data source for the entry just before its date and colours the change by whether it
 * moves toward the goal. Row views are recycled, so their contents are refilled on each call.
 */
package de.briremex.bmi_weight_control;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.CursorIndexOutOfBoundsException;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class WeightAdapter extends ArrayAdapter<Weight> {
    private static final String TAG = "WeightAdapter";
	private Context context;
	SharedPreferences preferences;
	NumberFormat nf;
	WeightDataSource dataSource;
	private Integer defaultTextColor;
	
    public WeightAdapter(Context context, ArrayList<Weight> weightList, WeightDataSource dataSource) {
        super(context, R.layout.weight_row, weightList);
        this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(1);
		nf.setMaximumFractionDigits(1);
		this.dataSource = dataSource;
    }

    // translates a particular data item (given its position in the list) into a view
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
 
		// Read on every call, so a preference change shows at the next redraw without rebuilding
		// the adapter.
		String weight_unit = preferences.getString("weight_unit", "kg");
		String mode = preferences.getString("mode", "lose");

        Weight item = getItem(position);
    
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.weight_row, null);
        }
     
        TextView dateText = view.findViewById(R.id.diary_listview_date);
        TextView weightText = view.findViewById(R.id.diary_listview_weight);
        TextView bmiText = view.findViewById(R.id.diary_listview_bmi);
        TextView lossText = view.findViewById(R.id.diary_listview_loss);

		TextView noteText = view.findViewById(R.id.diary_listview_note);
		ImageView noteIcon = view.findViewById(R.id.diary_listview_note_icon);
		
        weightText.setText(nf.format(item.getWeight(weight_unit)) + " " + weight_unit);
			
		// Passed to getBmi, which reads it as centimetres.
		Double size = App.getHeightCm(context);
		
			try {
			// getBefore throws CursorIndexOutOfBoundsException when no entry has an earlier date;
			// the catch below then gives the oldest entry an empty change text.
			Weight beforeWeight = dataSource.getBefore(item.getDate());

        if (beforeWeight != null) {
							
				// Difference from the previous entry in the display unit. Negative values already
				// carry a minus sign from nf, so only positive values get "+". Example in "lose"
				// mode: 80.4 then 79.9 gives "-0.5 kg" in green, while 79.9 then 80.4 gives "+0.5
				// kg" in red.
				Double loss = (item.getWeight(weight_unit) - beforeWeight.getWeight(weight_unit));
        
				String t = "" + nf.format(loss) + " " + weight_unit;
				
				if (mode.equals("lose") && loss > 0.001) {
				lossText.setTextColor(getContext().getResources().getColor(R.color.colorRed));
				t = "+" + t;
				} else if (mode.equals("gain") && loss > 0.001) {
				lossText.setTextColor(getContext().getResources().getColor(R.color.colorGreen));
				t = "+" + t;
				} else if (mode.equals("gain") && loss < -0.001) {
				lossText.setTextColor(getContext().getResources().getColor(R.color.colorRed));
				} else if (mode.equals("lose") && loss < -0.001) {
				lossText.setTextColor(getContext().getResources().getColor(R.color.colorGreen));
				} else {
					// Changes within 0.001 count as none and take the date text's colour, which
					// also replaces any colour left on a recycled view.
					lossText.setTextColor(dateText.getTextColors());
				}

				lossText.setText(t);
        }
				
				} catch (CursorIndexOutOfBoundsException e) {
				lossText.setText("");
			}

		noteText.setText(item.getNote());
		// The note must not be null here, since trim is called on it.
		if (!item.getNote().trim().equals("")) {
        	noteIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_action_note));
		} else {
			noteIcon.setImageDrawable(null);
		}

        bmiText.setText("" + nf.format(item.getBmi(size)));

        // dates are stored in seconds
        Calendar c = Calendar.getInstance();
        // Dates are seconds since the epoch, while Calendar expects milliseconds.
        c.setTimeInMillis(item.getDate()*1000);
       
    java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
    String dateString = dateFormat.format(c.getTime());
    dateText.setText(dateString);
       
        // The row carries the entry's database id as its tag.
        view.setTag(item.getId());
        
        // return the view
        return view;
    }
}
