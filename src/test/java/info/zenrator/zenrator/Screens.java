package info.zenrator.zenrator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the system's part for tests and the start: launches the activities that the app starts.
 */
public class Screens {
    /**
     * Launches each activity of the app started so far, in turn, and returns the last one, with
     * the main looper idle. Other intents (the browser, a permission request) are passed over.
     */
    public static Activity follow() {
        Activity last = null;
        Intent next;
        shadowOf(Looper.getMainLooper()).idle();
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) last = launch(next);
        }
        return last;
    }

    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
