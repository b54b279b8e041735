package ph.privivex.nce.webservice;

/**
 * The user's own profile as the server holds it: first and last name, email and the expiry of the
 * account. Kept in Common as JSON.
 */
public class MyInfo {

    private String mFname;
    private String mLname;
    private String mEmail;
    private String mExpiry;

    public MyInfo() {
    }

    public final String getmFname() {
        return mFname;
    }

    public final void setmFname(String mFname) {
        this.mFname = mFname;
    }

    public final String getmLname() {
        return mLname;
    }

    public final void setmLname(String mLname) {
        this.mLname = mLname;
    }

    public final String getmEmail() {
        return mEmail;
    }

    public final void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public final String getmExpiry() {
        return mExpiry;
    }

    public final void setmExpiry(String mExpiry) {
        this.mExpiry = mExpiry;
    }
}
