package ph.privivex.nce.signup.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the OOB request to the sign-up web service: {"x-function":"OOB","FICS":{"IMSI":..,
 * "NETWORK_OPERATOR":..}}. The reply names the number the identifier SMS goes to.
 */
public class OOBModel {

    @SerializedName("x-function")
    public String xFunction;

    @SerializedName("FICS")
    public FicsData fics;

    public static class FicsData {

        @SerializedName("IMSI")
        public String imsi;

        /** MCC and MNC of the SIM's network. */
        @SerializedName("NETWORK_OPERATOR")
        public String networkOperator;
    }
}
