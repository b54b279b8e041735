/*
 * Stand-in for the phone's contacts app, which Robolectric lacks: once installed, the package
 * manager finds it for a new contact (ContactsContract.Intents.Insert.ACTION on the contacts), and
 * it answers the new contact that the app started for a result as the contacts app does when the
 * user saves it: the contact, with the name the user typed and the number the app handed over,
 * goes into the phone's contacts (through the content resolver) and RESULT_OK returns its address.
 */
package ph.privivex.nce.stubs.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public final class PhoneContactsApp {

    private PhoneContactsApp() {
    }

    /** The phone has its contacts app, with its new-contact screen. */
    public static void install() {
        ResolveInfo editor = new ResolveInfo();
        editor.activityInfo = new ActivityInfo();
        editor.activityInfo.packageName = "com.android.contacts";
        editor.activityInfo.name = "com.android.contacts.activities.ContactEditorActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI)
                        .addCategory(Intent.CATEGORY_DEFAULT), editor);
    }

    /**
     * Saves the new contact that the activity started last for a result, if that is what it
     * started, under that name; true when it did.
     */
    public static boolean saveNewContact(Activity activity, String name) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.peekNextStartedActivityForResult();
        if (started == null || !ContactsContract.Intents.Insert.ACTION.equals(started.intent.getAction())) {
            return false;
        }
        shadow.getNextStartedActivityForResult();
        long contactId = PhoneProviders.addContact(name,
                started.intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        shadow.receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
        return true;
    }
}
