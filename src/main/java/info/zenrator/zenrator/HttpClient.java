package info.zenrator.zenrator;

import android.content.Context;
import android.content.SharedPreferences;

import info.zenrator.zenrator.data.Fact;
import info.zenrator.zenrator.data.Report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The app's one OkHttp client, whose cookie jar keeps the session; the token kept in the "http"
 * preferences; and the URLs on the system domain that App stores there under "system_domain".
 */
public class HttpClient {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public final SharedPreferences pref;
    public final ApiUrl apiUrl = new ApiUrl();
    /**
     * Session cookies are kept only in memory, so a new process starts without a session. Every
     * access locks on this list.
     */
    private final List<Cookie> cookies = new ArrayList<>();
    private final OkHttpClient client;

    public HttpClient(SharedPreferences pref, Context context) {
        this.pref = pref;
        client = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> list) {
                synchronized (cookies) {
                    for (Cookie cookie : list) {
                        // A cookie replaces any kept one of the same name, whatever its domain or
                        // path, so at most one cookie per name is kept.
                        cookies.removeIf(old -> old.name().equals(cookie.name()));
                        cookies.add(cookie);
                    }
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> result = new ArrayList<>();
                // Expired cookies are pruned before matching, so a lapsed session cookie is never
                // sent.
                for (Cookie cookie : liveCookies()) {
                    if (cookie.matches(url)) result.add(cookie);
                }
                return result;
            }
        }).build();
    }

    private List<Cookie> liveCookies() {
        synchronized (cookies) {
            // Pruning here also makes hasSession false once every cookie has expired.
            cookies.removeIf(cookie -> cookie.expiresAt() < System.currentTimeMillis());
            // A copy is returned so callers iterate outside the lock.
            return new ArrayList<>(cookies);
        }
    }

    public OkHttpClient getClient() {
        return client;
    }

    public HttpUrl url(String path) {
        return url(path, Collections.emptyMap());
    }

    /**
     * https://<system domain>/<path>, a leading slash of path allowed, with query as parameters.
     */
    public HttpUrl url(String path, Map<String, String> query) {
        // One leading slash is dropped so "/a" and "a" give the same URL. The builder encodes the
        // query values.
        HttpUrl.Builder url = HttpUrl.get("https://" + pref.getString("system_domain", "") + "/"
                + (path.startsWith("/") ? path.substring(1) : path)).newBuilder();
        for (Map.Entry<String, String> parameter : query.entrySet()) {
            url.addQueryParameter(parameter.getKey(), parameter.getValue());
        }
        return url.build();
    }

    public boolean hasToken() {
        return pref.getString("token", null) != null;
    }

    /**
     * Forgets the token and the session it opened.
     */
    public void dropToken() {
        // apply() writes to disk later, but the in-memory preferences change at once, so hasToken
        // is false right after this call.
        pref.edit().remove("token").apply();
        synchronized (cookies) {
            cookies.clear();
        }
    }

    public boolean hasSession() {
        return !liveCookies().isEmpty();
    }

    /**
     * Null without a token. The server answers 203 with the session cookie when the token is good.
     */
    public Request requestTokenLogin() {
        if (!hasToken()) return null;
        // The token goes in the form body, so it never appears in the URL.
        return new Request.Builder().url(url("user/login/token"))
                .post(new FormBody.Builder().add("token", pref.getString("token", "")).build())
                .build();
    }

    public class ApiUrl {
        /**
         * The remote database of places and tasks.
         */
        public HttpUrl sync() {
            return url("my/sync/db");
        }

        public HttpUrl report(Report report) {
            // The URL is the same for every report.
            return url("my/sync/report");
        }

        /**
         * The photo goes up with its location and hash as parameters, as FactSyncTask sends it.
         */
        public HttpUrl photo(Fact fact) {
            HashMap<String, String> map = new HashMap<>();
            // The numbers are sent as text in Java's default double form, e.g. 55.76 becomes
            // "55.76".
            map.put("lat", fact.location.getLatitude() + "");
            map.put("lng", fact.location.getLongitude() + "");
            map.put("accuracy", fact.location.getAccuracy() + "");
            map.put("hash", fact.hash);
            return url("my/sync/hash", map);
        }
    }
}
