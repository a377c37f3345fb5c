/*
 * Full-screen screen that builds one report for a task from a camera photo, the device location
 * and an optional place. onStart opens the camera app. onActivityResult turns the captured file
 * into a fact, and storeFact inserts the fact as soon as a location is known, either at once or on
 * the next location update, then enables the send and store buttons. Either button inserts a
 * report and starts SyncService. Place selection runs in SelectPlaceActivity for a result, and
 * onResume redraws the place area. Finishing while a fact exists deletes it and its photo.
 */
package info.zenrator.zenrator.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;

import info.zenrator.zenrator.App;
import info.zenrator.zenrator.Fragment.ObjectFragment;
import info.zenrator.zenrator.ImageThumb;
import info.zenrator.zenrator.R;
import info.zenrator.zenrator.Service.SyncService;
import info.zenrator.zenrator.View.AppBarLayout;
import info.zenrator.zenrator.data.Fact;
import info.zenrator.zenrator.data.Place;
import info.zenrator.zenrator.data.Report;
import info.zenrator.zenrator.data.Task;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class NewReportActivity extends AppCompatActivity implements LocationListener {


    private ObjectFragment fObject;
    private AppBarLayout mAppBar;

    private static final String TAG = "REPORT_ACTIVITY";
    /**
     * Request code for SelectPlaceActivity; onActivityResult uses it to tell that result apart
     * from INTENT_CAMERA.
     */
    private static final int INTENT_PLACE = 978;
    public static final int INTENT_CAMERA = 3;


    /**
     * Comes from the "task_id" extra; -1 means the extra was absent.
     */
    protected long task_id ;
    /**
     * The chosen place, or null; reports carry its remote id, looked up from this local id.
     */
    protected Place place;
    /**
     * Null until a capture succeeds, and set back to null once a report is saved, which stops
     * onDestroy from deleting the photo.
     */
    protected Fact fact;
    /**
     * The file the camera writes into. It is non-null from openCamera until storeFact puts the
     * fact in the database.
     */
    protected File tmp_file;

    public NewReportActivity() {
        place = null;
    }

    /**
     * Set in onCreate and never cleared here, so every onResume rebuilds the place area.
     */
    private boolean updateFragment = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);

        // Hides the status bar while this screen shows.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        App app = (App) getApplication();
        app.startHightAccuracy(this);
        // A capture under way when the activity was recreated still writes to its file.
        if (savedInstanceState != null)
            tmp_file = (File) savedInstanceState.getSerializable("tmp_file");

        task_id = getIntent().getLongExtra("task_id", -1);
        if (task_id == -1) {
            Log.d(TAG, "onCreate: error, no task!");
            finish();
        }

        // The place id from the intent is looked up, and what getPlace returns decides the place
        // area. A place gets an ObjectFragment in select size, and null gets the plain select view
        // built in onResume.
        long place_id = getIntent().getLongExtra("place_id", -1);
        if (place_id != 0)
            place = ((App) getApplication()).getDataBase().getPlace(place_id);

        updateFragment = true;
        if (place == null)
            fObject = null;
        else
            fObject = ObjectFragment.newInstance(place.id, ObjectFragment.SIZE_SELECT);

        setContentView(R.layout.activity_report);

        mAppBar = (AppBarLayout) findViewById(R.id.toolbar_layout);
        mAppBar.attachActivity(this, getString(R.string.objectTitle));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);


        // Send builds a report holding the single fact. It maps the place to its remote id and
        // copies the org and task ids from the stored task. It then starts SyncService twice, once
        // with the report id and once with the fact id. Clearing fact before finish keeps
        // onDestroy from deleting the photo now owned by the report.
        findViewById(R.id.button_send).setOnClickListener( b -> {

                Fact[] facts = {fact};
                Report report = new Report();
                report.facts = facts;
                if (place != null) {
                    report.object = app.getDataBase()
                            .getPlaceRemoteId(place.id);
                }

                Task task = app.getDataBase().getTask(task_id);
                report.org = task.org_id;
                report.task = task.task_id;
                report.created = new Date().getTime();
                report.status = Report.STATUS_NEW;

                // report.id is read after this insert to go into the first service intent.
                app.getDataBase().insertReport(report);

                Intent intent = new Intent(this, SyncService.class);
                intent.putExtra("action", 786);
                intent.putExtra("id", report.id);
                startService(intent);

                Intent factIntent = new Intent(this, SyncService.class);
                factIntent.putExtra("action", 683);
                factIntent.putExtra("id", fact.id);
                startService(factIntent);

                fact = null;
                finish();

        });

        // Store saves the same report as send but starts SyncService only for the report, not for
        // the fact.
        findViewById(R.id.button_store).setOnClickListener( b -> {
            Fact[] facts = {fact};
            Report report = new Report();
            report.facts = facts;
            if (place != null) {
                report.object = app.getDataBase()
                        .getPlaceRemoteId(place.id);
            }

            Task task = app.getDataBase().getTask(task_id);
            report.org = task.org_id;
            report.task = task.task_id;
            report.created = new Date().getTime();
            report.status = Report.STATUS_NEW;

            app.getDataBase().insertReport(report);

            Intent intent = new Intent(this, SyncService.class);
            intent.putExtra("action", 786);
            intent.putExtra("id", report.id);
            startService(intent);

            fact = null;
            finish();
        });

    }


    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: remove unused photos");
        // The fact is deleted only when the activity is really finishing, not when it is
        // recreated. After either button fact is null, so the photo is kept.
        if (fact != null) {
            if (isFinishing())
                deleteFact(fact);
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();


        // The camera opens on every start until a photo is taken, including a return from place
        // selection without a photo, unless a capture is already under way.
        if (fact == null && tmp_file == null) {
            openCamera();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        App app = (App) getApplication();
        app.startHightAccuracy(this);

        if (updateFragment) {
            Log.d(TAG, "onResume: update");
            View v;
            if (fObject != null) {
                // commitNow adds the fragment synchronously, so its view exists when getView is
                // read just below.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.object_frame, fObject).commitNow();
                v = fObject.getView();
            }
            else {
                // With no place, the frame is cleared and the select prompt is inflated into it.
                // Inflating with a root returns that root, so v is the frame itself.
                FrameLayout frameLayout = (FrameLayout) findViewById(R.id.object_frame);
                frameLayout.removeAllViews();
                v = getLayoutInflater().inflate(R.layout.view_object_select, frameLayout);

                TextView textView = (TextView) v.findViewById(R.id.textView3);
                // The pin icon is sized to 20 dp in pixels, for example 60 px at a display density
                // of 3. mutate keeps setBounds from changing the shared drawable.
                int size = (int)TypedValue.
                        applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
                Drawable img = ContextCompat.getDrawable(this, R.drawable.ic_place_black_18dp).mutate();
                img.setBounds(new Rect(0, 0, size, size));
                textView.setCompoundDrawables(img, null, null, null);

            }

            // Both branches provide a buttonSelect that opens SelectPlaceActivity, whose result
            // arrives under INTENT_PLACE.
            v.findViewById(R.id.buttonSelect).setOnClickListener( b -> {
                Intent i = new Intent(this, SelectPlaceActivity.class);
                startActivityForResult(i, INTENT_PLACE);
            });

        }
    }

    /**
     * Removes a discarded fact. An id of -1 skips the database and only the file is deleted; any
     * other id also removes the database row.
     */
    protected void deleteFact(Fact fact) {
        App app = (App) getApplication();
        if (fact.id != -1)
            app.getDataBase().removeFact(fact.id);
        //noinspection ResultOfMethodCallIgnored
        fact.file.delete();
    }

    /**
     * Without camera permission it only requests it, and onRequestPermissionsResult calls back
     * here once the permission is granted. Otherwise it creates an empty temp file in the private
     * photos directory, exposes it through the FileProvider, and starts the capture with that Uri
     * as the output. If the file can't be created, for example because the directory is missing,
     * the IOException is logged and no camera starts.
     */
    protected void openCamera() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    1);
        } else {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                File path = new File(getFilesDir(), "photos");
                if (!path.exists()) {
                    if (!path.mkdirs())
                        Log.e("file", "onPhotoAdd: unable to create directory: " + path.getPath());
                }
                // createTempFile inserts a random part between "tmp" and ".jpg", so repeated
                // captures get distinct files.
                tmp_file = File.createTempFile("tmp", ".jpg", path);
                tmp_file.setWritable(true, true);
                Log.d("file", "onPhotoAdd: " + tmp_file.getPath());
                List<ResolveInfo> resInfoList = getPackageManager()
                        .queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);

                Uri uri = FileProvider.getUriForFile(this,
                        App.FILE_PROVIDER, tmp_file);
                // let every camera app write the photo into our private file
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, uri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                Log.d(TAG, "openCamera: " + uri);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            startActivityForResult(cameraIntent, INTENT_CAMERA);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while fact is null, that is before a capture has produced a fact.
        if (fact == null)
            outState.putSerializable("tmp_file", tmp_file);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        App app = (App) getApplication();
        if (requestCode == INTENT_CAMERA) {
            // A cancelled or failed capture closes the screen, since a report needs a photo, and
            // its empty file is deleted.
            if (resultCode != RESULT_OK) {
                tmp_file.delete();
                finish();
            }
            else {
                // The fact takes the last known location. If there is none yet, it stays out of
                // the database until onLocationChanged supplies one and calls storeFact.
                fact = new Fact();
                fact.created = new Date().getTime();
                fact.file = tmp_file;
                fact.status = Fact.STATUS_NEW;
                fact.location = app.getLastLocation();
                if (fact.location != null)
                    storeFact();
                // The preview is drawn whether or not the fact has been stored yet.
                ImageView iv = (ImageView) findViewById(R.id.fullImage);
                ImageThumb.fit(iv, fact.file.getPath());
            }
        }
        else
        if (requestCode == INTENT_PLACE) {
            Log.d(TAG, "onActivityResult place: " + (resultCode== RESULT_OK));
            // Only a positive id replaces the place, and cancelling keeps the previous one. The
            // new fragment goes into the frame in onResume, which runs after this result is
            // delivered.
            if (resultCode == RESULT_OK) {
                long place_id = intent.getLongExtra("place_id", -1);
                Log.d(TAG, "onActivityResult id: " + place_id );
                if (place_id > 0) {
                    place = app.getDataBase().getPlace(place_id);
                    fObject = ObjectFragment.newInstance(place_id, ObjectFragment.SIZE_SELECT);
                }
            }
        }

    }

    /**
     * Inserting the fact gives it the id sent to SyncService. Clearing tmp_file leaves the photo
     * reachable only through fact, and onDestroy removes it from there if no report is made.
     */
    void storeFact() {
        App app = (App)getApplication();
        app.getDataBase().insertFact(fact);
        tmp_file = null;
        Intent i = new Intent(this, SyncService.class);
        i.putExtra("action", 189);
        i.putExtra("id", fact.id);
        startService(i);

        findViewById(R.id.button_send).setEnabled(true);
        findViewById(R.id.button_store).setEnabled(true);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // Only the first fix after a capture without location is used. Once fact.location is
            // set, this branch and storeFact do not run again for that fact.
            if (fact != null && fact.location == null) {
                fact.location = location;
                storeFact();
            }
            Log.d(TAG, "onLocationChanged: " + location.getProvider());
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request code 1 is the camera request from openCamera. A denial or an empty result
            // leaves the screen without a camera or photo.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();

                }
                return;
            }
        }
    }

}
