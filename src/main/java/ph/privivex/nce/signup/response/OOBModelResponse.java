/*
 * Gson fills this reply by the SerializedName keys, and the two toString methods nest into one
 * readable line.
 */
package ph.privivex.nce.signup.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the sign-up web service to the OOB request: {"x-function":"GET_OOB_DEST",
 * "FICS":{"OOB_DESTINATION":..}}.
 */
public class OOBModelResponse {

    @SerializedName("x-function")
    public String xFunction;

    @SerializedName("FICS")
    public FicsData fics;

    public static class FicsData {

        @SerializedName("OOB_DESTINATION")
        public String oobDestination;

        @Override
        public String toString() {
            return "{OOB_DESTINATION=" + oobDestination + "}";
        }
    }

    @Override
    public String toString() {
        // A reply without FICS leaves fics null, which concatenation prints as {x-function=...,
        // FICS=null}.
        return "{x-function=" + xFunction + ", FICS=" + fics + "}";
    }
}
