/*
 * Shows the referral offer and lets the user share an invitation. The referral code and an
 * optional amount come from intent extras, as AccountFragment.inviteFriend sets them. The title
 * and offer strings are formatted with a currency sign and amount, or with blanks when no amount
 * is given. Tapping the share button sends the invitation text and a subject built from the user's
 * given name through a share chooser.
 */
package com.ne.prediction11.ui.home.account;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amplifyframework.auth.AuthUserAttributeKey;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.config.ConfigData;

import java.text.MessageFormat;

public class InviteActivity extends AppCompatActivity {
    private static final String TAG = "InviteActivity";

    private TextView inviteTitleTextView;
    private TextView inviteOfferTextView;
    /**
     * Stays null when the launching intent has no "referralCode" extra.
     */
    private String referralCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        // Locks this screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = findViewById(R.id.invite_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar's up arrow behaves like back and also finishes the activity.
        toolbar.setNavigationOnClickListener(view -> {
            onBackPressed();
            finish();
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("referralCode")) {
            referralCode = bundle.getString("referralCode");
        }
        String amount = null;
        if (bundle != null && bundle.containsKey("amount")) {
            amount = bundle.getString("amount");
        }

        String inviteTitle = null;
        String inviteOffer = null;

        // With an amount, the first format argument is the currency sign and the second is the
        // amount, for example "₹" and "50". Without one, both arguments are empty strings.
        if (amount != null) {
            inviteTitle = MessageFormat.format(getString(R.string.invite_title), "₹", amount);
            inviteOffer = MessageFormat.format(getString(R.string.invite_offer_text), "₹", amount);
        } else {
            inviteTitle = MessageFormat.format(getString(R.string.invite_title), "", "");
            inviteOffer = MessageFormat.format(getString(R.string.invite_offer_text), "", "");
        }


        inviteTitleTextView = findViewById(R.id.invite_title);
        inviteOfferTextView = findViewById(R.id.invite_offer_text);
        inviteTitleTextView.setText(inviteTitle);
        inviteOfferTextView.setText(inviteOffer);

        // The share subject is built from the user's given name.
        String subject = Authentication.getUserAttribute(AuthUserAttributeKey.givenName())
                + " has invited you to Prediction11";
        // The invitation body is the configured "inviteText", or the default text, with {0}
        // replaced by the referral code.
        String invitationText = MessageFormat.format(
                ConfigData.getConfig("inviteText",
                        "Hiya,\nI use Prediction11 mobile app to play fantasy cricket leagues.\nIt is really easy to use and get teams to join the contest.\nGive it a try with a free credit of 100 INR.\nUse code {0} when you register.\nGet the free APP from play store http://link.example/app"),
                referralCode);

        Button shareInvitationButton = findViewById(R.id.share_referral_code);
        // Sends plain text through ACTION_SEND, wrapped in a chooser so the user picks the app to
        // share with.
        shareInvitationButton.setOnClickListener(view -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, invitationText);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.setType("text/plain");
            Intent chooserIntent = Intent.createChooser(sendIntent, "Share referral code");
            startActivity(chooserIntent);
        });
    }
}
