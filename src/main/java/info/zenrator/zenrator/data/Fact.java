/*
 * Plain data record for one captured item: a numeric status, a hash, a creation time, a location
 * and a file on disk. Instances are passed between Android components as a Parcelable;
 * writeToParcel and CREATOR must keep the same field order.
 */
package info.zenrator.zenrator.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class Fact implements Parcelable {
    public static final int STATUS_NEW = 0;
    public static final int STATUS_HASHED = 1;
    public static final int STATUS_REGISTERED = 2;
    public static final int STATUS_UPLOADED = 3;
    public static final int STATUS_DRAFTED = -2;

    public long id = -1;
    public int status = STATUS_NEW;
    public String hash;

    public long created;
    public Location location;

    public File file;

    public static final Parcelable.Creator<Fact> CREATOR= new Parcelable.Creator<Fact>() {

        // Reads fields in exactly the order writeToParcel writes them; any change to one side must
        // be mirrored in the other.
        public Fact createFromParcel(Parcel in) {
            Fact f = new Fact();
            f.id = in.readLong();
            f.status = in.readInt();
            f.hash= in.readString();
            f.created = in.readLong();
            // Only latitude, longitude and accuracy cross the parcel, so every other Location
            // detail is lost and the provider becomes an empty string.
            f.location = new Location("");
            f.location.setLatitude(in.readDouble());
            f.location.setLongitude(in.readDouble());
            f.location.setAccuracy(in.readFloat());
            f.file = new File(in.readString());
            return f;
        }


        public Fact[] newArray(int size) {
            return new Fact[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeInt(status);
        out.writeString(hash);
        out.writeLong(created);
        out.writeDouble(location.getLatitude());
        out.writeDouble(location.getLongitude());
        out.writeFloat(location.getAccuracy());
        out.writeString(file.getAbsolutePath());
    }
}
