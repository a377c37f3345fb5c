/*
 * Hosts the login screens in the main frame, with a toolbar whose up button acts as back. It hands
 * the InitController it gets from the App to its fragments through getController. The controller
 * is attached on each resume and detached on each pause, so it refers to this activity only while
 * the activity is in the foreground.
 */
package info.zenrator.zenrator.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import info.zenrator.zenrator.App;
import info.zenrator.zenrator.Controller.InitController;
import info.zenrator.zenrator.Fragment.ProgressFragment;
import info.zenrator.zenrator.R;

public class LoginActivity extends AppCompatActivity {

	private static final String TAG = "Main";
	private App app;
	private InitController mController;
	public Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate: ");
		app = (App) getApplication();

		setContentView(R.layout.activity_main);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getText(R.string.zenrator_title));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Fetched once per creation; it stays detached until onResume attaches it.
		mController = app.getController(InitController.class);

	}

	public InitController getController() {
		return mController;
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back pops a fragment only when more than one entry is stacked and no ProgressFragment is
		// showing. With a single entry, or while progress shows, the press is ignored, so back
		// never finishes this activity.
		if (!(getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof ProgressFragment) &&
		    (getSupportFragmentManager().getBackStackEntryCount() > 1))
			super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mController.attach(this);

		App app = (App) getApplication();
		// A location request is made only while the App holds no location yet.
		if (app.getLastLocation() == null)
			app.requestLocation(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mController.detach();
	}

}
