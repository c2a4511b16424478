/*
 * Stand-in for com.amplifyframework.core.Amplify (Amplify Android core). Amplify.Auth is the
 * client of the sign-in service inside the backend replacement (see AuthCategory).
 */
package com.amplifyframework.core;

import android.content.Context;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.auth.AuthCategory;
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;

public final class Amplify {
    public static final AuthCategory Auth = new AuthCategory();

    private static AWSCognitoAuthPlugin authPlugin;

    private Amplify() {
    }

    public static synchronized void addPlugin(AWSCognitoAuthPlugin plugin) throws AmplifyException {
        if (plugin == null) {
            throw new AmplifyException("Plugin is null.", "Pass a plugin instance.");
        }
        authPlugin = plugin;
    }

    /**
     * May run again (the host creates a new Application per run); each call binds the auth
     * client to the given context and endpoint again.
     */
    public static synchronized void configure(AmplifyConfiguration configuration, Context context)
            throws AmplifyException {
        if (authPlugin == null) {
            throw new AmplifyException("No auth plugin added.", "Call Amplify.addPlugin first.");
        }
        Auth.configure(context.getApplicationContext(), configuration.getAuthEndpoint());
    }
}
