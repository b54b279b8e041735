package ph.privivex.nce.client.service.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.database.model.NCEMessagingContract;
import ph.privivex.nce.messages.SmsObserver;
import ph.privivex.nce.utils.SmsMmsUtils;

/**
 * Copies the phone's own SMS (content://sms) into the app's message store, so the messages page
 * shows every conversation. A native message is copied once: its row keeps the native id.
 */
public class NCESmsSyncServiceImpl {

    private static final String TAG = NCESmsSyncServiceImpl.class.getSimpleName();

    private static final String[] NATIVE_PROJECTION = new String[]{"_id", "thread_id", "address", "body", "date",
            "date_sent", "read", "type", "status", "seen", "subject"};

    private static NCESmsSyncServiceImpl instance;

    /** Set once the first full copy has finished. */
    public static volatile boolean isConversationsLoaded = false;

    private NCESmsSyncServiceImpl() {
    }

    public static synchronized void init() {
        if (instance == null) {
            instance = new NCESmsSyncServiceImpl();
        }
    }

    public static synchronized NCESmsSyncServiceImpl getInstance() {
        if (instance == null) {
            init();
        }
        return instance;
    }

    /**
     * Copies the native messages matching the selection off the main thread. With firstSync the
     * store remembers that the first copy is done; with loadingStep the copy counts as one step of
     * the app's first loading.
     */
    public final void syncSms(final String selection, final boolean firstSync, final boolean loadingStep) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    syncNativeSms(selection, false, "date ASC", true);
                    isConversationsLoaded = true;
                    if (firstSync) {
                        VoopeeApplication.setAlreadySynced();
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "sms sync failed", e);
                } finally {
                    if (loadingStep) {
                        VoopeeApplication.initialLoadingStep--;
                    }
                }
            }
        }, "SmsSyncThread").start();
    }

    /**
     * Copies the native messages matching the selection now and returns the date of the last row
     * read in the given order (0 when none), which pages the next call.
     */
    public final synchronized long syncNativeSms(String selection, boolean notify, String sortOrder) {
        return syncNativeSms(selection, notify, sortOrder, false);
    }

    /** As above; with mustRead a phone SMS store that can't be read throws instead of copying nothing. */
    private synchronized long syncNativeSms(String selection, boolean notify, String sortOrder, boolean mustRead) {
        long lastDate = 0L;
        Cursor cursor = null;
        try {
            cursor = VoopeeApplication.getAppContext().getContentResolver()
                    .query(NCEMessagingContract.Sms.smsUri, NATIVE_PROJECTION, selection, null, sortOrder);
        } catch (RuntimeException e) {
            Log.w(TAG, "phone sms store not readable: " + e);
            if (mustRead) {
                throw e;
            }
        }
        if (cursor == null) {
            return lastDate;
        }
        SQLiteDatabase db = NCEDatabase.getDatabase();
        NCEMessageServiceImpl store = NCEMessageServiceImpl.getInstance();
        Set<String> touched = new HashSet<>();
        String received = null;
        try {
            while (cursor.moveToNext()) {
                long nativeId = cursor.getLong(0);
                String address = cursor.getString(2);
                lastDate = cursor.getLong(4);
                if (TextUtils.isEmpty(address) || isCopied(db, nativeId)) {
                    continue;
                }
                if (cursor.getInt(7) == 1) {
                    received = address;
                }
                int threadId = store.ensureThread(address, null, null);
                address = NCEMessageServiceImpl.threadAddress(address);
                ContentValues values = new ContentValues();
                values.put("thread_id", threadId);
                values.put("native_id", nativeId);
                values.put("native_thread_id", cursor.getLong(1));
                values.put("address", address);
                values.put("body", cursor.getString(3));
                values.put("date", cursor.getLong(4));
                values.put("date_sent", cursor.getLong(5));
                values.put("read", cursor.getInt(6));
                values.put("type", cursor.getInt(7));
                values.put("status", cursor.getInt(8));
                values.put("seen", cursor.getInt(9));
                values.put("subject", cursor.getString(10));
                values.put("charge_type", "Sms");
                values.put("hidden", 0);
                db.insert("sms", null, values);
                touched.add(address);
            }
        } finally {
            cursor.close();
        }
        for (String address : touched) {
            store.refreshThread(address, null, false);
            // the open conversation of that address reloads
            SmsMmsUtils.isConversationMatchAndMark(address, null, false);
        }
        if (received != null && SmsObserver.receivedSms) {
            // the SMS that SmsReceiver saw arrive: the SIP service raises its notification
            SmsObserver.receivedSms = false;
            Context context = VoopeeApplication.getAppContext();
            context.startService(new Intent(context, HalfPriceService.class)
                    .setAction("ph.privivex.sms.SMS_RECEIVED").putExtra("address", received));
        }
        if (!touched.isEmpty() || notify) {
            VoopeeApplication.getAppContext().getContentResolver().notifyChange(NCEMessagingContract.Sms.messagesSmsUri, null);
            VoopeeApplication.getAppContext().getContentResolver().notifyChange(NCEMessagingContract.Sms.threadsUri, null);
        }
        return lastDate;
    }

    private static boolean isCopied(SQLiteDatabase db, long nativeId) {
        Cursor c = db.rawQuery("SELECT 1 FROM sms WHERE native_id = ? LIMIT 1", new String[]{String.valueOf(nativeId)});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }
}
