package ph.privivex.nce.client.service.impl;

/**
 * Holds the user's mood while it is being changed: the one shown (currentMood) and the one waiting
 * to be sent (pendingMood). Dialogs clear them when the change is given up.
 */
public class NCEMoodServiceImpl {

    private static NCEMoodServiceImpl instance;

    public String currentMood;
    public String pendingMood;

    private NCEMoodServiceImpl() {
    }

    public static void init() {
        // Only the first call builds the instance; later calls keep it.
        if (instance == null) {
            instance = new NCEMoodServiceImpl();
        }
    }

    public static NCEMoodServiceImpl getInstance() {
        // Null until init has run.
        return instance;
    }
}
