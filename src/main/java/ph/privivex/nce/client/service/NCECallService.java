/*
 * Call actions an implementation provides: placing a call, opening the call screen, NAT traversal
 * or STUN requests, and extending call setup.
 */
package ph.privivex.nce.client.service;

public interface NCECallService {

    void makeCall(String number, CharSequence contactName);

    void launchCallScreen(String number, CharSequence contactName);

    void requestNatTraversal(String number);

    void requestStun(String number);

    void extendCallSetupTimer(long extension, String contactNumber);
}
