/*
 * Robolectric tests of taking a photo for a place and reporting it, run against the stub system
 * domain, which records each upload as a string in server.uploads. Helpers open the report screen
 * from the nearest place, play back the camera result and read a photo's status straight from its
 * row. The tests follow the photo through hashing, sending or storing, place choice, recreation,
 * cancellation and leaving. They also cover the photo list and the full sync, with its progress
 * events, a refused session and a server that is down.
 */
package info.zenrator.zenrator.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import info.zenrator.stub.SystemDomain;
import info.zenrator.zenrator.App;
import info.zenrator.zenrator.R;
import info.zenrator.zenrator.Screens;
import info.zenrator.zenrator.Fragment.FactListFragment;
import info.zenrator.zenrator.Service.SyncService;
import info.zenrator.zenrator.View.AppBarLayout;
import info.zenrator.zenrator.data.Fact;
import info.zenrator.zenrator.data.Report;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * The stub server; tests read its uploads and change its sessions and its down flag.
     */
    private SystemDomain server;
    private App app;
    private NavigationActivity navigation;

    @Before
    public void setUp() throws Exception {
        server = SystemDomain.start();
        app = (App) RuntimeEnvironment.getApplication();
        // Camera and fine location are granted up front, so no permission request stops the report
        // screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        navigation = Screens.signIn();
    }

    /**
     * With a fix, opens the report screen from the FAB for the nearest place, the one with a
     * single task.
     */
    private NewReportActivity report() throws Exception {
        // With this location fix, row 0 of the list is the place nearest to it.
        Screens.fix(55.7600, 37.6180);
        RecyclerView list = (RecyclerView) navigation.findViewById(android.R.id.list);
        list.getChildAt(0).performClick();
        navigation.findViewById(R.id.fab).performClick();
        // The start may not happen on the click itself, so the test polls until a started activity
        // is queued.
        Screens.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return (NewReportActivity) Screens.follow();
    }

    /**
     * Plays the camera: writes a small JPEG where it was asked to, or is cancelled.
     */
    private void camera(NewReportActivity report, int result) throws Exception {
        // Taking the request off the queue lets receiveResult answer exactly this intent.
        Intent camera = shadowOf(report).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (result == Activity.RESULT_OK) {
            // The 64 by 48 JPEG goes into files/photos under the name the screen put in the output
            // URI, as a real camera would write it; a cancel writes nothing.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg",
                    new File(new File(app.getFilesDir(), "photos"), output.getLastPathSegment()));
        }
        shadowOf(report).receiveResult(camera, result, null);
        // Started services, such as the hashing job, run only when the test runs them.
        Screens.runServices();
    }

    /**
     * The photo's status and hash as its row has them, read into a new object: the app's fact
     * cache is weak, so the service may have worked on another object than the screen's, and
     * reading through the app would overwrite an object that the service is working on.
     */
    private Fact row(long id) {
        // Scans every row for the id; try-with-resources closes the cursor even on the early
        // return.
        try (Cursor cursor = app.getDataBase().getFactsList()) {
            while (cursor.moveToNext()) {
                if (cursor.getLong(cursor.getColumnIndex("_id")) == id) {
                    Fact fact = new Fact();
                    fact.status = cursor.getInt(cursor.getColumnIndex("status"));
                    fact.hash = cursor.getString(cursor.getColumnIndex("hash"));
                    return fact;
                }
            }
        }
        // Null when no row has this id.
        return null;
    }

    private int photos() {
        Cursor cursor = app.getDataBase().getFactsList();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void photoBecomesAHashedFactAndSendRegistersTheReportAndUploadsIt() throws Exception {
        NewReportActivity report = report();
        assertTrue(Screens.texts(report).contains("Сквер у театра\nТеатральная пл., 2\n"));
        camera(report, Activity.RESULT_OK);
        Fact fact = report.fact;
        // Hashing runs in the service, so the test polls until the row reaches registered.
        Screens.await(() -> row(fact.id).status == Fact.STATUS_REGISTERED);
        assertEquals(64, row(fact.id).hash.length());
        assertTrue(report.findViewById(R.id.button_send).isEnabled());

        report.findViewById(R.id.button_send).performClick();
        assertTrue(report.isFinishing());
        Screens.runServices();
        // Send both registers the report and uploads the photo, so the stub must log two uploads,
        // the report first and then the photo.
        Screens.await(() -> row(fact.id).status == Fact.STATUS_UPLOADED && server.uploads.size() == 2);
        // The stub logs a report as the word report and a space, followed by its JSON body.
        JSONObject sent = new JSONObject(server.uploads.get(0).substring("report ".length()));
        assertEquals(501, sent.getLong("object"));
        assertEquals(11, sent.getLong("task"));
        assertEquals(1, sent.getLong("org"));
        assertEquals(row(fact.id).hash, sent.getJSONArray("facts").getString(0));
        // A photo is logged as its hash and the file's size in bytes.
        assertEquals("photo " + row(fact.id).hash + " " + fact.file.length(), server.uploads.get(1));
        Screens.await(() -> app.getDataBase().getReport(1).status == Report.STATUS_REGISTERED);
    }

    @Test
    public void storeRegistersTheReportOnly() throws Exception {
        NewReportActivity report = report();
        camera(report, Activity.RESULT_OK);
        Screens.await(() -> row(report.fact.id).status == Fact.STATUS_REGISTERED);
        Fact fact = report.fact;

        // Store, unlike send, registers the report without uploading: there is one logged upload,
        // the photo stays registered and its file is kept.
        report.findViewById(R.id.button_store).performClick();
        Screens.runServices();
        Screens.await(() -> app.getDataBase().getReport(1).status == Report.STATUS_REGISTERED);
        assertEquals(1, server.uploads.size());
        assertTrue(server.uploads.get(0).startsWith("report "));
        assertEquals(Fact.STATUS_REGISTERED, row(fact.id).status);
        assertTrue(fact.file.exists());
    }

    @Test
    public void aChosenPlaceShowsOnTheReport() throws Exception {
        NewReportActivity report = report();
        camera(report, Activity.RESULT_OK);
        report.findViewById(R.id.buttonSelect).performClick();
        SelectPlaceActivity select = (SelectPlaceActivity) Screens.follow();
        select.findViewById(R.id.list).performClick();
        android.widget.ListView list = (android.widget.ListView) select.findViewById(R.id.list);
        // The fourth row is chosen with its own adapter id, as a real tap would pass it.
        list.performItemClick(list.getChildAt(3), 3, list.getAdapter().getItemId(3));
        // Choosing a place returns to the same report screen rather than a new one.
        assertEquals(report, Screens.follow());
        assertTrue(Screens.texts(report).contains("Площадь Революции\nпл. Революции, 1\n"));
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRecreatedIsTheOneKept() throws Exception {
        // The URI that the first screen asked the camera to write, taken before recreation.
        Uri asked = shadowOf(report()).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        NewReportActivity recreated = (NewReportActivity) Screens.recreate();
        camera(recreated, Activity.RESULT_OK);

        // The recreated screen keeps the file named in the first request, and that file holds what
        // the camera wrote.
        assertEquals(asked.getLastPathSegment(), recreated.fact.file.getName());
        assertTrue(recreated.fact.file.length() > 0);
    }

    @Test
    public void aPhotoRowWithoutANameHasNoFile() {
        // The private getLocalStorage is called by reflection to insert a raw photo row whose name
        // is empty.
        SQLiteDatabase local = ReflectionHelpers.callInstanceMethod(app.getDataBase(), "getLocalStorage");
        ContentValues row = new ContentValues();
        row.put("oid", 99);
        row.put("name", "");
        assertNull(app.getDataBase().getFact(local.insert("photo", null, row)).file);
    }

    @Test
    public void aCancelledCameraClosesTheScreen() throws Exception {
        NewReportActivity report = report();
        camera(report, Activity.RESULT_CANCELED);
        assertTrue(report.isFinishing());
        // A cancel leaves no fact behind on the screen.
        assertNull(report.fact);
    }

    @Test
    public void leavingWithoutAReportDeletesThePhoto() throws Exception {
        NewReportActivity report = report();
        camera(report, Activity.RESULT_OK);
        File photo = report.fact.file;
        assertEquals(1, photos());

        // Leaving by the up button without storing or sending must remove both the file and its
        // row.
        report.onSupportNavigateUp();
        Screens.follow();
        assertFalse(photo.exists());
        assertEquals(0, photos());
    }

    /**
     * A photo taken and stored for the nearest place, whose registration has not run yet.
     */
    private Fact storedPhotoOfAPendingReport() throws Exception {
        NewReportActivity report = report();
        camera(report, Activity.RESULT_OK);
        Fact fact = report.fact;
        Screens.await(() -> row(fact.id).status == Fact.STATUS_REGISTERED);
        report.findViewById(R.id.button_store).performClick();
        // Each call takes one started service off the queue, so the loop empties the queue without
        // running any service.
        while (shadowOf(app).getNextStartedService() != null) {
            // the registration (786) is left for the sync
        }
        // Moves on to the screen started after store.
        Screens.follow();
        return fact;
    }

    private FactListFragment photosList() {
        Screens.drawer(navigation, R.id.nav_photos);
        return (FactListFragment) navigation.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /**
     * The drawable resource from which a row's status icon was made.
     */
    private int icon(RecyclerView list, int row) {
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.imageButton)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Event bus subscriber that logs each progress event as done/total, together with whether the
     * app bar's progress bar is visible at that moment. It also logs the id of each fact whose
     * upload succeeded.
     */
    public static class Progress {
        final List<String> seen = new ArrayList<>();
        final List<Long> uploaded = new ArrayList<>();
        AppBarLayout appBar;

        @Subscribe
        public void onProgress(SyncService.Event.TotalProgress event) {
            seen.add(event.getDone() + "/" + event.getTotal() + " "
                    + (appBar.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }

        @Subscribe
        public void onSuccess(SyncService.Event.SuccessTask event) {
            uploaded.add(((Fact) event.task.getTarget()).id);
        }
    }

    /**
     * The recorder is registered before the sync menu item is tapped, so no event is missed. The
     * main looper is then idled so that the tap's posted work runs.
     */
    private Progress syncAll() throws Exception {
        Progress progress = new Progress();
        progress.appBar = navigation.getAppBar();
        app.eventBus.register(progress);
        navigation.getAppBar().getToolbar().getMenu().performIdentifierAction(R.id.action_sync, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return progress;
    }

    @Test
    public void photosListShowsEachPhotoWithItsPlaceOrAMessageAndItsStatus() throws Exception {
        Fact stored = storedPhotoOfAPendingReport();
        // A photo with no report, created just after the stored one.
        Fact alone = new Fact();
        alone.file = new File(stored.file.getParentFile(), "alone.jpg");
        alone.location = stored.location;
        // The created offsets set the list order, newest first: alone, then stored, then drafted.
        alone.created = stored.created + 1;
        app.getDataBase().insertFact(alone);
        Report refused = app.getDataBase().getReport(1);
        refused.facts = new Fact[]{stored};
        Fact drafted = new Fact();
        drafted.file = new File(stored.file.getParentFile(), "drafted.jpg");
        drafted.location = stored.location;
        drafted.created = stored.created - 1;
        app.getDataBase().insertFact(drafted);
        // Drafted is the status the service gives a photo whose hash came back null; the report
        // inserted below holds this photo.
        drafted.status = Fact.STATUS_DRAFTED;
        app.getDataBase().update(drafted);
        refused.facts = new Fact[]{drafted};
        app.getDataBase().insertReport(refused);

        photosList();
        RecyclerView list = (RecyclerView) navigation.findViewById(R.id.list);
        assertEquals(3, list.getChildCount());
        assertEquals(app.getString(R.string.fact_no_place) + "\n", Screens.texts(list.getChildAt(0)));
        assertEquals(R.drawable.ic_error_outline_white_48dp, icon(list, 0));
        assertEquals("Сквер у театра\n#1\nТеатральная пл., 2\n", Screens.texts(list.getChildAt(1)));
        assertEquals(R.drawable.ic_sync_white_48dp, icon(list, 1));
        assertEquals(app.getString(R.string.fact_unable_to_register) + "\n", Screens.texts(list.getChildAt(2)));
        assertEquals(R.drawable.ic_sync_problem_white_48dp, icon(list, 2));
    }

    @Test
    public void syncAllUploadsStoredPhotosThenPendingReportsShowingProgress() throws Exception {
        Fact fact = storedPhotoOfAPendingReport();
        photosList();
        Progress progress = syncAll();
        // The confirmation dialog counts what is pending before anything runs.
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("reports: 1, photos: 0"));

        Screens.runServices();
        // Two progress events are expected: one step of two, then the end.
        Screens.await(() -> progress.seen.size() == 2);
        assertEquals(Report.STATUS_REGISTERED, app.getDataBase().getReport(1).status);
        assertEquals(Fact.STATUS_UPLOADED, row(fact.id).status);
        // The photo goes up before the report, and the report then lists the photo's hash.
        assertEquals("photo " + row(fact.id).hash + " " + fact.file.length(), server.uploads.get(0));
        JSONArray reports = new JSONArray(server.uploads.get(1).substring("report ".length()));
        assertEquals(row(fact.id).hash, reports.getJSONObject(0).getJSONArray("facts").getString(0));
        // The bar is visible while the sync runs and hidden by the time the end event arrives.
        assertEquals(Arrays.asList("1/2 shown", "0/0 hidden"), progress.seen);
        assertEquals(Arrays.asList(fact.id), progress.uploaded);
        RecyclerView list = (RecyclerView) navigation.findViewById(R.id.list);
        Screens.await(() -> icon(list, 0) == R.drawable.ic_done_white_48dp);

        // Without runServices the second sync's start stays queued, so its intent can be checked
        // for action 771.
        syncAll();
        assertEquals(771, shadowOf(app).getNextStartedService().getIntExtra("action", 0));
    }

    @Test
    public void aFailedUploadLeavesThePhotoAndTheReportForTheNextSync() throws Exception {
        Fact fact = storedPhotoOfAPendingReport();
        photosList();
        // Clearing the stub's sessions makes the app's requests fail; the sync must still end with
        // a single 0/0 and change nothing.
        server.sessions.clear();
        Progress progress = syncAll();
        Screens.runServices();
        Screens.await(() -> progress.seen.contains("0/0 hidden"));

        assertEquals(Arrays.asList("0/0 hidden"), progress.seen);
        assertTrue(progress.uploaded.isEmpty());
        assertEquals(Fact.STATUS_REGISTERED, row(fact.id).status);
        assertEquals(Report.STATUS_NEW, app.getDataBase().getReport(1).status);
        assertTrue(server.uploads.isEmpty());
    }

    @Test
    public void aSyncWithTheServerDownEndsOnceAndLeavesTheReportForTheNextSync() throws Exception {
        storedPhotoOfAPendingReport();
        photosList();
        server.down = true;
        Progress progress = syncAll();
        Screens.runServices();
        Screens.await(() -> progress.seen.contains("0/0 hidden"));
        // The pause gives a second end event time to arrive, so the check that only one was seen
        // means something.
        Thread.sleep(500);
        Screens.await(() -> true);

        assertEquals(Arrays.asList("0/0 hidden"), progress.seen);
        assertEquals(Report.STATUS_NEW, app.getDataBase().getReport(1).status);
    }

    @Test
    public void detailsShowTheNewestPhotoOfThePlaceOnceReported() throws Exception {
        NewReportActivity report = report();
        camera(report, Activity.RESULT_OK);
        Fact fact = report.fact;
        report.findViewById(R.id.button_store).performClick();
        Screens.follow();

        RecyclerView list = (RecyclerView) navigation.findViewById(android.R.id.list);
        list.getChildAt(0).performClick();
        list.getChildAt(0).findViewById(R.id.buttonView).performClick();
        ObjectActivity details = (ObjectActivity) Screens.follow();
        // Reflection reads the model field of the image view's tag, which is compared with the
        // photo file's URI.
        Object shown = ReflectionHelpers.getField(details.findViewById(R.id.imageView).getTag(), "model");
        assertEquals("file:" + fact.file.getAbsolutePath(), shown);
    }

    @Test
    public void aPhotoTakenBeforeAnyFixIsStoredWithTheFirstFix() throws Exception {
        // The screen is opened directly, for task 1 and place 3, before any location fix exists.
        navigation.startActivity(new Intent(app, NewReportActivity.class).putExtra("task_id", 1L).putExtra("place_id", 3L));
        NewReportActivity report = (NewReportActivity) Screens.follow();
        camera(report, Activity.RESULT_OK);
        // Without a location fix the photo is not stored and send stays off; the first fix stores
        // the photo and enables send.
        assertEquals(0, photos());
        assertFalse(report.findViewById(R.id.button_send).isEnabled());

        Screens.fix(55.7610, 37.6090);
        assertEquals(1, photos());
        assertTrue(report.findViewById(R.id.button_send).isEnabled());
    }
}
