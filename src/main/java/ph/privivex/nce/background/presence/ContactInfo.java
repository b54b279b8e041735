package ph.privivex.nce.background.presence;

/**
 * One phone number of a contact of the phone book, with what the presence service tells about
 * it: whether its owner uses the app, the presence (1 online, 0 offline, -1 unknown), and the
 * mood (message and photo) the owner published.
 */
public class ContactInfo {

    private String contactId;
    private String rawContactId;
    private String phoneId;
    private String displayName;
    private String number;
    private String trimmedNumber;
    private String numberType;
    private String numberLabel;
    private String photoId;
    private String acctType;
    private int presence = -1;
    private boolean voopee;
    private String voopeeNumber;
    private String moodMessage;
    private String moodPhoto;

    public ContactInfo() {
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getRawContactId() {
        return rawContactId;
    }

    public void setRawContactId(String rawContactId) {
        this.rawContactId = rawContactId;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The number as the phone book holds it. */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The number's key: its digits, cut to the length StringUtils.normalizeNumber keeps. */
    public String getTrimmedNumber() {
        return trimmedNumber;
    }

    public void setTrimmedNumber(String trimmedNumber) {
        this.trimmedNumber = trimmedNumber;
    }

    /** ContactsContract.CommonDataKinds.Phone.TYPE, as text. */
    public String getNumberType() {
        return numberType;
    }

    public void setNumberType(String numberType) {
        this.numberType = numberType;
    }

    public String getNumberLabel() {
        return numberLabel;
    }

    public void setNumberLabel(String numberLabel) {
        this.numberLabel = numberLabel;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getAcctType() {
        return acctType;
    }

    public void setAcctType(String acctType) {
        this.acctType = acctType;
    }

    public int getPresence() {
        return presence;
    }

    public void setPresence(int presence) {
        this.presence = presence;
    }

    public boolean isVoopee() {
        return voopee;
    }

    public void setVoopee(boolean voopee) {
        this.voopee = voopee;
    }

    /** The app number of the owner, when the owner uses one other than this number. */
    public String getVoopeeNumber() {
        return voopeeNumber;
    }

    public void setVoopeeNumber(String voopeeNumber) {
        this.voopeeNumber = voopeeNumber;
    }

    public String getMoodMessage() {
        return moodMessage;
    }

    public void setMoodMessage(String moodMessage) {
        this.moodMessage = moodMessage;
    }

    public String getMoodPhoto() {
        return moodPhoto;
    }

    public void setMoodPhoto(String moodPhoto) {
        this.moodPhoto = moodPhoto;
    }
}
