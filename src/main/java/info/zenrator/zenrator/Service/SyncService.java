/*
 * Each start request becomes a job on a single worker thread. The worker blocks until that job's
 * asynchronous step finishes, so a later job cannot begin before the earlier one is done. Hashing
 * and photo upload write the fact's status to the database as they go. The full upload is driven
 * by ReportController on the main thread, while the worker stays parked on a latch until it
 * reports done. Every event reaches the bus through the main-thread handler.
 */
package info.zenrator.zenrator.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import info.zenrator.zenrator.App;
import info.zenrator.zenrator.Controller.ReportController;
import info.zenrator.zenrator.Task.EntitySyncTask;
import info.zenrator.zenrator.Task.HashFileTask;
import info.zenrator.zenrator.data.Fact;
import info.zenrator.zenrator.data.SyncEntity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the sync work that the screens ask for by the "action" extra, on the fact or report given
 * by "id", one job at a time in arrival order, and posts progress and results to app.eventBus on
 * the main thread. 189 hashes a new photo, 683 uploads it, 786 registers a report, 771 uploads
 * everything pending.
 */
public class SyncService extends Service {
    private static final String TAG = "SyncService";
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private App app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (App) getApplication();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing action reads as 0 and matches no branch, so the job does nothing; a missing id
        // reads as -1.
        int action = intent.getIntExtra("action", 0);
        long id = intent.getLongExtra("id", -1);
        // Any exception from a job is logged together with its action and goes no further.
        worker.execute(() -> {
            try {
                run(action, id);
            } catch (Exception e) {
                Log.e(TAG, "action " + action + " failed", e);
            }
        });
        // If the system kills the service, it is not recreated just to run again; only start
        // requests that are still pending bring it back.
        return START_NOT_STICKY;
    }

    private void run(int action, long id) throws Exception {
        ReportController reports = app.getController(ReportController.class);
        if (action == 189) {
            Fact fact = app.getDataBase().getFact(id);
            // get() holds the worker until the hash is ready; a null result marks the photo
            // drafted instead.
            fact.hash = new HashFileTask().execute(fact.file.getPath()).get();
            if (fact.hash == null) {
                fact.status = Fact.STATUS_DRAFTED;
            } else {
                fact.status = Fact.STATUS_HASHED;
                // The fact is stored once as hashed and then again as registered, so its row
                // passes through both states.
                app.getDataBase().update(fact);
                fact.status = Fact.STATUS_REGISTERED;
            }
            app.getDataBase().update(fact);
        } else if (action == 683) {
            SyncEntity se = new SyncEntity();
            se.data = app.getDataBase().getFact(id);
            se.requestBuilder = SyncEntity.photo;
            EntitySyncTask task = new EntitySyncTask() {
                @Override
                public void onUpload(SyncEntity se) {
                    Fact f = (Fact) se.data;
                    f.status = Fact.STATUS_UPLOADED;
                    app.getDataBase().update(f);
                    post(new Event.SuccessTask(new Task.UploadTask(f)));
                }
            };
            // The client, which carries the session cookies, is set before execute. get() keeps
            // the next job waiting until this task has finished.
            task.client = app.client;
            task.execute(se).get();
        } else if (action == 786) {
            SyncEntity se = new SyncEntity();
            se.data = app.getDataBase().getReport(id);
            se.serializer = SyncEntity.report;
            reports.registerReport(se);
        } else if (action == 771) {
            // upload_all is started on the main thread, and the worker waits on this latch until
            // onDone counts it down, so no other job runs during a full upload.
            CountDownLatch done = new CountDownLatch(1);
            main.post(() -> reports.upload_all(new ReportController.UploadProgress() {
                @Override
                public void onDone() {
                    post(new Event.TotalProgress(0, 0));
                    done.countDown();
                }

                @Override
                public void onProgress(int count, int total) {
                    post(new Event.TotalProgress(count, total));
                }

                @Override
                public void onFactUpdate(Fact f) {
                    post(new Event.SuccessTask(new Task.UploadTask(f)));
                }
            }));
            done.await();
        }
    }

    /**
     * Subscribers always get events on the main thread, whichever thread posts them.
     */
    private void post(Object event) {
        main.post(() -> app.eventBus.post(event));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class Event {
        /**
         * Progress of a full upload as done out of total; the pair 0, 0 is sent when the upload
         * ends.
         */
        public static class TotalProgress {
            private final int done;
            private final int total;

            public TotalProgress(int done, int total) {
                this.done = done;
                this.total = total;
            }

            public int getDone() {
                return done;
            }

            public int getTotal() {
                return total;
            }
        }

        public static class SuccessTask {
            public final Task task;

            public SuccessTask(Task task) {
                this.task = task;
            }
        }
    }

    /**
     * A finished piece of sync work and what it worked on.
     */
    public abstract static class Task {
        /**
         * What the finished work acted on; for an UploadTask this is the uploaded fact.
         */
        public abstract Object getTarget();

        public static class UploadTask extends Task {
            private final Fact fact;

            public UploadTask(Fact fact) {
                this.fact = fact;
            }

            @Override
            public Object getTarget() {
                return fact;
            }
        }
    }
}
