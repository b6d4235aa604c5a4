// Stand-in for the Hyphenate IM SDK (io.hyphenate:hyphenate-chat): the checked error of blocking IM calls, with the IM error code.
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {
    private final int errorCode;

    public HyphenateException(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
