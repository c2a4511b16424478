package com.ne.prediction11.data.model;

/**
 * Payment order created by the backend: id is the gateway order id, transactionId the reference
 * shown to the user.
 */
public class Order {
    private String id;
    private String transactionId;

    public String getId() {
        return id;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
