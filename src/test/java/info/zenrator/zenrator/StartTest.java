/*
 * Launches the app through Screens.start on Robolectric and checks the first screen: a
 * LoginActivity whose main_frame holds an IntroFragment, and whose register, sign-in and mail-code
 * buttons carry their Russian labels.
 */
package info.zenrator.zenrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import info.zenrator.zenrator.Activity.LoginActivity;
import info.zenrator.zenrator.Fragment.IntroFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherWithoutTokenShowsIntro() {
        // The cast throws ClassCastException, and so fails the test, if the first screen is any
        // other activity.
        LoginActivity login = (LoginActivity) Screens.start();

        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof IntroFragment);
        // Labels are compared exactly, so any change to these string resources breaks the test.
        assertEquals("Регистрация", ((Button) login.findViewById(R.id.buttonRegister)).getText().toString());
        assertEquals("Войти", ((Button) login.findViewById(R.id.buttonAuth)).getText().toString());
        assertEquals("Войти по коду из письма", ((Button) login.findViewById(R.id.buttonMail)).getText().toString());
    }
}
