package com.ne.prediction11.utils;

/**
 * Input rules checked before calling the sign-in service.
 */
public class Validator {

    private static final int MIN_PASSWORD_LENGTH = 8;

    /**
     * At least 8 characters with an upper-case letter, a lower-case letter and a digit (the
     * password_helper_text rule).
     */
    public static boolean validatePassword(String password) {
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            return false;
        }
        boolean upper = false;
        boolean lower = false;
        boolean digit = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isUpperCase(c)) {
                upper = true;
            } else if (Character.isLowerCase(c)) {
                lower = true;
            } else if (Character.isDigit(c)) {
                digit = true;
            }
        }
        return upper && lower && digit;
    }
}
