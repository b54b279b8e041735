package ph.privivex.nce.contacts;

import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.StringUtils;

/**
 * Name, number type and photo of a dialled number, looked up in the loaded contacts
 * (ContactDetailsManager); a number that is no saved contact shows as itself.
 */
public class ContactCache {

    public ContactCache() {
    }

    public static boolean isSavedContact(String number) {
        return !TextUtils.isEmpty(number) && ContactDetailsManager.hasContact(number);
    }

    /** The contact's name, or the number when it is no saved contact. */
    public static String getDisplayName(String number) {
        String name = getName(number);
        return name != null ? name : (number != null ? number : "");
    }

    /** The contact's name, or the number when it is no saved contact. */
    public final CharSequence getContactName(String number) {
        return getDisplayName(number);
    }

    /** The contact's name, or null when it is no saved contact. */
    public static String getName(String number) {
        if (isSavedContact(number) && ContactDetailsManager.hasDisplayName(number)) {
            return ContactDetailsManager.getDisplayName2(number);
        }
        return null;
    }

    /** The phone type label (e.g. mobile, home) of a saved number. */
    public static String getNumberType(String number) {
        if (isSavedContact(number) && ContactDetailsManager.hasNumberType(number)) {
            String type = ContactDetailsManager.getNumberType2(number);
            String label = ContactDetailsManager.getNumberLabel2(number);
            try {
                int typeValue = Integer.parseInt(type);
                return ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        VoopeeApplication.getAppContext().getResources(), typeValue, label).toString();
            } catch (NumberFormatException e) {
                return type;
            }
        }
        return StringUtils.getString(2131625488);
    }

    /** Shows the type icon only for saved numbers. */
    public static void setTypeIcon(ImageView view, String number) {
        if (view != null) {
            view.setVisibility(isSavedContact(number) ? View.VISIBLE : View.GONE);
        }
    }

    public static void loadTypeIcon(ImageView view, String number) {
        setTypeIcon(view, number);
    }

    public final void loadPhoto(ImageView view, String number) {
        if (view == null || number == null) {
            return;
        }
        ContactManager.getInstance().loadPhoto(view, null, StringUtils.toLookupKey(number));
    }
}
