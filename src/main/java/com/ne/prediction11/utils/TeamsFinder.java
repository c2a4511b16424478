package com.ne.prediction11.utils;

import com.ne.prediction11.data.model.DreamPlayer;
import com.ne.prediction11.data.model.DreamTeam;
import com.ne.prediction11.data.model.PlayerType;
import com.ne.prediction11.data.model.Role;
import com.ne.prediction11.data.model.TeamView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Filters and lookups over DreamTeams, and the TeamView built from a team's players.
 */
public class TeamsFinder {

    /**
     * A new list with the teams of that league ("SL" or "GL").
     */
    public static List<DreamTeam> findByLeague(List<DreamTeam> teams, String league) {
        List<DreamTeam> found = new ArrayList<>();
        if (teams == null) {
            return found;
        }
        for (DreamTeam team : teams) {
            if (team != null && team.getLeagueType() != null && team.getLeagueType().equalsIgnoreCase(league)) {
                found.add(team);
            }
        }
        return found;
    }

    /**
     * The team with that sequence value, keyed by its 1-based position in the list (its rank for
     * top teams); an empty map when there is none.
     */
    public static Map<Integer, DreamTeam> findById(List<DreamTeam> teams, String sequenceValue) {
        Map<Integer, DreamTeam> found = new HashMap<>();
        if (teams == null || sequenceValue == null) {
            return found;
        }
        for (int i = 0; i < teams.size(); i++) {
            DreamTeam team = teams.get(i);
            if (team != null && sequenceValue.equals(team.getSequenceValue())) {
                found.put(i + 1, team);
                break;
            }
        }
        return found;
    }

    /**
     * Side names (from the players' match, e.g. "IND vs AUS"), players per side, the sum of the
     * players' points (credits, or fantasy points once completed), players by type (a list for
     * every type, maybe empty) and the captain and vice-captain.
     */
    public static TeamView prepareTeamData(DreamTeam team) {
        List<DreamPlayer> players = team.getPlayers() != null ? team.getPlayers() : new ArrayList<>();
        String teamA = "";
        String teamB = "";
        int teamACount = 0;
        int teamBCount = 0;
        double total = 0;
        Map<PlayerType, List<DreamPlayer>> playersByType = new EnumMap<>(PlayerType.class);
        for (PlayerType type : PlayerType.values()) {
            playersByType.put(type, new ArrayList<>());
        }
        Map<Role, DreamPlayer> playersByRole = new EnumMap<>(Role.class);

        for (DreamPlayer player : players) {
            if (player == null) {
                continue;
            }
            String match = player.getMatch();
            if (match != null && teamA.isEmpty()) {
                String[] sides = match.split("(?i)\\s+vs\\.?\\s+", 2);
                teamA = sides[0].trim();
                teamB = sides.length > 1 ? sides[1].trim() : "";
            }
            // Same rule as the adapters: the first side is the one the match string starts with.
            if (match != null && player.getTeam() != null && match.startsWith(player.getTeam())) {
                teamACount++;
            } else {
                teamBCount++;
            }
            total += parsePoint(player.getPoint());
            if (player.getType() != null) {
                playersByType.get(player.getType()).add(player);
            }
            if (player.getAttribute() != null) {
                playersByRole.put(player.getAttribute(), player);
            }
        }

        TeamView teamView = new TeamView();
        teamView.setTeamA(teamA);
        teamView.setTeamB(teamB);
        teamView.setTeamACount(String.valueOf(teamACount));
        teamView.setTeamBCount(String.valueOf(teamBCount));
        teamView.setTotalUsedCredits(new DecimalFormat("0.##").format(total));
        teamView.setPlayersByType(playersByType);
        teamView.setPlayersByRole(playersByRole);
        return teamView;
    }

    private static double parsePoint(String point) {
        if (point == null) {
            return 0;
        }
        try {
            return Double.parseDouble(point.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
