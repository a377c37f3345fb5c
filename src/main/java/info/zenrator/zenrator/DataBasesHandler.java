/*
 * Wraps two SQLite files in the app's files directory: a read-only remote.db with places (table
 * object) and tasks, and a writable local.db with photo facts and reports. local.db attaches
 * remote.db as "remote" so that one query can join across both files. Static and instance readers
 * turn cursor rows into Task, Place, Fact and Report objects, and weak caches hold places and
 * facts by id. Both handles open lazily and reopen when closed. The constructor migrates local.db
 * from the version stored in the "db" preferences before it records the current one.
 */
package info.zenrator.zenrator;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import info.zenrator.zenrator.data.Fact;
import info.zenrator.zenrator.data.Place;
import info.zenrator.zenrator.data.Report;
import info.zenrator.zenrator.data.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.WeakHashMap;

public class DataBasesHandler {
    private static final String TAG = "DBHelper";
    /* Database versions */

    public static final int remote_version = 2;
    /**
     * Schema version of local.db. The constructor compares it with the stored value to decide
     * which ALTER steps update runs.
     */
    public static final int version = 3;

    /* Database handlers*/
    protected SQLiteDatabase remote;
    /**
     * Writable handle, opened or created by getLocalStorage, with remote.db attached to it.
     */
    protected SQLiteDatabase local;

    /* Global application object */
    protected App app;

    /**
     * Set to false by invalidateRemote and back to true by closeRemote; this class only exposes it
     * through isValid.
     */
    protected boolean is_valid = true;
    /* Cache Objects for places and images */
    protected static WeakHashMap<Long, Place> place_cache = new WeakHashMap<>();
    /**
     * Weak maps can lose an entry once nothing else holds its Long key, so a lookup may miss and
     * the caller then falls back to a query.
     */
    protected static WeakHashMap<Long, Fact> fact_cache = new WeakHashMap<>();
    /* List of place parameters will be applied to data trasfer objects */
    private String[] place_columns = new String[]{"oid as _id", "name", "address", "lat", "lng", "org_id", "database"};
    /**
     * Unlike the place list, oid is not aliased, so readTask falls back from "_id" to "oid".
     */
    private String[] task_columns = new String[]{"oid", "name", "database", "description", "date_start", "date_end", "org_id", "task_id", "lft", "rgt", "lvl", "root"};

    public DataBasesHandler(App app) {
        this.app = app;
        SharedPreferences pref = app.getSharedPreferences("db", Context.MODE_PRIVATE);
        int v = pref.getInt("version", -1);
        // A stored -1 means no earlier run recorded a version, so a fresh install skips migration;
        // for example, a stored 1 runs the steps for versions 2 and 3.
        if (v < version && v != -1) update(v);
        // Written even when update returned early, so a failed step is not retried on the next
        // start.
        pref.edit().putInt("version", version).apply();
    }

    public void invalidateRemote() {
        is_valid = false;
    }

    public boolean isValid() {
        return is_valid;
    }

    public static Task readTask(Cursor cursor) {
        Task task = new Task();
        // Accepts both shapes of task row: aliased queries give "_id", and task_columns gives
        // "oid".
        int idx = cursor.getColumnIndex("_id");
        if (idx == -1) idx = cursor.getColumnIndex("oid");
        task.id = cursor.getLong(idx);
        task.database = cursor.getLong(cursor.getColumnIndex("database"));
        task.name = cursor.getString(cursor.getColumnIndex("name"));
        task.description = cursor.getString(cursor.getColumnIndex("description"));
        // The start and end columns are read as epoch milliseconds.
        task.start = new Date(cursor.getLong(cursor.getColumnIndex("date_start")));
        task.end = new Date(cursor.getLong(cursor.getColumnIndex("date_end")));
        task.org_id = cursor.getLong(cursor.getColumnIndex("org_id"));
        task.task_id = cursor.getLong(cursor.getColumnIndex("task_id"));
        task.lft = cursor.getLong(cursor.getColumnIndex("lft"));
        task.rgt = cursor.getLong(cursor.getColumnIndex("rgt"));
        task.lvl = cursor.getLong(cursor.getColumnIndex("lvl"));
        task.root = cursor.getLong(cursor.getColumnIndex("root"));
        return task;
    }

    public static Place readPlace(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        // A cache hit returns the stored instance without reading the rest of the row, so columns
        // that changed since caching are not picked up.
        Place place = place_cache.get(id);
        if (place != null) return place;
        place = new Place();
        place.id = id;
        place.name = cursor.getString(cursor.getColumnIndex("name"));
        place.loc = new Location("");
        place.loc.setLongitude(cursor.getDouble(cursor.getColumnIndex("lng")));
        place.loc.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
        place.org_id = cursor.getLong(cursor.getColumnIndex("org_id"));
        place.database = cursor.getLong(cursor.getColumnIndex("database"));
        int index = cursor.getColumnIndex("address");
        // The address column is optional in the row; when it is absent, an empty string is stored
        // instead of null.
        if (index != -1) {
            place.address = cursor.getString(index);
        } else {
            place.address = "";
        }
        place_cache.put(place.id, place);
        return place;
    }

    public Fact readFact(Cursor cursor) {
        return readFact(cursor, "");
    }

    /**
     * The prefix selects aliased columns in joined rows; for example, "f" reads f_id, fhash, flat
     * and so on from the report queries.
     */
    public Fact readFact(Cursor cursor, String prefix) {
        long id = cursor.getLong(cursor.getColumnIndex(prefix + "_id"));
        Fact fact = fact_cache.get(id);
        // Unlike readPlace, a cached instance is reused but every field is overwritten from the
        // row, and the result is not put back into the cache.
        if (fact == null) fact = new Fact();
        fact.id = id;
        fact.hash = cursor.getString(cursor.getColumnIndex(prefix + "hash"));
        fact.location = new Location("");
        fact.location.setLongitude(cursor.getDouble(cursor.getColumnIndex(prefix + "lng")));
        fact.location.setLatitude(cursor.getDouble(cursor.getColumnIndex(prefix + "lat")));
        fact.location.setAccuracy(cursor.getFloat(cursor.getColumnIndex(prefix + "acu")));
        fact.created = cursor.getLong(cursor.getColumnIndex(prefix + "created"));
        // Builds the file path under filesDir/photos only when the row has a name.
        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(prefix + "name")))) {
            fact.file = new File(new File(app.getFilesDir(), "photos").getPath(),
                    cursor.getString(cursor.getColumnIndex(prefix + "name")));
        }

        fact.status = cursor.getInt(cursor.getColumnIndex(prefix + "status"));
        return fact;
    }

    public Report readReport(Cursor cursor) {
        return readReport(cursor, "");
    }

    public Report readReport(Cursor cursor, String prefix) {
        Report report = new Report();
        report.id = cursor.getLong(cursor.getColumnIndex(prefix + "_id"));
        report.object = cursor.getLong(cursor.getColumnIndex(prefix + "place_id"));
        report.task = cursor.getLong(cursor.getColumnIndex(prefix + "task_id"));
        report.status = cursor.getInt(cursor.getColumnIndex(prefix + "status"));
        report.created = cursor.getLong(cursor.getColumnIndex(prefix + "created"));
        // Always reads the single attached fact with the "f" prefix, whatever prefix is passed,
        // matching the f_id/fname aliases in getReport and getReportsToUpload.
        report.facts = new Fact[]{readFact(cursor, "f")};
        report.org = cursor.getLong(cursor.getColumnIndex(prefix + "org_id"));
        return report;
    }


    private void update(int v) {
        Log.d(TAG, "update to version :" + v);
        // v is the previously stored version, and each block brings the schema past one version.
        // If the first ALTER fails, the later steps are skipped.
        if (v < 1) try {
            getLocalStorage().execSQL("ALTER TABLE photo ADD COLUMN report_id INTEGER");
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            return;
        }
        if (v < 2) {
            getLocalStorage().execSQL("ALTER TABLE photo ADD COLUMN lat REAL");
            getLocalStorage().execSQL("ALTER TABLE photo ADD COLUMN lng REAL");
            getLocalStorage().execSQL("ALTER TABLE photo ADD COLUMN acu REAL");

        }
        if (v < 3) {
            getLocalStorage().execSQL("ALTER TABLE report ADD COLUMN org_id INTEGER");
        }
    }

    public boolean hasRemote() {
        // Requires both the file and a stored remote_version equal to remote_version; a missing
        // preference reads as 0 and fails the check.
        return ((new File(app.getFilesDir() + "/remote.db")).exists() && app.getSharedPreferences("db", Context.MODE_PRIVATE).getInt("remote_version", 0) == remote_version);
    }

    /**
     * Get object task object
     */
    public Task getTask(long id) {
        // "@id" is an SQLite named parameter and is bound by position to the single argument.
        Cursor cursor = getRemoteStorage().query("task",
                task_columns,
                "oid=@id",
                new String[]{"" + id},
                null, null, null);
        Task task = null;
        // Returns null when there is no match or more than one.
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            task = readTask(cursor);
        }
        cursor.close();
        return task;
    }

    /**
     * Get actual places for report
     */
    public ArrayList<Place> getReportTargets(long id) {
        Log.d(TAG, "getReportTargets: " + id);
        // The id is passed to getPlaces, so it selects places by their database column, not by a
        // report row.
        Cursor cursor = getPlaces(id);
        ArrayList<Place> result = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                result.add(readPlace(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        Log.d(TAG, "getReportTargets: result - " + result.size() + " items");
        return result;
    }

    /**
     * Get place object
     */
    public Place getPlace(long id) {
        // Checks the weak cache before opening remote.db. A hit skips the query entirely.
        if (place_cache.get(id) != null) {
            return place_cache.get(id);
        }
        Cursor cursor = getRemoteStorage().query("object",
                place_columns,
                "oid = @id",
                new String[]{"" + id},
                null, null, null);
        // Zero rows or several rows both give null.
        if (cursor.getCount() != 1) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Place place = readPlace(cursor);
        cursor.close();
        return place;
    }

    /**
     * Get fact object
     */
    public Fact getFact(long id) {
        if (fact_cache.get(id) != null) {
            return fact_cache.get(id);
        }
        // Reads from the local photo table and aliases oid to _id, so readFact with no prefix
        // finds it.
        Cursor cursor = getLocalStorage().query("photo",
                new String[]{"oid as _id", "name", "hash", "lat", "lng", "acu", "status", "created"},
                "oid = @id",
                new String[]{"" + id},
                null, null, null);
        if (cursor.getCount() != 1) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Fact fact = readFact(cursor);
        cursor.close();
        return fact;
    }

    /**
     * Get report object
     */
    public Report getReport(long id) {
        // The inner join means a report with no photo rows yields nothing. If a report has several
        // photos, the count is above one and null is returned.
        Cursor cursor = getLocalStorage().query(
                "report r INNER JOIN photo p ON p.report_id = r.oid",
                new String[]{"r.oid as _id", "r.place_id", "r.task_id", "r.status", "r.created", "r.org_id",
                        "p.oid as f_id", "p.name fname", "p.hash fhash", "p.lat flat", "p.lng flng", "p.acu facu", "p.status fstatus", "p.created fcreated"},
                "r.oid = @id", new String[]{"" + id}, null, null, null);

        Report report = null;
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            report = readReport(cursor);
        }
        cursor.close();
        return report;
    }

    /**
     * find task id by place id
     */
    public long findTaskByPlaceId(long id) {
        // Links a place to tasks that share its database and org_id.
        Cursor cursor = getRemoteStorage().query(
                "object as o inner join task as t on t.database = o.database and t.org_id = o.org_id",
                new String[]{"t.oid as id"},
                "o.oid = @oid",
                new String[]{"" + id},
                null, null, null);
        // Returns -1 when no task matches, and also when more than one does.
        if (cursor.getCount() != 1) {
            cursor.close();
            return -1;
        }
        cursor.moveToFirst();
        long l = cursor.getLong(cursor.getColumnIndex("id"));
        cursor.close();
        return l;

    }

    /**
     * Get places of specified dataset
     */
    public Cursor getPlaces(long id) {
        return getRemoteStorage().query("object",
                place_columns,
                "database = @id",
                new String[]{"" + id},
                null, null, null);
    }

    /**
     * Get all places
     */
    public Cursor getAllPlaces() {
        return getRemoteStorage().query("object",
                place_columns,
                null, null, null, null, null);
    }

    /**
     * Get places sorted by distance to location
     */
    public Cursor getNearestPlaces(Location loc) {
        // Orders by squared distance in degrees. From lat 1, lng 2, a place at 1.3, 2.4 scores
        // 0.09 + 0.16 = 0.25.
        return getRemoteStorage().query("object",
                place_columns
                , null,
                new String[]{"" + loc.getLatitude(), "" + loc.getLongitude()},
                null, null,
                "((@lat-lat)*(@lat-lat)) + ((@lng - lng)*(@lng - lng)) ASC");
    }

    public Cursor getSearchPlaces(String query) {
        return getRemoteStorage().query("object", place_columns, "name like @query OR address like @query", new String[]{"%" + query + "%"}, null, null, "name ASC");
    }

    public Cursor getSearchPlaces(String query, Location loc) {
        // SQLite gives both uses of @query one index, so the three arguments bind to @query, @lat
        // and @lng in that order.
        return getRemoteStorage().query("object", place_columns,
                "name like @query OR address like @query",
                new String[]{"%" + query + "%", "" + loc.getLatitude(), "" + loc.getLongitude()},
                null, null, "((@lat-lat)*(@lat-lat)) + ((@lng - lng)*(@lng - lng)) ASC");
    }

    /**
     * get all facts together with the places of their reports
     */
    public Cursor getFactsList() {
        // Left joins keep photos with no report or no matching place; place, code and address are
        // then null. "remote.object" depends on the ATTACH in getLocalStorage.
        return getLocalStorage().query(
                "photo as p left join report as r on r.oid = p.report_id left join remote.object as o on o.object_id = r.place_id AND o.org_id = r.org_id",
                new String[]{"p.oid as _id", "p.name as name", "p.hash as hash", "p.lat as lat", "p.lng as lng",
                        "p.acu as acu", "p.status as status", "p.created as created", "o.name as place", "o.oid as code", "o.address as address"},
                null, null, null, null, "p.created DESC, p.status < 3"
        );
    }

    /**
     * get remote object id from local id
     */
    public long getPlaceRemoteId(long id) {
        // Maps the local oid to the object_id column, which is the key getFactsList matches
        // against report place_id.
        Cursor cursor = getRemoteStorage().query("object", new String[]{"object_id"}, "oid = @id", new String[]{"" + id}, null, null, null
        );
        cursor.moveToFirst();
        long remoteId = cursor.getLong(0);
        cursor.close();
        return remoteId;
    }

    /**
     * Get all facts ready to upload
     */
    public Cursor getFactsToUpload() {
        // Selects photo rows whose status is exactly 2.
        return getLocalStorage().query("photo", new String[]{"oid as _id", "name", "hash", "lat", "lng", "acu", "status", "created"}, "status = 2", null, null, null, null);
    }

    /**
     * Get all reports ready to upload
     */
    public Cursor getReportsToUpload() {
        // Same join and aliases as getReport, restricted to reports with status 0, giving one row
        // per photo.
        return getLocalStorage().query(
                "report r INNER JOIN photo p ON p.report_id = r.oid",
                new String[]{"r.oid as _id", "r.place_id", "r.task_id", "r.status", "r.created", "r.org_id",
                        "p.oid as f_id", "p.name fname", "p.hash fhash", "p.lat flat", "p.lng flng", "p.acu facu", "p.status fstatus", "p.created fcreated"},
                "r.status = 0", null, null, null, null);
    }

    /* Close remote database connection */
    public void closeRemote() {
        if (remote != null) {
            remote.close();
        }
        remote = null;
        // Cached places belong to the old remote file, so they are dropped together with the
        // handle. Clearing invalidation here means a reopen counts as valid.
        place_cache.clear();
        is_valid = true;
    }

    /**
     * Get database handler for remote database
     */
    protected SQLiteDatabase getRemoteStorage() {
        if (remote == null || !remote.isOpen()) {
            // Opened read-only; every write in this class goes to local.db.
            remote = SQLiteDatabase.openDatabase(app.getFilesDir() + "/remote.db",
                    null,
                    SQLiteDatabase.OPEN_READONLY);
        }
        return remote;
    }

    /**
     * Get database handler for local database
     */
    protected SQLiteDatabase getLocalStorage() {
        if (local == null || !local.isOpen()) {
            // A missing file is created directly with the newest schema (report_id, lat, lng, acu
            // and org_id included), which is why update only alters existing files.
            if (!(new File(app.getFilesDir() + "/local.db")).exists()) {
                local = SQLiteDatabase.openOrCreateDatabase(app.getFilesDir() + "/local.db", null);
                Log.d(TAG, "getLocalStorage: new local storage");
                local.execSQL("CREATE TABLE photo(oid INTEGER PRIMARY KEY, name TEXT, hash TEXT, status INTEGER, lat REAL, lng REAL, acu REAL, created DATETIME, report_id INTEGER);");
                local.execSQL("CREATE TABLE report(oid INTEGER PRIMARY KEY, place_id INTEGER, task_id INTEGER, status INTEGER, created DATETIME, org_id INTEGER);");
            } else {
                local = SQLiteDatabase.openDatabase(app.getFilesDir() + "/local.db",
                        null,
                        SQLiteDatabase.OPEN_READWRITE);
            }
            // Runs on every reopen, since an attachment lasts only as long as the connection.
            local.execSQL("ATTACH '" + app.getFilesDir() + "/remote.db' as remote");
        }

        return local;
    }

    public void destroyAll() {
        // Each handle is closed before its file is deleted. The fields keep the closed handles,
        // which the getters reopen because isOpen is false.
        if (local != null && local.isOpen()) local.close();
        (new File(app.getFilesDir() + "/local.db")).delete();

        if (remote != null && remote.isOpen()) remote.close();
        (new File(app.getFilesDir() + "/remote.db")).delete();
    }

    public int getUnsyncPhotoCount() {
        Cursor mCount = getLocalStorage().rawQuery("select count(*) from photo where status=0", null);
        mCount.moveToFirst();
        int count = mCount.getInt(0);
        mCount.close();
        return count;
    }

    public int getUnsyncReportCount() {
        // Counts reports with status 0 or 1, while the photo count only takes status 0.
        Cursor mCount = getLocalStorage().rawQuery("select count(*) from report where status<2", null);
        mCount.moveToFirst();
        int count = mCount.getInt(0);
        mCount.close();
        return count;
    }

    /*Close database connection*/
    public void close() {
        if (remote != null && remote.isOpen()) remote.close();
        if (local != null && local.isOpen()) local.close();
        remote = null;
        local = null;
    }

    /* Begin transaction */
    public void beginTransaction() {
        getLocalStorage().beginTransaction();
    }

    /* Commit transaction */
    public void commit() {
        // Marks the transaction successful before ending it, so its changes are kept; rollback
        // ends it without the mark, which discards them.
        getLocalStorage().setTransactionSuccessful();
        getLocalStorage().endTransaction();
    }

    /* Rollback transaction */
    public void rollback() {
        getLocalStorage().endTransaction();
    }

    /**
     * data.file must be set, since only its file name is stored; readFact later rebuilds the path
     * under filesDir/photos.
     */
    public long insertFact(Fact data) {
        ContentValues values = new ContentValues();
        values.put("name", data.file.getName());
        values.put("hash", data.hash);
        values.put("status", data.status);
        values.put("created", data.created);
        values.put("lat", data.location.getLatitude());
        values.put("lng", data.location.getLongitude());
        values.put("acu", data.location.getAccuracy());
        data.id = getLocalStorage().insert("photo", null, values);
        // The new row id becomes the object's id, and the object is cached under it so getFact can
        // return it without a query.
        fact_cache.put(data.id, data);
        return data.id;
    }

    public void removeFact(long id) {
        getLocalStorage().delete("photo", "oid = @id", new String[]{"" + id});
    }

    public long insertReport(Report report) {
        ContentValues values = new ContentValues();
        values.put("task_id", report.task);
        values.put("place_id", report.object);
        values.put("status", report.status);
        values.put("created", report.created);
        values.put("org_id", report.org);
        report.id = getLocalStorage().insert("report", null, values);


        // Builds one placeholder per fact. For facts 5, 7 and 9 this gives "oid IN (?, ?, ?)" with
        // {"5", "7", "9"}, and those photo rows get the new report_id.
        StringBuilder sb = new StringBuilder("oid IN (");
        String val[] = new String[report.facts.length];
        int i = 0;
        Boolean first = true;
        for (Fact fact : report.facts) {
            if (!first) sb.append(", ");
            first = false;
            sb.append("?");
            // The report's id must come from the insert above before the photos are linked to it.
            val[i++] = String.format("%d", fact.id);
        }
        sb.append(")");

        values = new ContentValues();
        values.put("report_id", report.id);
        getLocalStorage().update("photo", values, sb.toString(), val);
        return report.id;
    }

    public void updateStatus(Report report) {
        ContentValues values = new ContentValues();
        Log.d(TAG, "updateStatus: for report: " + report.id + " to: " + report.status);
        values.put("status", report.status);
        getLocalStorage().update("report", values, "oid = ?", new String[]{"" + report.id});
    }

    public void update(Fact fact) {
        ContentValues values = new ContentValues();
        values.put("status", fact.status);
        // Status is always written; the hash is written only at STATUS_HASHED and the creation
        // time only at STATUS_REGISTERED.
        if (fact.status == Fact.STATUS_HASHED)
            values.put("hash", fact.hash);
        if (fact.status == Fact.STATUS_REGISTERED)
            values.put("created", fact.created);
        getLocalStorage().update("photo", values, "oid = ?", new String[]{"" + fact.id});
    }


    public String getPlaceImage(long id) {
        // Returns the file name of the newest photo from any report on this place; limit "1" keeps
        // only that row, and null means there is none.
        Cursor cursor = getLocalStorage().query(
                "photo as p inner join report as r on r.oid = p.report_id",
                new String[]{"p.name as name"},
                "r.place_id = @oid",
                new String[]{"" + id}, null, null, "p.created DESC", "1");

        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            String name = cursor.getString(cursor.getColumnIndex("name"));
            cursor.close();
            return name;
        }
        cursor.close();
        return null;
    }

    public void debug() {
        debugTable("photo", getLocalStorage());
        debugTable("report", getLocalStorage());
    }

    public void debugTable(String table, SQLiteDatabase db) {
        Log.d(TAG, "debug: " + table);
        Cursor c = db.query(table, null, null, null, null, null, null);
        // The header is logged even for an empty table; rows are logged only when the first move
        // succeeds.
        boolean hasRows = c.moveToFirst();

        StringBuilder s = new StringBuilder();
        int i;
        for (i = 0; i < c.getColumnCount(); i++) {
            s.append("   ");
            s.append(c.getColumnName(i));
        }
        Log.d(TAG, "debug: " + s.toString());
        if (hasRows) {
            do {
                StringBuilder sb = new StringBuilder();
                for (i = 0; i < c.getColumnCount(); i++) {
                    sb.append("   ");
                    // getString renders every column as text, so a null value appears as "null".
                    sb.append(c.getString(i));
                }
                Log.d(TAG, "debug: " + sb.toString());
            } while (c.moveToNext());
        }
        c.close();
    }

    public ArrayList<Task> getObjectTasks(long org_id, long database) {
        // Collects every task with this org and database, in the order the query returns them; the
        // list is empty when none match.
        Cursor c = getRemoteStorage().query("task", task_columns, "org_id = @org_id AND database = @database", new String[]{"" + org_id, "" + database}, null, null, null);
        ArrayList<Task> result = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                result.add(readTask(c));
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }
}
