package ph.privivex.nce;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "ph.privivex.nce";
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 105;
	public static final String VERSION_NAME = "1.0.105";
}
