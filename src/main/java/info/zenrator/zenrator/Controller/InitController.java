/*
 * Runs the login flow shown in LoginActivity. nextStep is the dispatcher: from the client's token
 * and session and the remote database's state, it picks the intro, a token login, a database
 * download or the NavigationActivity. Each of these async paths calls nextStep again on success.
 * Screens are shown through gotoFragment, which uses the attached LoginActivity when there is one;
 * otherwise it keeps the fragment in mNextFragment and starts LoginActivity, so that attach can
 * show it. OkHttp callbacks move to the main thread before touching fragments, and mProgress
 * always holds the progress screen made most recently by createProgress.
 */
package info.zenrator.zenrator.Controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.jaredrummler.android.device.DeviceName;

import info.zenrator.zenrator.Activity.LoginActivity;
import info.zenrator.zenrator.Activity.NavigationActivity;
import info.zenrator.zenrator.Activity.SplashActivity;
import info.zenrator.zenrator.App;
import info.zenrator.zenrator.DataBasesHandler;
import info.zenrator.zenrator.Fragment.AuthFragment;
import info.zenrator.zenrator.Fragment.IntroFragment;
import info.zenrator.zenrator.Fragment.ProgressFragment;
import info.zenrator.zenrator.Fragment.SyncFragment;
import info.zenrator.zenrator.HttpClient;
import info.zenrator.zenrator.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State outlives any single activity: attach and detach set mActivity as LoginActivity comes and
 * goes, while originContext from init stays as the fallback for starting activities.
 */
public class InitController extends Controller {
    private static final String TAG = "InitController";
    /**
     * Fragment waiting for an activity to show it; while non-null, a LoginActivity launch is
     * already pending, so gotoFragment does not start another.
     */
    private Fragment mNextFragment;
    private SyncFragment mSync;
    /**
     * Auth and intro screens are created once and reused by gotoAuth and gotoIntro; gotoMail
     * builds a new AuthFragment instead.
     */
    private AuthFragment fAuth;
    private IntroFragment fIntro;
    /**
     * Context given to init, used to start activities whenever mActivity is null.
     */
    private Context originContext;
    /**
     * Current progress screen; gotoFragment compares against it by reference to keep progress
     * screens off the back stack.
     */
    ProgressFragment mProgress;
    LoginActivity mActivity;

    public InitController(App app) {
        super(app);
    }

    /**
     * Shows the fragment that was requested while no activity was attached, then clears it so a
     * later detached request launches LoginActivity again.
     */
    public void attach(LoginActivity activity) {
        mActivity = activity;
        if (mNextFragment != null) {
            gotoFragment(mNextFragment);
            mNextFragment = null;
        }
    }

    /**
     * After this, gotoFragment stores fragments instead of committing them, and logout and
     * nextStep fall back to originContext.
     */
    public void detach() {
        mActivity = null;
    }

    public void init(Context context) {
        Log.d(TAG, "init: call");
        // Stored before nextStep runs, because nextStep may reach gotoFragment or startActivity
        // with no activity attached yet.
        originContext = context;
        nextStep();
    }

    private void test() {
        createProgress(() -> {
            mProgress.setText("test!");
            mProgress.setButtonOk("again!", v -> test());
        });
        String body = "{}";
        try {
            JSONObject json = new JSONObject();
            JSONArray actions = new JSONArray();
            for (int i = 0; i < 5; i++) {
                JSONObject action = new JSONObject();
                action.put("req_id", i);
                action.put("method", "fact.hash");
                JSONObject data = new JSONObject();
                data.put("md5", "testmd5: " + i);
                data.put("sha256", "testsha256:" + i);
                data.put("size", 312834724 - 127 * i);
                data.put("lat", 35.0364 + 0.0003 * i);
                data.put("lng", 48.4738 - 0.0001 * i);
                data.put("accuracy", 114 - 12 * i);
                action.put("data", data);
                actions.put(action);
            }
            for (int i = 0; i < 5; i++) {
                JSONObject action = new JSONObject();
                action.put("req_id", i);
                action.put("method", "report.add");
                JSONObject data = new JSONObject();
                data.put("md5", "testmd5: " + i);
                data.put("sha256", "testsha256:" + i);
                data.put("size", 312834724 - 127 * i);
                data.put("lat", 35.0364 + 0.0003 * i);
                data.put("lng", 48.4738 - 0.0001 * i);
                data.put("accuracy", 114 - 12 * i);
                action.put("data", data);
                actions.put(action);
            }
            json.put("action", actions);
            body = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Request request = new Request.Builder().url(app.client.url("my/transaction")).post(RequestBody.create(HttpClient.JSON, body)).build();
        app.client.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "onFailure: " + e.toString());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "onResponse: \n" + response.body().string());
                response.body().close();
            }
        });
    }

    private void progressTest() {
        createProgress(() -> {
            mProgress.setText("progress test");
        });

        class Test extends AsyncTask<Integer, Integer, Boolean> {

            @Override
            protected Boolean doInBackground(Integer[] integers) {
                int max = integers[0];
                int curr = 0;
                while (curr < max) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return false;
                    }
                    curr++;
                    publishProgress(curr, max);
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                mProgress.setMax(values[1]);
                mProgress.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);

                nextStep();
            }
        }

        Test t = new Test();
        t.execute(10);
    }

    /**
     * Checks run in a fixed order: token, then session, then remote database. Example: a token and
     * a session with a valid remote database go straight to NavigationActivity, while a token
     * without a session starts tokenLogin, whose 203 answer re-enters here.
     */
    public void nextStep() {
        Log.d(TAG, "nextStep: ?");
        // Without a stored token nothing else is tried and the intro is shown.
        if (!app.client.hasToken()) {
            Log.d(TAG, "nextStep: intro");
            gotoIntro();
        } else {
            ConnectivityManager cm =
                    (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // A missing active network counts as not connected; the result is only logged, and the
            // flow continues either way.
            boolean isConnected = networkInfo != null && networkInfo.isConnected();
            if (!isConnected) {
                Log.d(TAG, "nextStep: network error");
            }
            if (!app.client.hasSession()) {
                if (app.client.hasToken()) {
                    Log.d(TAG, "nextStep: use token");
                    // Session is created by the token login; its 203 callback calls nextStep,
                    // which then reaches the database check.
                    tokenLogin();
                } else {
                    Log.d(TAG, "nextStep: show intro");
                    gotoIntro();
                }
            } else {
                // A missing or invalid remote database is downloaded first; download_remote calls
                // nextStep after a successful transfer, so both checks run again.
                if (!app.getDataBase().hasRemote() || !app.getDataBase().isValid()) {
                    Log.d(TAG, "nextStep: download db");
                    download_remote();
                } else {
                    Log.d(TAG, "nextStep: start");
                    Intent i = new Intent(app, NavigationActivity.class);
                    // With an attached activity it is finished after the start, so back does not
                    // return to the login screens; otherwise the stored context starts the
                    // activity.
                    if(mActivity!=null) {
                        mActivity.startActivity(i);
                        mActivity.finish();
                    }
                    else {
                        originContext.startActivity(i);
                    }
                }
            }
        }
    }


    public void gotoIntro() {
        if (fIntro == null) {
            fIntro = new IntroFragment();
        }
        gotoFragment(fIntro);
    }

    public void gotoMail() {
        // A fresh AuthFragment built with the true flag, unlike the cached one gotoAuth uses.
        gotoFragment(AuthFragment.newInstance(true));
    }

    public void gotoRegister() {
        // Opens the registration page on the system domain in a browser; mActivity is dereferenced
        // directly here, so an activity must be attached.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + mActivity.getString(R.string.system_domain) + "/user/register"));
        mActivity.startActivity(i);
    }

    public void gotoAuth() {
        if (fAuth == null) {
            fAuth = new AuthFragment();
        }
        gotoFragment(fAuth);
    }

    private void gotoFragment(Fragment fragment) {
        // Picks the attached activity first and falls back to the context from init.
        Context c = mActivity != null? mActivity : originContext;
        gotoFragment(fragment, c);
    }

    private void gotoFragment(Fragment fragment, Context context) {
        if (mActivity != null) {
            // Replaces whatever is in main_frame, so only one login screen is shown at a time.
            FragmentTransaction trans = mActivity.getSupportFragmentManager()
                    .beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.main_frame, fragment);

            // Progress screens are not put on the back stack, so back skips over them to the
            // previous real screen.
            if (mProgress != fragment) {
                trans.addToBackStack(null);
            }

            trans.commit();
            // The toolbar is made visible on every committed screen change.
            mActivity.toolbar.setVisibility(View.VISIBLE);
        } else {
            // No activity is available, so the fragment is stored and LoginActivity is launched,
            // unless one is already on its way. attach then shows the stored fragment.
            if (mNextFragment == null)
                context.startActivity(new Intent(app, LoginActivity.class));
            mNextFragment = fragment;
        }
    }

    /**
     * Replaces the progress screen: the old fragment is removed with commitAllowingStateLoss,
     * which does not throw if the activity has already saved its state. onReady is handed to
     * ProgressFragment.create, and the callers set the text and buttons on mProgress inside it.
     * Without an activity the old fragment is not removed, and the new one becomes the pending
     * fragment.
     */
    final void createProgress(Runnable onReady) {
        if (mProgress != null) {
            if(mActivity!=null) {
                mActivity.getSupportFragmentManager()
                        .beginTransaction().remove(mProgress).commitAllowingStateLoss();
            }
        }
        mProgress = ProgressFragment.create(onReady);
        gotoFragment(mProgress);
    }

    /**
     * Runs r on the main thread. Unlike mActivity.runOnUiThread it needs no attached activity, since
     * an answer can come before the LoginActivity started by init has attached, or after it paused.
     */
    private void runOnUiThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    final void tokenLogin() {
        Log.d(TAG, "tokenLogin: ");
        // A null request means no token login is possible, and the method then changes no screen
        // at all.
        Request request = app.client.requestTokenLogin();
        if (request != null) {
            createProgress(() -> mProgress.setText("Авторизация"));
            app.client.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("AUTH", "error1: " + e.getMessage());
                    // Failure builds a new progress screen with Back to the intro and Retry
                    // calling tokenLogin again.
                    runOnUiThread(() -> createProgress(() -> {
                        mProgress.setText("Ошибка соединения: " + e.getMessage());
                        mProgress.setButtonCancel("Назад", v -> gotoIntro());
                        mProgress.setButtonOk("Повторить", v -> tokenLogin());
                    }));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Only status 203 counts as success; any other code shows the response body as
                    // the error text, with the same Back and Retry buttons.
                    if (response.code() != 203) {
                        String err = response.body().string();
                        Log.d("AUTH", "not 203: " + err);
                        runOnUiThread(() -> createProgress(() -> {
                            mProgress.setText("Ошибка авторизации: " + err);
                            mProgress.setButtonCancel("Назад", v -> gotoIntro());
                            mProgress.setButtonOk("Повторить", v -> tokenLogin());
                        }));
                    } else {
                        runOnUiThread(() -> {
                            nextStep();
                        });
                    }
                    // Closed after the body has been read, or not read in the 203 branch, so the
                    // connection is released on both paths.
                    response.close();
                }
            });
        }
    }


    /**
     * Sends credentials along with the device serial and an info string of the form "<device name>
     * | Android <release>". Status 202 returns the token as the body, and 406 means a wrong
     * password. callback runs on the main thread after either result, and when the request
     * itself fails.
     */
    public void passwordEnter(String login, String password, View snackbar,Runnable callback) {
        Request request = new Request.Builder()
                .url("https://" + app.getString(R.string.system_domain) + "/user/login/device")
                .post(new FormBody.Builder()
                        .add("login", login)
                        .add("password", password)
                        .add("id", Build.SERIAL)
                        .add("info", DeviceName.getDeviceName()+" | Android "+Build.VERSION.RELEASE)
                        .build()
                ).build();
        app.client.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                String error = null;
                String code = null;
                try {
                    // A 202 body is the device token itself, kept as plain text.
                    if (response.code() == 202) {
                        code = response.body().string();
                    } else if (response.code() == 406) {
                        error = app.getString(R.string.error_wrong_password);
                        Log.d(TAG, "onResponse: "+error);
                    } else {
                        // Other statuses append the code to the generic error, for example status
                        // 500 gives the internal error text followed by ": 500".
                        error = app.getString(R.string.error_internal_error)+": "+response.code();
                        Log.d(TAG, "onResponse: "+error);
                    }
                } catch (IOException e) {
                    error = app.getString(R.string.error_internal_error);
                    Log.d(TAG, "onResponse: "+error);
                }
                response.close();
                // Copied into final locals so the main-thread lambda can capture them.
                final String ferror = error;
                final String fbody = code;
                runOnUiThread(() -> {
                    if (ferror != null) {
                        Log.d("AUTH", "error:  " + ferror);
                        // On error the snackbar shows the message, the callback runs, and the auth
                        // screen is shown again.
                        Snackbar.make(snackbar, ferror, Snackbar.LENGTH_LONG).show();
                        callback.run();
                        gotoAuth();
                    } else {
                        // The token is saved under "token" in the client's preferences before
                        // nextStep runs; apply writes it to memory at once and to disk in the
                        // background.
                        SharedPreferences.Editor editor = app.client.pref.edit();
                        editor.putString("token", fbody);
                        editor.apply();
                        callback.run();
                        nextStep();
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    // A failed request shows the exception message and returns to the auth screen,
                    // just as a rejected login does.
                    Snackbar.make(snackbar, e.getMessage(), Snackbar.LENGTH_LONG).show();
                    callback.run();
                    gotoAuth();
                });
            }
        });
    }

    /**
     * Uses the same endpoint and device fields as passwordEnter but sends a code instead of login
     * and password; 202 returns the token, 406 means a wrong code, and no callback is run.
     */
    public void codeEnter(String text, View snackbar) {
        Request request = new Request.Builder()
                .url("https://" + app.getString(R.string.system_domain) + "/user/login/device")
                .post(new FormBody.Builder()
                        .add("code", text)
                        .add("id", Build.SERIAL)
                        .add("info", DeviceName.getDeviceName()+" | Android "+Build.VERSION.RELEASE)
                        .build()
                ).build();
        app.client.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                String error = null;
                String code = null;
                try {
                    if (response.code() == 202) {
                        code = response.body().string();
                    } else if (response.code() == 406) {
                        error = app.getString(R.string.error_wrong_code);
                    } else {
                        error = app.getString(R.string.error_internal_error)+": "+response.code();
                    }
                } catch (IOException e) {
                    error = app.getString(R.string.error_internal_error);
                }
                response.close();
                final String ferror = error;
                final String fbody = code;
                runOnUiThread(() -> {
                    if (ferror != null) {
                        Log.d("AUTH", "error:  " + ferror);
                        Snackbar.make(snackbar, ferror, Snackbar.LENGTH_LONG).show();
                        gotoAuth();
                    } else {
                        SharedPreferences.Editor editor = app.client.pref.edit();
                        editor.putString("token", fbody);
                        editor.apply();
                        nextStep();
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    Snackbar.make(snackbar, e.getMessage(), Snackbar.LENGTH_LONG).show();
                    gotoAuth();
                });
            }
        });
    }

    public void download_remote(){
        // Shows the progress screen first; the transfer then updates its bar through
        // onProgressUpdate.
        createProgress(()-> mProgress.setText("Загрузка информации"));
        AsyncTask t = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                boolean r;
                File file = null;
                OutputStream output = null;
                // FORCE_NETWORK bypasses OkHttp's cache, so a stale cached database is never
                // reused.
                Request request = new Request.Builder().url(app.client.apiUrl.sync()).cacheControl(CacheControl.FORCE_NETWORK).build();
                // The response, and with it the body's stream, is closed however the transfer ends.
                try (Response response = app.client.getClient().newCall(request).execute()) {
                    // Download goes to a temporary file in the cache directory, so remote.db is
                    // touched only once a 201 transfer has fully completed.
                    file = File.createTempFile("sync", ".db", app.getCacheDir());
                    // Only status 201 is treated as a database download.
                    if (response.code() == 201) {
                        InputStream is = response.body().byteStream();
                        BufferedInputStream input = new BufferedInputStream(is);
                        output = new FileOutputStream(file);
                        byte[] data = new byte[1024];
                        long total = 0;
                        // contentLength is -1 when the server sends no length, and the bar maximum
                        // is then -1 too.
                        long length = response.body().contentLength();
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);
                            // Reports bytes so far and the total as boxed longs. Example: after
                            // three full 1024-byte reads of a 10240-byte body, the values are 3072
                            // and 10240.
                            publishProgress(total,length);
                        }

                        output.flush();
                        output.close();
                        input.close();
                        response.close();
                        // The open remote database is closed before its file is deleted and
                        // replaced.
                        app.getDataBase().closeRemote();
                        // A failed delete is only logged, and the rename below is still attempted.
                        boolean deleted = new File(app.getFilesDir() + "/remote.db").delete();
                        if (!deleted) {
                            Log.e(TAG, "doInBackground: unable to delete remote.db");
                        }

                        file.renameTo(new File(app.getFilesDir() + "/remote.db"));

                        SharedPreferences sharedPreferences = app.getSharedPreferences("db", Context.MODE_PRIVATE);
                        // commit is synchronous here because the code is already on a background
                        // thread. The current remote_version is stored after every successful
                        // download.
                        sharedPreferences.edit().putInt("remote_version", DataBasesHandler.remote_version).commit();
                        r = true;
                    } else {
                        // 401 means the token was rejected, so the user is logged out on the main
                        // thread; any other status just fails.
                        if (response.code() == 401) {
                            runOnUiThread(()->logout());
                        }
                        response.close();
                        r = false;
                    }
                } catch (IOException e) {
                    Log.d("SYNC", "onResponse: IOException");
                    e.printStackTrace();
                    // A transfer that broke off leaves no partial file behind.
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (file != null) {
                        file.delete();
                    }
                    r = false;
                }
                return r;
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                super.onProgressUpdate(values);
                // Values arrive as Long objects; they are unboxed to long and then narrowed to int
                // for the progress bar.
                mProgress.setMax((int)(long)values[1]);
                mProgress.setProgress((int)(long)values[0]);
            }

            @Override
            protected void onPostExecute(Object r) {
                super.onPostExecute(r);
                // Success re-enters nextStep, which checks hasRemote and isValid again. Failure
                // shows a progress screen with a retry button, made anew, as the progress screen
                // may not have its view yet.
                if((boolean)r){
                    nextStep();
                }
                else {
                    createProgress(() -> {
                        mProgress.setText("Ошибка загрузки");
                        mProgress.setButtonCancel("Повторить", v -> {
                            download_remote();
                        });
                    });
                }
            }
        };

        t.execute();
    }

    /**
     * Drops the token and opens SplashActivity, which leads to the intro, falling back to the
     * stored context when no activity is attached.
     */
    public void logout() {
        // Token is dropped first, so the fresh SplashActivity flow finds no token and nextStep
        // shows the intro.
        app.client.dropToken();
        Intent i = new Intent(app, SplashActivity.class);
        Context c = mActivity != null? mActivity : originContext;
        c.startActivity(i);
    }
}
