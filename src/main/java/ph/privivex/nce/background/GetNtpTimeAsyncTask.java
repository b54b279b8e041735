/*
 * Measures how far the local clock is from the SNTP server on the SIP domain and stores that
 * difference in milliseconds. doInBackground sends one 48-byte client request stamped with the
 * local send time and waits for the reply. It converts the server's receive and transmit
 * timestamps to Unix milliseconds and averages the two clock differences. onPostExecute stores the
 * result on the UI thread, so a timeout, error or short reply returns null and leaves the stored
 * offset unchanged.
 */
package ph.privivex.nce.background;

import android.os.AsyncTask;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import ph.privivex.nce.sip.SettingsProvider;

/**
 * Asks the server's time service (SNTP, RFC 4330, on the SIP domain) for the time and keeps the
 * offset of the local clock to it. No answer leaves the last offset as it was.
 */
public class GetNtpTimeAsyncTask extends AsyncTask<Void, Void, Long> {
    private static final String TAG = GetNtpTimeAsyncTask.class.getSimpleName();
    private static final int NTP_PORT = 123;
    private static final int TIMEOUT_MS = 2000;
    /** Seconds from 1900 (NTP epoch) to 1970 (Unix epoch). */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private static volatile long offset = 0;

    @Override
    protected Long doInBackground(Void... voids) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // Without a timeout, receive would block the task forever when no reply comes; after
            // 2000 ms it throws and the catch returns null.
            socket.setSoTimeout(TIMEOUT_MS);
            InetAddress server = InetAddress.getByName(SettingsProvider.sipDomain);
            byte[] request = new byte[48];
            request[0] = 0x1B; // LI 0, version 3, mode 3 (client)
            long sent = System.currentTimeMillis();
            writeTimestamp(request, 40, sent);
            socket.send(new DatagramPacket(request, request.length, server, NTP_PORT));
            byte[] reply = new byte[48];
            DatagramPacket packet = new DatagramPacket(reply, reply.length);
            socket.receive(packet);
            long received = System.currentTimeMillis();
            if (packet.getLength() < 48) {
                return null;
            }
            long serverReceive = readTimestamp(reply, 32);
            long serverTransmit = readTimestamp(reply, 40);
            // ((T2 - T1) + (T3 - T4)) / 2 cancels the network delay. Example: sent 1000, server
            // receive 1600, server transmit 1610, received 1210 gives (600 + 400) / 2 = 500, so
            // the server is 500 ms ahead of the local clock.
            return ((serverReceive - sent) + (serverTransmit - received)) / 2;
        } catch (Exception e) {
            Log.d(TAG, "no network time: " + e.getMessage());
            return null;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    @Override
    protected void onPostExecute(Long result) {
        if (result != null) {
            offset = result;
        }
    }

    private static long readTimestamp(byte[] buffer, int index) {
        long seconds = read32(buffer, index);
        long fraction = read32(buffer, index + 4);
        // The fraction counts 1/2^32 of a second; multiplying by 1000 before dividing keeps the
        // precision. Example: a fraction of 0x80000000 gives 2147483648 * 1000 / 4294967296 = 500
        // ms.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + (fraction * 1000L) / 0x100000000L;
    }

    private static long read32(byte[] buffer, int index) {
        // Reads four bytes big-endian as an unsigned value. The first byte is widened to long
        // before the 24-bit shift so that a byte of 0x80 or more cannot make the result negative.
        return ((long) (buffer[index] & 0xFF) << 24) | ((buffer[index + 1] & 0xFF) << 16)
                | ((buffer[index + 2] & 0xFF) << 8) | (buffer[index + 3] & 0xFF);
    }

    private static void writeTimestamp(byte[] buffer, int index, long time) {
        long seconds = time / 1000 + OFFSET_1900_TO_1970;
        // Turns the leftover milliseconds into 1/2^32 units. Example: 250 ms gives 250 *
        // 4294967296 / 1000 = 0x40000000.
        long fraction = (time % 1000) * 0x100000000L / 1000;
        // Both loops store the low byte last, writing the seconds and then the fraction
        // big-endian.
        for (int i = 3; i >= 0; i--) {
            buffer[index + i] = (byte) seconds;
            seconds >>= 8;
        }
        for (int i = 7; i >= 4; i--) {
            buffer[index + i] = (byte) fraction;
            fraction >>= 8;
        }
    }
}
