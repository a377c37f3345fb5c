/*
 * Checks how renderPlace writes a distance into an inflated item_place row. distance() sets only
 * dist on a new Place, renders it with the last flag false, and reads back the text of
 * objectDistance.
 */
package info.zenrator.zenrator.Fragment;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import info.zenrator.zenrator.R;
import info.zenrator.zenrator.data.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObjectFragmentTest {
    private String distance(float meters) {
        View row = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.item_place, null);
        Place place = new Place();
        place.dist = meters;
        ObjectFragment.renderPlace(place, row, RuntimeEnvironment.getApplication(), false);
        return ((TextView) row.findViewById(R.id.objectDistance)).getText().toString();
    }

    @Test
    public void distanceIsInMetresBelowAKilometreThenInKilometres() {
        // The expected texts: 850 stays in metres, 12345 becomes 12.35 км with two decimals, and
        // 150000 becomes 150 км with no decimals shown.
        assertEquals("850 м", distance(850));
        assertEquals("12.35 км", distance(12345));
        assertEquals("150 км", distance(150000));
    }
}
