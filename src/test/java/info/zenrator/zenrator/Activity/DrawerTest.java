/*
 * Robolectric tests of the navigation drawer, each run against the stub system domain with a fixed
 * location and a signed-in NavigationActivity. They check that three drawer items swap the
 * fragment in the main frame. They also check that syncing the database marks it invalid,
 * downloads it again and returns to navigation. Finally, logout must remove the local files and
 * the token and open the intro on the login screen.
 */
package info.zenrator.zenrator.Activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import info.zenrator.stub.SystemDomain;
import info.zenrator.zenrator.App;
import info.zenrator.zenrator.R;
import info.zenrator.zenrator.Screens;
import info.zenrator.zenrator.Fragment.CombinedObjectFragment;
import info.zenrator.zenrator.Fragment.FactListFragment;
import info.zenrator.zenrator.Fragment.IntroFragment;
import info.zenrator.zenrator.Fragment.MissionFragment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private App app;
    private NavigationActivity navigation;

    @Before
    public void setUp() throws Exception {
        SystemDomain.start();
        app = (App) RuntimeEnvironment.getApplication();
        Screens.fix(55.7600, 37.6180);
        navigation = Screens.signIn();
    }

    /**
     * The fragment currently held by the main frame, which the drawer items replace.
     */
    private Fragment shown() {
        return navigation.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    @Test
    public void objectsPhotosAndMissionsSwitchTheScreen() {
        Screens.drawer(navigation, R.id.nav_photos);
        assertTrue(shown() instanceof FactListFragment);
        Screens.drawer(navigation, R.id.nav_mission);
        assertTrue(shown() instanceof MissionFragment);
        Screens.drawer(navigation, R.id.nav_objects);
        assertTrue(shown() instanceof CombinedObjectFragment);
    }

    @Test
    public void syncDbDownloadsTheDatabaseAgainAndShowsNavigation() throws Exception {
        File remote = new File(app.getFilesDir(), "remote.db");
        // A zero timestamp lets the later check prove that the file was written again.
        remote.setLastModified(0);
        Screens.drawer(navigation, R.id.nav_sync_db);
        // Right after the tap the database already counts as invalid, before the download has
        // finished.
        assertFalse(app.getDataBase().isValid());

        // Polls until the screen that is followed is a NavigationActivity.
        Screens.await(() -> Screens.follow() instanceof NavigationActivity);
        assertTrue(app.getDataBase().isValid());
        assertTrue(remote.lastModified() > 0);
    }

    @Test
    public void logoutDeletesTheLocalDataDropsTheTokenAndShowsTheIntro() throws Exception {
        Screens.drawer(navigation, R.id.nav_logout);
        LoginActivity login = (LoginActivity) Screens.follow();

        // The navigation screen must close rather than stay under the login screen.
        assertTrue(navigation.isFinishing());
        assertFalse(app.client.hasToken());
        assertFalse(new File(app.getFilesDir(), "remote.db").exists());
        assertFalse(new File(app.getFilesDir(), "local.db").exists());
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof IntroFragment);
        assertTrue(Screens.texts(Screens.top()).contains("Регистрация\nВойти\nВойти по коду из письма\n"));
    }
}
