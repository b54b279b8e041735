package ph.privivex.nce;

/**
 * The callbacks that the Moods services have waiting for a reply: one for the authentication and
 * one for the content feed. The first message sync drops what they still have queued.
 */
public class CHMoodServicesEvent {
    private static CHMoodServicesEvent current;

    private Object authenticationCallback;
    private Object contentFeedCallback;

    public static CHMoodServicesEvent get() {
        return current;
    }

    public Object getAuthenticationCallback() {
        return authenticationCallback;
    }


    public Object getContentFeedCallback() {
        return contentFeedCallback;
    }

}
