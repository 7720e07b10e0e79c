/*
 * Shows the diary entries in a ListView whose adapter is rebuilt from the data source each time
 * update_list runs. onCreateView stores the activity, sends row taps to MainActivity's weight
 * dialog and fills the list once; update_list can be called again later to refresh it.
 */
package de.briremex.bmi_weight_control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/** The diary's entries, newest first; a tap on a row edits it. */
public class DiaryListFragment extends Fragment {
    MainActivity mainActivity;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_diary_list, container, false);

        listView = view.findViewById(R.id.diary_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The row's tag must hold the entry id as a Long, and the dialog opens that entry
                // for editing.
                mainActivity.showWeightDialog((Long) row.getTag());
            }
        });
        update_list();
        return view;
    }

    /**
     * onCreateView must run first, because this uses mainActivity and listView set there.
     */
    public void update_list() {
        WeightDataSource datasource = mainActivity.app.datasource;
        listView.setAdapter(new WeightAdapter(getContext(), datasource.getAllWeights(true), datasource));
    }
}
