/*
 * Opens and versions a local SQLite database holding one table of weight entries, each with a
 * value, an integer date, a unit text and a required note. New installs get the current schema
 * from onCreate. Existing databases go through onUpgrade, whose version-guarded steps run in
 * order, so a database at version 5 or below receives both steps in one call. Downgrades only log
 * a warning and leave the schema as it is.
 */
package de.briremex.bmi_weight_control;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getCanonicalName();

    Context context;

    // Database stuff
    public static final String TABLE_WEIGHT = "weight";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_WEIGHT = "weight";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_WEIGHT_UNIT = "weigth_unit";
    public static final String COLUMN_NOTE = "note";

    private static final String DATABASE_NAME = "weight.db";
    /**
     * Raising this number triggers onUpgrade for existing databases; a new step needs a
     * version-range guard like those below so it runs only once.
     */
    private static final int DATABASE_VERSION = 7;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_WEIGHT + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_WEIGHT+ " real not null, "
            + COLUMN_DATE + " int not null, "
            + COLUMN_WEIGHT_UNIT + " text, "
            + COLUMN_NOTE + " text not null);";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The created table already has the unit column, so no upgrade step runs for new installs.
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version "
                + oldVersion + " to " + newVersion);

        // Adds the unit column, then sets "kg" on every row where it is NULL, which covers all
        // rows that existed before the column was added.
        if(newVersion > 5 && oldVersion <= 5) {
            String query = "ALTER TABLE "
                    + TABLE_WEIGHT + " ADD COLUMN " + DatabaseHelper.COLUMN_WEIGHT_UNIT + " text;";
            db.execSQL(query);
            logd(TAG, query);
            query = "UPDATE  "
                    + TABLE_WEIGHT + " SET " + DatabaseHelper.COLUMN_WEIGHT_UNIT + "=\"kg\" where " + DatabaseHelper.COLUMN_WEIGHT_UNIT + " IS NULL";
            db.execSQL(query);
            logd(TAG, query);
        }


        if (newVersion > 6 && oldVersion <= 6) {
            // The cutoff is a fixed calendar day at the current time of day, because Calendar.set
            // keeps the clock fields from getInstance. The date column is compared in seconds,
            // hence the division by 1000, and rows before the cutoff that are marked "lb" are
            // relabelled "kg" without changing their value.
            Calendar tmp_cal = Calendar.getInstance();
            tmp_cal.set(2018, Calendar.DECEMBER, 19);
            logd(TAG, "tmp_cal " + tmp_cal.getTimeInMillis()/1000);
            String query = "UPDATE " + TABLE_WEIGHT
                    + " SET " + COLUMN_WEIGHT_UNIT + "=\"kg\""
                    + " where " + COLUMN_DATE + " < "+ tmp_cal.getTimeInMillis()/1000
                    + " AND " + COLUMN_WEIGHT_UNIT + "=\"lb\"";
            db.execSQL(query);
            logd(TAG, query);
        }
    }

    /**
     * Overriding this replaces SQLiteOpenHelper's default downgrade exception, so the newer schema
     * stays in place and is opened as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Downgrading database from version "
                + oldVersion + " to " + newVersion);
    }

    protected void logd(String tag, String msg) {
    }

}
