package ph.privivex.nce.utils;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Unique ids: random ones for new group threads, and ids derived from a number and the time.
 */
public class NCEUIDGeneratorUtils {

	public static String generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** An id made from the seed and the current time; with dashes when withDashes is set. */
	public static String generateUid(String seed, boolean withDashes) {
		String source = (seed == null ? "" : seed) + ":" + System.currentTimeMillis() + ":" + System.nanoTime();
		String uid = UUID.nameUUIDFromBytes(source.getBytes(Charset.forName("UTF-8"))).toString();
		return withDashes ? uid : uid.replace("-", "");
	}
}
