package com.ne.prediction11.data.model;

/**
 * The customer's own invite code and the bonus amount (rupees) it gives.
 */
public class Referral {
    private String code;
    private double amount;

    public String getCode() {
        return code;
    }

    public double getAmount() {
        return amount;
    }
}
