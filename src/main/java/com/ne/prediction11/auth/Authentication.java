/*
 * Keeps the signed-in Cognito state in static fields and hands out results through CallBack
 * arguments run from Amplify's async callbacks. findCurrentSession fetches the auth session and
 * caches it on success, and isSignedIn and getAccessToken then read that cache. getUserAttributes
 * caches the user attributes, which getUserAttribute and isGoogleLogin search. signOut clears the
 * cached session, user and attributes before asking Amplify to sign out, so reads return
 * signed-out values at once.
 */
package com.ne.prediction11.auth;

import android.util.Log;

import com.amplifyframework.auth.AuthException;
import com.amplifyframework.auth.AuthUser;
import com.amplifyframework.auth.AuthUserAttribute;
import com.amplifyframework.auth.AuthUserAttributeKey;
import com.amplifyframework.auth.cognito.AWSCognitoAuthSession;
import com.amplifyframework.auth.cognito.AWSCognitoUserPoolTokens;
import com.amplifyframework.core.Amplify;
import com.android.volley.AuthFailureError;
import com.ne.prediction11.ui.framework.view.CallBack;

import java.util.List;

public class Authentication {

    private static final String TAG = "Authentication";
    /**
     * Set only when the user pool tokens came back as SUCCESS, so isSignedIn stays false until
     * then.
     */
    private static AWSCognitoAuthSession session;
    private static AuthUser user;
    private static List<AuthUserAttribute> authUserAttributes;
    private static String fireBaseUserToken;

    /**
     * Reads only the cached attributes, so this is false until getUserAttributes has succeeded
     * since the last signOut.
     */
    public static boolean isGoogleLogin() {
        return "GOOGLE".equalsIgnoreCase(getUserAttribute(AuthUserAttributeKey.website()));
    }

    public static void getUserAttributes(CallBack call, CallBack failure) {
        Amplify.Auth.fetchUserAttributes(
                attributes -> {
                    authUserAttributes = attributes;
                    call.action();
                }, error -> {
                    Log.e(TAG, "Failed to fetch user attributes.", error);
                    failure.action();
                }
        );
    }

    public static boolean isSignedIn() {
        return (session != null && session.isSignedIn());
    }

    public static String getUserId() {
        // Fetched lazily and cached; signOut resets it so the next call asks Amplify again.
        if(user == null) {
            user = Amplify.Auth.getCurrentUser();
        }
        return user != null? user.getUserId() : null;
    }

    /**
     * Null when attributes were not fetched since the last signOut or the key is absent; the first
     * matching entry wins.
     */
    public static String getUserAttribute(AuthUserAttributeKey key) {
        if(authUserAttributes != null) {
            for (AuthUserAttribute authUserAttribute : authUserAttributes) {
                if (key.equals(authUserAttribute.getKey())) {
                    return authUserAttribute.getValue();
                }
            }
        }
        return null;
    }

    public static void setFireBaseUserToken(String value) {
        fireBaseUserToken = value;
    }

    public static String getFireBaseUserToken() {
        return fireBaseUserToken;
    }

    public static void findCurrentSession(CallBack signedIn, CallBack signInRequired, CallBack exceptionHandler) {
        Amplify.Auth.fetchAuthSession(
                result -> {
                    AWSCognitoAuthSession cognitoAuthSession = (AWSCognitoAuthSession) result;
                    // Only SUCCESS and FAILURE are handled, so a token result of any other type
                    // runs no callback.
                    switch(cognitoAuthSession.getUserPoolTokens().getType()) {
                        case SUCCESS:
                            session = cognitoAuthSession;
                            signedIn.action();
                            break;
                        case FAILURE:
                            // An expired or signed-out session means the user must sign in again.
                            // Any other token error goes to exceptionHandler, as does a failed
                            // fetch below.
                            if(cognitoAuthSession.getUserPoolTokens().getError() instanceof AuthException.SessionExpiredException
                                    || cognitoAuthSession.getUserPoolTokens().getError() instanceof AuthException.SignedOutException) {
                                signInRequired.action();
                            } else {
                                exceptionHandler.action();
                            }
                            break;
                    }
                },
                error -> {
                    exceptionHandler.action();
                }
        );
    }

    /**
     * Returns the ID token from the cached session, not the access token. The AuthFailureError
     * lets Volley request code report missing credentials when findCurrentSession has not yet
     * succeeded.
     */
    public static String getAccessToken() throws AuthFailureError {
        if(session != null && session.getUserPoolTokens() != null) {
            AWSCognitoUserPoolTokens tokens = session.getUserPoolTokens().getValue();
            if (tokens != null) {
                return tokens.getIdToken();
            }
        }
        throw new AuthFailureError("No Token Found");
    }

    public static void signOut() {
        // Cleared before the Amplify call, so local state reads as signed out even if the remote
        // sign-out fails. fireBaseUserToken is not reset here.
        session = null;
        user = null;
        authUserAttributes = null;
        Amplify.Auth.signOut(()-> Log.i(TAG, "Signed out successfully"),
                error -> Log.e(TAG, error.toString())
        );
    }
}
