/*
 * Uploads SyncEntity objects one after another on a background thread, each through the Request it
 * builds for itself from client. doInBackground walks the entities in order, and sendRequest makes
 * one blocking call that counts only a 201 reply as success. After each accepted entity it
 * publishes (done, total) and calls onUpload, a no-op hook for subclasses. The first entity whose
 * attempts all fail ends the task with false.
 */
package info.zenrator.zenrator.Task;

import android.os.AsyncTask;
import android.util.Log;

import info.zenrator.zenrator.HttpClient;
import info.zenrator.zenrator.data.SyncEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.Request;
import okhttp3.Response;

public class EntitySyncTask extends AsyncTask<SyncEntity, Integer, Boolean> {

    public HttpClient client;
    public Boolean restart = false;
    public int retry = 3;

    @Override
    protected Boolean doInBackground(SyncEntity... entities) {
        if (entities.length == 0) return false;
        ArrayList<SyncEntity> list = new ArrayList<>(Arrays.asList(entities));
        Integer total = entities.length;
        Integer done = 0;

        Log.d("SYNC", "doInBackground: requests: " + entities.length + " , retries: " + retry);
        o:
        for (SyncEntity e:entities) {
            // A null entry stops the walk early, and the task then returns true for what was sent
            // before it.
            if (e == null) break;
            Request r = e.buildRequest(client);
            // Each entity gets at least one attempt: retry 3 gives three attempts, while 0 or a
            // negative value gives one. The same Request object is sent on each attempt.
            for (int i = retry < 1 ? 1 : retry; i > 0; i--) {
                if (this.sendRequest(r)) {
                    publishProgress(++done, total);
                    onUpload(e);
                    continue o;
                }
            }
            // all attempts for this entity failed
            return false;
        }

        return true;
    }

    public void onUpload(SyncEntity e) {}

    protected boolean sendRequest(Request request) {
        Log.i("SYNC", "sending " + request.method() + " request to url " + request.url());
        try {
            Response response = client.getClient().newCall(request).execute();
            boolean success = response.code() == 201;

            if (! success) {
                Log.e("SYNC", "sync request failed, got response code: " + response.code());
                Log.d("BODY", response.body().string());
            }
            response.body().close();
            response.close();

            return success;

        } catch (IOException e) {
            Log.e("SYNC", "sync request failed, resending");
            e.printStackTrace();
            return false;
        }
    }

}
