/*
 * Stand-in for com.amplifyframework.auth.cognito.AWSCognitoUserPoolTokens (Amplify Android
 * Cognito auth plugin): only the ID token, which the app sends as its Authorization header.
 */
package com.amplifyframework.auth.cognito;

public class AWSCognitoUserPoolTokens {
    private final String idToken;

    public AWSCognitoUserPoolTokens(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
