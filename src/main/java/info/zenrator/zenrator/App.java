/*
 * Sets up the app's shared services at startup: the "http" preferences, the database handler, the
 * HTTP client and a Google Play services location client. It also tracks which activity is current
 * through lifecycle callbacks. Activities ask for location through requestLocation (a single fix)
 * or startHightAccuracy (continuous fixes); both need the fine location permission and a connected
 * client, and onConnected repeats the request for the current activity if the client connects
 * later. Each fix is stored and passed by reflection to the current activity only when it is also
 * the high-accuracy one. Controllers are built lazily by reflection and cached per class.
 */
package info.zenrator.zenrator;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import info.zenrator.zenrator.Controller.Controller;
import info.zenrator.zenrator.Service.SyncService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class App extends Application
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, Application.ActivityLifecycleCallbacks {

    public static final String FILE_PROVIDER = "info.zenrator.fileprovider";
    private static final String TAG = "APP";
    /**
     * A private bus instance rather than the library default, so only subscribers registered on it
     * here, such as progressHandler in onCreate, see its events.
     */
    public final EventBus eventBus = new EventBus();

    public HttpClient client;
    /**
     * Keeps only the latest sync progress: each event overwrites both counters, and both read 0
     * until the first event arrives.
     */
    public class ProgressHandler {
        protected int mProgressDone = 0;
        protected int mProgressTotal = 0;

        public int getTotal() {
            return mProgressTotal;
        }
        public int getDone() {
            return mProgressDone;
        }

        /**
         * Called by eventBus because onCreate registers progressHandler; with the default thread
         * mode it runs on the thread that posted the event.
         */
        @Subscribe
        public void onProgressEvent(SyncService.Event.TotalProgress event) {
            mProgressTotal = event.getTotal();
            mProgressDone = event.getDone();
        }
    }
    protected DataBasesHandler dbs;
    public DataBasesHandler getDataBase() {
        return dbs;
    }

    protected GoogleApiClient mGoogleApiClient;
    protected boolean mApiConnected = false;

    protected Location mLastLocation;
    public Location getLastLocation() {
        return mLastLocation;
    }

    protected Activity mActivity;
    /**
     * Holds one cached controller per controller class, so getController builds each class at most
     * once while its entry stays in the map.
     */
    protected WeakHashMap<Class<?>, Controller> mControlers = new WeakHashMap<>();
    /**
     * The class must be a Controller subtype with a public constructor taking App. Any reflection
     * failure is printed and then rethrown as IllegalArgumentException. A first call for a class
     * constructs and caches the controller, and a second call returns that same instance.
     */
    public <T> T getController(Class<T> controllerClass) {
        if (!Controller.class.isAssignableFrom(controllerClass)) throw new IllegalArgumentException();
        Controller c =mControlers.get(controllerClass);
        if (c == null) {
            try {
                c = (Controller)controllerClass.getConstructor(App.class).newInstance(this);
                mControlers.put(controllerClass, c);
                return (T) c;
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            throw new IllegalArgumentException();
        } else
            return (T) c;
    }

    public final ProgressHandler progressHandler = new ProgressHandler();

    @Override
    public void onCreate() {
        // The domain from resources is written into the same preferences object that is handed to
        // HttpClient. apply() updates the in-memory values at once, so the client can read the
        // domain immediately.
        SharedPreferences pref = getSharedPreferences("http", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("system_domain", getString(R.string.system_domain));
        editor.apply();
        dbs = new DataBasesHandler(this);
        client = new HttpClient(pref, this);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // The connection is made asynchronously; the result arrives later in onConnected or
        // onConnectionFailed.
        mGoogleApiClient.connect();
        eventBus.register(progressHandler);
        registerActivityLifecycleCallbacks(this);
        Log.d("load", "app");
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        getDataBase().close();
    }
    /**
     * Request code used when startHightAccuracy asks for the permission; requestLocation uses 2
     * instead.
     */
    public static final int REQUEST_HIGHT_ACCURACY = 439;

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d("API", "onConnected: app");
        // Set before the request is repeated below, because both request methods skip the location
        // calls while it is false.
        mApiConnected = true;
        if (mActivity != null) {
            if (mHighAccuracyActivity != null)
                startHightAccuracy(mHighAccuracyActivity);
            else
                requestLocation(mActivity);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    //Hight accuracy location priority. Only one activity in time.
    public void startHightAccuracy(final Activity activity) {
        // Records the activity before the permission check, so that onConnected and
        // onActivityResumed can repeat this call later. When the permission is missing, this call
        // only shows the permission request and registers no updates.
        Log.d(TAG, "startHightAccuracy: " + activity.getClass().getName());
        mHighAccuracyActivity = activity;
        mActivity = activity;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("API", "requestLocation: permission");
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_HIGHT_ACCURACY);
        } else if (mApiConnected) {
            Log.d("API", "requestLocation: service");
            // May return null, for example when no fix exists yet; onLocationChanged ignores null.
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            onLocationChanged(lastLocation);
            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(10000);         // 10 seconds, in milliseconds
            mLocationRequest.setFastestInterval(2000); // 2 seconds, in milliseconds
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // A new fix is reported only after the device moves at least 5 metres.
            mLocationRequest.setSmallestDisplacement(5);
            // These updates continue until onActivityPaused removes them for this listener.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }


    /**
     * Does not set mHighAccuracyActivity, so the resulting fix is stored for getLastLocation but
     * is forwarded only if this activity already is the high-accuracy one. While the client is not
     * yet connected, only mActivity is recorded, and onConnected makes the request later.
     */
    public void requestLocation(Activity activity) {
        mActivity = activity;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("API", "requestLocation: permission");
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    2);
        } else {
            Log.d("API", "requestLocation: service");
            if (mApiConnected) {
                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                onLocationChanged(lastLocation);

                LocationRequest mLocationRequest = new LocationRequest();
                mLocationRequest.setInterval(5000);         // 5 seconds, in milliseconds
                mLocationRequest.setFastestInterval(2000); // 2 seconds, in milliseconds
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // The request ends on its own after a single delivered fix.
                mLocationRequest.setNumUpdates(1);
                mLocationRequest.setSmallestDisplacement(50);
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location keeps the previous mLastLocation unchanged.
        if (location != null) {
            Log.d("Location", "onLocationChanged: " + location.getProvider());
            mLastLocation = location;
            runActivityLocationUpdate();
        }
    }

    private void runActivityLocationUpdate() {
        // Forwards only when the current activity is also the high-accuracy one. For example, if A
        // started high accuracy and then B started, mActivity is B, so nothing is forwarded.
        if(mActivity != null && mHighAccuracyActivity == mActivity) {
            try {
                // getMethod finds only public methods, inherited ones included; activities without
                // such a method are skipped, with only a log entry.
                Method onLocationChanged =
                        mActivity.getClass().getMethod("onLocationChanged",Location.class);
                onLocationChanged.invoke(mActivity, mLastLocation);
            } catch (NoSuchMethodException e) {
                Log.d(TAG, "runActivityLocationUpdate: NoSuchMethod");
            } catch (IllegalAccessException e) {
                Log.d(TAG, "runActivityLocationUpdate: IllegalAccess");
            } catch (InvocationTargetException e) {
                Log.d(TAG, "runActivityLocationUpdate: InvocationTarget");
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Set only by startHightAccuracy and cleared when that activity stops.
     */
    protected Activity mHighAccuracyActivity;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Each started activity becomes the current one; the stored fix is passed to it at once if
        // it is also the high-accuracy activity.
        mActivity = activity;
        runActivityLocationUpdate();
    }



    @Override
    public void onActivityResumed(Activity activity) {
        // Registers the continuous updates again, since onActivityPaused removed them.
        if  (activity == mHighAccuracyActivity)
            startHightAccuracy(mHighAccuracyActivity);
        runActivityLocationUpdate();

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Removes every request registered with this listener, including a pending single-fix
        // request from requestLocation.
        if (activity == mHighAccuracyActivity)
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Cleared only if it matches, because the next activity's onActivityStarted runs before
        // the previous activity's onStop and may already have replaced mActivity.
        if (activity == mActivity)
            mActivity = null;
        if (activity == mHighAccuracyActivity)
            mHighAccuracyActivity = null;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
