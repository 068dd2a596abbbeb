// Stand-in for the Facebook SDK's FacebookRequestError.
package com.facebook;

public class FacebookRequestError {

    private final String mErrorMessage;

    FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Gives only the message, unlike the SDK's toString, which also lists the HTTP status and
     * error codes.
     */
    @Override
    public String toString() {
        return "FacebookRequestError: " + mErrorMessage;
    }
}
