/*
 * Lets the user pick a place from the local database and returns the chosen row id to the caller
 * as the long extra "place_id" with RESULT_OK. onCreate fills the list once with the search text
 * still empty, so every place is shown. Each change in the toolbar's search view stores the new
 * text and calls renderObjects again, which chooses between the full and the filtered query.
 * Tapping a row sets the result and finishes the activity.
 */
package info.zenrator.zenrator.Activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.zenrator.zenrator.App;
import info.zenrator.zenrator.DataBasesHandler;
import info.zenrator.zenrator.R;
import info.zenrator.zenrator.data.Place;

public class SelectPlaceActivity extends AppCompatActivity {
    private App app;
    private ListView mListView;
    private MenuItem mSearchBar;
    /**
     * An empty string means no filter: renderObjects then asks for all places instead of a search.
     */
    private String mSearchText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_place);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        app = (App) getApplication();
        mListView = (ListView) findViewById(R.id.list);
        renderObjects();
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            // The id given to the listener is the row id that CursorAdapter takes from the
            // cursor's "_id" column, so it is sent back as a long.
            setResult(RESULT_OK, new Intent().putExtra("place_id", id));
            finish();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_objects, menu);
        mSearchBar = menu.findItem(R.id.action_search_bar);
        ((SearchView) mSearchBar.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the search view's default handling, since the
                // list is already filtered on every change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke replaces the adapter with one over a fresh cursor, so the list
                // always reflects the current query text; the replaced cursor is closed.
                mSearchText = newText;
                renderObjects();
                return true;
            }
        });
        return true;
    }

    private void renderObjects() {
        Cursor cursor;
        if (mSearchText.equals("")) {
            cursor = app.getDataBase().getAllPlaces();
        } else {
            cursor = app.getDataBase().getSearchPlaces(mSearchText);
        }
        // The old adapter is kept so its cursor can be closed once the list has switched over. It
        // is null on the first call from onCreate.
        CursorAdapter replaced = (CursorAdapter) mListView.getAdapter();
        mListView.setAdapter(new CursorAdapter(this, cursor, true) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.item_place, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // The adapter has already moved the cursor to this row, so readPlace reads the
                // place for the view being bound.
                Place place = DataBasesHandler.readPlace(cursor);
                ((TextView) view.findViewById(R.id.objectName)).setText(place.name);
                ((TextView) view.findViewById(R.id.objectAddress)).setText(place.address);
            }
        });
        // The cursor is closed only after setAdapter, so the list never reads a closed cursor.
        if (replaced != null)
            replaced.getCursor().close();
    }
}
