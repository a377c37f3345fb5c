/*
 * Has no methods, only a private camera request code and fields for a fact, a file and two counts.
 */
package info.zenrator.zenrator.Activity;

import android.support.v7.app.AppCompatActivity;

import info.zenrator.zenrator.data.Fact;

import java.io.File;

public class PhotoActivity extends AppCompatActivity
{
    private static final int INTENT_CAMERA = 781;

    private Fact fact;
    private File tmp_file;
    private int total_size;
    private int file_count;
}
