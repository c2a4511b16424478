/*
 * Holds one team: its player list, a sequence string, an integer validity flag and an optional
 * league type, all changeable through setters.
 */
package com.ne.prediction11.data.model;

import java.util.List;

/**
 * There is no equals or hashCode override, so two DreamTeam objects are equal only when they are
 * the same instance.
 */
public class DreamTeam {
    private String leagueType;
    private String sequenceValue;
    private List<DreamPlayer> players;
    private int validFlag;

    public int getValidFlag() {
        return validFlag;
    }

    public void setValidFlag(int validFlag) {
        this.validFlag = validFlag;
    }


    /**
     * The league type stays null until setLeagueType is called. The list is stored as given, not
     * copied, so later changes by the caller show through getPlayers.
     */
    public DreamTeam(List<DreamPlayer> players, String sequenceValue, int validFlag) {
        this.players = players;
        this.sequenceValue = sequenceValue;
        this.validFlag = validFlag;
    }

    public String getLeagueType() {
        return leagueType;
    }

    public void setLeagueType(String leagueType) {
        this.leagueType = leagueType;
    }

    public String getSequenceValue() {
        return sequenceValue;
    }

    public void setSequenceValue(String sequenceValue) {
        this.sequenceValue = sequenceValue;
    }

    public List<DreamPlayer> getPlayers() {
        return players;
    }

    public void setPlayers(List<DreamPlayer> players) {
        this.players = players;
    }
}
