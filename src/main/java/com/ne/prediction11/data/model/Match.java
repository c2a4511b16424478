package com.ne.prediction11.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A match as listed by the backend. Parcelable so it can travel to TeamsActivity as the "Match"
 * extra; the parcel carries both teams and the pre-registrations too.
 */
public class Match implements Parcelable {

    public static final Creator<Match> CREATOR = new Creator<Match>() {
        @Override
        public Match createFromParcel(Parcel in) {
            return new Match(in);
        }

        @Override
        public Match[] newArray(int size) {
            return new Match[size];
        }
    };
    private String id;
    private Team teamA;
    private Team teamB;
    private String tournamentName;
    /**
     * ISO-8601 with offset, e.g. 2026-12-17T14:00:00+05:30.
     */
    private String startTime;
    /**
     * "Y" teams on sale, "T" match completed (top teams and points), anything else not on sale.
     */
    private String flag;
    private String preBookEnabled;
    private int investmentScale;
    private List<PreRegistration> preRegistrations;

    /**
     * Reads the values in the order writeToParcel writes them.
     */
    protected Match(Parcel in) {
        id = in.readString();
        teamA = in.readParcelable(Team.class.getClassLoader());
        teamB = in.readParcelable(Team.class.getClassLoader());
        tournamentName = in.readString();
        startTime = in.readString();
        flag = in.readString();
        preBookEnabled = in.readString();
        investmentScale = in.readInt();
        preRegistrations = in.createTypedArrayList(PreRegistration.CREATOR);
    }

    public String getId() {
        return id;
    }

    public Team getTeamA() {
        return teamA;
    }

    public Team getTeamB() {
        return teamB;
    }

    public String getTournamentName() {
        return tournamentName;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getFlag() {
        return flag;
    }

    public String getPreBookEnabled() {
        return preBookEnabled;
    }

    public int getInvestmentScale() {
        return investmentScale;
    }

    public List<PreRegistration> getPreRegistrations() {
        return preRegistrations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeParcelable(teamA, flags);
        parcel.writeParcelable(teamB, flags);
        parcel.writeString(tournamentName);
        parcel.writeString(startTime);
        parcel.writeString(flag);
        parcel.writeString(preBookEnabled);
        parcel.writeInt(investmentScale);
        // A null list is written as -1 and read back as null.
        parcel.writeTypedList(preRegistrations);
    }

    /**
     * One side of a match. The id is the short code (also used for the "tm" + id logo drawable),
     * toString gives the name.
     */
    public static class Team implements Parcelable {

        public static final Creator<Team> CREATOR = new Creator<Team>() {
            @Override
            public Team createFromParcel(Parcel in) {
                return new Team(in);
            }

            @Override
            public Team[] newArray(int size) {
                return new Team[size];
            }
        };
        private String id;
        private String name;

        protected Team(Parcel in) {
            id = in.readString();
            name = in.readString();
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(id);
            parcel.writeString(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
