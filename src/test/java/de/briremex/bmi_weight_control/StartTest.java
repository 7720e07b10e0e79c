/*
 * Launches MainActivity under Robolectric and checks that the app boots with App as its
 * Application, an empty open database, a two-page ViewPager, the floating button and the diary,
 * BMI and settings menu entries.
 */
package de.briremex.bmi_weight_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The app starts from the manifest's launcher with App as the Application. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheDiaryWithItsFabAndMenu() {
        // setup() drives the activity through create, start and resume, so the views and the
        // fields onCreate sets exist before any check runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getApplication() instanceof App);
        assertTrue(activity.app.datasource.getAllWeights(true).isEmpty()); // the database is open
        ViewPager viewPager = activity.findViewById(R.id.viewpager);
        assertEquals(2, viewPager.getAdapter().getCount());
        assertNotNull(activity.findViewById(R.id.fab));

        // RoboMenu is a plain in-memory menu, so calling onCreateOptionsMenu directly shows which
        // items it inflates without needing a toolbar.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_diary));
        assertNotNull(menu.findItem(R.id.action_bmi));
        assertNotNull(menu.findItem(R.id.action_settings));
    }
}
