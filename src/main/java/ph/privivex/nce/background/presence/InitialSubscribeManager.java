/*
 * Splits a contact list into compressed pages for presence SUBSCRIBE messages and hands them out
 * one per call. The constructor and setContacts sort the given list in place, so the caller's list
 * is reordered, then call setState(0), which rebuilds encodedPages and resets the page cursor.
 * Each nextMessage call returns the next page with its 1-based number, the page count and the
 * current presence tag. After the last page the state moves to 1.
 */
package ph.privivex.nce.background.presence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ph.privivex.nce.Compress64;
import ph.privivex.nce.Utils;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.utils.Common;

public class InitialSubscribeManager {
    private final double pageSize = SettingsProvider.CONTACTS_PAGING_SIZE;
    /**
     * Holds 0 after the pages are rebuilt and 1 once nextMessage has served the last page; no
     * other value is set in this class.
     */
    private int state = 0;
    private int pageCount = 0;
    private int currentPage = 0;
    private String pendingMessage = null;
    private ArrayList<String> contacts = null;
    private ArrayList<String> encodedPages = null;
    private String localIdentity = null;
    public SubscribeTransaction transaction = null;

    /**
     * Builds the paged SUBSCRIBE payloads for the given contacts.
     */
    public InitialSubscribeManager(String localIdentity, ArrayList<String> contacts) {
        this.localIdentity = Utils.normalizeIdentity(localIdentity);
        this.contacts = contacts;

        Collections.sort(this.contacts);
        setState(0);
    }

    public final void setState(int state) {
        // Only state 0 does any work; any other value is just recorded, so setState(1) keeps the
        // pages and the cursor as they are.
        switch (state) {
            case 0:
                this.pageCount = buildPages(contacts);
                this.currentPage = 0;
                break;
        }
        this.state = state;
    }

    /**
     * Each page starts with the normalized local identity, followed by contacts, each ending in
     * ';'. A page is flushed only once its length exceeds CONTACTS_PAGING_SIZE after an append, so
     * a page can run past the limit. With a limit of 10, identity "me" and contacts "al" and
     * "bob", the text "me;al;bob;" is exactly 10 characters, so it is never flushed inside the
     * loop and becomes the single page at the end. An empty list gives one page holding only
     * "me;".
     */
    private int buildPages(ArrayList<String> contacts) {
        int size = contacts.size();
        if (encodedPages != null) {
            encodedPages.clear();
        } else {
            encodedPages = new ArrayList<String>();
        }

        String current = null;
        StringBuilder sb = new StringBuilder();
        try {
            if (size == 0) {
                sb.append(localIdentity);
                sb.append(';');
                encodedPages.add(Compress64.compress(sb.toString()));
            } else {

                for (int i = 0; i < size; i++) {
                    current = sb.toString();

                    if (current.length() == 0) {
                        sb.append(localIdentity);
                        sb.append(';');
                    }
                    sb.append(contacts.get(i));
                    sb.append(';');


                    current = sb.toString();
                    if (current.length() > SettingsProvider.CONTACTS_PAGING_SIZE) {
                        encodedPages.add(Compress64.compress(current));
                        sb.setLength(0);
                    }
                }

                current = sb.toString();

                if (current.length() > 0) {
                    encodedPages.add(Compress64.compress(current));
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        sb.setLength(0);
        return encodedPages.size();
    }


    /** The contacts to subscribe to, sorted. */
    public final List<String> getSubscribeList() {
        return contacts;
    }

    public final void setContacts(ArrayList<String> contacts) {
        this.contacts = contacts;

        Collections.sort(contacts);

        setState(0);
    }

    public final SubscribeMessage nextMessage() {

        String encodedContacts = "";

        // With no pages, or once the cursor is past the last page, the payload stays the empty
        // string.
        if (encodedPages.size() > 0 && currentPage < encodedPages.size()) {
            encodedContacts = encodedPages.get(currentPage);
        }
        // The cursor is advanced before the message is built, so page numbers run from 1 to
        // pageCount.
        currentPage++;
        String EMD5textActivity;
        Common.getInstance().updatePresenceTag(Common.getInstance().getPresenceTag());
        EMD5textActivity = Common.getInstance().getPresenceTag();

        SubscribeMessage msg = new SubscribeMessage(currentPage, pageCount, EMD5textActivity, encodedContacts);

        // setState(1) does not rebuild the pages, so any later call returns an empty payload with
        // a page number above pageCount.
        if (currentPage >= pageCount) {
            setState(1);

        }
        return msg;
    }
}
