package info.zenrator.zenrator.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import info.zenrator.zenrator.App;
import info.zenrator.zenrator.Controller.InitController;

/**
 * Launcher: hands over to InitController, which opens the screen that the sign-in state calls for.
 */
public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((App) getApplication()).getController(InitController.class).init(this);
        // Finishing right away keeps this screen off the back stack, so Back from the opened
        // screen never returns here.
        finish();
    }
}
