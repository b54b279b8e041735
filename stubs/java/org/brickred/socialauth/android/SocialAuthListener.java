// Plain stand-in for the unserved SocialAuth Android library (sign-in is not rebuilt): told how a post to a provider ended.
package org.brickred.socialauth.android;

public interface SocialAuthListener {

    void onExecute(String provider, Object response);

    void onError(SocialAuthError error);
}
