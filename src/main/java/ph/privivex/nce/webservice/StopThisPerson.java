package ph.privivex.nce.webservice;

/**
 * One blocked number as the server lists it: the number, its status ("1" on), and the contact
 * and picture it was blocked with.
 */
public class StopThisPerson {

    private String mStopNum;
    private String mStopStatus;
    private String mImageId;
    private String mContactId;

    public StopThisPerson() {
    }

    public StopThisPerson(String mStopNum, String mStopStatus, String mImageId, String mContactId) {
        this.mStopNum = mStopNum;
        this.mStopStatus = mStopStatus;
        this.mImageId = mImageId;
        this.mContactId = mContactId;
    }

    public final String getmStopNum() {
        return mStopNum;
    }

    public final String getmStopStatus() {
        return mStopStatus;
    }

    public final String getmImageId() {
        return mImageId;
    }

    public final String getmContactId() {
        return mContactId;
    }
}
