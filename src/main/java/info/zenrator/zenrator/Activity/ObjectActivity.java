/*
 * Shows one place in full size by putting a new ObjectFragment in the main frame, built from the
 * intent's "place_id" extra (-1 if absent). The up button acts as back.
 */
package info.zenrator.zenrator.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import info.zenrator.zenrator.Fragment.ObjectFragment;
import info.zenrator.zenrator.R;

public class ObjectActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame);

        setTitle(getString(R.string.objectTitle));

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_frame,
                         ObjectFragment.newInstance(getIntent().getLongExtra("place_id", -1), ObjectFragment.SIZE_FULL))
                .commit();
    }
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
