package com.ne.prediction11.ui.home.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.ui.home.HomeActivity;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** Helpers of the account tests: the signed-in Account tab, and looks at the backend replacement. */
final class Account {

    private Account() {
    }

    /** A new user signed in, the app started from the launcher and the Account tab opened; returns Home. */
    static Activity tab(String given, String family) {
        Intent launch = AppDriver.host();
        AppDriver.signIn(given, family);
        AppDriver.start(launch);
        Activity home = AppDriver.follow(HomeActivity.class);
        reopen(home);
        return home;
    }

    /** Opens the Account tab anew (away to Matches and back) and waits for its balance; returns the shown text. */
    static String reopen(Activity home) {
        home.findViewById(R.id.navigation_teams).performClick();
        AppDriver.settle(100);
        home.findViewById(R.id.navigation_account).performClick();
        AppDriver.waitFor("the balance", () -> home.findViewById(R.id.account_page_progress) != null
                && !home.findViewById(R.id.account_page_progress).isShown());
        return ((TextView) home.findViewById(R.id.balance_text_view)).getText().toString();
    }

    /** Runs the main looper's clock on, so animations end. */
    static void animate() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The signed-in customer's backend call (path under /staging, with its ID token); returns the body. */
    static String call(String method, String path, String body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:"
                    + Integer.getInteger("backend.port", 8765) + "/staging/" + path).openConnection();
            http.setRequestMethod(method);
            http.setRequestProperty("Authorization", Authentication.getAccessToken());
            if (body != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String balance() {
        return call("GET", "credits/" + Authentication.getUserId() + "/balance", null);
    }

    /** n rewarded-ad credits of 20 paise, as adsVerifyView makes them. */
    static void adCredits(int n) {
        for (int i = 0; i < n; i++) {
            call("GET", "ads/" + Authentication.getUserId() + "/verify", null);
        }
    }

    /**
     * The ids of the signed-in customer's orders, oldest first: what the billing service would hand back with a
     * payment (the stand-in answers unpaid, so a test reads them from the backend replacement).
     */
    @SuppressWarnings("unchecked")
    static List<String> orders() {
        try {
            Object store = field(BackendServer.start(), "store");
            List<Object> mine = new ArrayList<>();
            for (Object order : ((Map<String, Object>) field(store, "orders")).values()) {
                if (Authentication.getUserId().equals(field(order, "customer"))) {
                    mine.add(order);
                }
            }
            mine.sort((a, b) -> ((String) get(a, "reference")).compareTo((String) get(b, "reference")));
            List<String> ids = new ArrayList<>();
            for (Object order : mine) {
                ids.add((String) field(order, "id"));
            }
            return ids;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object get(Object o, String name) {
        try {
            return field(o, name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The billing service's signature of a payment of the order. */
    static String sign(String orderId, String paymentId) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(
                    BackendServer.PAYMENT_KEY_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal((orderId + "|" + paymentId).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
