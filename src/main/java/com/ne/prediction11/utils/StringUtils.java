package com.ne.prediction11.utils;

/**
 * String joining helpers.
 */
public class StringUtils {

    /**
     * Joins the non-null parts with "_", e.g. ("CSK", "MI", null, "Team", "3") gives
     * "CSK_MI_Team_3".
     */
    public static String appender(String... parts) {
        StringBuilder joined = new StringBuilder();
        if (parts == null) {
            return "";
        }
        for (String part : parts) {
            if (part == null) {
                continue;
            }
            if (joined.length() > 0) {
                joined.append('_');
            }
            joined.append(part);
        }
        return joined.toString();
    }
}
