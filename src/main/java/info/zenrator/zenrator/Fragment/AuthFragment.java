/*
 * Builds the sign-in form and, on OK, hands the typed text to the InitController of the hosting
 * LoginActivity. In code mode the login field takes the code under its own hint and the password
 * field is hidden. In password mode the button is turned off while a request is out and turned
 * back on by the callback.
 */
package info.zenrator.zenrator.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import info.zenrator.zenrator.Activity.LoginActivity;
import info.zenrator.zenrator.Controller.InitController;
import info.zenrator.zenrator.R;

/**
 * Sign-in form: login and password, or, made by newInstance(true), the code that a mail brings.
 */
public class AuthFragment extends Fragment {
    private static final String ARG_CODE = "code";

    /**
     * The mode goes into the arguments bundle, which the framework keeps across recreation, so the
     * form keeps its mode after a rotation.
     */
    public static AuthFragment newInstance(boolean code) {
        AuthFragment fragment = new AuthFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_CODE, code);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth, container, false);
        // With no arguments, as when the fragment is made by the plain constructor, the form falls
        // back to password mode.
        boolean code = getArguments() != null && getArguments().getBoolean(ARG_CODE);
        EditText login = (EditText) view.findViewById(R.id.login);
        EditText password = (EditText) view.findViewById(R.id.password);
        if (code) {
            login.setHint(R.string.hint_code);
            password.setVisibility(View.GONE);
        }
        view.findViewById(R.id.buttonOk).setOnClickListener(v -> {
            // The cast ties this fragment to a LoginActivity host; under any other host a tap
            // throws ClassCastException.
            InitController controller = ((LoginActivity) getActivity()).getController();
            if (code) {
                controller.codeEnter(login.getText().toString(), v);
            } else {
                // The button stays off until the answer comes, so one form sends one request.
                v.setEnabled(false);
                controller.passwordEnter(login.getText().toString(), password.getText().toString(), v,
                        () -> v.setEnabled(true));
            }
        });
        return view;
    }
}
