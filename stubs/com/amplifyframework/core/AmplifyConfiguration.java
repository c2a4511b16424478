/*
 * Stand-in for com.amplifyframework.core.AmplifyConfiguration (Amplify Android core). Reads
 * res/raw/amplifyconfiguration and keeps the sign-in endpoint found at
 * auth.plugins.awsCognitoAuthPlugin.CognitoUserPool.Default.Endpoint.
 */
package com.amplifyframework.core;

import android.content.Context;

import com.amplifyframework.AmplifyException;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class AmplifyConfiguration {
    private final String authEndpoint;

    private AmplifyConfiguration(String authEndpoint) {
        this.authEndpoint = authEndpoint;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    String getAuthEndpoint() {
        return authEndpoint;
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        /** No developer menu here; the flag is accepted and has no effect. */
        public Builder devMenuEnabled(boolean devMenuEnabled) {
            return this;
        }

        /**
         * Unlike the library's configuration, which keeps each category's settings, this build
         * keeps only the auth endpoint, so a file lacking any key on that path, or one that cannot
         * be read, fails here as an AmplifyException.
         */
        public AmplifyConfiguration build() throws AmplifyException {
            int id = context.getResources().getIdentifier("amplifyconfiguration", "raw",
                    context.getPackageName());
            if (id == 0) {
                throw new AmplifyException("res/raw/amplifyconfiguration not found.",
                        "Add res/raw/amplifyconfiguration.json.");
            }
            try (InputStream in = context.getResources().openRawResource(id)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                String endpoint = json.getJSONObject("auth").getJSONObject("plugins")
                        .getJSONObject("awsCognitoAuthPlugin").getJSONObject("CognitoUserPool")
                        .getJSONObject("Default").getString("Endpoint");
                // The backend replacement's port follows -Dbackend.port, as the server's does.
                return new AmplifyConfiguration(endpoint.replace(":8765/",
                        ":" + Integer.getInteger("backend.port", 8765) + "/"));
            } catch (Exception e) {
                throw new AmplifyException("Could not read res/raw/amplifyconfiguration.", e,
                        "Check auth.plugins.awsCognitoAuthPlugin.CognitoUserPool.Default.Endpoint.");
            }
        }
    }
}
