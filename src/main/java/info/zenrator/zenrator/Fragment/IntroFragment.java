/*
 * Shows an intro screen whose three buttons hand navigation to the host activity's controller, and
 * hides that activity's toolbar each time the screen resumes.
 */
package info.zenrator.zenrator.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.zenrator.zenrator.Activity.LoginActivity;
import info.zenrator.zenrator.R;

public class IntroFragment extends Fragment {

    LoginActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means this fragment can only be attached to a LoginActivity; any other host
        // makes it throw ClassCastException here.
        activity = (LoginActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        view.findViewById(R.id.buttonRegister).setOnClickListener(v-> {
            activity.getController().gotoRegister();
        });
        view.findViewById(R.id.buttonAuth).setOnClickListener(v-> {
            activity.getController().gotoAuth();
        });
        view.findViewById(R.id.buttonMail).setOnClickListener(v-> {
            activity.getController().gotoMail();
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the toolbar is hidden again when the user comes back to
        // this screen; nothing here shows it again.
        activity.toolbar.setVisibility(View.GONE);
    }
}
