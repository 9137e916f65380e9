package com.zalnodor.balance.core.exception;

/**
 * The server could not be reached or answered with an error status. The status code is 0 when
 * there was no answer.
 */
public class UnavailableException extends Exception {
    private final int statusCode;
    private final String body;

    public UnavailableException() {
        this(0, null);
    }

    public UnavailableException(int statusCode) {
        this(statusCode, null);
    }

    public UnavailableException(int statusCode, String body) {
        // A positive status such as 404 gives the message "HTTP 404". A status of 0 or less leaves
        // the message null.
        super(statusCode > 0 ? "HTTP " + statusCode : null);
        this.statusCode = statusCode;
        // The body is null when either shorter constructor is used.
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
