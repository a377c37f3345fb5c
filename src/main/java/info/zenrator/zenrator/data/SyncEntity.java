/*
 * Wraps one object to send to the server, together with two strategies. The serializer turns data
 * into JSON, and the requestBuilder turns the entity into an OkHttp POST. buildRequest hands the
 * entity to the builder, and the report builder in turn calls serialize, so data, serializer and
 * builder must match in type. The static instances provide report and fact serializers and report
 * and photo builders.
 */
package info.zenrator.zenrator.data;

import android.util.Log;

import info.zenrator.zenrator.HttpClient;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncEntity {
    public int state = STATE_INIT;
    public Object data;

    /**
     * Defaults to posting a report, so data must be a Report unless the builder is replaced.
     */
    public iRequestBuilder requestBuilder = reportBuilder;
    public iSerializer serializer;

    public static final int TYPE_UNKNOWN=0;
    public static final int TYPE_REPORT=1;
    public static final int TYPE_FACT = 2;
    public static final int TYPE_IMAGE = 3;

    public static final int STATE_INIT= 0;
    public static final int STATE_IN_REQUEST = 1;


    /**
     * Needs serializer to be set first; if JSON conversion fails, it logs the error and returns
     * null.
     */
    public String serialize() {
        String json = null;
        try {
            json = serializer.serialize(data).toString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }


    public Request buildRequest(HttpClient client) {
        return requestBuilder.build(client, this);
    }

    public interface iSerializer {
        JSONObject serialize(Object r);
    }


    public interface iRequestBuilder {
        Request build(HttpClient client, SyncEntity e);

    }

    /**
     * Gets the URL from the client's apiUrl for the Report in data and posts serialize() as JSON,
     * so a matching serializer must be set.
     */
    public static final iRequestBuilder reportBuilder = (client, se) -> new Request.Builder()
            .url(client.apiUrl.report((Report)se.data))
            .post(RequestBody.create(HttpClient.JSON, se.serialize()))
            .build();

    /**
     * Posts the fact's file bytes as image/jpeg and never uses the serializer.
     */
    public static final iRequestBuilder photo = (client, se) -> {
        Fact f = (Fact)se.data;

        return new Request.Builder()
                    .url(client.apiUrl.photo(f))
                    .post(RequestBody.create(MediaType.parse("image/jpeg"), f.file))
                    .build();

    };



    /**
     * Omits "object" when it is -1 and "extras" when it is null, and sends facts only by their
     * hashes. r.facts must be non-null, because the loop does not check it.
     */
    public static final iSerializer report = new iSerializer() {
        @Override
        public JSONObject serialize(Object o) {
            JSONObject j = new JSONObject();
            Report r = (Report) o;
            try {
                if (r.object != -1)
                    j.put("object", r.object);
                j.put("created", r.created);
                if (r.extras != null)
                    j.put("extras", r.extras);
                j.put("task", r.task);
                j.put("org", r.org);
                JSONArray s = new JSONArray();
                for(Fact f: r.facts) {
                    s.put(f.hash) ;
                }
                j.put("facts", s);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d("Report", j.toString());
            return j;
        }
    };


    /**
     * Tags the output with _type 2 (TYPE_FACT); lat, lng and accuracy are added only when a
     * location is present.
     */
    public static final iSerializer fact = new iSerializer() {
        @Override
        public JSONObject serialize(Object o) {
            JSONObject j = new JSONObject();
            Fact f = (Fact) o;
            try {
                j.put("_type", TYPE_FACT);
                j.put("hash", f.hash);
                j.put("created", f.created);
                if (f.location != null) {
                    j.put("lat", f.location.getLatitude());
                    j.put("lng", f.location.getLongitude());
                    j.put("accuracy", f.location.getAccuracy());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return j;
        }
    };


}
