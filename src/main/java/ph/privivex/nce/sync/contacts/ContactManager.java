package ph.privivex.nce.sync.contacts;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.Constants;
import ph.privivex.nce.client.service.impl.NCEPresenceServiceImpl;
import ph.privivex.nce.contacts.ContactPhotoLoader;
import ph.privivex.nce.contacts.MultiContactView_;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.database.Favorites;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.database.Presence;
import ph.privivex.nce.database.ProfilePic;
import ph.privivex.nce.database.model.NCEContactsDBModel;
import ph.privivex.nce.database.observers.ContactsContentObserver;
import ph.privivex.nce.messages.emoticons.Emoticon;
import ph.privivex.nce.messages.emoticons.EmoticonParser;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

/**
 * The phone book as the app shows it: every phone number of the phone's contacts, which of them
 * belong to app users (as the presence service told), their presence and published mood, the
 * favourites and the new sign-ups. The maps are kept under several names, as the screens name
 * them; maps keyed by a number find an entry by any form of the number (see NumberMap).
 */
public class ContactManager {

    private static final String TAG = ContactManager.class.getSimpleName();
    /** The mime type of the app's profile rows in the phone's contacts (res/xml/contacts.xml). */
    private static final String PROFILE_MIMETYPE = "vnd.android.cursor.item/vnd.voopee.profile";

    private static ContactManager instance;

    /** The thread that copies the loaded contacts into the app's database (UpdateContactCache). */
    public static Thread syncThread;
    /** Set while every presence is being set to offline. */
    public static volatile boolean updatingToOffline;
    /** Set while the contact picker is open for a Moods group. */
    public static boolean fromMoodsGroup;
    /** Set while a group's members are being edited. */
    public static boolean isUpdatingMembers;

    private static volatile boolean contactsLoaded;
    private static volatile boolean syncNeeded = true;
    private static Thread loadThread;

    // ---- the phone book: one ContactInfo a number, by the number

    public final NumberMap<ContactInfo> contactsByNumber = new NumberMap<ContactInfo>();
    public final NumberMap<ContactInfo> numberContacts = contactsByNumber;
    public final NumberMap<ContactInfo> contactMap = contactsByNumber;
    public final NumberMap<ContactInfo> contactInfos = contactsByNumber;
    public final NumberMap<ContactInfo> contactInfoMap = contactsByNumber;
    public final NumberMap<ContactInfo> contactCards = contactsByNumber;
    public final NumberMap<ContactInfo> contactsByName = contactsByNumber;
    public final NumberMap<ContactInfo> numberToContact = contactsByNumber;

    // ---- the phone book: the contact's first number, by the contact id

    public final Map<String, ContactInfo> contactsById = new ConcurrentHashMap<String, ContactInfo>();
    public final Map<String, ContactInfo> contacts = contactsById;

    /** Every contact by its number and by its contact id, as the screens look it up. */
    public final NumberMap<ContactInfo> contactsMap = new NumberMap<ContactInfo>();

    /** "contactId v@@v number" of every number, as the contact card reads them back. */
    public final List<String> contactPhoneIds = Collections.synchronizedList(new ArrayList<String>());
    /** The numbers of each contact, ';' separated, to copy into the app's database. */
    public final Map<String, String> hmTempPairNumbersByContactId = new ConcurrentHashMap<String, String>();
    /** The rows of every contact (one a contact), as the last load built them. */
    public List<String> contactList = Collections.synchronizedList(new ArrayList<String>());
    /** Numbers of the last load. */
    public final List<String> loadedContacts = Collections.synchronizedList(new ArrayList<String>());
    /** Numbers read by a load still running. */
    public final List<String> pendingContacts = Collections.synchronizedList(new ArrayList<String>());

    // ---- app users

    /** App users' contacts by contact id. */
    public final Map<String, ContactInfo> voopeeContactsById = new ConcurrentHashMap<String, ContactInfo>();
    public final Map<String, ContactInfo> voopeeAccountsById = voopeeContactsById;
    public final Map<String, ContactInfo> voopeeContactIds = voopeeContactsById;
    public final Map<String, ContactInfo> appUserContactIds = voopeeContactsById;
    public final Map<String, ContactInfo> registeredContactIds = voopeeContactsById;

    /** App users' numbers: any form of the number gives the app number of its owner. */
    public final NumberMap<String> voopeeNumbers = new NumberMap<String>();
    public final NumberMap<String> voopeeNumbersByNumber = voopeeNumbers;
    public final NumberMap<String> voopeeAccountsByNumber = voopeeNumbers;
    public final NumberMap<String> registeredNumberMap = voopeeNumbers;
    public final NumberMap<String> appUserNumbers = voopeeNumbers;
    public final NumberMap<String> voopeeUsers = voopeeNumbers;
    /** App users' numbers, also by StringUtils.hash of the number as the phone book holds it. */
    public final NumberMap<String> registeredNumbers = new NumberMap<String>();
    /** A number whose owner uses another app number: that app number, by the number. */
    public final NumberMap<String> linkedNumberMap = new NumberMap<String>();
    /** The same, by StringUtils.hash of the number as the phone book holds it. */
    public final NumberMap<String> linkedNumbers = new NumberMap<String>();
    /** 1 for every app user's number. */
    public final NumberMap<Integer> voopeeStatus = new NumberMap<Integer>();
    public final NumberMap<Integer> voopeeStatuses = voopeeStatus;
    public final NumberMap<Integer> voopeeStatusByNumber = voopeeStatus;
    /** The app user's contact id, by the app user's number (normalised). */
    public final Map<String, String> contactNumbers = new ConcurrentHashMap<String, String>();

    // ---- presence and moods

    /** Presence of app users' numbers: 1 online, 0 offline. */
    public final NumberMap<Integer> presenceByNumber = new NumberMap<Integer>();
    public final NumberMap<Integer> presenceStates = presenceByNumber;
    public final NumberMap<Integer> presenceStatus = presenceByNumber;
    /** Presence of app users' contacts: 1 online, 0 offline. */
    public final Map<String, Integer> presenceByContactId = new ConcurrentHashMap<String, Integer>();
    public final Map<String, Integer> contactPresence = presenceByContactId;
    public final Map<String, Integer> contactStatusMap = presenceByContactId;
    public final Map<String, Integer> contactStatuses = presenceByContactId;
    /** The published mood message, by contact id. */
    public final Map<String, String> contactMoods = new ConcurrentHashMap<String, String>();
    /** The published mood message, by number. */
    public final NumberMap<String> moodsByNumber = new NumberMap<String>();
    /** The app number label of app users' contacts ("Voopee"), by contact id. */
    public final Map<String, String> contactLabels = new ConcurrentHashMap<String, String>();
    /** The app user's number of app users' contacts, by contact id. */
    public final Map<String, String> contactProfiles = new ConcurrentHashMap<String, String>();

    // ---- photos

    /** The photo published by an app user, by number. */
    public final NumberMap<String> profilePicByNumber = new NumberMap<String>();
    public final NumberMap<String> photoUrls = profilePicByNumber;
    public final NumberMap<String> photosByNumber = profilePicByNumber;
    public final NumberMap<String> avatarsByNumber = profilePicByNumber;
    public final NumberMap<String> userPhotoUris = profilePicByNumber;
    /** The photo published by an app user, by StringUtils.hash of the number. */
    public final Map<String, String> avatarUrls = new ConcurrentHashMap<String, String>();
    /** The photo published by an app user, by contact id. */
    public final Map<String, String> profilePicByContactId = new ConcurrentHashMap<String, String>();
    public final Map<String, String> contactPhotos = profilePicByContactId;
    /** The contact's photo: the published one, else the phone book's, by contact id. */
    public final Map<String, String> photoUris = new ConcurrentHashMap<String, String>();
    public final Map<String, String> avatarsByContactId = photoUris;
    public final Map<String, String> photosByContactId = photoUris;
    public final Map<String, String> avatarCache = photoUris;
    /** Avatars of conversations, by number. */
    public final NumberMap<String> photoPaths = new NumberMap<String>();
    /** Photos of group rooms waiting to be sent, by group id. */
    public final Map<String, String> pendingRoomPhotos = new ConcurrentHashMap<String, String>();
    public final LruCache<String, Bitmap> photoCache = new LruCache<String, Bitmap>(50);

    // ---- favourites

    /** The favourite contacts, by contact id. */
    public final Map<String, ContactInfo> favorites = new ConcurrentHashMap<String, ContactInfo>();
    public final Map<String, ContactInfo> favoritesById = favorites;
    public final Map<String, ContactInfo> favoriteContacts = favorites;
    public final Map<String, ContactInfo> favoriteIds = favorites;

    // ---- new sign-ups

    /** Numbers (StringUtils.hash) of contacts that newly signed up, and their contact id. */
    private final Map<String, String> newSignUps = new ConcurrentHashMap<String, String>();
    /** Contacts that newly signed up: the number, by contact id. */
    private final Map<String, String> newSignUpNumbers = new ConcurrentHashMap<String, String>();
    public final List<String> newSignUpIds = Collections.synchronizedList(new ArrayList<String>());
    /** Contacts invited to the app: the hashed numbers they were invited at, by contact id. */
    public final Map<String, ArrayList<String>> invitedContacts = new ConcurrentHashMap<String, ArrayList<String>>();
    /** Contacts that the app user shared. */
    public final List<String> sharedContacts = Collections.synchronizedList(new ArrayList<String>());

    // ---- blocked numbers (stop this person)

    public final NumberMap<String> stopThisPersonNumbers = new NumberMap<String>();
    public final NumberMap<String> blockedNumbers = stopThisPersonNumbers;
    public final NumberMap<String> excludedNumbers = stopThisPersonNumbers;
    public final NumberMap<String> contactsNotBlocked = stopThisPersonNumbers;

    // ---- other lookups

    public final NumberMap<Integer> contactRanks = new NumberMap<Integer>();
    public final NumberMap<Integer> speedDialIndexes = new NumberMap<Integer>();
    public final Map<String, String> contactDetailsCache = new ConcurrentHashMap<String, String>();
    public final NumberMap<Integer> numberIndex = new NumberMap<Integer>();

    /**
     * A map keyed by phone number: every key is put and looked up in its StringUtils.normalizeNumber
     * form, so "+63 917 555 0101", "639175550101" and "09175550101" find the same entry. Keys with
     * letters (hashes, names) are kept as they are.
     */
    public static class NumberMap<V> extends ConcurrentHashMap<String, V> {

        private static String key(Object key) {
            return key == null ? "" : StringUtils.normalizeNumber(String.valueOf(key));
        }

        @Override
        public V get(Object key) {
            return super.get(key(key));
        }

        @Override
        public boolean containsKey(Object key) {
            return super.containsKey(key(key));
        }

        @Override
        public V put(String key, V value) {
            if (value == null) {
                return super.remove(key(key));
            }
            return super.put(key(key), value);
        }

        @Override
        public V remove(Object key) {
            return super.remove(key(key));
        }
    }

    private ContactManager() {
    }

    public static synchronized ContactManager getInstance() {
        if (instance == null) {
            instance = new ContactManager();
        }
        return instance;
    }

    public static void init() {
        getInstance();
    }

    public static boolean isContactsLoaded() {
        return contactsLoaded;
    }

    /** True when the loaded contacts have not been copied into the app's database yet. */
    public static boolean isSyncNeeded() {
        return syncNeeded;
    }

    /** Forgets the last load, so the next sync reads the phone book again. */
    public static void resetSync() {
        contactsLoaded = false;
        syncNeeded = true;
        if (syncThread != null) {
            syncThread.interrupt();
            syncThread = null;
        }
    }

    /** The phone book changed: reads it again off the main thread and refreshes the screens. */
    public static void refreshContacts() {
        getInstance().startLoad(false);
    }

    /** Reads the phone book again off the main thread and refreshes the screens. */
    public final void refresh() {
        startLoad(false);
    }

    /** Reads the phone book again and asks the presence service about its numbers. */
    public final void startSync() {
        startLoad(true);
    }

    /** Reads the phone book once, unless it is read already. */
    public final void syncContacts() {
        if (!contactsLoaded) {
            startLoad(true);
        }
    }

    private synchronized void startLoad(final boolean subscribe) {
        if (loadThread != null && loadThread.isAlive()) {
            loadThread.interrupt();
        }
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // the favourites' lists wait while the contacts are reloaded
                MultiContactView_.ready = true;
                reload();
                MultiContactView_.ready = false;
                ContactsContentObserver.dispatchUpdate();
                if (subscribe) {
                    NCEPresenceServiceImpl.refreshPresence();
                }
            }
        }, "ContactManagerLoad");
        loadThread.start();
    }

    // ------------------------------------------------------------------------------------------
    // loading

    /**
     * Reads every phone number of the phone's contacts, the favourites and what is stored about
     * app users, and rebuilds the maps. Runs on the calling thread.
     */
    public final synchronized void reload() {
        List<ContactInfo> numbers = new ArrayList<ContactInfo>();
        Cursor cursor = null;
        try {
            cursor = VoopeeApplication.getAppContext().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    NCEContactsDBModel.NCEPhoneDBModel.phoneProjection, null, null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String number = cursor.getString(1);
                    if (TextUtils.isEmpty(number) || TextUtils.isEmpty(StringUtils.normalizeNumber(number))) {
                        continue;
                    }
                    ContactInfo info = new ContactInfo();
                    info.setContactId(cursor.getString(0));
                    info.setNumber(number);
                    info.setTrimmedNumber(StringUtils.normalizeNumber(number));
                    info.setPhoneId(cursor.getString(2));
                    info.setNumberType(cursor.getString(3));
                    info.setNumberLabel(cursor.getString(4));
                    info.setRawContactId(cursor.getString(5));
                    info.setPhotoId(cursor.getString(6));
                    String name = cursor.getString(7);
                    info.setDisplayName(TextUtils.isEmpty(name) ? number : name);
                    info.setAcctType(cursor.getString(9));
                    numbers.add(info);
                    pendingContacts.add(info.getTrimmedNumber());
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to read the contacts", e);
        } catch (RuntimeException e) {
            Log.e(TAG, "reading the contacts failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Map<String, ContactInfo> byNumber = new LinkedHashMap<String, ContactInfo>();
        Map<String, ContactInfo> byId = new LinkedHashMap<String, ContactInfo>();
        Map<String, String> numbersById = new LinkedHashMap<String, String>();
        List<String> phoneIds = new ArrayList<String>();
        for (ContactInfo info : numbers) {
            if (!byNumber.containsKey(info.getTrimmedNumber())) {
                byNumber.put(info.getTrimmedNumber(), info);
            }
            if (info.getContactId() != null) {
                if (!byId.containsKey(info.getContactId())) {
                    byId.put(info.getContactId(), info);
                }
                String joined = numbersById.get(info.getContactId());
                numbersById.put(info.getContactId(), joined == null ? info.getTrimmedNumber() : joined + ";" + info.getTrimmedNumber());
                phoneIds.add(info.getContactId() + "v@@v" + info.getTrimmedNumber());
            }
        }

        contactsByNumber.clear();
        contactsByNumber.putAll(byNumber);
        contactsById.clear();
        contactsById.putAll(byId);
        contactsMap.clear();
        contactsMap.putAll(byNumber);
        contactsMap.putAll(byId);
        contactPhoneIds.clear();
        contactPhoneIds.addAll(phoneIds);
        hmTempPairNumbersByContactId.clear();
        hmTempPairNumbersByContactId.putAll(numbersById);

        loadFavorites();
        loadStoredPresence();
        loadNewSignUps();
        applyAppUsers();

        contactList = getAllNumbersList();
        loadedContacts.clear();
        loadedContacts.addAll(byNumber.keySet());
        pendingContacts.clear();
        contactsLoaded = true;
        syncNeeded = true;
    }

    private void loadFavorites() {
        List<String> ids = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = Favorites.getFavorites();
            int column = cursor.getColumnIndex("_id");
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(column));
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "reading the favourites failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        favorites.clear();
        for (String id : ids) {
            ContactInfo info = id != null ? contactsById.get(id) : null;
            if (info != null) {
                favorites.put(id, info);
            }
        }
    }

    /** What the presence service told about numbers, as NCEJSONPresenceAndMoodParser stored it. */
    private void loadStoredPresence() {
        voopeeNumbers.clear();
        voopeeStatus.clear();
        presenceByNumber.clear();
        moodsByNumber.clear();
        Cursor cursor = null;
        try {
            cursor = NCEDatabase.getReadableDb().query("presence",
                    new String[]{"msisdn", "voopee_number", "mood_message", "status"},
                    null, null, null, null, null);
            while (cursor.moveToNext()) {
                String number = cursor.getString(0);
                if (TextUtils.isEmpty(number)) {
                    continue;
                }
                voopeeNumbers.put(number, TextUtils.isEmpty(cursor.getString(1))
                        ? Constants.withPlusPrefix(StringUtils.cleanNumber(number)) : cursor.getString(1));
                voopeeStatus.put(number, 1);
                presenceByNumber.put(number, cursor.isNull(3) ? 0 : cursor.getInt(3));
                if (!TextUtils.isEmpty(cursor.getString(2))) {
                    moodsByNumber.put(number, cursor.getString(2));
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "reading the presence failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        profilePicByNumber.clear();
        Map<String, String> pictures = ProfilePic.getProfilePicUrlsByNumber();
        if (pictures != null) {
            for (Map.Entry<String, String> picture : pictures.entrySet()) {
                if (!TextUtils.isEmpty(picture.getValue())) {
                    profilePicByNumber.put(picture.getKey(), picture.getValue());
                }
            }
        }
    }

    private void loadNewSignUps() {
        newSignUps.clear();
        newSignUpNumbers.clear();
        newSignUpIds.clear();
        Cursor cursor = null;
        try {
            cursor = NCEDatabase.getReadableDb().query("new_sign_up", new String[]{"number", "contact_id"},
                    null, null, null, null, "date ASC");
            while (cursor.moveToNext()) {
                String hash = cursor.getString(0);
                String contactId = cursor.getString(1);
                if (hash != null && contactId != null) {
                    newSignUps.put(hash, contactId);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "reading the new sign-ups failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Marks the phone book's numbers that belong to app users, with their presence, mood and
     * photo, and fills the maps about app users.
     */
    private void applyAppUsers() {
        voopeeContactsById.clear();
        registeredNumbers.clear();
        linkedNumberMap.clear();
        linkedNumbers.clear();
        contactNumbers.clear();
        presenceByContactId.clear();
        contactMoods.clear();
        contactLabels.clear();
        contactProfiles.clear();
        profilePicByContactId.clear();
        avatarUrls.clear();
        photoUris.clear();
        BatchOperation batch = new BatchOperation(VoopeeApplication.getAppContext(),
                VoopeeApplication.getAppContext().getContentResolver());

        for (ContactInfo info : contactsByNumber.values()) {
            String key = info.getTrimmedNumber();
            String contactId = info.getContactId();
            String appNumber = voopeeNumbers.get(key);
            boolean appUser = appNumber != null;
            info.setVoopee(appUser);
            info.setVoopeeNumber(appNumber);
            info.setPresence(appUser && presenceByNumber.get(key) != null ? presenceByNumber.get(key) : -1);
            info.setMoodMessage(moodsByNumber.get(key));
            info.setMoodPhoto(profilePicByNumber.get(key));

            if (contactId != null && !TextUtils.isEmpty(info.getPhotoId()) && !"null".equals(info.getPhotoId())) {
                photoUris.put(contactId, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        Long.parseLong(contactId)).toString());
            }
            if (info.getMoodPhoto() != null) {
                avatarUrls.put(StringUtils.hash(info.getNumber()), info.getMoodPhoto());
                if (contactId != null) {
                    profilePicByContactId.put(contactId, info.getMoodPhoto());
                    photoUris.put(contactId, info.getMoodPhoto());
                }
            }
            if (!appUser) {
                continue;
            }
            registeredNumbers.put(key, appNumber);
            registeredNumbers.put(StringUtils.hash(info.getNumber()), appNumber);
            if (!StringUtils.normalizeNumber(appNumber).equals(key)) {
                linkedNumberMap.put(key, appNumber);
                linkedNumbers.put(StringUtils.hash(info.getNumber()), appNumber);
            }
            if (contactId != null) {
                if (!voopeeContactsById.containsKey(contactId)) {
                    voopeeContactsById.put(contactId, info);
                    addProfileRow(info, appNumber, batch);
                }
                contactNumbers.put(contactId, key);
                contactLabels.put(contactId, "Voopee");
                contactProfiles.put(contactId, appNumber);
                Integer presence = presenceByNumber.get(key);
                Integer known = presenceByContactId.get(contactId);
                if (presence != null && (known == null || presence > known)) {
                    presenceByContactId.put(contactId, presence);
                }
                if (info.getMoodMessage() != null) {
                    contactMoods.put(contactId, info.getMoodMessage());
                }
            }
        }
        batch.execute();

        newSignUpNumbers.clear();
        newSignUpIds.clear();
        for (Map.Entry<String, String> signUp : newSignUps.entrySet()) {
            ContactInfo info = contactsById.get(signUp.getValue());
            if (info != null && contactNumbers.get(signUp.getValue()) != null) {
                newSignUpNumbers.put(signUp.getValue(), contactNumbers.get(signUp.getValue()));
                if (!newSignUpIds.contains(signUp.getValue())) {
                    newSignUpIds.add(signUp.getValue());
                }
            }
        }
    }

    /**
     * The app's profile row on an app user's raw contact in the phone's contacts, added once: the
     * phone's contacts open the user's profile in the app from it.
     */
    private void addProfileRow(ContactInfo info, String appNumber, BatchOperation batch) {
        Cursor cursor = null;
        try {
            cursor = VoopeeApplication.getAppContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data._ID},
                    ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{info.getRawContactId(), PROFILE_MIMETYPE}, null);
            if (cursor != null && cursor.getCount() == 0) {
                ContactOperations.forExistingRawContact(VoopeeApplication.getAppContext(),
                        Long.parseLong(info.getRawContactId()), batch)
                        .withProfile(Long.parseLong(StringUtils.cleanNumber(appNumber)));
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "adding the profile row failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // presence, as the presence service tells it (NCEJSONPresenceAndMoodParser)

    /**
     * Records what the presence service told about a number. appUser: TRUE the number belongs to
     * an app user, FALSE it does not (any more), null unchanged. newSignUp: the owner just signed
     * up. appNumber, presence, mood and photo are kept only for app users; null leaves them as
     * they are.
     */
    public final synchronized void updatePresence(String number, Boolean appUser, boolean newSignUp,
                                                  String appNumber, Integer presence, String mood, String photo) {
        String key = StringUtils.normalizeNumber(number);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SQLiteDatabase db = NCEDatabase.getWritableDb();
        if (Boolean.FALSE.equals(appUser)) {
            db.delete("presence", "msisdn = ?", new String[]{key});
            voopeeNumbers.remove(key);
            voopeeStatus.remove(key);
            presenceByNumber.remove(key);
            moodsByNumber.remove(key);
            return;
        }
        boolean known = voopeeNumbers.get(key) != null;
        if (!known && !Boolean.TRUE.equals(appUser)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("msisdn", key);
        if (appNumber != null || !known) {
            String value = !TextUtils.isEmpty(appNumber) ? appNumber
                    : Constants.withPlusPrefix(StringUtils.cleanNumber(number));
            values.put("voopee_number", value);
            voopeeNumbers.put(key, value);
        }
        if (presence != null || !known) {
            int value = presence != null ? presence : 0;
            values.put("status", value);
            presenceByNumber.put(key, value);
        }
        if (mood != null) {
            values.put("mood_message", mood);
            values.put("mood_date", System.currentTimeMillis());
            if (mood.length() > 0) {
                moodsByNumber.put(key, mood);
            } else {
                moodsByNumber.remove(key);
            }
        }
        ContactInfo info = contactsByNumber.get(key);
        if (info != null) {
            values.put("contact_id", info.getContactId());
            values.put("phone_id", info.getPhoneId());
        }
        voopeeStatus.put(key, 1);
        if (db.update("presence", values, "msisdn = ?", new String[]{key}) == 0) {
            db.insert("presence", null, values);
        }
        if (photo != null) {
            db.delete("profile_pic", "number = ?", new String[]{key});
            if (photo.length() > 0) {
                ProfilePic.saveProfilePic(key, info != null ? info.getContactId() : null, photo);
                profilePicByNumber.put(key, photo);
            } else {
                profilePicByNumber.remove(key);
            }
        }
        if (newSignUp && info != null && info.getContactId() != null) {
            String hash = StringUtils.hash(info.getNumber());
            if (!newSignUps.containsKey(hash)) {
                newSignUps.put(hash, info.getContactId());
                ContentValues row = new ContentValues();
                row.put("number", hash);
                row.put("contact_id", info.getContactId());
                row.put("date", System.currentTimeMillis());
                db.insert("new_sign_up", null, row);
            }
        }
    }

    /**
     * Applies the recorded presence to the phone book's numbers and refreshes the screens; the
     * new sign-ups are counted on the sign-up notification.
     */
    public final void presenceUpdated() {
        int signUps;
        synchronized (this) {
            applyAppUsers();
            contactList = getAllNumbersList();
            signUps = newSignUpNumbers.size();
        }
        if (signUps > 0) {
            PeopleManager.updateSignUpNotification(signUps, false);
        }
        ContactsContentObserver.dispatchUpdate();
    }

    /** Every app user shows offline, until the presence service tells otherwise. */
    public final void resetAllPresenceToOffline() {
        updatingToOffline = true;
        try {
            for (String number : new ArrayList<String>(presenceByNumber.keySet())) {
                presenceByNumber.put(number, 0);
            }
            ContentValues values = new ContentValues();
            values.put("status", 0);
            NCEDatabase.getWritableDb().update("presence", values, null, null);
            synchronized (this) {
                applyAppUsers();
            }
        } finally {
            updatingToOffline = false;
        }
        ContactsContentObserver.dispatchUpdate();
    }

    // ------------------------------------------------------------------------------------------
    // lists: each row is name \0 contact id \0 photo \0 raw contact id \0 number \0 number type
    // \0 number label \0 account type \0 phone id

    private String row(ContactInfo info) {
        String contactId = info.getContactId();
        String photo = contactId != null && photoUris.get(contactId) != null ? photoUris.get(contactId) : "null";
        CharSequence name = info.getDisplayName();
        return (TextUtils.isEmpty(name) || "null".contentEquals(name) ? info.getNumber() : name)
                + "\0" + (contactId == null ? "-1" : contactId)
                + "\0" + photo
                + "\0" + (info.getRawContactId() == null ? "-1" : info.getRawContactId())
                + "\0" + info.getNumber()
                + "\0" + info.getNumberType()
                + "\0" + info.getNumberLabel()
                + "\0" + info.getAcctType()
                + "\0" + (info.getPhoneId() == null ? "-1" : info.getPhoneId());
    }

    private List<String> rows(Collection<ContactInfo> infos) {
        List<ContactInfo> sorted = new ArrayList<ContactInfo>(infos);
        Collections.sort(sorted, new Comparator<ContactInfo>() {
            @Override
            public int compare(ContactInfo a, ContactInfo b) {
                String nameA = a.getDisplayName() == null ? "" : a.getDisplayName().toString();
                String nameB = b.getDisplayName() == null ? "" : b.getDisplayName().toString();
                int byName = nameA.compareToIgnoreCase(nameB);
                return byName != 0 ? byName : String.valueOf(a.getNumber()).compareTo(String.valueOf(b.getNumber()));
            }
        });
        List<String> result = Collections.synchronizedList(new ArrayList<String>(sorted.size()));
        for (ContactInfo info : sorted) {
            result.add(row(info));
        }
        return result;
    }

    private List<ContactInfo> appUserNumbersOf(Collection<ContactInfo> infos) {
        List<ContactInfo> result = new ArrayList<ContactInfo>();
        for (ContactInfo info : infos) {
            if (info.isVoopee()) {
                result.add(info);
            }
        }
        return result;
    }

    /** One row a contact: the contacts page's list. */
    public final List<String> getAllNumbersList() {
        return rows(contactsById.values());
    }

    /** One row an app user's contact: the contacts page's list of app users. */
    public final List<String> getVoopeeOnlyList() {
        List<ContactInfo> result = new ArrayList<ContactInfo>();
        for (ContactInfo info : voopeeContactsById.values()) {
            result.add(info);
        }
        return rows(result);
    }

    /** One row a number of every contact: what searches and the new message screen go through. */
    public final List<String> getFavoritesList() {
        return rows(contactsByNumber.values());
    }

    /** One row a number of app users: what searches among app users go through. */
    public final List<String> getAllVoopeeList() {
        return rows(appUserNumbersOf(contactsByNumber.values()));
    }

    /** One row for each of the given numbers that the phone book knows. */
    public final List<String> getGroupMemberList(ArrayList<String> members) {
        List<ContactInfo> result = new ArrayList<ContactInfo>();
        if (members != null) {
            for (String member : members) {
                ContactInfo info = contactsByNumber.get(member);
                if (info != null && !result.contains(info)) {
                    result.add(info);
                }
            }
        }
        return rows(result);
    }

    public final List<String> getGroupContacts(ArrayList<String> members) {
        return getGroupMemberList(members);
    }

    /** One row a number of every contact. */
    public final List<String> getContacts() {
        return getFavoritesList();
    }

    /** One row a number of app users. */
    public final List<String> getNumberContacts() {
        return getAllVoopeeList();
    }

    /** One row a contact. */
    public final List<String> getListContacts() {
        return getAllNumbersList();
    }

    /** One row an app user's contact. */
    public final List<String> getAllListContacts() {
        return getVoopeeOnlyList();
    }

    /** One row a number of every contact, for matching dialled digits. */
    public final List<String> getCachedContacts() {
        return getFavoritesList();
    }

    /** Contacts that newly signed up: contact id, by StringUtils.hash of the number. */
    public final Map<String, String> getNewSignUps() {
        return newSignUps;
    }

    /** Contacts that newly signed up: the app user's number, by contact id. */
    public final Map<String, String> getNewSignUpNumbers() {
        return newSignUpNumbers;
    }

    // ------------------------------------------------------------------------------------------
    // names

    private static CharSequence withEmoticons(CharSequence text, int size) {
        if (TextUtils.isEmpty(text) || EmoticonParser.getInstance() == null) {
            return text == null ? "" : text;
        }
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        for (Emoticon emoticon : Emoticon.values()) {
            EmoticonParser.getInstance().replaceEmoticons(spannable, emoticon, size);
        }
        return spannable;
    }

    /** The name with the emoticons typed in it shown as their images. */
    public static CharSequence formatName(String name) {
        return withEmoticons(StringUtils.toDisplayText(name), 20);
    }

    /** A name with its emoticons; its spaces kept, so that a name joined after it stands apart. */
    public static CharSequence formatDisplayName(String name) {
        return withEmoticons(name == null ? "" : name.replaceAll("\\s+", " "), 20);
    }

    public static CharSequence formatContactName(String name) {
        return formatName(name);
    }

    public static CharSequence formatDisplayText(String text) {
        return formatName(text);
    }

    public static CharSequence toDisplayText(String text) {
        return formatName(text);
    }

    public static CharSequence parseName(String name) {
        return formatName(name);
    }

    public static CharSequence parseEmoticons(String text) {
        return withEmoticons(text, 20);
    }

    /** The name with its emoticons drawn at the given text size (pixels). */
    public final CharSequence formatName(String name, float textSize) {
        return withEmoticons(StringUtils.toDisplayText(name), Math.round(textSize));
    }

    public final CharSequence formatText(String text, float textSize) {
        return formatName(text, textSize);
    }

    public final CharSequence parseNameWithSize(String name, float textSize) {
        return formatName(name, textSize);
    }

    /** The contact's name of the number, or the number itself. */
    public static String getDisplayName(String number) {
        ContactInfo info = getInstance().contactsByNumber.get(number);
        if (info != null && !TextUtils.isEmpty(info.getDisplayName())) {
            return info.getDisplayName().toString();
        }
        return number;
    }

    /** The first key that maps to the value, or null. */
    public static <K, V> K getKeyByValue(Map<K, V> map, V value) {
        if (map == null) {
            return null;
        }
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (entry.getValue() == null ? value == null : entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // icons

    private ContactInfo find(String contactId, String number) {
        if (!TextUtils.isEmpty(number) && contactsByNumber.get(number) != null) {
            return contactsByNumber.get(number);
        }
        return contactId != null ? contactsById.get(contactId) : null;
    }

    private boolean isAppUser(String contactId, String number) {
        if (!TextUtils.isEmpty(number)) {
            return voopeeStatus.get(number) != null;
        }
        return contactId != null && voopeeContactsById.get(contactId) != null;
    }

    private boolean isOnline(String contactId, String number) {
        Integer presence = !TextUtils.isEmpty(number) ? presenceByNumber.get(number)
                : (contactId != null ? presenceByContactId.get(contactId) : null);
        return presence != null && presence == 1;
    }

    /** The star of a favourite contact; hidden for the others. */
    public final void setFavoriteIcon(ImageView view, String contactId, String number) {
        if (view == null) {
            return;
        }
        String id = contactId;
        if (id == null) {
            ContactInfo info = find(null, number);
            id = info != null ? info.getContactId() : null;
        }
        if (id != null && favorites.containsKey(id)) {
            view.setImageResource(2131232320);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /** The frame around an app user's photo: orange while online, green otherwise. */
    public final void setStatusFrame(ImageView view, String contactId, String number) {
        if (view == null) {
            return;
        }
        if (isAppUser(contactId, number)) {
            view.setVisibility(View.VISIBLE);
            view.setBackgroundResource(isOnline(contactId, number) ? R.drawable.frame_orange : R.drawable.frame_green);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /** The app's badge on an app user's number, showing whether the user is online. */
    public final void showAppBadge(ImageView view, String contactId, String number) {
        if (view == null) {
            return;
        }
        if (isAppUser(contactId, number)) {
            view.setImageResource(isOnline(contactId, number) ? R.drawable.voopee_available_small : R.drawable.voopee_offline_small);
        } else {
            view.setImageResource(0);
        }
    }

    /** The presence dot of a user: blue while online, red otherwise. */
    public final void setPresence(ImageView view, String contactId, String number, boolean visible, boolean asBackground) {
        if (view == null) {
            return;
        }
        int dot = isOnline(contactId, number) ? R.drawable.circle_blue : R.drawable.circle_red;
        if (asBackground) {
            view.setBackgroundResource(dot);
        } else {
            view.setImageResource(dot);
        }
        if (visible) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public final void updatePresence(ImageView view, String contactId, String number, boolean visible, boolean asBackground) {
        setPresence(view, contactId, number, visible, asBackground);
    }

    public final void loadAvatar(ImageView view, String contactId, String number, boolean visible, boolean asBackground) {
        setPresence(view, contactId, number, visible, asBackground);
    }

    private static ImageView imageOf(View view) {
        if (view instanceof ImageView) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView image = imageOf(group.getChildAt(i));
                if (image != null) {
                    return image;
                }
            }
        }
        return null;
    }

    /** Shows the photo of the number's contact in the view (or the first image inside it). */
    public final void loadAvatar(View view, String number) {
        loadPhoto(imageOf(view), null, number);
    }

    public final void loadContactImage(View view, String number) {
        loadAvatar(view, number);
    }

    /** The photo the number's owner published, else the phone book's photo of the contact. */
    public final void loadPhoto(ImageView view, String contactId, String number) {
        if (view == null) {
            return;
        }
        String published = !TextUtils.isEmpty(number) ? profilePicByNumber.get(number) : null;
        if (published != null && VoopeeApplication.avatarFetcher != null) {
            VoopeeApplication.avatarFetcher.loadImage(published, view, true);
            return;
        }
        ContactInfo info = find(contactId, number);
        if (info != null && info.getContactId() != null) {
            ContactPhotoLoader.obtain().loadPhoto(view, info.getContactId());
        }
    }

    // ------------------------------------------------------------------------------------------
    // copy into the app's database

    /**
     * Copies the loaded contacts into the app's contacts table, and the presence and photos of
     * their numbers into the presence and profile picture tables (run by NCETimers while the app
     * is off screen).
     */
    public class UpdateContactCache implements Runnable {

        @Override
        public void run() {
            SQLiteDatabase db = NCEDatabase.getWritableDb();
            List<ContactInfo> presenceEntries = new ArrayList<ContactInfo>();
            List<ContactInfo> pictureEntries = new ArrayList<ContactInfo>();
            db.beginTransaction();
            try {
                db.delete("nce_contacts", null, null);
                for (Map.Entry<String, String> pair : hmTempPairNumbersByContactId.entrySet()) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    String contactId = pair.getKey();
                    for (String trimmedNumber : pair.getValue().split(";")) {
                        ContactInfo info = contactsByNumber.get(trimmedNumber);
                        if (info == null) {
                            continue;
                        }
                        ContentValues values = new ContentValues();
                        values.put("contact_id", contactId);
                        values.put("raw_contact_id", info.getRawContactId());
                        values.put("display_name", info.getDisplayName() == null ? null : info.getDisplayName().toString());
                        values.put("trimmed_number", trimmedNumber);
                        values.put("number", info.getNumber());
                        values.put("number_type", info.getNumberType());
                        values.put("number_label", info.getNumberLabel());
                        values.put("photo_id", info.getPhotoId());
                        values.put("account_type", info.getAcctType());
                        values.put("phone_id", info.getPhoneId());
                        values.put("is_voopee", info.isVoopee() ? 1 : 0);
                        db.insert("nce_contacts", null, values);
                        Presence.addPresenceEntry(contactId, trimmedNumber, presenceEntries);
                        ProfilePic.addProfilePicEntry(contactId, trimmedNumber, pictureEntries);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            Presence.replacePresenceList(presenceEntries, db);
            ProfilePic.replaceProfilePicList(pictureEntries, db);
            syncNeeded = false;
        }
    }
}
