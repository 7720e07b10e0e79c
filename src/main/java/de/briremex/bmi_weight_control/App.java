package de.briremex.bmi_weight_control;

/** The Application: starts up as AppBase and BaseApplication do, then opens the weight diary. */
public class App extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Opened once in the Application, so tests and screens can use datasource before any
        // activity starts.
        datasource = new WeightDataSource(this);
        datasource.open();
        createNotificationChannel();
    }
}
