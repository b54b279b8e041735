package ph.privivex.nce.messages;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the screens that show recipients, so they can be found when recipient names change.
 */
public class RecipientCache {

    private static RecipientCache instance;

    public final List<Object> listeners = new CopyOnWriteArrayList<>();

    private RecipientCache() {
    }

    public static synchronized void init() {
        if (instance == null) {
            instance = new RecipientCache();
        }
    }

    public static synchronized RecipientCache getInstance() {
        if (instance == null) {
            init();
        }
        return instance;
    }
}
