/*
 * Stand-in for com.amplifyframework.auth.AuthCategory (Amplify Android auth), the type of
 * Amplify.Auth. It is the client of the sign-in service inside the backend replacement
 * (POST <endpoint>/<call> with a JSON body, served by backend.Auth). Calls run on one background
 * thread and call the consumers on that thread; callers move to the UI thread themselves.
 * The signed-in user's ID token is kept in memory and in the app's
 * SharedPreferences, so a later start with the same app data is still signed in.
 */
package com.amplifyframework.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.ExpiredCodeException;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidPasswordException;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;
import com.amplifyframework.auth.cognito.AWSCognitoAuthSession;
import com.amplifyframework.auth.cognito.AWSCognitoUserPoolTokens;
import com.amplifyframework.auth.options.AuthSignUpOptions;
import com.amplifyframework.auth.result.AuthResetPasswordResult;
import com.amplifyframework.auth.result.AuthSessionResult;
import com.amplifyframework.auth.result.AuthSignInResult;
import com.amplifyframework.auth.result.AuthSignUpResult;
import com.amplifyframework.core.Action;
import com.amplifyframework.core.Consumer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AuthCategory {
    private static final String PREFS = "amplify_auth_stand_in";
    private static final String KEY_ID_TOKEN = "idToken";
    private static final String SUGGESTION = "See the cause for details.";

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "amplify-auth");
        thread.setDaemon(true);
        return thread;
    });

    private SharedPreferences preferences;
    private String endpoint;
    private String idToken;
    private String resetUsername;

    /** Called by Amplify.configure; loads the stored sign-in of this app's data. */
    public synchronized void configure(Context context, String endpoint) {
        // The service address comes in as an argument here, with a trailing slash cut so paths
        // such as /signIn join cleanly, whereas Amplify's auth category takes its settings from
        // the app's Amplify configuration file.
        this.endpoint = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        idToken = preferences.getString(KEY_ID_TOKEN, null);
    }

    public void signUp(String username, String password, AuthSignUpOptions options,
                       Consumer<AuthSignUpResult> onSuccess, Consumer<AuthException> onError) {
        run(() -> {
            JSONObject attributes = new JSONObject();
            for (AuthUserAttribute attribute : options.getUserAttributes()) {
                attributes.put(attribute.getKey().getKeyString(), attribute.getValue());
            }
            // The username is the email.
            if (!attributes.has("email")) {
                attributes.put("email", username);
            }
            JSONObject reply = post("/signUp", new JSONObject()
                    .put("username", username)
                    .put("password", password)
                    .put("attributes", attributes), null);
            // The sign-up step itself is done; confirming the emailed code is the next call.
            return new AuthSignUpResult(true, reply.optString("userSub", null), null);
        }, onSuccess, onError);
    }

    public void confirmSignUp(String username, String confirmationCode,
                              Consumer<AuthSignUpResult> onSuccess, Consumer<AuthException> onError) {
        run(() -> {
            JSONObject reply = post("/confirmSignUp", new JSONObject()
                    .put("username", username)
                    .put("code", confirmationCode), null);
            return new AuthSignUpResult(reply.optBoolean("signUpComplete", true), null, null);
        }, onSuccess, onError);
    }

    public void resendSignUpCode(String username,
                                 Consumer<AuthSignUpResult> onSuccess, Consumer<AuthException> onError) {
        run(() -> {
            JSONObject reply = post("/resendSignUpCode", new JSONObject().put("username", username), null);
            return new AuthSignUpResult(false, null, reply.optString("destination", null));
        }, onSuccess, onError);
    }

    public void signIn(String username, String password,
                       Consumer<AuthSignInResult> onSuccess, Consumer<AuthException> onError) {
        run(() -> {
            JSONObject reply = post("/signIn", new JSONObject()
                    .put("username", username)
                    .put("password", password), null);
            setSignedIn(reply.getString("idToken"));
            return new AuthSignInResult(reply.optBoolean("signInComplete", true));
        }, onSuccess, onError);
    }

    public void resetPassword(String username,
                              Consumer<AuthResetPasswordResult> onSuccess, Consumer<AuthException> onError) {
        run(() -> {
            post("/resetPassword", new JSONObject().put("username", username), null);
            synchronized (this) {
                resetUsername = username;
            }
            return new AuthResetPasswordResult();
        }, onSuccess, onError);
    }

    /** Confirms the reset started by the last resetPassword call. */
    public void confirmResetPassword(String newPassword, String confirmationCode,
                                     Action onSuccess, Consumer<AuthException> onError) {
        run(() -> {
            String user;
            synchronized (this) {
                user = resetUsername;
            }
            if (user == null) {
                throw new AuthException("No password reset was started.", "Call resetPassword first.");
            }
            post("/confirmResetPassword", new JSONObject()
                    .put("username", user)
                    .put("newPassword", newPassword)
                    .put("code", confirmationCode), null);
            return null;
        }, value -> onSuccess.call(), onError);
    }

    public void updatePassword(String oldPassword, String newPassword,
                               Action onSuccess, Consumer<AuthException> onError) {
        run(() -> {
            post("/updatePassword", new JSONObject()
                    .put("oldPassword", oldPassword)
                    .put("newPassword", newPassword), requireToken());
            return null;
        }, value -> onSuccess.call(), onError);
    }

    public void fetchUserAttributes(Consumer<List<AuthUserAttribute>> onSuccess,
                                    Consumer<AuthException> onError) {
        run(() -> {
            JSONObject reply = post("/userAttributes", new JSONObject(), requireToken());
            List<AuthUserAttribute> attributes = new ArrayList<>();
            for (Iterator<String> keys = reply.keys(); keys.hasNext(); ) {
                String key = keys.next();
                attributes.add(new AuthUserAttribute(AuthUserAttributeKey.of(key), reply.getString(key)));
            }
            return attributes;
        }, onSuccess, onError);
    }

    /** Signed out (and the stored state cleared) when nobody signed in or the token is refused. */
    public void fetchAuthSession(Consumer<AuthSession> onSuccess, Consumer<AuthException> onError) {
        run(() -> {
            String token = currentToken();
            if (token != null) {
                Reply reply = send("/session", new JSONObject(), token);
                if (reply.code == HttpURLConnection.HTTP_OK) {
                    return new AWSCognitoAuthSession(true,
                            AuthSessionResult.success(new AWSCognitoUserPoolTokens(token)));
                }
                if (reply.code != HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw toAuthException(reply);
                }
                clearSignedIn();
            }
            return new AWSCognitoAuthSession(false,
                    AuthSessionResult.failure(new AuthException.SignedOutException()));
        }, onSuccess, onError);
    }

    /** Null when nobody is signed in; the user id is the token's sub claim. */
    public synchronized AuthUser getCurrentUser() {
        if (idToken == null) {
            return null;
        }
        try {
            String claims = new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]),
                    StandardCharsets.UTF_8);
            // Only the token's sub claim is read, and any decode or parse failure gives null;
            // Amplify's AuthUser also carries a username, which this one lacks.
            return new AuthUser(new JSONObject(claims).getString("sub"));
        } catch (Exception e) {
            return null;
        }
    }

    /** The local state is cleared at once; a failed remote sign-out is ignored. */
    public void signOut(Action onSuccess, Consumer<AuthException> onError) {
        String token = currentToken();
        clearSignedIn();
        run(() -> {
            if (token != null) {
                try {
                    send("/signOut", new JSONObject(), token);
                } catch (Exception ignored) {
                    // Signed out locally either way.
                }
            }
            return null;
        }, value -> onSuccess.call(), onError);
    }

    private interface Call<T> {
        T run() throws Exception;
    }

    private static final class Reply {
        final int code;
        final JSONObject body;

        Reply(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }

    private <T> void run(Call<T> call, Consumer<T> onSuccess, Consumer<AuthException> onError) {
        executor.execute(() -> {
            T result;
            try {
                result = call.run();
            } catch (AuthException e) {
                onError.accept(e);
                return;
            } catch (Exception e) {
                onError.accept(new AuthException("Could not reach the sign-in service.", e,
                        "Check the connection and try again."));
                return;
            }
            onSuccess.accept(result);
        });
    }

    private JSONObject post(String path, JSONObject body, String token) throws Exception {
        Reply reply = send(path, body, token);
        if (reply.code != HttpURLConnection.HTTP_OK) {
            throw toAuthException(reply);
        }
        return reply.body;
    }

    /**
     * Every call goes out as an HTTP POST of a JSON body, with the raw ID token as the
     * Authorization header, whereas Amplify's Cognito plugin talks to Amazon Cognito; a reply body
     * that does not start with { is read as an empty JSON object.
     */
    private Reply send(String path, JSONObject body, String token) throws Exception {
        String base;
        synchronized (this) {
            base = endpoint;
        }
        if (base == null) {
            throw new AuthException("Amplify is not configured.", "Call Amplify.configure first.");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (token != null) {
                connection.setRequestProperty("Authorization", token);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = "";
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = stream.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
                }
            }
            JSONObject json = new JSONObject();
            if (text.startsWith("{")) {
                json = new JSONObject(text);
            }
            return new Reply(code, json);
        } finally {
            connection.disconnect();
        }
    }

    /** The service's error name becomes the Cognito exception the app reads from getCause(). */
    private static AuthException toAuthException(Reply reply) {
        String name = reply.body.optString("error", "");
        String message = reply.body.optString("message", "Sign-in service answered HTTP " + reply.code + ".");
        Throwable cause;
        switch (name) {
            case "UsernameExistsException":
                cause = new UsernameExistsException(message);
                break;
            case "InvalidPasswordException":
                cause = new InvalidPasswordException(message);
                break;
            case "InvalidParameterException":
                cause = new InvalidParameterException(message);
                break;
            case "CodeMismatchException":
                cause = new CodeMismatchException(message);
                break;
            case "ExpiredCodeException":
                cause = new AuthException.CodeExpiredException(new ExpiredCodeException(message));
                break;
            case "NotAuthorizedException":
                cause = new NotAuthorizedException(message);
                break;
            case "UserNotConfirmedException":
                cause = new UserNotConfirmedException(message);
                break;
            case "UserNotFoundException":
                cause = new UserNotFoundException(message);
                break;
            case "LimitExceededException":
                cause = new LimitExceededException(message);
                break;
            default:
                cause = null;
        }
        return new AuthException(message, cause, SUGGESTION);
    }

    private synchronized String currentToken() {
        return idToken;
    }

    private synchronized String requireToken() throws AuthException {
        if (idToken == null) {
            throw new AuthException.SignedOutException();
        }
        return idToken;
    }

    private synchronized void setSignedIn(String token) {
        idToken = token;
        if (preferences != null) {
            preferences.edit().putString(KEY_ID_TOKEN, token).apply();
        }
    }

    private synchronized void clearSignedIn() {
        idToken = null;
        if (preferences != null) {
            preferences.edit().remove(KEY_ID_TOKEN).apply();
        }
    }
}
