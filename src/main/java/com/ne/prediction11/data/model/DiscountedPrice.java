/*
 * Mutable pair of a team count and a price, used as the discounted offer inside Amount; equality
 * and hashing read both fields.
 */
package com.ne.prediction11.data.model;

import java.util.Objects;

public class DiscountedPrice {
    private int teams;
    private double price;

    public int getTeams() {
        return teams;
    }

    public void setTeams(int teams) {
        this.teams = teams;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DiscountedPrice that = (DiscountedPrice) o;
        // The price is boxed, so it compares through Double.equals: NaN matches NaN, but 0.0
        // differs from -0.0.
        return Objects.equals(teams, that.teams) &&
                Objects.equals(price, that.price);
    }

    @Override
    public int hashCode() {
        return Objects.hash(teams, price);
    }

    @Override
    public String toString() {
        return "DiscountedPrice{" +
                "teams=" + teams +
                ", price='" + price +
                " }";
    }
}
