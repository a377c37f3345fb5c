/*
 * Custom app bar that finds its toolbar and a progress bar among its inflated children and shows
 * sync progress in that bar. attachActivity with a title registers an EventHandler on the app's
 * event bus, so TotalProgress events drive showProgress, and onDetachedFromWindow unregisters it.
 * Progress requested before inflation is kept in the mProgress fields and applied once
 * onFinishInflate has found the bar.
 */
package info.zenrator.zenrator.View;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import info.zenrator.zenrator.App;
import info.zenrator.zenrator.R;
import info.zenrator.zenrator.Service.SyncService;

import org.greenrobot.eventbus.Subscribe;

public class AppBarLayout extends android.support.design.widget.AppBarLayout {

    private static final String TAG = "AppBarLayout";

    Toolbar mToolbar;
    ProgressBar mProgressBar;
    EventHandler handler;
    /**
     * Pending progress, filled by showProgress while the bar does not exist yet and cleared by
     * hideProgress.
     */
    int mProgressCurrent = 0;
    int mProgressTotal = 0;
    boolean mProgressVisible = false;

    public AppBarLayout(Context context) {
        super(context);
    }

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Needs onFinishInflate to have run first, since mToolbar is null before it.
     */
    public void attachActivity(AppCompatActivity activity) {
        activity.setSupportActionBar(mToolbar);
    }
    public void attachActivity(AppCompatActivity activity, String title) {
        attachActivity(activity);
        mToolbar.setTitle(title);

        App app = (App) getContext().getApplicationContext();
        handler = new AppBarLayout.EventHandler(this);
        // Shows the app's current progress at once, so a screen opened in the middle of a sync
        // does not wait for the next event.
        showProgress(app.progressHandler.getDone(), app.progressHandler.getTotal());
        app.eventBus.register(handler);
    }
    public void setTitle(String title) {
        mToolbar.setTitle(title);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        if (mProgressBar != null) {
            // Below API 21 the bar is tinted with a color filter, once on the determinate drawable
            // and once on the indeterminate one.
            if (Build.VERSION.SDK_INT < 21) {
                mProgressBar.getProgressDrawable().setColorFilter(Color.argb(255, 242, 0, 85), PorterDuff.Mode.SRC_IN);
                mProgressBar.getIndeterminateDrawable().setColorFilter(Color.argb(255, 242, 0, 85), PorterDuff.Mode.SRC_IN);
            }
            if (mProgressVisible) {
                showProgress(mProgressCurrent, mProgressTotal);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        App app = (App) getContext().getApplicationContext();
        // Unregistering lets the bus drop its reference to the handler, and through it the
        // reference to this view.
        if (handler != null) app.eventBus.unregister(handler);
        handler = null;
    }

    public static class EventHandler {
        private AppBarLayout layout;
        EventHandler(AppBarLayout layout) { this.layout = layout; }
        @Subscribe
        public void onProgress(SyncService.Event.TotalProgress e) {
            layout.showProgress(e.getDone(), e.getTotal());
        }
    }

    public void showProgress(int current, int total) {
        Log.d(TAG, "showProgress: ");
        // A total of 0 or a finished count hides the bar. Otherwise a current of 0 shows an
        // indeterminate bar, and e.g. (2, 5) sets max 5 and progress 2.
        if (total == 0 || current == total) {
            hideProgress();
        } else {
            if (mProgressBar == null) {
                // not inflated yet; applied in onFinishInflate
                mProgressVisible = true;
                mProgressCurrent = current;
                mProgressTotal = total;
                return;
            }
            boolean indeterminate = current == 0;
            mProgressBar.setIndeterminate(indeterminate);
            if (!indeterminate) {
                mProgressBar.setMax(total);
                mProgressBar.setProgress(current);
            }
            mProgressBar.setVisibility(View.VISIBLE);

        }
    }

    public void hideProgress() {
        Log.d(TAG, "hideProgress: ");
        mProgressVisible = false;
        mProgressCurrent = 0;
        mProgressTotal = 0;
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    public void showProgress() {
        // (0, 0) falls into the total == 0 branch, so this call hides the bar.
        showProgress(0, 0);
    }

}
