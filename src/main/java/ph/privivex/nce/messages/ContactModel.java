package ph.privivex.nce.messages;

/**
 * A conversation participant as shown in the thread screens: its number, the name shown for it and
 * the contact it belongs to (contactId 0 when the number is not in the phone book).
 */
public class ContactModel {

    public Long contactId = 0L;
    public String address;
    public String number;
    public String name;
    public CharSequence displayName;
    public boolean isVoopee;
    public int type;
    public String label;
    public int numberType;
    public String numberLabel;
    public int pendingFlag;
    public int groupFlag;

    public ContactModel() {
    }

    public ContactModel(String number) {
        this.number = number;
        this.address = number;
    }

    @Override
    public String toString() {
        return "ContactModel{number='" + number + "', name='" + name + "', displayName='" + displayName
                + "', contactId=" + contactId + ", isVoopee=" + isVoopee + ", numberType=" + numberType + "}";
    }
}
