/*
 * Stores new reports locally and sends pending facts and reports to the server. createReport saves
 * a report with status NEW. registerReport syncs one entity and retries after 15 seconds when the
 * sync fails. upload_all first uploads every pending fact's photo in one EntitySyncTask, then
 * posts all pending reports as one JSON array and marks them registered only on a 201. Progress,
 * per-fact updates and completion reach the caller through UploadProgress.
 */
package info.zenrator.zenrator.Controller;

import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import info.zenrator.zenrator.Activity.NewReportActivity;
import info.zenrator.zenrator.App;
import info.zenrator.zenrator.HttpClient;
import info.zenrator.zenrator.Task.EntitySyncTask;
import info.zenrator.zenrator.Task.StoreFactTask;
import info.zenrator.zenrator.data.Fact;
import info.zenrator.zenrator.data.Place;
import info.zenrator.zenrator.data.Report;
import info.zenrator.zenrator.data.SyncEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;

public class ReportController extends Controller {

    /**
     * Status values for FactHandler.status; the shown code tests only STATUS_INIT.
     */
    public static final int STATUS_INIT = 0;
    public static final int STATUS_IN_REG = 1;
    public static final int STATUS_ERROR = 2;
    private static final String TAG = "ReportController";
    /**
     * Fact handlers waiting for a location; locationUpdated starts their store tasks.
     */
    private ArrayList<FactHandler> mFact;
    private NewReportActivity aReport;

    public ReportController(App mApp) {
        super(mApp);
        mFact = new ArrayList<>();
    }

    public void attach(NewReportActivity activity) {
        aReport = activity;
    }

    /**
     * place may be null, which leaves report.object unset. created is epoch milliseconds. The
     * report is inserted before it is returned.
     */
    public Report createReport(Place place, Fact[] facts, long task_id) {
        Report report = new Report();
        report.facts = facts;
        if (place != null)
            report.object = place.id;
        report.task = task_id;
        report.created = new Date().getTime();
        report.status = Report.STATUS_NEW;
        app.getDataBase().insertReport(report);
        return report;
    }

    public void registerReport(SyncEntity se) {
        EntitySyncTask task = new EntitySyncTask() {

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // A false result means the sync failed. A new call builds a fresh task, because an
                // AsyncTask instance can be executed only once.
                if (!aBoolean) {
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            registerReport(se);
                        }
                    }, 15000);
                }
            }

            @Override
            public void onUpload(SyncEntity se) {
                super.onUpload(se);
                Report report = (Report) se.data;
                // Registered marks the report as sent so it is saved and kept apart from unsent
                // ones.
                report.status = Report.STATUS_REGISTERED;
                app.getDataBase().updateStatus(report);
            }
        };
        // The task sends through the shared app client, which must be set before execute.
        task.client = app.client;
        task.execute(se);
    }

    private void uploadPhoto(FactHandler f) {

    }

    public void locationUpdated(Location location) {
        for (FactHandler f : mFact) {
            // Only handlers still in STATUS_INIT that have no location are started. Setting the
            // location first means a later update skips this fact, so its task is not executed
            // twice.
            if (f.status == STATUS_INIT && f.fact.location == null) {
                f.fact.location = location;
                f.task.execute(f.fact);
            }
        }
    }

    /**
     * Pending facts and reports are read on the calling thread. Photos upload in the task, and the
     * reports are posted from onPostExecute once all photos are done.
     */
    public void upload_all(UploadProgress callback) {
        ArrayList<SyncEntity> uploads = new ArrayList<>();
        final ArrayList<Report> reports = new ArrayList<>();
        EntitySyncTask task = new EntitySyncTask() {

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // The second progress value is passed on plus one, so 4 is reported as 5.
                callback.onProgress(values[0], values[1] + 1);
            }

            @Override
            protected void onPostExecute(final Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                final Handler handler = new Handler(Looper.getMainLooper());
                JSONArray json = new JSONArray();
                for (Report r : reports) {
                    json.put(SyncEntity.report.serialize(r));
                }
                HttpClient client = app.client;
                client.getClient().newCall(
                        new Request.Builder()
                                .url(client.url("my/sync/report"))
                                .post(RequestBody.create(HttpClient.JSON, json.toString()))
                                .build()
                ).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // The reports stay pending and are sent again by the next sync.
                        handler.post(() -> callback.onDone());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only a 201 marks the reports as sent, all in one transaction, so the
                        // batch is marked sent together; after any other answer they stay pending.
                        if (response.code() == 201) {
                            app.getDataBase().beginTransaction();
                            for (Report r : reports) {
                                // Each report is locked while its status changes and is written.
                                synchronized (r) {
                                    r.status = Report.STATUS_REGISTERED;
                                    app.getDataBase().updateStatus(r);
                                }
                                Log.d(TAG, "onResponse: update r.id = " + r.id);
                            }
                            app.getDataBase().commit();
                        }
                        // Closes the response on every status code.
                        response.close();
                        new Handler(Looper.getMainLooper()).post(() -> callback.onDone());
                    }
                });
            }

            @Override
            public void onUpload(SyncEntity se) {
                super.onUpload(se);
                Fact f = (Fact) se.data;
                // Marks the fact's photo as uploaded in the local database.
                f.status = Fact.STATUS_UPLOADED;
                app.getDataBase().update(f);
                callback.onFactUpdate(f);
            }
        };

        task.client = app.client;

        // Each pending fact becomes a SyncEntity that uses the fact serializer and the photo
        // request builder.
        Cursor cursor = app.getDataBase().getFactsToUpload();
        if (cursor.moveToFirst()) {
            do {
                Fact f = app.getDataBase().readFact(cursor);
                SyncEntity se = new SyncEntity();
                se.data = f;
                se.serializer = SyncEntity.fact;
                se.requestBuilder = SyncEntity.photo;
                uploads.add(se);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Reports are not task entities; they are collected here and sent as a batch in
        // onPostExecute.
        cursor = app.getDataBase().getReportsToUpload();
        if (cursor.moveToFirst()) {
            do {
                Report report = app.getDataBase().readReport(cursor);
                reports.add(report);
                Log.d(TAG, "upload_all: stuts: " + report.status + " json:  " + SyncEntity.report.serialize(report).toString());
            } while (cursor.moveToNext());
        }
        cursor.close();


        // With nothing pending, onDone is called at once on the calling thread and no task starts.
        if (reports.size() == 0 && uploads.size() == 0) {
            callback.onDone();
        } else {
            // Runs even when only reports are pending, with no entities, so that onPostExecute
            // still posts the reports.
            task.execute(uploads.toArray(new SyncEntity[uploads.size()]));
        }
    }


    /**
     * Callbacks for upload_all. onDone comes on the main thread once the report post ends, or at
     * once when nothing is pending.
     */
    public interface UploadProgress {
        public void onDone();

        public void onProgress(int count, int total);

        public void onFactUpdate(Fact f);
    }

    /**
     * Pairs a fact with the task that stores it, plus a status that locationUpdated checks.
     */
    class FactHandler {

        public Fact fact;
        public StoreFactTask task;
        public int reg_counter = 0;
        public int status = STATUS_INIT;
    }
}
