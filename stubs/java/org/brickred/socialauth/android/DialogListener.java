// Plain stand-in for the unserved SocialAuth Android library (sign-in is not rebuilt): told how an authorization ended.
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {

    void onComplete(Bundle values);

    void onError(SocialAuthError error);

    void onCancel();

    void onBack();
}
