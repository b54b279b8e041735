package ph.privivex.nce.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.contacts.adapters.ContactSelectionRecyclerAdapter;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.presence.PresenceStandIn;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.webservice.PresenceWSClient;

/**
 * The world of the contacts tests: a signed-up app, three contacts in the phone's contacts
 * provider (stand-in) of which two have signed up on the presence service (stand-in), and the main
 * screen showing the contacts page.
 */
final class ContactsTestSupport {

    static final String OWN_NUMBER = "639170000001";
    static final String ANN = "09175550101";
    static final String BEN = "09175550102";
    static final String CORA = "09175550103";

    interface Condition {
        boolean met();
    }

    private ContactsTestSupport() {
    }

    /** The app has signed up with OWN_NUMBER. */
    static void signedUp() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("account_type", 9)
                .putInt("service_status", 1)
                .putInt("voopee_screen", 9)
                .putString("msisdn", OWN_NUMBER)
                .putString("user_number", OWN_NUMBER)
                .commit();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.READ_CALL_LOG);
    }

    /** Ann, Ben and Cora in the phone's contacts, by name. */
    static Map<String, Long> threeContacts() {
        NCEDatabase.close();
        PhoneProviders.register();
        Map<String, Long> ids = new LinkedHashMap<String, Long>();
        ids.put("Ann Reyes", PhoneProviders.addContact("Ann Reyes", ANN));
        ids.put("Ben Cruz", PhoneProviders.addContact("Ben Cruz", BEN));
        ids.put("Cora Diaz", PhoneProviders.addContact("Cora Diaz", CORA));
        return ids;
    }

    /** The presence service, on the port SettingsProvider names, with the given accounts. */
    static PresenceStandIn presenceService(String... accounts) throws IOException {
        PresenceStandIn service = new PresenceStandIn(SettingsProvider.HOST, SettingsProvider.WEBSERVICE_PORT).start();
        service.addAccount(OWN_NUMBER);
        for (String account : accounts) {
            service.addAccount(account);
        }
        return service;
    }

    /** The app reads the phone book and asks the presence service about its numbers. */
    static void syncContacts() {
        ContactManager.getInstance().reload();
        PresenceWSClient.subscribe(new ArrayList<String>(ContactManager.getInstance().contactsByNumber.keySet()), true);
        await(new Condition() {
            @Override
            public boolean met() {
                return !PresenceWSClient.isWaitingForSoapResult;
            }
        });
    }

    /** Another user's app publishes its presence and mood, as the app's PresenceWSClient does. */
    static int publish(String user, String message, String photo) throws IOException {
        String form = "NCEMsisdn=" + URLEncoder.encode(user, "UTF-8") + "&RequesType=publish&Cookie="
                + URLEncoder.encode(SettingsProvider.COOKIE_VALUE, "UTF-8") + "&Status=open&Msg="
                + URLEncoder.encode(message, "UTF-8") + "&Photo=" + URLEncoder.encode(photo, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(SettingsProvider.WEBSERVICE_URL + "/Presence").openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        int code = connection.getResponseCode();
        connection.disconnect();
        return code;
    }

    /** The main screen, started as Android starts it, showing the contacts page. */
    static HalfPriceAndroidClientActivity contactsPage() {
        HalfPriceAndroidClientActivity activity = Robolectric.buildActivity(HalfPriceAndroidClientActivity.class).setup().get();
        activity.showContactsPage();
        await(new Condition() {
            @Override
            public boolean met() {
                return HalfPriceAndroidClientActivity.getInstance() != null
                        && HalfPriceAndroidClientActivity.getInstance().peopleManager != null
                        && HalfPriceAndroidClientActivity.getInstance().peopleManager.multiContactView != null
                        && HalfPriceAndroidClientActivity.getInstance().peopleManager.multiContactView.adapter != null;
            }
        });
        activity.peopleManager.multiContactView.loadContacts();
        idle();
        return activity;
    }

    /** A row of the contacts list as the list shows it. */
    static final class Row {
        final String name;
        final boolean marked;
        final boolean favourite;
        final String photo;

        Row(String name, boolean marked, boolean favourite, String photo) {
            this.name = name;
            this.marked = marked;
            this.favourite = favourite;
            this.photo = photo;
        }
    }

    /** The rows of the contacts list (the favourites and frequents strip at the top left out). */
    static Map<String, Row> rows(HalfPriceAndroidClientActivity activity) {
        ContactSelectionRecyclerAdapter adapter = activity.peopleManager.multiContactView.adapter;
        FrameLayout parent = new FrameLayout(activity);
        Map<String, Row> rows = new LinkedHashMap<String, Row>();
        for (int position = 1; position <= adapter.items.size(); position++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 1);
            adapter.onBindViewHolder(holder, position);
            idle();
            String name = ((TextView) holder.itemView.findViewById(R.id.contact_list_count)).getText().toString();
            View mark = holder.itemView.findViewById(R.id.my_contact_sync_icon);
            View star = holder.itemView.findViewById(R.id.contact_list_favorite);
            rows.put(name, new Row(name, mark.getVisibility() == View.VISIBLE, star.getVisibility() == View.VISIBLE,
                    adapter.getItem(position).split("\0")[2]));
        }
        return rows;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.met()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("timed out");
    }
}
