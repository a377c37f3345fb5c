/*
 * Drives sign-in from the launcher onward through Screens, against a server started afresh in
 * setUp whose tokens, sessions and down flag the tests read or set. It covers registration through
 * the browser, password and mailed-code sign-in, errors that keep the form, a refused stored token
 * that survives recreation, an answer that arrives after detach, and downloads that fail or are
 * refused for an ended session. Success means the token stored in app.client.pref is one the
 * server issued, the client has a session, and follow() reaches NavigationActivity.
 */
package info.zenrator.zenrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ProgressBar;

import info.zenrator.stub.SystemDomain;
import info.zenrator.zenrator.Activity.LoginActivity;
import info.zenrator.zenrator.Activity.NavigationActivity;
import info.zenrator.zenrator.Controller.InitController;
import info.zenrator.zenrator.Fragment.AuthFragment;
import info.zenrator.zenrator.Fragment.IntroFragment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private SystemDomain server;
    private App app;

    @Before
    public void setUp() throws Exception {
        server = SystemDomain.start();
        app = (App) RuntimeEnvironment.getApplication();
    }

    @Test
    public void registerOpensTheBrowser() {
        // The register button starts an ACTION_VIEW intent from the first screen; the intent is
        // read without being launched.
        Screens.start().findViewById(R.id.buttonRegister).performClick();

        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://localhost:8443/user/register", browser.getDataString());
    }

    @Test
    public void passwordSignInStoresTokenOpensSessionDownloadsAndOpensNavigation() throws Exception {
        LoginActivity login = (LoginActivity) Screens.start();
        Screens.send(login, R.id.buttonAuth, "worker", "secret");
        // LoginActivity finishes once the download is done. It stays readable until follow() runs,
        // so its progress bar can still be checked.
        Screens.await(login::isFinishing);

        assertTrue(server.tokens.contains(app.client.pref.getString("token", null)));
        assertTrue(app.client.hasSession());
        assertTrue(Screens.texts(login).contains("Загрузка информации"));
        ProgressBar bar = (ProgressBar) login.findViewById(R.id.progressBar);
        // The bar's max is the byte length of remote.db, and the progress reaches it, so the bar
        // counts bytes of the downloaded file.
        assertEquals(new File(app.getFilesDir(), "remote.db").length(), bar.getMax());
        assertEquals(bar.getMax(), bar.getProgress());
        assertTrue(app.getDataBase().hasRemote());
        assertTrue(Screens.follow() instanceof NavigationActivity);
    }

    @Test
    public void wrongPasswordShowsItsErrorAndKeepsTheForm() throws Exception {
        LoginActivity login = (LoginActivity) Screens.start();
        Screens.send(login, R.id.buttonAuth, "worker", "guess");
        Screens.await(() -> Screens.texts(login).contains(app.getString(R.string.error_wrong_password)));

        // A wrong password keeps AuthFragment on screen with an enabled OK button and stores no
        // token.
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof AuthFragment);
        assertTrue(login.findViewById(R.id.buttonOk).isEnabled());
        assertFalse(app.client.hasToken());
    }

    @Test
    public void aSignInWithTheServerDownShowsTheErrorAndKeepsTheForm() throws Exception {
        server.down = true;
        LoginActivity login = (LoginActivity) Screens.start();
        Screens.send(login, R.id.buttonAuth, "worker", "secret");
        // The wording of the snackbar is not checked, only that one appears.
        Screens.await(() -> login.findViewById(android.support.design.R.id.snackbar_text) != null);

        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof AuthFragment);
        assertTrue(login.findViewById(R.id.buttonOk).isEnabled());
        assertFalse(app.client.hasToken());
    }

    @Test
    public void aSignInAnsweredWhileTheScreenIsPausedStillGoesOn() throws Exception {
        LoginActivity login = (LoginActivity) Screens.start();
        Screens.send(login, R.id.buttonAuth, "worker", "secret");
        // The controller is detached before the answer comes back; the token is stored all the
        // same, and the app still reaches NavigationActivity.
        login.getController().detach();
        Screens.await(() -> app.client.hasToken());
        Screens.await(() -> Screens.follow() instanceof NavigationActivity);
    }

    @Test
    public void codeSignInTakesOnlyTheMailedCode() throws Exception {
        LoginActivity login = (LoginActivity) Screens.start();
        Screens.send(login, R.id.buttonMail, "000000", "");
        // A wrong code stores no token. Back returns to the form, and the other code then signs in
        // with a token the server issued.
        Screens.await(() -> Screens.texts(login).contains(app.getString(R.string.error_wrong_code)));
        assertFalse(app.client.hasToken());

        login.onBackPressed();
        login.getSupportFragmentManager().executePendingTransactions();
        ((EditText) login.findViewById(R.id.login)).setText("482913");
        login.findViewById(R.id.buttonOk).performClick();
        Screens.await(login::isFinishing);
        assertTrue(server.tokens.contains(app.client.pref.getString("token", null)));
    }

    @Test
    public void refusedTokenLoginShowsItsErrorWithBackAndRetry() throws Exception {
        // A token the server does not know is stored before start, so the app tries it at launch.
        // The error with Назад and Повторить must survive recreate, and Назад leads to
        // IntroFragment.
        app.client.pref.edit().putString("token", "forgotten").commit();
        LoginActivity login = (LoginActivity) Screens.start();
        Screens.await(() -> Screens.texts(login).contains("Ошибка авторизации: неизвестный токен"));

        assertTrue(Screens.texts(login).contains("Назад\nПовторить"));
        assertFalse(app.client.hasSession());
        LoginActivity rotated = (LoginActivity) Screens.recreate();
        assertTrue(Screens.texts(rotated).contains("Ошибка авторизации: неизвестный токен\nНазад\nПовторить"));
        rotated.findViewById(R.id.buttonCancel).performClick();
        rotated.getSupportFragmentManager().executePendingTransactions();
        assertTrue(rotated.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof IntroFragment);
    }

    @Test
    public void aDownloadThatFailsBeforeItsScreenIsUpOffersRetryThere() throws Exception {
        NavigationActivity navigation = Screens.signIn();
        server.down = true;
        // With the server down, init fails its download. The sleep and the await that is true at
        // once give the failure time to arrive before follow() brings up the screen, which must
        // offer Повторить.
        app.getDataBase().invalidateRemote();
        app.getController(InitController.class).init(navigation);
        Thread.sleep(500);
        Screens.await(() -> true);

        assertTrue(Screens.texts(Screens.follow()).contains("Ошибка загрузки\nПовторить"));
    }

    @Test
    public void downloadRefusedForAnEndedSessionLogsOutToTheIntro() throws Exception {
        NavigationActivity navigation = Screens.signIn();
        // With the sessions cleared, the sync from the drawer is refused and the app drops its
        // token. The final follow() settles on LoginActivity showing IntroFragment.
        server.sessions.clear();
        Screens.drawer(navigation, R.id.nav_sync_db);
        Screens.await(() -> Screens.follow() != null && !app.client.hasToken());
        Screens.follow();

        assertFalse(app.client.hasSession());
        LoginActivity login = (LoginActivity) Screens.top();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof IntroFragment);
    }
}
