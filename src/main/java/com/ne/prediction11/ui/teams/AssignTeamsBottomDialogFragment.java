/*
 * Shows a bottom sheet where the user picks a league ("SL" or "GL") and a number of teams for a
 * match, sees the price worked out, and confirms. The match, the list of Amount entries per league
 * and the from tag come in through the arguments and are read back in onCreate. onViewCreated
 * wires the controls, and each change of count or league runs the same chain of updates (teams
 * label, price breakdown, total) over the shared amount field, which is kept as the entry for
 * chosenLeague. The count exists only as the text of teamsCount, which every listener parses back.
 * Confirming works out the part of the total left after available credit and, after a connection
 * check, hands it to the OnGetTeamsSelectedListener.
 */
package com.ne.prediction11.ui.teams;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ne.prediction11.R;
import com.ne.prediction11.data.model.Amount;
import com.ne.prediction11.data.model.Match;
import com.ne.prediction11.utils.ConnectivityChecker;
import com.razorpay.Checkout;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.List;

public class AssignTeamsBottomDialogFragment extends BottomSheetDialogFragment {

    private static final String ARG_MATCH = "match";
    private static final String ARG_AMOUNTS = "amounts";
    private static final String ARG_FROM = "from";

    /**
     * Card part of the total after available credit; set on the get-teams tap and passed to the
     * callback.
     */
    private double checkoutAmount;

    /**
     * Starts as "SL", but onViewCreated calls toggleLeagueOption before anything else, so the
     * sheet opens on "GL".
     */
    private String chosenLeague = "SL";
    private LinearLayout smallLeagueActionBar;
    private View smallLeagueActionBarSelector;
    private TextView smallLeagueActionBarText;
    private ImageView smallLeagueIcon;
    /**
     * Last count used in the small league, saved when the user switches to the grand league; 0
     * means not chosen yet and is replaced by getDefaultCount.
     */
    private int slCount;
    private LinearLayout grandLeagueActionBar;
    private View grandLeagueActionBarSelector;
    private TextView grandLeagueActionBarText;
    private ImageView grandLeagueIcon;
    /**
     * Grand league counterpart of slCount, saved when the user switches to the small league.
     */
    private int glCount;

    private Animation scaleUp;

    private Button getTeamsButton;
    /**
     * Count read from teamsCount at the moment the get-teams button is tapped.
     */
    private int teams;
    /**
     * Entry of the current league, reassigned on each league switch; the update methods and
     * calculateTotal read it directly.
     */
    private Amount amount;
    private Match match;
    private List<Amount> amounts;
    private TextView priceInfoText;
    /**
     * Passed through unchanged to the callback.
     */
    private String from;
    private TextView discountedPriceText;
    private TextView discountedPrice;
    private TextView regularPriceText;
    private TextView regularPrice;
    private TextView paymentText;
    private LinearLayout discountedTeamsPriceInfoHolder;
    private LinearLayout regularTeamsPriceInfoHolder;
    private TextView totalCurrency;
    private TextView teamsCount;
    private LinearLayout teamsTotalHolder;
    private View viewSeparator;
    private TextView teamsCountText;
    private ImageView addTeam;
    private ImageView deleteTeam;
    private LinearLayout teamsLimitReach;
    private LinearLayout assignTeamsActions;
    private TextView teamsLimitReachText;

    /**
     * displayCheckout calls this without a null check, so it has to be set before the get-teams
     * button is tapped.
     */
    private OnGetTeamsSelectedListener callback;

    public void setOnGetTeamsSelectedListener(OnGetTeamsSelectedListener listener) {
        this.callback = listener;
    }

    public interface OnGetTeamsSelectedListener {
        /**
         * checkoutAmount is the card part after credit (0 when credit covers the total);
         * chosenLeague is "SL" or "GL".
         */
        void onGetTeamsSelected(Match match, int teams, double checkoutAmount, String chosenLeague, String from);
    }

    /**
     * No-argument constructor for the framework when it recreates the fragment; the values then
     * come from the restored arguments.
     */
    public AssignTeamsBottomDialogFragment() {
    }

    /**
     * The values go into the arguments, so a recreated sheet reads them back in onCreate. Amount
     * is not Parcelable and travels as the same JSON the backend sends.
     */
    private AssignTeamsBottomDialogFragment(Match match,List<Amount> amounts,String from) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_MATCH, match);
        arguments.putString(ARG_AMOUNTS, new GsonBuilder().create().toJson(amounts));
        arguments.putString(ARG_FROM, from);
        setArguments(arguments);
    }

    public static AssignTeamsBottomDialogFragment newInstance(Match match,List<Amount> amounts,String from) {
        return new AssignTeamsBottomDialogFragment(match,amounts,from);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws when no arguments were set, so a sheet has to be created through
        // newInstance.
        Bundle arguments = requireArguments();
        match = arguments.getParcelable(ARG_MATCH);
        // The TypeToken keeps the generic List<Amount> type, so Gson builds Amount objects rather
        // than maps.
        amounts = new GsonBuilder().create().fromJson(arguments.getString(ARG_AMOUNTS), new TypeToken<List<Amount>>() {
        }.getType());
        from = arguments.getString(ARG_FROM);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.content_assign_teams, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Preloads the Razorpay checkout ahead of a possible card payment.
        Checkout.preload(getActivity().getApplicationContext());

        priceInfoText=view.findViewById(R.id.price_info_text);
        discountedTeamsPriceInfoHolder=view.findViewById(R.id.discounted_teams_price_info_holder);
        regularTeamsPriceInfoHolder=view.findViewById(R.id.regular_teams_price_info_holder);
        discountedPriceText=view.findViewById(R.id.discounted_price_text);
        discountedPrice=view.findViewById(R.id.discounted_price);
        regularPriceText=view.findViewById(R.id.regular_price_text);
        regularPrice=view.findViewById(R.id.regular_price);
        paymentText=view.findViewById(R.id.payment_text);
        totalCurrency=view.findViewById(R.id.total_currency);
        teamsCount=view.findViewById(R.id.teamCount);
        teamsTotalHolder=view.findViewById(R.id.teams_total_holder);
        viewSeparator=view.findViewById(R.id.view_separator1);
        teamsCountText=view.findViewById(R.id.teamCountText);
        smallLeagueIcon=view.findViewById(R.id.small_league_icon);
        grandLeagueIcon=view.findViewById(R.id.grand_league_icon);
        smallLeagueActionBarText =view.findViewById(R.id.small_league_action_bar_text);
        grandLeagueActionBarText=view.findViewById(R.id.grand_league_action_bar_text);
        smallLeagueActionBarSelector =view.findViewById(R.id.small_league_action_bar_selector);
        grandLeagueActionBarSelector=view.findViewById(R.id.grand_league_action_bar_selector);
        teamsLimitReach=view.findViewById(R.id.assign_teams_limit);
        assignTeamsActions=view.findViewById(R.id.assign_teams_actions);
        teamsLimitReachText=view.findViewById(R.id.teams_limit_reach_text);
        scaleUp= AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up);

        // Flips chosenLeague from its initial "SL" to "GL" and highlights the grand league bar, so
        // the first entry looked up is the grand league one.
        toggleLeagueOption();
        // getAmount returns null when no entry matches; the update calls below read amount without
        // a null check, so the list needs an entry for this league.
        amount=getAmount(amounts,chosenLeague);
        int maxCount = 25;
        if(amount!=null){
            maxCount=amount.getAllowedTeams();
        }
        int initialCount=0;
        if(amount!=null && amount.getDiscountedPrice()!=null){
            initialCount=amount.getDiscountedPrice().getTeams();
        }
        // The sheet starts at the bundle size when it fits the limit; e.g. bundle 3 and limit 10
        // gives 3, while bundle 3 and limit 2, or no bundle, gives 1.
        if(initialCount<=0 || initialCount>maxCount){
            initialCount=1;
        }
        teamsCount.setText(Integer.toString(initialCount));
        updatePriceInfoTexts();
        updateTeamsText(initialCount);
        updatePriceTexts(initialCount);
        updateTotalPrice(initialCount);
        addTeam= view.findViewById(R.id.add_team);
        deleteTeam= view.findViewById(R.id.delete_team);
        // Needs addTeam and deleteTeam, so it runs after their lookup.
        checkTeamsCountButtons(initialCount);
        checkTeamsLimitReached(amount);
        addTeam.setOnClickListener(v -> {

            // The shown text is the only record of the count, so each tap parses it back.
            int currentCount=Integer.valueOf(teamsCount.getText().toString());
            // Limit is looked up at tap time, so it follows the league currently chosen.
            int allowedTeams=getAmount(amounts,chosenLeague).getAllowedTeams();
            if(currentCount<allowedTeams){
                v.startAnimation(scaleUp);
                ++currentCount;
                // Reaching the limit greys out and disables add; e.g. limit 5 and count 4 becomes
                // 5 and disables it.
                if(currentCount==allowedTeams){
                    addTeam.setColorFilter(ContextCompat.getColor(getContext(), R.color.grey_300));
                    addTeam.setClickable(false);
                }
                // Any count above 1 allows removing a team again.
                if(currentCount>1){
                    deleteTeam.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
                    deleteTeam.setClickable(true);
                }
                teamsCount.setText(Integer.toString(currentCount));
                updateTeamsText(currentCount);
                updatePriceTexts(currentCount);
                updateTotalPrice(currentCount);
            }

        });

        deleteTeam.setOnClickListener(v -> {

            // Same parsing as the add button; the count never goes below 1.
            int currentCount=Integer.valueOf(teamsCount.getText().toString());
            int allowedTeams=getAmount(amounts,chosenLeague).getAllowedTeams();
            if(currentCount>1){
                v.startAnimation(scaleUp);
                --currentCount;
                if(currentCount==1){
                    deleteTeam.setColorFilter(ContextCompat.getColor(getContext(), R.color.grey_300));
                    deleteTeam.setClickable(false);
                }
                // Dropping below the limit re-enables add; e.g. limit 5 and count 5 becomes 4.
                if(currentCount<allowedTeams){
                    addTeam.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
                    addTeam.setClickable(true);
                }
                teamsCount.setText(Integer.toString(currentCount));
                updateTeamsText(currentCount);
                updatePriceTexts(currentCount);
                updateTotalPrice(currentCount);
            }

        });

        this.getTeamsButton = view.findViewById(R.id.button_get_teams);
        this.getTeamsButton.setOnClickListener(v -> {
            // Disabled at once so repeated taps cannot reach the callback twice. This class enables
            // it again only when the connection check fails; HomeActivity enables it again after a
            // failed order, payment or assignment.
            getTeamsButton.setEnabled(false);
            getTeamsButton.setClickable(false);
            // Snapshot of the count that displayCheckout passes on.
            teams= Integer.valueOf(teamsCount.getText().toString());
            double totalAmount=calculateTotal(teams);
            // Credit is taken first and only the rest goes to the card; e.g. total 75 and credit
            // 20 gives 55, credit 100 gives 0.
            if(amount.getAvailableCredit()>0d){
                if(totalAmount>amount.getAvailableCredit()){
                    checkoutAmount=totalAmount-amount.getAvailableCredit();
                }else{
                    // fully covered by credit, nothing left to pay by card
                    checkoutAmount=0d;
                }
            }else{
                checkoutAmount=totalAmount;
            }
            displayCheckout(match);
        });

        smallLeagueActionBar =view.findViewById(R.id.small_league_action_bar);
        smallLeagueActionBar.setOnClickListener(v -> {
            // Tapping the league already shown does nothing, so its saved count is not
            // overwritten.
            if("SL".equalsIgnoreCase(chosenLeague)){
                return;
            }
            smallLeagueIcon.startAnimation(scaleUp);
            toggleLeagueOption();
            amount=getAmount(amounts,chosenLeague);
            // Saves the grand league count before the small league count replaces the text, so
            // switching back restores it.
            glCount = Integer.valueOf(teamsCount.getText().toString());
            // First visit to the small league uses the same default rule as the sheet's start.
            if(slCount==0){
                slCount=getDefaultCount();
            }
            // Text is set first because later taps read the count back from it.
            teamsCount.setText(Integer.toString(slCount));
            checkTeamsCountButtons(slCount);
            updatePriceInfoTexts();
            updateTeamsText(slCount);
            updatePriceTexts(slCount);
            updateTotalPrice(slCount);
            // The new league may have no teams left, which swaps the controls for a message.
            checkTeamsLimitReached(amount);
        });

        grandLeagueActionBar =view.findViewById(R.id.grand_league_action_bar);
        grandLeagueActionBar.setOnClickListener(v -> {
            // Mirror of the small league handler with the roles of slCount and glCount swapped.
            if("GL".equalsIgnoreCase(chosenLeague)){
                return;
            }
            grandLeagueIcon.startAnimation(scaleUp);
            toggleLeagueOption();
            amount=getAmount(amounts,chosenLeague);
            // Saves the small league count before the grand league count replaces the text.
            slCount = Integer.valueOf(teamsCount.getText().toString());
            if(glCount==0){
                glCount=getDefaultCount();
            }
            teamsCount.setText(Integer.toString(glCount));
            checkTeamsCountButtons(glCount);
            updatePriceInfoTexts();
            updateTeamsText(glCount);
            updatePriceTexts(glCount);
            updateTotalPrice(glCount);
            checkTeamsLimitReached(amount);
        });

    }

    /**
     * A limit of 0 or less hides the count and buy controls and shows a message instead.
     */
    private void checkTeamsLimitReached(Amount amount) {

        // The condition uses the allowed count, while the message shows the maximum allowed count.
        if(amount.getAllowedTeams()<=0){
            teamsLimitReach.setVisibility(View.VISIBLE);
            assignTeamsActions.setVisibility(View.GONE);
            String message="";
            // Any league other than "SL" gets the grand league wording.
            if("SL".equalsIgnoreCase(amount.getLeague())){
                message="We are currently limiting "+amount.getMaximumAllowedTeams()+" small league teams for a match";
            }else{
                message="We are currently limiting "+amount.getMaximumAllowedTeams()+" grand league teams for a match";
            }
            teamsLimitReachText.setText(message);
        }else{
            teamsLimitReach.setVisibility(View.GONE);
            assignTeamsActions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Delete is disabled only at exactly 1; add is disabled at the limit and enabled below it, and
     * a count above the limit leaves add as it was.
     */
    private void checkTeamsCountButtons(int currentCount) {
        int maxCount=amount.getAllowedTeams();
        if(currentCount==1){
            deleteTeam.setColorFilter(ContextCompat.getColor(getContext(), R.color.grey_300));
            deleteTeam.setClickable(false);
        }else{
            deleteTeam.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
            deleteTeam.setClickable(true);
        }

        if(maxCount==currentCount){
            addTeam.setColorFilter(ContextCompat.getColor(getContext(), R.color.grey_300));
            addTeam.setClickable(false);
        }else if(currentCount<maxCount){
            addTeam.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
            addTeam.setClickable(true);
        }

    }

    /**
     * Same rule as the sheet's starting count, applied to the current entry: bundle size if it
     * lies in 1..limit, otherwise 1.
     */
    private int getDefaultCount() {

        int maxCount = 25;
        if(amount!=null){
            maxCount=amount.getAllowedTeams();
        }
        int initialCount=0;
        if(amount!=null && amount.getDiscountedPrice()!=null) {
            initialCount = amount.getDiscountedPrice().getTeams();
        }
        if(initialCount<=0 || initialCount>maxCount){
            initialCount=1;
        }
        return initialCount;

    }

    /**
     * Returns the first entry whose league matches, ignoring case, or null for a null list or no
     * match; chosenLeague must not be null.
     */
    private Amount getAmount(List<Amount> amounts, String chosenLeague) {

        if(amounts==null){
            return null;
        }
        for(Amount amount:amounts){
            if(chosenLeague.equalsIgnoreCase(amount.getLeague())){
                return amount;
            }
        }
        return null;
    }

    /**
     * Any value other than "SL" (ignoring case) switches to "SL", so the choice flips between the
     * two leagues.
     */
    private void toggleLeagueOption() {

        if("SL".equalsIgnoreCase(chosenLeague)){
            chosenLeague="GL";
            grandLeagueActionBarSelector.setBackgroundResource(R.color.colorAccent);
            smallLeagueActionBarSelector.setBackgroundResource(R.color.colorAccentLight);
            smallLeagueActionBarText.setTextColor(getResources().getColor(R.color.grey_500));
            grandLeagueActionBarText.setTextColor(getResources().getColor(R.color.colorAccent));
        }else{
            chosenLeague="SL";
            grandLeagueActionBarSelector.setBackgroundResource(R.color.colorAccentLight);
            smallLeagueActionBarSelector.setBackgroundResource(R.color.colorAccent);
            smallLeagueActionBarText.setTextColor(getResources().getColor(R.color.colorAccent));
            grandLeagueActionBarText.setTextColor(getResources().getColor(R.color.grey_500));
        }

    }

    private void updateTeamsText(int currentCount) {

        if(currentCount==1){
            teamsCountText.setText(R.string.text_team);
        }else{
            teamsCountText.setText(R.string.text_teams);
        }

    }

    private void updatePriceInfoTexts() {

        // Up to two decimals without trailing zeros; e.g. 75.0 shows as "75" and 12.5 as "12.5".
        DecimalFormat df=new DecimalFormat("0.##");
        String pricePerTeamStr=df.format(amount.getPricePerTeam());
        if(amount.getDiscountedPrice()!=null){
            // A bundle that costs nothing with free extra teams needs no offer line.
            if(amount.getDiscountedPrice().getPrice()==0 && amount.getPricePerTeam()==0){
                priceInfoText.setVisibility(View.GONE);
            }else{
                priceInfoText.setVisibility(View.VISIBLE);
                // A bundle price of 0 is shown as "free".
                String amountStr="free";
                if(amount.getDiscountedPrice().getPrice()!=0) {
                    amountStr = "₹" + df.format(amount.getDiscountedPrice().getPrice());
                }
                // E.g. bundle of 2 teams for 30 and 15 per team reads "Get upto 2 teams for ₹30
                // and after ₹15 for each team".
                if (amount.getPricePerTeam()>0) {
                    priceInfoText.setText(MessageFormat.format("Get upto {0} teams for {1} and after ₹{2} for each team", amount.getDiscountedPrice().getTeams(), amountStr, pricePerTeamStr));
                }else if(amount.getDiscountedPrice().getPrice()>0) {
                    priceInfoText.setText(MessageFormat.format("Get upto {0} teams for {1} and after each team for free", amount.getDiscountedPrice().getTeams(), amountStr, pricePerTeamStr));
                }else{
                    priceInfoText.setVisibility(View.GONE);
                }
            }
         }else if(amount.getPricePerTeam()>0) {
            priceInfoText.setText(MessageFormat.format("Get a team for ₹{0}", pricePerTeamStr));
            priceInfoText.setVisibility(View.VISIBLE);
        }else{
            priceInfoText.setVisibility(View.GONE);
        }

    }

    private void updatePriceTexts(int currentCount) {

        // A single team or a missing entry never shows the breakdown.
        if(amount==null || currentCount<=1){
            discountedTeamsPriceInfoHolder.setVisibility(View.GONE);
            regularTeamsPriceInfoHolder.setVisibility(View.GONE);
            return;
        }
        DecimalFormat df=new DecimalFormat("0.##");
        if(amount.getDiscountedPrice()!=null){
            String amountStr="free";
            if(amount.getDiscountedPrice().getPrice()!=0){
                amountStr="₹"+df.format(amount.getDiscountedPrice().getPrice());
            }
            // The breakdown appears only beyond the bundle; e.g. bundle 2 for 30, 15 per team and
            // count 5 shows "2 teams for ₹30" and "3 teams for ₹45".
            if(currentCount>amount.getDiscountedPrice().getTeams()){
                if(amount.getDiscountedPrice().getTeams()==1){
                    discountedPriceText.setText(MessageFormat.format("{0} team", Integer.toString(amount.getDiscountedPrice().getTeams())));
                }else{
                    discountedPriceText.setText(MessageFormat.format("{0} teams", Integer.toString(amount.getDiscountedPrice().getTeams())));
                }
                discountedPrice.setText(MessageFormat.format("for {0}", amountStr));
                int regularTeamsCount=currentCount-amount.getDiscountedPrice().getTeams();
                double regularTeamsAmount=regularTeamsCount*amount.getPricePerTeam();
                if(regularTeamsCount==1){
                    regularPriceText.setText(MessageFormat.format("{0} team", Integer.toString(regularTeamsCount)));
                }else{
                    regularPriceText.setText(MessageFormat.format("{0} teams", Integer.toString(regularTeamsCount)));
                }
                amountStr="free";
                if(regularTeamsAmount!=0){
                    amountStr="₹"+df.format(regularTeamsAmount);
                }
                regularPrice.setText("for "+amountStr);
                // When both parts are free the breakdown would say nothing useful, so both rows
                // are hidden.
                if(regularTeamsAmount==0 && amount.getDiscountedPrice().getPrice()==0){
                    discountedTeamsPriceInfoHolder.setVisibility(View.GONE);
                    regularTeamsPriceInfoHolder.setVisibility(View.GONE);
                }else{
                    discountedTeamsPriceInfoHolder.setVisibility(View.VISIBLE);
                    regularTeamsPriceInfoHolder.setVisibility(View.VISIBLE);
                }
            }else{
                // Count within the bundle: the whole price is the bundle price, shown by the total
                // alone.
                discountedTeamsPriceInfoHolder.setVisibility(View.GONE);
                regularTeamsPriceInfoHolder.setVisibility(View.GONE);
            }
        }else{
            discountedTeamsPriceInfoHolder.setVisibility(View.GONE);
            regularTeamsPriceInfoHolder.setVisibility(View.GONE);
        }

    }

    private void updateTotalPrice(int currentCount) {

        double totalAmount=calculateTotal(currentCount);
        // A free order hides the total, the separator and the payment line.
        if(totalAmount==0){
            viewSeparator.setVisibility(View.GONE);
            paymentText.setVisibility(View.GONE);
            teamsTotalHolder.setVisibility(View.GONE);
        }else{
            viewSeparator.setVisibility(View.VISIBLE);
            teamsTotalHolder.setVisibility(View.VISIBLE);
            DecimalFormat df=new DecimalFormat("0.##");
            String totalAmountStr=df.format(totalAmount);
            totalCurrency.setText(MessageFormat.format("₹{0}", totalAmountStr));
            paymentText.setVisibility(View.VISIBLE);
            // Mirrors the checkout split; e.g. total 75 and credit 20 reads "Pay ₹20 from credit
            // and ₹55 from card".
            if(amount.getAvailableCredit()>0d){
                if(totalAmount>amount.getAvailableCredit()){
                    String paymentInfo="Pay ₹"+df.format(amount.getAvailableCredit())+" from credit and ₹"+df.format(totalAmount-amount.getAvailableCredit())+" from card";
                    paymentText.setText(paymentInfo);
                }else{
                    paymentText.setText("Pay ₹"+totalAmountStr+" from credit");
                }
            }else{
                paymentText.setText("Pay ₹"+totalAmountStr+" from card");
            }
        }

    }

    /**
     * Same total that the get-teams tap charges, so the shown and the paid amounts agree.
     */
    private double calculateTotal(int currentCount) {

        double totalAmount=0d;
        // A bundle counts only when it covers at least one team; otherwise every team is priced
        // singly.
        if(amount.getDiscountedPrice()!=null && amount.getDiscountedPrice().getTeams()>0){
            // Teams beyond the bundle add the price per team; e.g. bundle 2 for 30, 15 per team
            // and count 5 gives 30 + 3 × 15 = 75.
            if(currentCount>amount.getDiscountedPrice().getTeams()){
                int regularTeamsCount=currentCount-amount.getDiscountedPrice().getTeams();
                double remainingAmount=regularTeamsCount*amount.getPricePerTeam();
                totalAmount=amount.getDiscountedPrice().getPrice()+remainingAmount;
            }else{
                // A count at or below the bundle size still pays the whole bundle price; e.g.
                // count 1 with bundle 2 for 30 gives 30.
                totalAmount=amount.getDiscountedPrice().getPrice();
            }
        }else{
            // E.g. 4 teams at 15 each gives 60.
            totalAmount=currentCount*amount.getPricePerTeam();
        }
        return totalAmount;
    }

    private void displayCheckout(Match match) {
        // Without a connection the callback is skipped and the button is enabled again so the user
        // can retry.
        if(!ConnectivityChecker.checkConnection(getActivity())){
            showConnectionAlert();
            this.getTeamsButton.setEnabled(true);
            this.getTeamsButton.setClickable(true);
            return;
        }
        // Hands over the league and count chosen at the tap; what follows is up to the listener.
        this.callback.onGetTeamsSelected(match, this.teams, checkoutAmount, this.chosenLeague, this.from);
    }

    private void showConnectionAlert() {
        // Not cancelable, so the user dismisses it only with OK, which just closes it.
        new AlertDialog.Builder(getActivity())
                .setTitle("Connection Problem")
                .setIcon(getResources().getDrawable(R.drawable.ic_connection_off))
                .setMessage("You need a connection to the internet to get your content. Check that you're online.")
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();

    }
}
