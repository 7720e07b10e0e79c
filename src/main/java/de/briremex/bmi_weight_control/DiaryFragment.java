/*
 * Builds the diary screen as a swipeable pager with two pages: the overview at position 0 and the
 * entry list at position 1. onCreateView inflates the layout, logs the screen through
 * MainActivity, fills a ViewPagerAdapter and hands it to the pager. The adapter keeps pages and
 * titles in two lists that share one index. After a restore, it swaps the fragment manager's live
 * fragment into that index, so getItem reaches the page actually on screen, which the tests rely
 * on to find page views.
 */
package de.briremex.bmi_weight_control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/** The weight diary: the overview and the list, one page each. */
public class DiaryFragment extends Fragment {
    /**
     * Simple class name, passed to MainActivity as the screen name to log.
     */
    private static final String TAG = DiaryFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diary, container, false);
        ((MainActivity) getActivity()).logScreenName(TAG);

        // The child fragment manager makes the pages belong to this fragment, so they go away with
        // it.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new DiaryOverviewFragment(), getString(R.string.diary_tab_overview));
        adapter.addFragment(new DiaryListFragment(), getString(R.string.diary_tab_list));
        ViewPager viewPager = view.findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        return view;
    }

    public static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            // Only the page in view is resumed; the other page stays at most started.
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * Call order sets the page position. Call this before setAdapter, since getCount reads the
         * list size.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        // the page shown may be a restored fragment: getItem answers with the one on screen
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
