// Stand-in for the app's backend and sign-in service (part of it): the sign-in service's users (the
// user pool behind the Amplify stand-in), 6-digit codes "emailed" to the server log and a mailbox,
// and plain unsigned ID tokens.
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Users are kept in a map keyed by the trimmed, lower-case email, and every refusal is thrown as a
 * Failure that carries the HTTP status and a Cognito-style exception name. Sign-up and password
 * reset each store a one-time code that the matching confirm call compares and then clears.
 * Sign-in hands out a token whose claims stay in the tokens map, and that map is what claims() and
 * signedIn() check.
 */
final class Auth {

    static final String[] ATTRIBUTES = {"email", "given_name", "family_name", "profile", "website"};
    static final Map<String, String> MAILBOX = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        String sub, password, code, resetCode;
        boolean confirmed;
        final Map<String, String> attrs = new LinkedHashMap<>();
    }

    /** An HTTP error answer {error, message}; for the sign-in service, error = the Cognito exception's simple name. */
    static final class Failure extends RuntimeException {
        final int status;
        final String error;

        Failure(int status, String error, String message) {
            super(message);
            this.status = status;
            this.error = error;
        }

        Failure(String error, String message) {
            this(400, error, message);
        }
    }

    final Map<String, User> users = new HashMap<>();          // lower-case email -> user
    final Map<String, JsonObject> tokens = new HashMap<>();   // ID token -> claims

    static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    User user(String username) {
        User u = users.get(key(username));
        if (u == null) throw new Failure("UserNotFoundException", "Username/client id combination not found.");
        return u;
    }

    User create(String email, String password) {
        User u = new User();
        u.sub = UUID.randomUUID().toString();
        u.password = password;
        u.attrs.put("email", email.trim());
        users.put(key(email), u);
        return u;
    }

    static void checkPassword(String password) {
        if (password == null || password.length() < 8 || password.chars().noneMatch(Character::isUpperCase)
                || password.chars().noneMatch(Character::isLowerCase) || password.chars().noneMatch(Character::isDigit)) {
            throw new Failure("InvalidPasswordException",
                    "Password did not conform with policy: Password must have 8 characters with upper case, lower case and numeric characters");
        }
    }

    /** "Emails" a fresh 6-digit code: written to the log and the mailbox. */
    static String mail(String email, String purpose) {
        // Cognito sends the code by email and lets it expire. Here it is only printed and put in
        // MAILBOX, it never expires, and a newer code for the same address replaces the older one.
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        MAILBOX.put(key(email), code);
        System.out.println("[backend] " + purpose + " code for " + email + ": " + code);
        return code;
    }

    static String randomPassword() {
        return "Gp1" + UUID.randomUUID().toString().replace("-", "");
    }

    Map<String, Object> signUp(JsonObject body) {
        String email = Store.str(body, "username");
        if (email == null || email.isBlank()) throw new Failure("InvalidParameterException", "Username cannot be empty.");
        if (users.containsKey(key(email))) {
            throw new Failure("UsernameExistsException", "An account with the given email already exists.");
        }
        String password = Store.str(body, "password");
        checkPassword(password);
        User u = create(email, password);
        JsonObject attrs = body.has("attributes") && body.get("attributes").isJsonObject()
                ? body.getAsJsonObject("attributes") : new JsonObject();
        for (String name : ATTRIBUTES) {
            String value = Store.str(attrs, name);
            if (value != null && !name.equals("email")) u.attrs.put(name, value);
        }
        u.code = mail(email, "sign-up");
        return Store.map("userSub", u.sub, "signUpComplete", false);
    }

    Map<String, Object> confirmSignUp(JsonObject body) {
        User u = user(Store.str(body, "username"));
        if (u.confirmed) throw new Failure("NotAuthorizedException", "User cannot be confirmed. Current status is CONFIRMED");
        if (u.code == null || !u.code.equals(Store.str(body, "code"))) {
            throw new Failure("CodeMismatchException", "Invalid verification code provided, please try again.");
        }
        u.confirmed = true;
        u.code = null;
        return Store.map("signUpComplete", true);
    }

    Map<String, Object> resendSignUpCode(JsonObject body) {
        User u = user(Store.str(body, "username"));
        if (u.confirmed) throw new Failure("InvalidParameterException", "User is already confirmed.");
        u.code = mail(u.attrs.get("email"), "sign-up");
        return Store.map("destination", u.attrs.get("email"));
    }

    Map<String, Object> signIn(JsonObject body) {
        User u = users.get(key(Store.str(body, "username")));
        if (u == null || u.password == null || !u.password.equals(Store.str(body, "password"))) {
            throw new Failure("NotAuthorizedException", "Incorrect username or password.");
        }
        if (!u.confirmed) throw new Failure("UserNotConfirmedException", "User is not confirmed.");
        return Store.map("idToken", issue(u), "signInComplete", true);
    }

    Map<String, Object> resetPassword(JsonObject body) {
        User u = user(Store.str(body, "username"));
        u.resetCode = mail(u.attrs.get("email"), "password reset");
        return Store.map("destination", u.attrs.get("email"));
    }

    Map<String, Object> confirmResetPassword(JsonObject body) {
        User u = user(Store.str(body, "username"));
        if (u.resetCode == null || !u.resetCode.equals(Store.str(body, "code"))) {
            throw new Failure("CodeMismatchException", "Invalid verification code provided, please try again.");
        }
        checkPassword(Store.str(body, "newPassword"));
        u.password = Store.str(body, "newPassword");
        u.resetCode = null;
        return Store.map();
    }

    Map<String, Object> updatePassword(User u, JsonObject body) {
        if (u.password == null || !u.password.equals(Store.str(body, "oldPassword"))) {
            throw new Failure("NotAuthorizedException", "Incorrect username or password.");
        }
        checkPassword(Store.str(body, "newPassword"));
        u.password = Store.str(body, "newPassword");
        return Store.map();
    }

    Map<String, Object> attributes(User u) {
        Map<String, Object> m = Store.map("sub", u.sub);
        m.putAll(u.attrs);
        return m;
    }

    /** The claims of a token issued here, or a 401 refusal. */
    JsonObject claims(String token) {
        JsonObject claims = token == null ? null : tokens.get(token.trim());
        if (claims == null) throw new Failure(401, "NotAuthorizedException", "Invalid token");
        return claims;
    }

    User signedIn(String token) {
        String email = Store.str(claims(token), "email");
        User u = users.get(key(email));
        if (u == null) throw new Failure(401, "NotAuthorizedException", "Invalid token");
        return u;
    }

    /**
     * Cognito ID tokens are signed with RS256 and carry iss, aud, token_use and exp claims. These
     * tokens use alg none, carry none of those claims and have no expiry. They are accepted only
     * while they stay in this server's tokens map, which sign-out empties and a restart loses.
     */
    String issue(User u) {
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", u.sub);
        u.attrs.forEach(claims::addProperty);
        claims.addProperty("iat", System.currentTimeMillis() / 1000);
        claims.addProperty("jti", UUID.randomUUID().toString());
        String token = b64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + b64(claims.toString()) + ".";
        tokens.put(token, claims);
        return token;
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the claims of a plain JWT (the Google Sign-In stand-in's), or null. */
    static JsonObject readJwt(String jwt) {
        // Only the payload is decoded. Unlike a Google ID token verification, it checks no
        // signature, issuer, audience or expiry.
        try {
            String payload = jwt.split("\\.")[1].replace('+', '-').replace('/', '_').replace("=", "");
            return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
