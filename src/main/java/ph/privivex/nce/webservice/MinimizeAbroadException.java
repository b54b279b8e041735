package ph.privivex.nce.webservice;

/**
 * The abroad rules for one country (its ISO code): for call, SMS and MMS a "key=value;..." list
 * of the try-first/next/last options.
 */
public class MinimizeAbroadException {

    private String mCountry;
    private String mCallAbEx;
    private String mSMSAbEx;
    private String mMMSAbEx;

    public MinimizeAbroadException() {
    }

    public final String getmCountry() {
        return mCountry;
    }

    public final void setmCountry(String mCountry) {
        this.mCountry = mCountry;
    }

    public final String getmCallAbEx() {
        return mCallAbEx;
    }

    public final void setmCallAbEx(String mCallAbEx) {
        this.mCallAbEx = mCallAbEx;
    }

    public final String getmSMSAbEx() {
        return mSMSAbEx;
    }

    public final void setmSMSAbEx(String mSMSAbEx) {
        this.mSMSAbEx = mSMSAbEx;
    }

    public final String getmMMSAbEx() {
        return mMMSAbEx;
    }

    public final void setmMMSAbEx(String mMMSAbEx) {
        this.mMMSAbEx = mMMSAbEx;
    }
}
