/*
 * Uploads image files one by one, posting each as JPEG to a path that ends in its file name, and
 * counts only a 201 reply as success. A file that fails gets one more attempt while the shared
 * retry budget is above zero. Progress is published as (done, total) after each file that is sent.
 */
package info.zenrator.zenrator.Task;

import android.os.AsyncTask;
import android.util.Log;

import info.zenrator.zenrator.HttpClient;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PhotoSyncTask extends AsyncTask<File, Integer, Boolean> {
    final public static MediaType mediaType = MediaType.parse("image/jpeg");

    public HttpClient client;
    public Boolean restart = false;
    protected Integer total;
    public int retry = 3;

    @Override
    protected Boolean doInBackground(File... files) {
        total = files.length;
        Integer done = 0;
        for (File f:files) {
            if (this.sendFile(f)) {
                publishProgress(++done, total);
                continue;
            }
            // Example with retry 3: the first three files that fail once each use one unit of the
            // budget. A fourth first-time failure finds retry at 0 and ends the task with false
            // without a second try.
            if (retry < 1) return false;
            retry--;
            // A file that fails its second attempt too ends the task with false.
            if (!this.sendFile(f)) return false;
            publishProgress(++done, total);
        }
        return true;
    }
    
    protected boolean sendFile(File f) {

        try {

            Request request = new Request.Builder()
                    .url(client.url("/my/sync/" + f.getName()))
                    .post(RequestBody.create(mediaType, f))
                    .build();

            Response response = client.getClient().newCall(request).execute();
            boolean success = response.code() == 201;

            if (success) Log.d("SYNC", "photo upload, success");
            else {
                Log.e("SYNC", "photo upload failed. " +
                "Request [" + request.url().toString() + "]" +
                " got response code: " + response.code());
            }

            response.close();

            return success;

        } catch (IOException e) {
            Log.e("SYNC", "photo upload failed");
            e.printStackTrace();
            return false;
        }
    }

}
