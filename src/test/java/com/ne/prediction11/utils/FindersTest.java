/*
 * Plain JUnit tests, run without Robolectric, of the helpers the match and team screens rely on.
 * They check how MatchFinder splits matches by flag and start time, and how TeamsFinder filters
 * teams and groups a team's players. The test data is built as JSON strings and read with Gson
 * into the model classes.
 */
package com.ne.prediction11.utils;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ne.prediction11.data.model.DreamTeam;
import com.ne.prediction11.data.model.Match;
import com.ne.prediction11.data.model.PlayerType;
import com.ne.prediction11.data.model.Role;
import com.ne.prediction11.data.model.TeamView;

import org.junit.Test;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/** The rules the match and team screens rest on: MatchFinder's filters and TeamsFinder's grouping. */
public class FindersTest {

    /**
     * minutes may be negative for a start in the past, and nanoseconds are dropped from the time
     * text.
     */
    private static String match(String id, long minutes, String flag) {
        return "{\"id\":\"" + id + "\",\"flag\":\"" + flag + "\",\"startTime\":\""
                + OffsetDateTime.now().plusMinutes(minutes).withNano(0) + "\"}";
    }

    @Test
    public void matchFinderSplitsUpcomingLiveAndCompleted() {
        // A future Y match is upcoming, and a past Y or N match is live. A T match is completed,
        // and an unknown type gives an empty list.
        List<Match> matches = new Gson().fromJson("[" + match("A", 60, "Y") + "," + match("B", -60, "Y") + ","
                + match("C", -60, "N") + "," + match("D", -600, "T") + "]", new TypeToken<List<Match>>() { }.getType());
        assertEquals("[A]", ids(MatchFinder.findByType("upcoming", matches)));
        assertEquals("[B, C]", ids(MatchFinder.findByType("live", matches)));
        assertEquals("[D]", ids(MatchFinder.findByType("completed", matches)));
        assertEquals("[]", ids(MatchFinder.findByType("other", matches)));
        assertEquals("C", MatchFinder.findByID("C", matches).getId());
    }

    /**
     * Keeps the list order, so the assertions check order as well as membership.
     */
    private static String ids(List<Match> matches) {
        List<String> ids = new ArrayList<>();
        matches.forEach(m -> ids.add(m.getId()));
        return ids.toString();
    }

    @Test
    public void teamsFinderGroupsByLeagueRankAndPlayerType() {
        // attribute is inserted raw, so it can be a quoted role or a JSON null.
        String p = "{\"team\":\"%s\",\"match\":\"IND vs AUS\",\"type\":\"%s\",\"attribute\":%s,\"point\":\"%s\",\"name\":\"%s\"}";
        String players = String.join(",", String.format(p, "IND", "WK", "\"C\"", "9.5", "a"),
                String.format(p, "AUS", "BO", "\"VC\"", "8", "b"), String.format(p, "AUS", "BO", "null", "7.5", "c"));
        List<DreamTeam> teams = new Gson().fromJson("[{\"leagueType\":\"GL\",\"sequenceValue\":\"g1\",\"validFlag\":1},"
                + "{\"leagueType\":\"SL\",\"sequenceValue\":\"s1\",\"validFlag\":1,\"players\":[" + players + "]},"
                + "{\"leagueType\":\"SL\",\"sequenceValue\":\"s2\",\"validFlag\":2}]", new TypeToken<List<DreamTeam>>() { }.getType());
        // The league is matched regardless of case: "sl" finds both SL teams whatever their
        // validFlag.
        assertEquals(2, TeamsFinder.findByLeague(teams, "sl").size());
        assertEquals("s1", TeamsFinder.findById(teams, "s1").get(2).getSequenceValue());

        // Used credits are the sum of points: 9.5 + 8 + 7.5 = 25. IND has 1 player and AUS has 2.
        TeamView view = TeamsFinder.prepareTeamData(teams.get(1));
        assertEquals("IND 1 AUS 2 25", view.getTeamA() + " " + view.getTeamACount() + " " + view.getTeamB() + " "
                + view.getTeamBCount() + " " + view.getTotalUsedCredits());
        // Both BO players share a group, and a type with no players gives an empty list rather
        // than null.
        assertEquals(2, view.getPlayersByType().get(PlayerType.BO).size());
        assertEquals(0, view.getPlayersByType().get(PlayerType.AR).size());
        // Roles come from attribute, making a the captain and b the vice-captain, while c has
        // none.
        assertEquals("a b", view.getPlayersByRole().get(Role.C).getName() + " " + view.getPlayersByRole().get(Role.VC).getName());
    }
}
