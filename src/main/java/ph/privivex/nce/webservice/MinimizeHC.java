package ph.privivex.nce.webservice;

/**
 * The home-country (HC) rules of one direction: for call, SMS and MMS a "key=value;..." list of
 * the try-first/next/last options, as the minimize screens send and read them.
 */
public class MinimizeHC {

    private String mCallHC;
    private String mSMSHC;
    private String mMMSHC;

    public MinimizeHC() {
    }

    public final String getmCallHC() {
        return mCallHC;
    }

    public final void setmCallHC(String mCallHC) {
        this.mCallHC = mCallHC;
    }

    public final String getmSMSHC() {
        return mSMSHC;
    }

    public final void setmSMSHC(String mSMSHC) {
        this.mSMSHC = mSMSHC;
    }

    public final String getmMMSHC() {
        return mMMSHC;
    }

    public final void setmMMSHC(String mMMSHC) {
        this.mMMSHC = mMMSHC;
    }
}
