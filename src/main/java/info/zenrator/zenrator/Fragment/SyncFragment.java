/*
 * A dialog that shows how many reports and photos are not yet synchronised, read from the local
 * database each time it starts, with its upload button disabled. success() reports completion to a
 * host that implements DialogHandleInterface, or else finishes the host activity.
 */
package info.zenrator.zenrator.Fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.zenrator.zenrator.App;
import info.zenrator.zenrator.DialogHandleInterface;
import info.zenrator.zenrator.R;

public class SyncFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sync, container, false);

        // The upload button starts out disabled.
        view.findViewById(R.id.upload_reports).setEnabled(false);

        return view;
    }

    /**
     * Counts are read in onStart, so they are refreshed whenever the dialog becomes visible again.
     */
    @Override
    public void onStart() {
        super.onStart();
        App app = (App) getActivity().getApplication();
        TextView textView = (TextView) getView().findViewById(R.id.text_reports);
        textView.setText(String.format("reports: %1$d, photos: %2$d",
                app.getDataBase().getUnsyncReportCount(), app.getDataBase().getUnsyncPhotoCount()));
    }

    /**
     * A host implementing DialogHandleInterface gets onFinishDialog(true); any other host activity
     * is finished.
     */
    protected void success() {
        if (getActivity() instanceof DialogHandleInterface) {
            ((DialogHandleInterface) getActivity()).onFinishDialog(true);
        } else {
            getActivity().finish();
        }
    }
}
