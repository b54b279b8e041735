/*
 * Looks up names and details for phone numbers in ContactManager's contactsByNumber map, always
 * keyed by StringUtils.normalizeNumber of the input so different spellings of a number hit one
 * entry. The "has…" methods test for presence, and most getters ending in "2" dereference the
 * entry directly, so a caller checks hasContact first or gets a NullPointerException. The user's
 * own name comes from Common's MyInfo; loadMyInfo copies it into static fields before the
 * name-building methods run. Name methods fall back step by step: phone contact name, then
 * supplied or stored first and last names, then the number or another fallback text.
 */
package ph.privivex.nce.managers;

import android.text.TextUtils;
import android.util.Log;

import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;

public class ContactDetailsManager {

    static String tag = ContactDetailsManager.class.getSimpleName();



    /**
     * Last MyInfo read by loadMyInfo; getFullName builds the user's name from it.
     */
    static MyInfo myInfo;

    /**
     * Updated only when MyInfo is non-null, so a later null MyInfo leaves the earlier names in
     * place.
     */
    static String myFirstName;
    static String myLastName;


    /**
     * Both sides are normalized before comparing; a null number gives false without calling
     * Common.
     */
    public static boolean isMe(String number)
    {
        return number != null && StringUtils.normalizeNumber(number).equals(StringUtils.normalizeNumber(Common.getInstance().getMyNumber()));
    }

    /**
     * Rejects null and the literal texts "null" and "(null)"; an empty string still counts as
     * usable.
     */
    public static boolean isUsableText(String txt)
    {
        return txt != null && !txt.equals("null") && !txt.equals("(null)");
    }

    /**
     * Same rule as isUsableText, kept as a separate entry point for names.
     */
    public static boolean isUsableName(String txt)
    {
        return txt != null && !txt.equals("null") && !txt.equals("(null)");
    }


    /**
     * Falls back to the raw, unnormalized key when no contact matches. An entry whose display name
     * is null throws here, so hasDisplayName guards the callers in this class.
     */
    public static String getDisplayName2(String key)
    {
        return ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)) != null ? ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getDisplayName().toString() : key;
    }

    /**
     * Returns null when no contact is stored under the normalized key.
     */
    public static ContactInfo getContactInfo(String key)
    {
        return ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key));
    }

    /**
     * Throws a NullPointerException when the number has no contact, as do the other getters ending
     * in "2" below.
     */
    public static String getContactId2(String key)
    {
        return ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getContactId();
    }

    public static String getRawContactId2(String key)
    {
        return ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getRawContactId();
    }

    public static String getPhotoId2(String key)
    {
        return  ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getPhotoId();
    }

    /**
     * Goes through the contact entry and looks up photoUris by its contact id. Returns null when
     * there is no contact, no id or no URI.
     */
    public static String getContactPhotoUri(String key)
    {
        ContactInfo info = getContactInfo(key);
        return info != null && info.getContactId() != null ? ContactManager.getInstance().photoUris.get(info.getContactId()) : null;
    }

    public static String getNumber2(String key)
    {
        return ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getNumber();
    }

    public static String getNumberType2(String key)
    {
        return ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getNumberType();
    }

    public static String getNumberLabel2(String key)
    {
        return ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getNumberLabel();
    }

    /**
     * Unboxing throws when no rank is stored; hasContactRank checks for one.
     */
    public static int getContactRank(String key)
    {
        return ContactManager.getInstance().contactRanks.get(StringUtils.normalizeNumber(key)).intValue();
    }

    public static String getPhoneId2(String key)
    {
        return ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getPhoneId();
    }



    /**
     * Refreshes the static copies of the user's info from Common on each call.
     */
    private static void loadMyInfo()
    {
        myInfo = Common.getInstance().getMyInfo();
        if(myInfo != null)
        {
            myFirstName = myInfo.getmFname();
            myLastName = myInfo.getmLname();

        }
    }

    /**
     * The only check here that guards against a missing ContactManager instance; the others assume
     * it exists.
     */
    public static boolean hasContacts()
    {
        return ContactManager.getInstance() != null && ContactManager.getInstance().contactsByNumber != null;
    }

    /**
     * A null key or a missing map gives false before any lookup.
     */
    public static boolean hasContact(String key)
    {
        return (key != null) && (ContactManager.getInstance().contactsByNumber != null) && ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key))!= null;
    }

    public static boolean hasDisplayName(String key)
    {
        // True only for a non-empty display name; the entry is fetched anew for each test.
        return (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)) != null) && (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getDisplayName() != null) && !TextUtils.isEmpty(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getDisplayName());
    }

    public static boolean hasContactId(String key)
    {
        // Treats an empty contact id or the text "null" as absent.
        return ContactManager.getInstance().contactsByNumber != null && ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key))!= null && !TextUtils.isEmpty(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getContactId()) && !ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getContactId().equals("null");
    }

    public static boolean hasRawContactId(String key)
    {
        // Assumes the contact exists; rejects a null raw id, the text "null" and an empty string.
        return (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getRawContactId() != null) && (!ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getRawContactId().equals("null")) && !ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getRawContactId().equals("");
    }

    public static boolean hasNumberType(String key)
    {
        return (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)) != null) && (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getNumberType() != null);
    }

    public static boolean hasContactRank(String key)
    {
        // Assumes contactRanks is non-null.
        return ContactManager.getInstance().contactRanks.get(StringUtils.normalizeNumber(key)) != null;
    }

    public static boolean hasValidContactId(String key)
    {
        // Unlike hasContactId, an empty id passes; the contact must exist.
        return (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getContactId() != null) && (!ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getContactId().equals("null"));
    }

    public static boolean hasNoPhoto(String key)
    {
        // True for a null, empty or "null" photo id; throws when the number has no contact.
        return  ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getPhotoId() == null ||
                (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getPhotoId() != null &&
                        (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getPhotoId().equals("") || ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getPhotoId().equals("null")));
    }


    /**
     * Example: first name "Ana" and last name "Cruz" give "Ana Cruz"; first name "Ana" with an
     * empty last name gives "Ana " with its trailing space. When both are empty, or MyInfo is
     * null, the key is returned.
     */
    public static String getMyContactName(String key)
    {

        String myContactName = "";
        MyInfo myInfo = Common.getInstance().getMyInfo();
        if(myInfo !=null)
        {
            Log.d(tag, "getMyContactName fName :: " + myInfo.getmFname());
            Log.d(tag, "getMyContactName lName :: " + myInfo.getmLname());

            myContactName = (!TextUtils.isEmpty(myInfo.getmFname()) ? myInfo.getmFname() + " ":"") +
                    (!TextUtils.isEmpty(myInfo.getmLname()) ? myInfo.getmLname():"");
        }

        if(TextUtils.isEmpty(myContactName.trim()))
        {
            myContactName = key;
        }


        return myContactName;
    }
    
    
    /**
     * Shared static holder for the last result of getOthersContactName.
     */
    static String contactName;
    
    /**
     * The tag parameter shadows the class tag, so the log line uses the caller's tag. Example:
     * with no phone contact, fName "null" and lName "Reyes" give "Reyes", and both unusable give
     * "".
     */
    public static String getOthersContactName(String tag, String key, String fName, String lName)
    {

        loadMyInfo();

        if(hasContact(key) && hasDisplayName(key))
            contactName = getDisplayName2(key);
        else
            contactName = (isUsableText(fName) ? fName + " " : "") + (isUsableName(lName) ? lName : "");

        Log.d(tag, "getOthersContactName: TAG:: " + tag + ",: " + contactName);


        return contactName;
    }

    /**
     * Joins the user's first name (or "") with a space and then the user's last name. When that is
     * unusable, it uses the contact's display name or "Voopee User " plus the last four characters
     * of uid. Example: no MyInfo, no contact and uid "A1B2C3" give " Voopee User B2C3" with a
     * leading space. A uid shorter than four characters throws.
     */
    public static String getFullName(String key, String uid)
    {
        String fullName = "";

        loadMyInfo();

        fullName = (myInfo !=null && myInfo.getmFname() != null && !myInfo.getmFname().equals("null") && !myInfo.getmFname().equals("(null)") ? myInfo.getmFname() : "") + " " +
                (myInfo != null && myInfo.getmLname() != null && !myInfo.getmLname().equals("null") && !myInfo.getmLname().equals("(null)") ? myInfo.getmLname() : (ContactManager.getInstance().contactsByNumber != null && ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)) != null && ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getDisplayName() != null) ? ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(key)).getDisplayName().toString() : "Voopee User " + uid.substring(uid.length() - 4));

        return fullName;
    }



    /**
     * The phone's name for the number, or the fallback when no contact names it.
     */
    public static String getContactName(String key, String fallback)
    {
        return hasContact(key) && hasDisplayName(key) ? getDisplayName2(key) : fallback;
    }

    /**
     * A non-empty displayName is returned untouched. Otherwise the phone contact name is tried,
     * then StringUtils.findNameForNumber, and finally the raw number.
     */
    public static CharSequence getContactName(CharSequence displayName, String from)
    {
        CharSequence finalContactName = displayName;

        Log.d(tag, "getContactName: " + displayName + " " + from);

        loadMyInfo();

        if(TextUtils.isEmpty(displayName))
        {

            if(hasContact(from) && hasDisplayName(from))
                finalContactName = getDisplayName2(from);
            else if(StringUtils.findNameForNumber(from) != null)
                finalContactName = StringUtils.findNameForNumber(from);
            else
                finalContactName = from;
        }


        return finalContactName;
    }
}
