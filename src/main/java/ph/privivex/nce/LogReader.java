package ph.privivex.nce;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Tool to read data from logcat in Android.
 */
public final class LogReader {

    private static final String TAG = LogReader.class.getCanonicalName();

    /**
     * Reads the data from logcat.
     * @return StringBuilder with all the processes data from logcat.
     */
    public static StringBuilder readLog() {
        StringBuilder log = new StringBuilder();
        try {
            // The -d flag makes logcat dump the current buffer and exit, so readLine eventually
            // returns null.
            String[] command = new String[] { "logcat", "-d", "threadtime" };
            InputStream inputStream = Runtime.getRuntime().exec(command).getInputStream();
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(inputStream));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Every line gets a newline, including the last one.
                log.append(line + "\n");
            }
        } catch (IOException e) {
            // return what was read so far
        }
        // After an IOException this holds the lines read so far; it is empty if exec itself
        // failed.
        return log;
    }
}
