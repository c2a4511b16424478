/*
 * Stand-in for com.amplifyframework.auth.options.AuthSignUpOptions (Amplify Android auth).
 */
package com.amplifyframework.auth.options;

import com.amplifyframework.auth.AuthUserAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only the user attributes; each userAttributes call replaces earlier ones, and build copies
 * the list.
 */
public class AuthSignUpOptions {
    private final List<AuthUserAttribute> userAttributes;

    private AuthSignUpOptions(List<AuthUserAttribute> userAttributes) {
        this.userAttributes = userAttributes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<AuthUserAttribute> getUserAttributes() {
        return userAttributes;
    }

    public static class Builder {
        private final List<AuthUserAttribute> userAttributes = new ArrayList<>();

        public Builder userAttributes(List<AuthUserAttribute> attributes) {
            userAttributes.clear();
            userAttributes.addAll(attributes);
            return this;
        }

        public AuthSignUpOptions build() {
            return new AuthSignUpOptions(new ArrayList<>(userAttributes));
        }
    }
}
