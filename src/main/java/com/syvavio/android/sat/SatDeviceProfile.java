/*
 * Holds a device uid and purpose string and makes them Parcelable, so the pair can travel in
 * Intents and Bundles. writeToParcel and the private Parcel constructor must keep the same field
 * order.
 */
package com.syvavio.android.sat;

import android.os.Parcel;
import android.os.Parcelable;

public class SatDeviceProfile implements Parcelable {

    public static final Parcelable.Creator<SatDeviceProfile> CREATOR = new Parcelable.Creator<SatDeviceProfile>() {

        public SatDeviceProfile createFromParcel(Parcel source) {
            return new SatDeviceProfile(source);
        }

        public SatDeviceProfile[] newArray(int size) {
            return new SatDeviceProfile[size];
        }
    };

    public String uid;

    public String purpose;

    private SatDeviceProfile(Parcel source) {
        this.uid = source.readString();
        this.purpose = source.readString();
    }

    public SatDeviceProfile() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order the Parcel constructor reads them: uid first, then purpose.
        dest.writeString(this.uid);
        dest.writeString(this.purpose);
    }

    @Override
    public String toString() {
        // Null fields print as null; for example, uid cam1 with a null purpose gives
        // <RAW>cam1.null.
        return String.format("<RAW>%s.%s", uid, purpose);
    }
}
