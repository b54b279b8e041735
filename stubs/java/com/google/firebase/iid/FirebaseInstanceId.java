// Plain stand-in for firebase-iid: the served 21.x needs an initialized FirebaseApp (firebase-common, androidx) and Play services to fetch a token, which this support-library app under Robolectric has not; no token is ever issued here.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** The push registration token, or null while none has been issued, as here always. */
    public String getToken() {
        return null;
    }
}
