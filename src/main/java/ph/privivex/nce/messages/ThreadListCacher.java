/*
 * Builds a list of MessageThread objects from a conversation cursor in the background and hands it
 * to a listener on the main thread. loadThreads reads each row by fixed column index and resolves
 * display numbers, contact names and snippets through MessagesCache and ContactManager. It skips
 * any row equal to one already added. The cancelled flag and workingCursor field link the
 * background loop to onPostExecute: a cancel, an error or a closed cursor makes onPostExecute set
 * MessagesThreadView.pendingReload instead of notifying the listener. The listener must be set
 * before loading finishes, or the result is dropped.
 */
package ph.privivex.nce.messages;

import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.messages.emoticons.EmoticonParser;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

class ThreadListCacher extends AsyncTask {
    private static final String TAG = ThreadListCacher.class.getSimpleName();
    /**
     * Receives the finished list in onPostExecute; while null, the result is discarded.
     */
    ThreadListCacherListener listener;

    public ThreadListCacher() {
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Only the first cursor passed to execute is read.
        return loadThreads((Cursor[]) objects);
    }

    @Override
    public void onPostExecute(Object object) {
        // The object is the LinkedList returned by loadThreads, or null when no cursors were
        // passed.
        LinkedList<MessageThread> messageThreadList = (LinkedList) object;
        String stringBuilder = "onPostExecute... mWorkingCursor == null:: " + (workingCursor == null);
        if (workingCursor != null) {
            stringBuilder = "onPostExecute... mWorkingCursor.isClosed():: " + workingCursor.isClosed();
        }
        stringBuilder = "onPostExecute... isCancelled:: " + cancelled;
        // A closed cursor or a set cancelled flag means the list may be partial or empty, so the
        // thread view is told to reload later and the flag is reset to false.
        if (workingCursor != null && (workingCursor.isClosed() || cancelled)) {
            cancelled = false;
            MessagesThreadView.pendingReload = true;
        } else if (listener != null) {
            stringBuilder = "result.size :: " + messageThreadList.size();
            listener.onThreadsLoaded(messageThreadList);
        }
    }

    interface ThreadListCacherListener {
        void onThreadsLoaded(List<MessageThread> list);
    }

    /**
     * Cursor being read; it is assigned on the background thread and checked again in
     * onPostExecute on the main thread.
     */
    private Cursor workingCursor;
    /**
     * Set by onCancelled, by an exception while reading, or when the loop stops early; it is
     * checked before the loop and after each row.
     */
    private boolean cancelled = false;

    private LinkedList<MessageThread> loadThreads(Cursor... params) {
        Thread.currentThread().setName("ThreadListCacherAsyncTask");
        long startTime = System.currentTimeMillis();
        LinkedList<MessageThread> result = null;
        if (params != null) {
            result = new LinkedList();
            workingCursor = params[0];
            try {
                if (!cancelled && workingCursor != null && !workingCursor.isClosed()) {
                    if (workingCursor.moveToFirst()) {
                        // The loop normally ends by returning from inside when moveToNext fails;
                        // leaving through this condition (task cancelled, cursor closed or thread
                        // interrupted) falls through to clearing the list.
                        while (!isCancelled() && !(workingCursor.isClosed()) && !(Thread.interrupted())) {
                            String errorMessage = "";
                            // Columns are read by position, so the query's projection must keep
                            // this order, indexes 0 to 21.
                            int threadId = workingCursor.getInt(0);
                            String address = workingCursor.getString(1);
                            String snippet = workingCursor.getString(2);
                            String group_id = workingCursor.getString(7);
                            String groupSnippet = workingCursor.getString(8);
                            String subject = workingCursor.getString(9);
                            int type = workingCursor.getInt(10);
                            String isSpeedSend = workingCursor.getString(11);
                            long date = workingCursor.getLong(3);
                            int recipientCount = workingCursor.getInt(4);
                            int threadUnreadCount = workingCursor.getInt(6);
                            int isLocalThread = workingCursor.getInt(5);
                            // A thread counts as a group when the address lists several recipients
                            // separated by ';' or a group id is present; for example "111;222", or
                            // any address with group id "abc".
                            boolean isGroupThread = (address.contains(";") || !TextUtils.isEmpty(group_id)) ? true : false;
                            String lastSender = workingCursor.getString(12);
                            long footer = workingCursor.getLong(13);
                            String payload = workingCursor.getString(14);
                            String user = workingCursor.getString(15);
                            int productSendId = workingCursor.getInt(16);
                            long adDate = workingCursor.getLong(17);
                            int linkLimit = workingCursor.getInt(18);
                            long timeOfExpiry = workingCursor.getLong(19);
                            int promoLinks = workingCursor.getInt(20);
                            int sentLink = workingCursor.getInt(21);

                            MessageThread.Builder obtainer = new MessageThread.Builder();

                            // Plain numbers are shown formatted; formatted values are cached per address
                            String formattedAddress = address;
                            // Only addresses without letters are formatted. The formatted value is
                            // computed and cached only while MessagesThreadView is not active;
                            // otherwise the raw address is used and nothing is cached.
                            if (!address.matches(".*[a-zA-Z]+.*")) {
                                if (MessagesCache.getInstance().formattedNumbers == null || (MessagesCache.getInstance().formattedNumbers != null
                                        && MessagesCache.getInstance().formattedNumbers.get(address) == null)) {
                                    if (!MessagesThreadView.isActive) {
                                        formattedAddress = PhoneUtils.formatPhoneNumber(address);
                                        MessagesCache.getInstance().formattedNumbers.put(address, formattedAddress);
                                    }
                                } else
                                    formattedAddress = MessagesCache.getInstance().formattedNumbers.get(address);
                            }

                            obtainer.threadId = threadId;
                            // Group threads keep the raw address, because the contact-name cache
                            // below is keyed by it.
                            obtainer.recipientId = isGroupThread ? address : formattedAddress;
                            obtainer.lastMessageDate = date;
                            obtainer.isGroupThread = isGroupThread;
                            obtainer.roomId = group_id;
                            // A recipient count of 0 is stored as -2.
                            obtainer.messageCount = recipientCount == 0 ? -2 : recipientCount;
                            obtainer.unreadCount = threadUnreadCount;

                            obtainer.subject = subject;
                            obtainer.isLocalThread = isLocalThread;
                            obtainer.typeId = type;

                            // Room-event snippets have their prefix stripped and the numbers in
                            // them resolved for display; other snippets are kept as they are, with
                            // null becoming "".
                            if (snippet != null && snippet.startsWith("NOTIFYROOMEVENT:")) {
                                obtainer.snippet = snippet == null ? ""
                                        : SmsMmsUtils.resolveDisplayNumbers(snippet.replace("NOTIFYROOMEVENT:", ""));
                            } else {
                                obtainer.snippet = snippet == null ? "" : snippet;
                            }

                            obtainer.lastUpdate = footer;
                            obtainer.payload = payload;
                            obtainer.geoPayload = user;
                            obtainer.ad = productSendId;
                            obtainer.adDate = adDate;
                            obtainer.linkLimit = linkLimit;
                            obtainer.promoLinks = promoLinks;
                            obtainer.sentLink = sentLink;
                            String stringBuilder = "threadlistcacher failed::" + Utils.getCurrentEpochMillis();

                            long currentEpochMilis = Utils.getCurrentEpochMillis();
                            // An expiry of zero or less, or one already past, is stored as 0; for
                            // example, expiry 1000 with current time 2000 becomes 0.
                            if (timeOfExpiry <= 0 || (timeOfExpiry < currentEpochMilis)) {
                                timeOfExpiry = 0;
                            }
                            obtainer.timeOfExpire = timeOfExpiry;
                            stringBuilder = "body:: " + snippet + ", isSpeedSend :: " + isSpeedSend +
                                    "" + (" !TextUtils.isEmpty(groupId::" + !TextUtils.isEmpty(group_id));
                            // With a group id, threadType is 1 when isSpeedSend is non-empty and
                            // the group id is not all digits, and the sender is left empty.
                            // Otherwise threadType is 0 and the sender comes from lastSender.
                            if (!TextUtils.isEmpty(group_id)) {
                                if (!TextUtils.isEmpty(isSpeedSend) && !group_id.matches("\\d+")) {
                                    obtainer.threadType = 1;
                                    obtainer.sender = errorMessage;
                                } else {
                                    obtainer.threadType = 0;
                                    // The sender is the part of lastSender before the first '_'.
                                    // For "555_x" it becomes the display name or number for "555",
                                    // "Me" if 555 is the own number, or "" for a room-event
                                    // snippet. Without a '_' it is "".
                                    errorMessage = lastSender != null ? lastSender.contains("_") ? String.valueOf(SmsMmsUtils.getDisplayNameOrNumber(lastSender.split("_")[0])) : "" : "";
                                    stringBuilder = "setLastSenderAddress:: " + String.valueOf(errorMessage);
                                    if (lastSender != null && lastSender.contains("_")) {
                                        if (snippet != null && snippet.startsWith("NOTIFYROOMEVENT:")) {
                                            errorMessage = "";
                                        } else if (lastSender.split("_")[0].equals(Common.getInstance().getOwnNumber())) {
                                            errorMessage = "Me";
                                        } else {
                                            errorMessage = String.valueOf(SmsMmsUtils.getDisplayNameOrNumber(lastSender.split("_")[0]));
                                        }
                                    }
                                    obtainer.sender = errorMessage;
                                }
                            }
                            // Group names are built once per address and then served from
                            // MessagesCache.contactNames; a group with a group id but no ';' shows
                            // its address as the name.
                            if (isGroupThread) {
                                StringBuilder formatContactNames = new StringBuilder();
                                if (MessagesCache.getInstance().contactNames == null
                                        || (MessagesCache.getInstance().contactNames != null
                                        && MessagesCache.getInstance().contactNames.get(address) == null)) {
                                    if (!address.contains(";")) {
                                        obtainer.contactName = address;
                                    } else {
                                        // Each recipient shows its contact display name when its
                                        // normalized number matches a contact, otherwise its
                                        // formatted number. Names are joined with '\0' and the
                                        // trailing separator is dropped before formatContactNames;
                                        // for example, "111;222" gives a matched name, then '\0',
                                        // then the formatted 222.
                                        for (String el : address.split(";")) {
                                            String formattedPhoneNumber = PhoneUtils.formatPhoneNumber(el);
                                            ContactModel contactModel = new ContactModel();
                                            if (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(el)) != null) {
                                                contactModel.displayName = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(el)).getDisplayName();
                                                contactModel.number = formattedPhoneNumber;
                                                // A contact without an id gets id 0.
                                                contactModel.contactId = Long.valueOf(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(el)).getContactId() != null ? ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(el)).getContactId() : "0");
                                                int numberType;
                                                try {
                                                    // A missing or non-numeric number type becomes -2;
                                                    // unmatched recipients get -1.
                                                    numberType = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(el)).getNumberType() != null ? Integer.valueOf(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(el)).getNumberType()) : -2;
                                                } catch (NumberFormatException e) {
                                                    numberType = -2;
                                                    e.printStackTrace();
                                                }
                                                contactModel.numberType = numberType;
                                                contactModel.numberLabel = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(el)).getNumberLabel();
                                            } else {
                                                contactModel.displayName = formattedPhoneNumber;
                                                contactModel.number = formattedPhoneNumber;
                                                contactModel.contactId = Long.valueOf(0);
                                                contactModel.numberType = -1;
                                                contactModel.numberLabel = "";
                                            }
                                            // Recipients shorter than three characters always show
                                            // the formatted number, even when a contact matched.
                                            if (el.length() < 3) {
                                                contactModel.displayName = formattedPhoneNumber;
                                            }
                                            formatContactNames.append(contactModel.displayName);
                                            formatContactNames.append("\0");
                                        }
                                        MessagesCache.getInstance().contactNames.put(address, SmsMmsUtils.formatContactNames(formatContactNames.substring(0, formatContactNames.length() - 1)));
                                        obtainer.contactName = MessagesCache.getInstance().contactNames.get(address);
                                    }
                                } else {
                                    obtainer.contactName = MessagesCache.getInstance().contactNames.get(address);
                                }

                                if (!TextUtils.isEmpty(groupSnippet)) {
                                    CharSequence lastMessageText;
                                    // The group snippet is rendered with emoticons and cached by
                                    // its text. While MessagesThreadView is active, the raw text
                                    // is used and not cached, and a null parse result becomes "".
                                    if (MessagesCache.getInstance().snippets == null || (MessagesCache.getInstance().snippets != null && MessagesCache.getInstance().snippets.get(groupSnippet) == null)) {
                                        if (!MessagesThreadView.isActive) {
                                            lastMessageText = EmoticonParser.parseWithDensity(groupSnippet,
                                                    VoopeeApplication.getAppContext().getResources().getIntArray(2130903040)[2]);
                                            if (lastMessageText != null)
                                                MessagesCache.getInstance().snippets.put(groupSnippet, lastMessageText);
                                            else
                                                lastMessageText = "";
                                        } else {
                                            lastMessageText = groupSnippet;
                                        }
                                    } else {
                                        lastMessageText = MessagesCache.getInstance().snippets.get(groupSnippet);
                                    }
                                    obtainer.lastMessageText = lastMessageText;
                                } else {
                                    // Without a group snippet, one of two string resources is
                                    // chosen by threadType, 1 or otherwise.
                                    if (obtainer.threadType == 1) {
                                        obtainer.lastMessageText = VoopeeApplication.getAppContext().getString(2131625405);
                                    } else
                                        obtainer.lastMessageText = VoopeeApplication.getAppContext().getString(2131625211);
                                }
                                // Group threads always get contactType -1.
                                obtainer.contactType = -1;
                            } else {
                                //if contact name found
                                if (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(address)) != null) {
                                    CharSequence contactName;
                                    contactName = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(address)).getDisplayName();
                                    // A matched contact with an empty display name falls back to
                                    // the formatted address.
                                    if (TextUtils.isEmpty(contactName)) {
                                        contactName = formattedAddress;
                                    }
                                    obtainer.contactName = contactName;
                                    int numberType = 0;
                                    try {
                                        // A missing or non-numeric number type becomes -2; numbers
                                        // with no contact get -1 below.
                                        numberType = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(address)).getNumberType() != null ? Integer.valueOf(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(address)).getNumberType()) : -2;
                                    } catch (NumberFormatException e) {
                                        numberType = -2;
                                    }
                                    obtainer.contactType = numberType;
                                    obtainer.contactLabel = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(address)).getNumberLabel();
                                    // Addresses shorter than three characters show the formatted
                                    // address unless the contact's stored number equals the
                                    // address exactly.
                                    if (address.length() < 3 && !ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(address)).getNumber().equals(address)) {
                                        obtainer.contactName = formattedAddress;
                                    }

                                } else {
                                    obtainer.contactName = formattedAddress;
                                    obtainer.contactType = -1;
                                    obtainer.contactLabel = null;
                                }
                            }
                            MessageThread messageThread = obtainer.build();
                            // contains compares with MessageThread equality, so a row equal to an
                            // earlier one is skipped; each check scans the whole list so far.
                            if (!result.contains(messageThread)) {
                                result.add(messageThread);
                            }
                            //next item in cursor
                            if (cancelled || workingCursor.isClosed() || !workingCursor.moveToNext()) {
                                // Unlike leaving through the while condition, this return keeps
                                // the rows built so far even when cancelled or closed triggered
                                // it.
                                stringBuilder = "caching completed :: " + (System.currentTimeMillis() - startTime) + "ms";
                                return result;
                            }
                        }
                        //empty the list when cancelled or cursor closed
                        result.clear();
                        // Marks the result as incomplete, so onPostExecute requests a reload
                        // instead of delivering the empty list.
                        cancelled = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any error while reading rows sets the flag, so onPostExecute requests a reload
                // rather than delivering a partial list.
                cancelled = true;
            }
        }
        return result;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Sets the flag the loop checks after each row; the while condition also checks the task's
        // own cancel state.
        cancelled = true;
    }
}
