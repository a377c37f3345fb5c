package info.zenrator.zenrator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import info.zenrator.zenrator.Activity.LoginActivity;
import info.zenrator.zenrator.Activity.NavigationActivity;
import info.zenrator.zenrator.Activity.SplashActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part for the tests and the start: launches the activities that the app
 * starts, waits for answers from other threads, reads what a screen shows.
 */
public class Screens {
    /**
     * The back stack, oldest first. The last element is the activity on top.
     */
    private static final List<ActivityController<? extends Activity>> live = new ArrayList<>();
    /**
     * Holds the activities that are resumed, so that each one is paused and stopped only once.
     */
    private static final Set<Activity> resumed = new HashSet<>();
    /**
     * Keyed by class name, one controller per service class.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Starts the app as the launcher does, and returns the screen that it comes to. The static
     * state that outlives a test in Robolectric is dropped first: FileProvider's roots would point
     * at an earlier test's files.
     */
    public static Activity start() {
        live.clear();
        resumed.clear();
        services.clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        return follow();
    }

    /**
     * Launches the activities of the app started so far and returns the last one. As on a device,
     * of the activities started together only the newest is created; the older ones stay beneath,
     * uncreated (no job uncovers them). Other intents (the browser, a permission request) are
     * passed over. An activity that finishes in onCreate goes no further, and the next one is up
     * with its fragments before the main thread handles what other threads posted meanwhile. The
     * one that it covers is paused and stopped, and one that has finished is taken down; the one
     * that it uncovers gets its result, if it set one, and comes back.
     */
    public static Activity follow() {
        Activity last = null;
        Intent next, newest;
        // An activity created here may start another in onCreate, so the queue is read again until
        // it is empty.
        do {
            newest = null;
            // The whole queue is drained, so nothing in it is launched later. Of the intents with
            // a component, only the first one returned is launched.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (newest == null && next.getComponent() != null) newest = next;
            }
            if (newest != null) last = launch(newest);
        } while (newest != null);
        shadowOf(Looper.getMainLooper()).idle();
        // This works on a copy because live is changed inside the loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(live)) {
            if (controller.get().isFinishing()) {
                // Only an activity that is still resumed is paused and stopped. One that was
                // covered earlier already went through that.
                if (resumed.remove(controller.get())) controller.pause().stop();
                controller.destroy();
                live.remove(controller);
                ActivityController<? extends Activity> below = live.isEmpty() ? null : live.get(live.size() - 1);
                if (below != null && !resumed.contains(below.get())) {
                    Intent result = shadowOf(controller.get()).getResultIntent();
                    if (result != null) {
                        // The finished activity's own intent is passed as the request.
                        shadowOf(below.get()).receiveResult(controller.get().getIntent(), shadowOf(controller.get()).getResultCode(), result);
                    }
                    below.restart().resume();
                    resumed.add(below.get());
                    last = below.get();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return last;
    }

    /**
     * Recreates the activity on top in the state that it was in, as a rotation does, and returns
     * the new one.
     */
    public static Activity recreate() {
        // This throws if no activity is live. The same holds for top.
        ActivityController<? extends Activity> controller = live.get(live.size() - 1);
        // recreate gives a new instance, so the new instance takes the old one's place in resumed.
        boolean shown = resumed.remove(controller.get());
        controller.recreate();
        if (shown) resumed.add(controller.get());
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * The activity on top, the one that the user sees.
     */
    public static Activity top() {
        return live.get(live.size() - 1).get();
    }

    /**
     * Runs the services that the app has started, in order, each class through one instance, as
     * the system would.
     */
    @SuppressWarnings("unchecked")
    public static void runServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // A later intent for the same class reuses the instance, so onCreate runs once.
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
            }
            // Every command is given flags 0 and start id 1.
            services.get(name).withIntent(intent).startCommand(0, 1);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) {
        try {
            // The intent must name its component. follow passes over the others.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            for (ActivityController<? extends Activity> covered : live) {
                if (resumed.remove(covered.get())) covered.pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            live.add(controller);
            // An activity that finishes in onCreate stays in live, and follow takes it down.
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume();
                resumed.add(controller.get());
                ((FragmentActivity) controller.get()).getSupportFragmentManager().executePendingTransactions();
                controller.visible();
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * From the intro, fills the form that the button opens and sends it.
     */
    public static void send(LoginActivity login, int button, String first, String password) {
        login.findViewById(button).performClick();
        // The button opens the form through a fragment transaction. Running it now makes the
        // form's fields findable.
        login.getSupportFragmentManager().executePendingTransactions();
        ((EditText) login.findViewById(R.id.login)).setText(first);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.buttonOk).performClick();
    }

    /**
     * Signs in with the stand-in's account and follows the app to NavigationActivity.
     */
    public static NavigationActivity signIn() throws Exception {
        LoginActivity login = (LoginActivity) start();
        send(login, R.id.buttonAuth, "worker", "secret");
        // The sign-in is answered on another thread, so this waits for the login screen to finish
        // before following.
        await(login::isFinishing);
        return (NavigationActivity) follow();
    }

    /**
     * Picks an item of the navigation drawer.
     */
    public static void drawer(NavigationActivity navigation, int item) {
        navigation.onNavigationItemSelected(((NavigationView) navigation.findViewById(R.id.nav_view)).getMenu().findItem(item));
        // Runs the fragment transaction that the item posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Grants the location permission and gives the GPS provider a fix, as the device would.
     */
    public static void fix(double latitude, double longitude) {
        // The permission is granted before the fix is sent, so the app may receive it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        // Both the wall clock and elapsed time are stamped, so the fix reads as current by either
        // clock.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread until the condition holds, for ten seconds at most, its clock going on
     * with the real one so that frames are drawn.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass moves the main clock on 10 ms and then sleeps 10 ms of real time, so other
        // threads keep going. The condition is checked only after a slice has run.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
        }
        // A condition that never holds fails the test instead of hanging it.
        throw new AssertionError("not reached in ten seconds");
    }

    /**
     * The texts of the visible views, one a line, in layout order.
     */
    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is not visible is skipped together with its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // An empty text adds no line. Every text ends with a newline, including the last.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
