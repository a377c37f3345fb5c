/*
 * Runs two upload tasks against the in-process SystemDomain server and checks what it recorded.
 * setUp gets the server before each test, which clears its uploads, tokens and sessions, and then
 * signs in. Each test then builds a task, hands it the app's client, runs it and waits for its
 * boolean result.
 */
package info.zenrator.zenrator.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import info.zenrator.stub.SystemDomain;
import info.zenrator.zenrator.App;
import info.zenrator.zenrator.Screens;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncTasksTest {
    private SystemDomain server;
    private App app;

    @Before
    public void setUp() throws Exception {
        server = SystemDomain.start();
        app = (App) RuntimeEnvironment.getApplication();
        Screens.signIn();
    }

    /**
     * Writes the text as UTF-8 into the app's cache directory, overwriting any earlier file of
     * that name.
     */
    private File file(String name, String text) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void entityFilesGoWholeInBatchesWithinTheBudgetAndAreDeletedOnceAccepted() throws Exception {
        // With these preference values the test expects one sync request per file: "[{"a":1}]" is
        // 9 bytes and "[{"b":22}]" is 10, but the two together would be 18, over the 12 set here.
        app.client.pref.edit().putInt("sync_max_request", 12).putInt("read_buff_size", 3).commit();
        File one = file("one.json", "{\"a\":1}");
        File two = file("two.json", "{\"b\":22}");
        EntityFileSyncTask task = new EntityFileSyncTask();
        task.client = app.client;

        // get waits at most ten seconds, and a TimeoutException fails the test instead of letting
        // it hang.
        assertTrue(task.execute(one, two).get(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("sync [{\"a\":1}]", "sync [{\"b\":22}]"), server.uploads);
        // Both files must be deleted once the server has taken them.
        assertFalse(one.exists() || two.exists());
    }

    @Test
    public void aPhotoRefusedOnBothAttemptsFailsTheUpload() throws Exception {
        PhotoSyncTask task = new PhotoSyncTask();
        task.client = app.client;

        assertFalse(task.execute(file("photo.jpg", "jpeg")).get(10, TimeUnit.SECONDS));
    }
}
