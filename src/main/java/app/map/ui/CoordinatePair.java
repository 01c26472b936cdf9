/*
 * Holds two latitude/longitude pairs plus an optional label and lets Android carry them inside a
 * Parcel. The Parcel constructor, reached through CREATOR, reads back exactly what writeToParcel
 * writes and in the same order: four doubles, then the label.
 */
package app.map.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class CoordinatePair implements Parcelable {

    public double latitude = 0.d;
    public double longitude = 0.d;
    public double latitudeC = 0.d;
    public double longitudeC = 0.d;

    public String label = null;

    /**
     * Tries the latitudeC/longitudeC pair first and falls back to latitude/longitude when either
     * of those is zero, because zero counts as unset. For example, latitudeC 0, longitudeC 5,
     * latitude 1, longitude 2 takes the fallback and returns true.
     */
    public boolean hasValidCoordinates() {
        if (latitudeC != 0.d && longitudeC != 0.d) {
            if (latitudeC != 0.d && longitudeC != 0.d) {
                return true;
            }
        } else {
            if (latitude != 0.d && longitude != 0.d) {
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
     * Field order must match writeToParcel, or every later value shifts.
     */
    public CoordinatePair(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        latitudeC = in.readDouble();
        longitudeC = in.readDouble();
        label = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(latitudeC);
        dest.writeDouble(longitudeC);
        dest.writeString(label);
    }
}
