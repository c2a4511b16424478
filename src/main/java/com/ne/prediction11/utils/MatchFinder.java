package com.ne.prediction11.utils;

import com.ne.prediction11.data.model.Match;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters and lookups over the match lists. A match is upcoming before its start time, live once
 * started until its flag is "T", and completed with flag "T".
 */
public class MatchFinder {

    /**
     * A new list with the matches of the type "upcoming", "live" or "completed"; empty for any
     * other type.
     */
    public static List<Match> findByType(String type, List<Match> matches) {
        List<Match> found = new ArrayList<>();
        if (type == null || matches == null) {
            return found;
        }
        for (Match match : matches) {
            if (match == null) {
                continue;
            }
            boolean completed = "T".equalsIgnoreCase(match.getFlag());
            boolean yetToStart = matchYetToStart(match.getStartTime());
            if (("upcoming".equalsIgnoreCase(type) && yetToStart)
                    || ("live".equalsIgnoreCase(type) && !yetToStart && !completed)
                    || ("completed".equalsIgnoreCase(type) && completed)) {
                found.add(match);
            }
        }
        return found;
    }

    /**
     * The match with that id, or null.
     */
    public static Match findByID(String id, List<Match> matches) {
        if (id == null || matches == null) {
            return null;
        }
        for (Match match : matches) {
            if (match != null && id.equals(match.getId())) {
                return match;
            }
        }
        return null;
    }

    public static boolean matchYetToStart(String startTime) {
        return DateTimeUtils.duration(startTime) > 0;
    }
}
