/*
 * A Parcelable pairing a teams count with a league name, so it can travel between Android
 * components inside a Parcel.
 */
package com.ne.prediction11.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The only constructor reads from a Parcel, so instances come from CREATOR, a subclass or Gson.
 */
public class PreRegistration implements Parcelable {

    /**
     * Android finds this static field by name to rebuild instances from a Parcel, and newArray
     * builds typed arrays of them.
     */
    public static final Creator<PreRegistration> CREATOR = new Creator<PreRegistration>() {
        @Override
        public PreRegistration createFromParcel(Parcel in) {
            return new PreRegistration(in);
        }

        @Override
        public PreRegistration[] newArray(int size) {
            return new PreRegistration[size];
        }
    };
    private int teamsCount;
    private String league;

    protected PreRegistration(Parcel in) {
        // Fields must be read in the same order writeToParcel writes them, the int first and then
        // the string. Changing the order on either side mixes up the values.
        teamsCount = in.readInt();
        league = in.readString();
    }

    public int getTeamsCount() {
        return teamsCount;
    }

    public void setTeamsCount(int teamsCount) {
        this.teamsCount = teamsCount;
    }

    public String getLeague() {
        return league;
    }

    public void setLeague(String league) {
        this.league = league;
    }

    @Override
    public int describeContents() {
        // Zero means the written contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(teamsCount);
        parcel.writeString(league);
    }
}
