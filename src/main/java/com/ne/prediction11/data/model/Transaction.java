/*
 * Records a single credit change: the balance afterwards, the amount changed, and the time as a
 * string. It is built either empty and filled by setters, or with all three values at once. Its
 * equals, hashCode and toString all cover the same three fields.
 */
package com.ne.prediction11.data.model;

import java.util.Objects;

public class Transaction {

    /**
     * Leaves both doubles at 0.0 and updatedTime null until they are set.
     */
    public Transaction() {
    }

    public Transaction(double newBalance, double changedCredits, String updatedTime) {
        this.newBalance = newBalance;
        this.changedCredits = changedCredits;
        this.updatedTime = updatedTime;
    }

    private double newBalance;
    private double changedCredits;
    private String updatedTime;

    public double getNewBalance() {
        return newBalance;
    }

    public void setNewBalance(double newBalance) {
        this.newBalance = newBalance;
    }

    public double getChangedCredits() {
        return changedCredits;
    }

    public void setChangedCredits(double changedCredits) {
        this.changedCredits = changedCredits;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(String updatedTime) {
        this.updatedTime = updatedTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Transaction that = (Transaction) o;
        // The doubles are boxed, so comparison follows Double.equals: NaN equals NaN, while 0.0
        // differs from -0.0. updatedTime compares as text, and two null times count as equal.
        return Objects.equals(newBalance, that.newBalance) &&
                Objects.equals(changedCredits, that.changedCredits) &&
                Objects.equals(updatedTime, that.updatedTime);
    }

    @Override
    public int hashCode() {
        // Hashes the same three boxed values that equals compares, so equal transactions produce
        // equal hashes.
        return Objects.hash(newBalance, changedCredits, updatedTime);
    }

    @Override
    public String toString() {
        return "Transaction{" +
                "newBalance=" + newBalance +
                ", changedCredits='" + changedCredits +
                ", updatedTime='" + updatedTime +
                '}';
    }
}
