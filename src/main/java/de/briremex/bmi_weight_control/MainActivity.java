/*
 * Hosts the screens as fragments swapped into the single content_main container, answers the
 * options menu, opens the weight dialog and stores a notification permission denial. On a fresh
 * start it stores itself in App, shows the diary and runs App's startup steps in order. On coming
 * back, for example from the settings, it rereads the weight unit, reschedules the reminder and
 * rebuilds the current fragment.
 */
package de.briremex.bmi_weight_control;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

public class MainActivity extends BaseActivity implements BmiFragment.OnFragmentInteractionListener,
        MetabolicRateFragment.OnFragmentInteractionListener, DiaryOverviewFragment.OnFragmentInteractionListener {

    public App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        app = (App) getApplication();
        app.mainActivity = this;

        // After recreation the fragment manager has already restored the shown fragment, so the
        // diary is added only on a fresh start.
        if (savedInstanceState == null) {
            showFragment(DiaryFragment.class);
        }

        recordLaunch(this);
        setLightStatusBars(this);
        app.initRemoteConfig(this);
        app.showConsentDialogIfNeeded(this, false);
        app.requestNotificationPermission(this);
        App.scheduleReminder(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // back from the settings: show what was changed there
        App.weight_unit = app.prefs.getString("weight_unit", "kg");
        App.scheduleReminder(this);
        // A new instance of the shown fragment's class replaces it, so it is rebuilt with the
        // reread unit.
        showFragment(getSupportFragmentManager().findFragmentById(R.id.content_main).getClass());
    }

    public void showFragment(Class<? extends Fragment> fragmentClass) {
        // commitAllowingStateLoss does not throw when the state is already saved, but the change
        // can be lost if the activity is then recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragmentClass, null).commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_diary) {
            showFragment(DiaryFragment.class);
        } else if (id == R.id.action_bmi) {
            showFragment(BmiFragment.class);
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            // Items not handled here go to the superclass, whose answer is returned.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void showWeightDialog(Long id) {
        WeightDialogFragment weightDialogFragment = new WeightDialogFragment();
        // With a null id the dialog gets no arguments; otherwise the id is passed under the key
        // num.
        if (id != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("num", id);
            weightDialogFragment.setArguments(bundle);
        }
        weightDialogFragment.show(getSupportFragmentManager(), "weight_dialog");
    }

    public void logEvent(String event, Bundle bundle) {
        analytics.logEvent(event, bundle);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, which Android gives when the request is interrupted, stores nothing.
        // Only a refusal of request 1339 sets the flag, and commit writes it before returning.
        if (requestCode == 1339 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            app.prefs.edit().putBoolean("notification_permission_denied", true).commit();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
