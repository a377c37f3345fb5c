/*
 * Plain data record for a place: its name, address, location, a distance and an owning org id.
 */
package info.zenrator.zenrator.data;

import android.location.Location;

public class Place {
    public long id;
    public long database;
    public String name;
    public String address;
    public Location loc;
    public float dist;
    public long org_id;
}
