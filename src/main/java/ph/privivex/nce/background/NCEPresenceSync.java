/*
 * Handles presence, settings, publish and subscribe requests as intent actions on a background job
 * thread. Presence payloads arrive as XML or JSON strings. Each is identified by substring checks
 * and sent either to the XML handler or to the JSON parser, with two flags chosen by the keys it
 * contains. While contacts are not loaded or a call screen is active, payloads go into two
 * parallel static lists instead. The pending action parses a payload at once, with no queueing. A
 * subscribe request sets the next subscribe time and the service-active flag, then schedules the
 * subscribe.
 */
package ph.privivex.nce.background;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ph.privivex.commons.util.text.NullChecker;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEPresenceHandler;
import ph.privivex.nce.webservice.NCEJSONPresenceAndMoodParser;
import ph.privivex.nce.webservice.NCEJSONSettingsParser;

public class NCEPresenceSync extends JobIntentService {
    /**
     * Last subscribe-body payload seen; an identical subscribe body arriving next is skipped.
     */
    public static String lastPresence = "";
    /** The contacts the last subscribe was for; emptied when the contacts change. */
    public static String lastSyncKey = "";
    private static final String TAG = NCEPresenceSync.class.getSimpleName();
    /**
     * pendingPresences and pendingSubscribeFlags are parallel lists: flag i belongs to payload i,
     * and the two adds below are always made as a pair so the indexes stay aligned.
     */
    public static List<String> pendingPresences = Collections.synchronizedList(new ArrayList<String>());
    public static List<Boolean> pendingSubscribeFlags = Collections.synchronizedList(new ArrayList<Boolean>());
    private HalfPriceService halfPriceService;

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            String action = NullChecker.valueOrDefault(intent.getAction(), "");
            // The service is looked up again for each job; it becomes null when SipManager or its
            // service is missing, and then the publish and subscribe actions do nothing.
            if (!(SipManager.getInstance() == null || SipManager.getInstance().getHalfPriceService() == null)) {
                this.halfPriceService = SipManager.getInstance().getHalfPriceService();
            } else {
                this.halfPriceService = null;
            }
            // A missing action becomes the empty string and the job does nothing.
            if (!"".equals(action)) {
                if ("ph.privivex.nce.ACTION_PRESENCE".equals(action)) {
                    if (bundle != null) {
                        String presence = bundle.getString("presence");
                        boolean isSubscribeBody = bundle.getBoolean("isSubscribeBody");
                        // Only subscribe bodies are checked against lastPresence; other payloads
                        // are always handled.
                        if (isSubscribeBody) {
                            if (!lastPresence.equals(presence)) {
                                // Parsing waits until contacts are loaded and no call screen is
                                // active; the contains check keeps a single copy of identical
                                // queued payloads.
                                if (!ContactManager.isContactsLoaded() || CallScreenActivity.isActive) {
                                    if (!pendingPresences.contains(presence)) {
                                        pendingPresences.add(presence);
                                        pendingSubscribeFlags.add(Boolean.valueOf(isSubscribeBody));
                                    }
                                } else {
                                    try {
                                        // Order matters: an XML declaration or an addmood tag goes
                                        // to the XML handler first. JSON checks then match with
                                        // space characters removed, so "s" : "1" becomes "s":"1"
                                        // and hits the short-key status branch. The first two
                                        // parseJson flags follow the keys: status gives (true,
                                        // true), s gives (true, false), msg or photo gives (false,
                                        // true), and m or p gives (false, false). A payload
                                        // matching none of these is dropped.
                                        if (presence.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") || presence.contains("<addmood>")) {
                                            Xml.parse(presence, NCEPresenceHandler.getInstance());
                                        } else if (presence.replace(" ", "").contains("\"status\":\"active\"") || presence.replace(" ", "").contains("\"status\":\"terminated\"") || presence.replace(" ", "").contains("\"status\":\"new\"")) {
                                            // getBytes uses the platform default charset, which is
                                            // UTF-8 on Android.
                                            NCEJSONPresenceAndMoodParser.parseJson(new ByteArrayInputStream(presence.getBytes()), true, isSubscribeBody, true);
                                        } else if (presence.replace(" ", "").contains("\"s\":\"1\"") || presence.replace(" ", "").contains("\"s\":\"0\"") || presence.replace(" ", "").contains("\"s\":\"2\"")) {
                                            NCEJSONPresenceAndMoodParser.parseJson(new ByteArrayInputStream(presence.getBytes()), true, isSubscribeBody, false);
                                        } else if (presence.replace(" ", "").contains("\"msg\":") || presence.replace(" ", "").contains("\"photo\":")) {
                                            NCEJSONPresenceAndMoodParser.parseJson(new ByteArrayInputStream(presence.getBytes()), false, isSubscribeBody, true);
                                        } else if (presence.replace(" ", "").contains("\"m\":") || presence.replace(" ", "").contains("\"p\":")) {
                                            NCEJSONPresenceAndMoodParser.parseJson(new ByteArrayInputStream(presence.getBytes()), false, isSubscribeBody, false);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Recorded even when the payload was queued or matched no format, so
                            // the same payload arriving next is ignored in every case.
                            lastPresence = presence;
                        } else if (!ContactManager.isContactsLoaded() || CallScreenActivity.isActive) {
                            if (!pendingPresences.contains(presence)) {
                                pendingPresences.add(presence);
                                pendingSubscribeFlags.add(Boolean.valueOf(isSubscribeBody));
                            }
                        } else {
                            try {
                                if (presence.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") || presence.contains("<addmood>")) {
                                    Xml.parse(presence, NCEPresenceHandler.getInstance());
                                } else if (presence.replace(" ", "").contains("\"status\":\"active\"") || presence.replace(" ", "").contains("\"status\":\"terminated\"") || presence.replace(" ", "").contains("\"status\":\"new\"")) {
                                    NCEJSONPresenceAndMoodParser.parseJson(new ByteArrayInputStream(presence.getBytes()), true, isSubscribeBody, true);
                                } else if (presence.replace(" ", "").contains("\"s\":\"1\"") || presence.replace(" ", "").contains("\"s\":\"0\"") || presence.replace(" ", "").contains("\"s\":\"2\"")) {
                                    NCEJSONPresenceAndMoodParser.parseJson(new ByteArrayInputStream(presence.getBytes()), true, isSubscribeBody, false);
                                } else if (presence.replace(" ", "").contains("\"msg\":") || presence.replace(" ", "").contains("\"photo\":")) {
                                    NCEJSONPresenceAndMoodParser.parseJson(new ByteArrayInputStream(presence.getBytes()), false, isSubscribeBody, true);
                                } else if (presence.replace(" ", "").contains("\"m\":") || presence.replace(" ", "").contains("\"p\":")) {
                                    NCEJSONPresenceAndMoodParser.parseJson(new ByteArrayInputStream(presence.getBytes()), false, isSubscribeBody, false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if ("ph.privivex.nce.ACTION_PENDING_PRESENCE".equals(action)) {
                    if (bundle != null) {
                        String presence = bundle.getString("presence");
                        boolean isSubscribeBody = bundle.getBoolean("isSubscribeBody");
                        // Both branches dispatch the same way; isSubscribeBody only changes the
                        // flag passed on to the JSON parser.
                        if (isSubscribeBody) {
                            try {
                                if (presence.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") || presence.contains("<addmood>")) {
                                    Xml.parse(presence, NCEPresenceHandler.getInstance());
                                } else if (presence.replace(" ", "").contains("\"status\":\"active\"") || presence.replace(" ", "").contains("\"status\":\"terminated\"") || presence.replace(" ", "").contains("\"status\":\"new\"")) {
                                    NCEJSONPresenceAndMoodParser.parseJson(new ByteArrayInputStream(presence.getBytes()), true, isSubscribeBody, true);
                                } else if (presence.replace(" ", "").contains("\"s\":\"1\"") || presence.replace(" ", "").contains("\"s\":\"0\"") || presence.replace(" ", "").contains("\"s\":\"2\"")) {
                                    NCEJSONPresenceAndMoodParser.parseJson(new ByteArrayInputStream(presence.getBytes()), true, isSubscribeBody, false);
                                } else if (presence.replace(" ", "").contains("\"msg\":") || presence.replace(" ", "").contains("\"photo\":")) {
                                    NCEJSONPresenceAndMoodParser.parseJson(new ByteArrayInputStream(presence.getBytes()), false, isSubscribeBody, true);
                                } else if (presence.replace(" ", "").contains("\"m\":") || presence.replace(" ", "").contains("\"p\":")) {
                                    NCEJSONPresenceAndMoodParser.parseJson(new ByteArrayInputStream(presence.getBytes()), false, isSubscribeBody, false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                if (presence.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") || presence.contains("<addmood>")) {
                                    Xml.parse(presence, NCEPresenceHandler.getInstance());
                                } else if (presence.replace(" ", "").contains("\"status\":\"active\"") || presence.replace(" ", "").contains("\"status\":\"terminated\"") || presence.replace(" ", "").contains("\"status\":\"new\"")) {
                                    NCEJSONPresenceAndMoodParser.parseJson(new ByteArrayInputStream(presence.getBytes()), true, isSubscribeBody, true);
                                } else if (presence.replace(" ", "").contains("\"s\":\"1\"") || presence.replace(" ", "").contains("\"s\":\"0\"") || presence.replace(" ", "").contains("\"s\":\"2\"")) {
                                    NCEJSONPresenceAndMoodParser.parseJson(new ByteArrayInputStream(presence.getBytes()), true, isSubscribeBody, false);
                                } else if (presence.replace(" ", "").contains("\"msg\":") || presence.replace(" ", "").contains("\"photo\":")) {
                                    NCEJSONPresenceAndMoodParser.parseJson(new ByteArrayInputStream(presence.getBytes()), false, isSubscribeBody, true);
                                } else if (presence.replace(" ", "").contains("\"m\":") || presence.replace(" ", "").contains("\"p\":")) {
                                    NCEJSONPresenceAndMoodParser.parseJson(new ByteArrayInputStream(presence.getBytes()), false, isSubscribeBody, false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if ("ph.privivex.nce.ACTION_SETTINGS".equals(action)) {
                    if (bundle != null) {
                        // The raw settings JSON string is passed straight to the settings parser.
                        NCEJSONSettingsParser.parseJsonSettings(bundle.getString("settings"));
                    }
                } else if ("ph.privivex.nce.ACTION_PUBLISH".equals(action)) {
                    try {
                        // Publishing is stopped only when the service is available; any exception
                        // is printed and the job continues.
                        if (this.halfPriceService != null) {
                            HalfPriceService.stopPublish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("ph.privivex.nce.ACTION_SUBSCRIBE".equals(action) && this.halfPriceService != null) {
                    // sendSubscribe defaults to false when the bundle or its extra is missing.
                    boolean sendSubscribe = bundle != null ? bundle.getBoolean("sendSubscribe", false) : false;
                    Common common = Common.getInstance();
                    // Next subscribe time is now plus the interval; at time T with an interval of
                    // 60000 ms it becomes T + 60000, and it is stored before scheduleSubscribe
                    // runs.
                    common.setNextSubscribeTime(System.currentTimeMillis() + common.getSubscribeInterval());
                    // The service-active flag takes the value of sendSubscribe.
                    HalfPriceService.setServiceActive(sendSubscribe);
                    this.halfPriceService.scheduleSubscribe();
                }
            }
        }
    }
}
