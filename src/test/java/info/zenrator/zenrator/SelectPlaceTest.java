/*
 * Checks SelectPlaceActivity, built directly by Robolectric after signing in, so the downloaded
 * places are there. Its ListView starts with four rows from a CursorAdapter. A search replaces the
 * adapter and closes the first cursor, and clicking a row sets RESULT_OK with the place's id.
 */
package info.zenrator.zenrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.CursorAdapter;
import android.widget.ListView;

import info.zenrator.stub.SystemDomain;
import info.zenrator.zenrator.Activity.SelectPlaceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectPlaceTest {
    @Test
    public void listsAllPlacesFiltersBySearchAndReturnsThePickedOne() throws Exception {
        SystemDomain.start();
        Screens.signIn();
        SelectPlaceActivity select = Robolectric.buildActivity(SelectPlaceActivity.class).setup().get();
        ListView list = (ListView) select.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        // The first adapter is kept so the test can check that its cursor is closed after the
        // search brings in another adapter.
        CursorAdapter all = (CursorAdapter) list.getAdapter();

        SearchView search = (SearchView) ((Toolbar) select.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search_bar).getActionView();
        // Двор matches only Двор на Тверской, whose row shows its name and address.
        search.setQuery("Двор", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(all.getCursor().isClosed());
        assertEquals("Двор на Тверской\nТверская ул., 8\n", Screens.texts(list.getChildAt(0)));

        // The filtered row 0 is place 3, so the result intent carries place_id 3 rather than the
        // row position.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(3, shadowOf(select).getResultIntent().getLongExtra("place_id", -1));
    }
}
