/*
 * Tests the matches toolbar menu: rate us, contact us, the content pages, offline behaviour and
 * the store's web fallback. installApp registers a fake activity and intent filter with the shadow
 * PackageManager, so implicit intents such as mailto and https resolve. The single test runs in
 * stages that depend on what came before. First the store and mail intents are checked. Then each
 * page opens its ContentDialog with the configured URL and is dismissed. After that the network is
 * switched to disconnected. Finally unresolvable starts are made to fail, so rate us falls back to
 * the store's https page.
 */
package com.ne.prediction11.ui.home.matches;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.ne.prediction11.config.ConfigData;
import com.ne.prediction11.ui.home.HomeActivity;
import com.ne.prediction11.ui.web.ContentDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The matches toolbar menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuPagesTest {

    @Test
    public void menuItemsOpenTheStoreTheMailAppAndTheirPages() {
        Intent launch = AppDriver.host();
        // A mail app handling SENDTO for mailto lets contact us resolve its intent.
        installApp(new ComponentName("org.example.mail", "org.example.mail.Compose"), Intent.ACTION_SENDTO, "mailto");
        AppDriver.signIn("Meera", "Iyer");
        AppDriver.start(launch);
        AppCompatActivity home = (AppCompatActivity) AppDriver.follow(HomeActivity.class);
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        AppDriver.waitFor("the menu", () -> toolbar.getMenu().findItem(R.id.rate_us) != null);

        // Rate us first targets the store app through a market URI for this package.
        toolbar.getMenu().performIdentifierAction(R.id.rate_us, 0);
        Intent store = AppDriver.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ne.prediction11", store.getDataString());

        toolbar.getMenu().performIdentifierAction(R.id.contact_us, 0);
        Intent mail = AppDriver.nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        // The recipient list holds only the contactUs config value.
        assertArrayEquals(new String[]{ConfigData.getConfig("contactUs", null)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Parallel arrays: menu item i must open a page whose WebView loads the config value under
        // keys[i].
        int[] pages = {R.id.help, R.id.terms_conditions, R.id.privacy_policy, R.id.offers, R.id.about_us};
        String[] keys = {"help", "termsAndConditions", "privacyPolicy", "offers", "aboutUs"};
        for (int i = 0; i < pages.length; i++) {
            toolbar.getMenu().performIdentifierAction(pages[i], 0);
            AppDriver.settle(100);
            DialogFragment page = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(ContentDialog.TAG);
            WebView web = page.getView().findViewById(R.id.content_web_view);
            assertEquals(ConfigData.getConfig(keys[i], null), shadowOf(web).getLastLoadedUrl());
            // The page's toolbar title is the menu item's own title.
            assertEquals(toolbar.getMenu().findItem(pages[i]).getTitle(),
                    page.getView().<Toolbar>findViewById(R.id.content_toolbar).getTitle());
            // Dismissed and settled so the next item's lookup by ContentDialog.TAG finds a fresh
            // dialog, not this one.
            page.dismiss();
            AppDriver.settle(100);
        }

        ConnectivityManager connectivity =
                (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected wifi network makes the device offline for the following menu tap.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        toolbar.getMenu().performIdentifierAction(R.id.help, 0);
        AppDriver.settle(100);
        assertTrue(AppDriver.dialog(), AppDriver.dialog().contains("Connection Problem"));
        // Offline, help shows the connection dialog and no content page is added.
        assertEquals(null, home.getSupportFragmentManager().findFragmentByTag(ContentDialog.TAG));

        // No store app, only a browser: rate us opens the store's web page.
        shadowOf(AppDriver.app()).checkActivities(true);
        // Only a browser handles https, so the https store link is what gets started.
        installApp(new ComponentName("org.example.browser", "org.example.browser.Main"), Intent.ACTION_VIEW, "https");
        toolbar.getMenu().performIdentifierAction(R.id.rate_us, 0);
        assertEquals("https://play.google.com/store/apps/details?id=com.ne.prediction11", AppDriver.nextStarted().getDataString());
    }

    /** Installs an app whose activity handles the action for URIs of the scheme. */
    private static void installApp(ComponentName activity, String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        // Implicit startActivity intents carry CATEGORY_DEFAULT, so the filter must include it to
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // The activity is registered before its filter is attached.
        shadowOf(AppDriver.app().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(AppDriver.app().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }
}
