package com.ne.prediction11.data.model;

/**
 * A daily message; messageDate is an ISO-8601 date-time with offset.
 */
public class CustomerMessage {
    private String message;
    private String messageDate;

    public String getMessage() {
        return message;
    }

    public String getMessageDate() {
        return messageDate;
    }
}
