package ph.privivex.nce.utils;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.moods.model.PendingPostModel;

/**
 * Shrinks videos before upload with the ffmpeg binary the FFmpeg library installs in the app's
 * files. While a video is being encoded, posts that need it wait in pendingPosts.
 */
public class FFmpegUtils {

	private static final String TAG = "FFmpegUtils";

	public static volatile boolean isEncoding = false;
	public static final List<PendingPostModel> pendingPosts = new ArrayList<PendingPostModel>();
	/** The running encoder of each upload, by upload id. */
	public static final Map<Long, Process> processes = new ConcurrentHashMap<Long, Process>();
	/** Number of encodes currently running; guarded by FFmpegUtils.class. */
	private static int runningEncodes = 0;

	/** Encodes input into output; true when output was written. Blocks until the encoder ends. */
	public static boolean compressVideo(String input, String output, long id) {
		File binary = new File(VoopeeApplication.getAppContext().getFilesDir(), "ffmpeg");
		if (!binary.canExecute() || input == null || output == null || !new File(input).exists()) {
			return false;
		}
		synchronized (FFmpegUtils.class) {
			runningEncodes++;
			isEncoding = true;
		}
		try {
			Process process = new ProcessBuilder(binary.getAbsolutePath(), "-y", "-i", input,
					"-vf", "scale=-2:480", "-vcodec", "mpeg4", "-qscale:v", "5", "-acodec", "copy", output)
					.redirectErrorStream(true).start();
			processes.put(id, process);
			byte[] buffer = new byte[4096];
			while (process.getInputStream().read(buffer) != -1) {
				// drain the encoder's log so it does not block
			}
			int exit = process.waitFor();
			return exit == 0 && new File(output).length() > 0;
		} catch (Exception e) {
			Log.w(TAG, "compressVideo", e);
			return false;
		} finally {
			processes.remove(id);
			synchronized (FFmpegUtils.class) {
				runningEncodes--;
				isEncoding = runningEncodes > 0;
			}
		}
	}

	public static void deleteCompressedVideo(File file) {
		if (file != null && file.exists() && !file.delete()) {
			Log.w(TAG, "could not delete " + file);
		}
	}
}
