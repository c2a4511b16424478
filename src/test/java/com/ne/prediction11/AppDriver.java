package com.ne.prediction11;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amplifyframework.auth.AuthUserAttribute;
import com.amplifyframework.auth.AuthUserAttributeKey;
import com.amplifyframework.auth.options.AuthSignUpOptions;
import com.amplifyframework.core.Amplify;
import com.ne.prediction11.auth.Authentication;
import com.razorpay.PaymentData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Drives the app the way its host does: starts activities from intents, lets the main looper run the answers that
 * Volley and the sign-in stand-in post from their threads, and reads what the screen shows.
 */
public final class AppDriver {

    public static final String PASSWORD = "Secret123";

    private AppDriver() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Does what the host does before the launcher runs: installs the manifest's content providers (FirebaseInitProvider
     * among them), which Robolectric leaves out, and returns the launcher intent. Each test is a new start of the
     * app's process, so the app's static sign-in state of an earlier test is dropped.
     */
    @SuppressWarnings("unchecked")
    public static Intent host() {
        BackendServer.start();
        try {
            for (Field field : Authentication.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
            PackageManager pm = app().getPackageManager();
            for (ProviderInfo provider : pm.getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
            }
            return pm.getLaunchIntentForPackage(app().getPackageName());
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A new confirmed user of the sign-in service, signed in through Amplify as LoginActivity does; returns the email. */
    public static String signIn(String givenName, String familyName) {
        String email = givenName.toLowerCase() + System.nanoTime() + "@example.com";
        call(done -> Amplify.Auth.signUp(email, PASSWORD, AuthSignUpOptions.builder().userAttributes(Arrays.asList(
                new AuthUserAttribute(AuthUserAttributeKey.email(), email),
                new AuthUserAttribute(AuthUserAttributeKey.givenName(), givenName),
                new AuthUserAttribute(AuthUserAttributeKey.familyName(), familyName))).build(),
                done::complete, done::completeExceptionally));
        call(done -> Amplify.Auth.confirmSignUp(email, BackendServer.lastCode(email), done::complete,
                done::completeExceptionally));
        call(done -> Amplify.Auth.signIn(email, PASSWORD, done::complete, done::completeExceptionally));
        return email;
    }

    private static void call(Consumer<CompletableFuture<Object>> call) {
        CompletableFuture<Object> done = new CompletableFuture<>();
        call.accept(done);
        waitFor("the sign-in service", done::isDone);
        done.join();
    }

    /** Runs the main looper until the condition holds; fails after the bounded wait. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Runs the main looper for a while, for answers that may or may not come. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            Activity activity = controller.setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity of the given class and starts it. */
    public static Activity follow(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        waitFor("start of " + type.getSimpleName(), () -> {
            Intent next = nextStarted();
            while (next != null && !type.getName().equals(next.getComponent().getClassName())) {
                next = nextStarted();
            }
            found[0] = next;
            return next != null;
        });
        return start(found[0]);
    }

    /** Texts of the shown TextViews (buttons and fields included) under the view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    public static String screen(Activity activity) {
        return String.join(" | ", texts(activity.getWindow().getDecorView()));
    }

    /** Texts of the latest dialog if it is showing, else "". */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        return String.join(" | ", texts(dialog.getWindow().getDecorView()));
    }

    /** A call to the backend replacement (path under /staging/, or from the root if it starts with /); the body. */
    public static String backend(String method, String path, String token, String body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(new URL("http://127.0.0.1:"
                    + Integer.getInteger("backend.port", 8765) + "/staging/"), path).openConnection();
            http.setRequestMethod(method);
            if (token != null) {
                http.setRequestProperty("Authorization", token);
            }
            if (body != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = http.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The value of the owner's declared field, private or not (the backend replacement's internals). */
    public static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The ids of the signed-in customer's orders on the backend replacement, oldest first. */
    public static List<String> orders() {
        List<Object> mine = new ArrayList<>();
        BackendServer server = BackendServer.start();
        synchronized (field(server, "lock")) {
            for (Object order : ((Map<?, ?>) field(field(server, "store"), "orders")).values()) {
                if (Authentication.getUserId().equals(field(order, "customer"))) {
                    mine.add(order);
                }
            }
        }
        mine.sort((a, b) -> ((String) field(a, "reference")).compareTo((String) field(b, "reference")));
        List<String> ids = new ArrayList<>();
        for (Object order : mine) {
            ids.add((String) field(order, "id"));
        }
        return ids;
    }

    /** The billing service's signature of a payment of the order: hex(HMAC-SHA256(key secret, order|payment)). */
    public static String sign(String orderId, String paymentId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(BackendServer.PAYMENT_KEY_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal((orderId + "|" + paymentId).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The billing service's paid answer for a payment of the order, correctly signed. */
    public static PaymentData paid(String orderId, String paymentId) {
        return new PaymentData(paymentId, orderId, sign(orderId, paymentId));
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
