/*
 * Shows a list of missions loaded from a server, with a copy kept in the cache directory. onCreate
 * reads the cached JSON on a background thread and fetches fresh JSON with OkHttp at the same
 * time. Both sources feed readJson, which parses on its calling thread and hands the finished list
 * to the main thread, where the fresh flag lets the server list win. onCreateView gives the
 * current list to the adapter, and updateView hides the progress bar once any list has loaded. The
 * listener opens a mission page in a browser or sends a join request, reporting the outcome in a
 * Snackbar and through an optional OnResult.
 */
package info.zenrator.zenrator.Fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.zenrator.zenrator.Activity.SplashActivity;
import info.zenrator.zenrator.App;
import info.zenrator.zenrator.MissionRecyclerViewAdapter;
import info.zenrator.zenrator.R;
import info.zenrator.zenrator.data.Mission;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 */
public class MissionFragment extends Fragment {

    /**
     * Stays null until onCreateView runs; readJson checks it to decide whether to push a new list
     * into the adapter or only store it.
     */
    private MissionRecyclerViewAdapter adapter;
    private RecyclerView listView;
    /**
     * Replaced as a whole on the main thread by readJson, never changed in place; onCreateView
     * passes whichever list is current to the adapter.
     */
    private ArrayList<Mission> missions;
    /**
     * Set once any list, cached or fresh, has been parsed; updateView shows nothing until then.
     */
    private boolean loaded;
    /**
     * Becomes true once the server list is posted and never goes back, so any cached list posted
     * later is dropped.
     */
    private boolean fresh;

    private OnListFragmentInteractionListener mListener = new OnListFragmentInteractionListener() {
        @Override
        public void onMissionClick(Mission mission) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://"+getString(R.string.system_domain)+"/"+mission.url)));
        }

        @Override
        public void onMissionJoin(Mission mission, OnResult callback) {
            // Sends a GET to mission/join/<id>; callback may be null, and each branch below checks
            // it.
            App app = (App) getActivity().getApplication();
            app.client.getClient()
                    .newCall(new Request.Builder()
                            .get()
                            .url(app.client.url("mission/join/" + mission.id))
                            .build())
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // The retry action calls onMissionJoin again with the same mission and
                            // callback, so each tap sends a new request.
                            Snackbar.make(getView(), "Error: " + e.getMessage(), Snackbar.LENGTH_SHORT)
                                    .setAction("retry", view -> onMissionJoin(mission, callback))
                                    .show();
                            if (callback != null) {
                                // OkHttp runs these callbacks on its own worker thread, so the
                                // result is posted to the UI thread.
                                getActivity().runOnUiThread(() -> callback.result(false));
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A redirect is treated as a successful join as well. Any other status
                            // is shown with its code, and the caller is told of the failure.
                            if (response.isSuccessful() || response.isRedirect()) {
                                Snackbar.make(getView(), String.format(getString(R.string.mission_subscribe_ok), mission.name), Snackbar.LENGTH_LONG)
                                        .setAction(R.string.title_activity_sync, view -> {
                                            // The sync action calls invalidateRemote on the
                                            // database before starting SplashActivity, so the new
                                            // subscription can show after the next sync.
                                            App app = (App) getActivity().getApplication();
                                            app.getDataBase().invalidateRemote();
                                            startActivity(new Intent(getContext(), SplashActivity.class));
                                        })
                                        .show();
                                if (callback != null) {
                                    getActivity().runOnUiThread(() -> callback.result(true));
                                }
                            } else {
                                Snackbar.make(getView(), getString(R.string.error_internal_error) + ": " + response.code(), Snackbar.LENGTH_SHORT)
                                        .show();
                                if (callback != null) {
                                    getActivity().runOnUiThread(() -> callback.result(false));
                                }
                            }
                            // Closed after either branch so the connection is released.
                            response.close();
                        }
                    });
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon orientation changes).
     */
    public MissionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.missions = new ArrayList<>();
        // The network callback writes this same file name under the application's cache directory;
        // both names must match for the cache to be found.
        File cached = new File(getActivity().getCacheDir(), "web.mission.json");

        // Load from cache
        if (cached.exists()) {
            // Reads in 512-char chunks until read returns -1. A 1200-char file reads 512, 512,
            // 176, then stops.
            Thread t = new Thread() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    try (FileReader fileReader = new FileReader(cached)) {
                        StringBuilder sb = new StringBuilder();
                        char[] buffer = new char[512];
                        int len;
                        do {
                            len = fileReader.read(buffer, 0, 512);
                            if (len > 0) {
                                sb.append(buffer, 0, len);
                            }
                        } while (len > 0);
                        // Marked as cached, so parse errors here are only logged and a later
                        // server list replaces this one.
                        readJson(sb.toString(), true);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                }
            };
            t.start();
        }
        App app = (App) getActivity().getApplication();
        // Sent whether or not a cache exists; the two loads can finish in either order.
        app.client.getClient()
                .newCall(new Request.Builder()
                        .get()
                        .url(app.client.url("mission.json"))
                        .build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        showError(e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Any other status is dropped without a message, leaving only the cached
                        // list, if there is one.
                        if (response.isSuccessful()) {
                            String json = response.body().string();
                            File cached = new File(app.getCacheDir(), "web.mission.json");
                            FileWriter fileWriter = new FileWriter(cached);
                            fileWriter.write(json);
                            fileWriter.close();
                            readJson(json, false);
                        }
                        response.close();
                    }
                });
    }

    /**
     * Expects {"items":[{"id","title","text"}],"meta":{"member":[ids]}}; a missing key or a wrong
     * type throws JSONException. Runs on the cache thread or the OkHttp thread, so it builds a
     * local list and posts it.
     */
    public void readJson(String json, boolean cached) {
        try {
            ArrayList<Mission> missions = new ArrayList<>();
            JSONObject jo = new JSONObject(json);
            Log.d("JSON", "readJson: " + json);
            JSONArray jsonArray = jo.getJSONArray("items");
            JSONArray meta = jo.getJSONObject("meta").getJSONArray("member");
            // The ids of the missions the user has joined; each item is checked against every
            // entry.
            long[] member = new long[meta.length()];
            for (int i = 0; i < meta.length(); i++) {
                member[i] = meta.getLong(i);
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject o = (JSONObject) jsonArray.get(i);
                Mission m = new Mission();
                m.id = o.getLong("id");
                for (int it = 0; it < member.length; it++) {
                    // For example, with member [3, 9], the item with id 9 is marked subscribed and
                    // id 4 is not.
                    if (member[it] == m.id) {
                        m.subscribed = true;
                    }
                }
                m.name = o.getString("title");
                m.description = o.getString("text");
                // Relative path; onMissionClick adds the scheme and domain.
                m.url = "mission/view/" + m.id;
                missions.add(m);
            }
            // Both the cache thread and the network callback can reach this point, and each posts
            // its own list; a cached list that comes after the server's is dropped. With no
            // adapter yet, the list is only stored, and onCreateView picks it up later.
            // The screen may have been left meanwhile, so the main thread is reached without it.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Trace: if the server posts first, fresh becomes true and a later cached post
                // returns here. If the cache posts first, fresh stays false and the server list
                // replaces it.
                if (cached && fresh) {
                    return;
                }
                fresh |= !cached;
                this.missions = missions;
                loaded = true;
                if (adapter != null) {
                    adapter.setItems(missions);
                    updateView();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // A broken cache file is silent, because the network load can still succeed.
            if (!cached) {
                showError(e.getMessage());
            }
        }
    }

    private void showError(String message) {
        // The progress bar gives way to the message; a list that loads later still shows.
        new Handler(Looper.getMainLooper()).post(() -> {
            // getView is null before onCreateView or after the view is destroyed; the message is
            // then dropped.
            if (getView() != null) {
                getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
                Snackbar.make(getView(), "Error: " + message, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mission_list, container, false);
        // Set the adapter
        listView = (RecyclerView) view.findViewById(R.id.list);
        Context context = listView.getContext();
        listView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter starts with whatever list exists now: empty, or one that loaded before the
        // view was created.
        adapter = new MissionRecyclerViewAdapter(missions, mListener);
        listView.setAdapter(adapter);
        // Covers a list that loaded before the view existed, since readJson only calls updateView
        // when an adapter is present.
        updateView();
        return view;

    }

    private void updateView() {
        // The progress bar stays visible until a list has loaded, even an empty one.
        if (loaded && getView() != null) {
            listView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Handles clicks on a mission and requests to join it.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Called by the adapter with the tapped mission.
         */
        void onMissionClick(Mission item);

        /**
         * callback may be null; when given, it receives the result on the UI thread.
         */
        void onMissionJoin(Mission item, OnResult callback);
    }

    public interface OnResult {
        /**
         * true for a 2xx or redirect response; false for a network failure or any other status.
         */
        void result(boolean success);
    }
}
