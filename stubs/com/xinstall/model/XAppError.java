/*
 * Stand-in for the install-attribution SDK (not its code): why a wakeup gave no data.
 */
package com.xinstall.model;

public class XAppError {

    private final String errorCode;
    private final String errorMsg;

    public XAppError(String errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
