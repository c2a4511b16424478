package com.ne.prediction11.ui.home.matches;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.ne.prediction11.ui.home.HomeActivity;
import com.razorpay.PaymentResultWithDataListener;

import java.util.List;

/** Steps the matches and teams tests share: Home from the app's start, cards, the sheet, a paid payment. */
public final class MatchScreens {

    private MatchScreens() {
    }

    /** Home from the launcher, signed in as a new customer (signedIn) or signed out after the welcome tour was seen. */
    public static HomeActivity home(boolean signedIn) {
        android.content.Intent launch = AppDriver.host();
        com.ne.prediction11.storage.LocalStorage.put(AppDriver.app(), "offersTitle", "SpecialOffer2");
        // Today's daily message counts as seen: its dialog has the same tag as PreBookDialog.
        com.ne.prediction11.storage.LocalStorage.put(AppDriver.app(), "customerMessages",
                com.ne.prediction11.utils.DateTimeUtils.getTodayDate());
        if (signedIn) {
            AppDriver.signIn("Ravi", "Kumar");
        } else {
            com.ne.prediction11.storage.LocalStorage.put(AppDriver.app(), "welcome_page", true);
        }
        AppDriver.start(launch);
        return followHome();
    }

    /** Follows the app to Home and waits for All Matches. */
    public static HomeActivity followHome() {
        HomeActivity home = (HomeActivity) AppDriver.follow(HomeActivity.class);
        RecyclerView list = home.findViewById(R.id.all_matches);
        AppDriver.waitFor("all matches", () -> list.getAdapter() != null && list.getChildCount() > 0);
        return home;
    }

    /** The card of the list whose texts contain the text. */
    public static View card(RecyclerView list, String text) {
        AppDriver.waitFor("a card with " + text, () -> find(list, text) != null);
        return find(list, text);
    }

    private static View find(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.isShown() && AppDriver.texts(child).contains(text)) {
                return child.findViewById(R.id.card_view);
            }
        }
        return null;
    }

    /** The shown dialog fragment of that tag (waits for it). */
    public static View fragment(FragmentActivity activity, String tag) {
        AppDriver.waitFor(tag, () -> {
            DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    public static View sheet(FragmentActivity activity) {
        return fragment(activity, "AssignTeamsBottomDialogFragment");
    }

    /** Test code only: the billing answers paid for the signed-in customer's latest order. */
    public static void payLatestOrder(PaymentResultWithDataListener activity) {
        List<String> orders = AppDriver.orders();
        String paymentId = "pay_" + System.nanoTime();
        activity.onPaymentSuccess(paymentId, AppDriver.paid(orders.get(orders.size() - 1), paymentId));
    }

    /** Recreates the activity as a rotation does (the dialogs it shows are restored) and returns the new one. */
    public static <T extends Activity> T recreate(T activity) {
        activity.recreate();
        AppDriver.settle(300);
        return controller(activity).get();
    }

    /** The Robolectric controller that drives the activity's lifecycle. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> org.robolectric.android.controller.ActivityController<T> controller(T activity) {
        try {
            java.lang.reflect.Field controller = org.robolectric.shadows.ShadowActivity.class.getDeclaredField("controller");
            controller.setAccessible(true);
            return (org.robolectric.android.controller.ActivityController<T>) controller.get(
                    org.robolectric.Shadows.shadowOf(activity));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static String texts(View view) {
        return String.join(" | ", AppDriver.texts(view));
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
