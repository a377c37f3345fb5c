/*
 * A progress panel with a message, a bar and two optional buttons, which a host can drive before
 * or after its view exists. create supplies a callback that runs each time the view is built,
 * since the instance is retained. Until onViewCreated has looked up the views, setMax and
 * setProgress only store their values, and these are replayed right after the callback runs.
 * setText and the button setters use the views directly, so callers must wait until isReady
 * returns true.
 */
package info.zenrator.zenrator.Fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import info.zenrator.zenrator.R;

public class ProgressFragment extends Fragment {
    private Runnable onReady;
    /**
     * Whether the bar has already been switched from indeterminate to determinate mode.
     */
    private boolean active = false;
    /**
     * -1 means "not set". Only values given before the view exists are stored here.
     */
    private int max = -1, progress = -1;

    private TextView textView;
    private ProgressBar progressBar;

    private Button buttonCancel, buttonOk;

    /**
     * The fragment is retained across a configuration change, so onReady runs again on the new
     * view; one restored by the system without create() has none to run.
     */
    public static ProgressFragment create(Runnable r) {
        ProgressFragment f = new ProgressFragment();
        f.onReady = r;
        f.setRetainInstance(true);
        return f;
    }

    /**
     * True once onViewCreated has looked up the views.
     */
    public boolean isReady() {
        return textView != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textView = (TextView) getView().findViewById(R.id.textView);
        progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        // Below API 21 the bar's progress and indeterminate drawables are tinted with a colour
        // filter of one fixed colour.
        if (Build.VERSION.SDK_INT < 21) {
            progressBar.getProgressDrawable().setColorFilter(Color.argb(0xff, 0xf2, 0x0, 0x55), PorterDuff.Mode.SRC_IN);
            progressBar.getIndeterminateDrawable().setColorFilter(Color.argb(0xff, 0xf2, 0x0, 0x55), PorterDuff.Mode.SRC_IN);
        }

        buttonCancel = (Button) getView().findViewById(R.id.buttonCancel);
        buttonOk = (Button) getView().findViewById(R.id.buttonOk);

        // Both buttons stay hidden until the host sets them.
        buttonCancel.setVisibility(View.GONE);
        buttonOk.setVisibility(View.GONE);

        // The callback runs before the stored max and progress are applied, so anything it sets
        // directly on the ready bar comes first.
        if (onReady != null)
            onReady.run();

        //fill from params, if set
        if (max != -1) {
            this.setMax(max);
        }

        if (progress != -1) {
            this.setProgress(progress);
        }
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setButtonCancel(CharSequence text, View.OnClickListener listener) {
        buttonCancel.setText(text);
        buttonCancel.setOnClickListener(listener);
        buttonCancel.setVisibility(View.VISIBLE);
    }

    public void setButtonOk(CharSequence text, View.OnClickListener listener) {
        buttonOk.setText(text);
        buttonOk.setOnClickListener(listener);
        buttonOk.setVisibility(View.VISIBLE);
    }

    public void setProgress(int progress) {
        if (!isReady()) {
            this.progress = progress;
        } else {
            // The first progress value after the view is ready switches the bar to determinate
            // mode once; later calls only update the value.
            if (!active) {
                progressBar.setIndeterminate(false);
                progressBar.requestLayout();
                active = true;
            }
            progressBar.setProgress(progress);
            progressBar.refreshDrawableState();
        }
    }

    public void setMax(int max) {
        if (!isReady()) {
            this.max = max;
        } else {
            progressBar.setMax(max);
        }
    }
}
