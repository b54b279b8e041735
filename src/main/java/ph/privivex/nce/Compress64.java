/*
 * Gzips the string's bytes in the platform default charset and returns them as Base64 without line
 * breaks; null or empty input is returned unchanged.
 */
package ph.privivex.nce;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class Compress64 {
    public static String compress(String str) throws IOException {
        if (str == null || str.length() == 0) {
            return str;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        byte[] strBytes = str.getBytes();
        try {
            gzip.write(strBytes, 0, strBytes.length);
        } finally {
            // Closing the gzip stream writes its trailer, which must happen before toByteArray
            // reads the buffer.
            gzip.close();
            out.close();
        }
        return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP);
    }
}
