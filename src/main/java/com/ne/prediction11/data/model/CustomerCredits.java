package com.ne.prediction11.data.model;

/**
 * The customer's balance in rupees.
 */
public class CustomerCredits {
    private double credits;

    public double getCredits() {
        return credits;
    }
}
