/*
 * Wraps the SQLite "weight" table for the diary, covering inserts, updates and deletes. Reads
 * return single rows, the latest row before a date, all rows ordered by date, or the row count.
 * open must be called before any other method, since every query goes through the database it
 * obtains; close releases it through the helper. Every read maps rows through cursorToWeight,
 * which depends on the column order in allColumns.
 */
package de.briremex.bmi_weight_control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class WeightDataSource {

    // Database fields
    protected static final String TAG = "WeightDataSource";
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    /**
     * Order matters: cursorToWeight reads these by index 0 to 4 as id, weight, note, date and
     * unit.
     */
    private String[] allColumns = { "_id",
    		"weight",
    		"note", 
    		"date",
    		"weigth_unit" };

    public WeightDataSource(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
        logd(TAG, "open path: " + database.getPath());
    }

    public void close() {
        dbHelper.close();
    }

    public Weight create(Double weight, String note, String date, String unit) {
        ContentValues values = new ContentValues();
        values.put("weight", weight);
        values.put("note", note);
        values.put("date", date);
        values.put("weigth_unit", unit);
        // insert returns -1 on failure, and reading that missing row back then throws
        // CursorIndexOutOfBoundsException.
        long insertId = database.insert("weight", null, values);
        return get(insertId);
    }

    public Integer update(Long id, Double weight, String note, String date, String unit) {
        ContentValues values = new ContentValues();
        values.put("weight", weight);
        values.put("note", note);
        values.put("date", date);
        values.put("weigth_unit", unit);
		// Returns the number of rows changed, which is 0 when no row has that id.
		return database.update("weight", values, "_id=" + id, null);
    }

    public Weight get(Long id) {
        Cursor cursor = database.query("weight",
            allColumns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        Weight weight = cursorToWeight(cursor);
        cursor.close();
        return weight;
    }

    /**
     * Matches a strictly earlier date, newest first, limited to one row; an entry with the same
     * date is not matched. With no match, moveToFirst fails and cursorToWeight throws
     * CursorIndexOutOfBoundsException.
     */
    public Weight getBefore(Long date) {
        Cursor cursor = database.query("weight",
            allColumns, "date < " + date, null, null, null, "date DESC", "1");
        cursor.moveToFirst();
        Weight weight = cursorToWeight(cursor);
        cursor.close();
        return weight;
    }
    
    public void delete(Long id) {
		database.delete("weight", "_id = " + id, null);
	}

	public int deleteAll() {
		logd(TAG, "deleteall weight entries");
		// A where clause of "1" matches every row, and delete returns how many rows were removed.
		return database.delete("weight", "1", null);
	}

    public ArrayList<Weight> getAllWeights(Boolean sortDesc) {
        ArrayList<Weight> weights = new ArrayList<Weight>();

		String sort = "date ASC";
		if (sortDesc) {
			sort = "date DESC";
		}
		
        Cursor cursor = database.query("weight",
            allColumns, null, null, null, null, sort);

        // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Weight weight = cursorToWeight(cursor);
            weights.add(weight);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return weights;
    }

    private Weight cursorToWeight(Cursor cursor) {
        Weight weight = new Weight();
        weight.setId(cursor.getLong(0));
        weight.setWeight(cursor.getDouble(1));
        weight.setNote(cursor.getString(2));
        weight.setDate(cursor.getLong(3));
        weight.setWeight_unit(cursor.getString(4));
        return weight;
    }
    
	public int getWeightCount() {
		// Counts by loading every row into a cursor and reading its size.
		String countQuery = "SELECT  * FROM weight";
		Cursor cursor = database.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

private void logd(String tag, String message) {
  }

}
