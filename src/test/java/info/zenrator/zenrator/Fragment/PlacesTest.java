/*
 * Exercises the places screen that NavigationActivity opens after sign-in: a
 * CombinedObjectFragment that holds a MapFragment and a RecyclerView of places. setUp starts the
 * server, gives a GPS fix, signs in, and keeps the fragment, the map and the list. The helpers
 * read these: rows() takes each row's first text line, shown() fetches the GoogleMap, marker()
 * finds a marker by title, and select() clicks a row. The tests cover distance order, a new fix,
 * selection by row or marker, search with and without a fix, reporting through the FAB, lists
 * handed in through initMarkers, and the details screen.
 */
package info.zenrator.zenrator.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import info.zenrator.stub.SystemDomain;
import info.zenrator.zenrator.Activity.NavigationActivity;
import info.zenrator.zenrator.Activity.NewReportActivity;
import info.zenrator.zenrator.Activity.ObjectActivity;
import info.zenrator.zenrator.App;
import info.zenrator.zenrator.R;
import info.zenrator.zenrator.Screens;
import info.zenrator.zenrator.data.Place;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    private App app;
    private NavigationActivity navigation;
    private CombinedObjectFragment places;
    private MapFragment map;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        SystemDomain.start();
        app = (App) RuntimeEnvironment.getApplication();
        // Given before signing in, so the screen already has a location when it first builds its
        // list; the first row's distance of 58 м is measured from this point.
        Screens.fix(55.7600, 37.6180);
        navigation = Screens.signIn();
        places = (CombinedObjectFragment) navigation.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        map = (MapFragment) places.getChildFragmentManager().findFragmentById(R.id.map_fragment);
        // The list here is android.R.id.list, not the R.id.list of the missions screen.
        list = (RecyclerView) navigation.findViewById(android.R.id.list);
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the first line, the place name, is kept, so whole lists can be compared by
            // name.
            names.add(Screens.texts(list.getChildAt(i)).split("\n")[0]);
        }
        return names;
    }

    private GoogleMap shown() {
        GoogleMap[] shown = new GoogleMap[1];
        // A one-slot array carries the map out of the callback; idling the main looper runs the
        // callback before the slot is read.
        map.getMapAsync(googleMap -> shown[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        return shown[0];
    }

    private Marker marker(String name) {
        // map.markers maps each Place to its Marker. The lookup is by title and fails the test
        // when no marker has that name.
        for (Marker marker : map.markers.values()) {
            if (marker.getTitle().equals(name)) return marker;
        }
        throw new AssertionError(name);
    }

    private void select(int row) {
        list.getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nearestPlacesAreListedByDistanceWithOneMarkerEach() {
        // Four places, nearest first, and the GoogleMap holds as many markers as map.markers has
        // entries.
        assertEquals(Arrays.asList("Сквер у театра", "Площадь Революции", "Двор на Тверской", "Парк Победы"), rows());
        assertEquals("Сквер у театра\nТеатральная пл., 2\n58 м\n", Screens.texts(list.getChildAt(0)));
        assertEquals(4, map.markers.size());
        assertEquals(4, shown().markers.size());
    }

    @Test
    public void aNewFixReachesThePlacesScreenThroughTheApp() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The second fix goes through App: its last location takes the new latitude, and Парк
        // Победы moves to the top of the list.
        Screens.fix(55.7640, 37.6240);

        assertEquals(55.7640, app.getLastLocation().getLatitude(), 1e-9);
        assertEquals("Парк Победы", rows().get(0));
    }

    @Test
    public void tappingARowOrAMarkerSelectsThatPlace() {
        // Selecting row 2 shows its view button and gives its marker activeIcon, while the other
        // markers keep icon.
        select(2);
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.buttonView).getVisibility());
        assertSame(map.activeIcon, marker("Двор на Тверской").getIcon());
        assertSame(map.icon, marker("Сквер у театра").getIcon());

        // A marker click moves the selection the other way: row 0 gains the button, row 2 loses
        // it, and the icons swap.
        marker("Сквер у театра").click();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.buttonView).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.buttonView).getVisibility());
        assertSame(map.activeIcon, marker("Сквер у театра").getIcon());
        assertSame(map.icon, marker("Двор на Тверской").getIcon());
    }

    @Test
    public void searchFiltersByNameOrAddress() {
        SearchView search = (SearchView) navigation.getAppBar().getToolbar().getMenu()
                .findItem(R.id.action_search_bar).getActionView();
        // Тверская matches the place by its address, not its name, and map.markers shrinks along
        // with the rows; Парк then matches by name.
        search.setQuery("Тверская", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Двор на Тверской"), rows());
        assertEquals(1, map.markers.size());

        search.setQuery("Парк", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Парк Победы"), rows());
    }

    @Test
    public void searchBeforeAnyFixListsTheMatchesAndAClearedOneAllPlaces() {
        // Clearing the app's last location by reflection gives the screen no fix. Search must
        // still filter, and an empty query brings back all four places.
        ReflectionHelpers.setField(app, "mLastLocation", null);
        SearchView search = (SearchView) navigation.getAppBar().getToolbar().getMenu()
                .findItem(R.id.action_search_bar).getActionView();
        search.setQuery("Тверская", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Двор на Тверской"), rows());

        search.setQuery("", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, rows().size());
    }

    private Intent awaitReport() throws Exception {
        // The report activity may start only after queued work has run, so the helper waits for
        // it, then checks that it is NewReportActivity.
        Screens.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(NewReportActivity.class.getName(), report.getComponent().getClassName());
        return report;
    }

    @Test
    public void fabReportsOnTheOnlyTaskOrOffersTheTasksIndentedByLevel() throws Exception {
        select(0);
        // The place in row 0 has one task, so the FAB opens the report directly, with task and
        // place ids both 1.
        navigation.findViewById(R.id.fab).performClick();
        Intent report = awaitReport();
        assertEquals(1, report.getLongExtra("task_id", -1));
        assertEquals(1, report.getLongExtra("place_id", -1));

        select(2);
        navigation.findViewById(R.id.fab).performClick();
        // The place in row 2 has several tasks, so a dialog lists them with children indented four
        // spaces under their parent. Picking item 1 reports on task 3 at place 3.
        Screens.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView tasks = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Благоустройство", tasks.getAdapter().getItem(0));
        assertEquals("    Освещение", tasks.getAdapter().getItem(1));
        assertEquals("    Урны", tasks.getAdapter().getItem(2));
        tasks.performItemClick(null, 1, 1);
        report = awaitReport();
        assertEquals(3, report.getLongExtra("task_id", -1));
        assertEquals(3, report.getLongExtra("place_id", -1));
    }

    @Test
    public void aNewListKeepsTheSelectionAndDropsTheMarkersOfPlacesLeftOut() {
        select(0);
        // Keeps the selected place and Парк Победы, drops the other two, and hands the shorter
        // list to initMarkers as a new answer.
        ArrayList<Place> two = new ArrayList<>(map.markers.keySet());
        Place selected = (Place) marker("Сквер у театра").getTag();
        two.removeIf(place -> place != selected && !place.name.equals("Парк Победы"));
        places.initMarkers(two);
        shadowOf(Looper.getMainLooper()).idle();

        // Markers of the dropped places leave both map.markers and the GoogleMap, and the selected
        // place keeps activeIcon.
        assertEquals(2, map.markers.size());
        assertEquals(2, shown().markers.size());
        assertSame(map.activeIcon, marker("Сквер у театра").getIcon());
        assertSame(map.icon, marker("Парк Победы").getIcon());
        assertEquals(2, rows().size());
    }

    @Test
    public void placesGivenBeforeTheViewDoNotKeepALongerListFromShowing() {
        // Three places are given to a fragment whose view does not exist yet. Once it is
        // committed, the screen still shows the four places, so the early, shorter list does not
        // win.
        ArrayList<Place> three = new ArrayList<>(map.markers.keySet());
        three.remove(0);
        CombinedObjectFragment fresh = new CombinedObjectFragment();
        fresh.initMarkers(three);
        navigation.getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, fresh).commitNow();
        // The new fragment has its own list view, so the field is looked up again.
        list = (RecyclerView) navigation.findViewById(android.R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, rows().size());
    }

    @Test
    public void detailsShowThePlaceItsMarkerItsImageAndReport() throws Exception {
        select(0);
        list.getChildAt(0).findViewById(R.id.buttonView).performClick();
        // The view button opens ObjectActivity, which shows the name, address and distance of the
        // selected place, then its two buttons.
        ObjectActivity details = (ObjectActivity) Screens.follow();
        assertEquals("Сквер у театра\nТеатральная пл., 2\n58 м\nОтчёт\nОбъект\n", Screens.texts(details));

        ObjectFragment object = (ObjectFragment) details.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        // The details map holds exactly one marker, titled with the place's name.
        GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) object.getChildFragmentManager().findFragmentById(R.id.map_fragment))
                .getMapAsync(googleMap -> shown[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Сквер у театра", shown[0].markers.get(0).getTitle());
        assertEquals(1, shown[0].markers.size());

        // The stand-in's thumbnail, asked for at the view's size (the placeholder is 64 x 64).
        ImageView image = (ImageView) details.findViewById(R.id.imageView);
        Screens.await(() -> image.getDrawable().getIntrinsicWidth() == 320);
        assertEquals(160, image.getDrawable().getIntrinsicHeight());

        // The report button sends the same task and place ids that the FAB sends for this place.
        details.findViewById(R.id.buttonReport).performClick();
        Intent report = awaitReport();
        assertEquals(1, report.getLongExtra("task_id", -1));
        assertEquals(1, report.getLongExtra("place_id", -1));
    }
}
