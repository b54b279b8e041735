package ph.privivex.nce.webservice;

/**
 * The abroad (AB) rules of one direction: for call, SMS and MMS a "key=value;..." list of the
 * try-first/next/last options.
 */
public class MinimizeAbroad {

    private String mCallAb;
    private String mSMSAb;
    private String mMMSAb;

    public MinimizeAbroad() {
    }

    public final String getmCallAb() {
        return mCallAb;
    }

    public final void setmCallAb(String mCallAb) {
        this.mCallAb = mCallAb;
    }

    public final String getmSMSAb() {
        return mSMSAb;
    }

    public final void setmSMSAb(String mSMSAb) {
        this.mSMSAb = mSMSAb;
    }

    public final String getmMMSAb() {
        return mMMSAb;
    }

    public final void setmMMSAb(String mMMSAb) {
        this.mMMSAb = mMMSAb;
    }
}
