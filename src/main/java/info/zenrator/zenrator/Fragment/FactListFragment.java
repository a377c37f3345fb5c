/*
 * Shows stored facts in a photo list backed by a database cursor and lets the user start a sync
 * through the sync service. The cursor, the adapter and an event bus subscriber are created in
 * onCreate and released in onDestroy; each onCreateView attaches the same adapter. The subscriber
 * clears the in-progress flag when the service reports a total of zero, and after each successful
 * upload of a fact it queries the list again and swaps the new cursor into the adapter.
 */
package info.zenrator.zenrator.Fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import info.zenrator.zenrator.Activity.NavigationActivity;
import info.zenrator.zenrator.App;
import info.zenrator.zenrator.R;
import info.zenrator.zenrator.Service.SyncService;
import info.zenrator.zenrator.View.AppBarLayout;
import info.zenrator.zenrator.View.PhotoRecyclerViewAdapter;
import info.zenrator.zenrator.data.Fact;

import org.greenrobot.eventbus.Subscribe;

public class FactListFragment extends Fragment {
    private static final String TAG = "PhotoFragment";
    private RecyclerView recyclerView;
    private PhotoRecyclerViewAdapter adapter;
    /**
     * Event bus subscriber, registered for the fragment's whole lifetime rather than the view's.
     */
    private Handler handler = new Handler();
    /**
     * Set when a sync is started from the menu and cleared by the progress event with a total of
     * zero.
     */
    private boolean uploadProgress;
    /**
     * Replaced by a new query after each upload; onDestroy closes whichever cursor is current
     * then.
     */
    private Cursor cFacts;


    @Override
    public void onResume() {
        super.onResume();
        AppBarLayout appBar = ((NavigationActivity)getActivity()).getAppBar();
        appBar.setTitle(getString(R.string.title_activity_photos));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App app = (App) getActivity().getApplication();
        cFacts = app.getDataBase().getFactsList();
        adapter = new PhotoRecyclerViewAdapter(cFacts, app);
        adapter.notifyDataSetChanged();
        // Registered before any sync can be started from the menu, so no events are missed.
        app.eventBus.register(handler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_list, container, false);
        Log.d(TAG, "onCreateView: ");
        setHasOptionsMenu(true);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items already in the menu before inflating this fragment's own items.
        menu.clear();
        inflater.inflate(R.menu.fact_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
        if (item.getItemId() == R.id.action_sync) {
            // Repeated sync taps are ignored while an upload runs; its end sets the flag back.
            if (uploadProgress) {
                return true;
            }

            // The service is started with an action extra and a sync dialog is shown; the flag
            // stays set until the service reports a total of zero.
            uploadProgress = true;
            Intent intent = new Intent(getActivity(), SyncService.class);
            intent.putExtra("action", 771);
            getActivity().startService(intent);
            Log.d(TAG, "onOptionsItemSelected: start service");
            new SyncFragment().show(getFragmentManager(), "sync");
        }

        // The super result is returned even after the sync item is handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App app = (App) getActivity().getApplication();
        // Unregisters the subscriber from onCreate, then closes the current cursor.
        app.eventBus.unregister(handler);
        cFacts.close();
    }

    public class Handler {
        @Subscribe
        public void onProgressEvent(SyncService.Event.TotalProgress event) {
            // 0 of 0 is posted once the sync is done.
            if (event.getTotal() == 0)
                uploadProgress = false;
        }

        @Subscribe
        public void onUploadEvent(SyncService.Event.SuccessTask event) {
            if (event.task instanceof SyncService.Task.UploadTask) {
                // The target of an upload task is cast to Fact.
                Fact f = (Fact)event.task.getTarget();
                // The facts list is requeried, and the adapter cursor swapped, only when an
                // uploaded fact ends as uploaded.
                if (f.status == Fact.STATUS_UPLOADED) {
                    App app = (App) getActivity().getApplication();
                    cFacts = app.getDataBase().getFactsList();
                    adapter.changeCursor(cFacts);
                }
            }
        }
    }
}
