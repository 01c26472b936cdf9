package app.map.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A zero value marks a coordinate as unset, so a real coordinate of exactly 0.0 counts as missing.
 */
public class CoordinatePair implements Parcelable {

    public double primaryA = 0.d;
    public double primaryB = 0.d;
    public double secondaryA = 0.d;
    public double secondaryB = 0.d;

    public String label = null;

    /**
     * The secondary pair wins when both of its values are nonzero; otherwise the primary pair
     * decides. Example: secondary (0, 127.0) and primary (37.5, 127.0) gives true through the
     * primary pair.
     */
    public boolean hasValidCoordinates() {
        if (secondaryA != 0.d && secondaryB != 0.d) {
            if (secondaryA != 0.d && secondaryB != 0.d) {
                return true;
            }
        } else {
            if (primaryA != 0.d && primaryB != 0.d) {
                return true;
            }
        }
        return false;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public CoordinatePair createFromParcel(Parcel in) {
            return new CoordinatePair(in);
        }

        @Override
        public CoordinatePair[] newArray(int size) {
            return new CoordinatePair[size];
        }
    };

    public CoordinatePair() {
    }

    /**
     * The read order must match writeToParcel exactly: four doubles, then label, which may be
     * null.
     */
    public CoordinatePair(Parcel in) {
        primaryA = in.readDouble();
        primaryB = in.readDouble();
        secondaryA = in.readDouble();
        secondaryB = in.readDouble();
        label = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(primaryA);
        dest.writeDouble(primaryB);
        dest.writeDouble(secondaryA);
        dest.writeDouble(secondaryB);
        dest.writeString(label);
    }
}
