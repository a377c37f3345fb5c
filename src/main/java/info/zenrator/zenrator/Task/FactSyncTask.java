/*
 * Uploads captured facts one at a time, posting each image file as JPEG with its location and hash
 * in the query, and deletes the file from disk once the server answers 201. Progress is published
 * as (done, total) after each upload. retry is one budget for the whole task, not per fact, so
 * failures on earlier facts leave fewer attempts for later ones.
 */
package info.zenrator.zenrator.Task;

import android.os.AsyncTask;
import android.util.Log;

import info.zenrator.zenrator.HttpClient;
import info.zenrator.zenrator.data.Fact;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FactSyncTask extends AsyncTask<Fact, Integer, Boolean> {
    final static MediaType mediaType = MediaType.parse("image/jpeg");

    public HttpClient client;
    public Boolean restart = false;
    protected Integer total;
    public int retry = 3;

    @Override
    protected Boolean doInBackground(Fact... facts) {
        total = facts.length;
        Integer done = 0;
        for (Fact f:facts) {
            // retry budget is shared across all facts of this task
            while (retry > 0) {
                if (this.sendFact(f)) {
                    f.file.delete();
                    publishProgress(++done, total);
                    break;
                }
                // Example with retry 3: a first fact that fails twice and then succeeds leaves one
                // attempt, so the next fact's first failure brings retry to 0 and the task returns
                // false.
                retry--;
                if (retry < 1) return false;
            }
        }
        return true;
    }
    
    protected boolean sendFact(Fact f) {

        try {

            // Location values become strings by concatenation with an empty string; the map goes
            // to client.url together with the path.
            final HashMap<String, String> map = new HashMap<>();
            map.put("lat", f.location.getLatitude()+"");
            map.put("lng", f.location.getLongitude()+"");
            map.put("accuracy", f.location.getAccuracy()+"");
            map.put("hash", f.hash);

            Request request = new Request.Builder()
                    .url(client.url("my/sync/hash", map ))
                    .post(RequestBody.create(mediaType, f.file))
                    .build();

            Response response = client.getClient().newCall(request).execute();
            boolean success = response.code() == 201;

            if (success) Log.d("SYNC", "fact upload, success");
            else {
                Log.e("SYNC", "fact upload failed. " +
                "Request [" + request.url().toString() + "]" +
                " got response code: " + response.code() + "text: " + response.body().string());
            }

            response.close();

            return success;

        } catch (IOException e) {
            Log.e("SYNC", "fact upload failed");
            e.printStackTrace();
            return false;
        }
    }

}
