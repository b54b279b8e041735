/*
 * Keeps one lazily created instance, made by init or by the first getInstance, whose public fields
 * are bounded LruCaches plus unbounded maps and lists; a second set of static collections is
 * reached through static getters without the instance. Each collection getter returns the live
 * collection, so callers read and change it in place and see each other's writes. The static
 * collections mix plain HashMaps, synchronized wrappers and ConcurrentHashMaps, and only the last
 * two take writes from several threads at once. selectedNumbers, groupSelections, bubbleViews and
 * threadMap can be replaced whole, and a caller holding the old reference keeps using the old map.
 */
package ph.privivex.nce.messages;

import android.support.v4.util.LruCache;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide caches of the messaging screens: formatted numbers, names, snippets and captions
 * (bounded LRU caches), the paths of prepared media, and the recipient selection of the compose
 * screen. Built once by {@link #init()}.
 */
public class MessagesCache {

    private static final String TAG = MessagesCache.class.getSimpleName();

    /**
     * Created under the class lock by the synchronized init and getInstance, so concurrent first
     * calls still make a single instance.
     */
    private static MessagesCache instance;

    // Bounded caches of display values, keyed by address, message key or text.
    public LruCache<String, String> formattedNumbers = new LruCache<>(200);
    /**
     * Looked up first by getContactName; each entry counts as size 1, so the 201st distinct put
     * evicts the least recently used name.
     */
    public LruCache<String, String> contactNames = new LruCache<>(200);
    /**
     * Second lookup of getContactName after contactNames, keeping the 30 most recently used names.
     */
    public LruCache<String, String> contactNameCache = new LruCache<>(30);
    public LruCache<String, String> recipientsCache = new LruCache<>(100);
    public LruCache<String, CharSequence> snippets = new LruCache<>(200);
    public LruCache<String, CharSequence> captionCache = new LruCache<>(200);
    public LruCache<String, CharSequence> emoticonCache = new LruCache<>(200);
    public LruCache<String, CharSequence> groupNameCache = new LruCache<>(100);
    public LruCache<String, Object> threadCache = new LruCache<>(200);
    public LruCache<String, Object> threadsCache = new LruCache<>(200);
    public LruCache<String, Object> cache = new LruCache<>(100);
    public LruCache<String, Object> contactCache = new LruCache<>(100);
    public LruCache<String, Object> contactsCache = new LruCache<>(100);
    public LruCache<String, Object> conversationCache = new LruCache<>(100);
    public LruCache<String, Object> conversationsCache = new LruCache<>(100);
    public LruCache<String, Object> messageCache = new LruCache<>(100);
    public LruCache<String, Object> messagesCache = new LruCache<>(100);
    public LruCache<String, Object> participantCache = new LruCache<>(100);
    public LruCache<String, Object> attachmentCache = new LruCache<>(100);
    public LruCache<String, Object> imageCache = new LruCache<>(50);
    public LruCache<String, Object> previewCache = new LruCache<>(50);
    public LruCache<String, Object> photosCache = new LruCache<>(50);

    // Media paths: original path -> prepared (compressed, copied or thumbnail) path.
    public HashMap<String, String> mediaPaths = new HashMap<>();
    /**
     * Unlike the LruCaches these HashMaps have no bound or eviction, so entries stay until
     * removed, and they are not synchronized.
     */
    public HashMap<String, String> compressedPaths = new HashMap<>();
    public HashMap<String, String> compressedVideoPaths = new HashMap<>();
    public HashMap<String, String> imagePathMap = new HashMap<>();
    public HashMap<String, String> stickerPaths = new HashMap<>();
    public HashMap<String, String> stickerPathCache = new HashMap<>();
    public HashMap<String, String> stickerThumbnails = new HashMap<>();

    // Recipient selection of the compose screen, keyed by contact id.
    public Map<String, Object> groupCache = new HashMap<>();
    public Map<String, Object> mediaCache = new HashMap<>();
    public ArrayList<String> contactIds = new ArrayList<>();
    public ArrayList<String> contactEntries = new ArrayList<>();
    public ArrayList<String> compoundContactIds = new ArrayList<>();
    /**
     * Returned by both getNumberCountByContactId and getNumberCountByContactIdMap, which hand out
     * this same object.
     */
    public ConcurrentHashMap<String, Integer> numberCountByContactId = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, Integer> uncheckedCountByContactId = new ConcurrentHashMap<>();
    /**
     * Another name for the same map object, so a put through either shows in both; field
     * initializers run in order, so uncheckedCountByContactId is already set here.
     */
    public ConcurrentHashMap<String, Integer> uncheckedCountMap = uncheckedCountByContactId;
    public ConcurrentHashMap<String, String> numberByContactId = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, String> voopeeNumberByContactId = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, String> currentNumberMap = numberByContactId;
    public ConcurrentHashMap<String, String> multipleNumberMap = new ConcurrentHashMap<>();

    /**
     * Static, so all callers share one selection whatever instance exists.
     */
    private static Map<String, String> selectedNumbers = new HashMap<>();
    private static Map<String, Object> groupSelections = new HashMap<>();
    /**
     * The only non-final static map here that is a ConcurrentHashMap; its non-final neighbours are
     * plain HashMaps.
     */
    private static Map<String, Object> recipientMap = new ConcurrentHashMap<>();
    private static HashMap<String, View> bubbleViews = new HashMap<>();
    private static HashMap<Object, Object> threadMap = new HashMap<>();
    /**
     * The synchronized wrapper makes single calls atomic, but iterating it still needs a
     * synchronized block on the list itself.
     */
    private static final List<String> threadAddresses = Collections.synchronizedList(new ArrayList<String>());
    private static final ArrayList<String[]> threadList = new ArrayList<>();
    private static final List<Object> cachedMessages = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, String> downloadingIds = new ConcurrentHashMap<>();
    private static final List<String> pendingDownloads = Collections.synchronizedList(new ArrayList<String>());
    private static final Map<String, String> activeAddresses = new ConcurrentHashMap<>();
    private static final Set<String> activeGroups = Collections.synchronizedSet(new HashSet<String>());

    private MessagesCache() {
    }

    public static synchronized void init() {
        // A repeated init keeps the existing instance and its cached entries.
        if (instance == null) {
            instance = new MessagesCache();
        }
    }

    public static synchronized MessagesCache getInstance() {
        if (instance == null) {
            // Re-entering init is allowed because both methods hold the same class lock.
            init();
        }
        return instance;
    }

    /** The cached name shown for an address, or the address itself when none is cached. */
    public static String getContactName(String address) {
        if (address == null) {
            return "";
        }
        String name = getInstance().contactNames.get(address);
        if (name == null) {
            name = getInstance().contactNameCache.get(address);
        }
        // With no cached name the address itself comes back, so a caller cannot tell an uncached
        // address from a name equal to it.
        return name != null ? name : address;
    }

    public Map<String, Object> getMediaCache() {
        return mediaCache;
    }

    public ConcurrentHashMap<String, Integer> getNumberCountByContactId() {
        return numberCountByContactId;
    }

    public ConcurrentHashMap<String, Integer> getNumberCountByContactIdMap() {
        return numberCountByContactId;
    }

    public static Map<String, String> getSelectedNumbers() {
        // a compose screen that closes releases the map (setSelectedNumbers(null)); the next one
        // starts with an empty one, as resetGroupSelections gives the group selections
        if (selectedNumbers == null) {
            selectedNumbers = new HashMap<>();
        }
        return selectedNumbers;
    }

    /**
     * Stores the caller's map itself, so later changes by that caller show up through
     * getSelectedNumbers.
     */
    public static void setSelectedNumbers(Map<String, String> numbers) {
        selectedNumbers = numbers;
    }

    public static Map<String, Object> getGroupSelections() {
        return groupSelections;
    }

    public static void resetGroupSelections() {
        // Replaces the map rather than clearing it, so anyone still holding the old map keeps its
        // entries.
        groupSelections = new HashMap<>();
    }

    public static Map<String, Object> getRecipientMap() {
        return recipientMap;
    }

    public static HashMap<String, View> getBubbleViews() {
        return bubbleViews;
    }

    /**
     * Unlike getSelectedNumbers, getBubbleViews does not rebuild a map, so passing null here makes
     * it return null.
     */
    public static void setBubbleViews(HashMap<String, View> views) {
        bubbleViews = views;
    }

    public static HashMap<Object, Object> getThreadMap() {
        return threadMap;
    }

    public static void setThreadMap(HashMap<Object, Object> map) {
        threadMap = map;
    }

    public static List<String> getThreadAddresses() {
        // Final fields like this one cannot be swapped, so every caller shares one list for as
        // long as the class is loaded.
        return threadAddresses;
    }

    public static ArrayList<String[]> getThreadList() {
        return threadList;
    }

    public static List<Object> getCachedMessages() {
        return cachedMessages;
    }

    /** Message id -> download url of the media downloads running now. */
    public static Map<String, String> getDownloadingIds() {
        return downloadingIds;
    }

    public static List<String> getPendingDownloads() {
        return pendingDownloads;
    }

    /** Normalized numbers of the one-to-one conversations that may be replied to now. */
    public static Map<String, String> getActiveAddresses() {
        return activeAddresses;
    }

    public static Set<String> getActiveGroups() {
        return activeGroups;
    }
}
