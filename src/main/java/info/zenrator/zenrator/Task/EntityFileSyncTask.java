package info.zenrator.zenrator.Task;

import android.os.AsyncTask;
import android.util.Log;

import info.zenrator.zenrator.HttpClient;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Batches the given files into JSON array bodies posted to /my/sync, deleting each file only after
 * a 201 answer.
 */
public class EntityFileSyncTask extends AsyncTask<File, Integer, Boolean> {

    public HttpClient client;
    public Boolean restart = false;
    protected Integer total;
    protected ArrayList<File> active_upload;
    /**
     * Joins whole file contents into one JSON array until the sync_max_request byte budget runs
     * out; the files added are recorded in active_upload.
     */
    protected String createBody(ArrayList<File> files) {
        int length = client.pref.getInt("sync_max_request", 100000);
        int buff_size = client.pref.getInt("read_buff_size", 5000);
        StringBuilder json = new StringBuilder(length);
        json.append('[');
        Boolean first = true;
        active_upload = new ArrayList<>();
        o:
        for (File e:files) {
            if (!e.isFile()) continue;
            int current_length = json.length();
            try (FileReader r = new FileReader(e)) {
                char[] buff = new char[buff_size];
                if (!first) {
                    json.append(',');
                } else first = false;

                int bs;
                while (( bs = r.read(buff)) > 0 ){
                    String part = new String(buff, 0, bs);
                    // The budget counts UTF-8 bytes, not chars, so multi-byte text uses it up
                    // faster than json.length() suggests.
                    length -= part.getBytes("UTF-8").length;
                    // A file that would overflow the budget is cut back to current_length and the
                    // batch ends there.
                    if (length < 1) {
                        json.setLength(current_length);
                        break o;
                    }
                    json.append(part);
                }
                // Only a file that went into the body whole is recorded, once.
                active_upload.add(e);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        json.append(']');
        Log.d("SYNC", json.toString());
        return json.toString();
    }

    @Override
    protected Boolean doInBackground(File... files) {
        // No session means nothing is sent and no file is touched.
        if (files.length == 0 || !client.hasSession()) return false;

        ArrayList<File> list = new ArrayList<>( Arrays.asList(files) );
        total = files.length;
        Integer done = 0;

        // The loop ends when list is empty, or at the first batch that is not accepted.
        while (list.size() > 0) {
            String json = this.createBody(list);
            // A batch that no file fits in would be sent again and again.
            if (active_upload.isEmpty()) return false;

            Request request = new Request.Builder()
                    .url(client.url("/my/sync"))
                    .post(RequestBody.create(HttpClient.JSON, json))
                    .build();

            try {
                Response response = client.getClient().newCall(request).execute();
                boolean success = response.code() == 201;

                if (success) {
                    // Deleting happens only on a 201, so a file is removed once the server has
                    // accepted its batch, and it leaves the list.
                    for (File f:active_upload) f.delete();
                    done += active_upload.size();
                    list.removeAll(active_upload);
                    active_upload.clear();
                } else {
                    Log.e("SYNC", "sync request failed, got response code: " + response.code());
                }
                response.close();
                // A refused batch would only be sent again; it ends the task as a transport
                // error does.
                if (!success) return false;

            } catch (IOException e) {
                Log.e("SYNC", "sync request failed, resending");
                e.printStackTrace();
                // Any transport error ends the whole task, leaving the unsent files on disk.
                active_upload.clear();
                return false;
            }
        }

        return true;
    }

}
