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
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            // The -d flag makes logcat dump the current buffer and exit, so readLine eventually
            // returns null.
            String[] command = new String[] { "logcat", "-d", "-v", "threadtime" };
            process = Runtime.getRuntime().exec(command);
            InputStream inputStream = process.getInputStream();
            bufferedReader = new BufferedReader(
                    new InputStreamReader(inputStream));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Every line gets a newline, including the last one.
                log.append(line + "\n");
            }
        } catch (IOException e) {
            // return what was read so far
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    // nothing more to read
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        // After an IOException this holds the lines read so far; it is empty if exec itself
        // failed.
        return log;
    }
}
