package com.ne.prediction11.utils;

/**
 * Display forms of a person's name; either part may be null.
 */
public class NameUtils {

    /**
     * First and last name separated by a space, e.g. "Asha Rao"; empty when both are missing.
     */
    public static String getDisplayName(String firstName, String lastName) {
        String first = clean(firstName);
        String last = clean(lastName);
        if (first.isEmpty()) {
            return last;
        }
        if (last.isEmpty()) {
            return first;
        }
        return first + " " + last;
    }

    /**
     * Upper-case initials, e.g. "AR"; empty when both are missing.
     */
    public static String getShortName(String firstName, String lastName) {
        String first = clean(firstName);
        String last = clean(lastName);
        StringBuilder shortName = new StringBuilder();
        if (!first.isEmpty()) {
            shortName.appendCodePoint(Character.toUpperCase(first.codePointAt(0)));
        }
        if (!last.isEmpty()) {
            shortName.appendCodePoint(Character.toUpperCase(last.codePointAt(0)));
        }
        return shortName.toString();
    }

    private static String clean(String name) {
        return name == null ? "" : name.trim();
    }
}
