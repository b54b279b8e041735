package ph.privivex.nce.sip;

/**
 * Servers, ports and switches the app reads. Every host is one setting that points at this
 * machine, and every value can be changed with a Java system property (set by tests or the start
 * before this class is first used):
 *
 *   nce.host                    host of every server (default 127.0.0.1)
 *   nce.sip.port                SIP registrar port, sipPort (default 5060)
 *   nce.sip.udpPort             SIP port of the border controller, udpPort (default nce.sip.port)
 *   nce.sip.transport           UDP, TCP, TLS or WS (default UDP)
 *   nce.signup.port             sign-up web service port (default 8000)
 *   nce.signup.ssl              https for the sign-up web service (default false)
 *   nce.signup.timeout          sign-up request timeout in ms (default 30000)
 *   nce.ws.port                 port of the other web services, GET_TRANSFER_LIMIT (default 8080)
 *   nce.presence.port           presence and synchronize web services, PRESENCE_WS_URL (default 8094)
 *   nce.moods.port              Moods REST service port, MOODS_HTTP_HOST (default 8090)
 *   nce.dfs.port                Moods file store port, DFS_URL (default 8091)
 *   nce.imagesearch.port        image search port (default 8092)
 *   nce.imagesearch.ssl         https for image search (default false)
 *   nce.account.port            profile photo and greetings web service port (default 8093)
 *   nce.logs.port               log upload port, LOG_UPLOAD_URL (default 3000)
 *   nce.oob.destination         number the sign-up and balance SMS go to (default 7547700)
 *   nce.bal.sender              sender of the balance SMS (default the OOB destination)
 *   nce.cookie                  COOKIE value sent to the web services (default nce)
 *   nce.presence.ws             presence through the web service instead of SIP (default false)
 *   nce.signup.ws, nce.msisdn.fromSim, nce.oob, nce.sbc, nce.oms, nce.localRelease,
 *   nce.messageLimit            the boolean switches below
 */
public class SettingsProvider {

    private static String string(String property, String defaultValue) {
        String value = System.getProperty(property);
        return value == null || value.trim().length() == 0 ? defaultValue : value.trim();
    }

    private static int integer(String property, int defaultValue) {
        try {
            return Integer.parseInt(string(property, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static boolean bool(String property, boolean defaultValue) {
        return Boolean.parseBoolean(string(property, String.valueOf(defaultValue)));
    }

    /** The one host every server is reached at. */
    public static final String HOST = string("nce.host", "127.0.0.1");

    // ---- SIP ----

    public static String sipDomain = HOST;
    /** The border controller; the SIP domain is it only when the client goes through one (nce.sbc). */
    public static final String SBC_IP = bool("nce.sbc", false) ? HOST : "";
    public static final String REPRO_IP = HOST;
    public static int sipPort = integer("nce.sip.port", 5060);
    public static int udpPort = integer("nce.sip.udpPort", sipPort);
    public static String transport = string("nce.sip.transport", "UDP");
    public static final long REGISTER_EXPIRES = 3600L;
    public static final int NOTIFY_EXPIRES = 3600;
    /** Characters of contact numbers per presence SUBSCRIBE page. */
    public static final int CONTACTS_PAGING_SIZE = 1000;
    public static final boolean WITH_SBC = bool("nce.sbc", false);
    public static final boolean OMS_ENABLED = bool("nce.oms", false);

    // ---- sign-up web service ----

    public static final boolean HTTP_SIGNUP_WS_ENABLED = bool("nce.signup.ws", true);
    public static final String HTTP_SIGNUP_WS_HOST = HOST;
    public static final int HTTP_SIGNUP_WS_PORT = integer("nce.signup.port", 8000);
    public static final boolean HTTP_SIGNUP_WS_SSL = bool("nce.signup.ssl", false);
    public static final int HTTP_SIGNUP_WS_TIMEOUT = integer("nce.signup.timeout", 30000);
    public static final boolean GET_MSISDN_FROM_SIM = bool("nce.msisdn.fromSim", false);
    public static final boolean WITH_OOB = bool("nce.oob", false);
    public static final String OOB_DEFAULT_DESTINATION_NUMBER = string("nce.oob.destination", "7547700");
    public static final String OOB_SIMVERIFY_PREFIX = "SIMVERIFY_";

    // ---- other web services ----

    public static final int WEBSERVICE_PORT = integer("nce.ws.port", 8080);
    public static final String WEBSERVICE_URL = "http://" + HOST + ":" + WEBSERVICE_PORT;
    public static final String GET_TRANSFER_LIMIT = WEBSERVICE_URL + "/GetTransferLimit";
    public static final String COOKIE_VALUE = string("nce.cookie", "nce");
    public static final int PRESENCE_WS_PORT = integer("nce.presence.port", 8094);
    public static final String PRESENCE_WS_URL = "http://" + HOST + ":" + PRESENCE_WS_PORT;
    public static final boolean PRESENCE_WEBSERVICE_ENABLED = bool("nce.presence.ws", false);
    public static final String SERVER_TIME_GMT = "GMT+8";

    // ---- Moods ----

    public static final int MOODS_HTTP_PORT = integer("nce.moods.port", 8090);
    public static final String MOODS_HTTP_HOST = "http://" + HOST + ":" + MOODS_HTTP_PORT + "/";
    public static final int DFS_PORT = integer("nce.dfs.port", 8091);
    /** Base of the Moods file store; replaced at run time by the master address the server gives. */
    public static String DFS_URL = "http://" + HOST + ":" + DFS_PORT;

    // ---- image search ----

    public static final String IMAGE_SEARCH_WS_HOST = HOST;
    public static final int IMAGE_SEARCH_WS_PORT = integer("nce.imagesearch.port", 8092);
    public static final boolean IMAGE_SEARCH_WS_SSL = bool("nce.imagesearch.ssl", false);

    // ---- profile photo and greetings web service ----

    public static final int ACCOUNT_WS_PORT = integer("nce.account.port", 8093);
    public static final String ACCOUNT_WS_URL = "http://" + HOST + ":" + ACCOUNT_WS_PORT;
    public static final String UPLOAD_PHOTO_URL = ACCOUNT_WS_URL + "/UploadPhoto";
    public static final String GREETINGS_URL = ACCOUNT_WS_URL + "/Greetings";

    // ---- debug ----

    public static final int LOGS_PORT = integer("nce.logs.port", 3000);
    /** Where the debug screen uploads the logs. */
    public static final String LOG_UPLOAD_URL = "http://" + HOST + ":" + LOGS_PORT + "/logs";

    // ---- messaging and local builds ----

    /** Local builds list the test card services and take balance SMS from BAL_SENDER. */
    public static final boolean LOCAL_RELEASE = bool("nce.localRelease", true);
    public static final String BAL_SENDER = string("nce.bal.sender", OOB_DEFAULT_DESTINATION_NUMBER);
    public static final boolean MESSAGE_LIMIT_ENABLED = bool("nce.messageLimit", true);
    /** Days of SMS history synchronised. */
    public static final int MESSAGE_LIMIT = 30;
}
