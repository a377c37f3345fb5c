/*
 * Computes the SHA-256 of the file whose path is the first argument and returns it as a
 * 64-character lowercase hex string, or null when the file cannot be read.
 */
package info.zenrator.zenrator.Task;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashFileTask extends AsyncTask<String, Long, String> {
    private static int buffer_size = 1024;

    @Override
    protected String doInBackground(String... images) {
        String filename = images[0];

        try (FileInputStream fr = new FileInputStream(filename)) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, options);

            MessageDigest hashSum = MessageDigest.getInstance("SHA-256");

            final byte[] buff = new byte[buffer_size];
            int len;
            while ((len = fr.read(buff)) > 0) {
                hashSum.update(buff, 0, len);
            }
            // Signum 1 keeps the number positive. toString(16) drops leading zeros, so a digest
            // that begins with byte 0x0f yields 63 characters, and the padding below restores the
            // leading '0'.
            final BigInteger hash = new BigInteger(1, hashSum.digest());
            String s = hash.toString(16);
            if (s.length() < 64)
                s = String.format("%64s", s).replace(' ', '0');
            return s;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;

    }

}
