/*
 * Display model for one team: the two side names, their player counts, the total credits used, and
 * the players grouped by captaincy role and by playing type. Counts and credits are kept as
 * strings. Every field is set through a setter with no checks, and the maps are stored as passed
 * in.
 */
package com.ne.prediction11.data.model;

import java.util.List;
import java.util.Map;

public class TeamView {
    private String teamA;
    private String teamB;
    private String teamACount;
    private String teamBCount;
    private String totalUsedCredits;
    /**
     * Each Role key maps to a single player, so with two roles the map holds at most two entries.
     */
    private Map<Role, DreamPlayer> playersByRole;
    /**
     * Each PlayerType maps to a list, so several players can share one type.
     */
    private Map<PlayerType, List<DreamPlayer>> playersByType;

    public String getTeamA() {
        return teamA;
    }

    public void setTeamA(String teamA) {
        this.teamA = teamA;
    }

    public String getTeamB() {
        return teamB;
    }

    public void setTeamB(String teamB) {
        this.teamB = teamB;
    }

    public String getTeamACount() {
        return teamACount;
    }

    public void setTeamACount(String teamACount) {
        this.teamACount = teamACount;
    }

    public String getTeamBCount() {
        return teamBCount;
    }

    public void setTeamBCount(String teamBCount) {
        this.teamBCount = teamBCount;
    }

    public String getTotalUsedCredits() {
        return totalUsedCredits;
    }

    public void setTotalUsedCredits(String totalUsedCredits) {
        this.totalUsedCredits = totalUsedCredits;
    }

    public Map<Role, DreamPlayer> getPlayersByRole() {
        return playersByRole;
    }

    public void setPlayersByRole(Map<Role, DreamPlayer> playersByRole) {
        this.playersByRole = playersByRole;
    }

    public Map<PlayerType, List<DreamPlayer>> getPlayersByType() {
        return playersByType;
    }

    public void setPlayersByType(Map<PlayerType, List<DreamPlayer>> playersByType) {
        this.playersByType = playersByType;
    }
}
