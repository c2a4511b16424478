/*
 * Robolectric tests of adding money through AddCreditV2Activity and the older AddCreditActivity.
 * The pay helper clicks continue, then waits until AppDriver.orders holds the expected number of
 * orders and the screen reports an incomplete payment. A paid answer is then given by calling
 * onPaymentSuccess directly, with PaymentData made by AppDriver.paid or AppDriver.sign. The tests
 * check the amount range after rounding, the refusal of a bad signature, that a repeated payment
 * is credited only once, and the balance that results.
 */
package com.ne.prediction11.ui.home.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.razorpay.PaymentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Add money from the Account tab; the billing stand-in answers unpaid, a test answers paid. */
@RunWith(RobolectricTestRunner.class)
public class AddMoneyTest {

    /**
     * orders is the total count expected after this click, so it must grow by one per call; the
     * button has to be disabled at once so that a second click can't create a second order.
     */
    private static void pay(Activity screen, int orders) {
        screen.findViewById(R.id.continue_pay).performClick();
        assertFalse("no second order while one is made", screen.findViewById(R.id.continue_pay).isEnabled());
        // The order count tells this answer from an earlier one still on screen.
        AppDriver.waitFor("the order's unpaid answer", () -> AppDriver.orders().size() == orders
                && AppDriver.screen(screen).contains("Payment is incomplete."));
    }

    @Test
    public void addMoneyOrdersAndAPaidAnswerRaisesTheBalance() {
        Activity home = Account.tab("Kiran", "Shah");
        home.findViewById(R.id.add_balance).performClick();
        AddCreditV2Activity screen = (AddCreditV2Activity) AppDriver.follow(AddCreditV2Activity.class);
        // The amount2 preset fills in 50 and marks itself as selected.
        screen.findViewById(R.id.amount2).performClick();
        assertEquals("50", ((EditText) screen.findViewById(R.id.added_amount)).getText().toString());
        assertTrue(screen.findViewById(R.id.amount2).isSelected());
        pay(screen, 1);
        assertTrue(screen.findViewById(R.id.continue_pay).isEnabled());

        // The first order's id and this payment id make a PaymentData that passes verification.
        screen.onPaymentSuccess("pay_1", AppDriver.paid(AppDriver.orders().get(0), "pay_1"));
        AppDriver.waitFor("the verified payment", () -> !screen.findViewById(R.id.add_credit_progress_holder).isShown());
        // The main looper clock is run on so that any animation of the money text ends before the
        // text is read.
        Account.animate();
        assertEquals("50", ((TextView) screen.findViewById(R.id.money)).getText().toString());
        assertTrue(screen.findViewById(R.id.continue_pay).isEnabled());
        assertEquals("₹ 50", Account.reopen(home));
    }

    @Test
    public void amountMustBeOneToTenThousandAfterRounding() {
        Account.tab("Lata", "Menon").findViewById(R.id.add_balance).performClick();
        Activity screen = AppDriver.follow(AddCreditV2Activity.class);
        EditText amount = screen.findViewById(R.id.added_amount);
        TextView limit = screen.findViewById(R.id.add_credit_limit_text);
        int alert = screen.getResources().getColor(R.color.alert);
        // Each bad amount must create no order and leave the button enabled. Every one except abc
        // turns the limit text to the alert color, so text that is not a number is refused without
        // that warning.
        for (String wrong : new String[]{"0.994", "10000.01", "-5", "abc"}) {
            amount.setText(wrong);
            screen.findViewById(R.id.continue_pay).performClick();
            AppDriver.settle(300);
            assertEquals(wrong, 0, AppDriver.orders().size());
            assertTrue(screen.findViewById(R.id.continue_pay).isEnabled());
            assertEquals(wrong, !"abc".equals(wrong), alert == limit.getCurrentTextColor());
        }
        amount.setText("100");
        // 100 matches the amount3 preset, so typing it selects that button and clears the alert
        // color.
        assertTrue(screen.findViewById(R.id.amount3).isSelected());
        assertFalse(alert == limit.getCurrentTextColor());
        // 0.995 reaches 1 after rounding while 0.994 does not, and 10000 is the top, so each of
        // these makes one more order.
        amount.setText("0.995");
        pay(screen, 1);
        amount.setText("10000");
        pay(screen, 2);
    }

    @Test
    public void paymentIsVerifiedByItsSignatureAndCreditedOnce() {
        Account.tab("Omar", "Khan").findViewById(R.id.add_balance).performClick();
        AddCreditV2Activity screen = (AddCreditV2Activity) AppDriver.follow(AddCreditV2Activity.class);
        pay(screen, 1);
        String order = AppDriver.orders().get(0);

        // The signature is made for a different payment id, so verification fails and the balance
        // stays at 0.
        screen.onPaymentSuccess("pay_x", new PaymentData("pay_x", order, AppDriver.sign(order, "pay_other")));
        AppDriver.waitFor("the refusal", () -> AppDriver.dialog().contains("Payment verification failed."));
        assertTrue(Account.balance().contains("\"credits\":0.0"));

        screen.onPaymentSuccess("pay_2", AppDriver.paid(order, "pay_2"));
        AppDriver.waitFor("the credit", () -> Account.balance().contains("\"credits\":20.0"));
        // The same correctly signed payment is sent a second time; after a settle the balance must
        // still be 20, so it is credited once.
        screen.onPaymentSuccess("pay_2", AppDriver.paid(order, "pay_2"));
        AppDriver.settle(500);
        assertTrue(Account.balance().contains("\"credits\":20.0"));
    }

    @Test
    public void olderAddCreditScreenOrdersAndGoesBackWhenPaid() {
        Account.tab("Ravi", "Das");
        // The older screen is started directly, with a credit extra of 0.
        Intent intent = new Intent(AppDriver.app(), AddCreditActivity.class).putExtra("credit", "0");
        AddCreditActivity screen = (AddCreditActivity) AppDriver.start(intent);
        screen.findViewById(R.id.amount3).performClick();
        pay(screen, 1);

        // Once paid, this screen finishes itself, and the amount3 choice credits 100.
        screen.onPaymentSuccess("pay_3", AppDriver.paid(AppDriver.orders().get(0), "pay_3"));
        AppDriver.waitFor("the screen to close", screen::isFinishing);
        assertTrue(Account.balance().contains("\"credits\":100.0"));
    }
}
