/*
 * Holds one phone number of a contact as plain public fields that callers fill; toString shows the
 * contact id, name, both number fields and the type.
 */
package ph.privivex.nce.contacts;

/**
 * One phone number of a contact picked as a group member.
 */
public class ContactPhoneModel {

    public String contactId;
    /**
     * Starts at 0 rather than null; NewGroupSaveListAdapter treats a value of 0 or less as no id.
     */
    public Long phoneId = 0L;
    public String photoId;
    public String name;
    public String displayName;
    public String phoneNumber;
    public String number;
    public int numberType;
    public String numberLabel;

    public ContactPhoneModel() {
    }

    @Override
    public String toString() {
        return "ContactPhoneModel{contactId='" + contactId + "', name='" + name + "', phoneNumber='" + phoneNumber
                + "', number='" + number + "', numberType=" + numberType + "}";
    }
}
