// Plain stand-in for the unserved SocialAuth Android library (sign-in is not rebuilt): an authorization or posting error.
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {

    private final Exception innerException;

    public SocialAuthError(String message, Exception innerException) {
        super(message, innerException);
        this.innerException = innerException;
    }

    public Exception getInnerException() {
        return innerException;
    }
}
