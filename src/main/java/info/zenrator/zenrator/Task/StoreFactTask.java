/*
 * Hashes a fact's image file with SHA-256, writes the hex hash into the fact and inserts the fact
 * into the app's database. It returns the hash, or null when reading fails. app must be set before
 * execute, since the database is reached through it.
 */
package info.zenrator.zenrator.Task;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import info.zenrator.zenrator.App;
import info.zenrator.zenrator.data.Fact;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StoreFactTask extends AsyncTask<Fact, Long, String> {
    private static int buffer_size = 1024;
    public App app;

    @Override
    protected String doInBackground(Fact... images) {

        Fact data = images[0];

        try (FileInputStream fr = new FileInputStream(data.file)) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(data.file.getPath(), options);

            MessageDigest hashSum = MessageDigest.getInstance("SHA-256");

            final byte[] buff = new byte[buffer_size];
            int len;
            long done = 0;
            long size = data.file.length();
            while ((len = fr.read(buff)) > 0) {
                done += len;
                hashSum.update(buff, 0, len);
                // Progress goes out as bytes read so far and the file size, e.g. (1024, 3000)
                // after the first full buffer of a 3000-byte file.
                publishProgress(done, size);
            }
            final BigInteger hash = new BigInteger(1, hashSum.digest());
            // Leading zero digits are not padded here, so the stored hash can be shorter than 64
            // characters.
            String s = hash.toString(16);
            data.hash = s;
            app.getDataBase().insertFact(data);
            return s;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;

    }

    @Override
    protected void onProgressUpdate(Long... progress) {
    }

}
