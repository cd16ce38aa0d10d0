/*
 * Stand-in for the management platform's PMS answer: an error code (0 = success) and a payload.
 */
package com.omm.extern.pms;

public class Result {
    private final int errorCode;
    private final Object object;

    public Result(int errorCode, Object object) {
        this.errorCode = errorCode;
        this.object = object;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Object getObject() {
        return object;
    }
}
