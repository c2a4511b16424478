package com.ne.prediction11.data.model;

/**
 * Generic backend answer. With ERROR the message may carry a code, e.g. "-1", "1" or "2".
 */
public class Result {
    private Status status;
    private String message;

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public enum Status {
        SUCCESS,
        ERROR
    }
}
