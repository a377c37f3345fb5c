/*
 * Drives the missions screen of a signed-in NavigationActivity under Robolectric, against a server
 * started in setUp whose members, account and sessions the tests read or change. Each test begins
 * on NavigationActivity with fresh server state. missions() opens the drawer item and waits for
 * three rows, and join() finds a row's join button. The tests cover the rows shown, joining and
 * the sync snackbar that follows, a refused join, a list that arrives after the screen was left,
 * and opening the list again after the server's sessions are cleared.
 */
package info.zenrator.zenrator.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import info.zenrator.stub.SystemDomain;
import info.zenrator.zenrator.Activity.NavigationActivity;
import info.zenrator.zenrator.App;
import info.zenrator.zenrator.R;
import info.zenrator.zenrator.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MissionsTest {
    /**
     * Kept so that a test can change or inspect the server's members, account and sessions between
     * steps on the screen.
     */
    private SystemDomain server;
    private App app;
    private NavigationActivity navigation;

    @Before
    public void setUp() throws Exception {
        server = SystemDomain.start();
        app = (App) RuntimeEnvironment.getApplication();
        // The server is started first, so signing in ends on NavigationActivity with the app's
        // data downloaded.
        navigation = Screens.signIn();
    }

    private RecyclerView missions() throws Exception {
        Screens.drawer(navigation, R.id.nav_mission);
        // Both checks are needed: right after the drawer switch the list view may not exist yet,
        // and its rows appear only once the answer is bound. The tests index rows 0 to 2.
        Screens.await(() -> navigation.findViewById(R.id.list) != null
                && ((RecyclerView) navigation.findViewById(R.id.list)).getChildCount() == 3);
        return (RecyclerView) navigation.findViewById(R.id.list);
    }

    private View join(RecyclerView list, int row) {
        // Rows are found by child index, so this works only while every row is laid out as a
        // child.
        return list.getChildAt(row).findViewById(R.id.buttonJoin);
    }

    @Test
    public void missionsListShowsJoinedOnesAndOpensTheMissionPage() throws Exception {
        RecyclerView list = missions();
        assertEquals("Парки города\nФото скверов и парков после уборки\n", Screens.texts(list.getChildAt(0)));
        // Row 0 is a mission already joined, so its button is hidden; row 1 is not joined and
        // offers it.
        assertEquals(View.GONE, join(list, 0).getVisibility());
        assertEquals(View.VISIBLE, join(list, 1).getVisibility());
        assertEquals(View.GONE, navigation.findViewById(R.id.progressBar).getVisibility());

        // The click starts an ACTION_VIEW intent, which is taken from the app's started activities
        // without being launched.
        list.getChildAt(2).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://localhost:8443/mission/view/3", browser.getDataString());
    }

    @Test
    public void joinMarksTheMissionJoinedAndOffersASyncThatDownloadsAgain() throws Exception {
        RecyclerView list = missions();
        // Row 1 is mission 2 and row 2 is mission 3, so the ids in the members set are the row
        // index plus one.
        join(list, 1).performClick();
        Screens.await(() -> join(list, 1).getVisibility() == View.GONE);
        assertTrue(server.members.contains(2L));
        Screens.await(() -> Screens.texts(navigation).contains("Вы участвуете в миссии «Дворы»\nСинхронизация"));

        // The snackbar action starts a sync: the database is invalid right after the click and
        // valid again once the app is back on NavigationActivity.
        navigation.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertFalse(app.getDataBase().isValid());
        Screens.await(() -> Screens.follow() instanceof NavigationActivity);
        assertTrue(app.getDataBase().isValid());
    }

    @Test
    public void aRefusedJoinLeavesTheMissionToJoin() throws Exception {
        RecyclerView list = missions();
        // The account entry is removed after the list is shown, so the later join is refused, and
        // the app shows its internal-error text with the 404 code.
        server.account.remove("mission.3");
        join(list, 2).performClick();
        Screens.await(() -> Screens.texts(navigation).contains(app.getString(R.string.error_internal_error) + ": 404"));

        // After a refused join, the button stays visible and the members set does not gain the id.
        assertEquals(View.VISIBLE, join(list, 2).getVisibility());
        assertFalse(server.members.contains(3L));
    }

    @Test
    public void aListThatComesAfterTheScreenWasLeftIsDroppedQuietly() throws Exception {
        missions();
        // Kept before leaving, so that readJson can still be called on it after the back press.
        MissionFragment fragment = (MissionFragment) navigation.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        navigation.onBackPressed();
        navigation.getSupportFragmentManager().executePendingTransactions();

        // An empty answer that comes after the back press must not bring the missions screen back;
        // the main frame keeps CombinedObjectFragment.
        fragment.readJson("{\"items\":[],\"meta\":{\"member\":[]}}", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(navigation.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof CombinedObjectFragment);
    }

    @Test
    public void aLaterOpenShowsTheCachedListWhenTheServerDoesNotAnswer() throws Exception {
        missions();
        // Switching away and back makes missions() build the list a second time.
        Screens.drawer(navigation, R.id.nav_objects);
        // With the sessions cleared, the list still shows three rows, and the third row keeps its
        // join text.
        server.sessions.clear();
        RecyclerView list = missions();
        assertEquals("Освещение\nНеработающие фонари\nУчаствовать\n", Screens.texts(list.getChildAt(2)));
    }
}
