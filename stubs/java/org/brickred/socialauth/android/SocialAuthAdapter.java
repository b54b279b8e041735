// Plain stand-in for the unserved SocialAuth Android library: sign-in to providers is a service not rebuilt here, so authorize reports an error and posting reports an error, never a success.
package org.brickred.socialauth.android;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class SocialAuthAdapter {

    public enum Provider {
        TWITTER
    }

    private final DialogListener dialogListener;
    private final Map<Provider, Integer> providers = new HashMap<>();

    public SocialAuthAdapter(DialogListener listener) {
        this.dialogListener = listener;
    }

    public void addProvider(Provider provider, int logo) {
        providers.put(provider, logo);
    }

    /** The callback address is where a provider would return after sign-in; none happens here. */
    public void addCallBack(Provider provider, String callBack) {
    }

    /** There is no sign-in service: the dialog listener gets an error. */
    public void authorize(Context context, Provider provider) {
        String reason = providers.containsKey(provider)
                ? "Sign-in to " + provider + " is not available"
                : "Provider " + provider + " was not added";
        dialogListener.onError(new SocialAuthError(reason, new IllegalStateException(reason)));
    }

    /** Nothing is signed in, so nothing is posted: the listener gets an error. */
    public void updateStatus(String message, SocialAuthListener listener, boolean shareOption)
            throws UnsupportedEncodingException {
        notSignedIn(listener);
    }

    /** Nothing is signed in, so nothing is posted: the listener gets an error. */
    public void updateStory(String message, String name, String caption, String description, String link,
                            String picture, SocialAuthListener listener) throws UnsupportedEncodingException {
        notSignedIn(listener);
    }

    private static void notSignedIn(SocialAuthListener listener) {
        String reason = "Not signed in";
        listener.onError(new SocialAuthError(reason, new IllegalStateException(reason)));
    }
}
