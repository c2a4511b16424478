/*
 * Mutable holder for per-league team pricing: a per-team price, an optional discounted offer, the
 * available credit, and limits on how many teams may be registered or pre-registered. The class
 * has only the implicit no-argument constructor, so every field is filled through its setter. Its
 * equals, hashCode and toString all read the same seven fields. A field added later has to go into
 * all three, or equal objects could hash differently.
 */
package com.ne.prediction11.data.model;

import java.util.Objects;

public class Amount {

    /**
     * May be null, which Objects.equals and Objects.hash accept. Equality delegates to
     * DiscountedPrice.equals, so two amounts holding distinct but equal discount objects compare
     * equal.
     */
    private DiscountedPrice discountedPrice;
    private double pricePerTeam;
    private double availableCredit;
    private int allowedTeams;
    private int maximumAllowedTeams;
    private String league;
    private int preRegisteredTeams;

    public int getPreRegisteredTeams() {
        return preRegisteredTeams;
    }

    public void setPreRegisteredTeams(int preRegisteredTeams) {
        this.preRegisteredTeams = preRegisteredTeams;
    }

    public String getLeague() {
        return league;
    }

    public void setLeague(String league) {
        this.league = league;
    }

    public DiscountedPrice getDiscountedPrice() {
        return discountedPrice;
    }

    public void setDiscountedPrice(DiscountedPrice discountedPrice) {
        this.discountedPrice = discountedPrice;
    }

    public double getPricePerTeam() {
        return pricePerTeam;
    }

    public void setPricePerTeam(double pricePerTeam) {
        this.pricePerTeam = pricePerTeam;
    }

    public double getAvailableCredit() {
        return availableCredit;
    }

    public void setAvailableCredit(double availableCredit) {
        this.availableCredit = availableCredit;
    }

    public int getAllowedTeams() {
        return allowedTeams;
    }

    public void setAllowedTeams(int allowedTeams) {
        this.allowedTeams = allowedTeams;
    }

    public int getMaximumAllowedTeams() {
        return maximumAllowedTeams;
    }

    public void setMaximumAllowedTeams(int maximumAllowedTeams) {
        this.maximumAllowedTeams = maximumAllowedTeams;
    }

    /**
     * The getClass check, rather than instanceof, means an instance of a subclass never equals a
     * plain Amount.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Amount amount = (Amount) o;
        // Objects.equals boxes each double to Double and compares with Double.equals. Two NaN
        // prices therefore count as equal, while 0.0 and -0.0 do not, which is the reverse of ==.
        return Objects.equals(discountedPrice, amount.discountedPrice) &&
                Objects.equals(pricePerTeam, amount.pricePerTeam) &&
                Objects.equals(availableCredit, amount.availableCredit) &&
                Objects.equals(allowedTeams, amount.allowedTeams) &&
                Objects.equals(maximumAllowedTeams, amount.maximumAllowedTeams) &&
                Objects.equals(league, amount.league) &&
                Objects.equals(preRegisteredTeams, amount.preRegisteredTeams);
    }

    @Override
    public int hashCode() {
        // Boxing here follows the same Double rules as equals, so objects that compare equal also
        // hash alike.
        return Objects.hash(discountedPrice, pricePerTeam, availableCredit, allowedTeams, maximumAllowedTeams, league, preRegisteredTeams);
    }

    @Override
    public String toString() {
        return "Amount{" +
                "discountedPrice=" + discountedPrice +
                ", pricePerTeam='" + pricePerTeam +
                ", availableCredit='" + availableCredit +
                ", allowedTeams='" + allowedTeams +
                ", maximumAllowedTeams=" + maximumAllowedTeams +
                ", league=" + league +
                ", preRegisteredTeams=" + preRegisteredTeams +
                " }";
    }
}
