/*
 * Exercises the weight storage and its unit arithmetic against the running App. One test writes
 * raw version-5 and version-6 tables by hand and reopens them through WeightDataSource so the
 * schema upgrade runs. Another drives create, lookup, update and delete on the live data source.
 * The last checks weight conversion, BMI and the height read from default preferences.
 */
package de.briremex.bmi_weight_control;

import static org.junit.Assert.assertEquals;

import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The weight database, its upgrades, and the units. */
@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {
    /**
     * Seconds since the Unix epoch, stored as raw date values in the hand-written rows.
     */
    static final long JUNE_2018 = 1527811200L, JANUARY_18_2019 = 1547769600L, MARCH_2019 = 1551398400L;
    /**
     * The Robolectric application cast to App; its datasource is used directly and its database
     * file is replaced by openOldVersion.
     */
    final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * Closes the app's data source and deletes weight.db so nothing of the current schema remains,
     * then creates the old table (only version 6 has a weigth_unit column before note), inserts
     * the rows and stamps the version. A new WeightDataSource then opens the file, which is where
     * the upgrade runs, as the version check at the end of the upgrade test confirms.
     */
    WeightDataSource openOldVersion(int version, String... rows) {
        app.datasource.close();
        app.deleteDatabase("weight.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("weight.db"), null);
        db.execSQL("create table weight(_id integer primary key autoincrement, weight real not null, date int not null, "
                + (version == 6 ? "weigth_unit text, " : "") + "note text not null)");
        // Each row is a raw SQL values list in table column order; null for _id lets autoincrement
        // assign it.
        for (String row : rows) {
            db.execSQL("insert into weight values(" + row + ")");
        }
        // Writes SQLite's user_version, which getVersion reads back later.
        db.setVersion(version);
        db.close();
        WeightDataSource datasource = new WeightDataSource(app);
        datasource.open();
        return datasource;
    }

    /**
     * Units in the order getAllWeights(false) returns, which the tests show is ascending by date.
     */
    static List<String> units(WeightDataSource datasource) {
        List<String> units = new ArrayList<>();
        for (Weight weight : datasource.getAllWeights(false)) {
            units.add(weight.getWeight_unit());
        }
        return units;
    }

    @Test
    public void olderDatabasesAreUpgradedToSeven() {
        // Version 5 has no unit column, so both rows come back as kg, with their weights
        // unchanged.
        WeightDataSource v5 = openOldVersion(5, "null, 80.5, " + JUNE_2018 + ", 'a'", "null, 79.5, " + MARCH_2019 + ", ''");
        assertEquals(List.of("kg", "kg"), units(v5));
        assertEquals(80.5, v5.getAllWeights(false).get(0).getWeight(), 0);
        v5.close();

        // Rows dated before the cut-off come back as kg whatever unit they stored, while later
        // rows keep theirs: lb, kg, kg and kg are stored, and kg, lb, lb and kg are read back.
        WeightDataSource v6 = openOldVersion(6, "null, 180, " + JUNE_2018 + ", 'lb', ''", "null, 178, " + JANUARY_18_2019 + ", 'lb', ''",
                "null, 176, " + MARCH_2019 + ", 'lb', ''", "null, 80, " + (MARCH_2019 + 1) + ", 'kg', ''");
        assertEquals(List.of("kg", "lb", "lb", "kg"), units(v6)); // cut-off 19 December 2018
        assertEquals(7, new DatabaseHelper(app).getReadableDatabase().getVersion());
    }

    @Test
    public void dataSourceStoresFindsAndRemovesEntries() {
        WeightDataSource datasource = app.datasource;
        assertEquals(7, new DatabaseHelper(app).getReadableDatabase().getVersion());
        // Dates go in as numeric strings, in the order 1000, 3000, 2000, so the sorting checks
        // below cannot pass merely by insertion order.
        Weight first = datasource.create(80.0, "first", "1000", "kg");
        Weight second = datasource.create(81.0, "", "3000", "lb");
        datasource.create(82.0, "", "2000", "kg");
        assertEquals("first", datasource.get(first.getId()).getNote());
        assertEquals(3, datasource.getWeightCount());
        assertEquals(1000L, (long) datasource.getAllWeights(false).get(0).getDate());
        assertEquals(3000L, (long) datasource.getAllWeights(true).get(0).getDate());
        // getBefore(3000) yields the nearest earlier entry, dated 2000 with 82.0, not the one at
        // 1000.
        assertEquals(82.0, datasource.getBefore(3000L).getWeight(), 0);

        // update answers with the number of changed rows, here 1; the entry then becomes the
        // earliest, dated 500.
        assertEquals(1, (int) datasource.update(second.getId(), 70.0, "new", "500", "kg"));
        Weight updated = datasource.get(second.getId());
        assertEquals(70.0, updated.getWeight(), 0);
        assertEquals("new", updated.getNote());
        assertEquals(500L, (long) updated.getDate());
        assertEquals("kg", updated.getWeight_unit());
        // No entry is dated before 500, so reading the empty cursor throws
        // CursorIndexOutOfBoundsException instead of returning null.
        try {
            datasource.getBefore(500L);
            throw new AssertionError("nothing stands before the first entry");
        } catch (CursorIndexOutOfBoundsException expected) {
        }

        datasource.delete(first.getId());
        assertEquals(2, datasource.getWeightCount());
        // deleteAll answers how many rows it removed: the two left after deleting first.
        assertEquals(2, datasource.deleteAll());
        assertEquals(0, datasource.getAllWeights(true).size());
    }

    @Test
    public void unitsConvertAndHeightsAddUp() {
        Weight weight = new Weight();
        weight.setWeight(100.0);
        weight.setWeight_unit("kg");
        // 100 kg times about 2.20462 lb per kg gives 220.462 lb.
        assertEquals(220.462, weight.getWeight("lb"), 0.001);
        assertEquals(100.0, weight.getWeight("kg"), 0);
        // BMI is kilograms over the height in metres squared: 100 / (2.0 * 2.0) = 25; a zero
        // height gives 0 rather than a division by zero.
        assertEquals(25.0, weight.getBmi(200.0), 0.0001);
        assertEquals(0.0, weight.getBmi(0.0), 0);
        weight.setWeight_unit("lb");
        assertEquals(45.359, weight.getWeight("kg"), 0.001);
        // A weight in lb is converted to kg first, so the BMI is 45.359 / 4.
        assertEquals(45.359 / 4, weight.getBmi(200.0), 0.001);

        // Without a stored size, and also with an empty one, the height is 0.
        assertEquals(0.0, App.getHeightCm(app), 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("size", "").commit();
        assertEquals(0.0, App.getHeightCm(app), 0);
        // In ft/in mode an empty field counts as zero: 6 ft * 30.48 = 182.88 cm, and 10 in * 2.54
        // = 25.4 cm.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("size_unit", "ft/in")
                .putString("size_ft", "6").putString("size_in", "").commit();
        assertEquals(182.88, App.getHeightCm(app), 0.001);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("size_ft", "").putString("size_in", "10").commit();
        assertEquals(25.4, App.getHeightCm(app), 0.001);
    }
}
