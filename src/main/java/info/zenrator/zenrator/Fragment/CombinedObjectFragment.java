/*
 * Lists places from the app database in two linked views: markers in a child map fragment and rows
 * in a list inside a sliding panel under the map. The list is rebuilt whenever a location arrives,
 * the search text changes, or the view is created while a last location is known. In each case
 * renderObjects reads a cursor, adds distances, sorts the rows and hands them to initMarkers,
 * which feeds both the map and a new adapter. Tapping a row stores it in mPlace, marks it on the
 * map and expands its row. The floating button then loads that place's tasks in the background and
 * opens a report form, either directly or after the user picks a task.
 */
package info.zenrator.zenrator.Fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import info.zenrator.zenrator.Activity.NavigationActivity;
import info.zenrator.zenrator.Activity.NewReportActivity;
import info.zenrator.zenrator.App;
import info.zenrator.zenrator.DataBasesHandler;
import info.zenrator.zenrator.R;
import info.zenrator.zenrator.View.AppBarLayout;
import info.zenrator.zenrator.data.Place;
import info.zenrator.zenrator.data.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the panel's slide listener and as a location listener; location updates feed
 * renderObjects directly.
 */
public class CombinedObjectFragment extends Fragment implements SlidingUpPanelLayout.PanelSlideListener, LocationListener {
    private static final String TAG = "Combined";
    private MapFragment mMapFragment;

    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    private RecyclerView mListView;
    private App app;
    private View mTransparentView;
    /**
     * Selected place, null until a row is tapped; it is kept across list rebuilds so the new list
     * shows it expanded again.
     */
    private Place mPlace;
    /**
     * Only assigned while the view does not exist yet; later it serves as the base that new lists
     * are compared against.
     */
    private ArrayList<Place> mPlaces;
    private ListArapter adapter;
    private FloatingActionButton fab;
    private MenuItem mSearchBar;
    /**
     * An empty string means no filter; any other text switches the queries to search.
     */
    private String mSearchText = "";

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        app = (App)getContext().getApplicationContext();
        View rootView = inflater.inflate(R.layout.fragment_combined_object, container, false);

        fab = (FloatingActionButton)rootView.findViewById(R.id.fab);

        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        mTransparentView = rootView.findViewById(R.id.map_wrap);
        // The overlay is visible only while the panel is expanded, so a tap on the map area then
        // collapses the panel instead of reaching the map.
        mTransparentView.setOnClickListener(v -> {
            mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        });

        fab.setOnClickListener(v -> {
            // The button does nothing until a place has been selected, because the task lookup
            // reads mPlace.
            if (mPlace != null) {
                (new CreateIntent()).execute();
            }
        });

        mListView = (RecyclerView)rootView.findViewById(android.R.id.list);
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.line_divider));

        mListView.addItemDecoration(dividerItemDecoration);

        mMapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment);
        mSlidingUpPanelLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.slidingLayout);
        Log.d(TAG, "onCreateView: y " + (int) Math.round(size.y * 0.30) + "  OR  " + getResources().getDimensionPixelSize(R.dimen.content_min_height));
        // Collapsed panel height is 30% of the screen height or the dimension value, whichever is
        // larger; a 1920 px tall screen gives 576 px unless the dimension is bigger.
        final int content_min_height = Math.max((int) Math.round(size.y * 0.30), getResources().getDimensionPixelSize(R.dimen.content_min_height));
        final int map_min_height = getResources().getDimensionPixelSize(R.dimen.map_min_height);
        mSlidingUpPanelLayout.setPanelHeight(content_min_height);
        mSlidingUpPanelLayout.setShadowHeight(4);
        mSlidingUpPanelLayout.setScrollableView(mListView);
        mSlidingUpPanelLayout.addPanelSlideListener(this);
        mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        mSlidingUpPanelLayout.setCoveredFadeColor(Color.argb(127, 255, 255, 255));
        // Runs on the first layout only, since it removes itself, because the real view height is
        // not known before then.
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = bottom - top;
                int map_max = height - content_min_height;
                // The parallax offset is half the map space above the collapsed panel beyond the
                // map minimum; with height 1800, panel 576 and a 300 px minimum, map_max is 1224
                // and the offset is 462.
                mSlidingUpPanelLayout.setParallaxOffset((map_max - map_min_height) / 2);
                // The container fills everything except the map minimum, so a fully expanded panel
                // still leaves that strip of map visible.
                rootView.findViewById(R.id.slidingContainer).getLayoutParams().height = height - map_min_height;
                rootView.findViewById(R.id.slidingContainer).requestLayout();
                rootView.removeOnLayoutChangeListener(this);
            }
        });

        // Without a last known location the list stays empty until a location update or a search
        // change calls renderObjects.
        if (app.getLastLocation() != null) {
            renderObjects(app.getLastLocation());
        }
        Log.d(TAG, "onCreateView: created!");
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The child map fragment is removed only when the activity is not finishing;
        // commitAllowingStateLoss lets the removal go through even after state has been saved.
        if (!getActivity().isFinishing()) {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.map_fragment);
            getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppBarLayout appBar = ((NavigationActivity)getActivity()).getAppBar();
        appBar.setTitle(getString(R.string.title_activity_objects));
        appBar.hideProgress();
        // Fills dm, whose density the row holders use to turn 90 and 110 dp into pixel heights.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
    }

    /**
     * Before the view exists the places are only stored. After that, once a list is shown, a new
     * list is ignored when every stored place also appears in it, so adapter rebuilds only happen
     * when some place has dropped out. The stored list itself is never replaced here.
     */
    public void initMarkers(ArrayList<Place> places) {
        if (mListView == null) {
            mPlaces = places;
        } else {
            // The subset check runs only when a list is already shown and the new list is a
            // different object; the first list and a repeat of the same object always go through.
            if (mListView.getAdapter() != null && mPlaces != null && mPlaces != places) {
                ArrayList<Place> pp = new ArrayList<>(mPlaces);
                pp.removeAll(places);
                if (pp.size() == 0) {
                    return;
                }
            }
            // The rebuild replaces the markers and the adapter, then marks the selected place
            // again; expandItem records its id, so the new adapter expands that row when it binds
            // it.
            mMapFragment.initMarkers(places);
            adapter = new ListArapter(places);
            if (mPlace != null) {
                adapter.expandItem(mPlace);
                mMapFragment.onSelected(mPlace);
            }
            mListView.setAdapter(adapter);
        }
    }

    /**
     * Shared with the ViewHolder class for converting row heights from dp to pixels.
     */
    DisplayMetrics dm = new DisplayMetrics();
    @Override
    public void onPanelSlide(View view, float slideOffset) {
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        // Only the EXPANDED state shows the overlay; collapsed, dragging and other states leave
        // map taps to the map.
        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            mTransparentView.setVisibility(View.VISIBLE);
        } else {
            mTransparentView.setVisibility(View.GONE);
        }
    }

    /**
     * Called from row clicks; it needs the adapter that initMarkers creates, and it sets mPlace
     * first so the button works afterward.
     */
    public void onSelected(Place place) {
        mPlace = place;
        mMapFragment.onSelected(place);
        adapter.expandItem(place);
    }

    @Override
    public void onLocationChanged(Location location) {
        renderObjects(location);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_objects, menu);
        mSearchBar = menu.findItem(R.id.action_search_bar);
        SearchView mSearchView = (SearchView)mSearchBar.getActionView();

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            //called every time the text in the search widget changes.
            public boolean onQueryTextChange(String newText) {
                // Each change in the text, including clearing it, runs a new query against the
                // last known location, which may be null.
                mSearchText = newText;
                renderObjects(app.getLastLocation());
                return true;
            }
        });
    }

    /**
     * An empty search text lists the nearest places; any other text runs a search. With a known
     * location, rows are sorted by distance from it, nearest first; without one, all places or
     * all matches are listed.
     */
    private void renderObjects(Location loc) {
        Cursor cursor;
        // A null search text goes to the search branch, not the nearest-places branch.
        if (mSearchText != null && mSearchText.equals("")) {
            cursor = loc == null ? app.getDataBase().getAllPlaces() : app.getDataBase().getNearestPlaces(loc);
        } else {
            cursor = loc == null ? app.getDataBase().getSearchPlaces(mSearchText) : app.getDataBase().getSearchPlaces(mSearchText, loc);
        }
        ArrayList<Place> places = new ArrayList<Place>();
        cursor.moveToFirst();
        // An empty cursor gives an empty list, which still reaches initMarkers.
        if (cursor.getCount() > 0) {
            do {
                Place p = DataBasesHandler.readPlace(cursor);
                if (loc != null) {
                    // Location.distanceTo gives meters, which are later used to sort the rows.
                    p.dist = loc.distanceTo(p.loc);
                }
                places.add(p);
            } while (cursor.moveToNext() && cursor.getPosition() <= 100);
        }
        cursor.close();

        // Sorting happens only when distances were set; without a location the cursor order is
        // kept.
        if (loc != null) {
            Collections.sort(places, (o1, o2) -> {
                return Double.compare(o1.dist, o2.dist);
            });
        }

        initMarkers(places);
    }

    /**
     * Adapter with stable ids taken from place ids; it tracks a single expanded row by id.
     */
    class ListArapter extends RecyclerView.Adapter<ListArapter.ViewHolder> {
        private ArrayList<Place> list;
        private HashMap<Long, ViewHolder> holders = new HashMap<>();
        /**
         * -1 stands for no expanded row.
         */
        private long expanded = -1;

        ListArapter(ArrayList<Place> places) {
            list = places;
            // Stable ids let expandItem find on-screen rows through findViewHolderForItemId using
            // place ids.
            setHasStableIds(true);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_place, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Place place = list.get(position);
            Log.d(TAG, "onBindViewHolder: " + place.id);
            // The arrow icon is drawn into a 16 dp square bitmap on each bind.
            int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            Drawable img = ContextCompat.getDrawable(getActivity(), R.drawable.ic_arrow_forward_black_18dp).mutate(); // mutate avoids to override tint in other drawables
            Bitmap bitmap = Bitmap.createBitmap(size , size, Bitmap.Config.ARGB_8888);
            img.setBounds(0, 0, size, size);
            Canvas canvas = new Canvas(bitmap);
            img.draw(canvas);
            ImageButton ib = (ImageButton) holder.itemView.findViewById(R.id.buttonView);
            ib.setImageBitmap(bitmap);

            ObjectFragment.renderPlace(place, holder.itemView, getContext(), false);
            holder.itemView.setOnClickListener(v -> {
                onSelected(place);
            });

            // Holders are recycled, so each bind must set the collapsed or expanded state
            // explicitly, or a reused row would keep its old state.
            if (expanded != place.id) {
                holder.collapse();
            } else {
                holder.expand(place);
            }
        }

        @Override
        public long getItemId(int position) {
            return list.get(position).id;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View itemView) {
                super(itemView);
            }

            public void collapse() {
                ImageButton ib = (ImageButton) itemView.findViewById(R.id.buttonView);
                View img = itemView.findViewById(R.id.imgFrame);
                ib.setVisibility(View.GONE);
                img.setVisibility(View.GONE);
                ((TextView)itemView.findViewById(R.id.objectAddress)).setMaxLines(2);
                // 90 dp rounded to pixels; at density 2.0, 180.5 becomes 180.
                itemView.getLayoutParams().height = (int) (90 * dm.density + 0.5f);
                itemView.requestLayout();
            }

            public void expand(Place place) {
                ImageButton ib = (ImageButton) itemView.findViewById(R.id.buttonView);
                View img = itemView.findViewById(R.id.imgFrame);
                ib.setVisibility(View.VISIBLE);
                img.setVisibility(View.VISIBLE);
                ((TextView)itemView.findViewById(R.id.objectAddress)).setMaxLines(3);
                // 110 dp rounded to pixels; at density 3.0, 330.5 becomes 330. Only expanded rows
                // load the place image.
                itemView.getLayoutParams().height = (int) (110 * dm.density + 0.5f);
                itemView.requestLayout();

                ObjectFragment.loadImage(itemView, itemView.getContext(), place);
            }
        }

        /**
         * Collapses the old row and expands the new one only if their holders are on screen; rows
         * that are off screen get the right state at bind time through expanded. Selecting the
         * expanded place again does nothing.
         */
        public void expandItem(Place place) {
            if (expanded != place.id) {
                ViewHolder vh = (ViewHolder) mListView.findViewHolderForItemId(expanded);
                if (vh != null) {
                    vh.collapse();
                } else {
                    Log.d(TAG, "expandItem: unable to collapse id: " + expanded);
                }

                ViewHolder newvh = (ViewHolder) mListView.findViewHolderForItemId(place.id);
                if (newvh != null) {
                    newvh.expand(place);
                } else {
                    Log.d(TAG, "expandItem: unable to expand id: " + place.id);
                }
                expanded = place.id;
            }
        }
    }

    /**
     * The task list is read off the main thread; the place comes from mPlace when the task runs,
     * not from the execute arguments.
     */
    class CreateIntent extends AsyncTask<Place, Integer, List<Task>> {
        protected List<Task> doInBackground(Place... arg0) {
            return app.getDataBase().getObjectTasks(mPlace.org_id, mPlace.database);
        }

        protected void onPostExecute(List<Task> tasks) {
            super.onPostExecute(tasks);
            // Exactly one task opens the report form directly; any other count goes to the chooser
            // dialog.
            if (tasks.size() == 1) {
                Intent i = new Intent(getActivity(), NewReportActivity.class);
                i.putExtra("task_id", tasks.get(0).id);
                i.putExtra("place_id", mPlace.id);
                startActivity(i);
            } else {
                String names[] = new String[tasks.size()];
                Task prev = null;
                long blvl = 0;

                for (int i = 0; i < tasks.size(); i++) {
                    Task current = tasks.get(i);

                    // Within a run of consecutive tasks that share a nonzero root, the first
                    // task's level is the base level; tasks with root 0 use base 0.
                    if (current.root != 0) {
                        if (prev == null || prev.root != current.root) {
                            blvl = current.lvl;
                        }
                    } else {
                        blvl = 0;
                    }
                    // Right-aligns the name in a field four spaces wider for each level above the
                    // base; "Shop" at level 3 with base 1 gets width 12, so it is printed after 8
                    // spaces.
                    names[i] = String.format("%1$" + (current.name.length() + (current.lvl - blvl) * 4) + "s", current.name);
                    prev = tasks.get(i);
                }
                new AlertDialog.Builder(getActivity())
                        .setTitle("Вибирите Мониторинг")
                        .setItems(names, (dialog, which) -> {
                            // The index from the dialog matches tasks, because names was filled in
                            // the same order.
                            Task task = tasks.get(which);
                            Intent i = new Intent(getActivity(), NewReportActivity.class);
                            i.putExtra("task_id", task.id);
                            i.putExtra("place_id", mPlace.id);
                            startActivity(i);
                        }).show();
            }
        }
    }
}
