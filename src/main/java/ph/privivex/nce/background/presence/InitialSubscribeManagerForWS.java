package ph.privivex.nce.background.presence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ph.privivex.nce.utils.StringUtils;

/**
 * The phone book's numbers for the presence web service's subscribe (InitialSubscribeManager is
 * the SIP one). The entries are "number\0name"; nameList and msisdnList hold their two parts.
 * The contacts key names the list, so a subscribe can tell whether the list changed since the last
 * full one.
 */
public class InitialSubscribeManagerForWS {

    public ArrayList<String> nameList;
    public ArrayList<String> msisdnList;
    /** The numbers to subscribe to, sorted, each once. */
    public List<String> subscribeContacts = new ArrayList<String>();
    private ArrayList<String> contacts;

    public InitialSubscribeManagerForWS(ArrayList<String> contacts, ArrayList<String> nameList,
                                        ArrayList<String> msisdnList) {
        this.nameList = nameList;
        this.msisdnList = msisdnList;
        setContacts(contacts);
    }

    /** Takes the new entries and rebuilds the numbers to subscribe to. */
    public final void setContacts(ArrayList<String> contacts) {
        this.contacts = contacts;
        List<String> numbers = new ArrayList<String>();
        if (contacts != null) {
            for (String entry : contacts) {
                if (entry == null) {
                    continue;
                }
                String number = StringUtils.normalizeNumber(entry.split("\0")[0]);
                if (number.length() > 0 && !numbers.contains(number)) {
                    numbers.add(number);
                }
            }
        }
        Collections.sort(numbers);
        subscribeContacts = numbers;
    }

    /** StringUtils.hash of the numbers to subscribe to. */
    public final String getContactsKey() {
        StringBuilder key = new StringBuilder();
        for (String number : subscribeContacts) {
            key.append(number).append(';');
        }
        return StringUtils.hash(key.toString());
    }
}
