/*
 * Stand-in for the object store SDK's exception: unchecked, with the HTTP response code.
 */
package com.obs.services.exception;

public class ObsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int responseCode;

    public ObsException(String message, int responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
